/*
 * Records that a tracker was seen on a site at a given time, with a flag for beforeTouch, and
 * renders itself as one tab-separated line. host is set from site in the only constructor, so the
 * two always hold the same string. Equality and hashing cover at, site, tracker and beforeTouch
 * but leave out host, which adds nothing because it matches site.
 */
package adblock;

import kotlin.jvm.internal.Intrinsics;

public final class Seen {
    public final String at;
    public final String site;
    public final String tracker;
    public final boolean beforeTouch;
    /** The site again, under the name the witness record groups by. */
    public final String host;
    public Seen(String at, String site, String tracker, boolean beforeTouch) {
        this.at = at;
        this.site = site;
        this.host = site;
        this.tracker = tracker;
        this.beforeTouch = beforeTouch;
    }

    /** Tab-separated line: at, site, tracker, and 1 or 0 for beforeTouch. */
    public final String toLine() {
        // For example, at "t", site "a", tracker "b" and beforeTouch true give t, a, b and 1
        // joined by tabs. No escaping is done, so a tab inside a value adds a column.
        return at
            + "\t"
            + site
            + "\t"
            + tracker
            + "\t"
            + (beforeTouch ? 1 : 0);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof Seen))
            return false;
        Seen that = (Seen) other;
        if (!Intrinsics.areEqual(at, that.at))
            return false;
        if (!Intrinsics.areEqual(site, that.site))
            return false;
        if (!Intrinsics.areEqual(tracker, that.tracker))
            return false;
        if (beforeTouch != that.beforeTouch)
            return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // at, site and tracker must all be non-null here, though equals accepts nulls.
        int result = at.hashCode();
        result = result * 31 + site.hashCode();
        result = result * 31 + tracker.hashCode();
        result = result * 31 + Boolean.hashCode(beforeTouch);
        return result;
    }

    @Override
    public final String toString() {
        return "Seen(at="
            + at
            + ", site="
            + site
            + ", tracker="
            + tracker
            + ", beforeTouch="
            + beforeTouch
            + ")";
    }

}
