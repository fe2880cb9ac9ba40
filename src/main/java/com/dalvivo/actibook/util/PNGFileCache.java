/*
 * Loads and saves PNG bitmaps in ARGB_8888, keeping their alpha. Encryption depends on the file's
 * location, not a flag: both methods apply AES only when a key is given and the path begins with
 * Storage.SD_CARD_DIR, so reads match writes when the same key is passed. Unlike JPEGFileCache,
 * neither method is synchronized and saveImage reports no result.
 */
package com.dalvivo.actibook.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvivo.actibook.util.crypto.AESEncrypter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loads and saves PNG images. Files under Storage.SD_CARD_DIR are encrypted with the key; others
 * are stored plain.
 */
public class PNGFileCache {
    static String TAG = "PNGFileCache";

    /**
     * Returns null when the file is missing or decoding fails. A file under Storage.SD_CARD_DIR is
     * decrypted with a non-null key first.
     */
    public static Bitmap getImage(String path, BitmapFactory.Options mOpt, String key) {
        File file = null;
        InputStream is = null;
        Bitmap mBitmap = null;
        ByteArrayOutputStream out = null;
        file = new File(path);

        if (!file.exists())
            return mBitmap;

        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // ARGB_8888 keeps the alpha channel that PNG files may carry, at four bytes per pixel.
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opt.inPurgeable = true; //Reclaim the memory space by using the memory pool
            // The choice rests on a plain string prefix of path with no normalization, so the path
            // must take the same form used when saving.
            if (key == null || !path.startsWith(Storage.SD_CARD_DIR)) {
                Bitmap bp = BitmapFactory.decodeFile(file.getPath(), opt);
                // The decoded bitmap is immutable; the copy gives callers a mutable one.
                mBitmap = bp.copy(Bitmap.Config.ARGB_8888, true);
            } else {
                AESEncrypter aes = AESEncrypter.getInstance(key);
                is = new FileInputStream(file);
                out = new ByteArrayOutputStream();
                // The entire decrypted image is buffered in memory before it is decoded.
                aes.decrypt(is, out);
                Bitmap bp = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
                if (bp != null) {
                    mBitmap = bp.copy(Bitmap.Config.ARGB_8888, true);
                }
            }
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
     * FileOutputStream creates or truncates the file but not its parent directories; any
     * IOException is only printed, so callers cannot tell whether the write succeeded.
     */
    public static void saveImage(String path, Bitmap paramBitmap, String key) {
        File file = null;
        InputStream is = null;
        OutputStream os = null;
        file = new File(path);

        try {
            byte[] bytes = BitmapUtil.bmp2data(paramBitmap, Bitmap.CompressFormat.PNG);
            os = new FileOutputStream(file);
            // Files under Storage.SD_CARD_DIR are encrypted when a key is given; getImage reads them
            // back with the same key.
            if (key != null && path.startsWith(Storage.SD_CARD_DIR)) {
                is = new ByteArrayInputStream(bytes);
                AESEncrypter aes = AESEncrypter.getInstance(key);
                aes.encrypt(is, os);
            } else {
                os.write(bytes);
            }
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            // Both streams are closed in finally, so the file handle is released even when
            // encryption or writing fails.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
