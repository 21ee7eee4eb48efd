package adblock;

/** One rule: its number, the feature it applies, a path and whether it is active. */
public final class ShieldRule {
    public final int index;
    public final ShieldFeature feature;
    public final String path;
    public final boolean active;

    public ShieldRule(int index, ShieldFeature feature, String path, boolean active) {
        this.index = index;
        this.feature = feature;
        this.path = path;
        this.active = active;
    }

    // Bit 4 of defaultMask replaces the path with an empty one; active is always false.
    public ShieldRule(int index, ShieldFeature feature, String path, int defaultMask) {
        // Any mask with the value 4 set, such as 5 or 12, empties the path; other bits are ignored
        // here.
        this(index, feature, (defaultMask & 4) != 0 ? "" : path, false);
    }

    /** A rule with a path that is not localized (DoorCatalog's PAGE and SITE entries). */
    public ShieldRule(int index, ShieldFeature feature, String path) {
        this(index, feature, path, 8);
    }

    /** A rule that opens a feature of the app itself, so it has no path. */
    public ShieldRule(int index, ShieldFeature feature) {
        this(index, feature, "", 12);
    }
}
