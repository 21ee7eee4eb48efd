/*
 * Immutable record of one saved login: id, site, user, pass, note and savedAt. The constructor
 * null-checks only user, pass and note, so id, site and savedAt are not checked there. equals
 * compares all six fields through the null-safe areEqual, in declaration order.
 */
package adblock;

public final class VaultItem {
    public final String id;
    public final String site;
    public final String user;
    public final String pass;
    public final String note;
    public final String savedAt;

    public VaultItem(String id, String site, String user, String pass, String note, String savedAt) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(user, "user");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pass, "pass");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(note, "note");
        this.id = id;
        this.site = site;
        this.user = user;
        this.pass = pass;
        this.note = note;
        this.savedAt = savedAt;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VaultItem)) {
            return false;
        }
        VaultItem vaultItem = (VaultItem) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.id, vaultItem.id)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.site, vaultItem.site)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.user, vaultItem.user)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.pass, vaultItem.pass)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.note, vaultItem.note)) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(this.savedAt, vaultItem.savedAt);
    }

    public final int hashCode() {
        // Begins with id times 31, folds site, user, pass and note in through HashUtil.combineHash
        // with 31, and adds savedAt's hash, so it covers the same six fields as equals.
        return this.savedAt.hashCode() + HashUtil.combineHash(this.note, HashUtil.combineHash(this.pass, HashUtil.combineHash(this.user, HashUtil.combineHash(this.site, this.id.hashCode() * 31, 31), 31), 31), 31);
    }

    public final String toString() {
        // Labels the class as Item and savedAt as at in the printed form.
        return "Item(id=" + this.id + ", site=" + this.site + ", user=" + this.user + ", pass=" + this.pass + ", note=" + this.note + ", at=" + this.savedAt + ")";
    }
}
