package adblock;

import java.util.HashMap;

/**
 * No equals or hashCode, so instances compare by identity.
 */
public final class DaySnapshot {
    public final HashMap entries;
    public final HashMap labels;
    public final String day;

    public DaySnapshot(HashMap entries, HashMap labels, String day) {
        this.entries = entries;
        this.labels = labels;
        this.day = day;
    }

}
