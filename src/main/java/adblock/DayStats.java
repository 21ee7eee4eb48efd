/*
 * Holds one day's label with its total and threat counts, as an immutable value with field-based
 * equality.
 */
package adblock;

public final class DayStats {
    public final String day;
    public final long threats;
    public final long total;

    /**
     * Arguments come in the order total, threats, day. A null day is rejected.
     */
    public DayStats(long total, long threats, String day) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(day, "day");
        this.total = total;
        this.threats = threats;
        this.day = day;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DayStats)) {
            return false;
        }
        DayStats dayStats = (DayStats) obj;
        // Two objects are equal only when day, total and threats all match. hashCode mixes the
        // same three fields, and toString prints total under the label all.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.day, dayStats.day) || this.total != dayStats.total || this.threats != dayStats.threats) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(this.threats) + ((Long.hashCode(this.total) + (this.day.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Count(day=" + this.day + ", all=" + this.total + ", threats=" + this.threats + ")";
    }
}
