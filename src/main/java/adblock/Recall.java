/*
 * Prompt naming a subject with a strict flag. Equality and hash cover both fields, so the same
 * subject with a different strictness is a distinct prompt.
 */
package adblock;

import kotlin.jvm.internal.Intrinsics;

public final class Recall implements Prompt {
    public final String about;
    public final boolean strict;
    public Recall(String about, boolean strict) {
        this.about = about;
        this.strict = strict;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof Recall))
            return false;
        Recall that = (Recall) other;
        if (!Intrinsics.areEqual(about, that.about))
            return false;
        if (strict != that.strict)
            return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // about must be non-null here, while equals tolerates null through Intrinsics.areEqual.
        int result = about.hashCode();
        result = result * 31 + Boolean.hashCode(strict);
        return result;
    }

    @Override
    public final String toString() {
        return "Recall(about=" + about + ", strict=" + strict + ")";
    }

}
