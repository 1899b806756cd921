package app.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import app.reports.Encryptor;
import app.reports.EncryptorRegistry;
import crypto.CryptoException;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptedConfigurationTest {

    /**
     * Base64 text of 32 bytes, read under "key"; every configured call below passes this same
     * text, so their storage keys compare equal.
     */
    private static final String KEY = Base64.encodeToString(new byte[32], Base64.NO_WRAP);

    /**
     * Takes alternating name and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException when it reads the last value.
     */
    private static Config config(Object... entries) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < entries.length; i += 2) {
            values.put((String) entries[i], entries[i + 1]);
        }
        return new MapConfiguration(values, 0);
    }

    /**
     * Passes only when decryptToString throws CryptoException; a normal return fails the test, and
     * any other exception propagates.
     */
    private static void assertRefusesDecryption(Encryptor encryptor, byte[] encrypted) {
        try {
            encryptor.decryptToString(encrypted);
            fail("decrypted");
        } catch (CryptoException expected) {
        }
    }

    @Test
    public void storedValuesDecryptWithTheStorageKeyWhichStaysTheSameForTheSameConfiguration() {
        EncryptedConfiguration configured = EncryptedConfiguration.fromConfig(config("key", KEY));
        Encryptor encryptor = configured.getPayloadPair().second;
        byte[] row = configured.encrypt("{\"event\":1}", encryptor);
        // The row must differ from the input's UTF-8 bytes, so encrypt did not store the text as
        // it was.
        assertFalse(Arrays.equals("{\"event\":1}".getBytes(StandardCharsets.UTF_8), row));
        assertEquals("{\"event\":1}", encryptor.decryptToString(row));
        byte[] snapshot = {1, 2, 3};
        // A byte array comes back as the string its bytes form in UTF-8.
        assertEquals(new String(snapshot, StandardCharsets.UTF_8),
                encryptor.decryptToString(configured.encrypt(snapshot, encryptor)));
        // Two instances built from the same key text report equal first components, so rows stored
        // by one stay readable after a rebuild.
        assertEquals(configured.getPayloadPair().first,
                EncryptedConfiguration.fromConfig(config("key", KEY)).getPayloadPair().first);

        // Without a configured key, one generated key serves every instance.
        EncryptedConfiguration generated = EncryptedConfiguration.getInstance();
        Encryptor generatedEncryptor = generated.getPayloadPair().second;
        assertSame(generatedEncryptor, EncryptedConfiguration.fromConfig(config()).getPayloadPair().second);
        assertEquals("text", generatedEncryptor.decryptToString(generated.encrypt("text", generatedEncryptor)));
        assertNotEquals(configured.getPayloadPair().first, generated.getPayloadPair().first);

        // Code 1 takes the same key but only encrypts.
        Encryptor encryptOnly = EncryptorRegistry.create(1, null, KEY);
        assertRefusesDecryption(encryptOnly, encryptOnly.encryptToBytes("text"));
    }

    @Test
    public void groupsOfEncryptRulesGetThePublicKeyEncryptor() throws Exception {
        // With no screens configured, the group map is empty.
        assertTrue(EncryptedConfiguration.fromConfig(config()).getAllHandlers().second.isEmpty());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        Map<String, Object> screen = new HashMap<>();
        // Two rules: one names group "pci", the other has no group and is filed under
        // "default-enc".
        screen.put("encrypt_views", Arrays.asList(Collections.singletonMap("group", "pci"), Collections.emptyMap()));
        EncryptedConfiguration configuration = EncryptedConfiguration.fromConfig(
                config("encryptionPublicKey", publicKey, "screens", Collections.singletonList(screen)));

        Map<Object, Encryptor> groups = configuration.getAllHandlers().second;
        assertEquals(2, groups.size());
        // Both groups map to one encryptor instance, since only one public key is configured.
        assertSame(groups.get("pci"), groups.get("default-enc"));
        assertNotNull(configuration.getAllHandlers().first);
        byte[] encrypted = configuration.encrypt("4111 1111", groups.get("pci"));
        // The output is plain RSA with PKCS#1 v1.5 padding, so the standard JCE cipher opens it
        // with the private key.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        assertArrayEquals("4111 1111".getBytes(StandardCharsets.UTF_8), cipher.doFinal(encrypted));
        // The encryptor holds only the public key, so it cannot decrypt its own output.
        assertRefusesDecryption(groups.get("pci"), encrypted);

        // A text too long for one RSA block is not encrypted, so the caller keeps it plain.
        char[] longText = new char[300];
        Arrays.fill(longText, 'a');
        // 300 bytes exceed the 245 that PKCS#1 padding leaves in a 2048-bit block (256 - 11).
        assertNull(configuration.encrypt(new String(longText), groups.get("pci")));
    }
}
