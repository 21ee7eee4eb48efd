/*
 * Holds a place as an immutable pair of code and name, compared field by field with null-tolerant
 * equality.
 */
package adblock;

import kotlin.jvm.internal.Intrinsics;

/** A place: its code and name. */
public final class Place {
    public final String code, name;

    public Place(String code, String name) {
        this.code = code;
        this.name = name;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Place)) return false;
        Place other = (Place) o;
        if (!Intrinsics.areEqual(code, other.code)) return false;
        if (!Intrinsics.areEqual(name, other.name)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines as code·31 + name; code "a" and name "b" give 97·31 + 98 = 3105.
        int result = code.hashCode() * 31;
        return name.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Place(code=" + code + ", name=" + name + ")";
    }
}
