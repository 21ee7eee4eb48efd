/*
 * Two jobs run through one Function0: kind 0 lazily creates the single shared GoBackend, and any
 * other kind prepares a tunnel from the settings store. The second path reads and rewrites
 * "wg-private", "key-made", "place" and "peers", replacing a key together with its date and
 * dropping its place. It ends by calling tryWebRoute and returning that Boolean. Any throwable,
 * checked or not, leaves invoke unchanged through sneakyThrow.
 */
package adblock;

import android.content.Context;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import java.net.URL;

/**
 * Kind 0 builds the WireGuard backend once and hands it out; the other kind
 * readies the tunnel: today's key, a place still valid or a new one asked for,
 * and the route tried with them.
 */
public final class TunnelSetupTask implements kotlin.jvm.functions.Function0 {
    /**
     * 0 selects the backend path; every other value selects tunnel preparation.
     */
    public final int kind;
    public final TunnelManager tunnel;

    public TunnelSetupTask(TunnelManager tunnelManager, int i) {
        this.kind = i;
        this.tunnel = tunnelManager;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    TunnelManager tunnelManager = tunnel;
                    AdBlockUtils adBlockUtils = TunnelManager.adBlockUtils;
                    Context context = tunnelManager.context;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
                    // Double-checked creation: the first read skips the lock once a backend
                    // exists, and the second read inside the lock makes racing callers build only
                    // one.
                    GoBackend goBackend = TunnelManager.backend;
                    if (goBackend == null) {
                        synchronized (adBlockUtils) {
                            goBackend = TunnelManager.backend;
                            if (goBackend == null) {
                                // The application context is handed to the backend rather than the
                                // manager's context itself.
                                goBackend = new GoBackend(context.getApplicationContext());
                                TunnelManager.backend = goBackend;
                            }
                        }
                    }
                    return goBackend;
                default:
                    // Only the host of the fixed API address is passed on, with "api-seen" as the
                    // second argument to resolveHosts.
                    String host = new URL("https://api.tunnel.example").getHost();
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(host, "getHost(...)");
                    TunnelManager tunnelManager2 = tunnel;
                    tunnelManager2.resolveHosts(host, "api-seen");
                    ui.PrefStore prefStore = tunnelManager2.settings;
                    String privateKey = prefStore.get("wg-private");
                    // a key made today is used again; an older one is replaced, and its place given back
                    KeyPair keyPair = (privateKey != null && kotlin.jvm.internal.Intrinsics.areEqual(prefStore.get("key-made"), TunnelManager.todayUtc()))
                            ? new KeyPair(Key.fromBase64(privateKey)) : null;
                    if (keyPair == null) {
                        // A stored key from an earlier day is being replaced: its grant is revoked
                        // when both the place and its peers can be read, and the place is dropped
                        // either way. With no stored key at all, this step is skipped.
                        if (privateKey != null) {
                            PlaceConfig parseSiteRecord = AppUtils.parseSiteRecord(prefStore.get("place"));

                            String c2 = prefStore.get("peers");
                            if (parseSiteRecord != null && c2 != null) {
                                TunnelClient.INSTANCE.revokeGrant(c2, parseSiteRecord.grant);
                            }

                            prefStore.remove("place");
                        }

                        // The new key is stored with today's date, so a later run on the same day
                        // reuses it instead of revoking again.
                        keyPair = new KeyPair();
                        String base64 = keyPair.getPrivateKey().toBase64();
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(base64, "toBase64(...)");
                        prefStore.put("wg-private", base64);
                        prefStore.put("key-made", TunnelManager.todayUtc());
                    }

                    PlaceConfig parseSiteRecord2 = AppUtils.parseSiteRecord(prefStore.get("place"));

                    if (parseSiteRecord2 != null) {
                        String today = TunnelManager.todayUtc();
                        String until = parseSiteRecord2.until;
                        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(until, "until");
                        // The dates are compared as strings, and an until equal to today's string
                        // still counts as valid, so the stored place is reused without asking for
                        // a new grant.
                        if (until.compareTo(today) >= 0) {
                            boolean tryWebRoute = tunnelManager2.tryWebRoute(keyPair, parseSiteRecord2, prefStore.get("peers"));
                            return tryWebRoute;
                        }
                    }

                    TunnelClient tunnelClient = TunnelClient.INSTANCE;
                    String base642 = keyPair.getPublicKey().toBase64();
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(base642, "toBase64(...)");
                    // No usable stored place: a grant is requested for the public key with the
                    // stored file key and exit, then opened into a place.
                    Grant grant = TunnelClient.requestGrant(base642, prefStore.get("file-key"), prefStore.get("exit"));
                    PlaceConfig openTunnel = tunnelClient.openTunnel(grant);

                    // An unusable answer is never stored, so the previous place and peers stay as
                    // they were.
                    if (!WireGuardConfig.isUsablePlace(openTunnel)) {
                        throw new EngineException("the tunnel's server answered something we will not use");
                    }
                    prefStore.put("place", openTunnel.toLines());
                    prefStore.put("peers", grant.peers);

                    // The peers are read back from the store just written, the same value as
                    // grant.peers.
                    boolean tryWebRoute2 = tunnelManager2.tryWebRoute(keyPair, openTunnel, prefStore.get("peers"));
                    return tryWebRoute2;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable, checked ones included, as it is. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original throwable is thrown with no
        // ClassCastException; the RuntimeException return type only lets callers write throw in
        // front.
        throw (T) thrown;
    }
}
