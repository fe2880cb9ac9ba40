/*
 * Recursive file-system deletion used by the cache clean-up code. One variant removes everything,
 * one keeps named top-level files, and one also keeps a "penimage" folder. Each ends by deleting
 * the root, which with File.delete succeeds only on an empty directory, so kept files leave the
 * root in place. The three constants select which cache area a caller clears.
 */
package com.dalvivo.actibook.util;

import java.io.File;

public class FileUtil {

	/**
	 * 0 is the SD-card cache only, 1 is the body cache only, and 2 is both.
	 */
	public final static int DELETE_SD		= 0;
	public final static int DELETE_BODY		= 1;
	public final static int DELETE_BODY_SD	= 2;
	
	/**
	 * Depth-first; at the first child that cannot be deleted it returns false and leaves the
	 * remaining siblings and the parent untouched.
	 */
	public final static boolean deleteFile(File fileOrDirectory) {
		if(fileOrDirectory.isDirectory()) {
			String[] children = fileOrDirectory.list();
			for(int i=0; i<children.length; i++) {
				boolean success = deleteFile(new File(fileOrDirectory, children[i]));
				if(!success) {
					return false;
				}
			}
		}
	    return fileOrDirectory.delete();
	}
	
	/**
	 * Only plain files directly under the root are spared by name; every subdirectory is removed
	 * whole.
	 */
	public final static boolean deleteFileDistinctSpecifiedFiles(File fileOrDirectory, String[] fileNameArr) {
		if(fileOrDirectory.isDirectory()) {
			File cover = null;
			boolean existCover2 = false;
			String[] children = fileOrDirectory.list();
			for(int i=0; i<children.length; i++) {
				File childrenFile = new File(fileOrDirectory, children[i]);
				String filename = childrenFile.getName();
			    if (childrenFile.isFile()) {
			    	boolean isSpecifiedFile = true;
				    for (int j=0; j<fileNameArr.length; j++) {
				    	if (filename.equals(fileNameArr[j])) {
				    		isSpecifiedFile = false;
				    		break;
				    	}
					}
				    if (isSpecifiedFile) {
				    	childrenFile.delete();
					}
			    }
			    else {
			    	deleteFile(childrenFile);
			    }
				// Regardless of fileNameArr, cover.jpg is removed after the loop when cover2.jpg
				// is also present, so only cover2.jpg is kept.
				if (filename.equals("cover.jpg")) {
			    	cover = childrenFile;
				}
				if (filename.equals("cover2.jpg")) {
			    	existCover2 = true;
				}
			}
			if (cover != null && existCover2) {
				cover.delete();
			}
		}
    	// Returns false while any kept file remains, because the directory is not empty.
    	return fileOrDirectory.delete();
	}
	
	/**
	 * Like the method above, but it has no cover.jpg rule and skips any subdirectory named
	 * "penimage" entirely.
	 */
	public final static boolean deleteFileDistinctSpecifiedFilesForNoCache(File fileOrDirectory, String[] fileNameArr) {
		if(fileOrDirectory.isDirectory()) {
			String[] children = fileOrDirectory.list();
			for(int i=0; i<children.length; i++) {
				File childrenFile = new File(fileOrDirectory, children[i]);
				// A plain file named "penimage" is not skipped here; only a directory is.
				if(childrenFile.isDirectory() && childrenFile.getName().equals("penimage"))
					continue;
			    if (childrenFile.isFile()) {
			    	String filename = childrenFile.getName();
			    	boolean isSpecifiedFile = true;
				    for (int j=0; j<fileNameArr.length; j++) {
				    	if (filename.equals(fileNameArr[j])) {
				    		isSpecifiedFile = false;
				    		break;
				    	}
					}
				    if (isSpecifiedFile) {
				    	childrenFile.delete();
					}
			    }
			    else {
			    	deleteFile(childrenFile);
			    }
			}
		}
    	return fileOrDirectory.delete();
	}
}
