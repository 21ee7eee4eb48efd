/*
 * Precomputes one sine period in 2048 steps for index lookups, and wraps a phase into [0, 2π) in
 * microseconds; time 10 at speed −0.40 gives −4,000,000, which floorMod takes to 2,283,185, so
 * 2.283185.
 */
package adblock;

public abstract class SineTable {
    public static final float[] sine;
    static {
        int n = 2048;
        float[] table = new float[n];
        int i = 0;
        while (i < n) {
            table[i] = (float) Math.sin((i * 2.0 * Math.PI) / n);
            i++;
        }
        sine = table;
    }

    public static final float wrapPhase(double time, double speed) {
        // Phase time * speed wrapped into [0, 2π), kept at microsecond resolution.
        long microseconds = (long) (time * speed * 1_000_000d);
        return Math.floorMod(microseconds, 6_283_185L) / 1_000_000f;
    }
}
