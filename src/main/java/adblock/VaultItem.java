package adblock;

/**
 * The constructor checks only user, pass and note for null. hashCode calls id.hashCode() and
 * savedAt.hashCode() directly, so a null id or savedAt throws there.
 */
public final class VaultItem {
    public final String id;
    public final String site;
    public final String user;
    public final String pass;
    public final String note;
    public final String savedAt;

    public VaultItem(String id, String site, String user, String pass, String note, String savedAt) {
        v.c_2.e(user, "user");
        v.c_2.e(pass, "pass");
        v.c_2.e(note, "note");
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
        if (!v.c_2.a(this.id, vaultItem.id)) {
            return false;
        }
        if (!v.c_2.a(this.site, vaultItem.site)) {
            return false;
        }
        if (!v.c_2.a(this.user, vaultItem.user)) {
            return false;
        }
        if (!v.c_2.a(this.pass, vaultItem.pass)) {
            return false;
        }
        if (!v.c_2.a(this.note, vaultItem.note)) {
            return false;
        }
        return v.c_2.a(this.savedAt, vaultItem.savedAt);
    }

    public final int hashCode() {
        return this.savedAt.hashCode() + HashUtil.combineHash(this.note, HashUtil.combineHash(this.pass, HashUtil.combineHash(this.user, HashUtil.combineHash(this.site, this.id.hashCode() * 31, 31), 31), 31), 31);
    }

    public final String toString() {
        // Prints every field, including pass.
        return "Item(id=" + this.id + ", site=" + this.site + ", user=" + this.user + ", pass=" + this.pass + ", note=" + this.note + ", at=" + this.savedAt + ")";
    }
}
