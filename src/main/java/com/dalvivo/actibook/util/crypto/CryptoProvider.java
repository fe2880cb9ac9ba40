package com.dalvivo.actibook.util.crypto;

import java.security.Provider;

/**
 * Below Android P: the platform's SHA1PRNG of its former "Crypto" provider, which AESEncrypter
 * seeds with the passphrase.
 */
public class CryptoProvider extends Provider {

    public CryptoProvider() {
        super("Crypto", 1.0, "SHA1PRNG");
        put("SecureRandom.SHA1PRNG", "org.apache.harmony.security.provider.crypto.SHA1PRNG_SecureRandomImpl");
        put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
    }
}
