/*
 * Reads and writes JPEG bitmaps on disk, with AES encryption only when a key is given and drm_mode
 * is set, so getImage needs the same key and flag that saveImage used. Both methods are
 * synchronized on the class, so a read cannot interleave with a write. makeRootDir and getFile
 * build a file handle inside a directory. Failures are printed and returned as null or false, not
 * thrown.
 */
package com.dalvivo.actibook.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvivo.actibook.util.crypto.AESEncrypter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class JPEGFileCache {
    /**
     * Returns null when the file is missing, when decoding yields null, or when any exception or
     * OutOfMemoryError is caught.
     */
    public static synchronized Bitmap getImage(String path, String key, boolean drm_mode) {
        Bitmap mBitmap = null;
        File file = new File(path);
        if (!file.exists())
            return mBitmap;
        InputStream is = null;
        ByteArrayOutputStream out = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // RGB_565 stores two bytes per pixel and no alpha, which suits JPEG; a 1000x1000 page
            // takes about 2 MB instead of 4 MB.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            opt.inPurgeable = true; //Reclaim the memory space by using the memory pool
            // Plain decoding runs unless both a key is given and drm_mode is on.
            if (key == null || !drm_mode) {
                Bitmap bp = BitmapFactory.decodeFile(file.getPath(), opt);
                if (bp != null) {
                    // The decoded bitmap is immutable; the copy gives callers a mutable one, and
                    // the original is then recycled to free its pixels.
                    mBitmap = bp.copy(Bitmap.Config.RGB_565, true);
                }
                if (bp != null)
                    bp.recycle();
            } else {
                is = new FileInputStream(file);
                // The whole file is decrypted into memory, so the decrypted bytes and the bitmap
                // are held at once.
                out = new ByteArrayOutputStream();
                AESEncrypter aes = AESEncrypter.getInstance(key);
                aes.decrypt(is, out);
                // This decode does not use opt, so the result is immutable and not forced to
                // RGB_565.
                mBitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception ee) {
            ee.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return mBitmap;
    }


    /**
     * mkdir creates only the last path level, so the parent must already exist.
     */
    public static void makeRootDir(String RootDir) {
        File file = null;
        try {
            file = new File(RootDir);
            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static File getFile(String filedir, String fileName) {
        File drectory = null;
        makeRootDir(filedir);
        try {
            // The two strings are joined directly, so filedir needs a trailing separator; "cache"
            // and "a.jpg" give "cachea.jpg".
            drectory = new File(filedir + fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drectory;
    }


    /**
     * An existing file is never overwritten and counts as success. False comes back for a blank
     * path or any create, compress, encrypt or write failure.
     */
    public static synchronized boolean saveImage(String path, Bitmap paramBitmap, String key, boolean drm_mode) {
        File file = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        boolean ok = false;

        // Checks the file path
        if (StringUtil.isBlank(path))
            return false;

        // Creates the file
        file = new File(path);
        if (!file.exists()) {
            try {
                File parent = file.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                ok = file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!ok)
                return false;

            try {
                fos = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (fos == null)
                return false;

            // Converts bitmap to JPG byte code
            byte[] bytes = BitmapUtil.bmp2data(paramBitmap, Bitmap.CompressFormat.JPEG);
            if (bytes == null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Deleting the empty file keeps the exists check from skipping a later save.
                file.delete();
                return false;
            }

            // This is the same key and drm_mode test as in getImage, so a file is encrypted
            // exactly when getImage will decrypt it.
            if (key != null && drm_mode) {
                ByteArrayInputStream in = new ByteArrayInputStream(bytes);
                AESEncrypter aes = AESEncrypter.getInstance(key);
                try {
                    aes.encrypt(in, fos);
                } catch (IOException e) {
                    e.printStackTrace();
                    file.delete();
                    return false;
                }
            } else {
                bos = new BufferedOutputStream(fos);
                try {
                    bos.write(bytes);
                    fos.flush();
                    bos.flush();
                    fos.close();
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        fos.close();
                    } catch (IOException ce) {
                        ce.printStackTrace();
                    }
                    return false;
                }
            }
            return true;
        }
        return true;
    }
}
