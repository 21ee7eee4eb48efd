/*
 * Immutable value holding two long counters, steps and millionChars, and an optional writes
 * string, with equality and hashing over all three and a toString labelled Now.
 */
package adblock;

public final class NowSnapshot {
    public final long steps;
    public final long millionChars;
    public final String writes;

    public NowSnapshot(long steps, long millionChars, String writes) {
        this.steps = steps;
        this.millionChars = millionChars;
        this.writes = writes;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NowSnapshot)) {
            return false;
        }
        NowSnapshot nowSnapshot = (NowSnapshot) obj;
        if (this.steps != nowSnapshot.steps) {
            return false;
        }
        if (this.millionChars != nowSnapshot.millionChars) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(this.writes, nowSnapshot.writes);
    }

    public final int hashCode() {
        // Combines steps and then millionChars with the 31 multiplier. A null writes adds 0, so
        // the hash stays defined when writes is absent, in step with the null-safe areEqual in
        // equals.
        int hashCode = (Long.hashCode(this.millionChars) + (Long.hashCode(this.steps) * 31)) * 31;
        String writes = this.writes;
        return hashCode + (writes == null ? 0 : writes.hashCode());
    }

    public final String toString() {
        return "Now(steps=" + this.steps + ", millionChars=" + this.millionChars + ", writes=" + this.writes + ")";
    }
}
