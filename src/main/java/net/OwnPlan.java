package net;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public final class OwnPlan {
    public static final Regex IPV4_PATTERN = new Regex("\\d{1,3}(\\.\\d{1,3}){3}");
    public static final Regex IPV6_PATTERN = new Regex("[0-9A-Fa-f:]{2,39}");
    public final ArrayList<AllowedIp> addresses;
    public final ArrayList<AllowedIp> allowedIps;
    public final String endpoint;
    public final List<String> excludedApps;
    public final int persistentKeepalive;
    public final byte[] key;
    public final int mtu;
    public final byte[] publicKey;
    public final int port;
    public final byte[] presharedKey;
    public final List<String> dnsServers;
    /*
     * The same values under the names TunnelManager and OwnEngineService read (the constructor's
     * order): key, publicKey, endpoint (the host), port.
     */
    public final byte[] privateKey;
    public final byte[] peerPublicKey;
    public final String endpointHost;
    public final int endpointPort;

    /**
     * Argument order differs from field order: key, addresses, dnsServers, mtu, excludedApps, publicKey,
     * presharedKey, allowedIps, endpoint, port, persistentKeepalive.
     */
    public OwnPlan(byte[] bArr, ArrayList arrayList, List list, int i, List list2, byte[] bArr2, byte[] bArr3, ArrayList arrayList2, String str, int i2, int i3) {
        this.key = bArr;
        this.addresses = arrayList;
        this.dnsServers = list;
        this.mtu = i;
        this.excludedApps = list2;
        this.publicKey = bArr2;
        this.presharedKey = bArr3;
        this.allowedIps = arrayList2;
        this.endpoint = str;
        this.port = i2;
        this.persistentKeepalive = i3;
        this.privateKey = bArr;
        this.peerPublicKey = bArr2;
        this.endpointHost = str;
        this.endpointPort = i2;
    }

    // Compares addresses, DNS servers, MTU, excluded apps and allowed IPs only.
    public final boolean sameSettings(OwnPlan ownPlan) {
        Intrinsics.checkNotNullParameter(ownPlan, "other");
        if (!this.addresses.equals(ownPlan.addresses) || !this.dnsServers.equals(ownPlan.dnsServers) || this.mtu != ownPlan.mtu || !this.excludedApps.equals(ownPlan.excludedApps) || !this.allowedIps.equals(ownPlan.allowedIps)) {
            return false;
        }
        return true;
    }

    /** sameSettings: the running engine can take plan by swapping keys, endpoint and keepalive only. */
    public final boolean canReplace(OwnPlan plan) {
        return sameSettings(plan);
    }

    @Override
    public final boolean equals(Object obj) {
        boolean zEquals;
        if (obj instanceof OwnPlan) {
            OwnPlan ownPlan = (OwnPlan) obj;
            // Full equality adds the private, public and preshared keys, endpoint, port and
            // keepalive on top of sameSettings.
            if (sameSettings(ownPlan) && Arrays.equals(this.key, ownPlan.key) && Arrays.equals(this.publicKey, ownPlan.publicKey)) {
                byte[] bArr = this.presharedKey;
                if (bArr != null) {
                    byte[] bArr2 = ownPlan.presharedKey;
                    if (bArr2 == null) {
                        bArr2 = new byte[0];
                    }
                    zEquals = Arrays.equals(bArr, bArr2);
                } else {
                    zEquals = ownPlan.presharedKey == null || ownPlan.presharedKey.length == 0;
                }
                if (zEquals && Intrinsics.areEqual(this.endpoint, ownPlan.endpoint) && this.port == ownPlan.port && this.persistentKeepalive == ownPlan.persistentKeepalive) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Only publicKey is hashed. Plans equal under equals have equal publicKey, so they hash
        // alike, and a null key hashes to 0.
        return Arrays.hashCode(this.publicKey);
    }

    @Override
    public final String toString() {
        // Keys are left out of the text. Endpoint "h" with port 51820 prints as "h:51820".
        return "OwnPlan(addresses=" + this.addresses + ", endpoint=" + this.endpoint + ":" + this.port + ")";
    }
}
