package flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import model.CallableElement;
import model.ValueElement;

/**
 * Neighbour lists for walks up the override graph.
 */
final class FlowConverters {
    private FlowConverters() {
    }

    /**
     * The originals of the values that this value overrides.
     */
    static Iterable<ValueElement> neighborsOf(ValueElement value) {
        List<ValueElement> originals = new ArrayList<>();
        for (ValueElement overridden : value.getOverridden()) {
            // The result is not deduplicated. Two overridden values that share an original add it
            // twice.
            originals.add(overridden.getOriginal());
        }
        return originals;
    }

    /**
     * What the element overrides, taken from its original when the flag is set; none without one.
     */
    static Iterable<? extends CallableElement> overriddenNeighborsOf(boolean useOriginal, CallableElement callable) {
        CallableElement element = useOriginal ? callable.getOriginal() : callable;
        // A null element gives an empty list, never null.
        return element == null ? Collections.<CallableElement>emptyList() : element.getOverridden();
    }
}
