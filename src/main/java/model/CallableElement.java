package model;

import java.util.Collection;

/**
 * A callable member and the members it overrides.
 */
public interface CallableElement {
    /**
     * FlowConverters treats a null original as having no overridden members.
     */
    CallableElement getOriginal();

    Collection<? extends CallableElement> getOverridden();
}
