package masking;

/**
 * One step of a selector path: the anchor written for a view, the anchor's key (id, hint,
 * content_description or class_name), the view's index in its parent, and whether that parent
 * tells its children apart by index.
 */
public class PathNode {

    private final String anchor;
    private final String key;
    /**
     * The view's position among its parent's children.
     */
    private final int index;
    private final boolean hasParentNode;

    /**
     * Values are stored as given; none is checked here.
     */
    public PathNode(String anchor, String key, int index, boolean hasParentNode) {
        this.anchor = anchor;
        this.key = key;
        this.index = index;
        this.hasParentNode = hasParentNode;
    }

    public String getAnchor() {
        return anchor;
    }

    public String getKey() {
        return key;
    }

    public int getIndex() {
        return index;
    }

    public boolean hasParentNode() {
        return hasParentNode;
    }
}
