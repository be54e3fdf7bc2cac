/*
 * Derives an AES key and CBC IV from a secret string with PBKDF2 and uses them to encrypt or
 * decrypt whole byte arrays. init must run first, since it fills the key, cipher and IV that
 * encrypt and decrypt share; security exceptions are wrapped in CryptographyException.
 */
package uk.co.dralaza.mobile.workmobile.android.crypto;

import java.security.GeneralSecurityException;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import uk.co.dralaza.mobile.crypto.AbstractCryptographicProvider;
import uk.co.dralaza.mobile.crypto.CryptographyException;

public final class AesProvider extends AbstractCryptographicProvider {
	private static final int ITERATIONS = 10000;
	private static final int KEY_LENGTH = 256;
	
	private IvParameterSpec ivParams;
	private Cipher cipher;
	private SecretKey key;
	
	/**
	 * A null cipher marks an instance whose init has not completed, so encrypt or decrypt then
	 * throws IllegalStateException.
	 */
	private void checkInitialized() {
		if (cipher == null) {
			throw new IllegalStateException("not initialized");
		}
	}
	
	@Override
	public byte[] decrypt(byte[] in) throws CryptographyException {
		checkInitialized();
		
		try {
			// The one cipher is re-initialised in the needed mode on every call, so encrypt and
			// decrypt can alternate on the same instance.
			cipher.init(Cipher.DECRYPT_MODE, this.key, this.ivParams);
			return cipher.doFinal(in);
		} catch (GeneralSecurityException ex) {
			throw new CryptographyException(ex);
		}
	}

	@Override
	public byte[] encrypt(byte[] in) throws CryptographyException {
		checkInitialized();
		
		try {
			cipher.init(Cipher.ENCRYPT_MODE, this.key, this.ivParams);
			return cipher.doFinal(in);
		} catch (GeneralSecurityException ex) {
			throw new CryptographyException(ex);
		}
	}

	@Override
	public void init(String secret) throws CryptographyException {
		try {
			Random random = new Random();
			
			// Salt and IV are derived deterministically from the secret
			byte[] salt = new byte[32];
			random.setSeed(secret.hashCode());
			random.nextBytes(salt);
			
			PBEKeySpec pass = new PBEKeySpec(secret.toCharArray(), salt, ITERATIONS, KEY_LENGTH);
			
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			// PBKDF2 with 10000 iterations and a 256-bit length yields 32 key bytes.
			byte[] keyData = factory.generateSecret(pass).getEncoded();
			this.key = new SecretKeySpec(keyData, "AES");
			
			this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The IV length follows the cipher block size, which is 16 bytes for AES.
			byte[] iv = new byte[this.cipher.getBlockSize()];
			// Reseeding with the bitwise complement gives a seed that differs from the salt's.
			random.setSeed(~secret.hashCode());
			random.nextBytes(iv);
			this.ivParams = new IvParameterSpec(iv);
		} catch (GeneralSecurityException ex) {
			throw new CryptographyException(ex);
		}
	}
}
