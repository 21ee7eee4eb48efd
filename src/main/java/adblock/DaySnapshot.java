/*
 * Holds two string-to-string maps, entries and labels, for the day named by day.
 */
package adblock;

import java.util.HashMap;

public final class DaySnapshot {
    public final HashMap<String, String> entries;
    public final HashMap<String, String> labels;
    public final String day;

    public DaySnapshot(HashMap entries, HashMap labels, String day) {
        this.entries = entries;
        this.labels = labels;
        this.day = day;
    }

}
