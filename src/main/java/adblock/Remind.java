/*
 * Prompt pairing a long at value with a what text; equality and hash cover both, and what must be
 * non-null for hashCode.
 */
package adblock;

import kotlin.jvm.internal.Intrinsics;

public final class Remind implements Prompt {
    public final long at;
    public final String what;
    public Remind(long at, String what) {
        this.at = at;
        this.what = what;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof Remind))
            return false;
        Remind that = (Remind) other;
        if (at != that.at)
            return false;
        if (!Intrinsics.areEqual(what, that.what))
            return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Long.hashCode XORs the upper and lower 32 bits, so at = 1 and at = 1L << 32 both hash to
        // 1; what then separates them.
        int result = Long.hashCode(at);
        result = result * 31 + what.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "Remind(at=" + at + ", what=" + what + ")";
    }

}
