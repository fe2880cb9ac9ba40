/*
 * Hashes a string's default-charset bytes with MD5 and returns the 16-byte digest as 32 lower-case
 * hex digits.
 */
package com.dalvivo.actibook.util.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex text.
 */
public class MD5 {

    public static String crypt(String str) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes());
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // Masking turns byte -1 into 255, printed as "ff".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
