/*
 * Runs one shared VPN tunnel through either the WireGuard GoBackend or a native engine service,
 * and talks to the server API for exits and status checks. connectWithKey and applyLockdown build
 * a WireGuard config text and hand it to startTunnel, which picks the engine. awaitHandshake and
 * checkHandshake then confirm the tunnel, and stateSink receives UP or DOWN. All instances share
 * the static flags configuring, handshakeDone and ownEngineActive, the shared tunnel object and
 * the static lock, while persistent choices live in the settings store. Sequences that change the
 * connection take the lock; startTunnel and tearDown do not take it themselves.
 */
package adblock;

import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import app.evvatro.vpn.own.OwnEngine;
import app.evvatro.vpn.own.OwnEngineService;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyFormatException;
import com.wireguard.crypto.KeyPair;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ShieldStreams.IoUtils;
import net.AllowedIp;
import net.OwnPlan;
import ui.PrefStore;

/**
 * Every connection flag here is static, so two instances see and change the same tunnel state;
 * only the context, the settings store and the lazy backend are per instance.
 */
public final class TunnelManager {
    /**
     * Base of every API request below; applyLockdown also takes its host name and pins it to a
     * saved address while lockdown runs.
     */
    private static final String ROOT = "https://api.tunnel.example";

    public static volatile GoBackend backend;
    /**
     * Current web route session, closed and set to null by disconnect and at the start of
     * tryWebRoute; hasActiveSession needs it non-null and the tunnel protected.
     */
    public static volatile WebRouteClient activeSession = null;
    /**
     * True only while the running tunnel is the lockdown tunnel from applyLockdown;
     * connectWithKey, tearDown and a failed lockdown start clear it, and isProtected treats a
     * lockdown tunnel as unprotected.
     */
    public static volatile boolean configuring;
    /**
     * Cleared by startTunnel, tearDown and tryWebRoute, and set only by checkHandshake after its
     * check passes, so it marks a tunnel whose handshake was confirmed since the last start.
     */
    public static volatile boolean handshakeDone;
    /**
     * Set when the native engine brought the tunnel up; isTunnelUp trusts it without asking
     * GoBackend, and awaitHandshake reads native stats instead of GoBackend statistics while it is
     * set.
     */
    public static volatile boolean ownEngineActive;
    /**
     * When true, startTunnel uses GoBackend even if the "own-engine" setting is "1"; nothing in
     * this class writes it.
     */
    public static volatile boolean ownEngineDisabled;
    /**
     * Wall-clock time of the last native engine start; awaitHandshake ignores native handshake
     * times more than one second older than this.
     */
    public static volatile long lastStartMillis;
    public static final AdBlockUtils adBlockUtils = new AdBlockUtils();
    // receives tunnel state changes
    public static volatile kotlin.jvm.functions.Function1 stateSink = new MappingFunction(1);
    /**
     * Monitor for the state-changing sequences: retryHandshake, disconnect, ensureKeyRotated,
     * setLockdown and reapply.
     */
    public static final Object lock = new Object();
    /**
     * The single tunnel object passed to GoBackend for every state change, state query and
     * statistics read.
     */
    public static final CoalescentTunnel tunnel = new CoalescentTunnel();
    public final Context context;
    /**
     * Holds the persistent keys this class uses, such as "exit", "place", "peers", "lockdown",
     * "outside", "strict", "wg-private", "key-made" and the seen address lists.
     */
    public final PrefStore settings;
    /** The same store as settings, under the name ResultTask and MenuAction read. */
    public final PrefStore prefs;
    /**
     * Built on the first getBackend call by running TunnelSetupTask in mode 0, so creating a
     * manager does not create the backend.
     */
    public final util.Lazy backendHolder;

    /**
     * A null stateSink keeps whatever sink an earlier instance installed, since the sink is
     * static.
     */
    public TunnelManager(Context context, kotlin.jvm.functions.Function1 stateSink) {
        this.context = context;
        this.settings = new PrefStore(context, "bead", "oc-bead");
        this.prefs = this.settings;
        // The cache directory is set once per process; later instances keep the first value.
        if (PeerKeyCache.cacheDir == null) {
            PeerKeyCache.cacheDir = new File(context.getNoBackupFilesDir(), "second-lock");
        }
        TunnelSetupTask configure = new TunnelSetupTask(this, 0);
        this.backendHolder = new util.Lazy(configure);
        if (stateSink != null) {
            TunnelManager.stateSink = stateSink;
        }
    }

    // Returns the address the server sees and whether it arrives through the tunnel.
    public static kotlin.Pair<String, Boolean> seenAddress() {
        // A request that throws IOException becomes an EngineException with a fixed message; a
        // reply other than 200 uses the server's "error" field, or a message naming the status
        // code when that field is absent.
        try {
            kotlin.Pair response;
            try {
                response = TunnelClient.sendRequest("GET", ROOT + "/v1/vpn/check", null, null);
            } catch (IOException e) {
                throw new EngineException("our server could not be reached");
            }

            int code = ((Number) response.getFirst()).intValue();
            JSONObject body = (JSONObject) response.getSecond();
            if (code != 200) {
                String error = body.optString("error", "our server said no (" + code + ")");
                throw new EngineException(error);
            }
            // optString returns an empty string when "address" is missing, and a missing "tunnel"
            // counts as false.
            String address = body.optString("address");
            Boolean tunnel = body.optBoolean("tunnel", false);
            return new kotlin.Pair(address, tunnel);
        } catch (Throwable error) {
            // Sends every failure, including the EngineException thrown just above, to the caller
            // unchanged.
            throw rethrow(error);
        }
    }

    /**
     * Fetches the exit list; a missing "exits" array yields an empty list, and non-object entries
     * or entries whose id fails exitIdPattern are dropped without error.
     */
    public static List<Exit> countries() {
        try {
            kotlin.Pair response;
            try {
                response = TunnelClient.sendRequest("GET", ROOT + "/v1/vpn/exits", null, null);
            } catch (IOException e) {
                throw new EngineException("our server could not be reached");
            }

            int code = ((Number) response.getFirst()).intValue();
            JSONObject body = (JSONObject) response.getSecond();
            if (code != 200) {
                String error = body.optString("error", "our server said no (" + code + ")");
                throw new EngineException(error);
            }

            JSONArray array = body.optJSONArray("exits");
            List exits;
            if (array == null) {
                exits = kotlin.collections.CollectionsKt.emptyList();
            } else {
                // Walks indices 0 to length minus 1, so each array slot is visited once in server
                // order.
                kotlin.ranges.IntRange indices = kotlin.ranges.RangesKt.until(0, array.length());
                ArrayList out = new ArrayList<>();
                Iterator iterator = indices.iterator();
                while (iterator.hasNext()) {
                    JSONObject item = array.optJSONObject(((kotlin.collections.IntIterator) iterator).nextInt());
                    Exit exit;
                    if (item != null) {
                        String label = item.optString("id");
                        if (label != null && WireGuardConfig.exitIdPattern.matches(label)) {
                            // The display name falls back to the id when "name" is absent.
                            String friendlyName = item.optString("name", label);
                            String country = item.optString("country");
                            // An exit counts as connected only when its state is exactly "up"; any
                            // other value or a missing state gives false.
                            boolean connected = Objects.equals(item.optString("state"), "up");
                            exit = new Exit(label, friendlyName, country, connected);
                        } else {
                            exit = null;
                        }
                    } else {
                        exit = null;
                    }

                    if (exit != null) {
                        out.add(exit);
                    }
                }
                exits = out;
            }
            return exits;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * Gives the current UTC date in ISO yyyy-MM-dd form; "key-made" and "web-route" are compared
     * against it, so both day stamps roll over at UTC midnight rather than local midnight.
     */
    public static String todayUtc() {
        return LocalDate.now(ZoneOffset.UTC).toString();
    }

    // Polls for a peer handshake until the timeout runs out.
    public final boolean awaitHandshake(Key peerKey, long timeoutMs) {
        try {
            // The deadline is in nanoTime units, so clock changes do not shorten or extend the
            // wait; 8000 ms becomes 8,000,000,000 ns.
            long deadline = timeoutMs * 1000000 + System.nanoTime();
            // Polls every 250 ms, so an 8000 ms timeout allows about 32 checks before returning
            // false.
            while (System.nanoTime() < deadline) {
                long handshake;
                // The native path is chosen by the shared flag, not by which engine the peer key
                // belongs to.
                if (ownEngineActive) {
                    OwnEngineService service = OwnEngine.service;
                    long epochMs;
                    if (service != null) {
                        long[] stats;
                        // Synchronizes on the service, the same monitor startTunnel holds while
                        // swapping handles, so the handle cannot change during the stats read.
                        synchronized (service) {
                            long handle = service.handle;
                            if (handle != 0L) {
                                stats = OwnEngine.nativeStats(handle);
                            } else {
                                stats = null;
                            }
                        }
                        // Element 3 of the native stats is read as a handshake time in epoch
                        // milliseconds; no service or no handle counts as no handshake.
                        epochMs = stats != null ? stats[3] : 0L;
                    } else {
                        epochMs = 0L;
                    }
                    // With lastStartMillis 100000, a native time of 99500 counts because it is at
                    // least 99000, while 98000 is treated as a stale handshake from before the
                    // restart.
                    handshake = epochMs >= lastStartMillis - 1000L ? epochMs : 0L;
                } else {
                    // On the GoBackend path an unknown peer gives 0, and any exception while
                    // reading statistics is also turned into 0 so polling continues until the
                    // deadline.
                    Object latest;
                    try {
                        Statistics stats = this.getBackend().getStatistics(tunnel);
                        Statistics.PeerStats peerStats = stats.peer(peerKey);
                        latest = peerStats != null ? peerStats.latestHandshakeEpochMillis() : 0L;
                    } catch (Throwable e) {
                        latest = new util.Failure(e);
                    }

                    if (latest instanceof util.Failure) {
                        latest = 0L;
                    }
                    handshake = ((Number) latest).longValue();
                }
                // Any positive handshake time means success; the time itself is not compared with
                // the deadline.
                if (handshake > 0L) {
                    return true;
                }
                Thread.sleep(250L);
            }
            return false;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * May build the backend through getBackend; while ownEngineActive is set the native service is
     * not checked at all.
     */
    public final boolean isTunnelUp() {
        return ownEngineActive || this.getBackend().getState(tunnel) == Tunnel.State.UP;
    }

    /**
     * When the "own-engine" setting is "1" and the engine is available and not disabled, every
     * parse, resolve or start failure ends in EngineException with no fallback to GoBackend;
     * otherwise the native engine is stopped and GoBackend starts with the parsed config.
     */
    public final void startTunnel(String config) {
        try {
            // Cleared first so isProtected stays false from here until a later checkHandshake
            // succeeds, even when this start throws.
            handshakeDone = false;
            if (Objects.equals(this.settings.get("own-engine"), "1")) {
                if ((Boolean) OwnEngine.stateLazy.getValue() && !ownEngineDisabled) {
                    OwnPlan plan = null;
                    // A running GoBackend tunnel is brought down before the native engine starts,
                    // so the two engines are not up together.
                    if (this.getBackend().getState(tunnel) == Tunnel.State.UP) {
                        this.getBackend().setState(tunnel, Tunnel.State.DOWN, null);
                    }

                    // Recorded before the start so that awaitHandshake can tell a new handshake
                    // from an earlier one.
                    lastStartMillis = System.currentTimeMillis();
                    Context appContext = this.context;
                    if ((Boolean) OwnEngine.stateLazy.getValue()) {
                        // Parse the WireGuard config into "[section]key" entries for the own engine.
                        HashMap fields = new HashMap<>();
                        Iterator lines = kotlin.text.StringsKt.lines(config).iterator();
                        String section = "";
                        start:
                        while (true) {
                            parse: {
                                if (lines.hasNext()) {
                                    String rawLine = (String) lines.next();
                                    // Text from the first '#' onward is dropped and the rest
                                    // trimmed, so comment-only and blank lines are skipped by the
                                    // continue below.
                                    String line = kotlin.text.StringsKt.trim(kotlin.text.StringsKt.substringBefore(rawLine, '#', rawLine)).toString();
                                    if (line.length() == 0) {
                                        continue;
                                    }
                                    // A section header continues parsing only for the first
                                    // [Interface] or [Peer]; any other header or a repeated one
                                    // leaves plan null, which ends in the EngineException below.
                                    if (kotlin.text.StringsKt.startsWith(line, "[", false)) {
                                        section = line.toLowerCase(Locale.ROOT);
                                        if ((section.equals("[interface]") || section.equals("[peer]"))
                                                && fields.put(section, "") == null) {
                                            continue;
                                        }
                                    } else {
                                        // A key line continues only when '=' is past position 0, a
                                        // section has been seen and the key is new; a line without
                                        // '=', a key before any section or a duplicate key aborts
                                        // the start.
                                        int eq = kotlin.text.StringsKt.indexOf(line, '=', 0, false);
                                        if (eq > 0 && section.length() != 0) {
                                            String rawName = line.substring(0, eq);
                                            String name = kotlin.text.StringsKt.trim(rawName).toString().toLowerCase(Locale.ROOT);
                                            String fieldKey = section.concat(name);
                                            String value = line.substring(eq + 1);
                                            if (fields.put(fieldKey, kotlin.text.StringsKt.trim(value).toString()) == null) {
                                                continue;
                                            }
                                        }
                                    }
                                } else {
                                    // Runs once all lines are read; a private or peer public key
                                    // that IoUtils.decodeKey turns into null leaves plan null.
                                    byte[] privateKey = IoUtils.decodeKey((String) fields.get("[interface]privatekey"));
                                    if (privateKey != null) {
                                        byte[] peerPublicKey = IoUtils.decodeKey((String) fields.get("[peer]publickey"));
                                        if (peerPublicKey != null) {
                                            // A preshared key is optional, but one that is present
                                            // and does not decode aborts the start.
                                            String presharedText = (String) fields.get("[peer]presharedkey");
                                            byte[] presharedKey;
                                            if (presharedText != null) {
                                                presharedKey = IoUtils.decodeKey(presharedText);
                                                if (presharedKey == null) {
                                                    break parse;
                                                }
                                            } else {
                                                presharedKey = null;
                                            }
                                            // Each interface address must parse with parseCidr;
                                            // one bad entry aborts the whole start.
                                            Iterable addressTexts = IoUtils.splitList(fields, "[interface]address");
                                            ArrayList addresses = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(addressTexts, 10));
                                            Iterator addressIterator = addressTexts.iterator();
                                            build:
                                            while (true) {
                                                if (!addressIterator.hasNext()) {
                                                    // The peer's allowed IPs are checked the same way
                                                    // once every address has parsed.
                                                    Iterable allowedTexts = IoUtils.splitList(fields, "[peer]allowedips");
                                                    ArrayList allowedIps = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(allowedTexts, 10));
                                                    for (String allowedText : (Iterable<String>) allowedTexts) {
                                                        AllowedIp allowedIp = IoUtils.parseCidr(allowedText);
                                                        if (allowedIp == null) {
                                                            break build;
                                                        }
                                                        allowedIps.add(allowedIp);
                                                    }
                                                    // DNS entries are kept as text; each one must be an
                                                    // IP literal, and a single host name makes the
                                                    // config invalid.
                                                    List dns = IoUtils.splitList(fields, "[interface]dns");
                                                    invalid: {
                                                        // At least one address and one allowed IP are
                                                        // required; an empty list in either makes the config
                                                        // invalid.
                                                        if (!addresses.isEmpty() && !allowedIps.isEmpty()) {
                                                            dnsChecked: {
                                                                if (!dns.isEmpty()) {
                                                                    Iterator dnsIterator = dns.iterator();
                                                                    String dnsText;
                                                                    do {
                                                                        if (!dnsIterator.hasNext()) {
                                                                            break dnsChecked;
                                                                        }
                                                                        dnsText = (String) dnsIterator.next();
                                                                    } while (IoUtils.isIpLiteral(dnsText));
                                                                    break invalid;
                                                                }
                                                            }
                                                            // MTU defaults to 1280 when absent and must lie in
                                                            // 576 to 65535; "1420" is accepted, while "500" and
                                                            // "abc" abort the start.
                                                            String mtuText = (String) fields.get("[interface]mtu");
                                                            int mtu;
                                                            if (mtuText != null) {
                                                                Integer parsedMtu = kotlin.text.StringsKt.toIntOrNull(mtuText);
                                                                if (parsedMtu == null) {
                                                                    break build;
                                                                }
                                                                int mtuValue = parsedMtu.intValue();
                                                                if (576 > mtuValue || mtuValue >= 65536) {
                                                                    parsedMtu = null;
                                                                }
                                                                if (parsedMtu == null) {
                                                                    break build;
                                                                }
                                                                mtu = parsedMtu;
                                                            } else {
                                                                mtu = 1280;
                                                            }
                                                            // Persistent keepalive defaults to 0 when absent and
                                                            // must lie in 0 to 65535.
                                                            String keepaliveText = (String) fields.get("[peer]persistentkeepalive");
                                                            int keepalive;
                                                            if (keepaliveText != null) {
                                                                Integer parsedKeepalive = kotlin.text.StringsKt.toIntOrNull(keepaliveText);
                                                                if (parsedKeepalive == null) {
                                                                    break build;
                                                                }
                                                                int keepaliveValue = parsedKeepalive.intValue();
                                                                if (keepaliveValue < 0 || keepaliveValue >= 65536) {
                                                                    parsedKeepalive = null;
                                                                }
                                                                if (parsedKeepalive == null) {
                                                                    break build;
                                                                }
                                                                keepalive = parsedKeepalive;
                                                            } else {
                                                                keepalive = 0;
                                                            }
                                                            // No Endpoint is allowed and gives a null host and
                                                            // port 0, which is what the lockdown config
                                                            // produces.
                                                            String endpointText = (String) fields.get("[peer]endpoint");
                                                            String endpointHost;
                                                            int endpointPort;
                                                            endpoint: {
                                                                if (endpointText != null) {
                                                                    // Splits at the last ':' so IPv6 endpoints keep
                                                                    // their inner colons; "[2001:db8::1]:51820" gives
                                                                    // host "[2001:db8::1]" and port text "51820".
                                                                    int colon = kotlin.text.StringsKt.lastIndexOf(endpointText, ':', kotlin.text.StringsKt.getLastIndex(endpointText), false);
                                                                    if (colon <= 0) {
                                                                        break build;
                                                                    }
                                                                    // A colon at position 0 or no colon at all was
                                                                    // rejected above, so the host here has at least one
                                                                    // character.
                                                                    endpointHost = endpointText.substring(0, colon);
                                                                    if (endpointHost.length() >= 2 && kotlin.text.StringsKt.startsWith(endpointHost, "[", false)
                                                                            && kotlin.text.StringsKt.endsWith(endpointHost, "]", false)) {
                                                                        endpointHost = endpointHost.substring(1, endpointHost.length() - 1);
                                                                    }
                                                                    // The port must be an integer in 1 to 65535;
                                                                    // anything else makes the config invalid.
                                                                    String portText = endpointText.substring(colon + 1);
                                                                    Integer port = kotlin.text.StringsKt.toIntOrNull(portText);
                                                                    if (port != null) {
                                                                        int portValue = port.intValue();
                                                                        if (1 > portValue || portValue >= 65536) {
                                                                            port = null;
                                                                        }
                                                                        if (port != null) {
                                                                            endpointPort = port;
                                                                            // Every host character must pass isInvalidHostChar's
                                                                            // test; an empty host or one bad character makes the
                                                                            // config invalid.
                                                                            if (endpointHost.length() != 0) {
                                                                                int index = 0;
                                                                                while (true) {
                                                                                    if (index >= endpointHost.length()) {
                                                                                        break endpoint;
                                                                                    }
                                                                                    if (IoUtils.isInvalidHostChar(endpointHost.charAt(index))) {
                                                                                        break;
                                                                                    }
                                                                                    index++;
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                    break invalid;
                                                                }
                                                                endpointHost = null;
                                                                endpointPort = 0;
                                                            }
                                                            // Reached only when every field passed; the excluded
                                                            // applications list is taken from the fields without
                                                            // any check.
                                                            plan = new OwnPlan(privateKey, addresses, dns, mtu,
                                                                    IoUtils.splitList(fields, "[interface]excludedapplications"),
                                                                    peerPublicKey, presharedKey, allowedIps, endpointHost, endpointPort,
                                                                    keepalive);
                                                            break build;
                                                        }
                                                    }
                                                    // The shared landing for every invalid-config exit;
                                                    // it leaves plan null so the start fails.
                                                    plan = null;
                                                    break build;
                                                }
                                                String addressText = (String) addressIterator.next();
                                                // Runs once per address entry; the loop above takes
                                                // the allowed-IP branch once the addresses are used
                                                // up.
                                                AllowedIp address = IoUtils.parseCidr(addressText);
                                                if (address == null) {
                                                    break build;
                                                }
                                                addresses.add(address);
                                            }
                                        }
                                    }
                                }
                            }
                            // A null plan means the config was rejected, and the break leads to
                            // the EngineException after the loop.
                            if (plan != null) {
                                String planHost = plan.endpointHost;
                                String endpointAddress;
                                if (planHost != null) {
                                    // prefer an IPv4 address of the endpoint host
                                    Object resolved;
                                    try {
                                        // Resolves the endpoint with the normal resolver, since
                                        // the GoBackend tunnel was brought down above; the first
                                        // IPv4 address is used when present, otherwise the first
                                        // address of any kind.
                                        InetAddress[] allByName = InetAddress.getAllByName(planHost);
                                        int length = allByName.length;
                                        int index = 0;
                                        InetAddress address;
                                        while (true) {
                                            if (index >= length) {
                                                address = null;
                                                break;
                                            }
                                            address = allByName[index];
                                            if (address instanceof Inet4Address) {
                                                break;
                                            }
                                            index++;
                                        }
                                        // Reached when no IPv4 address exists; an empty result
                                        // leaves address null and the start fails.
                                        if (address == null) {
                                            if (allByName.length == 0) {
                                                address = null;
                                            } else {
                                                address = allByName[0];
                                            }
                                        }
                                        String hostAddress;
                                        if (address != null && (hostAddress = address.getHostAddress()) != null) {
                                            // Drops an IPv6 scope suffix, so "fe80::1%wlan0"
                                            // becomes "fe80::1".
                                            resolved = kotlin.text.StringsKt.substringBefore(hostAddress, '%', hostAddress);
                                        } else {
                                            resolved = null;
                                        }
                                    } catch (Throwable e) {
                                        resolved = new util.Failure(e);
                                    }
                                    // A resolver exception and an empty result both give a null
                                    // address here and end the start.
                                    endpointAddress = (String) (resolved instanceof util.Failure ? null : resolved);
                                    if (endpointAddress == null) {
                                        break start;
                                    }
                                } else {
                                    endpointAddress = null;
                                }
                                // When no service object exists yet, the service is started and
                                // this thread waits up to 5 seconds on a fresh latch; the await
                                // result is ignored and OwnEngine.service is read again instead.
                                OwnEngineService service = OwnEngine.service;
                                if (service == null) {
                                    OwnEngine.serviceReady = new CountDownLatch(1);
                                    appContext.startService(new Intent(appContext, OwnEngineService.class));
                                    OwnEngine.serviceReady.await(5L, TimeUnit.SECONDS);
                                    service = OwnEngine.service;
                                    if (service == null) {
                                        break start;
                                    }
                                }
                                // Holding the service monitor keeps awaitHandshake from reading
                                // stats while the handle and descriptor change.
                                synchronized (service) {
                                    OwnPlan current = service.config;
                                    // When a native instance is running and the current plan
                                    // accepts the new one through canReplace, keys, endpoint,
                                    // keepalive and MTU are swapped in place without a new VPN
                                    // interface.
                                    if (service.handle != 0L && current != null && current.canReplace(plan)) {
                                        if (!OwnEngine.nativeReplace(service.handle, plan.privateKey, plan.peerPublicKey,
                                                plan.presharedKey, endpointAddress, plan.endpointPort, plan.persistentKeepalive,
                                                plan.mtu)) {
                                            break start;
                                        }
                                        // The stored plan is updated only after nativeReplace
                                        // reports success; on failure the old plan stays recorded.
                                        service.config = plan;
                                    } else {
                                        // Otherwise a new VPN interface is established from the
                                        // plan; an exception or a null descriptor ends the start.
                                        Object established;
                                        try {
                                            established = service.newBuilder(plan).establish();
                                        } catch (Throwable e) {
                                            established = new util.Failure(e);
                                        }
                                        ParcelFileDescriptor descriptor = (ParcelFileDescriptor) (established instanceof util.Failure
                                                ? null : established);
                                        if (descriptor == null) {
                                            break start;
                                        }
                                        // A zero handle means the native start failed; the new
                                        // descriptor is closed so it is not left open.
                                        long nativeStart = OwnEngine.nativeStart(service, descriptor.getFd(), plan.privateKey,
                                                plan.peerPublicKey, plan.presharedKey, endpointAddress, plan.endpointPort,
                                                plan.persistentKeepalive, plan.mtu);
                                        if (nativeStart == 0L) {
                                            try {
                                                descriptor.close();
                                            } catch (Throwable ignored) {
                                            }
                                            break start;
                                        }
                                        // The new handle and descriptor are installed before the
                                        // old instance is stopped, and the old instance is stopped
                                        // before its descriptor is closed.
                                        long oldHandle = service.handle;
                                        ParcelFileDescriptor oldDescriptor = service.tunFd;
                                        service.handle = nativeStart;
                                        service.tunFd = descriptor;
                                        service.config = plan;
                                        if (oldHandle != 0L) {
                                            OwnEngine.nativeStop(oldHandle);
                                        }
                                        if (oldDescriptor != null) {
                                            try {
                                                oldDescriptor.close();
                                            } catch (Throwable ignored) {
                                            }
                                        }
                                    }
                                }
                                // Set only after the native engine is running; the return skips
                                // the GoBackend start below.
                                ownEngineActive = true;
                                return;
                            }
                            break;
                        }
                    }
                    // Reached on every failed native path, including a second availability check
                    // that comes back false.
                    throw new EngineException("our own engine could not bring the tunnel up");
                }
            }

            // On the GoBackend path a running native engine is stopped first, and its flag cleared
            // so isTunnelUp asks GoBackend again.
            if (ownEngineActive) {
                OwnEngineService service = OwnEngine.service;
                if (service != null) {
                    service.stop();
                }
                ownEngineActive = false;
            }

            GoBackend goBackend = this.getBackend();
            // Config.parse throws on a malformed config, and the exception reaches the caller
            // unchanged through rethrow.
            Config parsed = Config.parse(new BufferedReader(new StringReader(config)));
            goBackend.setState(tunnel, Tunnel.State.UP, parsed);
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /* ---- Exit control ---- */

    public final void selectExit(String label) {
        // A label that fails exitIdPattern is ignored silently, and selecting the current exit
        // changes nothing.
        if (WireGuardConfig.exitIdPattern.matches(label)) {
            PrefStore prefs = this.settings;
            // On a real change the old grant is revoked when both a place record and a peers value
            // are stored; if revokeGrant throws, the settings stay as they were.
            if (!label.equals(prefs.get("exit"))) {
                PlaceConfig prev = AppUtils.parseSiteRecord(prefs.get("place"));
                String prevPeers = prefs.get("peers");
                if (prev != null && prevPeers != null) {
                    TunnelClient.INSTANCE.revokeGrant(prevPeers, prev.grant);
                }

                // Stores the new exit and drops the stored place and both web route records, so
                // the next connection does not reuse data tied to the old exit.
                prefs.put("exit", label);
                prefs.remove("place");
                prefs.remove("web-route-at");
                prefs.remove("web-route-seen");
            }
        }
    }

    /* ---- Handshake check ---- */

    public final void retryHandshake() {
        // Runs TunnelSetupTask in mode 1 as the check, under the shared lock.
        synchronized (lock) {
            this.checkHandshake(new TunnelSetupTask(this, 1));
        }
    }

    /**
     * The check's boolean result decides success, and a false result is turned into
     * EngineException so both failure kinds take the same path.
     */
    public final void checkHandshake(kotlin.jvm.functions.Function0 check) {
        try {
            try {
                if (!(Boolean) check.invoke()) {
                    throw new EngineException("no tunnel handshake");
                }
            } catch (Exception e) {
                // A failure while the tunnel still counts as protected is rethrown without
                // touching lockdown or the state sink.
                if (!this.isProtected()) {
                    if (this.isLockdownEnabled() && !this.isTunnelUp()) {
                        try {
                            this.applyLockdown();
                        } catch (Throwable ignored) {
                        }
                    }

                    // When lockdown is enabled and no tunnel is up, the lockdown tunnel is tried
                    // first with its errors ignored; DOWN is reported either way.
                    stateSink.invoke(Tunnel.State.DOWN);
                }

                // Only Exception is caught, so an Error skips lockdown and the DOWN report and
                // reaches the caller directly.
                throw e;
            }

            // Success marks the handshake confirmed before the sink hears UP, so a sink that
            // checks isProtected sees true.
            handshakeDone = true;
            stateSink.invoke(Tunnel.State.UP);
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * With lockdown enabled, disconnect replaces the tunnel with the lockdown tunnel instead of
     * taking it down, and falls back to tearDown only when applyLockdown fails.
     */
    public final void disconnect() {
        synchronized (lock) {
            if (this.isLockdownEnabled()) {
                Object result;
                try {
                    this.applyLockdown();
                    result = kotlin.Unit.INSTANCE;
                } catch (Throwable e) {
                    result = new util.Failure(e);
                }

                if (result instanceof util.Failure) {
                    this.tearDown();
                }
            } else {
                this.tearDown();
            }

            // The web route session is closed and cleared in both cases, after the tunnel change.
            WebRouteClient session = activeSession;
            if (session != null) {
                session.close();
            }

            activeSession = null;
        }
    }

    /**
     * Returns to a fully down state: the native engine is stopped, GoBackend is set down, the
     * lockdown flag is cleared and pinned host addresses are dropped.
     */
    public final void tearDown() {
        try {
            // Cleared first so isProtected is false even when a later step throws.
            handshakeDone = false;
            if (ownEngineActive) {
                OwnEngineService service = OwnEngine.service;
                if (service != null) {
                    service.stop();
                }

                ownEngineActive = false;
            }

            // GoBackend is set down whether or not it was the running engine.
            this.getBackend().setState(tunnel, Tunnel.State.DOWN, null);
            configuring = false;
            TunnelClient.resolvedHosts = kotlin.collections.MapsKt.emptyMap();
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * The first call builds the backend through the lazy holder; later calls return the same
     * object.
     */
    public final GoBackend getBackend() {
        return (GoBackend) this.backendHolder.getValue();
    }

    /**
     * Builds and starts a tunnel that captures all traffic except traffic to the saved API and web
     * route addresses, marking it as a lockdown tunnel and not as protection.
     */
    public final void applyLockdown() throws EngineException, MalformedURLException {
        // Host of the API base, pinned below to its saved address.
        String apiHost = new URL(ROOT).getHost();
        Object peersHost;
        try {
            // A missing or malformed "peers" value gives an empty web route host here instead of
            // an exception.
            peersHost = new URL(this.settings.get("peers")).getHost();
        } catch (Throwable e) {
            peersHost = new util.Failure(e);
        }

        String webRouteHost = (String) (peersHost instanceof util.Failure ? null : peersHost);
        String exclusions = "";
        if (webRouteHost == null) {
            webRouteHost = "";
        }

        // Lockdown needs a saved public address for both the API and the web route; without one
        // the method throws and no tunnel change happens.
        String apiAddr = (String) kotlin.collections.CollectionsKt.firstOrNull(this.readList("api-seen"));
        if (apiAddr == null) {
            throw new EngineException("lockdown cannot hold yet");
        }
        String peerAddr = (String) kotlin.collections.CollectionsKt.firstOrNull(this.readList("web-route-seen"));
        if (peerAddr == null) {
            throw new EngineException("lockdown cannot hold yet");
        }
        // The private key and the peer public key come from two separate newly generated key
        // pairs, so no stored key is used.
        String clientPrivate = new KeyPair().getPrivateKey().toBase64();
        String clientPublic = new KeyPair().getPublicKey().toBase64();

        // distinct drops a repeat when both saved addresses are the same, so one address is not
        // split out twice.
        List peers = kotlin.collections.CollectionsKt.listOf(new String[]{apiAddr, peerAddr});
        Iterable outside = this.getOutsideNetworks();
        ArrayList excludedApps = new ArrayList<>();
        // Entries from getOutsideNetworks that pass isValidDomain are written as
        // ExcludedApplications; with none, the line is left out entirely.
        for (Object item : outside) {
            if (WireGuardConfig.isValidDomain((String) item)) {
                excludedApps.add(item);
            }
        }
        if (!excludedApps.isEmpty()) {
            exclusions = "\n        ExcludedApplications = ".concat(kotlin.collections.CollectionsKt.joinToString(excludedApps, ", ", "", "", -1, "...", null));
        }

        // AllowedIPs cover all of IPv4 except the API and web route addresses.
        List ranges = kotlin.collections.CollectionsKt.listOf(new kotlin.Pair(0L, 0));
        for (String addr : (List<String>) kotlin.collections.CollectionsKt.distinct(peers)) {
            if (!WireGuardConfig.isPublicAddress(addr)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            Iterator octets = kotlin.text.StringsKt.split(addr, new String[]{"."}, false, 0).iterator();
            long ip = 0L;
            while (octets.hasNext()) {
                ip = ip << 8 | Long.parseLong((String) octets.next());
            }
            ArrayList next = new ArrayList<>();
            for (kotlin.Pair range : (List<kotlin.Pair>) ranges) {
                long base = ((Number) range.getFirst()).longValue();
                int prefix = ((Number) range.getSecond()).intValue();
                List pieces;
                split: {
                    if (prefix != 0) {
                        int shift = 32 - prefix;
                        if (ip >>> shift != base >>> shift) {
                            pieces = kotlin.collections.CollectionsKt.listOf(new kotlin.Pair(base, prefix));
                            break split;
                        }
                    }
                    // Lengths prefix+1 to 32 each add one sibling, so splitting a /0 yields 32
                    // ranges; a /32 equal to the address yields an empty range of lengths and
                    // simply disappears.
                    kotlin.ranges.IntRange lengths = new kotlin.ranges.IntRange(prefix + 1, 32);
                    ArrayList parts = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(lengths, 10));
                    pieces = parts;
                    Iterator lengthIterator = lengths.iterator();
                    while (lengthIterator.hasNext()) {
                        int length = ((kotlin.collections.IntIterator) lengthIterator).nextInt();
                        int shift = 32 - length;
                        Long sibling = (ip ^ 1L << shift) & 4294967295L << shift & 0xffffffffL;
                        parts.add(new kotlin.Pair(sibling, length));
                    }
                }
                next.addAll(pieces);
            }
            ranges = next;
        }
        // Ranges are ordered by SortComparator(7) before formatting, so the AllowedIPs line has a
        // stable order.
        Iterable sorted = kotlin.collections.CollectionsKt.sortedWith(ranges, new SortComparator(7));
        ArrayList allowedIps = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(sorted, 10));
        for (kotlin.Pair range : (Iterable<kotlin.Pair>) sorted) {
            long base = ((Number) range.getFirst()).longValue();
            allowedIps.add((base >>> 24) + "." + (base >>> 16 & 0xffL) + "." + (base >>> 8 & 0xffL) + "."
                    + (base & 0xffL) + "/" + ((Number) range.getSecond()).intValue());
        }
        kotlin.Pair[] hosts = new kotlin.Pair[2];
        String joined = kotlin.collections.CollectionsKt.joinToString(allowedIps, ", ", "", "", -1, "...", null);
        // Fixed interface address and DNS, the computed IPv4 ranges plus ::/0 for all IPv6, and no
        // Endpoint line, so the peer has no server to send captured traffic to; trimIndent strips
        // the shared indentation and the blank first and last lines.
        String configuration = kotlin.text.StringsKt.trimIndent("\n        [Interface]\n        PrivateKey = " + clientPrivate
                + "\n        Address = 10.66.255.254/32\n        DNS = 10.66.255.253" + exclusions
                + "\n\n        [Peer]\n        PublicKey = " + clientPublic + "\n        AllowedIPs = " + joined
                + ", ::/0\n    ").concat("\n");
        // The lockdown flag and the pinned hosts are set before the start, so requests to the API
        // and web route hosts resolve to the very addresses left out of AllowedIPs.
        configuring = true;
        hosts[0] = new kotlin.Pair(apiHost, apiAddr);
        hosts[1] = new kotlin.Pair(webRouteHost, peerAddr);
        TunnelClient.resolvedHosts = kotlin.collections.MapsKt.mapOf(hosts);

        // A failed start undoes the flag and the pinned hosts before the exception is passed on.
        try {
            this.startTunnel(configuration);
            return;
        } catch (Exception e) {
            configuring = false;
            TunnelClient.resolvedHosts = kotlin.collections.MapsKt.emptyMap();
            throw e;
        }
    }

    /**
     * Requires all three: a confirmed handshake, a tunnel that is not the lockdown tunnel, and a
     * tunnel that is up.
     */
    public final boolean isProtected() {
        return handshakeDone && !configuring && this.isTunnelUp();
    }

    /**
     * Only the exact value "1" counts as enabled.
     */
    public final boolean isLockdownEnabled() {
        return Objects.equals(this.settings.get("lockdown"), "1");
    }

    /**
     * True when a web route session exists and the tunnel also counts as protected.
     */
    public final boolean hasActiveSession() {
        return activeSession != null && this.isProtected();
    }

    /**
     * Reads the "outside" setting one entry per line and keeps only lines that pass isValidDomain;
     * a missing setting gives an empty list.
     */
    public final List getOutsideNetworks() {
        String outside = this.settings.get("outside");
        List networks;
        if (outside != null) {
            Iterable lines = kotlin.text.StringsKt.split(outside, new String[]{"\n"}, false, 0);
            ArrayList valid = new ArrayList<>();
            for (Object line : lines) {
                if (WireGuardConfig.isValidDomain((String) line)) {
                    valid.add(line);
                }
            }
            // Duplicates are removed and the rest sorted in natural string order, so the generated
            // config text does not depend on input order.
            networks = kotlin.collections.CollectionsKt.sorted(kotlin.collections.CollectionsKt.distinct(valid));
        } else {
            networks = kotlin.collections.CollectionsKt.emptyList();
        }

        return networks;
    }

    /**
     * Returns the stored DNS address only when isPublicAddress accepts it; otherwise null goes to
     * buildConfig.
     */
    public final String getOwnDns() {
        String own = this.settings.get("own-dns");
        return own == null || !WireGuardConfig.isPublicAddress(own) ? null : own;
    }

    /**
     * Builds the normal tunnel config from the client key, place, strict flag, outside networks
     * and own DNS, then starts it.
     */
    public final void connectWithKey(KeyPair clientKey, PlaceConfig place) {
        String privateKey = clientKey.getPrivateKey().toBase64();
        String config = WireGuardConfig.buildConfig(privateKey, place, this.isStrict(), this.getOutsideNetworks(),
                this.getOwnDns());
        // Clearing the lockdown flag and the pinned hosts first makes the new tunnel count as a
        // normal tunnel for isProtected.
        configuring = false;
        TunnelClient.resolvedHosts = kotlin.collections.MapsKt.emptyMap();
        this.startTunnel(config);
    }

    // Resolves host while no tunnel is up and stores its public addresses under prefKey.
    public final List resolveHosts(String host, String prefKey) {
        // Shared empty default for an empty lookup and for a lookup that throws.
        Object out = kotlin.collections.CollectionsKt.emptyList();
        // Returns null without any lookup or settings write while a tunnel is up.
        if (this.isTunnelUp()) {
            return null;
        }
        Object resolved;
        try {
            // A lookup exception is treated like an empty result.
            InetAddress[] candidateAddresses = InetAddress.getAllByName(host);
            int length = candidateAddresses.length;
            if (length != 0) {
                if (length != 1) {
                    resolved = kotlin.collections.CollectionsKt.arrayListOf(candidateAddresses);
                } else {
                    resolved = kotlin.collections.CollectionsKt.listOf(candidateAddresses[0]);
                }
            } else {
                resolved = out;
            }
        } catch (Throwable e) {
            resolved = new util.Failure(e);
        }

        // All resolved addresses are kept here and returned, including ones that are not public.
        List candidates = (List) (!(resolved instanceof util.Failure) ? resolved : out);
        ArrayList hostAddresses = new ArrayList<>();
        Iterator candidateIterator = candidates.iterator();
        while (candidateIterator.hasNext()) {
            String hostAddress = ((InetAddress) candidateIterator.next()).getHostAddress();
            if (hostAddress != null) {
                hostAddresses.add(hostAddress);
            }
        }

        // Only public addresses are stored; when none are public the method returns null and the
        // saved list is left unchanged.
        ArrayList publicHosts = new ArrayList<>();
        for (Object address : hostAddresses) {
            if (WireGuardConfig.isPublicAddress((String) address)) {
                publicHosts.add(address);
            }
        }
        if (publicHosts.isEmpty()) {
            return null;
        }
        String list = kotlin.collections.CollectionsKt.joinToString(publicHosts, ",", "", "", -1, "...", null);
        // Stores the public addresses comma-separated, the format readList splits again.
        this.settings.put(prefKey, list);
        return candidates;
    }

    /* ---- Key rotation ---- */

    public final void ensureKeyRotated() throws EngineException, AppException, IOException, NoSuchAlgorithmException,
            JSONException, KeyFormatException {
        // Runs under the shared lock and rotates at most once per UTC day, and only while the
        // tunnel counts as protected and both a stored key and a place record exist.
        synchronized (lock) {
            if (this.isProtected()) {
                if (!Objects.equals(this.settings.get("key-made"), todayUtc())) {
                    String storedKey = this.settings.get("wg-private");
                    if (storedKey != null) {
                        // Rebuilds the old key pair so the old tunnel can be restored if the new
                        // one fails.
                        KeyPair oldKey = new KeyPair(Key.fromBase64(storedKey));
                        PlaceConfig old = AppUtils.parseSiteRecord(this.settings.get("place"));
                        if (old == null) {
                            return;
                        }

                        String oldPeers = this.settings.get("peers");
                        KeyPair fresh = new KeyPair();
                        TunnelClient client = TunnelClient.INSTANCE;
                        String freshPublicKey = fresh.getPublicKey().toBase64();
                        // Requests a grant for the fresh public key with the stored file key and
                        // exit, then opens a place with it; an unusable place ends the method with
                        // the old tunnel untouched.
                        Grant newGrant = TunnelClient.requestGrant(freshPublicKey, this.settings.get("file-key"),
                                this.settings.get("exit"));
                        PlaceConfig newPlace = client.openTunnel(newGrant);
                        if (!WireGuardConfig.isUsablePlace(newPlace)) {
                            return;
                        }

                        try {
                            // Switches to the fresh key through checkHandshake, so success reports
                            // UP and failure goes through its lockdown and DOWN handling.
                            this.checkHandshake(new VaultDialogTask(this, fresh, newPlace, newGrant, 0));
                        } catch (Exception e) {
                            try {
                                // On failure the old key and place are tried again with their
                                // errors ignored, the new grant is revoked, and the first failure
                                // is rethrown.
                                this.checkHandshake(new VaultDialogTask(this, oldKey, old, oldPeers, 1));
                            } catch (Throwable ignored) {
                            }

                            TunnelClient.INSTANCE.revokeGrant(newGrant.peers, newGrant.grant);
                            throw e;
                        }

                        // With no stored peers value the old grant cannot be named and is left
                        // alone.
                        if (oldPeers == null) {
                            return;
                        }

                        // Old grant revocation is best effort; its failure does not undo the
                        // rotation.
                        try {
                            client.revokeGrant(oldPeers, old.grant);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        }
    }

    // When the web route was already set today the probe runs first, otherwise the direct handshake.
    public final boolean tryWebRoute(KeyPair clientKey, PlaceConfig place, String peersUrl) {
        // Returns true when either the direct tunnel completes a handshake or the web route probe
        // succeeds; a successful direct handshake also deletes the "web-route" day stamp.
        try {
            boolean connected = false;
            Key peerKey = Key.fromBase64(place.serverPublicKey);
            Object address;
            try {
                address = new URL(peersUrl).getHost();
            } catch (Throwable e) {
                address = new util.Failure(e);
            }

            // A malformed URL or an empty host both give a null host and an empty candidate list.
            String host = (String) (address instanceof util.Failure ? null : address);
            if (host == null || host.length() <= 0) {
                host = null;
            }
            List candidateHosts;
            // Fresh lookups are stored under "web-route-seen"; when resolveHosts gives null, the
            // saved addresses are used instead.
            if (host != null) {
                candidateHosts = this.resolveHosts(host, "web-route-seen");
                if (candidateHosts == null) {
                    ArrayList seen = this.readList("web-route-seen");
                    ArrayList seenAddresses = new ArrayList<>();
                    candidateHosts = seenAddresses;
                    for (String seenAddress : (ArrayList<String>) seen) {
                        Object byName;
                        try {
                            // Saved entries are address literals, so getByName turns them into
                            // addresses without a name lookup; entries that fail are skipped.
                            byName = InetAddress.getByName(seenAddress);
                        } catch (Throwable e) {
                            byName = new util.Failure(e);
                        }
                        if (byName instanceof util.Failure) {
                            byName = null;
                        }
                        InetAddress resolved = (InetAddress) byName;
                        if (resolved != null) {
                            seenAddresses.add(resolved);
                        }
                    }
                }
            } else {
                candidateHosts = null;
            }

            List candidates = candidateHosts == null ? kotlin.collections.CollectionsKt.emptyList() : candidateHosts;
            // Any earlier handshake and web route session are dropped before either path is tried.
            handshakeDone = false;
            WebRouteClient session = activeSession;
            if (session != null) {
                session.close();
            }
            activeSession = null;

            // The probe runs first only when "web-route" holds today's UTC date.
            boolean freshPath = Objects.equals(this.settings.get("web-route"), todayUtc());
            // The probe is built once and may run in either branch below.
            ProfileTask probe = new ProfileTask(host, this, clientKey, place, peerKey, candidates, 0);
            // Fresh path: a failed probe falls back to the direct tunnel with an 8-second wait,
            // and if that also fails the method returns false.
            if (freshPath) {
                if (!(Boolean) probe.invoke()) {
                    this.connectWithKey(clientKey, place);
                    boolean handshaken = this.awaitHandshake(peerKey, 8000L);
                    if (handshaken) {
                        this.settings.remove("web-route");
                    }

                    if (!handshaken) {
                        return connected;
                    }
                }
                connected = true;
            } else {
                this.connectWithKey(clientKey, place);
                boolean handshaken = this.awaitHandshake(peerKey, 8000L);
                if (handshaken) {
                    this.settings.remove("web-route");
                }

                // Direct first, then the probe only when the handshake did not arrive within 8
                // seconds.
                if (handshaken || (Boolean) probe.invoke()) {
                    connected = true;
                }

                // When both fail the direct tunnel is started again, so the method returns false
                // with a normal tunnel configured.
                if (!connected) {
                    this.connectWithKey(clientKey, place);
                }
            }

            return connected;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * Splits the stored value on commas and keeps entries that pass isPublicAddress in stored
     * order, so firstOrNull callers get the first saved public address.
     */
    public final ArrayList readList(String prefKey) {
        String stored = this.settings.get(prefKey);
        // A missing preference is split as if it were stored empty, so callers always get a list,
        // never null.
        Iterable parts = kotlin.text.StringsKt.split(stored == null ? "" : stored, new char[]{','}, false, 0);
        ArrayList addresses = new ArrayList<>();
        for (Object part : parts) {
            if (WireGuardConfig.isPublicAddress((String) part)) {
                addresses.add(part);
            }
        }

        return addresses;
    }

    /**
     * Runs under the shared lock so the setting and the tunnel change happen together.
     */
    public final void setLockdown(boolean on) {
        synchronized (lock) {
            if (on) {
                this.settings.put("lockdown", "1");
                // Turning lockdown on applies it at once only when no tunnel is up; a failure is
                // ignored and lockdown then applies on the next disconnect or failed handshake.
                if (!this.isTunnelUp()) {
                    try {
                        this.applyLockdown();
                    } catch (Throwable ignored) {
                    }
                }
            } else {
                // Turning it off tears down only a lockdown tunnel that is up; a normal tunnel
                // keeps running.
                this.settings.remove("lockdown");
                if (configuring && this.isTunnelUp()) {
                    this.tearDown();
                }
            }
        }
    }

    /**
     * Only the exact value "1" counts as strict; the flag is passed to buildConfig.
     */
    public final boolean isStrict() {
        return Objects.equals(this.settings.get("strict"), "1");
    }

    /* ---- The same members under the names other classes call them by ---- */

    /** seenAddress, called on an instance (ActivityTask.kt). */
    public final kotlin.Pair<String, Boolean> fetchServerStatus() {
        return seenAddress();
    }

    /** countries, called on an instance (ActivityTask.kt). */
    public final List<Exit> fetchExits() {
        return countries();
    }

    /** disconnect (CountryTask, ResultTask). */
    public final void stop() {
        this.disconnect();
    }

    /** selectExit (CountryTask). */
    public final void setCountry(String code) {
        this.selectExit(code);
    }

    /** hasActiveSession: the protected tunnel runs through the web route (ActivityTask.kt). */
    public final boolean isWebOnly() {
        return this.hasActiveSession();
    }

    /** hasActiveSession: the server check is skipped while on the web route (TaskRunnable.kt). */
    public final boolean isOffline() {
        return this.hasActiveSession();
    }

    /** isTunnelUp: with lockdown on, a tunnel that is up is what holds the wall (ActivityTask.kt). */
    public final boolean holdsWall() {
        return this.isTunnelUp();
    }

    /**
     * Brings the tunnel up again from the stored key, place and settings, so a changed setting
     * such as the own DNS takes effect (DnsApplyTask). Does nothing while not protected.
     */
    public final void reapply() {
        synchronized (lock) {
            if (this.isProtected()) {
                this.checkHandshake(new TunnelSetupTask(this, 1));
            }
        }
    }

    /**
     * The cast to T is not checked at run time, so any Throwable, checked or not, is thrown as is;
     * the RuntimeException return type only lets callers write throw rethrow(e), and the method
     * never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
