package adblock;

/**
 * How much the witness log holds against a site, for the tint of the browser's eye button
 * (TaskRunnable kind 10): NONE leaves it clear, SUSPECT tints it pink (trackers the privacy
 * signal did not stop, all after the page was touched), BLOCKED tints it red (at least one loaded
 * before the page was touched at all).
 */
public enum ShieldAlert {
    NONE, SUSPECT, BLOCKED
}
