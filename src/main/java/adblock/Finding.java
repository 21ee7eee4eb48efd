/*
 * Pairs an App with an optional known string and the ordered list of AppRisk reasons it was
 * flagged for. Equality and hashing cover all three fields. known may be null and then hashes as
 * 0, while app and why must be non-null.
 */
package adblock;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class Finding {
    public final App app;
    public final String known;
    public final ArrayList why;

    /**
     * Keeps the given list itself, so later changes to it show through why and getReasons.
     */
    public Finding(App app, String known, ArrayList why) {
        this.app = app;
        this.known = known;
        this.why = why;
    }

    /** Takes any list of reasons; they are copied into the ArrayList kept in why. */
    public Finding(App app, String known, List<AppRisk> why) {
        this.app = app;
        this.known = known;
        this.why = new ArrayList<>(why);
    }

    /** The reasons, in the order they were found; the same list as why. */
    public final List<AppRisk> getReasons() {
        // Returns the live list, not a copy; changing it also changes this Finding's equality and
        // hash.
        return why;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof Finding))
            return false;
        Finding that = (Finding) other;
        if (!Intrinsics.areEqual(app, that.app))
            return false;
        if (!Intrinsics.areEqual(known, that.known))
            return false;
        // List equality depends on order, so the same reasons in a different order make two
        // findings unequal.
        if (!why.equals(that.why))
            return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = app.hashCode();
        result = result * 31 + (known == null ? 0 : known.hashCode());
        result = result * 31 + why.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "Finding(app="
            + app
            + ", known="
            + known
            + ", why="
            + why
            + ")";
    }

}
