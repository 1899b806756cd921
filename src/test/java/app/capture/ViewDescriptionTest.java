package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.Switch;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.deviceinfo.ViewDescription;
import app.event.EventRecord;
import app.event.EventTypes;
import app.event.MetricsCache;
import app.events.ActionType;
import app.events.EventKind;
import app.metrics.ScreenNameTracker;
import views.ViewInfo;

/** What a touched view's description and the event context tell, masked or not. */
@RunWith(RobolectricTestRunner.class)
public class ViewDescriptionTest {

    private static EventRecord touch(ViewInfo info) {
        EventRecord record = new EventRecord();
        record.setActionType(ActionType.Tap);
        record.setScreenNames(new ScreenNameTracker.ScreenNamesState("Checkout", null, "ShopActivity"));
        record.setTargetViewInfo(info);
        return record;
    }

    private static JSONObject describe(EventRecord record) throws Exception {
        assertEquals(EventProcessor.ProcessResult.Processed,
                new ViewDescriptionProcessor(new AtomicBoolean(true)).process(record, EventTypes.EventType.Touch));
        return ((ViewDescription) record.getContentInfo()).toJson();
    }

    @Test
    public void aMaskedViewShowsPlaceholdersAndNoTextWhileAnOpenOneShowsItsText() throws Exception {
        ViewInfo card = ViewInfo.builder().setViewClass(Button.class).setText("4111 1111").setResourceName("pay")
                .setContentDescription("card number").markMasked().build();
        EventRecord masked = touch(card);
        JSONObject json = describe(masked);
        assertEquals("*****", json.getString("value"));
        assertEquals("*****", json.getString("visualName"));
        assertFalse(json.toString(), json.toString().contains("4111"));
        assertFalse(json.toString(), json.toString().contains("card number"));

        // The event context cached for later events leaves the masked view's name out too.
        MetricsCache cache = new MetricsCache();
        new EventDataProcessor(cache).process(masked, EventTypes.EventType.Touch);
        Map<String, ?> context = cache.findClosest(EventKind.crashReport, 0);
        // The resource name is still cached as the component id; only the visual name is left out.
        assertEquals("pay", context.get("componentId"));
        assertFalse(context.containsKey("visualName"));

        ViewInfo buy = ViewInfo.builder().setViewClass(Button.class).setText("Buy").setIdSelector("id[buy]").build();
        json = describe(touch(buy));
        assertEquals("Buy", json.getString("value"));
        assertEquals("Buy", json.getString("visualName"));
        assertEquals("Buy", json.getString("text"));
        assertEquals("id[buy]", json.getString("selector"));
        assertTrue(json.getBoolean("isFirstEvent"));

        // A switch reports its state as its value; empty fields stay out of the JSON.
        ViewInfo toggle = ViewInfo.builder().setViewClass(Switch.class).setText("").setChecked(true).build();
        json = describe(touch(toggle));
        assertEquals("ON", json.getString("value"));
        assertFalse(json.has("visualName"));
    }
}
