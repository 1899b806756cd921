package flow;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import model.CallableElement;
import model.ValueElement;

import org.junit.Test;

public class FlowNeighboursTest {
    /**
     * Copies any Iterable into a list, so results compare with List equality.
     */
    private static <T> List<T> listOf(Iterable<T> items) {
        List<T> list = new java.util.ArrayList<>();
        items.forEach(list::add);
        return list;
    }

    @Test
    public void valueNeighboursAreTheOriginalsOfWhatItOverrides() {
        // A null original makes the element its own original.
        Value original = new Value(null);
        Value overridden = new Value(original);
        Value value = new Value(null, overridden);
        // The neighbours are the originals of the overridden elements, not the overridden elements
        // themselves.
        assertEquals(Collections.singletonList(original), listOf(FlattenFunction.INSTANCE.neighbors(value)));
    }

    @Test(expected = ClassCastException.class)
    public void otherNodesAreRejected() {
        // Only ValueElement nodes are accepted: a String fails the cast.
        FlattenFunction.INSTANCE.neighbors("node");
    }

    @Test
    public void theFlagPicksTheOriginalOrTheElement() {
        Callable parent = new Callable(null);
        Callable original = new Callable(null, parent);
        Callable element = new Callable(original);
        // With true the neighbours come from the original's overridden list, giving parent. With
        // false they come from the element's own list, which is empty.
        assertEquals(Collections.singletonList(parent), listOf(new RecursiveFlattenFunction(true).neighbors(element)));
        assertEquals(Collections.emptyList(), listOf(new RecursiveFlattenFunction(false).neighbors(element)));
    }

    private static final class Value implements ValueElement {
        private final ValueElement original;
        private final List<ValueElement> overridden;

        Value(ValueElement original, ValueElement... overridden) {
            // null stands for "self", which a constructor argument cannot pass as this.
            this.original = original == null ? this : original;
            // Arrays.asList gives a fixed-size list, so overridden cannot grow afterwards.
            this.overridden = Arrays.asList(overridden);
        }

        @Override
        public ValueElement getOriginal() {
            return original;
        }

        @Override
        public Collection<? extends ValueElement> getOverridden() {
            return overridden;
        }
    }

    private static final class Callable implements CallableElement {
        private final CallableElement original;
        private final List<CallableElement> overridden;

        Callable(CallableElement original, CallableElement... overridden) {
            this.original = original == null ? this : original;
            this.overridden = Arrays.asList(overridden);
        }

        @Override
        public CallableElement getOriginal() {
            return original;
        }

        @Override
        public Collection<? extends CallableElement> getOverridden() {
            return overridden;
        }
    }
}
