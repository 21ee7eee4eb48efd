/*
 * Holds one refusal-log line as five final fields, with equality, hashing and a text form over all
 * five; a default mask lets callers leave the later fields at their defaults.
 */
package adblock;

/** One parsed line of the refusal log. */
public final class LogEntry {
    public final String at;
    public final long refused;
    public final String site;
    public final String tracker;
    public final boolean beforeTouch;

    /**
     * Each set bit of i replaces one argument with its default: 2 sets refused to 0, 4 sets site
     * to null, 8 sets tracker to null, 16 sets beforeTouch to false. For example i = 6 zeroes
     * refused and drops site but keeps tracker and beforeTouch. No bit touches at.
     */
    public LogEntry(String str, long j, String str2, String str3, boolean z, int i) {
        if ((i & 2) != 0) {
            j = 0;
        }
        if ((i & 4) != 0) {
            str2 = null;
        }
        if ((i & 8) != 0) {
            str3 = null;
        }
        if ((i & 16) != 0) {
            z = false;
        }
        // at is the only required field: a null here throws before any field is set.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "at");
        this.at = str;
        this.refused = j;
        this.site = str2;
        this.tracker = str3;
        this.beforeTouch = z;
    }

    /** All five fields given, none replaced by a default. */
    public LogEntry(String at, long refused, String site, String tracker, boolean beforeTouch) {
        this(at, refused, site, tracker, beforeTouch, 0);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LogEntry)) {
            return false;
        }
        LogEntry logEntry = (LogEntry) obj;
        return kotlin.jvm.internal.Intrinsics.areEqual(this.at, logEntry.at) && this.refused == logEntry.refused && kotlin.jvm.internal.Intrinsics.areEqual(this.site, logEntry.site) && kotlin.jvm.internal.Intrinsics.areEqual(this.tracker, logEntry.tracker) && this.beforeTouch == logEntry.beforeTouch;
    }

    /**
     * A 31-multiplier chain over all five fields in declaration order, with a null site or tracker
     * counting as 0, matching what equals compares.
     */
    public int hashCode() {
        int hashCode = this.at.hashCode() * 31;
        Long valueOf = Long.valueOf(this.refused);
        int hashCode2 = (valueOf.hashCode() + hashCode) * 31;
        String str = this.site;
        int hashCode3 = (hashCode2 + (str == null ? 0 : str.hashCode())) * 31;
        String str2 = this.tracker;
        int i = 0;
        if (str2 != null) {
            i = str2.hashCode();
        }
        return Boolean.hashCode(this.beforeTouch) + ((hashCode3 + i) * 31);
    }

    /**
     * The text form is labelled Line, not LogEntry.
     */
    public String toString() {
        return "Line(at=" + this.at + ", refused=" + this.refused + ", site=" + this.site + ", tracker=" + this.tracker + ", beforeTouch=" + this.beforeTouch + ')';
    }
}
