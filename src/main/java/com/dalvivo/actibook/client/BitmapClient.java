package com.dalvivo.actibook.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvivo.actibook.util.FileCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads an image from the book server.
 */
public class BitmapClient {

    /** The decoded image at the URL, or null when it can't be fetched or decoded. */
    public static Bitmap getBitmapFromServer(String url) {
        InputStream in = FileCache.getInputStreamFromServer(url);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
