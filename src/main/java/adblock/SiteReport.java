package adblock;

import java.util.List;

/**
 * A site check ("malum"): how host measures up to the law of a place. found is false when the
 * server has no report for the site (then every text is empty). sentence sums it up; checks are the
 * maxims it was held to, each with its level; day is when it was checked.
 */
public final class SiteReport {
    public final String host;
    public final boolean found;
    public final String placeName;
    public final String day;
    public final String sentence;
    public final List<Check> checks;
    public final Watching watching;

    public SiteReport(String host, boolean found, String placeName, String day, String sentence, List<Check> checks,
            Watching watching) {
        this.host = host;
        this.found = found;
        this.placeName = placeName;
        this.day = day;
        this.sentence = sentence;
        this.checks = checks;
        this.watching = watching;
    }

    @Override
    public String toString() {
        return "SiteReport(host=" + host + ", found=" + found + ", placeName=" + placeName + ", day=" + day
                + ", sentence=" + sentence + ", checks=" + checks + ", watching=" + watching + ")";
    }
}
