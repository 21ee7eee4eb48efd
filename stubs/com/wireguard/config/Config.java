/*
 * Stand-in for com.wireguard.config.Config of the WireGuard tunnel library
 * (com.wireguard.android:tunnel), which is not served here: Config.parse reads a wg-quick text
 * (one [Interface], any number of [Peer] sections, "Name = value" lines, '#' comments) into an
 * Interface and its Peers, refusing what the library refuses with BadConfigException.
 */
package com.wireguard.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class Config {
    private final Interface anInterface;
    private final List<Peer> peers;

    private Config(Interface anInterface, List<Peer> peers) {
        this.anInterface = anInterface;
        this.peers = Collections.unmodifiableList(peers);
    }

    public static Config parse(BufferedReader reader) throws IOException, BadConfigException {
        List<String[]> interfaceLines = null;
        List<List<String[]>> peerSections = new ArrayList<>();
        List<String[]> current = null;
        for (String raw; (raw = reader.readLine()) != null; ) {
            int hash = raw.indexOf('#');
            String line = (hash >= 0 ? raw.substring(0, hash) : raw).trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("[")) {
                String section = line.toLowerCase(Locale.ROOT);
                if (section.equals("[interface]")) {
                    if (interfaceLines != null) {
                        throw new BadConfigException(BadConfigException.Section.CONFIG,
                                BadConfigException.Location.TOP_LEVEL, BadConfigException.Reason.SYNTAX_ERROR, line);
                    }
                    current = interfaceLines = new ArrayList<>();
                } else if (section.equals("[peer]")) {
                    current = new ArrayList<>();
                    peerSections.add(current);
                } else {
                    throw new BadConfigException(BadConfigException.Section.CONFIG,
                            BadConfigException.Location.TOP_LEVEL, BadConfigException.Reason.UNKNOWN_SECTION, line);
                }
                continue;
            }
            int eq = line.indexOf('=');
            if (current == null || eq <= 0) {
                throw current != null && current != interfaceLines ? Peer.c(line) : Interface.c(line);
            }
            current.add(new String[]{line.substring(0, eq).trim(), line.substring(eq + 1).trim()});
        }
        if (interfaceLines == null) {
            throw new BadConfigException(BadConfigException.Section.CONFIG, BadConfigException.Location.TOP_LEVEL,
                    BadConfigException.Reason.MISSING_SECTION, null);
        }
        List<Peer> peers = new ArrayList<>();
        for (List<String[]> section : peerSections) {
            peers.add(Peer.parse(section));
        }
        return new Config(Interface.parse(interfaceLines), peers);
    }

    public Interface getInterface() {
        return anInterface;
    }

    public List<Peer> getPeers() {
        return peers;
    }

    public String toWgQuickString() {
        StringBuilder sb = new StringBuilder("[Interface]\n").append(anInterface.toWgQuickString());
        for (Peer peer : peers) {
            sb.append("\n[Peer]\n").append(peer.toWgQuickString());
        }
        return sb.toString();
    }

    /** A comma-separated value split into trimmed, non-empty parts. */
    static List<String> splitList(String value) {
        List<String> out = new ArrayList<>();
        for (String part : value.split(",")) {
            if (!part.trim().isEmpty()) {
                out.add(part.trim());
            }
        }
        return out;
    }

    /** "address/prefix" (or a bare address) with an IPv4 or IPv6 literal and a prefix that fits it. */
    static boolean isCidr(String text) {
        int slash = text.indexOf('/');
        String address = slash >= 0 ? text.substring(0, slash) : text;
        boolean v4 = address.matches("\\d{1,3}(\\.\\d{1,3}){3}");
        // Any 2 to 45 hex digits, colons and dots that include a colon pass as IPv6 here, so
        // ":::::" is accepted, where the library's numeric address parse refuses it.
        boolean v6 = !v4 && address.contains(":") && address.matches("[0-9A-Fa-f:.]{2,45}");
        if (!v4 && !v6) {
            return false;
        }
        if (v4) {
            for (String octet : address.split("\\.")) {
                if (Integer.parseInt(octet) > 255) return false;
            }
        }
        if (slash < 0) {
            return true;
        }
        try {
            int prefix = Integer.parseInt(text.substring(slash + 1));
            return prefix >= 0 && prefix <= (v4 ? 32 : 128);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static int number(String value, int min, int max, BadConfigException.Section section,
            BadConfigException.Location location) throws BadConfigException {
        try {
            int n = Integer.parseInt(value.trim());
            if (n >= min && n <= max) {
                return n;
            }
        } catch (NumberFormatException ignored) {
        }
        throw new BadConfigException(section, location, BadConfigException.Reason.INVALID_NUMBER, value);
    }
}
