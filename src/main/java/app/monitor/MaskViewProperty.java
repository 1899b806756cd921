/*
 * Holds one set of view attributes and matches it against another set for masking. The "negative"
 * flag marks which side of a comparison acts as the pattern. Text-like fields on the negative side
 * are searched for inside the other side's values, and its selector must be a prefix of the
 * other's. equals() compares exact field values when both sides are negative, and otherwise
 * delegates to matchesProperties(). matchesProperties() picks a matching strategy from the
 * placeholder and selectorOnly flags that the full constructor precomputes. The sentinel values -1
 * for viewId and 0 for hash mean "unset" and never match anything.
 */
package app.monitor;

import android.text.TextUtils;

import agent.MaskingMode;
import app.locale.CollectionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MaskViewProperty {
    public boolean negative;
    public Integer viewId;
    public String tagName;
    public String className;
    public String accessibilityLabel;
    public String text;
    public String hint;
    public String viewIdResourceName;
    public String title;
    public String selector;
    public List<String> selectorParts;
    public String tag;
    /**
     * May be null when the full constructor receives null. reset() and addTag() check for that
     * case.
     */
    public Set<String> tags;
    public int hash;
    public MaskingMode visibilityFlags;

    public boolean empty;
    /**
     * Set by the full constructor through computePlaceholder().
     */
    public boolean placeholder;
    /**
     * Computed only when the object is not a placeholder and has a non-empty tag set; otherwise it
     * stays false.
     */
    public boolean selectorOnly;

    public MaskViewProperty() {
        this.negative = false;
        this.tags = new HashSet<>();
        reset();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public final boolean matchesViewIdResourceName(MaskViewProperty other) {
        return containsCaseInsensitive(viewIdResourceName, other.getViewIdResourceName(),
                other.isNegative());
    }

    public final boolean matchesSelectorPattern(MaskViewProperty other) {
        // When neither side has selector parts, this check imposes no constraint.
        if (CollectionUtils.isNullOrEmpty(selectorParts) && CollectionUtils.isNullOrEmpty(other.selectorParts)) {
            return true;
        }

        boolean fromNegative = this.negative;
        // The parts come from this object if it is negative and otherwise from other. The pattern
        // is other's selector when this object is negative, and this object's own selector
        // otherwise.
        return matchesPatternParts(!fromNegative ? selector : other.selector,
                fromNegative ? selectorParts : other.selectorParts);
    }

    public String getSelector() {
        return selector;
    }

    public final boolean matchesTagsWithNegation(MaskViewProperty other) {
        // The two tag sets are compared for equality in both cases; the negative flag only decides
        // which set's equals() is invoked.
        return (this.negative ? this.tags : other.tags)
                .equals(!this.negative ? this.tags : other.tags);
    }

    public String getTag() {
        return tag;
    }

    public final boolean matchesTags(MaskViewProperty other) {
        // Two empty or null tag sets count as matching, so tags only restrict the match when at
        // least one side has some.
        if (CollectionUtils.isNullOrEmpty(tags) && CollectionUtils.isNullOrEmpty(other.tags)) {
            return true;
        }

        boolean fromNegative = this.negative;
        return (fromNegative ? this.tags : other.tags)
                .equals(!fromNegative ? this.tags : other.tags);
    }

    public String getText() {
        return text;
    }

    public final boolean matchesSelectorPrefix(MaskViewProperty other) {
        if (TextUtils.isEmpty(selector) || TextUtils.isEmpty(other.selector)) {
            return false;
        }

        // For example, a negative other with selector "root>list" matches this selector
        // "root>list>item". With the roles swapped, the check requires other's selector to start
        // with this one.
        if (other.negative) {
            return selector.startsWith(other.getSelector());
        } else if (other.selector.length() >= selector.length()) {
            return other.selector.startsWith(selector);
        }
        return false;
    }

    public String getTitle() {
        return title;
    }

    public final boolean matchesTagIgnoreCase(MaskViewProperty other) {
        // An empty tag on this side never matches. The comparison ignores case.
        return !TextUtils.isEmpty(tag) && tag.equalsIgnoreCase(other.getTag());
    }

    public MaskingMode getVisibilityFlags() {
        return visibilityFlags;
    }

    public final boolean matchesText(MaskViewProperty other) {
        return containsCaseInsensitive(text, other.getText(), other.isNegative());
    }

    public final boolean hasAnyProperty() {
        // A viewId of -1 and a hash of 0 count as unset. The selectorParts list counts only when
        // it is non-empty.
        return !TextUtils.isEmpty(className)
                || !CollectionUtils.isNullOrEmpty(selectorParts)
                || this.viewId != -1
                || !TextUtils.isEmpty(tagName)
                || hash != 0
                || !TextUtils.isEmpty(accessibilityLabel)
                || !TextUtils.isEmpty(tag)
                || !TextUtils.isEmpty(selector)
                || !TextUtils.isEmpty(text)
                || !TextUtils.isEmpty(hint)
                || !TextUtils.isEmpty(viewIdResourceName)
                || !TextUtils.isEmpty(title);
    }

    public final boolean matchesTitle(MaskViewProperty other) {
        return containsCaseInsensitive(title, other.getTitle(), other.isNegative());
    }

    public boolean isEmpty() {
        return empty;
    }

    /**
     * Checks that every part appears in the selector string in order. Each search starts after the
     * end of the previous match, and there is no boundary check. For example, value
     * "root>list>item" with parts ["list","item"] finds "list" at 5, then searches from 9 and
     * finds "item" at 10, which gives true. An empty parts list returns false.
     */
    public final boolean matchesOrderedSelectorParts(MaskViewProperty other) {
        int last_i = 0;
        int offset = 0;
        // The parts come from this object when it is negative. The string being searched comes
        // from this object when it is not negative.
        List<String> parts = this.negative ? this.selectorParts : other.selectorParts;
        String value = !this.negative ? this.selector : other.selector;
        for (int i = 0; i < parts.size(); i++) {
            String part = parts.get(i);
            // On the first pass last_i and offset are both 0, so the search starts at the
            // beginning of the string.
            last_i = value.indexOf(part, last_i + offset);
            if (last_i == -1) {
                return false;
            }

            if (i == parts.size() - 1) {
                return true;
            }
            offset = part.length();
        }
        return false;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    /**
     * Returns true when either side is a placeholder and at least one side has a non-empty
     * selector string.
     */
    public final boolean bothHaveSelectors(MaskViewProperty vp) {
        return (this.isPlaceholder() || vp.isPlaceholder()) && (
                !TextUtils.isEmpty(this.getSelector()) || !TextUtils.isEmpty(vp.getSelector())
        );
    }

    public final boolean equalsAllFields(MaskViewProperty o) {
        // Unlike equals() for mixed sides, this is exact comparison. Tags are compared as
        // unordered collections, while selectorParts must match in order.
        return (
                this.viewId.equals(o.viewId) || this.matchesViewId(o)) &&
                this.hash == o.hash &&
                TextUtils.equals(this.accessibilityLabel, o.accessibilityLabel) &&
                TextUtils.equals(this.selector, o.selector) &&
                TextUtils.equals(this.className, o.className) &&
                TextUtils.equals(this.tag, o.tag) &&
                TextUtils.equals(this.hint, o.hint) &&
                TextUtils.equals(this.text, o.text) &&
                TextUtils.equals(this.viewIdResourceName, o.viewIdResourceName) &&
                TextUtils.equals(this.title, o.title) &&
                CollectionUtils.isEqualCollection(this.tags, o.tags) &&
                CollectionUtils.isEqualOrdered(this.selectorParts, o.selectorParts);
    }

    public final boolean computePlaceholder() {
        // A placeholder is a negative property whose only set attribute is a non-empty
        // selectorParts list.
        return negative && !CollectionUtils.isNullOrEmpty(selectorParts) && (
                viewId == -1 &&
                        CollectionUtils.isNullOrEmpty(tags) &&
                        (TextUtils.isEmpty(tagName)) &&
                        hash == 0 &&
                        (TextUtils.isEmpty(accessibilityLabel)) &&
                        (TextUtils.isEmpty(selector)) &&
                        (TextUtils.isEmpty(className)) &&
                        (TextUtils.isEmpty(tag)) &&
                        (TextUtils.isEmpty(text)) &&
                        (TextUtils.isEmpty(hint)) &&
                        (TextUtils.isEmpty(viewIdResourceName)) &&
                        (TextUtils.isEmpty(title)));
    }

    public final boolean computeSelectorOnly() {
        // The selectorOnly case is a negative property with no selectorParts whose only set
        // attribute is a non-empty tag set.
        return negative && CollectionUtils.isNullOrEmpty(selectorParts) && !CollectionUtils.isNullOrEmpty(tags) && (
                viewId == -1 &&
                        (TextUtils.isEmpty(tagName)) &&
                        hash == 0 &&
                        (TextUtils.isEmpty(accessibilityLabel)) &&
                        (TextUtils.isEmpty(selector)) &&
                        (TextUtils.isEmpty(className)) &&
                        (TextUtils.isEmpty(tag)) &&
                        (TextUtils.isEmpty(text)) &&
                        (TextUtils.isEmpty(hint)) &&
                        (TextUtils.isEmpty(viewIdResourceName)) &&
                        (TextUtils.isEmpty(title)));
    }

    public boolean isNegative() {
        return negative;
    }

    /**
     * Restores the sentinel values that the matchers treat as unset. The tag set is cleared in
     * place instead of being replaced.
     */
    public void reset() {
        this.viewId = -1;
        this.tagName = null;
        // The default masking mode comes from the shared value in MaskingManager.
        this.visibilityFlags = MaskingManager.maskViewFlags;
        this.hash = 0;
        this.accessibilityLabel = null;
        this.negative = false;
        this.selector = "";
        if (this.tags != null) {
            this.tags.clear();
        }
        this.text = null;
        this.hint = null;
        this.viewIdResourceName = null;
        this.title = null;
        this.empty = false;
    }

    public String getClassName() {
        return className;
    }

    public void setHash(int hash) {
        this.hash = hash;
    }

    public void setAccessibilityLabel(CharSequence accessibilityLabel) {
        this.accessibilityLabel = accessibilityLabel == null ? null : accessibilityLabel.toString();
    }

    public void setViewId(Integer viewId) {
        this.viewId = viewId;
    }

    public void addTag(String tag) {
        if (this.tags != null) {
            this.tags.add(tag);
        }
    }

    /**
     * Either value being empty gives false. For example, v="Pay now" and other="pay" with
     * negative=true compare "pay now" contains "pay", which is true. With negative=false the check
     * becomes "pay" contains "pay now", which is false.
     */
    public final boolean containsCaseInsensitive(String v, String other, boolean negative) {
        if (TextUtils.isEmpty(v) || TextUtils.isEmpty(other)) {
            return false;
        }

        return negative ? v.toLowerCase().contains(other.toLowerCase()) :
                other.toLowerCase().contains(v.toLowerCase());
    }

    /**
     * Requires each part to occur in the pattern in order, and each occurrence to be followed by
     * the end of the string, '>' or '['. For example, pattern "a>b[c]" with parts ["a","b"] finds
     * "a" at 0 followed by '>', then "b" at 2 followed by '[', which gives true. Parts ["a","c"]
     * fail because "c" is followed by ']'. An empty pattern or an empty part list returns true.
     */
    public final boolean matchesPatternParts(String pattern, List<String> parts) {
        if (!TextUtils.isEmpty(pattern) && !CollectionUtils.isNullOrEmpty(parts)) {
            int offset = 0, last = 0;
            for (String part : parts) {
                // Each search starts just past the previous match.
                last = pattern.indexOf(part, last + offset);
                if (last == -1) {
                    return false;
                }

                // A part that ends exactly at the end of the pattern is accepted without reading a
                // following character, which would run past the string.
                if (part.length() + last == pattern.length()) {
                    offset = part.length();
                    continue;
                }
                char c = pattern.charAt(part.length() + last);
                if (c == '>' || c == '[') {
                    offset = part.length();
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Placeholders match only through the ordered selector parts, and selectorOnly properties only
     * through equal tag sets. Any other pair must share at least one attribute, and must also pass
     * both the tag check and the selector-pattern check.
     */
    public final boolean matchesProperties(MaskViewProperty other) {
        if (bothHaveSelectors(other)) {
            return matchesOrderedSelectorParts(other);
        }

        if (this.selectorOnly || other.selectorOnly) {
            return matchesTagsWithNegation(other);
        }
        return (matchesViewId(other)
                || matchesTagName(other)
                || matchesHash(other)
                || matchesAccessibilityLabel(other)
                || matchesSelectorPrefix(other)
                || matchesClassName(other)
                || matchesTagIgnoreCase(other)
                || matchesHint(other)
                || matchesViewIdResourceName(other)
                || matchesText(other)
                || matchesTitle(other))
                && matchesTags(other) && matchesSelectorPattern(other);
    }

    public String getAccessibilityLabel() {
        return accessibilityLabel;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public final boolean matchesClassName(MaskViewProperty other) {
        return !TextUtils.isEmpty(className) && className.equalsIgnoreCase(other.getClassName());
    }

    public int getHash() {
        return hash;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public final boolean matchesAccessibilityLabel(MaskViewProperty other) {
        return !TextUtils.isEmpty(accessibilityLabel) && accessibilityLabel.equalsIgnoreCase(other.getAccessibilityLabel());
    }

    public String getHint() {
        return hint;
    }

    public void setViewIdResourceName(String viewIdResourceName) {
        this.viewIdResourceName = viewIdResourceName;
    }

    /**
     * A hash of 0 is unset and never matches.
     */
    public final boolean matchesHash(MaskViewProperty other) {
        return hash != 0 && hash == other.getHash();
    }

    public Integer getViewId() {
        return viewId;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public final boolean matchesHint(MaskViewProperty other) {
        return containsCaseInsensitive(hint, other.getHint(), other.isNegative());
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * A viewId of -1 is unset and never matches.
     */
    public final boolean matchesViewId(MaskViewProperty other) {
        return viewId != -1 && viewId.equals(other.getViewId());
    }

    public String getViewIdResourceName() {
        return viewIdResourceName;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The requirement for a non-empty value applies to other's tagName here, not to this object's.
     */
    public final boolean matchesTagName(MaskViewProperty other) {
        return !TextUtils.isEmpty(other.tagName) &&
                TextUtils.equals(tagName, other.tagName);
    }

    public List<String> getSelectorParts() {
        return selectorParts;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MaskViewProperty)) {
            return false;
        }

        MaskViewProperty vp = (MaskViewProperty) o;
        // Two negative properties are compared field by field. Any other pair goes through pattern
        // matching, so the result can depend on which side equals() is called on.
        if (this.negative && vp.negative) {
            return equalsAllFields(vp);
        } else {
            return matchesProperties(vp);
        }
    }

    @Override
    public String toString() {
        return String.format("MaskViewProperty [id=%s; accLabel=%s; hash=%d; visibilityFlags=%s; selector=%s; className:%s; tag:%s;]",
                viewId,
                accessibilityLabel,
                hash,
                visibilityFlags,
                selector,
                className,
                tag);
    }

    public MaskViewProperty(int id, String tagName, CharSequence accLabel, String selector, List<String> selectorParts, Set<String> tags,
                     String className, String tag, String text, String hint, String viewIdResourceName, String title,
                     Integer hash,
                     MaskingMode visibilityFlags, boolean negative) {
        this.negative = false;
        this.tags = new HashSet<>();
        this.viewId = id;
        this.tagName = tagName;
        this.selector = selector;
        this.selectorParts = selectorParts;
        this.tags = tags;
        this.className = className;
        this.tag = tag;
        this.visibilityFlags = visibilityFlags;
        this.accessibilityLabel = accLabel != null ? accLabel.toString() : null;
        this.text = text;
        this.hint = hint;
        this.title = title;
        this.viewIdResourceName = viewIdResourceName;
        this.negative = negative;
        // A null hash is stored as 0, which means unset.
        this.hash = hash != null ? hash : 0;
        // The placeholder flag is computed after every field has been assigned, because it reads
        // all of them.
        this.placeholder = this.computePlaceholder();
        if (!this.placeholder && !CollectionUtils.isNullOrEmpty(this.tags)){
            this.selectorOnly = this.computeSelectorOnly();
        }
        empty = hasAnyProperty();
    }
}
