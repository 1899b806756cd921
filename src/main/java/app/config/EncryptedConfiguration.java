package app.config;

import android.util.Pair;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import app.reports.Encryptor;
import app.reports.EncryptorRegistry;
import crypto.CryptoException;
import logging.Logger;
import logging.LoggerFactory;

/**
 * The encryptors the configuration names (service 20), each with the id of its key. Report rows are
 * stored through the storage encryptor: AES over the configured "key" (registry code 5), else over
 * a key generated once per process (code 2). Texts of the masking groups that the screens'
 * "encrypt_views" rules name ("default-enc" for a rule without a group) are encrypted with the
 * configured RSA public key ("encryptionPublicKey", or "sdkId" as it is stored); without one they
 * stay plain. Encryptors come from the shared registry, cached under their key, so every instance
 * uses the same key for the same configuration. A key id is the hex of the first 8 bytes of the
 * SHA-256 of the encoded key.
 */
public class EncryptedConfiguration implements ConfigSubscriber {

    private static final Logger log = LoggerFactory.getLogger(EncryptedConfiguration.class);
    private static final String GENERATED_KEY_NAME = "storage";
    /**
     * Built from the empty configuration, so it starts with the generated storage key and no group
     * encryptors.
     */
    private static final EncryptedConfiguration instance = fromConfig(EmptyConfiguration.getInstance());

    /**
     * Volatile and replaced as whole pairs, so another thread never sees a key id with another
     * key's encryptor.
     */
    private volatile Pair<String, Encryptor> payloadPair;
    private volatile Pair<String, Map<Object, Encryptor>> allHandlers;

    public static EncryptedConfiguration getInstance() {
        return instance;
    }

    public static EncryptedConfiguration fromConfig(Config config) {
        EncryptedConfiguration configuration = new EncryptedConfiguration();
        configuration.applyConfig(config);
        return configuration;
    }

    /** The storage key id and the encryptor for report rows. */
    public Pair<String, Encryptor> getPayloadPair() {
        return payloadPair;
    }

    /** The public key id (null without a key) and the encryptor of each masking group. */
    public Pair<String, Map<Object, Encryptor>> getAllHandlers() {
        return allHandlers;
    }

    /** The encrypted text, or null when encryption fails. */
    public byte[] encrypt(String text, Encryptor encryptor) {
        try {
            return encryptor.encryptToBytes(text);
        } catch (CryptoException e) {
            log.log('w', "Failed encrypting a value: %s", e.getMessage());
            return null;
        }
    }

    public byte[] encrypt(byte[] data, Encryptor encryptor) {
        return encryptor.encryptBytes(data);
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    @Override
    public void applyConfig(Config config) {
        String key = config.getOrDefault("key", null);
        // Without 'key', every configuration gets the registry entry named 'storage', hence the
        // same encryptor.
        payloadPair = key != null ? encryptorFor(5, key) : encryptorFor(2, GENERATED_KEY_NAME);

        // 'encryptionPublicKey' wins; 'sdkId' serves only when it is absent.
        String publicKey = config.getOrDefault("encryptionPublicKey", config.getOrDefault("sdkId", (String) null));
        Map<Object, Encryptor> groups = new HashMap<Object, Encryptor>();
        String publicKeyId = null;
        if (publicKey != null) {
            try {
                Pair<String, Encryptor> pair = encryptorFor(3, publicKey);
                publicKeyId = pair.first;
                for (Config screen : config.getConfigList("screens")) {
                    for (Config rule : screen.getConfigList("encrypt_views")) {
                        // All groups share the one RSA encryptor; a group named twice is kept
                        // once, and group 3 becomes '3'.
                        groups.put(String.valueOf(rule.getOrDefault("group", "default-enc")), pair.second);
                    }
                }
            } catch (CryptoException e) {
                // The failure comes before any group or key id is set, so a bad key acts like
                // none.
                log.log('e', "Could not use the configured public key: %s", e.getMessage());
            }
        }
        allHandlers = new Pair<String, Map<Object, Encryptor>>(publicKeyId, groups);
    }

    private static Pair<String, Encryptor> encryptorFor(int algorithmCode, String key) {
        // The registry's maps are not synchronized.
        synchronized (EncryptorRegistry.singleton) {
            Encryptor encryptor = EncryptorRegistry.getEncryptor(key, algorithmCode, null, key);
            return new Pair<String, Encryptor>(keyId(EncryptorRegistry.encodedKeyFor(algorithmCode, key)), encryptor);
        }
    }

    private static String keyId(byte[] encodedKey) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(encodedKey);
            StringBuilder id = new StringBuilder();
            // A negative byte prints unsigned (-1 as 'ff'), so the id is always 16 lowercase hex
            // characters.
            for (int i = 0; i < 8; i++) {
                id.append(String.format("%02x", digest[i]));
            }
            return id.toString();
        } catch (NoSuchAlgorithmException e) {
            // Unchecked: applyConfig lets it out for the storage key but catches it for the public
            // key.
            throw new CryptoException(e);
        }
    }
}
