/*
 * Defines the kinds of user and lifecycle actions, each with a display label and an integer
 * category. A static map, filled once when the class loads, lets a label be turned back into its
 * constant. The category checks treat a null argument as false. For example, Swipe (category 1)
 * passes isCategoryZeroOrOne, while Back (category 2) does not.
 */
package app.events;

import java.util.HashMap;
import java.util.Map;

public enum ActionType {
    Back("Navigate back", 2),
    Activity("View Loaded", 4),
    Tap("Tap", 0),
    SetText("SetText", 3),
    LongPress("Long Press", 0),
    Swipe("Swipe", 1),
    ZoomOut("Zoom Out", 1),
    ZoomIn("Zoom In", 1),
    Scroll("Scroll", 1),
    Tilt("Tilt", 2),
    UnHandledException("UnHandledException", 4),
    Alert("Alert", 4),
    NonNative("NonNative", 4),
    PageUnload("PageUnload", 3),
    Background("Background", 2);

    /**
     * Keyed by label. Every label here is different, so each constant keeps its own entry and
     * fromLabel can reach all of them.
     */
    public static Map byName=new HashMap();
    public String label;
    public int category;

    static {
        ActionType[] values=values();

        for(ActionType type:values) {
            byName.put(type.label, type);
        }

    }

    private ActionType(String label, int category) {
        this.label=label;
        this.category=category;
    }

    /**
     * Returns the constant with this label, or NonNative for a label no constant has.
     */
    public static ActionType fromLabel(String label) {
        ActionType type=(ActionType) byName.get(label);
        // A null label also ends here, because HashMap.get(null) finds no entry and so gives
        // NonNative.
        if(type==null) type=NonNative;
        return type;
    }

    public static boolean isCategoryOne(ActionType type) {
        // Zoom, swipe and scroll actions all use category 1, so they pass this check together.
        return type==null?false:1==type.category;
    }

    public static boolean isCategoryZeroOrOne(ActionType type) {
        return isCategoryZero(type) || isCategoryOne(type);
    }

    public static boolean isCategoryZero(ActionType type) {
        return type==null?false:type.category==0;
    }

    public static boolean isTapOrLongPress(ActionType type) {
        // Compares by identity, so a null argument simply gives false.
        return type==Tap || type==LongPress;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
