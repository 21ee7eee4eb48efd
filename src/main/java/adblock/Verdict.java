package adblock;

/**
 * Five named outcomes; ordinal() follows declaration order, starting at 0.
 */
public enum Verdict {
    HONOURS,
    DECLINES,
    UNCLEAR,
    NOTHING,
    UNREACHED;
}
