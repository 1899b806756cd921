package app.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.capture.CrashProcessor;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void emptyPartsAreLeftOutOfTheCrashJson() throws Exception {
        JSONObject plain = new CrashReport("java.lang.IllegalStateException", "boom", "trace", "main",
                Collections.emptyList(), 42L, 0, true).toJson();
        assertFalse(plain.has("otherThreads"));
        assertFalse(plain.has("anr"));
        assertTrue(plain.getBoolean("isFatalException"));

        CrashReport anr = new CrashReport("Anr", null, "trace", "main", Collections.singletonList(
                new CrashProcessor.ThreadSnapshot("worker", "BLOCKED", "at a.b()")), 42L, 3, false);
        anr.addField("uuid", "");
        anr.addField("versionName", "1.2");
        JSONObject json = anr.toJson();
        assertEquals("worker", json.getJSONArray("otherThreads").getJSONObject(0).getString("name"));
        assertEquals("BLOCKED", json.getJSONArray("otherThreads").getJSONObject(0).getString("state"));
        assertEquals(3, json.getJSONObject("anr").getInt("sequenceCounter"));
        assertFalse(json.has("uuid"));
        assertEquals("1.2", json.getString("versionName"));
    }
}
