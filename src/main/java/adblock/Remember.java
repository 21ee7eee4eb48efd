/*
 * Prompt carrying one text; Remembers are equal when their texts match. hashCode needs text
 * non-null, although equals accepts null.
 */
package adblock;

import kotlin.jvm.internal.Intrinsics;

public final class Remember implements Prompt {
    public final String text;
    public Remember(String text) {
        this.text = text;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof Remember))
            return false;
        Remember that = (Remember) other;
        if (!Intrinsics.areEqual(text, that.text))
            return false;
        return true;
    }

    @Override
    public final int hashCode() {
        return text.hashCode();
    }

    @Override
    public final String toString() {
        return "Remember(text=" + text + ")";
    }

}
