package masking;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import plugin.PluginView;
import app.locale.CollectionUtils;
import views.ViewUtils;

/**
 * Base class for generating an identifying path from an Object hierarchy.
 */
public abstract class PathTracker {

  /**
   * Upper bounds for 1 to 10 decimal digits, used by digitCount; the last entry covers every
   * remaining int.
   */
  public static final int[] digitLimits = new int[] {9, 99, 999, 9999, 99999, 999999, 9999999, 99999999, 999999999, Integer.MAX_VALUE};
  public final StringBuilder path;
  /**
   * Stack view paths tracking implementation
   */
  public final ArrayDeque pathStack;
  public final boolean reverseOrder;
  public final boolean optimizeByAnchors;
  public final boolean managePath;

  public int minimumAnchors = 1;
  public List<String> anchorPriority = Arrays.asList("id", "hint", "content_description", "class_name");

  /**
   * Internal constructor for default implementation
   */
  public PathTracker(final boolean managePath, final boolean reverseOrder, final boolean optimizeByAnchors, SelectorSettings settings) {
    pathStack = new ArrayDeque<>();
    path = new StringBuilder(4000);

    // A managed path is appended at push time, so it only stays in order when parents are pushed
    // before children.
    if (managePath && !reverseOrder) {
      throw new IllegalArgumentException("Paths management is not supported if insertion is done from child view");
    }
    if (settings != null) {
      minimumAnchors = settings.getMinimumAnchors();
      anchorPriority = settings.getAnchorPriority();
    }
    if (optimizeByAnchors && minimumAnchors < 1) {
      throw new IllegalArgumentException("minimum Anchors In Path must be >= 1");
    }
    if (optimizeByAnchors && CollectionUtils.isNullOrEmpty(anchorPriority)) {
      throw new IllegalArgumentException("anchor priority list must contain at least 1 anchor");
    }

    // Skipping nodes needs the whole stack at build time, which an incrementally managed path does
    // not provide.
    if (optimizeByAnchors && managePath) {
      throw new IllegalArgumentException("optimize By Anchors available only when not managing path while insertion");
    }

    this.managePath = managePath;
    this.optimizeByAnchors = optimizeByAnchors;
    this.reverseOrder = reverseOrder;
  }

  /**
   * Returns a View path tracker that optimizes by anchors, for insertion from parent views, using default selector settings.
   *
   * @return default node pathTracker implementation
   */
  public static PathTracker createDefault() {
    return new ViewPathTracker(false, true, true, null);
  }

  /**
   * Returns a View path tracker that uses identifying anchors to compress the view hierarchy path, for insertion from child views.
   *
   * @return anchored node pathTracker implementation
   */
  public static PathTracker createAnchored(SelectorSettings settings) {
    return new ViewPathTracker(false, false, true, settings);
  }

  /**
   * Returns a View path tracker that uses identifying anchors to compress the view hierarchy path, for insertion from parent views.
   *
   * @return anchored node pathTracker implementation
   */
  public static PathTracker createAnchoredReversed(SelectorSettings settings) {
    return new ViewPathTracker(false, true, true, settings);
  }

  /**
   * Build a path of nodes scanning the tracked stack in the order given by the insertion direction. When optimizing by anchors and the path has
   * enough anchors, class name nodes without an indexed parent are skipped and indexes are left out of anchor nodes.
   *
   * @return the built path
   * @see PathTracker#minimumAnchors
   * @see PathTracker#anchorPriority
   */
  public String buildPath() {
    // With a managed path, the buffer already holds the full path, so the stack is not scanned
    // again.
    if (managePath && path.length() > 0) {
      //path is maintained while inserting, only the trailing separator is dropped
      if (endsWithSeparator()) {
        path.setLength(path.length() - 1);
      }
    } else {
      //skipping nodes only applies when optimizing by anchors
      final boolean validAnchorsInPath = hasMinimumAnchors();
      path.setLength(0);
      final Iterator iterator = reverseOrder ? pathStack.descendingIterator() : pathStack.iterator();
      while (iterator.hasNext()) {
        final PathNode node = (PathNode) iterator.next();
        // Once enough anchors exist, a class name node whose parent is not indexed adds nothing
        // and is dropped, but the last node in iteration order is always kept.
        if (optimizeByAnchors && validAnchorsInPath && iterator.hasNext() && "class_name".equalsIgnoreCase(node.getKey()) && !node.hasParentNode()) {
          continue;
        }
        path.append(node.getAnchor());

        // Anchor nodes under a non-indexed parent are identified by their anchor alone, so the
        // index is omitted; class name nodes always keep it.
        if (!optimizeByAnchors || !validAnchorsInPath || "class_name".equalsIgnoreCase(node.getKey()) || node.hasParentNode()) {
          path.append("[").append(node.getIndex()).append("]");
        }

        if (iterator.hasNext()) {
          path.append(">");
        }
      }
    }
    return path.toString();
  }

  /**
   * Gets view class name.
   *
   * @param view the view
   *
   * @return the view class name
   */
  public abstract String getClassName(Object view);

  /**
   * Gets view content description.
   *
   * @param object the view
   *
   * @return the view content description
   */
  public abstract String getContentDescription(Object object);

  public final String getValueForKey(String key, Object object) {
    if (TextUtils.isEmpty(key) || object == null) {
      return null;
    }
    // Keys are matched case-insensitively; an unknown key yields null, so createNode moves on to
    // the next priority.
    switch (key.toLowerCase()) {
      case "id":
        return getId(object);
      case "class_name":
        return getClassName(object);
      case "content_description":
        return getContentDescription(object);
      case "hint":
        return getHint(object);
      default:
        return null;
    }
  }

  /**
   * Gets view hint.
   *
   * @param object the view
   *
   * @return the view hint
   */
  public abstract String getHint(Object object);

  /**
   * Gets view id.
   *
   * @param object the view
   *
   * @return the view id
   */
  public abstract String getId(Object object);

  /**
   * Gets view index.
   *
   * @param object the view
   *
   * @return the view index
   */
  public abstract int getIndex(Object object);

  /**
   * Has parent view boolean.
   *
   * @param object the view
   *
   * @return the boolean
   */
  public abstract boolean hasParentNode(Object object);

  public final PathNode createNode(Object object) {
    String key = null;
    String anchor = null;
    // Takes the first key in priority order whose value is non-empty. If none is found, the last
    // key tried is kept with a possibly null anchor.
    for (String curKey : anchorPriority) {
      key = curKey;
      anchor = getValueForKey(curKey, object);
      if (!TextUtils.isEmpty(anchor)) {
        break;
      }
    }
    return new PathNode(anchor, key, getIndex(object), hasParentNode(object));
  }

  public final boolean hasMinimumAnchors() {
    int anchorCount = 0;
    if (optimizeByAnchors && !pathStack.isEmpty()) {
      // Runs opposite to buildPath so that the first element visited is the target node, which is
      // skipped.
      final Iterator iterator = reverseOrder ? pathStack.iterator() : pathStack.descendingIterator();
      // the target node itself is not counted
      iterator.next();
      while (iterator.hasNext()) {
        final PathNode node = (PathNode) iterator.next();
        if (!"class_name".equalsIgnoreCase(node.getKey())) {
          anchorCount++;
        }
      }
      // Only nodes keyed by something other than class name count as anchors.
      return anchorCount >= minimumAnchors;
    }
    return false;
  }

  public final boolean endsWithSeparator() {
    return path.length() > 0 && '>' == path.charAt(path.length() - 1);
  }

  public static String emptyIfNull(String from) {
    return from == null ? "" : from;
  }

  /**
   * Pop previous tracker item.
   *
   * @return the removed node, or null if the stack is empty
   */
  public PathNode popNode() {
    if (!pathStack.isEmpty()) {
      PathNode node = (PathNode) pathStack.pop();
      if (managePath) {
        // Assumes the popped node is the last one appended to path, so pushes and pops must stay
        // strictly paired.
        String pathFragment = emptyIfNull(node.getAnchor());
        int index = node.getIndex();
        // Rebuilds the length of the fragment written by pushNode, "anchor[index]>", so it can be
        // cut from the end; e.g. "id[12]>" is 2 + 1 + 2 + 1 + 1 = 7.
        int relativePathCount = pathFragment.length() + 1; // plus opening bracket
        relativePathCount += digitCount(index) + 1; //nr of digits plus closing bracket
        if (endsWithSeparator()) {
          relativePathCount++;
        }
        path.setLength(path.length() - relativePathCount);
      }
      return node;
    }
    return null;
  }

  /**
   * Counts decimal digits of a non-negative index by finding the first limit it does not exceed,
   * e.g. 7 gives 1, 42 gives 2, 1000 gives 4. Negative numbers give 1.
   */
  public static int digitCount(int number) {
    int count = 0;
    for (int limit : digitLimits) {
      count++;
      if (number <= limit) {
        break;
      }
    }
    return count;
  }

  /**
   * Reset Path tracker to its original state.
   */
  public void reset() {
    path.setLength(0);
    pathStack.clear();
  }

  /**
   * Append info regarding a Object to path builder and pushes node into parent tracker stack.
   */
  public void pushNode(Object object) {
    if (object != null) {
      final PathNode node = createNode(object);
      // Null objects are ignored and leave both the stack and the path unchanged.
      pathStack.push(node);
      if (managePath) {
        // Inserts a separator only when the path has content that does not already end with one,
        // so separators never double.
        if (path.length() > 0 && !endsWithSeparator()) {
          path.append(">");
        }
        path.append(emptyIfNull(node.getAnchor())).append("[").append(node.getIndex()).append("]").append(">");
      }
    }
  }

  public static class ViewPathTracker extends PathTracker {

    public ViewPathTracker(boolean managePath, boolean reverseOrder, boolean optimizeByAnchors, SelectorSettings settings) {
      super(managePath, reverseOrder, optimizeByAnchors, settings);
    }

    @Override
    public String getClassName(Object view) {
      return getViewClassName((View) view);
    }

    @Override
    public String getContentDescription(Object object) {
      return getViewContentDescription((View) object);
    }

    @Override
    public String getHint(Object object) {
      return getViewHint((View) object);
    }

    @Override
    public String getId(Object object) {
      return getViewId((View) object);
    }

    @Override
    public int getIndex(Object object) {
      return getViewIndex((View) object);
    }

    @Override
    public boolean hasParentNode(Object object) {
      return hasViewParent((View) object);
    }

    public String getViewClassName(View view) {
      return view instanceof PluginView ? ((PluginView) view).getPluginViewName() : view.getClass().getSimpleName();
    }

    public String getViewContentDescription(View view) {
      CharSequence charSequence = view.getContentDescription();
      return !TextUtils.isEmpty(charSequence) ? charSequence.toString() : null;
    }

    public String getViewHint(View view) {
      if (view instanceof TextView) {
        final CharSequence hint = ((TextView) view).getHint();
        return !TextUtils.isEmpty(hint) ? hint.toString() : null;
      }
      return null;
    }

    public String getViewId(View view) {
      return ViewUtils.getViewIdResourceName(view);
    }

    public int getViewIndex(View view) {
      return ViewUtils.getIndexInParent(view, view.getParent());
    }

    public boolean hasViewParent(View view) {
      return ViewUtils.isIndexedParent(view.getParent());
    }
  }
}
