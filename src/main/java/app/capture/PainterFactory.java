package app.capture;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;

import app.event.VisualPayload;
import app.locale.Transformer;

import java.util.Map;

/**
 * Makes the painters a snapshot is drawn with (MaskingRenderer is the one in use).
 */
public abstract class PainterFactory {

    /** A painter for a snapshot of the given size; maskAll masks every text. */
    public abstract Painter prepareCanvas(int width, int height, Bitmap.Config config, int sampleSize, boolean maskAll);

    /** Drops the cached bitmap and canvas. */
    public abstract void reset();

    /**
     * Draws windows and mask rects onto one snapshot and compresses it.
     */
    public abstract static class Painter {

        /**
         * Package-private, so only painters in this package are told which views to unmask or
         * encrypt.
         */
        abstract void unmaskViews(Map maskViewsMap);

        abstract void encryptViews(Map encryptViewsMap);

        /**
         * The drawing calls return a painter, so one snapshot can be built as a single chain
         * ending in compressToJpeg.
         */
        public abstract Painter applyAlpha(float factor);

        public abstract Painter drawViewAt(Point location, View root);

        public abstract Painter drawView(View root);

        public abstract Painter drawViewAtBounds(View view);

        public abstract Painter drawRects(Iterable rects);

        public abstract Painter drawRectsScaled(Iterable rects, boolean scale, int scaledHeight, int scaledWidth);

        public abstract VisualPayload compressToJpeg(int quality);

        public abstract int getWidth();

        public abstract int getHeight();

        public abstract void runOnCanvas(Transformer draw);

        public abstract void finish();
    }
}
