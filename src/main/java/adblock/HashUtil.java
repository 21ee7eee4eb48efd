/*
 * One step of a 31-based hash fold: adds seed, then multiplies.
 */
package adblock;

public abstract class HashUtil {
    public static int combineHash(String text, int seed, int multiplier) {
        return (text.hashCode() + seed) * multiplier;
    }
}
