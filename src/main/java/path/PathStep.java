/*
 * Holds one path-search node with no behaviour. tileIndex is public and mutable, so it can be
 * rewritten in place when the blocks shift.
 */
package path;

/**
 * One step of an actor's walking path, kept in Actor.pathQueue. The cell is packed into one index
 * as column * columns + row of the 3x3 block grid; MapSyncThread rewrites it when blocks shift.
 * cost and estimate are the path finder's distance so far and its remaining guess.
 */
public final class PathStep {
    public int tileIndex;
    public int cost;
    public int estimate;

    public PathStep(int tileIndex, int cost, int estimate) {
        this.tileIndex = tileIndex;
        this.cost = cost;
        this.estimate = estimate;
    }
}
