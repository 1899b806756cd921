package app.reports;

import android.content.Context;

import javax.crypto.SecretKey;

/**
 * AES encryptor factory that uses a generated key.
 */
public class AesKeyEncryptorFactory extends BaseKeyGenerator {

	@Override
	public SecretKey secretKey(Context context) {
		// A new key is generated on every call, so data encrypted with it can only be read back
		// through the same encryptor.
		return generateKey();
	}
}
