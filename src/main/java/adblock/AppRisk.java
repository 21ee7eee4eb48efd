/*
 * Six reasons an app can be flagged, carried as the reasons list of a Finding.
 */
package adblock;

public enum AppRisk {
    KNOWN,
    READS_SCREEN,
    ADMIN,
    READS_NOTIFICATIONS,
    HIDDEN,
    OUTSIDE_WITH_POWERS,
}
