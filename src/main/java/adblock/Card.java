/*
 * Immutable value record for one month, holding a refused count, a sites count and a nullable
 * deleted value. Equality, hashing and the text form all cover the same four fields.
 */
package adblock;

public final class Card {
    public final Long deleted;
    public final String month;
    public final long refused;
    public final int sites;

    public Card(int i, long j, String str) {
        this.month = str;
        this.refused = j;
        this.sites = i;
        // The only constructor leaves deleted null, so cards built here can differ only by month,
        // refused and sites.
        this.deleted = null;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Card)) {
            return false;
        }
        Card card = (Card) obj;
        return kotlin.jvm.internal.Intrinsics.areEqual(this.month, card.month) && this.refused == card.refused && this.sites == card.sites && kotlin.jvm.internal.Intrinsics.areEqual(this.deleted, card.deleted);
    }

    @Override
    public final int hashCode() {
        // Folds month, refused, sites and deleted with the factor 31; a null deleted adds 0 to the
        // hash.
        int hashCode = (Long.hashCode(this.refused) + (this.month.hashCode() * 31)) * 31;
        Long l = this.deleted;
        return (Integer.hashCode(this.sites) + hashCode) * 31 + (l == null ? 0 : l.hashCode());
    }

    @Override
    public final String toString() {
        return "Card(month=" + this.month + ", refused=" + this.refused + ", sites=" + this.sites + ", deleted=" + this.deleted + ")";
    }
}
