/*
 * Static integer attribute-id arrays grouped by name, plus a static styleableIndex initialised to
 * 0.
 */
package resources;

public abstract class StyleableIds {

    /**
     * The arrays are public, static and not final, so any code can replace them or change their
     * elements. Each array lists its values in ascending order, and baseAttrs holds the first
     * value of sizeAttrs.
     */
    public static int[] themeAttrs = {16843173, 16843551, 16844359, 2130968627, 2130969403};
    public static int[] layoutAttrs = {2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307};
    public static int[] colorAttrs = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969299, 2130969308, 2130969309, 2130969310, 2130970002};
    public static int[] textAttrs = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static int[] shapeAttrs = {16843173, 16844052};
    public static int[] sizeAttrs = {16842948, 16842987, 16842993, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969415, 2130969731, 2130969789, 2130969800};
    public static int[] baseAttrs = {16842948};
    public static int styleableIndex = 0;
}
