package masking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.text.MeasuredText;
import android.graphics.text.TextRunShaper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import agent.MaskingMode;
import app.agent.AppContextHolder;
import app.capture.MaskingRenderer;
import app.capture.PainterFactory;
import app.event.VisualPayload;
import app.metrics.ScreenNameTracker;
import app.monitor.MaskingManager;
import app.monitor.ScreenPrivacyRules;
import traversal.TraversalConfig;
import views.ViewUtils;

/** Which views a snapshot masks: the screen level, views set as sensitive, and views unmasked again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SensitiveViewFinderTest {

    private Activity activity;
    private View decor;
    private TextView label;
    private TextView secret;
    private EditText input;
    private MaskingManager manager;
    private SensitiveViewFinder finder;

    @Before
    public void setUp() {
        // The holder gets the application before the manager and finder are built below.
        AppContextHolder.setContext(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // White behind the views lets unmasked pixels read red > 200, while masked ones read near
        // black.
        root.setBackgroundColor(Color.WHITE);
        label = text(new TextView(activity), "Welcome");
        secret = text(new TextView(activity), "Balance 100");
        input = text(new EditText(activity), "4111");
        // Fixed 300x80 boxes give each view its own rect, and masks are compared by Rect equality.
        root.addView(label, new ViewGroup.LayoutParams(300, 80));
        root.addView(secret, new ViewGroup.LayoutParams(300, 80));
        root.addView(input, new ViewGroup.LayoutParams(300, 80));
        activity.setContentView(root);
        // Idling runs layout, so the views have screen positions before any rect is read.
        ShadowLooper.idleMainLooper();
        decor = activity.getWindow().getDecorView();
        manager = new MaskingManager(activity, TraversalConfig.getInstance().getViewTraverser());
        finder = new SensitiveViewFinder(TraversalConfig.getInstance().getViewTraverser(), manager, new HashMap(),
                (k, v) -> { });
    }

    private static <T extends TextView> T text(T view, String text) {
        view.setText(text);
        return view;
    }

    private ScreenPrivacyRules rules() {
        return manager.getScreenRules(new ScreenNameTracker.ScreenNamesState(null, null, activity.getClass().getSimpleName()));
    }

    /**
     * Nodes are compared by bounds only. Two nodes with equal bounds count once.
     */
    private Set<Rect> maskRects(Collection nodes) {
        Set<Rect> rects = new HashSet<>();
        for (Object node : nodes) {
            rects.add(((ViewNode) node).getBounds());
        }
        return rects;
    }

    @Test
    public void inputsAndViewsSetAsSensitiveAreMaskedAndLabelsAreNot() {
        // A default MaskingMode flags secret as sensitive. The EditText is masked with no flag,
        // and the label stays open.
        manager.applyVisibilityFlags(secret, MaskingMode.builder().build());
        Set<Rect> masked = maskRects(finder.collectCached(rules(), decor, false, 1));
        assertTrue(masked.contains(ViewUtils.getScreenRect(input)));
        assertTrue(masked.contains(ViewUtils.getScreenRect(secret)));
        assertFalse(masked.contains(ViewUtils.getScreenRect(label)));
        // Text capture and view info treat a view under a mask rect as masked.
        assertTrue(ViewUtils.isMasked(secret, masked));
        assertFalse(ViewUtils.isMasked(label, masked));
        // A selector given with the options is the selector of the view's rule.
        assertEquals("#pay", MaskingManager.describeView(secret, "Home",
                MaskingMode.builder().setSelector("#pay").build(), false).getSelector());
    }

    @Test
    public void anInputUnmaskedAtRunTimeIsNoLongerMasked() {
        // After this call the input gives no mask rect. Secret is unflagged in this test, so no
        // rects remain.
        manager.removeVisibilityFlags(input, MaskingManager.unmaskViewFlags);
        Set<Rect> masked = maskRects(finder.collectFresh(rules(), decor, false));
        assertFalse(masked.contains(ViewUtils.getScreenRect(input)));
        assertEquals(0, masked.size());
    }

    @Test
    public void theSnapshotIsBlackUnderTheMasksOnly() {
        Set<Rect> masked = maskRects(finder.collectCached(rules(), decor, false, 2));
        // Even quality 100 JPEG is lossy, so pixels are checked against thresholds, not exact
        // colours.
        PainterFactory.Painter painter = new MaskingRenderer(null)
                .prepareCanvas(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888, 1, false);
        painter.drawViewAt(new Point(0, 0), decor).drawRects(masked);
        VisualPayload jpeg = painter.compressToJpeg(100);
        Bitmap shot = BitmapFactory.decodeByteArray(jpeg.getPayload(), 0, jpeg.getSize());
        Rect inputRect = ViewUtils.getScreenRect(input);
        Rect labelRect = ViewUtils.getScreenRect(label);
        assertTrue(Color.red(shot.getPixel(inputRect.centerX(), inputRect.centerY())) < 40);
        // 5 px in from the label's corner lies inside its bounds but clear of its text, on the
        // white background.
        assertTrue(Color.red(shot.getPixel(labelRect.right - 5, labelRect.bottom - 5)) > 200);
    }

    @Test
    public void aReusedRendererTakesTheNewSizeAndDropsAnEarlierRectScale() {
        MaskingRenderer renderer = new MaskingRenderer(null);
        // The renderer is first sized at 10x10. Reuse must give a bitmap at the decor's size,
        // checked below.
        renderer.prepareCanvas(10, 10, Bitmap.Config.ARGB_8888, 1, false);
        PainterFactory.Painter painter = renderer.prepareCanvas(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888, 1, false);
        Rect labelRect = ViewUtils.getScreenRect(label);
        // After a scaled draw at double size, the plain drawRects must still land on the label's
        // own pixels, so its corner reads black.
        painter.drawViewAt(new Point(0, 0), decor)
                .drawRectsScaled(Collections.emptyList(), true, decor.getHeight() * 2, decor.getWidth() * 2)
                .drawRects(Collections.singleton(labelRect));
        VisualPayload jpeg = painter.compressToJpeg(100);
        Bitmap shot = BitmapFactory.decodeByteArray(jpeg.getPayload(), 0, jpeg.getSize());
        assertEquals(decor.getWidth(), shot.getWidth());
        assertTrue(Color.red(shot.getPixel(labelRect.right - 5, labelRect.bottom - 5)) < 40);
    }

    @Test
    public void theCanvasDrawsRunsAndGlyphsFromAnyStartAndLeavesUnmaskedCharsOpen() {
        MaskingCanvas canvas = new MaskingCanvas(null, Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888), true);
        Paint paint = new Paint();
        char[] text = "Welcome home".toCharArray();
        // Draws only chars 8 to 12 ("home"), so the run starts at a non-zero offset.
        canvas.drawTextRun(new MeasuredText.Builder(text).appendStyleRun(paint, text.length, false).build(),
                8, 12, 8, 12, 0, 20, false, paint);
        // Two glyph ids are read starting at index 2 of the four-slot arrays.
        canvas.drawGlyphs(new int[4], 2, new float[4], 0, 2,
                TextRunShaper.shapeTextRun("Welcome", 0, 7, 0, 7, 0, 0, false, paint).getFont(0), paint);
        // The hash of the whole text is mapped to the unmask flags, so maskChars returns the text
        // unchanged.
        canvas.enableTextModes(Collections.singletonMap(ViewUtils.textHash(text), MaskingManager.unmaskViewFlags));
        assertEquals("Welcome home", new String(canvas.maskChars(text)));
    }
}
