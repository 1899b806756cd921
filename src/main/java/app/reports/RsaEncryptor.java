package app.reports;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

import crypto.CryptoException;

/**
 * Encrypts with an RSA cipher; decrypts only when it was given a decryption cipher (a private key).
 */
public class RsaEncryptor extends StringEncryptor {

	private final Cipher encryptCipher;
	private final Cipher decryptCipher;

	public RsaEncryptor(Cipher encryptCipher, Cipher decryptCipher) {
		this.encryptCipher = encryptCipher;
		this.decryptCipher = decryptCipher;
	}

	@Override
	public String decryptToString(byte[] value) {
		// Built without a decryption cipher, this encryptor only encrypts.
		if (decryptCipher == null) {
			throw new CryptoException("A public-key encryptor does not decrypt");
		}
		// A Cipher keeps state between calls, so each cipher is locked for its doFinal.
		synchronized (decryptCipher) {
			try {
				return new String(decryptCipher.doFinal(value), StandardCharsets.UTF_8);
			} catch (GeneralSecurityException e) {
				throw new CryptoException(e);
			}
		}
	}

	@Override
	public byte[] encryptBytes(byte[] value) {
		synchronized (encryptCipher) {
			try {
				return encryptCipher.doFinal(value);
			} catch (GeneralSecurityException e) {
				throw new CryptoException(e);
			}
		}
	}
}
