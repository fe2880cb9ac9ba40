package com.dalvivo.actibook.util.crypto;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * From Android P on, the "Crypto" provider and its SHA1PRNG are gone. This gives the key bytes
 * that SHA1PRNG, seeded with only the passphrase, handed to KeyGenerator: its output block i is
 * the SHA-1 of the seed followed by the 64-bit big-endian counter i.
 */
public class InsecureSHA1PRNGKeyDerivator {

    public static byte[] deriveInsecureKey(byte[] seed, int keySizeInBytes) {
        byte[] key = new byte[keySizeInBytes];
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            for (int counter = 0, offset = 0; offset < keySizeInBytes; counter++) {
                sha1.update(seed);
                byte[] block = sha1.digest(ByteBuffer.allocate(8).putLong(counter).array());
                int len = Math.min(block.length, keySizeInBytes - offset);
                System.arraycopy(block, 0, key, offset, len);
                offset += len;
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return key;
    }
}
