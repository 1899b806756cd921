/*
 * Shared neighbor provider for GraphWalker that casts each node to ValueElement and asks
 * FlowConverters for its neighbors; any other node type throws ClassCastException.
 */
package flow;

import graph.GraphWalker;
import model.ValueElement;

class FlattenFunction implements GraphWalker.NeighborProvider {
    public static final FlattenFunction INSTANCE = new FlattenFunction();

    public FlattenFunction() {
    }

    @Override
    public Iterable neighbors(Object obj) {
        return FlowConverters.neighborsOf((ValueElement) obj);
    }
}
