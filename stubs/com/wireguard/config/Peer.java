/*
 * Stand-in for com.wireguard.config.Peer of the WireGuard tunnel library
 * (com.wireguard.android:tunnel), which is not served here: a [Peer] section of a wg-quick text
 * (PublicKey, PresharedKey, AllowedIPs, Endpoint, PersistentKeepalive). a, b, d, e, f, g, h and c
 * are the names the library's minified config code gives its small writers and its syntax-error
 * supplier (syratia/ calls them); which line each writer adds is this stand-in's.
 */
package com.wireguard.config;

import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyFormatException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public final class Peer {
    private final Key publicKey;
    private final Optional<Key> preSharedKey;
    /**
     * Allowed IPs are kept as the raw text of each range in a list, in the order given and with
     * repeats kept. The library's Peer holds them as a set of parsed networks, so getAllowedIps
     * here gives strings, not network objects.
     */
    private final List<String> allowedIps;
    private final Optional<InetEndpoint> endpoint;
    private final Optional<Integer> persistentKeepalive;

    private Peer(Key publicKey, Optional<Key> preSharedKey, List<String> allowedIps, Optional<InetEndpoint> endpoint,
            Optional<Integer> persistentKeepalive) {
        this.publicKey = publicKey;
        this.preSharedKey = preSharedKey;
        this.allowedIps = Collections.unmodifiableList(allowedIps);
        this.endpoint = endpoint;
        this.persistentKeepalive = persistentKeepalive;
    }

    /** Builds the section from its "Name = value" lines (name, value pairs). */
    static Peer parse(List<String[]> lines) throws BadConfigException {
        Key publicKey = null;
        Optional<Key> preSharedKey = Optional.empty();
        List<String> allowedIps = new ArrayList<>();
        Optional<InetEndpoint> endpoint = Optional.empty();
        Optional<Integer> keepalive = Optional.empty();
        for (String[] line : lines) {
            String name = line[0].toLowerCase(java.util.Locale.ROOT);
            String value = line[1];
            switch (name) {
                case "publickey":
                    publicKey = key(value, BadConfigException.Location.PUBLIC_KEY);
                    break;
                case "presharedkey":
                    preSharedKey = Optional.of(key(value, BadConfigException.Location.PRE_SHARED_KEY));
                    break;
                case "allowedips":
                    for (String range : Config.splitList(value)) {
                        if (!Config.isCidr(range)) {
                            throw new BadConfigException(BadConfigException.Section.PEER,
                                    BadConfigException.Location.ALLOWED_IPS, BadConfigException.Reason.INVALID_VALUE, range);
                        }
                        allowedIps.add(range);
                    }
                    break;
                case "endpoint":
                    endpoint = Optional.of(InetEndpoint.parse(value));
                    break;
                case "persistentkeepalive":
                    // A PersistentKeepalive of 0 is kept here as a present value, so
                    // toWgQuickString writes "PersistentKeepalive = 0" back out. The library's
                    // Peer treats 0 as no keepalive and leaves the value empty.
                    keepalive = Optional.of(Config.number(value, 0, 65535, BadConfigException.Section.PEER,
                            BadConfigException.Location.PERSISTENT_KEEPALIVE));
                    break;
                default:
                    throw new BadConfigException(BadConfigException.Section.PEER,
                            BadConfigException.Location.TOP_LEVEL, BadConfigException.Reason.UNKNOWN_ATTRIBUTE, line[0]);
            }
        }
        if (publicKey == null) {
            throw new BadConfigException(BadConfigException.Section.PEER, BadConfigException.Location.PUBLIC_KEY,
                    BadConfigException.Reason.MISSING_ATTRIBUTE, null);
        }
        return new Peer(publicKey, preSharedKey, allowedIps, endpoint, keepalive);
    }

    private static Key key(String value, BadConfigException.Location location) throws BadConfigException {
        try {
            return Key.fromBase64(value);
        } catch (KeyFormatException e) {
            throw new BadConfigException(BadConfigException.Section.PEER, location, BadConfigException.Reason.INVALID_KEY, value);
        }
    }

    public Key getPublicKey() {
        return publicKey;
    }

    public Optional<Key> getPreSharedKey() {
        return preSharedKey;
    }

    public List<String> getAllowedIps() {
        return allowedIps;
    }

    public Optional<InetEndpoint> getEndpoint() {
        return endpoint;
    }

    public Optional<Integer> getPersistentKeepalive() {
        return persistentKeepalive;
    }

    /** The section as wg-quick text. */
    public String toWgQuickString() {
        StringBuilder sb = new StringBuilder();
        if (!allowedIps.isEmpty()) sb.append("AllowedIPs = ").append(String.join(", ", allowedIps)).append('\n');
        endpoint.ifPresent(value -> b(sb, value));
        persistentKeepalive.ifPresent(value -> d(sb, value));
        preSharedKey.ifPresent(value -> a(sb, value));
        sb.append("PublicKey = ").append(publicKey.toBase64()).append('\n');
        return sb.toString();
    }

    /** The section in the userspace (UAPI) form a backend is configured with. */
    public String toWgUserspaceString() {
        StringBuilder sb = new StringBuilder();
        sb.append("public_key=").append(publicKey.toHex()).append('\n');
        for (String range : allowedIps) sb.append("allowed_ip=").append(range).append('\n');
        endpoint.flatMap(InetEndpoint::getResolved).ifPresent(value -> f(sb, value));
        persistentKeepalive.ifPresent(value -> e(sb, value));
        preSharedKey.ifPresent(value -> h(sb, value));
        return sb.toString();
    }

    /** The syntax error for a line of this section that is not "Name = value". */
    public static BadConfigException c(CharSequence line) {
        return new BadConfigException(BadConfigException.Section.PEER, BadConfigException.Location.TOP_LEVEL,
                BadConfigException.Reason.SYNTAX_ERROR, line);
    }

    public static void a(StringBuilder sb, Key preSharedKey) {
        sb.append("PresharedKey = ").append(preSharedKey.toBase64()).append('\n');
    }

    public static void b(StringBuilder sb, InetEndpoint endpoint) {
        sb.append("Endpoint = ").append(endpoint).append('\n');
    }

    public static void d(StringBuilder sb, Integer keepalive) {
        sb.append("PersistentKeepalive = ").append(keepalive).append('\n');
    }

    public static void e(StringBuilder sb, Integer keepalive) {
        sb.append("persistent_keepalive_interval=").append(keepalive).append('\n');
    }

    public static void f(StringBuilder sb, InetEndpoint resolved) {
        sb.append("endpoint=").append(resolved).append('\n');
    }

    /** The endpoint as last resolved, as a wg-quick comment. */
    public static void g(StringBuilder sb, InetEndpoint resolved) {
        sb.append("# Endpoint resolved = ").append(resolved).append('\n');
    }

    public static void h(StringBuilder sb, Key preSharedKey) {
        sb.append("preshared_key=").append(preSharedKey.toHex()).append('\n');
    }
}
