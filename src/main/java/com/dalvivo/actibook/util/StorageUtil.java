/*
 * Static counterpart to Storage: it decides whether a usable second storage volume exists and
 * builds per-book cache directories either there or in the app's internal cache directory.
 * getCacheDir reconciles the is_sd_card preference with the mount check, resetting the preference
 * and notifying the user when external storage was chosen but is gone, then delegates to one of
 * the two path builders. isSDCardMounted relies on getMemoryPath and getSDFreeSize, and the
 * builders end in createDirIfNotExists, which also drops a .nomedia file in each folder it
 * handles.
 */
package com.dalvivo.actibook.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;

import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.global.AppInfo;

import java.io.File;
import java.io.IOException;

/**
 * SDカードやスマホの保存パスのユーティリティ
 */
public class StorageUtil {

    /**
     * Internal cache directory resolved at class load, so AppApplication's instance must exist
     * first.
     */
    public static final String SD_CARD_DIR = AppApplication.getInstance().getCacheDir().toString();
    public static Context context = AppApplication.getInstance().getApplicationContext();

    /**
     * Lowest API level at which the second getExternalFilesDirs entry is used; below it the
     * internal root is used.
     */
    public static final int SDK_VERSION_MIN = 20;

    /**
     * The context must be able to show an AlertDialog. For example, with the preference true but
     * only one volume path reported, the preference is committed as false, the dialog is shown and
     * the internal root is returned.
     */
    public static String getCacheDir(String bookId, int bookCsId, Context context) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isSetSDCard = sharedPreferences.getBoolean("is_sd_card", false);

        if (isSetSDCard && !isSDCardMounted()) {
            isSetSDCard = false;
            sharedPreferences.edit().putBoolean("is_sd_card", isSetSDCard).commit();
            new AlertDialog.Builder(context)
                    .setMessage(AppInfo.getString("util_outer_alert_no_sd_save_in_phone"))
                    .setPositiveButton(AppInfo.getString("util_ok"), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }

                    }).show();
        }

        String cacheDir;
        if (isSetSDCard) {
            cacheDir = getSDCardCacheDir(bookId, bookCsId);
        } else {
            cacheDir = getBodyCacheDir(bookId, bookCsId);
        }
        createDirIfNotExists(cacheDir);
        return cacheDir;
    }


    /**
     * SDカードが存在しているのを確認する
     *
     * @return SDカードがあるかどうか
     */
    public static boolean isSDCardMounted() {

        // Treats the second entry of the volume list as the card. The result is true only when at
        // least two paths exist and the second has at least 1 MB free; getSDFreeSize truncates, so
        // 0.9 MB counts as 0. Any exception, such as StatFs failing on an unmounted path, gives
        // false.
        boolean flag = true;
        try {
            String[] paths = getMemoryPath();
            if (paths == null || paths.length <= 1 || getSDFreeSize(paths[1]) <= 0) {
                flag = false;
            }

        } catch (Exception e) {
            flag = false;
            e.printStackTrace();
        }

        return flag;

    }

    /**
     * SDカードの書き込みパスを取得する
     *
     * @param bookId
     * @param bookCsid
     * @return
     */

    @SuppressLint("NewApi")
    public static String getSDCardCacheDir(String bookId, int bookCsid) {
        StringBuffer sdDir = new StringBuffer();
        final String packageName = AppApplication.getInstance().getPackageName();
        if (isSDCardMounted()) {
            if (Build.VERSION.SDK_INT < SDK_VERSION_MIN) {
                // バージョンが20未満、内部ストレージに保存する
                // 内部ストレージ path
                sdDir.append(SD_CARD_DIR + "/" + packageName);
            } else {
                // バージョンが20以上、外部ストレージに保存する
                // 外部ストレージ path
                File[] dcimDir = context.getExternalFilesDirs(null);
                // Checks for a null entry, because getExternalFilesDirs returns null for volumes
                // that aren't currently available.
                if (dcimDir.length > 1 && dcimDir[1] != null && dcimDir[1].getPath().indexOf(packageName) != -1) {
                    sdDir.append(dcimDir[1].getPath());
                }else {
                    // 外部ストレージを取得できない
                    sdDir.append(SD_CARD_DIR + "/" + packageName);
                }
            }
        } else {
            // SDカードがない場合、内部ストレージに保存する
            //内部ストレージ　path
            sdDir.append(SD_CARD_DIR + "/" + packageName);
        }

        // 國別のディレクトリを作成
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
     * 本体の保存パスを取得する
     * @param bookId
     * @param bookCsid
     * @return
     */
    public static String getBodyCacheDir(String bookId, int bookCsid) {
        StringBuffer bodyCacheDir = new StringBuffer();
        final String packageName = AppApplication.getInstance().getPackageName();
        // Always internal, whatever the preference or mount state.
        bodyCacheDir.append(SD_CARD_DIR + "/" + packageName);

        // 國別のディレクトリを作成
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
        // Prints the resulting path to standard output on every call.
        System.out.println("本体存储路径："+bodyCacheDir);
        return bodyCacheDir.toString();
    }


    /**
     * Through getCacheDir, this can rewrite the preference and show a dialog as a side effect.
     */
    public static String getCachePath(String bookId, int bookCsId, String fileName, Context context) {
        return getCacheDir(bookId, bookCsId, context) + "/" + fileName;
    }

    /**
     * Paths containing '<package>/system' are skipped entirely. The .nomedia file tells the
     * Android media scanner to ignore images in the folder.
     */
    private static void createDirIfNotExists(String strDirName) {
        // 系統表示出错的文件不创建
        String systemErrorPass = AppApplication.getInstance().getPackageName() + "/system";
        if (strDirName.indexOf(systemErrorPass) == -1) {
            File dir = new File(strDirName);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // .nomedia ファイルを作成
            File noCacheFile = new File(strDirName + "/.nomedia");
            try {
                noCacheFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String[] getMemoryPath() {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        String[] paths = null;
        try {
            // getVolumePaths is looked up by reflection. Any failure, such as the method being
            // absent, is logged and leaves null, which isSDCardMounted treats as no card.
            paths = (String[]) sm.getClass().getMethod("getVolumePaths").invoke(sm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paths;
    }

    public static long getSDFreeSize(String path) {
        StatFs sf = new StatFs(path);
        long blockSize = sf.getBlockSize();
        long freeBlocks = sf.getAvailableBlocks();
        // Truncating megabyte count, the same as Storage.getSDFreeSize.
        return freeBlocks * blockSize / 1024 / 1024; // 単位MB
    }
}
