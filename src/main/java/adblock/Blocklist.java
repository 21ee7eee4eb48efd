package adblock;

import java.util.Set;

import kotlin.text.Regex;

/**
 * The tracker list (asset shield/trackers.txt, one domain a line), loaded by ShieldCallback mode 1:
 * a third-party request to one of these domains or their subdomains is refused, and logged as a
 * witness when the privacy signal is on. Its patterns also check the columns of a witness line
 * (AdBlockUtils.parseHostLine).
 */
public final class Blocklist {
    /** A lower-case domain of at least two labels, such as tracker.example. */
    public static final Regex domain = new Regex("[a-z0-9_-]+(\\.[a-z0-9_-]+)+");
    /** The time column of a witness line: an instant to the second, such as 2025-05-01T10:20:30Z. */
    public static final Regex instant = new Regex("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z");

    public final Set<String> domains;

    public Blocklist(Set<String> domains) {
        this.domains = domains;
    }
}
