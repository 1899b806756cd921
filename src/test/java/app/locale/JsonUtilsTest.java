package app.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import app.errors.HookException;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The parsing and writing rules the configuration loaders and the report store rest on. */
public class JsonUtilsTest {

    @Test
    public void parsesObjectsToMapsAndArraysToListsAtEveryDepth() {
        Map<String, Object> map = JsonUtils.parseJsonToMap(
                "{\"event\":3,\"none\":null,\"rules\":[{\"name\":\"a\"},[1,2]],\"mask\":{\"on\":true}}");

        assertEquals(Integer.valueOf(3), map.get("event"));
        assertNull(map.get("none"));
        assertEquals(Collections.singletonMap("name", "a"), ((List) map.get("rules")).get(0));
        assertEquals(Arrays.asList(1, 2), ((List) map.get("rules")).get(1));
        assertEquals(Boolean.TRUE, ((Map) map.get("mask")).get("on"));
    }

    @Test
    public void aMalformedDocumentFailsUnchecked() {
        try {
            JsonUtils.parseJsonToMap("{\"event\":");
            fail();
        } catch (HookException expected) {
        }
    }

    @Test
    public void stringsHoldingJsonAreParsedInPlaceAtEveryDepth() {
        Map<String, Object> map = JsonUtils.parseJsonToMap(
                "{\"screens\":\"[\\\"Home\\\"]\",\"inner\":{\"rule\":\"{\\\"mode\\\":2}\"},\"name\":\"{plain\"}");

        JsonUtils.parseNestedJsonValues(map);

        assertEquals(Collections.singletonList("Home"), map.get("screens"));
        assertEquals(Collections.singletonMap("mode", 2), ((Map) map.get("inner")).get("rule"));
        assertEquals("{plain", map.get("name"));
    }

    @Test
    public void writesWithoutDroppedKeysAndWithRenamedOnes() {
        Map<String, Object> config = JsonUtils.parseJsonToMap(
                "{\"key\":\"k\",\"encryptionPublicKey\":\"pk\",\"monitorSession\":true}");
        Map<String, String> renames = Collections.singletonMap("encryptionPublicKey", "sdkId");

        String kept = JsonUtils.toJsonStringWithOverrides(config, renames, Arrays.asList("key"));
        String dropped = JsonUtils.toJsonStringWithOverrides(config, renames,
                Arrays.asList("key", "encryptionPublicKey"));

        // Compared as parsed maps so that key order in the written text does not matter.
        assertEquals(JsonUtils.parseJsonToMap("{\"sdkId\":\"pk\",\"monitorSession\":true}"),
                JsonUtils.parseJsonToMap(kept));
        assertEquals(Collections.singletonMap("monitorSession", true), JsonUtils.parseJsonToMap(dropped));
    }
}
