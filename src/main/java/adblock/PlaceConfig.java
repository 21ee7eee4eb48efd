/*
 * Immutable record of seven strings for one tunnel place: address, serverPublicKey, dns, endpoint,
 * grant, until and psk. The constructor rejects null for every field, so equals, hashCode and
 * toLines can use each field without null checks. toLines gives a line-per-field text form, and
 * WireGuardConfig reads the same fields to check a place and to build its configuration.
 */
package adblock;

public final class PlaceConfig {
    public final String address;
    public final String serverPublicKey;
    public final String dns;
    public final String endpoint;
    public final String grant;
    public final String until;
    public final String psk;

    public PlaceConfig(String address, String serverPublicKey, String dns, String endpoint, String grant, String until, String psk) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(address, "address");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(serverPublicKey, "serverPublicKey");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dns, "dns");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(endpoint, "endpoint");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(grant, "grant");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(until, "until");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(psk, "psk");
        this.address = address;
        this.serverPublicKey = serverPublicKey;
        this.dns = dns;
        this.endpoint = endpoint;
        this.grant = grant;
        this.until = until;
        this.psk = psk;
    }

    public final String toLines() {
        // Joins the seven fields with newlines in declaration order, with no newline at the end.
        // An empty psk still counts as a line, so the text then ends in a newline right after the
        // until value.
        return kotlin.collections.CollectionsKt.joinToString(kotlin.collections.CollectionsKt.listOf(new String[]{this.address, this.serverPublicKey, this.dns, this.endpoint, this.grant, this.until, this.psk}), "\n", "", "", -1, "...", null);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PlaceConfig)) {
            return false;
        }
        PlaceConfig placeConfig = (PlaceConfig) obj;
        // Fields are compared in declaration order, and the first mismatch returns false.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.address, placeConfig.address)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.serverPublicKey, placeConfig.serverPublicKey)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.dns, placeConfig.dns)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.endpoint, placeConfig.endpoint)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.grant, placeConfig.grant)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.until, placeConfig.until)) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(this.psk, placeConfig.psk);
    }

    public final int hashCode() {
        // Starts from address times 31 and folds in serverPublicKey, dns, endpoint, grant and
        // until through HashUtil.combineHash with a multiplier argument of 31, then adds psk's
        // hash. All seven fields that equals compares take part.
        return this.psk.hashCode() + HashUtil.combineHash(this.until, HashUtil.combineHash(this.grant, HashUtil.combineHash(this.endpoint, HashUtil.combineHash(this.dns, HashUtil.combineHash(this.serverPublicKey, this.address.hashCode() * 31, 31), 31), 31), 31), 31);
    }

    public final String toString() {
        return "Place(address=" + this.address + ", serverPublicKey=" + this.serverPublicKey + ", dns=" + this.dns + ", endpoint=" + this.endpoint + ", grant=" + this.grant + ", until=" + this.until + ", psk=" + this.psk + ")";
    }
}
