package app.reports;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The string forms of an encryptor: UTF-8 text in, Base64 text out, over its byte operations.
 */
abstract class StringEncryptor implements Encryptor {

	@Override
	public String encrypt(String value) {
		// NO_WRAP gives one line with no line breaks. decrypt decodes with the same flag.
		return Base64.encodeToString(encryptToBytes(value), Base64.NO_WRAP);
	}

	@Override
	public String decrypt(String value) {
		return decryptToString(Base64.decode(value, Base64.NO_WRAP));
	}

	@Override
	public byte[] encryptToBytes(String value) {
		return encryptBytes(value.getBytes(StandardCharsets.UTF_8));
	}
}
