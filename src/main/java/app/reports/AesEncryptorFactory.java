package app.reports;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import crypto.CryptoException;

/**
 * AES encryptors over a key given as Base64 text, or over a generated key when none is given.
 * AES/CBC/PKCS5Padding; each ciphertext starts with its random 16-byte IV.
 */
public class AesEncryptorFactory implements EncryptorFactory {

	public final boolean supportsDecryption;

	public AesEncryptorFactory(boolean supportsDecryption) {
		this.supportsDecryption = supportsDecryption;
	}

	@Override
	public Encryptor createEncryptor(Context context, String key) {
		// With no key text, each call makes a fresh random key. Data from one such encryptor
		// cannot be read by another.
		SecretKey secretKey = key != null ? new SecretKeySpec(getEncodedKey(key), "AES") : BaseKeyGenerator.generateKey();
		return new AesEncryptor(secretKey, supportsDecryption);
	}

	@Override
	public byte[] getEncodedKey(String key) {
		try {
			return Base64.decode(key, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// Malformed Base64 gives an empty array here instead of an exception.
			return new byte[0];
		}
	}

	public static class AesEncryptor extends StringEncryptor {

		private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
		/**
		 * One generator is shared by all encryptors; SecureRandom may be used from several
		 * threads.
		 */
		private static final SecureRandom random = new SecureRandom();

		private final SecretKey key;
		private final boolean supportsDecryption;

		public AesEncryptor(SecretKey key, boolean supportsDecryption) {
			this.key = key;
			this.supportsDecryption = supportsDecryption;
		}

		@Override
		public String decryptToString(byte[] value) {
			if (!supportsDecryption) {
				throw new CryptoException("This AES encryptor does not decrypt");
			}
			try {
				Cipher cipher = Cipher.getInstance(TRANSFORMATION);
				// The first 16 bytes are the IV. Shorter input fails with
				// IllegalArgumentException, which is rethrown as CryptoException.
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(value, 0, 16));
				return new String(cipher.doFinal(value, 16, value.length - 16), StandardCharsets.UTF_8);
			} catch (GeneralSecurityException | IllegalArgumentException e) {
				throw new CryptoException(e);
			}
		}

		@Override
		public byte[] encryptBytes(byte[] value) {
			try {
				byte[] iv = new byte[16];
				random.nextBytes(iv);
				// A new Cipher on each call, so one encryptor can be used from several threads
				// without a lock.
				Cipher cipher = Cipher.getInstance(TRANSFORMATION);
				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
				byte[] encrypted = cipher.doFinal(value);
				// Layout is IV then ciphertext. For example, 5 bytes pad to one 16-byte block,
				// giving 32 bytes in all.
				byte[] result = Arrays.copyOf(iv, 16 + encrypted.length);
				System.arraycopy(encrypted, 0, result, 16, encrypted.length);
				return result;
			} catch (GeneralSecurityException | IllegalArgumentException e) {
				throw new CryptoException(e);
			}
		}
	}
}
