/*
 * Records one view as its text, its rectangle, its masking mode and, for text views under a mode
 * with a group, text info transformed by that group. Equality and hashing use only the bounds and
 * the text, so nodes for different views with the same rectangle and text are equal.
 */
package masking;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.event.TextInfo;
import agent.MaskingMode;
import app.agent.Strings;
import views.ViewUtils;

/**
 * Captured view with its bounds, text and masking data.
 */
public class ViewNode {

  public final MaskingMode selector;
  public final Rect bounds;
  public final String text;
  public final TextInfo textInfo;
  /**
   * The view's own hashCode, kept apart from this node's equals and hashCode.
   */
  public final int hash;

  public ViewNode(Rect bounds, String text, MaskingMode selector, TextInfo textInfo, int hash) {
    this.bounds = bounds;
    this.text = text;
    this.selector = selector;
    this.textInfo = textInfo;
    this.hash = hash;
  }

  public static ViewNode create(View view, MaskingMode selector, boolean complete, boolean clipToParent) {
    final String text = ViewUtils.getTextContent(view);
    final Rect bounds;
    // When complete is set, the full screen rectangle is taken; otherwise the bounds may be
    // clipped to the parent when clipToParent is set.
    if (complete) {
      bounds = ViewUtils.getScreenRect(view);
    } else {
      bounds = ViewUtils.getBounds(view, clipToParent);
    }
    TextInfo textInfo = null;
    // The cast to TextView depends on isTextEligible's ViewUtils.isTextView check passing first.
    if (!TextUtils.isEmpty(text) && isTextEligible(selector, view)) {
      textInfo = TextInfo.createTextInfo((TextView) view, text, bounds).withTransformation(selector.getGroup());
    }
    return new ViewNode(bounds, text, selector, textInfo, view.hashCode());
  }

  public static boolean isTextEligible(MaskingMode selector, View view) {
    return selector != null && selector.hasGroup() && ViewUtils.isTextView(view);
  }

  public MaskingMode getSelector() {
    return selector;
  }

  public Rect getBounds() {
    return bounds;
  }

  public String getText() {
    return text;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ViewNode)) {
      return false;
    }
    ViewNode other = (ViewNode) o;
    return bounds.equals(other.bounds) && TextUtils.equals(text, other.text);
  }

  public TextInfo getTextInfo() {
    return textInfo;
  }

  public int getHash() {
    return hash;
  }

  @Override
  public int hashCode() {
    // Built from the same bounds and text that equals compares, so equal nodes get equal hash
    // codes.
    return Strings.builder("").append(bounds).append(text).toString().hashCode();
  }
}
