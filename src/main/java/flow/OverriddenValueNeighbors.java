package flow;

import graph.GraphWalker;
import model.ValueElement;

/**
 * Neighbor provider that treats each node as a ValueElement and delegates to FlowConverters.
 */
class OverriddenValueNeighbors implements GraphWalker.NeighborProvider {
    public static final OverriddenValueNeighbors INSTANCE = new OverriddenValueNeighbors();

    public OverriddenValueNeighbors() {
    }

    @Override
    public Iterable neighbors(Object obj) {
        // A node of any other type fails here with ClassCastException.
        return FlowConverters.neighborsOf((ValueElement) obj);
    }
}
