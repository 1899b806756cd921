package model;

import java.util.Collection;

/**
 * A value (such as a parameter) declared on an element that may override others.
 */
public interface ValueElement {
    ValueElement getOriginal();

    /**
     * FlowConverters replaces each of these with its original when walking.
     */
    Collection<? extends ValueElement> getOverridden();
}
