/*
 * Immutable reminder record of an id, a time in at and a text, compared by those three; the extra
 * id and time fields always equal id and at, so leaving them out of equals changes nothing.
 */
package adblock;

public final class Reminder {
    public final int id;
    public final long at;
    public final String what;
    /** The same id and time under the names the book, the handler and the service read. */
    public final int reminderId;
    public final long atTime;
    public final long dueAt;

    public Reminder(int id, long at, String what) {
        this.id = id;
        this.at = at;
        this.what = what;
        this.reminderId = id;
        this.atTime = at;
        this.dueAt = at;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Reminder)) return false;
        Reminder that = (Reminder) other;
        if (this.id != that.id) return false;
        if (this.at != that.at) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.what, that.what)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Example: id 1, at 2, what "a" gives (1*31 + 2)*31 + 97 = 1120. what must be non-null
        // here, although equals accepts null.
        int hash = Integer.hashCode(this.id) * 31;
        hash = (hash + Long.hashCode(this.at)) * 31;
        return hash + this.what.hashCode();
    }

    @Override
    public final String toString() {
        return "Reminder(id=" + this.id + ", at=" + this.at + ", what=" + this.what + ")";
    }
}
