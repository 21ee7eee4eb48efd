/*
 * Stand-in for com.wireguard.config.Interface of the WireGuard tunnel library
 * (com.wireguard.android:tunnel), which is not served here: the [Interface] section of a wg-quick
 * text (PrivateKey, Address, DNS, ExcludedApplications, IncludedApplications, ListenPort, MTU).
 * a, b, d, e and c are the names the library's minified config code gives its small writers and
 * its syntax-error supplier (syratia/ calls them); which line each writer adds is this stand-in's.
 */
package com.wireguard.config;

import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyFormatException;
import com.wireguard.crypto.KeyPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public final class Interface {
    private final KeyPair keyPair;
    private final List<String> addresses;
    private final List<String> dnsServers;
    private final List<String> excludedApplications;
    private final List<String> includedApplications;
    private final Optional<Integer> listenPort;
    private final Optional<Integer> mtu;

    private Interface(KeyPair keyPair, List<String> addresses, List<String> dnsServers, List<String> excluded,
            List<String> included, Optional<Integer> listenPort, Optional<Integer> mtu) {
        this.keyPair = keyPair;
        this.addresses = Collections.unmodifiableList(addresses);
        this.dnsServers = Collections.unmodifiableList(dnsServers);
        this.excludedApplications = Collections.unmodifiableList(excluded);
        this.includedApplications = Collections.unmodifiableList(included);
        this.listenPort = listenPort;
        this.mtu = mtu;
    }

    /** Builds the section from its "Name = value" lines (name, value pairs). */
    static Interface parse(List<String[]> lines) throws BadConfigException {
        Key privateKey = null;
        List<String> addresses = new ArrayList<>();
        List<String> dns = new ArrayList<>();
        List<String> excluded = new ArrayList<>();
        List<String> included = new ArrayList<>();
        Optional<Integer> listenPort = Optional.empty();
        Optional<Integer> mtu = Optional.empty();
        for (String[] line : lines) {
            String name = line[0].toLowerCase(java.util.Locale.ROOT);
            String value = line[1];
            switch (name) {
                case "privatekey":
                    try {
                        privateKey = Key.fromBase64(value);
                    } catch (KeyFormatException e) {
                        throw new BadConfigException(BadConfigException.Section.INTERFACE,
                                BadConfigException.Location.PRIVATE_KEY, BadConfigException.Reason.INVALID_KEY, value);
                    }
                    break;
                case "address":
                    for (String address : Config.splitList(value)) {
                        if (!Config.isCidr(address)) {
                            throw new BadConfigException(BadConfigException.Section.INTERFACE,
                                    BadConfigException.Location.ADDRESS, BadConfigException.Reason.INVALID_VALUE, address);
                        }
                        addresses.add(address);
                    }
                    break;
                case "dns":
                    dns.addAll(Config.splitList(value));
                    break;
                case "excludedapplications":
                    excluded.addAll(Config.splitList(value));
                    break;
                case "includedapplications":
                    included.addAll(Config.splitList(value));
                    break;
                case "listenport":
                    listenPort = Optional.of(Config.number(value, 0, 65535, BadConfigException.Section.INTERFACE,
                            BadConfigException.Location.LISTEN_PORT));
                    break;
                case "mtu":
                    mtu = Optional.of(Config.number(value, 0, 65535, BadConfigException.Section.INTERFACE,
                            BadConfigException.Location.MTU));
                    break;
                default:
                    throw new BadConfigException(BadConfigException.Section.INTERFACE,
                            BadConfigException.Location.TOP_LEVEL, BadConfigException.Reason.UNKNOWN_ATTRIBUTE, line[0]);
            }
        }
        if (privateKey == null) {
            throw new BadConfigException(BadConfigException.Section.INTERFACE, BadConfigException.Location.PRIVATE_KEY,
                    BadConfigException.Reason.MISSING_ATTRIBUTE, null);
        }
        if (!excluded.isEmpty() && !included.isEmpty()) {
            throw new BadConfigException(BadConfigException.Section.INTERFACE,
                    BadConfigException.Location.INCLUDED_APPLICATIONS, BadConfigException.Reason.INVALID_VALUE, null);
        }
        return new Interface(new KeyPair(privateKey), addresses, dns, excluded, included, listenPort, mtu);
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    /**
     * The library's getter gives a Set of InetNetwork; this stub gives the address texts as a List
     * that keeps file order and duplicates.
     */
    public List<String> getAddresses() {
        return addresses;
    }

    /**
     * The library gives a Set of InetAddress; this stub keeps every comma-separated DNS entry as
     * an unchecked String in a List.
     */
    public List<String> getDnsServers() {
        return dnsServers;
    }

    /**
     * The library gives a Set of String here and for the included applications; this stub's Lists
     * keep duplicates.
     */
    public List<String> getExcludedApplications() {
        return excludedApplications;
    }

    public List<String> getIncludedApplications() {
        return includedApplications;
    }

    public Optional<Integer> getListenPort() {
        return listenPort;
    }

    public Optional<Integer> getMtu() {
        return mtu;
    }

    /** The section as wg-quick text. */
    public String toWgQuickString() {
        StringBuilder sb = new StringBuilder();
        if (!addresses.isEmpty()) sb.append("Address = ").append(String.join(", ", addresses)).append('\n');
        if (!dnsServers.isEmpty()) sb.append("DNS = ").append(String.join(", ", dnsServers)).append('\n');
        if (!excludedApplications.isEmpty()) {
            sb.append("ExcludedApplications = ").append(String.join(", ", excludedApplications)).append('\n');
        }
        if (!includedApplications.isEmpty()) {
            sb.append("IncludedApplications = ").append(String.join(", ", includedApplications)).append('\n');
        }
        listenPort.ifPresent(port -> a(sb, port));
        mtu.ifPresent(value -> d(sb, value));
        sb.append("PrivateKey = ").append(keyPair.getPrivateKey().toBase64()).append('\n');
        return sb.toString();
    }

    /** The section in the userspace (UAPI) form a backend is configured with. */
    public String toWgUserspaceString() {
        StringBuilder sb = new StringBuilder();
        sb.append("private_key=").append(keyPair.getPrivateKey().toHex()).append('\n');
        listenPort.ifPresent(port -> b(sb, port));
        // The library's userspace string stops after listen_port and writes nothing for the MTU;
        // this stub's extra '#' line is its own.
        mtu.ifPresent(value -> e(sb, value));
        return sb.toString();
    }

    /** The syntax error for a line of this section that is not "Name = value". */
    public static BadConfigException c(CharSequence line) {
        return new BadConfigException(BadConfigException.Section.INTERFACE, BadConfigException.Location.TOP_LEVEL,
                BadConfigException.Reason.SYNTAX_ERROR, line);
    }

    public static void a(StringBuilder sb, Integer listenPort) {
        sb.append("ListenPort = ").append(listenPort).append('\n');
    }

    public static void b(StringBuilder sb, Integer listenPort) {
        sb.append("listen_port=").append(listenPort).append('\n');
    }

    public static void d(StringBuilder sb, Integer mtu) {
        sb.append("MTU = ").append(mtu).append('\n');
    }

    /** The MTU is set on the tunnel interface, not through UAPI: written as a comment there. */
    public static void e(StringBuilder sb, Integer mtu) {
        sb.append("# mtu=").append(mtu).append('\n');
    }
}
