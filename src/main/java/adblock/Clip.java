/*
 * Immutable value type holding a text, a long at, an int kind and a hash string, with value
 * equality over all four fields in that order and a hashCode built from the same fields.
 */
package adblock;

public final class Clip {
    public final String text;
    public final long at;
    public final int kind;
    public final String hash;

    public Clip(String text, long at, int kind, String hash) {
        this.text = text;
        this.at = at;
        this.kind = kind;
        this.hash = hash;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Clip)) {
            return false;
        }
        Clip clip = (Clip) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.text, clip.text)) {
            return false;
        }
        if (this.at != clip.at) {
            return false;
        }
        if (this.kind != clip.kind) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(this.hash, clip.hash);
    }

    public final int hashCode() {
        // Computes ((text*31 + at)*31 + kind)*31 + hash, using each field's own hashCode, so every
        // field equals compares also takes part in the hash.
        return this.hash.hashCode() + ((Integer.hashCode(this.kind) + ((Long.hashCode(this.at) + (this.text.hashCode() * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "Clip(text=" + this.text + ", at=" + this.at + ", kind=" + this.kind + ", hash=" + this.hash + ")";
    }
}
