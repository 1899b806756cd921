package app.reports;

import android.content.Context;

/**
 * Creates an Encryptor for a given key.
 */
public interface EncryptorFactory {

	/**
	 * keyName may be a key name or the key material itself, depending on the implementation.
	 */
	Encryptor createEncryptor(Context context, String keyName);


	byte[] getEncodedKey(String key);
}
