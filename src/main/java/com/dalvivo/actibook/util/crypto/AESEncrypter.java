/*
 * Builds one shared AES object from a passphrase and streams data through it to encrypt or
 * decrypt. getInstance creates the instance on its first successful call and returns that same
 * instance afterwards, whatever passphrase is passed. Below Android P the key comes from a seeded
 * SHA1PRNG; from P on it comes from a derivation helper. Both stream methods are synchronized
 * because they reuse the two ciphers held by the instance.
 */
package com.dalvivo.actibook.util.crypto;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * AESの暗号化/復号化を提供するクラス。
 *
 */
public class AESEncrypter {
	private static final String CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";
	/**
	 * Stays null until a getInstance call succeeds and is never reset, so the first passphrase
	 * fixes the key for the process.
	 */
	private static AESEncrypter encrypter = null;
	
	/**
	 * Each cipher is initialised once in the constructor, one per mode, and reused by every call.
	 */
	private Cipher ecipher;
	private Cipher dcipher;
	
	private static int BUFFER_SIZE = 1024;
	
	private AESEncrypter(SecretKey key) {
		try {
			this.ecipher = Cipher.getInstance(CIPHER_ALGORITHM);
			this.dcipher = Cipher.getInstance(CIPHER_ALGORITHM);
			
			this.ecipher.init(Cipher.ENCRYPT_MODE, key);
			this.dcipher.init(Cipher.DECRYPT_MODE, key);
		} catch (NoSuchPaddingException e) {
			// Each checked failure is logged and then rethrown unchecked, so getInstance never
			// returns a half-built object.
			Log.w(getClass().toString(), e.getMessage());
			throw new IllegalStateException(e);
		} catch (NoSuchAlgorithmException e) {
			Log.w(getClass().toString(), e.getMessage());
			throw new IllegalStateException(e);
		} catch (InvalidKeyException e) {
			Log.w(getClass().toString(), e.getMessage());
			throw new IllegalStateException(e);
		}	
	}
	
	/**
	 * インスタンスを返す
	 * @param passphrase 復号化に使用する鍵となる文字列。
	 * @return インスタンス
	 */	
	@SuppressWarnings("deprecation")
	public static AESEncrypter getInstance(String passphrase) {
		// Returns the cached instance even when the passphrase differs from the one that built it.
		if (encrypter != null) {
			return encrypter;
		}
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			
			SecureRandom secureRandom = null;

			try {
				secureRandom = SecureRandom.getInstance("SHA1PRNG", new CryptoProvider());
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (secureRandom == null) {
				// The instance is still null here, so callers must handle a null result.
				return encrypter;
			}

			byte[] passPhrase = passphrase.getBytes();
			// The seed is set before KeyGenerator.init uses the generator, so the key bytes are
			// drawn after seeding.
			secureRandom.setSeed(passPhrase);

			KeyGenerator keyGenerator = null;

			try {
				keyGenerator = KeyGenerator.getInstance("AES");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}

			if (keyGenerator == null) {
				// Same null return as the SecureRandom failure above.
				return encrypter;
			}

			keyGenerator.init(128, secureRandom);

			SecretKey key = keyGenerator.generateKey();
			encrypter = new AESEncrypter(key);
		} else {
			// Android P以上ではSHA1PRNGを使わず、同じ鍵を導出する代替手段で鍵を作る。
			byte[] passPhrase = passphrase.getBytes();
			byte[] key = InsecureSHA1PRNGKeyDerivator.deriveInsecureKey(passPhrase, passphrase.length());
			SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
			encrypter = new AESEncrypter(secretKey);
		}

		return encrypter;
	}
	
	
	/**
	 * 暗号化を行う
	 * @param is 暗号化されていないデータが入力されたInputStream。
	 * @param os 暗号化されたデータを出力するOutputStream。
	 */	
	public synchronized void encrypt(InputStream is, OutputStream os) throws IOException {
		CipherOutputStream cos = null;
		
		try {
			cos = new CipherOutputStream(os, this.ecipher);
			byte[] buffer = new byte[BUFFER_SIZE];
			
			int len = 0;
			while((len = is.read(buffer)) != -1){
				cos.write(buffer, 0, len);
				// Each chunk is flushed as it is written.
				cos.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(cos != null){
				try {
					// Closing cos writes the final padded block and also closes os, so nothing
					// more can be written to os afterwards.
					cos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 復号化を行う
	 * @param is 暗号化されたデータが入力されたInputStream。
	 * @param os 復号化されたデータを出力するOutputStream。
	 */	
	public synchronized void decrypt(InputStream is, OutputStream os) throws IOException {
		CipherInputStream cis = null;
		
		try {
			cis = new CipherInputStream(is, dcipher);
			byte[] buffer = new byte[BUFFER_SIZE];
			
			int len = 0;
			while((len = cis.read(buffer)) != -1){
				os.write(buffer, 0, len);
				os.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(cis != null){
				try {
					// Closing cis also closes the source stream is.
					cis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
