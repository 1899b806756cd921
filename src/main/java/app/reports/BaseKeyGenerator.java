package app.reports;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import crypto.CryptoException;

/**
 * An AES encryptor factory whose subclass gives the key; each key is remembered under the name the
 * encryptor was created with.
 */
public abstract class BaseKeyGenerator implements EncryptorFactory {

	/**
	 * Guarded by the synchronized methods.
	 */
	private final Map<String, SecretKey> keys = new HashMap<String, SecretKey>();

	public abstract SecretKey secretKey(Context context);

	/** A new 256-bit AES key on every call. */
	public static SecretKey generateKey() {
		try {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			// A 256-bit key encodes to 32 bytes.
			generator.init(256);
			return generator.generateKey();
		} catch (GeneralSecurityException e) {
			throw new CryptoException(e);
		}
	}

	@Override
	public synchronized Encryptor createEncryptor(Context context, String keyName) {
		// The subclass is asked for a key on every call. Reusing a name replaces the key
		// remembered for it.
		SecretKey key = secretKey(context);
		keys.put(keyName, key);
		return new AesEncryptorFactory.AesEncryptor(key, true);
	}

	@Override
	public synchronized byte[] getEncodedKey(String keyName) {
		SecretKey key = keys.get(keyName);
		// An unknown name gives an empty array.
		return key != null ? key.getEncoded() : new byte[0];
	}
}
