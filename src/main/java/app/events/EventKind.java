/*
 * Lists the event kinds, each with a numeric code and a name, and builds lookup maps by code and
 * by name once when the class loads. fromCode returns null for a code that no constant has.
 */
package app.events;

import java.util.HashMap;
import java.util.Map;

public enum EventKind {
    userEvent(0, "userEvent"),
    crashReport(1, "crashReport"),
    custom(2, "custom"),
    configuration(3, "configuration"),
    rawCapture(4, "rawCapture"),
    domEvent(5, "domEvent"),
    deviceStats(6, "deviceStats"),
    batchEvent(7, "batchEvent"),
    clickMap(8, "clickMap"),
    thirdPartyEvent(9, "thirdPartyEvent"),
    debug(10, "debug");

    /**
     * The codes 0 to 10 are all different, so every constant gets its own entry in this map.
     */
    public static Map byCode;
    public static Map byName;
    public int code;
    /**
     * This field is separate from the enum's built-in name(), but for every constant here it holds
     * the same text as the identifier.
     */
    public String name;

    static {
        byCode=new HashMap();
        byName=new HashMap();
        EventKind[] values=values();

        for(EventKind kind:values) {
            byCode.put(Integer.valueOf(kind.code), kind);
            byName.put(kind.name, kind);
        }

    }

    private EventKind(int code, String name) {
        this.code=code;
        this.name=name;
    }

    /**
     * Returns null for any code outside 0 to 10; fromCode(11), for example, gives null.
     */
    public static EventKind fromCode(int code) {
        return (EventKind)byCode.get(Integer.valueOf(code));
    }

    public int getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }
}
