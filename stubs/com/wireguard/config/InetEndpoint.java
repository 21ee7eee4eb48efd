/*
 * Stand-in for com.wireguard.config.InetEndpoint of the WireGuard tunnel library
 * (com.wireguard.android:tunnel), which is not served here: a peer's "host:port" (an IPv6 literal
 * in brackets), and getResolved(), the same endpoint with the host looked up to an address (IPv4
 * first), or empty when the lookup fails.
 */
package com.wireguard.config;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Optional;

public final class InetEndpoint {
    private final String host;
    private final int port;
    private final boolean isResolved;

    private InetEndpoint(String host, int port, boolean isResolved) {
        this.host = host;
        this.port = port;
        this.isResolved = isResolved;
    }

    public static InetEndpoint parse(String endpoint) throws BadConfigException {
        String text = endpoint.trim();
        int colon = text.lastIndexOf(':');
        String host = colon > 0 ? text.substring(0, colon) : "";
        if (host.startsWith("[") && host.endsWith("]") && host.length() > 2) {
            host = host.substring(1, host.length() - 1);
        }
        int port;
        try {
            port = Integer.parseInt(text.substring(colon + 1));
        } catch (NumberFormatException e) {
            port = -1;
        }
        if (host.isEmpty() || port < 1 || port > 65535 || !host.matches("[A-Za-z0-9.:-]+")) {
            throw new BadConfigException(BadConfigException.Section.PEER, BadConfigException.Location.ENDPOINT,
                    BadConfigException.Reason.INVALID_VALUE, endpoint);
        }
        return new InetEndpoint(host, port, host.matches("[0-9.]+") || host.contains(":"));
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /** This endpoint with its host looked up now (IPv4 preferred), or empty when that fails. */
    public Optional<InetEndpoint> getResolved() {
        if (isResolved) {
            return Optional.of(this);
        }
        try {
            InetAddress[] all = InetAddress.getAllByName(host);
            InetAddress chosen = all[0];
            for (InetAddress address : all) {
                if (address instanceof Inet4Address) {
                    chosen = address;
                    break;
                }
            }
            return Optional.of(new InetEndpoint(chosen.getHostAddress(), port, true));
        } catch (UnknownHostException | RuntimeException e) {
            return Optional.empty();
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof InetEndpoint && host.equals(((InetEndpoint) other).host) && port == ((InetEndpoint) other).port;
    }

    @Override
    public int hashCode() {
        return host.hashCode() ^ port;
    }

    @Override
    public String toString() {
        return (host.contains(":") ? "[" + host + "]" : host) + ":" + port;
    }
}
