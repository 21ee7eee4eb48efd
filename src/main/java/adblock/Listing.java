package adblock;

import java.util.List;
import java.util.Map;

/**
 * The site-check list ("malum" flags) as AppUtils.parseFlags reads it: a note on its limits,
 * shown under every flag dialog, and the flags of each flagged site, keyed by its host in lower
 * case without "www.".
 */
public final class Listing {
    public final String limits;
    public final Map<String, List<Flag>> flags;

    public Listing(String limits, Map<String, List<Flag>> flags) {
        this.limits = limits;
        this.flags = flags;
    }
}
