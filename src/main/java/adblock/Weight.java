/*
 * Declares three weight levels, ordered CLEAR, SOME, HEAVY.
 */
package adblock;

public enum Weight {
    CLEAR,
    SOME,
    HEAVY
}
