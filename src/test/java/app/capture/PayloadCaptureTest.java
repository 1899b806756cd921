package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import app.config.FeatureCapabilities;
import app.config.MapConfiguration;
import app.event.EventRecord;
import app.event.EventTypes.EventType;
import app.events.AppContextImpl;
import app.events.EventKind;
import app.payload.CapturingConnection;
import app.payload.FilterRule;
import app.payload.HttpEvent;
import app.payload.HttpMessage;
import app.payload.PayloadFilter;
import app.payload.UrlHookManager;
import app.serialization.JsonSerializable;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayloadCaptureTest {

    /**
     * Reads arguments as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
     * the last key.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    /**
     * Each named header gets the single value "v"; a null body gives null bytes and a length of 0.
     */
    private static HttpMessage message(String body, String... headers) {
        Map<String, List<String>> h = new HashMap<>();
        for (String name : headers) {
            h.put(name, Collections.singletonList("v"));
        }
        byte[] bytes = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        return new HttpMessage(h, bytes, bytes == null ? 0 : bytes.length, false, 4096);
    }

    /** A PayLoad record carrying the capture. */
    private static EventRecord payload(String url, String method, HttpMessage request, HttpMessage response) {
        EventRecord record = new EventRecord();
        record.setRawCapture(new HttpEvent(url, method, 200, request, response, 5, 1, 2));
        return record;
    }

    /**
     * For URLs matching "login", request fields named "password" are masked and the response
     * payload is dropped; the Authorization header is excluded for every URL.
     */
    private static PayloadCaptureHandler loginMaskingHandler() {
        Map<String, Object> mask = map("urlRegex", "login",
                "request", map("actions", Arrays.asList(map("actionType", "maskField", "pattern", "password"))),
                "response", map("actions", Arrays.asList(map("actionType", "dropPayload"))));
        PayloadCaptureHandler handler = new PayloadCaptureHandler();
        handler.applyConfig(new MapConfiguration(map("rawCapture", map(
                "headersToExclude", Arrays.asList("Authorization"),
                "masking", Arrays.asList(mask))), 0));
        return handler;
    }

    private static JSONObject sent(EventRecord record) {
        return record.getContentInfo().toJson();
    }

    private static String body(JSONObject part) {
        // Payloads are sent Base64-encoded without line wraps.
        return new String(Base64.decode(part.optString("payload"), Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    @Test
    public void maskingRulesMaskFieldsDropResponsesAndExcludeHeaders() throws Exception {
        EventRecord record = payload("https://shop.test/api/login", "POST",
                message("{\"user\":\"bob\",\"password\":\"abc\",\"list\":[{\"password\":12}]}", "Authorization", "Content-Type"),
                message("{\"token\":\"t\"}", "Set-Cookie"));
        assertEquals(EventProcessor.ProcessResult.Processed, loginMaskingHandler().process(record, EventType.PayLoad));
        JSONObject json = sent(record);
        JSONObject request = json.getJSONObject("request");
        // Each character of a masked value becomes 0 and the quotes go: "abc" becomes 000, 12
        // becomes 00, including inside the nested list.
        assertEquals("{\"user\":\"bob\",\"password\":\"000\",\"list\":[{\"password\":00}]}", body(request));
        assertFalse(request.getJSONObject("headers").has("Authorization"));
        assertTrue(request.getJSONObject("headers").has("Content-Type"));
        assertFalse(json.getJSONObject("response").has("payload"));
    }

    @Test
    public void aTruncatedBodyIsMaskedFromTheOpenKeyToItsEnd() throws Exception {
        PayloadCaptureHandler handler = loginMaskingHandler();
        EventRecord truncated = payload("https://shop.test/login", "POST", message("{\"a\":1,\"password\":\"abcd"), message("{}"));
        handler.process(truncated, EventType.PayLoad);
        // The unclosed value is masked from its open quote to the end: the five characters of
        // "abcd become 00000.
        assertEquals("{\"a\":1,\"password\":00000", body(sent(truncated).getJSONObject("request")));

        EventRecord form = payload("https://shop.test/login", "POST", message("password=abc"), message("{}"));
        handler.process(form, EventType.PayLoad);
        // A form-encoded body is not JSON, so the field rule leaves it as it is.
        assertEquals("password=abc", body(sent(form).getJSONObject("request")));
    }

    @Test
    public void otherUrlsKeepTheirBodiesAndIncompleteCapturesAreDiscarded() throws Exception {
        PayloadCaptureHandler handler = loginMaskingHandler();
        EventRecord other = payload("https://shop.test/cart", "POST", message("{\"password\":\"abc\"}", "Authorization"), message("{\"ok\":1}"));
        handler.process(other, EventType.PayLoad);
        JSONObject json = sent(other);
        // The cart URL does not match "login", so its bodies stay, but the header exclusion still
        // applies.
        assertEquals("{\"password\":\"abc\"}", body(json.getJSONObject("request")));
        assertFalse(json.getJSONObject("request").getJSONObject("headers").has("Authorization"));
        assertEquals("{\"ok\":1}", body(json.getJSONObject("response")));

        // A capture without a response is discarded.
        EventRecord noResponse = payload("https://shop.test/login", "GET", message(null), null);
        assertEquals(EventProcessor.ProcessResult.Discard, handler.process(noResponse, EventType.PayLoad));
    }

    @Test
    public void thirdPartyRulesTurnMatchingRequestsIntoThirdPartyEvents() throws Exception {
        ExplorerHandler explorer = new ExplorerHandler();
        explorer.applyConfig(new MapConfiguration(map("thirdParty",
                map("rules", Arrays.asList(map("type", "analytics", "urlMatcher", "/collect\\b")))), 0));

        EventRecord get = payload("https://t.test/collect?ev=buy%20now&v=2", "GET", message(null), message("{}"));
        explorer.process(get, EventType.PayLoad);
        assertSame(EventKind.thirdPartyEvent, get.getEventType());
        JSONObject match = get.getContentInfo().toJson();
        assertEquals("analytics", match.getString("type"));
        // Query values are URL-decoded ("buy%20now" becomes "buy now"); ev and v give two
        // parameters.
        assertEquals("buy now", match.getJSONArray("parameters").getJSONObject(0).getString("value"));
        assertEquals(2, match.getJSONArray("parameters").length());

        JsonSerializable described = get.getContentInfo();
        // Payload capture leaves a third-party event's content as it is.
        new PayloadCaptureHandler().process(get, EventType.PayLoad);
        assertSame(described, get.getContentInfo());

        // A POST takes its parameters from the JSON body.
        EventRecord post = payload("https://t.test/collect", "POST", message("{\"ev\":\"view\"}"), message("{}"));
        explorer.process(post, EventType.PayLoad);
        assertEquals("view", post.getContentInfo().toJson().getJSONArray("parameters").getJSONObject(0).getString("value"));

        EventRecord elsewhere = payload("https://t.test/collected", "GET", message(null), message("{}"));
        explorer.process(elsewhere, EventType.PayLoad);
        assertNotEquals(EventKind.thirdPartyEvent, elsewhere.getEventType());
        // A matching URL with the DELETE method does not become a third-party event.
        EventRecord delete = payload("https://t.test/collect", "DELETE", message(null), message("{}"));
        explorer.process(delete, EventType.PayLoad);
        assertNotEquals(EventKind.thirdPartyEvent, delete.getEventType());
    }

    /** A GET the app makes and reads to its end. */
    private static HttpURLConnection get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream body = connection.getInputStream()) {
            assertEquals("{}", new String(body.readAllBytes(), StandardCharsets.UTF_8));
        }
        return connection;
    }

    @Test
    public void onlyRequestsARuleMatchesAreCapturedAndNoneWhileCaptureIsOff() throws Exception {
        // Port 0 picks a free port; every path answers 200 with the two-byte body "{}".
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        api.start();
        List<Object> captured = new ArrayList<>();
        AppContextImpl bus = new AppContextImpl();
        bus.addListener(info -> captured.add(info.getProperty("rawCapture")));
        bus.onAgentStarted(null);
        FeatureCapabilities features = new FeatureCapabilities();
        UrlHookManager hook = new UrlHookManager(null);
        // The hook gets the features for id 12 and the event bus for any other id.
        hook.onAgentStarted(id -> id == 12 ? features : bus);
        String base = "http://127.0.0.1:" + api.getAddress().getPort();
        try {
            // Capture on, then off: /pets matches the include rule, /shelters never does, and the
            // count stays at 1 through both passes, so the off pass records nothing.
            for (boolean on : new boolean[] {true, false}) {
                MapConfiguration config = new MapConfiguration(map("features", map("rawCapture", on), "rawCapture",
                        map("filteringRules", Arrays.asList(map("urlRegexToInclude", Arrays.asList("/pets$"), "statusCodes", Arrays.asList(200))))), 0);
                features.applyConfig(config);
                hook.applyConfig(config);
                assertEquals(on, get(base + "/pets") instanceof CapturingConnection);
                assertFalse(get(base + "/shelters") instanceof CapturingConnection);
                assertEquals(1, captured.size());
            }
            assertEquals(base + "/pets", ((HttpEvent) captured.get(0)).getUrl());
        } finally {
            // Stopped in finally so the server closes even when an assertion fails.
            api.stop(0);
        }
    }

    @Test
    public void anExchangeWithoutUrlFailsTheFilterRule() {
        // A rule with no URL patterns; a connection with a null URL must still fail it rather than
        // match.
        FilterRule rule = new FilterRule(0, 100, Collections.emptyList(), Collections.emptySet(), Collections.emptySet(),
                Collections.emptyList(), Collections.emptyList());
        assertFalse(new PayloadFilter().matchesEvent(rule, new CapturingConnection(null, null, 0, null)));
    }
}
