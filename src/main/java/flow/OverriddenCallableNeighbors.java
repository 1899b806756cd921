package flow;

import graph.GraphWalker;
import model.CallableElement;

/**
 * Neighbor provider over CallableElement nodes, passing the recursive flag to FlowConverters.
 */
class RecursiveFlattenFunction implements GraphWalker.NeighborProvider {
    private final boolean recursive;

    public RecursiveFlattenFunction(boolean recursive) {
        this.recursive = recursive;
    }

    @Override
    public Iterable flatten(Object obj) {
        // A node that is not a CallableElement fails with ClassCastException.
        return FlowConverters.overriddenNeighborsOf(this.recursive, (CallableElement) obj);
    }
}
