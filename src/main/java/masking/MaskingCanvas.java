package masking;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.fonts.Font;
import android.graphics.text.MeasuredText;
import android.text.TextUtils;

import agent.MaskingMode;

import app.monitor.MaskingManager;

import views.ViewUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a canvas that can optionally mask certain text when drawing.
 */
public final class MaskingCanvas extends Canvas {

    public static final CharSequence emptyText = new StringBuffer();
    /**
     * Consulted only when maskAll is true. A text whose mode is missing or neither unmasked nor
     * full mask falls back to the manager's mask flags.
     */
    public final Map modesByText; // Maps text hashes to masking modes used when all text is masked
    public final Map modesByHash = new HashMap(); // Maps text hashes to their masking modes
    public boolean maskAll; // Flag to mask all text regardless of specific modes

    /**
     * Creates a new MaskingCanvas with the specified masking configuration.
     *
     * @param modes Initial map of text hashes to their masking modes
     * @param bitmap The bitmap to draw onto
     * @param maskAll Whether to mask all text regardless of specific modes
     */
    public MaskingCanvas(Map modes, Bitmap bitmap, boolean maskAll) {
        super(bitmap);
        this.maskAll = maskAll;
        this.modesByText = new HashMap();
        if (modes != null) {
            modesByHash.putAll(modes);
        }
    }

    /**
     * Resets the canvas to its initial state, clearing all masking modes.
     */
    public void reset() {
        modesByText.clear();
        modesByHash.clear();
        maskAll = false;
    }

    /**
     * Enables text-based masking modes and forces masking of all text.
     *
     * @param modes Map of text hashes to masking modes
     */
    public void enableTextModes(Map modes) {
        if (modes != null) {
            modesByText.putAll(modes);
        }
        // Enabling text modes always forces maskAll, so every non-empty text then gets a mode.
        maskAll = true;
    }

    /**
     * Sets whether all text should be masked regardless of specific modes.
     *
     * @param maskAll True to mask all text, false to use specific modes
     */
    public void setMaskAll(boolean maskAll) {
        this.maskAll = maskAll;
    }

    /**
     * Adds text hash-based masking modes to the canvas.
     *
     * @param modes Map of text hashes to masking modes
     */
    public void setModes(Map modes) {
        if (modes != null) {
            modesByHash.putAll(modes);
        }
        // Adding hash modes turns maskAll off, so only listed hashes are masked afterwards.
        maskAll = false;
    }

    /**
     * Gets the appropriate masking mode for the provided character array.
     *
     * @param targets Character array to check for masking mode
     * @return The masking mode for the characters
     */
    public final MaskingMode getModeFor(char[] targets) {
        return maskAll ? getTextMode(targets) : (MaskingMode) modesByHash.get(ViewUtils.textHash(targets));
    }

    /**
     * Gets the masking mode specifically for text content.
     *
     * @param targets Character array to check for masking mode
     * @return The masking mode for the text, or default flags if none specified
     */
    public final MaskingMode getTextMode(char[] targets) {
        MaskingMode mode = (MaskingMode) modesByText.get(ViewUtils.textHash(targets));
        return (mode != null && (mode.isUnmask() || mode.hasGroup())) ? mode : MaskingManager.maskViewFlags;
    }

    /**
     * Determines if the characters should be masked based on the current configuration.
     *
     * @param data Character array to check
     * @return True if the data should be masked, false otherwise
     */
    public final boolean shouldMask(char[] data) {
        // An empty buffer is never masked, and with no hash modes and maskAll off everything
        // passes through unchanged.
        return data.length > 0 && (!modesByHash.isEmpty() || maskAll);
    }

    public char[] maskChars(char[] buffer) {
        if (buffer == null) {
            return null;
        }
        if (!shouldMask(buffer)) {
            return buffer;
        }
        MaskingMode mode = getModeFor(buffer);
        if (mode != null) {
            // Unmasked text is returned as it is.
            if (mode.isUnmask()) {
                return buffer;
            }
            // A new array of the same length is returned, so index and count arguments stay valid.
            // Full mask uses spaces and other modes use asterisks.
            char[] maskedChars = new char[buffer.length];
            if (mode.hasGroup()) {
                Arrays.fill(maskedChars, ' ');
            } else {
                Arrays.fill(maskedChars, '*');
            }
            return maskedChars;
        }
        // Text starting with a bullet (U+2022) is masked with asterisks
        if ('\u2022' == buffer[0]) {
            buffer = new char[buffer.length];
            Arrays.fill(buffer, '*');
        }
        return buffer;
    }

    public CharSequence maskToCharSequence(char[] buffer) {
        if (buffer == null || buffer.length == 0) {
            // to avoid mem alloc
            return emptyText;
        }
        if (shouldMask(buffer)) {
            MaskingMode mode = getModeFor(buffer);
            if (mode != null) {
                // Unmasked text is returned as it is.
                if (mode.isUnmask()) {
                    return new String(buffer);
                }
                return mode.hasGroup() ? new RepeatedCharSequence(buffer.length, ' ')
                        : new RepeatedCharSequence(buffer.length, '*');
            }
            // Text starting with a bullet (U+2022) is masked with asterisks
            if ('\u2022' == buffer[0]) {
                return new RepeatedCharSequence(buffer.length, '*');
            }
        }
        return new String(buffer);
    }

    public final CharSequence maskSequence(CharSequence input) {
        if (!TextUtils.isEmpty(input)) {
            return maskToCharSequence(input.toString().toCharArray());
        }
        return emptyText;
    }

    public final CharSequence maskString(String input) {
        if (!TextUtils.isEmpty(input)) {
            return maskToCharSequence(input.toCharArray());
        }
        return emptyText;
    }
    /**
     * Custom CharSequence implementation that repeats a fixed character.
     * Used for efficient text masking without string duplication.
     */
    public static class RepeatedCharSequence implements CharSequence {
        public final int length; // Length of the sequence
        public final char fill;  // Character to repeat

        /**
         * Creates a new RepeatedCharSequence with specified length and fill character.
         *
         * @param length The desired length of the sequence
         * @param fill The character to repeat
         */
        public RepeatedCharSequence(int length, char fill) {
            this.length = length;
            this.fill = fill;
        }

        @Override
        public char charAt(int index) {
            return this.fill;
        }

        @Override
        public int length() {
            return this.length;
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // No bounds checks; a negative length is accepted.
            return new RepeatedCharSequence(end - start, fill);
        }

        @Override
        public String toString() {
            return TextUtils.substring(this, 0, length);
        }
    }

    @Override
    public void drawPosText(String text, float[] pos, Paint paint) {
        super.drawPosText(maskString(text).toString(), pos, paint);
    }

    @Override
    public void drawPosText(char[] text, int index, int offset, float[] pos, Paint paint) {
        super.drawPosText(maskChars(text), index, offset, pos, paint);
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        super.drawText(maskString(text).toString(), x, y, paint);
    }

    @Override
    public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
        super.drawText(maskChars(text), index, count, x, y, paint);
    }

    @Override
    public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
        super.drawText(maskSequence(text), start, end, x, y, paint);
    }

    @Override
    public void drawText(String text, int start, int end, float x, float y, Paint paint) {
        super.drawText(maskString(text).toString(), start, end, x, y, paint);
    }

    @Override
    public void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint) {
        super.drawTextOnPath(maskString(text).toString(), path, hOffset, vOffset, paint);
    }

    @Override
    public void drawTextRun(MeasuredText text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
        // Always draws blanks in place of the measured text
        String maskedText = new RepeatedCharSequence(contextEnd, ' ').toString();
        Noop.warmUp();
        super.drawTextRun(TextBuilderFactory.newBuilder((maskedText).toCharArray()).appendStyleRun(paint, contextEnd, isRtl).build(), start, end, contextStart, contextEnd, x, y, isRtl, paint);
    }

    @Override
    public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
        super.drawTextRun(maskSequence(text), start, end, contextStart, contextEnd, x, y, isRtl, paint);
    }

    @Override
    public void drawTextRun(char[] text, int index, int count, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
        super.drawTextRun(maskChars(text), index, count, contextStart, contextEnd, x, y, isRtl, paint);
    }

    @Override
    public void drawGlyphs(int[] glyphs, int index, float[] positions, int offset, int count, Font font, Paint paint) {
        // With maskAll, count zero glyph IDs are drawn instead of the real glyphs, so positions
        // are kept but the text is hidden.
        super.drawGlyphs(maskAll ? new int[index + count] : glyphs, index, positions, offset, count, font, paint);
    }
}
