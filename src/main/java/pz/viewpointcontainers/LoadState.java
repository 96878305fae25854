/*
 * Classifies a container's fill into three ordered states without touching game types.
 */
package pz.viewpointcontainers;

/** PZ-free state ladder: EMPTY=no items, FEW <=50%, MANY >50%. */
public final class LoadState {
    public static final int EMPTY = 0;
    public static final int FEW = 1;
    public static final int MANY = 2;

    public static int classify(boolean empty, double contents, double capacity) {
        if (empty) return EMPTY;
        if (!Double.isFinite(capacity) || capacity <= 0.0
                || !Double.isFinite(contents)) return FEW;
        // Strictly above half is MANY: 30 of 50 gives 30 > 25, MANY; 25 of 50 stays FEW.
        return contents > capacity * 0.5 ? MANY : FEW;
    }

    private LoadState() {}
}
