package adblock;

public abstract class Easing {

    static {
        Math.sqrt(5.0);
    }

    /** Clamps x to [0, 1] and applies the smoothstep curve 3t² − 2t³. */
    public static final double smoothstep(double x) {
        // Out-of-range input clamps: smoothstep(−3) = 0, smoothstep(2) = 1, and smoothstep(0.25) ≈
        // 0.156.
        double t = x < 0.0 ? 0.0 : x > 1.0 ? 1.0 : x;
        return t * t * (3.0 - 2.0 * t);
    }
}
