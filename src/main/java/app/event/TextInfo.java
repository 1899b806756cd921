package app.event;

import android.graphics.Rect;
import android.widget.TextView;

/**
 * A text seen on screen. Two infos with the same text are equal.
 */
public class TextInfo {

    /**
     * Not final: setEncryptedText replaces it, which also changes equality and the hash.
     */
    private String text;
    /** Drawn in a snapshot (its text is then encrypted), rather than only read. */
    private final boolean render;
    private Object transformation;

    public TextInfo(String text) {
        this(text, false);
    }

    private TextInfo(String text, boolean render) {
        this.text = text;
        this.render = render;
    }

    /**
     * Always marks the info as rendered; view and bounds are not stored.
     */
    public static TextInfo createTextInfo(TextView view, String text, Rect bounds) {
        return new TextInfo(text, true);
    }

    /** The masking transformation; its encryptor is looked up by it. */
    public TextInfo withTransformation(Object transformation) {
        this.transformation = transformation;
        return this;
    }

    public String getText() {
        return text;
    }

    public Object getTransformation() {
        return transformation;
    }

    public boolean isRender() {
        return render;
    }

    public void setEncryptedText(String encryptedText) {
        this.text = encryptedText;
    }

    @Override
    public boolean equals(Object other) {
        // The render flag and transformation are ignored, so a read and a rendered info with the
        // same text are equal.
        return other instanceof TextInfo && java.util.Objects.equals(text, ((TextInfo) other).text);
    }

    @Override
    public int hashCode() {
        return text == null ? 0 : text.hashCode();
    }
}
