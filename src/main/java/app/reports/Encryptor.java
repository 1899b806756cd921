package app.reports;

/**
 * Encrypts and decrypts strings and byte arrays.
 */
public interface Encryptor {

	String encrypt(String value);

	String decrypt(String value);

	/**
	 * Encrypts a string and returns the raw encrypted bytes.
	 */
	byte[] encryptToBytes(String value);

	String decryptToString(byte[] value);

    byte[] encryptBytes(byte[] value);
}
