/*
 * Immutable value holding four strings named grant, until, endpoint and peers, with field-by-field
 * equality, a hash over all four and a readable toString.
 */
package adblock;

public final class Grant {
    public final String grant;
    public final String until;
    public final String endpoint;
    public final String peers;

    public Grant(String grant, String until, String endpoint, String peers) {
        this.grant = grant;
        this.until = until;
        this.endpoint = endpoint;
        this.peers = peers;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Grant)) return false;
        Grant that = (Grant) other;
        // Intrinsics.areEqual compares with equals and treats two nulls as equal, so equality
        // tolerates null fields.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.grant, that.grant)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.until, that.until)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.endpoint, that.endpoint)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.peers, that.peers)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Unlike equals, the hash calls grant.hashCode and peers.hashCode directly, so both must
        // be non-null; until and endpoint are folded in through HashUtil.combineHash with
        // multiplier 31.
        int hash = this.grant.hashCode() * 31;
        hash = HashUtil.combineHash(this.until, hash, 31);
        hash = HashUtil.combineHash(this.endpoint, hash, 31);
        return hash + this.peers.hashCode();
    }

    @Override
    public final String toString() {
        return "Grant(grant=" + this.grant + ", until=" + this.until + ", endpoint=" + this.endpoint + ", peers=" + this.peers + ")";
    }
}
