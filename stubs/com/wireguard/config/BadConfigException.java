/*
 * Stand-in for com.wireguard.config.BadConfigException of the WireGuard tunnel library
 * (com.wireguard.android:tunnel), which is not served here: a wg-quick text that Config.parse
 * cannot take, with where (section, attribute) and why.
 */
package com.wireguard.config;

public final class BadConfigException extends Exception {
    public enum Section { CONFIG, INTERFACE, PEER }

    public enum Location {
        TOP_LEVEL, ADDRESS, ALLOWED_IPS, DNS, ENDPOINT, EXCLUDED_APPLICATIONS, INCLUDED_APPLICATIONS,
        LISTEN_PORT, MTU, PERSISTENT_KEEPALIVE, PRE_SHARED_KEY, PRIVATE_KEY, PUBLIC_KEY
    }

    public enum Reason { INVALID_KEY, INVALID_NUMBER, INVALID_VALUE, MISSING_ATTRIBUTE, MISSING_SECTION, SYNTAX_ERROR, UNKNOWN_ATTRIBUTE, UNKNOWN_SECTION }

    private final Section section;
    private final Location location;
    private final Reason reason;
    private final CharSequence text;

    /**
     * The library also has constructors that keep a key, number or parse exception as the cause;
     * this stub has only this one, so getCause() is null.
     */
    public BadConfigException(Section section, Location location, Reason reason, CharSequence text) {
        super(section + " " + location + ": " + reason + (text == null ? "" : " (" + text + ")"));
        this.section = section;
        this.location = location;
        this.reason = reason;
        this.text = text;
    }

    public Section getSection() {
        return section;
    }

    public Location getLocation() {
        return location;
    }

    public Reason getReason() {
        return reason;
    }

    public CharSequence getText() {
        return text;
    }
}
