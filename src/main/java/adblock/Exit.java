/*
 * Holds one exit as an immutable value of id, name, country and an up flag, plus code, which
 * always equals id. Equality, hashing and the text form use only the four constructor fields;
 * leaving code out changes nothing, since it mirrors id.
 */
package adblock;

import kotlin.jvm.internal.Intrinsics;

/** One exit: id, name, country and whether it is up. */
public final class Exit {
    public final String id, name, country;
    public final boolean up;
    /** The id, under the name MainActivity, TaskRunnable and CountryTask read. */
    public final String code;

    public Exit(String id, String name, String country, boolean up) {
        this.id = id;
        this.name = name;
        this.country = country;
        this.up = up;
        this.code = id;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Exit)) return false;
        Exit other = (Exit) o;
        if (!Intrinsics.areEqual(id, other.id)) return false;
        if (!Intrinsics.areEqual(name, other.name)) return false;
        if (!Intrinsics.areEqual(country, other.country)) return false;
        return up == other.up;
    }

    @Override
    public final int hashCode() {
        // Uses the same fold as the other value classes: ((id·31 + name)·31 + country)·31 + the
        // flag's hash, where Boolean.hashCode gives 1231 for true and 1237 for false.
        int result = id.hashCode() * 31;
        result = HashUtil.combineHash(name, result, 31);
        result = HashUtil.combineHash(country, result, 31);
        return Boolean.hashCode(up) + result;
    }

    @Override
    public final String toString() {
        return "Exit(id=" + id + ", name=" + name + ", country=" + country + ", up=" + up + ")";
    }
}
