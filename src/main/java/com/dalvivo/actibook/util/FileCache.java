package com.dalvivo.actibook.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dalvivo.actibook.util.crypto.AESEncrypter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The book server's files in the local cache. XML files and images are AES-encrypted with the key
 * when isDrm is on; media and other files are played or opened straight from disk, so they are
 * stored plain, those under system/ as "name.dat".
 */
public class FileCache {

    public static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

    private static final String SYSTEM_PATH = "/" + Storage.SYSTEM_DIR + "/";

    /** Downloads an XML file to the path; false when the server doesn't give it. */
    public static boolean saveXMLFile(String path, String url, String key, boolean isDrm) {
        return download(path, url, key, isDrm);
    }

    /** Downloads an image to the path; false when the server doesn't give it. */
    public static boolean saveJpegFile(String path, String url, String key, boolean isDrm) {
        return download(path, url, key, isDrm);
    }

    private static boolean download(String path, String url, String key, boolean isDrm) {
        InputStream in = getInputStreamFromServer(url);
        if (in == null) {
            return false;
        }
        return write(path, in, isDrm ? key : null, null);
    }

    /** The cached file, decrypted when isDrm; null when it is missing. */
    public static InputStream getInputStream(String path, String key, boolean isDrm) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            if (key == null || !isDrm) {
                return in;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            AESEncrypter.getInstance(key).decrypt(in, out);
            return new ByteArrayInputStream(out.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The body of a GET of the URL; null when it fails or doesn't answer 200. */
    public static InputStream getInputStreamFromServer(String url) {
        try {
            HttpURLConnection connection = open(url);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return connection.getInputStream();
            }
            connection.disconnect();
        } catch (Exception e) {
            DebugUtil.w("FileCache", "not fetched: " + url + " " + e);
        }
        return null;
    }

    /** The image at the URL decoded with the options, which may be null; null when none comes. */
    public static Bitmap decodeFromServer(String url, BitmapFactory.Options opt) {
        InputStream in = getInputStreamFromServer(url);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in, null, opt);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** True when a GET of the URL answers 200. */
    public static boolean isUrlUseful(String url) {
        try {
            HttpURLConnection connection = open(url);
            int code = connection.getResponseCode();
            connection.disconnect();
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        return connection;
    }

    /** True when the file is stored, under its stored name. */
    public static boolean isExists(String path) {
        return path != null && new File(replaceSystemFileName(path)).isFile();
    }

    /** True when a file or a folder stands at the path. */
    public static boolean multiIsExists(String path) {
        return path != null && new File(path).exists();
    }

    /** True when a file of an HTML5 file list, or its folder, stands at the path. */
    public static boolean isFileListExists(String path) {
        return multiIsExists(path);
    }

    public static void deleteFile(String path) {
        new File(path).delete();
        new File(replaceSystemFileName(path)).delete();
    }

    /** Copies a cached file as it is stored; the key is the same on both sides. */
    public static boolean copyFile(String from, String to, String key, boolean isDrm) {
        try {
            return write(to, new FileInputStream(from), null, null);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean saveInputStream(String path, InputStream in, String key, boolean isDrm) {
        return write(replaceSystemFileName(path), in, null, null);
    }

    /** Music (kind 3) and embedded movies (kind 9) under their stored name; files as they are. */
    public static boolean saveInputStreamForLinkFile(String path, InputStream in, String key, boolean isDrm, int kind) {
        return write(kind == 7 ? path : replaceSystemFileName(path), in, null, null);
    }

    public static boolean saveInputStreamForLocalHtml5(String path, InputStream in, String key, boolean isDrm) {
        return write(path, in, null, null);
    }

    /** Saves a page movie; a cancelled task leaves no partial file. */
    public static boolean saveVideoInputStream(AsyncTask<?, ?, ?> task, String path, InputStream in, String key, boolean isDrm) {
        return write(replaceSystemFileName(path), in, null, task);
    }

    /** The name a file under system/ is stored as: its extension becomes ".dat". */
    public static String replaceSystemFileName(String path) {
        int system = path.lastIndexOf(SYSTEM_PATH);
        if (system < 0) {
            return path;
        }
        int dot = path.lastIndexOf('.');
        String name = dot > system + SYSTEM_PATH.length() ? path.substring(0, dot) : path;
        return name + ".dat";
    }

    /**
     * Writes through a temporary file of the calling thread, so that a broken download leaves
     * nothing behind and two threads downloading the same file do not write into one another.
     */
    private static boolean write(String path, InputStream in, String key, AsyncTask<?, ?, ?> task) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        File part = new File(path + "." + Thread.currentThread().getId() + ".part");
        boolean ok = false;
        try {
            OutputStream out = new FileOutputStream(part);
            try {
                if (key != null) {
                    AESEncrypter.getInstance(key).encrypt(in, out);
                } else {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        if (task != null && task.isCancelled()) {
                            return false;
                        }
                        out.write(buffer, 0, len);
                    }
                }
            } finally {
                out.close();
            }
            ok = part.renameTo(file) || (file.delete() && part.renameTo(file));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            part.delete();
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ok;
    }
}
