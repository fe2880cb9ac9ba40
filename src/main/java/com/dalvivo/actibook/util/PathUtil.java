/*
 * Maps a book id and cs_id to the cached path of each of the book's XML files by passing a fixed
 * file name to StorageUtil.getCachePath. The methods differ only in that name.
 */
package com.dalvivo.actibook.util;

import android.content.Context;

public class PathUtil {
    /**
     * All six helpers share this shape, so a new cached file needs only another one-line wrapper
     * with its name.
     */
    public static String getHDBookFilePath(String ibook_id, int cs_id, Context context) {
        return StorageUtil.getCachePath(ibook_id, cs_id, "ibook_hd.xml", context);
    }

    public static String getLinkFilePath(String ibook_id, int cs_id, Context context) {
        return StorageUtil.getCachePath(ibook_id, cs_id, "link.xml", context);
    }

    public static String getPageLinkFilePath(String ibook_id, int cs_id, Context context) {
        return StorageUtil.getCachePath(ibook_id, cs_id, "pagelink.xml", context);
    }

    public static String getPagesFilePath(String ibook_id, int cs_id, Context context) {
        return StorageUtil.getCachePath(ibook_id, cs_id, "pages.xml", context);
    }

    public static String getContentFilePath(String ibook_id, int cs_id, Context context) {
        return StorageUtil.getCachePath(ibook_id, cs_id, "icontent.xml", context);
    }

    public static String getFileListLinkFilePath(String ibook_id, int cs_id, Context context) {
        return StorageUtil.getCachePath(ibook_id, cs_id, "filelist.xml", context);
    }


}
