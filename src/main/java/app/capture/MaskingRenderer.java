package app.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import app.event.VisualPayload;
import app.locale.CollectionUtils;
import app.locale.Transformer;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.IndexedListener;
import app.metrics.DeviceStateChecker;
import views.ViewUtils;
import masking.MaskingCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Draws an image of a view to a bitmap.
 */
public class MaskingRenderer extends PainterFactory implements IndexedListener
{
    private static final Logger LOG = LoggerFactory.getLogger( MaskingRenderer.class );

    private final DeviceStateChecker recorder;
    private Bitmap.Config config;

    private static class PaintState
    {
        Bitmap bitmap;
        /**
         * Used for masking.
         */
        MaskingCanvas maskingCanvas;
        /**
         * A collection of views which may contain sensitive data - used to prevent leakage of data into the
         * screenshot.
         */
        Map maskedViews;
        Paint highlightPaint;
        Paint strokePaint;
        Paint blackPaint;
        Paint whitePaint;
        Paint dimPaint;
        int sampleSize = 1;
        float scaleX = 1;
        float scaleY = 1;
        int width = 1;  // original, if sampleSize > 1 width is scaled
        int height = 1;

        void clear()
        {
            if (bitmap != null)
            {
                // The bitmap is recycled, so a DrawingSession made before clear must not be used
                // afterwards.
                bitmap.recycle();
                bitmap = null;
            }
            scaleX = 1;
            scaleY = 1;
            width = 1;
            height = 1;
            maskingCanvas= null;
            if( maskedViews != null)
            {
                maskedViews.clear();
                maskedViews = null;
            }
        }
    }

    private PaintState state = new PaintState();

    public MaskingRenderer(DeviceStateChecker recorder)
    {
        this.recorder = recorder;
        state.highlightPaint =  new Paint();
        state.highlightPaint.setColor(Color.rgb(255, 153, 0));
        state.strokePaint = new Paint();
        state.strokePaint.setColor(Color.rgb(255, 153, 0));
        state.strokePaint.setStyle(Paint.Style.STROKE);
        state.strokePaint.setStrokeWidth(15);
        state.strokePaint.setPathEffect(new DashPathEffect(new float[] { 30, 30 }, 0));
        state.blackPaint = new Paint();
        state.whitePaint = new Paint();
        state.blackPaint.setColor(Color.BLACK);
        state.whitePaint.setColor(Color.WHITE);
        state.dimPaint = new Paint();
        state.dimPaint.setARGB(Math.round(255 * 0.4f), 0, 0, 0);
    }

    @Override
    public void onResult( Object key, int index )
    {
        // Any indexed result drops the cached bitmap and canvas and records a screenshot.
        reset();
    }

    class DrawingSession extends PainterFactory.Painter
    {

        void unmaskViews(Map maskViewsMap)
        {
            MaskingCanvas maskingCanvas = state.maskingCanvas;
            if (maskingCanvas == null)
            {
                LOG.log( 'e', "Attempting to pass unmasked asterisks texts on maskingCanvas that is null! action stopped");
                return;
            }
            // Mask-all is switched on before the listed views get their text modes.
            maskingCanvas.setMaskAll( true );

            if (!CollectionUtils.isMapNullOrEmpty(maskViewsMap))
            {
                LOG.log( 'd', "unMaskViewsMap amount: %s to be unmasked in Canvas",  maskViewsMap.size());
                MaskingCanvas currentCanvas = state.maskingCanvas;
                if (currentCanvas != null)
                {
                    currentCanvas.enableTextModes(maskViewsMap);
                }
                else
                {
                    LOG.log( 'e', "attempting to add unMaskViewsMap to maskingCanvas null!");
                }
            }

        }
        /**
         * Adds views to the canvas in order to encrypt them (draw as a simple shape) on the resulting pixels
         *
         * @param encryptViewsMap the views to be encrypted, mapped to the mode they should be encrypted in
         */
        void encryptViews(Map encryptViewsMap)
        {
            if (state.maskingCanvas == null)
            {
                LOG.log( 'e', "Attempting to pass encrypted views on maskingCanvas that is null! action stopped");
                return;
            }
            if (!CollectionUtils.isMapNullOrEmpty(encryptViewsMap))
            {
                LOG.log( 'd', "encryptViewsMap amount: %s to be removed from Canvas",  encryptViewsMap.size());
                MaskingCanvas currentCanvas = state.maskingCanvas;
                if (currentCanvas != null)
                {
                    currentCanvas.setModes(encryptViewsMap);
                }
                else
                {
                    LOG.log( 'e', "attempting to add encryptViewsMap to maskingCanvas null!");
                }
            }
        }

        /**
         * Adjusts the alpha channel of the outcome pixels. This is useful when we replay images we don't want them
         * to appear with full opacity.
         *
         * @param factor the factor applied on each pixel
         * @return a reference to this
         */
        public DrawingSession applyAlpha(float factor)
        {
            float invFactor = 1f - factor;
            // A factor of 1 or more draws nothing. A factor of 0.25 dims with alpha
            // round(255*0.75) = 191.
            if (invFactor > 0)
            {
                state.dimPaint.setAlpha(Math.round(255 * invFactor));
                state.maskingCanvas.drawPaint( state.dimPaint );
            }
            return this;
        }

        /**
         * Draws the view contents into a bitmap.
         *
         * @param loc  the location of the view
         * @param root the view to draw
         * @return a reference to this
         */
        public DrawingSession drawViewAt(Point loc, View root)
        {
            if (loc != null)
            {
                int restoreCount = -1;
                try
                {
                    restoreCount = state.maskingCanvas.save();
                    state.maskingCanvas.translate(loc.x, loc.y);
                    root.draw(state.maskingCanvas );
                }
                finally
                {
                    // If save throws, restoreCount is still -1 when it is passed here;
                    // drawViewAtBounds guards against this case.
                    state.maskingCanvas.restoreToCount( restoreCount);
                }
            }
            return this;
        }

        /**
         * Draws a view as computed by the parent.
         *
         * @param root the view to draw
         * @return a reference to this
         */
        public DrawingSession drawView(View root)
        {
            drawViewTimed(root, state.maskingCanvas );
            return this;
        }


        /**
         * Draws rectangles using the default paint.
         *
         * @param rects the rectangles
         * @return a reference to this
         */
        public DrawingSession drawRects(Iterable rects)
        {
            return drawRectsScaled(rects, false, 0, 0);
        }

        private DrawingSession drawRectsWithPaint(Iterable rectangles, Paint paint, boolean scale, int scaledHeight, int scaleWidth)
        {
            if (rectangles == null)
            {
                return this;
            }

            int restoreCount = state.maskingCanvas.save();
            if (scale && scaledHeight > 0 && scaleWidth > 0)
            {
                // Maps source coordinates onto the bitmap, e.g. a 1080-wide source on a 540 bitmap
                // scales by 0.5. The scale is undone once the rectangles are drawn.
                state.maskingCanvas.scale((float)getWidth() / scaleWidth, (float)getHeight() / scaledHeight);
            }

            for (Rect rect : (Iterable<Rect>) rectangles)
            {
                state.maskingCanvas.drawRect( rect, paint );
            }
            state.maskingCanvas.restoreToCount( restoreCount);

            return this;
        }

        /**
         * Draws rectangles using the default paint.
         *
         * @param rects  the rectangles
         * @param scale  if true, scale the coordinates according to the scaleHeight and scaleWidth arguments
         * @param scaledHeight the source rectangles height
         * @param scaleWidth  the source rectangles width
         * @return a reference to this
         */
        public DrawingSession drawRectsScaled(Iterable rects, boolean scale, int scaledHeight, int scaleWidth)
        {
            return drawRectsWithPaint(rects, state.blackPaint, scale, scaledHeight, scaleWidth);
        }

        /**
         * Obtains the pixels from a bitmap. These pixels may not be for the original view, for instance if we are
         * sampling the mapped pixels will be collapsed (or averaged) into a smaller number so the bitmap height will
         * be smaller to the original view height.
         *
         * @param quality the quality of the image to be compressed
         * @return the pixels
         */
        public VisualPayload compressToJpeg(int quality)
        {
            final ExposedByteStream bos = new ExposedByteStream();

            try
            {
                state.bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                // The internal buffer is not copied and can be longer than the data; only the
                // first getCount bytes are valid.
                return new VisualPayload(bos.toByteArray(), bos.getCount());
            }
            finally
            {
                try
                {
                    bos.close();
                }
                catch (IOException e)
                {
                    LOG.logException( 'e', "exception when trying to close pixels compression stream", e);
                }
            }
        }


        /**
         * Draws the view contents on the UI thread onto the canvas using the view's drawing capabilities.
         *
         *
         * @param view the view to draw
         * @param canvas  the canvas to draw onto
         */
        private void drawViewTimed(View view, Canvas canvas)
        {
            final long startTimeMs = System.currentTimeMillis();
            int countBefore = canvas.save();
            // A save count above 1 means an earlier save was never restored; the save made here is
            // then dropped before the throw. Otherwise it is undone only by finish.
            if (countBefore > 1)
            {
                canvas.restoreToCount(countBefore);
                throw new RuntimeException("canvas state unexpected");
            }
            // Draws at full view size into a bitmap shrunk by sampleSize.
            canvas.scale(state.scaleX, state.scaleY);
            view.draw(canvas);

            LOG.log( 'd', "TIME ON UI THREAD %d" , System.currentTimeMillis() - startTimeMs);
        }

        public int getWidth()
        {
            return state.bitmap.getWidth();
        }

        public int getHeight()
        {
            return state.bitmap.getHeight();
        }

        public DrawingSession drawViewAtBounds(View v )
        {
            Rect bounds = ViewUtils.getScreenRect(v);
            float x = bounds.left;
            float y = bounds.top;
            int restoreCount = -1;
            try
            {
                restoreCount = state.maskingCanvas.save();
                state.maskingCanvas.translate(x, y);
                v.draw(state.maskingCanvas );
            }
            finally
            {
                if (restoreCount >= 0)
                {
                    state.maskingCanvas.restoreToCount( restoreCount);
                }
            }
            return this;
        }


        public void runOnCanvas(Transformer draw)
        {
            if (draw == null)
            {
                return;
            }
            final long startTimeMs = System.currentTimeMillis();
            // The same save-depth check as drawViewTimed; finish undoes this save.
            int countBefore = state.maskingCanvas.save();
            if (countBefore > 1)
            {
                state.maskingCanvas.restoreToCount(countBefore);
                throw new RuntimeException("canvas state unexpected");
            }

            draw.apply(state.bitmap);
            LOG.log( 'd', "TIME ON UI THREAD %d" , System.currentTimeMillis() - startTimeMs);
        }


        public void finish()
        {
            final MaskingCanvas cleanup = state.maskingCanvas;
            if (cleanup != null)
            {
                state.maskingCanvas.reset();
                // Undoes the single save left by drawViewTimed or runOnCanvas.
                state.maskingCanvas.restore();
            }
        }
    }

    /**
     * Prepares the bitmap and masking canvas, reusing them when they are still compatible, and returns a session
     * for drawing onto them.
     * @param width  width
     * @param height  height
     * @param config  the color model config for a bitmap
     * @param sampleSize   the amount needed to modify the pixels dimensions
     * @param maskAll  passed on to the masking canvas
     * @return the session
     */
    public DrawingSession prepareCanvas(int width, int height, Bitmap.Config config, int sampleSize, boolean maskAll)
    {
        // swapped dimensions mean the screen was rotated
        final boolean rotated = (state.width == height && state.height == width);
        // Swapped dimensions free the old bitmap, so it is rebuilt at the new orientation.
        if (rotated
                )
        {
            reset();
        }

        // Compatibility ignores size, so the size is compared here as well.
        if (!isCompatible(config, sampleSize) || state.width != width || state.height != height)
        {
            this.config = config;
            state.width = width;
            state.height = height;
            state.sampleSize = sampleSize;
            state.scaleX = 1;
            state.scaleY = 1;
            if (sampleSize > 1)
            {
                // Integer division, e.g. 1080x1920 with sampleSize 2 gives 540x960 and a scale of
                // 0.5 on each axis.
                width /= sampleSize;
                height /= sampleSize;
                state.scaleX = (float) width / state.width;
                state.scaleY = (float) height / state.height;
            }

            state.bitmap = Bitmap.createBitmap( width, height, config );
            state.maskedViews = new HashMap();

            state.maskingCanvas = new MaskingCanvas( state.maskedViews, state.bitmap,  maskAll);
        }
        return new DrawingSession();
    }


    public boolean isCompatible(Bitmap.Config config, int sampleSize)
    {
        return this.config != null && this.config.equals(config) && state.bitmap != null && state.maskingCanvas != null  && !state.bitmap.isRecycled() && state.bitmap.isMutable() && state.sampleSize == sampleSize;
    }

    public void reset()
    {
        state.clear();
        recorder.recordScreenshot();
    }

    /**
     * ByteArrayOutputStream redefined for access to internal byte array and not to make a copy.
     */
    static class ExposedByteStream extends ByteArrayOutputStream
    {
        public ExposedByteStream()
        {
            super( );
        }

        /**
         * Returns the live buffer without copying; writing after this changes the returned array.
         */
        @Override
        public synchronized byte[] toByteArray() {
            return buf;
        }

        public int getCount()
        {
            return count;
        }
    }
}
