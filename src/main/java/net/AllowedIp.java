/*
 * Holds an address string and an int prefix as a value, equal to another AllowedIp only when both
 * fields match.
 */
package net;

import kotlin.jvm.internal.Intrinsics;

public final class AllowedIp {
    public final String address;
    public final int prefix;

    /**
     * Neither the address text nor the prefix range is checked.
     */
    public AllowedIp(String address, int i) {
        this.address = address;
        this.prefix = i;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AllowedIp)) {
            return false;
        }
        AllowedIp allowedIp = (AllowedIp) obj;
        if (!Intrinsics.areEqual(this.address, allowedIp.address) || this.prefix != allowedIp.prefix) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Hash is address hash × 31 + prefix, covering the same two fields that equals compares.
        return Integer.hashCode(this.prefix) + (this.address.hashCode() * 31);
    }

    @Override
    public final String toString() {
        // The label reads "Block(", not the class name.
        return "Block(address=" + this.address + ", prefix=" + this.prefix + ")";
    }
}
