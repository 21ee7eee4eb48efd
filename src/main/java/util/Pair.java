/*
 * Holds two objects, either of which may be null, as an immutable value. equals and hashCode both
 * cover the two fields in order, so (a, b) and (b, a) are unequal unless a equals b. toString
 * prints them in parentheses.
 */
package util;

import java.io.Serializable;

public final class Pair implements Serializable {
    public final Object first;
    public final Object second;

    public Pair(Object obj, Object obj2) {
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair pair = (Pair) obj;
        // areEqual is null-safe, so two pairs holding null in the same place still compare equal.
        if (kotlin.jvm.internal.Intrinsics.areEqual(this.first, pair.first) && kotlin.jvm.internal.Intrinsics.areEqual(this.second, pair.second)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        Object obj = this.first;
        int iHashCode;
        // A null field counts as hash 0; hash is first × 31 + second, so hashes 1 and 2 give 33.
        if (obj == null) {
            iHashCode = 0;
        } else {
            iHashCode = obj.hashCode();
        }
        int i = iHashCode * 31;
        Object obj2 = this.second;
        int iHashCode2 = 0;
        if (obj2 != null) {
            iHashCode2 = obj2.hashCode();
        }
        return i + iHashCode2;
    }

    @Override
    public final String toString() {
        return "(" + this.first + ", " + this.second + ')';
    }
}
