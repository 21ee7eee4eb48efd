/*
 * Immutable value record for one site: its name, a trackers count, an early count and a
 * ShieldAlert level. Equality compares all four fields, and the level is compared by identity.
 */
package adblock;

public final class SiteSummary {
    public final int early;
    public final ShieldAlert level;
    public final String site;
    public final int trackers;

    public SiteSummary(String str, int i, int i2, ShieldAlert level) {
        this.site = str;
        this.trackers = i;
        this.early = i2;
        this.level = level;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SiteSummary)) {
            return false;
        }
        SiteSummary site2 = (SiteSummary) obj;
        return kotlin.jvm.internal.Intrinsics.areEqual(this.site, site2.site) && this.trackers == site2.trackers && this.early == site2.early && this.level == site2.level;
    }

    @Override
    public final int hashCode() {
        // Hashes site, trackers, early and level with the factor 31; site and level must be
        // non-null, or hashCode throws NullPointerException.
        return this.level.hashCode() + ((Integer.hashCode(this.early) + ((Integer.hashCode(this.trackers) + (this.site.hashCode() * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Site(site=" + this.site + ", trackers=" + this.trackers + ", early=" + this.early + ", level=" + this.level + ")";
    }
}
