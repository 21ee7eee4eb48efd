/*
 * Holds two Integers and one object as an immutable value, compared and hashed field by field in
 * order. first and second must be non-null for equals and hashCode; third may be null.
 */
package util;

import java.io.Serializable;

public final class Triple implements Serializable {
    public final Integer first;
    public final Integer second;
    public final Object third;

    public Triple(Integer num, Integer num2, Object obj) {
        this.first = num;
        this.second = num2;
        this.third = obj;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Triple)) {
            return false;
        }
        Triple triple = (Triple) obj;
        // first and second are compared through their own equals; third is compared null-safely.
        if (this.first.equals(triple.first) && this.second.equals(triple.second) && kotlin.jvm.internal.Intrinsics.areEqual(this.third, triple.third)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Example: first 1, second 2, third null gives (2 + 1 × 31) × 31 + 0 = 1023.
        int iHashCode = (this.second.hashCode() + (this.first.hashCode() * 31)) * 31;
        Object obj = this.third;
        return iHashCode + (obj == null ? 0 : obj.hashCode());
    }

    @Override
    public final String toString() {
        return "(" + this.first + ", " + this.second + ", " + this.third + ')';
    }
}
