/*
 * Wi-Fi security categories, with NOT_WIFI and UNKNOWN for the other cases.
 */
package adblock;

public enum WifiSecurity {
    NOT_WIFI,
    OPEN,
    OLD,
    OPEN_ENCRYPTED,
    LOCKED,
    UNKNOWN,
}
