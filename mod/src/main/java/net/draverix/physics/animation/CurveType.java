/*
 * Maps t to an eased value: Linear keeps t, and Ease_out gives 1 - (1 - t)², so 0.5 becomes 0.75.
 */
package net.draverix.physics.animation;

public enum CurveType {
    Linear(t -> t),
    Ease_out(t -> 1 - (1 - t) * (1 - t));

    private final Curve curve;

    CurveType(Curve curve) {
        this.curve = curve;
    }

    public Curve getCurve() {
        return curve;
    }

    @FunctionalInterface
    public interface Curve {
        float get(float t);
    }
}
