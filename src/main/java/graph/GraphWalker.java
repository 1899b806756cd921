package graph;

/**
 * A walk over a graph given by its neighbour function.
 */
public final class GraphWalker {
    /**
     * Gives the nodes reachable from a node in one step.
     */
    public interface NeighborProvider {
        Iterable neighbors(Object node);
    }
}
