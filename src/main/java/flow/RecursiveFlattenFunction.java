package flow;

import graph.GraphWalker;
import model.CallableElement;

/**
 * Neighbor provider over CallableElement nodes, passing the useOriginal flag to FlowConverters.
 */
class RecursiveFlattenFunction implements GraphWalker.NeighborProvider {
    private final boolean useOriginal;

    public RecursiveFlattenFunction(boolean useOriginal) {
        this.useOriginal = useOriginal;
    }

    @Override
    public Iterable neighbors(Object obj) {
        // A node that is not a CallableElement fails with ClassCastException.
        return FlowConverters.overriddenNeighborsOf(this.useOriginal, (CallableElement) obj);
    }
}
