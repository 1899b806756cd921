package views;

import android.graphics.Rect;

/**
 * What the view an event targeted looked like: its class, texts, ids and selectors, and whether
 * it was masked or holds sensitive (encrypted) data.
 */
public class ViewInfo {

    private Class viewClass;
    private String contentDescription;
    private int hashCode;
    private String textHash;
    private String resourceName;
    private String idSelector;
    private String textSelector;
    private String identifier;
    private boolean sensitiveHardened;
    private String text;
    private String hint;
    /**
     * -1 means no progress was set; getIndex returns it unchanged.
     */
    private int progress = -1;
    private boolean encrypted;
    private String sensitiveDataType;
    private boolean masked;
    private boolean checked;
    private String descendantText;

    /**
     * Each builder fills one new ViewInfo and build returns that same object, so setters called
     * after build still change it.
     */
    public static ViewInfoBuilder builder() {
        return new ViewInfoBuilder();
    }

    public Class getViewClass() {
        return viewClass;
    }

    public boolean isMasked() {
        return masked;
    }

    public String getText() {
        return text;
    }

    public String getHint() {
        return hint;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    /** The id's resource name, else the view's identifier. */
    public String getId() {
        // An empty resource name still wins over the identifier; only null falls through.
        return resourceName != null ? resourceName : identifier;
    }

    public String getSelector() {
        return idSelector;
    }

    /** The name a person sees: text, else content description, else a descendant's text; null when masked. */
    public String getVisualName() {
        // Masking hides every name, the descendant's text included.
        if (masked) {
            return null;
        }
        // Empty text counts as missing, so an empty label falls back to the content description.
        if (text != null && !text.isEmpty()) {
            return text;
        }
        if (contentDescription != null && !contentDescription.isEmpty()) {
            return contentDescription;
        }
        // Returned as set, empty or null, with no emptiness check.
        return descendantText;
    }

    /** The view's progress (progress bars), or -1. */
    public int getIndex() {
        return progress;
    }

    public boolean isInHierarchy() {
        // Only a non-empty id selector counts; the text selector is not consulted.
        return idSelector != null && !idSelector.isEmpty();
    }

    public boolean isChecked() {
        return checked;
    }

    public String getTag() {
        // Always null; no tag is kept.
        return null;
    }

    public Rect getBounds() {
        // Always null; no bounds are kept.
        return null;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    /** The sensitive data type, which names the encryptor. */
    public String getTransformation() {
        return sensitiveDataType;
    }

    @Override
    public String toString() {
        // Leaves out text, hint and content description, so a logged ViewInfo shows only the text
        // hash.
        return "ViewInfo{class=" + (viewClass == null ? null : viewClass.getSimpleName()) + ", id=" + getId()
                + ", hash=" + hashCode + ", selector=" + idSelector + ", textSelector=" + textSelector
                + ", masked=" + masked + ", encrypted=" + encrypted + ", hardened=" + sensitiveHardened
                + ", textHash=" + textHash + "}";
    }

    public static class ViewInfoBuilder {

        private final ViewInfo info = new ViewInfo();

        public ViewInfoBuilder setViewClass(Class viewClass) {
            info.viewClass = viewClass;
            return this;
        }

        public ViewInfoBuilder setContentDescription(CharSequence contentDescription) {
            // Kept as a String made from the sequence, so later edits to a mutable text do not
            // show here.
            info.contentDescription = ViewUtils.toStringOrNull(contentDescription);
            return this;
        }

        public ViewInfoBuilder setHashCode(int hashCode) {
            info.hashCode = hashCode;
            return this;
        }

        public ViewInfoBuilder setTextHash(String textHash) {
            info.textHash = textHash;
            return this;
        }

        public ViewInfoBuilder setResourceName(String resourceName) {
            info.resourceName = resourceName;
            return this;
        }

        public ViewInfoBuilder setIdSelector(String idSelector) {
            info.idSelector = idSelector;
            return this;
        }

        public ViewInfoBuilder setTextSelector(String textSelector) {
            info.textSelector = textSelector;
            return this;
        }

        public ViewInfoBuilder setIdentifier(String identifier) {
            info.identifier = identifier;
            return this;
        }

        public ViewInfoBuilder setSensitiveHardened(boolean hardened) {
            info.sensitiveHardened = hardened;
            return this;
        }

        public ViewInfoBuilder setText(CharSequence text) {
            info.text = ViewUtils.toStringOrNull(text);
            return this;
        }

        public ViewInfoBuilder setHint(CharSequence hint) {
            info.hint = ViewUtils.toStringOrNull(hint);
            return this;
        }

        public ViewInfoBuilder setProgress(int progress) {
            info.progress = progress;
            return this;
        }

        public ViewInfoBuilder markSensitive() {
            // Sets the flag isEncrypted reads; the builder has no way to clear it.
            info.encrypted = true;
            return this;
        }

        public ViewInfoBuilder setSensitiveDataType(String type) {
            info.sensitiveDataType = type;
            return this;
        }

        public ViewInfoBuilder markMasked() {
            // Once masked, getVisualName returns null whatever texts are set.
            info.masked = true;
            return this;
        }

        public ViewInfoBuilder setChecked(boolean checked) {
            info.checked = checked;
            return this;
        }

        public ViewInfoBuilder setDescendantText(String text) {
            info.descendantText = text;
            return this;
        }

        public ViewInfo build() {
            return info;
        }
    }
}
