/*
 * Builds RSA encryptors from a Base64-encoded key string, read as an X.509 public key or a PKCS#8
 * private key according to the factory's flag. A public-key factory gives an encryptor with only
 * an encryption cipher, while a private-key factory gives both encryption and decryption ciphers.
 * The padding name picks the cipher transformation and how the cipher is initialised. Key parsing
 * failures surface as CryptoException from createEncryptor but as an empty byte array from
 * getEncodedKey.
 */
package app.reports;

import android.content.Context;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import crypto.CryptoException;

import logging.Logger;
import logging.LoggerFactory;

public class RsaEncryptorFactory implements EncryptorFactory {

	public static final Logger log = LoggerFactory.getLogger(RsaEncryptorFactory.class);

	/**
	 * Fixed OAEP parameters, with SHA-1 for both the digest and MGF1, used only when the padding
	 * is "OAEPPadding".
	 */
	public static final OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
	public final boolean isPublic;
	public final String padding;

	public RsaEncryptorFactory(boolean isPublic, String padding) {
		this.isPublic = isPublic;
		this.padding = padding;
	}


	public static Key loadKey(String key, boolean isPublic) throws NoSuchAlgorithmException, InvalidKeySpecException {
		byte[] payload = Base64.decode(key, Base64.DEFAULT);
		EncodedKeySpec keySpec = toKeySpec(payload, isPublic);
		KeyFactory factory = KeyFactory.getInstance("RSA");
		return isPublic ? factory.generatePublic(keySpec) : factory.generatePrivate(keySpec);
	}

	public static EncodedKeySpec toKeySpec(byte[] payload, boolean isPublic) {
		return isPublic ? new X509EncodedKeySpec(payload) : new PKCS8EncodedKeySpec(payload);
	}


	public static Cipher createCipher(int opt, Key key, String padding) {
		try {

			Cipher encryptionCipher = Cipher.getInstance(String.format("RSA/ECB/%s", padding));
			// "PKCS1Padding" gives "RSA/ECB/PKCS1Padding" initialised with the key alone; any name
			// other than the two known ones is rejected with CryptoException.
			if ("OAEPPadding".equals(padding)) {
				encryptionCipher.init(opt, key, oaepParams);
			} else if ("PKCS1Padding".equals(padding)) {
				encryptionCipher.init(opt, key);
			} else {
				throw new CryptoException(String.format("Unknown padding scheme %s", padding));
			}

			return encryptionCipher;

		} catch (GeneralSecurityException e) {
			log.log('e', "Failed creating Cipher encryption object %s", e.getMessage());
			throw new CryptoException(e);
		}
	}


	@Override
	public Encryptor createEncryptor(Context context, String encodedKey) {
		try {

			Key key = loadKey(encodedKey, this.isPublic);
			if (isPublic) {
				// this encryption key must be public.
				Cipher encryptCipher = createCipher(Cipher.ENCRYPT_MODE, key, this.padding);
				// Only an encryption cipher is built for a public key, and null is passed in place
				// of the decryption cipher.
				return new RsaEncryptor(encryptCipher, null);
			} else {
				Cipher encryptionCipher = createCipher(Cipher.ENCRYPT_MODE, key, this.padding);
				Cipher decryptionCipher = createCipher(Cipher.DECRYPT_MODE, key, this.padding);

				return new RsaEncryptor(encryptionCipher, decryptionCipher);
			}
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			log.log('e', "Exception %s when trying to generate public RSA key", e.getMessage());
			throw new CryptoException("Could not init encryption keys");
		}
	}

	@Override
	public byte[] getEncodedKey(String key) {
		try {
			Key theKey = loadKey(key, isPublic);
			return theKey.getEncoded();
		} catch (GeneralSecurityException e) {
			log.log('e', "Could not initialize key type %s", (isPublic ? "PUBLIC" : "PRIVATE"));
			// Failure returns an empty array rather than throwing, so callers must check its
			// length.
			return new byte[0];
		}
	}
}
