package adblock;

/**
 * The constructor rejects null for all seven fields. psk may be empty: buildConfig then omits
 * PresharedKey, and isUsablePlace accepts it.
 */
public final class PlaceConfig {
    public final String address;
    public final String serverPublicKey;
    public final String dns;
    public final String endpoint;
    public final String grant;
    public final String until;
    public final String psk;

    public PlaceConfig(String address, String serverPublicKey, String dns, String endpoint, String grant, String until, String psk) {
        v.c_2.e(address, "address");
        v.c_2.e(serverPublicKey, "serverPublicKey");
        v.c_2.e(dns, "dns");
        v.c_2.e(endpoint, "endpoint");
        v.c_2.e(grant, "grant");
        v.c_2.e(until, "until");
        v.c_2.e(psk, "psk");
        this.address = address;
        this.serverPublicKey = serverPublicKey;
        this.dns = dns;
        this.endpoint = endpoint;
        this.grant = grant;
        this.until = until;
        this.psk = psk;
    }

    public final String toLines() {
        // One field per line, in constructor order. Anything that reads this back by line position
        // depends on that order.
        return m.g_2.N(m.h_2.D(new String[]{this.address, this.serverPublicKey, this.dns, this.endpoint, this.grant, this.until, this.psk}), "\n", null, null, null, 62);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PlaceConfig)) {
            return false;
        }
        PlaceConfig placeConfig = (PlaceConfig) obj;
        if (!v.c_2.a(this.address, placeConfig.address)) {
            return false;
        }
        if (!v.c_2.a(this.serverPublicKey, placeConfig.serverPublicKey)) {
            return false;
        }
        if (!v.c_2.a(this.dns, placeConfig.dns)) {
            return false;
        }
        if (!v.c_2.a(this.endpoint, placeConfig.endpoint)) {
            return false;
        }
        if (!v.c_2.a(this.grant, placeConfig.grant)) {
            return false;
        }
        if (!v.c_2.a(this.until, placeConfig.until)) {
            return false;
        }
        return v.c_2.a(this.psk, placeConfig.psk);
    }

    public final int hashCode() {
        // Combines the fields in the same order as equals compares them, starting from address and
        // ending with psk.
        return this.psk.hashCode() + HashUtil.combineHash(this.until, HashUtil.combineHash(this.grant, HashUtil.combineHash(this.endpoint, HashUtil.combineHash(this.dns, HashUtil.combineHash(this.serverPublicKey, this.address.hashCode() * 31, 31), 31), 31), 31), 31);
    }

    public final String toString() {
        return "Place(address=" + this.address + ", serverPublicKey=" + this.serverPublicKey + ", dns=" + this.dns + ", endpoint=" + this.endpoint + ", grant=" + this.grant + ", until=" + this.until + ", psk=" + this.psk + ")";
    }
}
