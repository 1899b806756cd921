package app.reports;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory used to create encryption object according to encryption method.
 */
public class EncryptorRegistry {

	public static final EncryptorRegistry singleton = new EncryptorRegistry();
	/**
	 * Readable names used only in error messages.
	 */
	public static final Map<Integer, String> names = new HashMap<Integer, String>();
	
	static {
		names.put(1, "Symmetric AES Algorithm Generator from provided key");
        names.put(5, "Symmetric AES Algorithm Generator from provided key, support decryption");
		names.put(2, "Symmetric AES key Generator");
		names.put(3, "Symmetric RSA Algorithm Generator from public key");
		names.put(4, "Symmetric RSA Algorithm Generator from private key");
	}

	public final Map<Integer, EncryptorFactory> generators = new HashMap<Integer, EncryptorFactory>();
	/**
	 * Encryptors cached per session, then per algorithm code; the maps are plain HashMaps with no
	 * synchronization.
	 */
	public final Map<String, Map<Integer, Encryptor>> cache;

    public EncryptorRegistry() {
		generators.put(1, new AesEncryptorFactory(false));
        generators.put(5, new AesEncryptorFactory(true));
		generators.put(2, new AesKeyEncryptorFactory());
		generators.put(3, new RsaEncryptorFactory(/*is public*/true, "PKCS1Padding"));
		generators.put(4, new RsaEncryptorFactory(/*is public*/false, "PKCS1Padding"));
		cache = new HashMap<String, Map<Integer, Encryptor>>();
	}

	/**
	 * Create an instance of an encryption according to encryption code.
	 *
	 * @return an Encryptor instance that handle encoding and decoding. Important to note that will create an instance
	 * every call so the result should be cached appropriately.
	 */
	public static Encryptor create(int algorithmCode, Context context, String key) {
		return singleton.createEncryptor(algorithmCode, context, key);
	}

	/**
	 * Get from 'cache' an instance of an encryption according to encryption code and a session.
	 *
	 * @return an Encryptor instance that handle encoding and decoding.
	 */
	public static Encryptor getEncryptor(String session, int algorithmCode, Context context, String key) {
		return singleton.getOrCreateEncryptor(session, algorithmCode, context, key);
	}

	/**
	 * Add encryption per session and encryption type.
	 */
	public static void putEncryptor(String session, int algorithmCode, Encryptor encryptor) {
		singleton.putForSession(session, algorithmCode, encryptor);
	}

	/**
	 * @return the encoded key produced by the factory registered for the algorithm code.
	 */
	public static byte[] encodedKeyFor(int algorithmCode, String keyName) {
		return singleton.getEncodedKey(algorithmCode, keyName);
	}

	public final Encryptor createEncryptor(int algorithmCode, Context context, String nameOrKey) {
		EncryptorFactory encryptorFactory = generators.get(algorithmCode);
		// An unregistered code makes the factory lookup null and throws a NullPointerException
		// here, unlike getOrCreateEncryptor.
		return encryptorFactory.createEncryptor(context, nameOrKey);
	}

	public final Encryptor getOrCreateEncryptor(String session, int algorithmCode, Context context, String nameOrKey) {
		if (!generators.containsKey(algorithmCode)) {
			throw new IllegalArgumentException(String.format("Algorithm code %d is not supported", algorithmCode));
		} else {
			Map<Integer, Encryptor> algorithmToEncryptor = sessionMap(session);

			Encryptor encryptor = algorithmToEncryptor.get(algorithmCode);
			if (encryptor == null) {
				// Codes 1, 3 and 4 need a key; codes 2 and 5 may be created without one.
				if (nameOrKey == null &&
						(4 == algorithmCode || 3 == algorithmCode ||
                                1 == algorithmCode)) {
                    throw new NullPointerException(String.format("Algorithm %s require a key which was not provided", names.get(algorithmCode)));
				}

                encryptor = createEncryptor(algorithmCode, context, nameOrKey);
				// Only the first encryptor per session and code is kept; later keys for the same
				// pair are ignored.
				algorithmToEncryptor.put(algorithmCode, encryptor);
			}

			return encryptor;
		}
	}

	public final Map<Integer, Encryptor> sessionMap(String session) {
		Map<Integer, Encryptor> algorithmToEncryptor = cache.get(session);
		if (algorithmToEncryptor == null) {
			algorithmToEncryptor = new HashMap<Integer, Encryptor>();
			// Creates the session entry on first use, so every session ever seen stays in the
			// cache.
			cache.put(session, algorithmToEncryptor);
		}

		return algorithmToEncryptor;
	}

	public final void putForSession(String session, int algorithmCode, Encryptor encryptor) {
		sessionMap(session).put(algorithmCode, encryptor);
	}

    public final byte[] getEncodedKey(int algorithmCode, String nameOrKey) {
		EncryptorFactory encryptorFactory = generators.get(algorithmCode);
		if (encryptorFactory == null) {
			throw new IllegalArgumentException(String.format("Algorithm code %d is not supported", algorithmCode));
		}

		return encryptorFactory.getEncodedKey(nameOrKey);
	}
}
