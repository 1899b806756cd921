/*
 * Rebuilds a Flutter screen, delivered as a nested map of elements, into Android view counterparts
 * and works out which element rectangles must be masked in a captured bitmap. captureView converts
 * element coordinates to bitmap pixels, shifts the event's gesture points by the surface's screen
 * offset and hands a CaptureRequest to the painter. After the pixel copy, collectViews walks the
 * element map and resolves masking through the event's screen rules. buildViewTree turns the same
 * kind of map into a hierarchy of the nested plugin view classes, and the static helpers give the
 * request and listener classes in this package access to instance state.
 */
package app.capture;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.agent.AppContextHolder;
import agent.FlushHandler;
import agent.MaskingMode;
import app.event.EventRecord;
import app.locale.PixelCopier;
import app.locale.ResultCallback;
import app.navigation.ServiceLocator;
import app.navigation.ViewElementFactory;
import app.navigation.ViewStackManager;
import traversal.TraversalConfig;
import traversal.ViewTraverser;
import app.view.ViewBounds;
import logging.Logger;
import logging.LoggerFactory;
import app.device.DeviceInfoProvider;
import views.ViewUtils;
import window.hook.RenderableView;
import app.config.AppSettings;
import plugin.PluginView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewTreeCapture {

    public static final Logger logger = LoggerFactory.getLogger(ViewTreeCapture.class);
    /**
     * Pixels per density-independent pixel, read once from the application context when the class
     * loads; for example 2.0 on a display with density 2.0. It scales both the capture rectangles
     * and the views built by buildFlutterTree.
     */
    public static final float density = dpToPx(1f, AppContextHolder.getContext());

    /**
     * Shared prototype views, with key 0 holding a text view and key 1 an edit text. collectViews
     * resolves masking rules against these instead of creating a view per element, so they carry
     * no element text or id.
     */
    public static final Map<Integer, View> viewsByType = new HashMap<>();

    static {
        viewsByType.put(0, new TextElementView(AppContextHolder.getContext()));
        viewsByType.put(1, new EditTextView(AppContextHolder.getContext()));
    }

    /**
     * Reused by collectViews for every element that has an id. Its identifier and content
     * description are overwritten before each rule lookup, so its state is meaningful only during
     * one visit.
     */
    public final ViewGroupElement rootView = new ViewGroupElement(AppContextHolder.getContext());
    public final PixelCopier messenger;
    public final ViewStackManager viewStackManager;
    public final ServiceLocator serviceLocator;
    /**
     * Attached to enabled buttons in createView so that they have a click listener; a click does
     * nothing.
     */
    public final View.OnClickListener noOpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No-op
        }
    };
    /**
     * Main-looper handler created lazily by captureView and passed to the pixel copy; it stays
     * null until the first captureView call.
     */
    public Handler handler;
    /**
     * Display width times height in pixels, or -1 when metrics are unavailable. createView divides
     * element areas by it to tell buttons apart from screen-filling containers.
     */
    public float screenArea;

    public ViewTreeCapture(ServiceLocator serviceLocator) {
        this.serviceLocator = serviceLocator;
        messenger = (PixelCopier) serviceLocator.getService(31);
        viewStackManager = (ViewStackManager) serviceLocator.getService(2);
        DisplayMetrics displayMetrics = DeviceInfoProvider.getDisplayMetrics(AppContextHolder.getContext());
        if (displayMetrics != null) {
            screenArea = displayMetrics.widthPixels * displayMetrics.heightPixels;
        } else {
            screenArea = -1f;
        }
    }

    public static double getDouble(String key, Map<String, Object> map) {
        // A missing key gives 0. A present value is cast to double, so it must be a boxed Double:
        // an Integer throws ClassCastException and a null value throws NullPointerException on
        // unboxing.
        return map.containsKey(key) ? ((double) map.get(key)) : 0;
    }

    public static float dpToPx(float dipValue, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
                context.getResources().getDisplayMetrics());
    }

    public static Rect toRect(double x, double y, double w, double h, float widthScale, float heightScale) {
        return computeRect(x, y, w, h, widthScale, heightScale);
    }

    public static Handler getHandler(ViewTreeCapture capture) {
        return capture.handler;
    }

    public static String describeErrorOf(ViewTreeCapture capture, int error) {
        return capture.describeError(error);
    }

    public static Collection collectRects(ViewTreeCapture capture, EventRecord event, Map<String, Object> element,
                                          float widthScale, float heightScale) {
        return capture.collectViews(event, element, widthScale, heightScale);
    }

    public static Logger getLogger() {
        return logger;
    }

    public static void notifyMissingEngine(ViewTreeCapture capture, FlutterCallback result, EventRecord event) {
        capture.reportMissingEngine(result, event);
    }

    public static void captureViewFor(ViewTreeCapture capture, PainterFactory.Painter painter, SurfaceView flutterSurfaceView,
                                      Map<String, Object> view, ResultCallback callback, EventRecord event) {
        capture.captureView(painter, flutterSurfaceView, view, callback, event);
    }

    /**
     * Scales the element box and rounds half a pixel outward on each side. Example: x=10, y=20,
     * w=30, h=40 at scale 2 gives left round(19.5)=20, top round(39.5)=40, right round(80.5)=81
     * and bottom round(120.5)=121, so Rect(20, 40, 81, 121).
     */
    public static Rect computeRect(double x, double y, double w, double h, float widthScale, float heightScale) {
        double heightFactor = heightScale;
        double widthFactor = widthScale;
        return new Rect(Math.round((float) (x * widthFactor - 0.5)), Math.round((float) (y * heightFactor - 0.5)),
                Math.round((float) ((x + w) * widthFactor + 0.5)), Math.round((float) ((y + h) * heightFactor + 0.5)));
    }

    public static PixelCopier getMessenger(ViewTreeCapture capture) {
        return capture.messenger;
    }

    public final boolean containsPoint(Rect rect, ViewBounds point) {
        if (point != null) {
            // Coordinates are truncated to int, and Rect.contains excludes the right and bottom
            // edges.
            return rect.contains((int) point.getX(), (int) point.getY());
        }
        return false;
    }

    /**
     * Only direct children are checked and the first SurfaceView is returned, so a nested surface
     * is not found; null means no match.
     */
    public final SurfaceView findSurfaceView(ViewGroup view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof SurfaceView) {
                return (SurfaceView) child;
            }
        }
        return null;
    }

    /**
     * Keys "x", "y", "w" and "h" give the box and "z" gives the child list. Null or empty children
     * are skipped, and only ViewGroup results receive children, so text, edit text and image
     * elements drop any "z" list.
     */
    public View buildViewTree(Map<String, Object> element, float widthScale, float heightScale, float screenArea) {
        Rect rect = computeRect(getDouble("x", element), getDouble("y", element),
                getDouble("w", element), getDouble("h", element), widthScale, heightScale);
        View view = createView(element, rect);

        if (view instanceof ViewGroup && element.get("z") != null) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> children = (List<Map<String, Object>>) element.get("z");
            for (int i = 0; i < children.size(); i++) {
                Map<String, Object> childContent = children.get(i);
                if (childContent == null || childContent.isEmpty()) {
                    continue;
                }
                View child = buildViewTree(childContent, widthScale, heightScale, screenArea);
                ((ViewGroup) view).addView(child);
            }
        }
        return view;
    }

    /**
     * Each flag defaults to false and each string to empty when its key is absent; a present value
     * must match its cast (Boolean, String or Double). Checks run in order: "isET", "isText",
     * "image", then "isGD" with the area test, then "isSV", and otherwise a plain group. An
     * element flagged both as text and as edit text therefore becomes an edit text.
     */
    public final View createView(Map<String, Object> childContent, Rect rect) {
        String text = childContent.get("text") != null ?
                childContent.get("text").toString() : "";
        String accessibilityLabel = childContent.get("accLabel") != null ?
                childContent.get("accLabel").toString() : "";
        String hint = childContent.get("hint") != null ?
                childContent.get("hint").toString() : "";
        boolean isImage = childContent.get("image") != null ?
                (boolean) childContent.get("image") : false;
        boolean isEnabled = childContent.get("enabled") != null ?
                (boolean) childContent.get("enabled") : false;
        boolean isButton = false;
        if (childContent.get("isGD") != null) {
            isButton = (boolean) childContent.get("isGD");
        }
        boolean isText = childContent.get("isText") != null ?
                (boolean) childContent.get("isText") : false;
        boolean isEditText = childContent.get("isET") != null ?
                (boolean) childContent.get("isET") : false;
        boolean isScrollable = childContent.get("isSV") != null ?
                (boolean) childContent.get("isSV") : false;
        double offset = childContent.get("offset") != null ?
                (double) childContent.get("offset") : 0;
        boolean isVerticalScroll = childContent.get("isVerticalSV") != null ?
                (boolean) childContent.get("isVerticalSV") : false;
        Boolean isMasking = (Boolean) childContent.get("isMasking");
        String id = (String) childContent.get("id");

        View view;
        if (isEditText) {
            view = new EditTextView(AppContextHolder.getContext());
        } else if (isText) {
            view = new TextElementView(AppContextHolder.getContext());
        } else if (isImage) {
            view = new ImageElementView(AppContextHolder.getContext());
        } else if (isButton && rect.width() * rect.height() / screenArea < 0.8) {
            view = new ButtonView(AppContextHolder.getContext());
            // ButtonView is not a TextView, so applyViewAttributes sets its bounds and content
            // description but not its text or hint.
            applyViewAttributes(view, rect, text, accessibilityLabel, hint);
            view.setClickable(true);
            view.setEnabled(isEnabled);

            if (isEnabled) {
                view.setOnClickListener(noOpClickListener);
            }
            return view;
        } else if (isScrollable) {
            view = new ScrollElementView(AppContextHolder.getContext());
            applyViewAttributes(view, rect, text, accessibilityLabel, hint);
            ((ScrollElementView) view).setOffset((int) Math.round(offset));
            ((ScrollElementView) view).setVerticalOffset(isVerticalScroll);
            return view;
        } else {
            // Only this branch applies the element id and the "isMasking" flag; edit text, text,
            // image, button and scroll elements ignore both.
            view = new ViewGroupElement(AppContextHolder.getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(rect.width(), rect.height()));
            applyViewAttributes(view, rect, text, accessibilityLabel, hint);
            ((ViewGroupElement) view).setIdentifier(id);
            // The id also serves as content description, replacing the "accLabel" value applied
            // just above.
            view.setContentDescription(id);

            // A missing flag leaves sensitivity untouched; true and false map to the two
            // FlushHandler calls.
            if (isMasking != null) {
                if (isMasking) {
                    FlushHandler.setViewAsSensitive(view);
                } else {
                    FlushHandler.disableViewSensitivity(view);
                }
            }
            return view;
        }

        // Reached only by the edit text, text and image branches; the other branches return early
        // after their own setup.
        applyViewAttributes(view ,rect, text, accessibilityLabel, hint);
        return view;
    }

    public final String describeError(int error) {
        switch (error) {
            case PixelCopy.SUCCESS:
                return "SUCCESS";
            case PixelCopy.ERROR_DESTINATION_INVALID:
                return "ERROR_DESTINATION_INVALID";
            case PixelCopy.ERROR_TIMEOUT:
                return "ERROR_TIMEOUT";
            case PixelCopy.ERROR_SOURCE_NO_DATA:
                return "ERROR_SOURCE_NO_DATA";
            case PixelCopy.ERROR_SOURCE_INVALID:
                return "ERROR_SOURCE_INVALID";
            default:
                return "ERROR_UNKNOWN";
        }
    }

    /**
     * Collects scaled mask rectangles by visiting the element map with the configured traverser.
     * Text and edit text elements are judged through the shared prototypes, and if sensitive they
     * are masked and their children skipped. Other elements follow an explicit Boolean
     * "isMasking", skipping children either way. Failing that, an "id" is checked through
     * rootView: sensitive masks the element and unmask stops descent. Every other element
     * continues into its children.
     */
    public final Collection collectViews(final EventRecord event, Map<String, Object> element, final float widthScale, final float heightScale) {
        final Collection<Rect> maskingRects = new ArrayList<>();
        TraversalConfig.getInstance().getViewTraverser().traverse(element,
                new ViewTraverser.Visitor() {
                    @Override
                    public ViewTraverser.VisitResult visit(String type, double x, double y, double w, double h, Map<String, Object> childContent) {
                        boolean isText = childContent.get("isText") != null ?
                                (boolean) childContent.get("isText") : false;
                        boolean isEditText = childContent.get("isET") != null ?
                                (boolean) childContent.get("isET") : false;
                        View view = null;

                        if (isEditText) {
                            view = viewsByType.get(1);
                        } else if (isText) {
                            view = viewsByType.get(0);
                        }

                        if (view != null) {
                            // Masking only text fields
                            if (event.getScreenRules().resolveForView(view, null, false).isSensitive()) {
                                maskingRects.add(toRect(x, y, w, h, widthScale, heightScale));
                                return ViewTraverser.VisitResult.IgnoreChildren;
                            }
                        } else {
                            // instanceof also rejects null, so elements without the key fall
                            // through to the id check.
                            if (childContent.get("isMasking") instanceof Boolean) {
                                if ((Boolean) childContent.get("isMasking")) {
                                    maskingRects.add(toRect(x, y, w, h, widthScale, heightScale));
                                }
                                return ViewTraverser.VisitResult.IgnoreChildren;
                            } else if (childContent.get("id") != null) {
                                String elementId = (String) childContent.get("id");
                                // Both values are set before the lookup, overwriting whatever the
                                // previous element left on the shared view.
                                rootView.setContentDescription(elementId);
                                rootView.setIdentifier(elementId);
                                MaskingMode maskingMode = event.getScreenRules().resolveForView(rootView, null, false);
                                if (maskingMode.isSensitive()) {
                                    maskingRects.add(toRect(x, y, w, h, widthScale, heightScale));
                                    return ViewTraverser.VisitResult.IgnoreChildren;
                                } else if (maskingMode.isUnmask()) {
                                    return ViewTraverser.VisitResult.IgnoreChildren;
                                }
                            }
                        }
                        return ViewTraverser.VisitResult.Continue;
                    }
                });

        return maskingRects;
    }

    /**
     * When the gesture start lies inside the surface frame, both the start and the end point are
     * offset by the frame's left and top. If the start is outside, neither point moves, even when
     * the end lies inside.
     */
    public final void applyOffset(Rect root, EventRecord event) {
        ViewBounds screen = event.getGestureStart();
        if (containsPoint(root, screen)) {
            offsetPoint(root, screen);
            ViewBounds previous = event.getGestureEnd();
            if (previous != null) {
                offsetPoint(root, previous);
            }
        }
    }

    public final void offsetPoint(Rect offset, ViewBounds point) {
        point.offset(offset.left, offset.top);
    }

    /**
     * Bounds are set directly rather than through measure and layout, which
     * ViewGroupElement.onLayout leaves empty, and getVisibleBounds later reads these same edges.
     * Text and hint apply only to TextView subclasses. createView passes empty strings rather than
     * null, so the content description is always set on that path.
     */
    public final void applyViewAttributes(View view, Rect rect, String text, String contentDescription, String hint) {
        view.setLeft(rect.left);
        view.setTop(rect.top);
        view.setRight(rect.right);
        view.setBottom(rect.bottom);
        view.setVisibility(View.VISIBLE);

        if (contentDescription != null) {
            view.setContentDescription(contentDescription);
        }

        if (text != null && view instanceof TextView) {
            ((TextView) view).setText(text);
        }

        if (hint != null && view instanceof TextView) {
            ((TextView) view).setHint(hint);
        }
    }

    public final void reportMissingEngine(FlutterCallback result, EventRecord event) {
        // Stamps the event's "Flutter" property with this message and fails the callback with the
        // same message.
        reportErrorMessage(event, "Flutter external platform engine was not set", result);
    }

    // Main method for masking and recording events
    public final void captureView(PainterFactory.Painter painter, SurfaceView flutterSurfaceView, final Map<String, Object> view,
                               ResultCallback callback, EventRecord event) {
        Rect frame = ViewUtils.getScreenRect(flutterSurfaceView);
        // Element coordinates are multiplied by the painter-to-surface ratio and by density.
        // Example: painter width 540, surface width 1080 and density 2.75 give 0.5 × 2.75 = 1.375.
        float widthScale = (float) painter.getWidth() / frame.width() * density;
        float heightScale = (float) painter.getHeight() / frame.height() * density;
        // Maybe there is an offset to the view container.
        applyOffset(frame, event);
        // The handler must exist before the request is built, because CaptureRequest hands it to
        // the pixel copy.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // The request is a Transformer whose apply expects the painter's Bitmap; the copy and the
        // masking continue from there in CaptureRequest and PixelCopyListener.
        painter.runOnCanvas(new CaptureRequest(this, flutterSurfaceView, event, view,
                widthScale, heightScale, painter,  callback));
    }

    // Captures the Flutter view to a bitmap.
    public void recordFlutterTree(final PainterFactory.Painter painter, final ResultCallback callback,
                                  final EventRecord event) {
        // The inner callback's success branch expects the element map as its result and its own
        // view field to hold the Flutter SurfaceView, and passes both to captureView. A view that
        // is not a SurfaceView throws ClassCastException, which, like any other exception from
        // captureView, is reported on the event and to the caller's callback.
        reportMissingEngine(new FlutterCallback() {
            @Override
            public void onResult(Map<String, Object> result,
                                 boolean success, Exception error) {
                if (success) {
                    SurfaceView flutterSurfaceView;
                    try {
                        flutterSurfaceView = (SurfaceView) getView();
                        captureView(painter, flutterSurfaceView, result, callback, event);
                    } catch (Exception e) {
                        reportErrorTo(ViewTreeCapture.this, event, "Failed recording flutter tree error : "
                                + e.getMessage(), callback);
                    }
                } else if (callback != null) {
                    callback.onResult(null, false, error);
                }
            }
        }, event);
    }

    // Traverses Flutter view tree and constructs a tree of pseudo-native Android views
    public void buildFlutterTree(final ResultCallback callback, final EventRecord event) {
        reportMissingEngine(new FlutterCallback() {
            @Override
            public void onResult(Map<String, Object> result,
                                 boolean success, Exception error) {
                if (success) {
                    // Both scales are density, so element values are converted from dp to pixels
                    // with no painter ratio involved.
                    View uiModel = buildViewTree(result, density, density, screenArea);
                    if (callback != null) {
                        callback.onResult(uiModel, true, null);
                    }
                } else if (callback != null) {
                    callback.onResult(null, false, error);
                }
            }
        }, event);
    }


    public static void reportErrorTo(ViewTreeCapture capture, EventRecord event, String error, ResultCallback callback) {
        capture.reportErrorMessage(event, error, callback);
    }

    // Reports the error on the event and to the callback.
    public final void reportErrorMessage(EventRecord event, String error, ResultCallback callback) {
        if (event != null) {
            event.putProperty("Flutter", error);
        }
        if (callback != null) {
            callback.onResult(null, false, new Exception(error));
        }
    }

    /**
     * Every visible window is checked, and the SurfaceView from the last one matching the Flutter
     * view setting is kept. A later match replaces an earlier result, even with null, and each
     * matching window view is cast to ViewGroup.
     */
    public View findPlatformView() {
        SurfaceView surfaceView = null;


        List<RenderableView> visibleElements = viewStackManager.getVisibleElements();
        for (int i = 0; i < visibleElements.size(); i++) {
            RenderableView view = visibleElements.get(i);
            if (AppSettings.getInstance().matches(ViewElementFactory.FLUTTER_VIEW, view.getWindowView())) {
                surfaceView = findSurfaceView((ViewGroup) view.getWindowView());
            }
        }
        return surfaceView;
    }

    /**
     * Callback whose view field carries the platform view alongside the result map;
     * recordFlutterTree's success branch reads it through getView.
     */
    public abstract static class FlutterCallback implements ResultCallback<Map<String, Object>> {
        public View view;

        public View getView() {
            return view;
        }
    }

    /**
     * Serves both as the text prototype and as the text element class. Bounds come straight from
     * the edges that applyViewAttributes set; it reports no identifier and an offset of zero.
     */
    public static class TextElementView extends TextView implements PluginView {
        public TextElementView(Context context) {
            super(context);
        }

        @Override
        public int getViewType() {
            return 3;
        }

        @Override
        public String getPluginViewName() {
            return "PluginTextView";
        }

        @Override
        public Rect getVisibleBounds() {
            return new Rect(getLeft(), getTop(), getRight(), getBottom());
        }

        public void setVerticalOffset(boolean isVertical) {

        }

        @Override
        public String getIdentifier() {
            return null;
        }

        public double getOffset() {
            return 0;
        }
    }

    public static class EditTextView extends EditText implements PluginView {
        public EditTextView(Context context) {
            super(context);
        }

        @Override
        public int getViewType() {
            return 1;
        }

        @Override
        public String getPluginViewName() {
            return "PluginEditText";
        }

        @Override
        public Rect getVisibleBounds() {
            return new Rect(getLeft(), getTop(), getRight(), getBottom());
        }

        public void setVerticalOffset(boolean isVertical) {

        }

        @Override
        public String getIdentifier() {
            return null;
        }

        public double getOffset() {
            return 0;
        }
    }

    // Wrapper view for image elements
    public static class ImageElementView extends ImageView implements PluginView {

        public ImageElementView(Context context) {
            super(context);
        }

        @Override
        public int getViewType() {
            return 2;
        }

        @Override
        public String getPluginViewName() {
            return "PluginImageView";
        }

        @Override
        public Rect getVisibleBounds() {
            return new Rect(getLeft(), getTop(), getRight(), getBottom());
        }

        public void setVerticalOffset(boolean isVertical) {

        }

        @Override
        public String getIdentifier() {
            return null;
        }

        public double getOffset() {
            return 0;
        }
    }

    // Wrapper view for group elements
    public static class ViewGroupElement extends ViewGroup implements PluginView {
        private boolean scrollable;
        private boolean verticalScroll;
        /**
         * Returned by getIdentifier; createView sets it from the element id, and collectViews sets
         * it on the shared rootView.
         */
        private String identifier;

        public ViewGroupElement(Context context) {
            super(context);
        }

        @Override
        public int getViewType() {
            return 4;
        }

        @Override
        public String getPluginViewName() {
            return "PluginViewGroup";
        }

        /**
         * Left empty because children are positioned by applyViewAttributes, not by layout passes.
         */
        @Override
        public void onLayout(boolean changed, int l, int t, int r, int b) {

        }

        @Override
        public Rect getVisibleBounds() {
            return new Rect(getLeft(), getTop(), getRight(), getBottom());
        }

        public void setVerticalOffset(boolean isVertical) {

        }

        public double getOffset() {
            return 0;
        }

        @Override
        public String getIdentifier() {
            return identifier;
        }

        public void setScrollable(boolean scrollable) {
            this.scrollable = scrollable;
        }

        public void setVerticalScroll(boolean verticalScroll) {
            this.verticalScroll = verticalScroll;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }
    }

    /**
     * Unlike its parent, it keeps the scroll offset and direction passed by createView. The offset
     * is stored rounded, so an element offset of 12.6 is returned by getOffset as 13.
     */
    public static class ScrollElementView extends ViewGroupElement {
        private int offset;
        private boolean verticalOffset;

        public ScrollElementView(Context context) {
            super(context);
        }

        @Override
        public int getViewType() {
            return 5;
        }

        @Override
        public String getPluginViewName() {
            return "PluginScrollView";
        }

        @Override
        public double getOffset() {
            return offset;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        @Override
        public void setVerticalOffset(boolean isVertical) {
            verticalOffset = isVertical;
        }
    }

    public static class ButtonView extends ViewGroupElement {
        private String title;

        public ButtonView(Context context) {
            super(context);
        }

        @Override
        public int getViewType() {
            return 6;
        }

        @Override
        public String getPluginViewName() {
            return "PluginButtonView";
        }

        public String getText() {
            return title;
        }

        public void setText(String text) {
            this.title = text;
        }
    }
}
