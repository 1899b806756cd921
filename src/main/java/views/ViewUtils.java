package views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

import app.locale.Filter;
import plugin.PluginView;

/**
 * Static helpers for views and windows. A "screen rect" is a view's location on screen with its
 * width and height.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** The window's decor view, or null without a window. */
    public static View getRootView(Window window) {
        return window == null ? null : window.getDecorView();
    }

    /** The view's rect in screen pixels. */
    public static Rect getScreenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Example: at (100, 200) with size 50 by 30 gives Rect(100, 200, 150, 230).
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /** The screen rect, clipped to the part of the view that is visible when asked to. */
    public static Rect getBounds(View view, boolean clipToVisible) {
        Rect rect = getScreenRect(view);
        if (clipToVisible) {
            Rect visible = new Rect();
            // intersect narrows rect to the visible part; a view with nothing visible, or no
            // overlap, gets an empty rect.
            if (!view.getGlobalVisibleRect(visible) || !rect.intersect(visible)) {
                rect.setEmpty();
            }
        }
        return rect;
    }

    /** The view's centre in screen pixels. */
    public static Point getCenter(View view) {
        return toPoint(getScreenRect(view));
    }

    /** The rect's centre, or null without a rect. */
    public static Point toPoint(Rect rect) {
        return rect == null ? null : new Point(rect.centerX(), rect.centerY());
    }

    public static String describeRect(Rect rect) {
        return rect == null ? "null" : rect.toShortString();
    }

    /** Short log text: class, id name and hash. */
    public static String describeView(View view) {
        if (view == null) {
            return "null";
        }
        return view.getClass().getSimpleName() + "{id=" + getViewIdResourceName(view) + ", hash="
                + Integer.toHexString(view.hashCode()) + "}";
    }

    public static String toStringOrNull(CharSequence text) {
        return text == null ? null : text.toString();
    }

    /** The name android:inputType gives an input type's class and variation, e.g. textPassword. */
    public static String inputTypeName(int inputType) {
        // Class and variation are separate bit fields; flags such as multi-line are masked out and
        // never change the name.
        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        switch (inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_TEXT:
                switch (variation) {
                    case InputType.TYPE_TEXT_VARIATION_URI: return "textUri";
                    case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS: return "textEmailAddress";
                    case InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT: return "textEmailSubject";
                    case InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE: return "textShortMessage";
                    case InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE: return "textLongMessage";
                    case InputType.TYPE_TEXT_VARIATION_PERSON_NAME: return "textPersonName";
                    case InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS: return "textPostalAddress";
                    case InputType.TYPE_TEXT_VARIATION_PASSWORD: return "textPassword";
                    case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD: return "textVisiblePassword";
                    case InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT: return "textWebEditText";
                    case InputType.TYPE_TEXT_VARIATION_FILTER: return "textFilter";
                    case InputType.TYPE_TEXT_VARIATION_PHONETIC: return "textPhonetic";
                    case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS: return "textWebEmailAddress";
                    case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD: return "textWebPassword";
                    // An unknown text variation falls back to plain text.
                    default: return "text";
                }
            case InputType.TYPE_CLASS_NUMBER:
                return variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD ? "numberPassword" : "number";
            case InputType.TYPE_CLASS_PHONE:
                return "phone";
            case InputType.TYPE_CLASS_DATETIME:
                return variation == InputType.TYPE_DATETIME_VARIATION_DATE ? "date"
                        : variation == InputType.TYPE_DATETIME_VARIATION_TIME ? "time" : "datetime";
            default:
                return "none";
        }
    }

    public static int getViewId(View view) {
        return view.getId();
    }

    /** The entry name of the view's id, or null when it has none. */
    public static String getViewIdResourceName(View view) {
        int id = view.getId();
        // NO_ID and a view without resources both give null before any lookup is tried.
        if (id == View.NO_ID || view.getResources() == null) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /** The id a name stands for in the app's resources, or View.NO_ID. */
    public static int getResourceId(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        // getIdentifier answers 0 for an unknown name; it becomes NO_ID so callers test one value.
        return id == 0 ? View.NO_ID : id;
    }

    /** A plugin view's own identifier, else the entry name of the view's id. */
    public static String getIdentifier(View view) {
        return view instanceof PluginView ? ((PluginView) view).getIdentifier() : getViewIdResourceName(view);
    }

    public static int getIndexInParent(View view, ViewParent parent) {
        // A parent that is not a ViewGroup gives 0; indexOfChild gives -1 for a view not among its
        // children.
        return parent instanceof ViewGroup ? ((ViewGroup) parent).indexOfChild(view) : 0;
    }

    /** Whether the parent is a collection container, where a child's index tells it apart. */
    public static boolean isIndexedParent(ViewParent parent) {
        if (parent instanceof AdapterView) {
            return true;
        }
        // Matched by substring, so any class whose name contains RecyclerView or ViewPager counts,
        // in whatever package.
        String name = parent == null ? "" : parent.getClass().getName();
        return name.contains("RecyclerView") || name.contains("ViewPager");
    }

    public static View getParentView(View view) {
        ViewParent parent = view.getParent();
        return parent instanceof View ? (View) parent : null;
    }

    /** The first ancestor within maxLevels that passes the filter, or null. */
    public static View findAncestor(View view, int maxLevels, Filter filter) {
        View ancestor = getParentView(view);
        // The parent is level 0; e.g. maxLevels 2 checks parent and grandparent only, and 0 or
        // less checks none.
        for (int level = 0; ancestor != null && level < maxLevels; level++) {
            if (filter.apply(ancestor)) {
                return ancestor;
            }
            ancestor = getParentView(ancestor);
        }
        return null;
    }

    public static boolean isTextView(View view) {
        return view instanceof TextView;
    }

    /** A text view's text, else null. */
    public static String getTextContent(View view) {
        if (!(view instanceof TextView)) {
            return null;
        }
        CharSequence text = ((TextView) view).getText();
        return text == null ? null : text.toString();
    }

    public static boolean isDisplayed(View view) {
        // Checks this view alone, not its ancestors; alpha 0 counts as hidden.
        return view.getVisibility() == View.VISIBLE && view.getAlpha() > 0f;
    }

    public static boolean isVisibleOnScreen(View view) {
        // isShown covers the ancestors' visibility; the rect test also asks for some part on
        // screen.
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    public static boolean isWithinBounds(View view, Rect bounds) {
        return bounds != null && Rect.intersects(getScreenRect(view), bounds);
    }

    /** Whether a pending mask rect covers the view. */
    public static boolean isMasked(View view, Collection maskRects) {
        if (maskRects == null || maskRects.isEmpty()) {
            return false;
        }
        Rect rect = getScreenRect(view);
        for (Object mask : maskRects) {
            // A mask must contain the whole view; a partial overlap does not count.
            if (mask instanceof Rect && ((Rect) mask).contains(rect)) {
                return true;
            }
        }
        return false;
    }

    /** Clickable, or with click listeners. */
    public static boolean isClickableView(View view) {
        return view.isClickable() || view.hasOnClickListeners();
    }

    /** Looks clickable without being one of the standard widgets. */
    public static boolean isCustomClickable(View view) {
        // Every TextView is left out, buttons included, since Button extends TextView.
        return view.isClickable() && !(view instanceof TextView);
    }

    public static boolean isScrollable(View view) {
        return view.canScrollVertically(1) || view.canScrollVertically(-1)
                || view.canScrollHorizontally(1) || view.canScrollHorizontally(-1);
    }

    /** A list or scroll container. */
    public static boolean isTrackableGroup(ViewGroup group) {
        if (group instanceof AbsListView || group instanceof ScrollView || group instanceof HorizontalScrollView) {
            return true;
        }
        String name = group.getClass().getName();
        // The substring match also takes in NestedScrollView and other classes with these words in
        // their names.
        return name.contains("RecyclerView") || name.contains("ScrollView") || name.contains("ViewPager");
    }

    /** True when nothing below the view is clickable, so a deeper clickable child can still win. */
    public static boolean shouldStopTraversal(View view) {
        // A leaf has nothing below it, so the search can stop there.
        if (!(view instanceof ViewGroup)) {
            return true;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Recurses through every descendant; one clickable view anywhere below keeps the walk
            // going.
            if (isClickableView(child) || !shouldStopTraversal(child)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isViewPager(View view) {
        return view != null && view.getClass().getName().contains("ViewPager");
    }

    /** Whether a pager is idle (scroll state 0); true when its state cannot be read. */
    public static boolean isViewPagerSettled(View view) {
        try {
            // Found by reflection, so any pager class with a public getScrollState works without a
            // compile-time dependency.
            Method method = view.getClass().getMethod("getScrollState");
            return ((Number) method.invoke(view)).intValue() == 0;
        } catch (Exception e) {
            // A missing method, a failed call, or a null or non-number result all count as
            // settled.
            return true;
        }
    }

    /** The key a text is looked up under in the masking maps. */
    public static Object textHash(char[] text) {
        // Equal contents give equal keys; different texts can share a hash, so a match does not
        // prove equal text.
        return Integer.valueOf(Arrays.hashCode(text));
    }
}
