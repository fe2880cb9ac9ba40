/*
 * Builds and creates the per-book cache directory tree, choosing between the app's internal cache
 * directory and a secondary external files directory. It hands out file paths under that tree for
 * pages, zoom tiles, thumbnails, text, pen images and system files. An instance fixes its root in
 * mCacheDir at construction, and the page-level path methods append a fixed subfolder to that root
 * and create the folder before returning. The methods that take bookId and bookCsid instead
 * rebuild a root on each call, and several of them re-read the is_sd_card preference and overwrite
 * mIsSDCard. Static helpers report free space and copy files or directory trees.
 */
package com.dalvivo.actibook.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.global.AppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Storage {
	public static final String SYSTEM_DIR = "system";
	public static final String THUMBNAIL_DIR = "t";
	public static final String ZOOM_PAGE_DIR = "z";
	public static final String PAGE_DIR = "p";
	public static final String HD_IMAGE_DIR = "h";
	public static final String PAGE_TEXT_DIR = "text";
	public static final String PEN_IMAGE_DIR = "penimage";

	/**
	 * Resolved once at class load from the application's internal cache directory
	 * (Context.getCacheDir), not from an SD card, so AppApplication must already have an instance
	 * when this class is first touched. Every internal root below is this path plus the package
	 * name.
	 */
	public final static String SD_CARD_DIR = AppApplication.getInstance().getCacheDir().toString();

	private String mCacheDir;
	/**
	 * Application context captured at class load; the preference reads and getExternalFilesDirs
	 * calls use it, not the context passed to the constructor.
	 */
	public static Context context = AppApplication.getInstance().getApplicationContext();

	/**
	 * Mirrors the is_sd_card preference; the constructor and several getters overwrite it, so it
	 * holds the latest read rather than the choice made at construction.
	 */
	private boolean mIsSDCard = false;

	/**
	 * コンストラクタ
	 * @param context
	 * @param bookId
	 * @param bookCsId
	 */
	public Storage(Context context, String bookId, int bookCsId) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		mIsSDCard = sharedPreferences.getBoolean("is_sd_card", false);

		// If the preference asks for external storage but no second volume with free space is
		// found, the preference is reset to false and saved with commit(), so later reads agree,
		// and a dialog tells the user; its button only dismisses it.
		if (mIsSDCard && !StorageUtil.isSDCardMounted()) {
			mIsSDCard = false;
			sharedPreferences.edit().putBoolean("is_sd_card", mIsSDCard).commit();
			new AlertDialog.Builder(context).setMessage(AppInfo.getString("util_outer_alert_no_sd_save_in_phone"))
					.setPositiveButton(AppInfo.getString("util_ok"), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}

					}).show();
		}

		// mCacheDir stays fixed from here on, and all the per-page path methods build on it.
		if (mIsSDCard) {
			mCacheDir = getSDCardCacheDir(bookId, bookCsId);
		} else {
			mCacheDir = getBodyCacheDir(bookId, bookCsId);
		}
		createDirIfNotExists(mCacheDir);

	}

	/**
	 * Uses the given directory as the root as is, without consulting the preference or the mount
	 * state.
	 */
	public Storage(String cacheDir) {
		mCacheDir = cacheDir;
		createDirIfNotExists(mCacheDir);

	}

	/**
	 * True only when Build.DEVICE equals one of the names in the get_internal_sd_device_name
	 * array; an empty array gives false.
	 */
	public boolean isExistInternalStorage() {

		boolean result = false;
		String[] internalDeviceName = AppInfo.getStringArray("get_internal_sd_device_name");
		for (int i = 0; i < internalDeviceName.length; i++) {
			if (Build.DEVICE.equals(internalDeviceName[i])) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Any path containing '<package>/system' is skipped entirely, with no folders and no marker
	 * file: '<package>/system/x' is skipped, while '<package>/123/system' is created. Otherwise
	 * missing parent folders are made and a marker file is placed inside. createNewFile just
	 * returns false when that file already exists, and an IOException, for example when the folder
	 * could not be made, is only logged.
	 */
	private final void createDirIfNotExists(String strDirName) {

		String systemErrorPass = AppApplication.getInstance().getPackageName() + "/system";
		if (strDirName.indexOf(systemErrorPass) == -1) {
			File dir = new File(strDirName);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			File noCacheFile = new File(strDirName + "/actibook.nomedia");
			try {
				noCacheFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * On API 20 and above the root is the second entry from getExternalFilesDirs, if that entry's
	 * path contains the package name. With no second volume, a lower API or a failed check, it
	 * falls back to the internal cache directory plus the package name.
	 */
	public final String getSDCardCacheDir(String bookId, int bookCsid) {
		StringBuffer sdDir = new StringBuffer();
		final String packageName = AppApplication.getInstance().getPackageName();
		if (StorageUtil.isSDCardMounted()) {
			if (Build.VERSION.SDK_INT < 20) {
				sdDir.append(SD_CARD_DIR + "/" + packageName);
			} else {
				File[] dcimDir = context.getExternalFilesDirs(null);
				if (dcimDir.length > 1 && dcimDir[1].getPath().contains(packageName)) {
					sdDir.append(dcimDir[1].getPath());
				} else {
					sdDir.append(SD_CARD_DIR + "/" + packageName);
				}
			}
		} else {
			sdDir.append(SD_CARD_DIR + "/" + packageName);
		}

		// bookCsid values 3, 4 and 2 each append one fixed subfolder, and any other value appends
		// none. A non-empty bookId then appends a final folder, which is created; with a null or
		// empty bookId the bare root is returned and nothing is created.
		if (bookCsid == 3) {
			sdDir.append("/");
			sdDir.append("en.actibook.net");
		} else if (bookCsid == 4) {
			sdDir.append("/");
			sdDir.append("cn.actibook.net");
		} else if (bookCsid == 2) {
			sdDir.append("/");
			sdDir.append("tw.actibook.net");
		}

		if (bookId != null && !"".equals(bookId)) {
			sdDir.append("/");
			sdDir.append(bookId);
			createDirIfNotExists(sdDir.toString());
		}
		return sdDir.toString();
	}

	/**
	 * Same layout as getSDCardCacheDir, but the external branch needs both the is_sd_card
	 * preference and a mounted second volume; otherwise it uses the internal root. It re-reads the
	 * preference into mIsSDCard.
	 */
	@SuppressLint("NewApi")
	public final String getSDCardCacheMovieDir(String bookId, int bookCsid) {
		StringBuffer sdDir = new StringBuffer();
		final String packageName = AppApplication.getInstance().getPackageName();
		mIsSDCard = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_sd_card", false);
		if (mIsSDCard && StorageUtil.isSDCardMounted()) {
			if (Build.VERSION.SDK_INT < 20) {
				sdDir.append(SD_CARD_DIR + "/" + packageName);
			} else {
				File[] dcimDir = context.getExternalFilesDirs(null);
				if (dcimDir.length > 1 && dcimDir[1].getPath().indexOf(packageName) != -1) {
					sdDir.append(dcimDir[1].getPath());
				} else {
					sdDir.append(SD_CARD_DIR + "/" + packageName);
				}
			}
		} else {
			sdDir.append(SD_CARD_DIR + "/" + packageName);
		}

		if (bookCsid == 3) {
			sdDir.append("/");
			sdDir.append("en.actibook.net");
		} else if (bookCsid == 4) {
			sdDir.append("/");
			sdDir.append("cn.actibook.net");
		} else if (bookCsid == 2) {
			sdDir.append("/");
			sdDir.append("tw.actibook.net");
		}

		if (bookId != null && !"".equals(bookId)) {
			sdDir.append("/");
			sdDir.append(bookId);
			createDirIfNotExists(sdDir.toString());
		}
		return sdDir.toString();
	}
	
	/**
	 * Always rooted in the internal cache directory plus the package name, whatever the preference
	 * or mount state; the subfolder rules match getSDCardCacheDir.
	 */
	public final String getBodyCacheDir(String bookId, int bookCsid) {
		StringBuffer bodyCacheDir = new StringBuffer();
		final String packageName = AppApplication.getInstance().getPackageName();
		bodyCacheDir.append(SD_CARD_DIR + "/" + packageName);

		if (bookCsid == 3) {
			bodyCacheDir.append("/");
			bodyCacheDir.append("en.actibook.net");
		} else if (bookCsid == 4) {
			bodyCacheDir.append("/");
			bodyCacheDir.append("cn.actibook.net");
		} else if (bookCsid == 2) {
			bodyCacheDir.append("/");
			bodyCacheDir.append("tw.actibook.net");
		}

		if (bookId != null && !"".equals(bookId)) {
			bodyCacheDir.append("/");
			bodyCacheDir.append(bookId);
			createDirIfNotExists(bodyCacheDir.toString());
		}
		return bodyCacheDir.toString();
	}

	/**
	 * Chooses a builder from the current preference alone. Unlike the constructor it neither
	 * checks the mount state nor resets the preference, and getSDCardCacheDir falls back to the
	 * internal root by itself when no second volume is found.
	 */
	public final String getCacheDir(String bookId, int bookCsid) {

		mIsSDCard = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_sd_card", false);

		String cacheDir;
		if (mIsSDCard) {
			cacheDir = getSDCardCacheDir(bookId, bookCsid);
		} else {
			cacheDir = getBodyCacheDir(bookId, bookCsid);
		}
		return cacheDir;
	}

	/**
	 * Recreates the root on every call, so returned paths have an existing parent even if the
	 * folder was deleted after construction.
	 */
	public final String getCacheDir() {

		createDirIfNotExists(mCacheDir);
		return mCacheDir;
	}

	/**
	 * Joins fileName onto the root without creating any folder that fileName itself names.
	 */
	public final String getCachePath(String fileName) {

		return getCacheDir() + "/" + fileName;
	}

	/**
	 * Unlike the int overload, this one doesn't create the page folder, so that folder must
	 * already exist, for example from an earlier getCachePagePath(int) call.
	 */
	public final String getCachePagePath(String fileName) {
		return getCacheDir() + "/" + PAGE_DIR + "/" + fileName;
	}

	public final String getCachePagePath(int pageNo) {
		String pageDir = getCacheDir() + "/" + PAGE_DIR;
		createDirIfNotExists(pageDir);
		// Page 5 gives '<root>/p/g_5.jpg'.
		return pageDir + "/g" + "_" + pageNo + ".jpg";
	}

	/**
	 * Tiles are grouped per page: page 5 with 'a.jpg' gives '<root>/z/g_5/a.jpg', and both folders
	 * are created first.
	 */
	public final String getCacheZoomPagePath(int pageNo, String fileName) {
		String zoomDir = getCacheDir() + "/" + ZOOM_PAGE_DIR;
		createDirIfNotExists(zoomDir);
		String zoomPageDir = zoomDir + "/g_" + pageNo;
		createDirIfNotExists(zoomPageDir);

		return zoomPageDir + "/" + fileName;
	}
	
	/**
	 * Same per-page layout as the zoom path, but under the 'h' folder.
	 */
	public final String getCacheHDZoomPagePath(int pageNo, String fileName) {
		String zoomDir = getCacheDir() + "/" + HD_IMAGE_DIR;
		createDirIfNotExists(zoomDir);
		String zoomPageDir = zoomDir + "/g_" + pageNo;
		createDirIfNotExists(zoomPageDir);

		return zoomPageDir + "/" + fileName;
	}

	/**
	 * Page 5 gives '<root>/t/g_5.jpg'.
	 */
	public String getCacheThumbnailPath(int pageNo) {
		String thumbnailDir = getCacheDir() + "/" + THUMBNAIL_DIR;
		createDirIfNotExists(thumbnailDir);
		return thumbnailDir + "/" + "g_" + pageNo + ".jpg";
	}

	/**
	 * If the root is just '<cache>/<package>', meaning a bookCsid with no subfolder and no bookId,
	 * this folder's path contains '<package>/system' and so it is not created.
	 */
	public String getCacheSystemPath(String fileName) {
		String systemDirPath = getCacheDir() + "/" + SYSTEM_DIR;
		createDirIfNotExists(systemDirPath);
		return systemDirPath + "/" + fileName;
	}

	// Local HTML5絵本コンテンツ
	public String getCacheLocalHtml5Path(String bookId, int bookCsid, String fileName) {
		String systemDirPath = getSDCardCacheMovieDir(bookId, bookCsid) + "/" + SYSTEM_DIR + "/" + fileName;
		createDirIfNotExists(systemDirPath);
		return systemDirPath;
	}

	// Local HTML5絵本コンテンツ
	public String getCacheLocalHtml5OtherFilePath(String Path) {
		// Makes the given path itself a directory and returns it unchanged.
		String systemDirPath = Path;
		createDirIfNotExists(systemDirPath);
		return systemDirPath;
	}

	/**
	 * Rooted like getSDCardCacheMovieDir, so external storage is used only when the preference is
	 * on and a second volume is mounted.
	 */
	public String getCacheMoviePath(String bookId, int bookCsid, String fileName) {
		String systemDirPath = getSDCardCacheMovieDir(bookId, bookCsid) + "/" + SYSTEM_DIR;
		createDirIfNotExists(systemDirPath);
		return systemDirPath + "/" + fileName;
	}
	
	
	/**
	 * Always under the internal root, whatever the preference.
	 */
	public final String getBodySystemPath(String bookId, int bookCsid, String fileName) {
		String systemDirPath = getBodyCacheDir(bookId, bookCsid) + "/" + SYSTEM_DIR;
		createDirIfNotExists(systemDirPath);
		return systemDirPath + "/" + fileName;
	}
	
	public final String getSDCardSystemPath(String bookId, int bookCsid, String fileName) {
		String systemDirPath = getSDCardCacheDir(bookId, bookCsid) + "/" + SYSTEM_DIR;
		createDirIfNotExists(systemDirPath);
		return systemDirPath + "/" + fileName;
	}
	
	/**
	 * Builds the same path as getCacheMoviePath.
	 */
	public final String getSDCardMoviePath(String bookId, int bookCsid, String fileName) {
		String systemDirPath = getSDCardCacheMovieDir(bookId, bookCsid) + "/" + SYSTEM_DIR;
		createDirIfNotExists(systemDirPath);
		return systemDirPath + "/" + fileName;
	}

	public final String getCacheTextPath(int pageNo) {

		String dir = getCacheDir() + "/" + PAGE_TEXT_DIR;
		createDirIfNotExists(dir);
		// Page 5 gives '<root>/text/5.xml'; unlike the image paths, the name has no 'g_' prefix.
		return dir + "/" + pageNo + ".xml";
	}

	public String getCachePenPath(int pageNo) {
		String dir = getCacheDir() + "/" + PEN_IMAGE_DIR;

		createDirIfNotExists(dir);

		// Page 5 gives '<root>/penimage/5.png'.
		return dir + "/" + pageNo + ".png";
	}

	/**
	 * Variant of getSDCardCacheDir that trusts the is_sd_card preference without a mount check. It
	 * also tolerates a null second entry from getExternalFilesDirs, which Android returns for a
	 * volume that isn't available, and falls back to the internal root.
	 */
	@SuppressLint("NewApi")
	public final String getCacheDirRetry(String bookId, int bookCsid) {
		StringBuffer dir = new StringBuffer();
		final String packageName = AppApplication.getInstance().getPackageName();

		mIsSDCard = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_sd_card", false);

		if (mIsSDCard) {
			if (Build.VERSION.SDK_INT < 20) {
				dir.append(SD_CARD_DIR + "/" + packageName);
			} else {
				File[] dcimDir = context.getExternalFilesDirs(null);
				if (dcimDir.length > 1 && dcimDir[1] != null && dcimDir[1].getPath().indexOf(packageName) != -1) {
					dir.append(dcimDir[1].getPath());
				} else {
					dir.append(SD_CARD_DIR + "/" + packageName);
				}
			}
		} else {
			dir.append(SD_CARD_DIR + "/" + packageName);
		}

		if (bookCsid == 3) {
			dir.append("/");
			dir.append("en.actibook.net");
		} else if (bookCsid == 4) {
			dir.append("/");
			dir.append("cn.actibook.net");
		} else if (bookCsid == 2) {
			dir.append("/");
			dir.append("tw.actibook.net");
		}

		if (bookId != null && !"".equals(bookId)) {
			dir.append("/");
			dir.append(bookId);
			createDirIfNotExists(dir.toString());
		}
		return dir.toString();
	}

	public final String getCachePathRetry(String bookId, int bookCsid, String fileName) {

		// The directory comes fresh from the preference, not from mCacheDir.
		return getCacheDirRetry(bookId, bookCsid) + "/" + fileName;
	}

	/**
	 * Free space available on the filesystem holding path, in whole megabytes with truncation:
	 * 1000 free blocks of 4096 bytes is 4,096,000 bytes, then /1024 gives 4000 and /1024 gives 3,
	 * not 3.9. StatFs throws IllegalArgumentException for a path it can't stat.
	 */
	@SuppressWarnings("deprecation")
	public static long getSDFreeSize(String path) {
		StatFs sf = new StatFs(path);
		long blockSize = sf.getBlockSize();
		long freeBlocks = sf.getAvailableBlocks();
		return (freeBlocks * blockSize) / 1024 / 1024; // 单位MB
	}

	/**
	 * Copies in 1 KB chunks and overwrites the destination, whose parent folder must already
	 * exist. It returns true only if every read and write and the first closes succeed; any
	 * exception, such as a missing source, is logged and gives false. The finally block closes the
	 * streams a second time, which has no effect on closed streams.
	 */
	public static boolean copyFile(String src, String des) {

		boolean isSuccess = false;

		// 定义文件输入流
		FileInputStream fis = null;

		// 定义文件输出流
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(src);

			fos = new FileOutputStream(des);

			// 定义读取的长度
			byte[] bt = new byte[1024];
			int len;
			// 当读取的长度为-1时，说明到了文件末尾
			while ((len = fis.read(bt)) != -1) {
				fos.write(bt, 0, len);
			}

			fis.close();
			fos.close();
			isSuccess = true;
		}

		// 若文件没有找到,捕获异常
		catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 关闭文件输入输出流
			try {
				if (fis != null) {
					fis.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
		return isSuccess;
	}

	/**
	 * 复制整个文件夹内容
	 * 
	 * @param SrcDirectoryPath
	 *            准备复制的文件源
	 * @param DesDirectoryPath
	 *            拷贝到目标目录
	 * @return
	 */
	public static boolean copyDirectory(String SrcDirectoryPath, String DesDirectoryPath) {
		// Recurses into subfolders, creating each destination folder with mkdir, so the
		// destination's parent must exist. It returns true once the source exists and the
		// destination exists or was made, and the results of the individual file and subfolder
		// copies don't change that. A missing source, or any logged exception, gives false.
		boolean isSuccess = false;
		try {
			File desDirectory = new File(DesDirectoryPath);
			boolean isCreatDir = true;
			if (!desDirectory.exists()) {
				if (!desDirectory.mkdir()) {
					isCreatDir = false;
				}
			}
			if (isCreatDir) {
				File srcDir = new File(SrcDirectoryPath);
				if (srcDir.exists()) {

					// 获得文件夹中文件个数
					File[] files = srcDir.listFiles();
					// If the source is a plain file, listFiles returns null, and the exception
					// raised here is caught and gives false.
					int totalNum = files.length;
					int currentFile = 0;
					while (currentFile < totalNum) {
						if (!files[currentFile].isDirectory()) {
							String srcName = files[currentFile].toString();
							String desName = DesDirectoryPath + "/" + files[currentFile].getName();
							copyFile(srcName, desName);

						} else {
							boolean result = copyDirectory(files[currentFile].getPath().toString(), DesDirectoryPath
									+ "/" + files[currentFile].getName().toString());
							if (result) {

							}
						}
						++currentFile;
					}
					isSuccess = true;
				}

			}

		} catch (Exception e) {
			e.printStackTrace();

		}
		return isSuccess;
	}
}
