package adblock;

import android.content.Context;
import android.os.SystemClock;

import app.evvatro.vpn.Vault;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The vault that lives on the phone: where the file is, and what is done with
 * it. Unlocking turns the master password into a key that opens the file, and
 * that key is kept; saving writes the items back under the same key.
 *
 * "Unlocked" has a lifetime. Reading or writing the vault restarts the clock;
 * after ten minutes without use the key is wiped and forgotten.
 */
public final class VaultStore {

    /** The vault file, in the app's private storage. */
    public final File file;

    /**
     * Only the path is fixed here; no file is created or read until it is used.
     */
    public VaultStore(Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        file = new File(context.getFilesDir(), "vault.ocv");
    }


    /**
     * The password, verified: the key it opens the vault with, or null. The
     * password only counts when what it opens parses as vault items.
     */
    public static byte[] unlockVaultKey(String password, byte[] box) {
        // A null cost means the bytes are not a vault, and the caller gets the same null as for a
        // wrong password.
        int[] cost = Vault.INSTANCE.cost(box);
        if (cost == null)
            return null;  // not a vault: the same answer as a wrong password

        // The salt comes from the same 12 to 28 range of the box that saveItems reads. cost[0] and
        // cost[1] are the memory and iteration costs that sealItems writes.
        byte[] key = Vault.INSTANCE.key(Vault.passwordBytes(password), kotlin.collections.ArraysKt.copyOfRange(box, 12, 28),
                cost[0], cost[1]);

        if (key == null)
            return null;

        byte[] clear = Vault.INSTANCE.open(key, box);

        if (clear == null)
            return null;

        // A key that opens the box but yields no parsable items is still refused.
        boolean valid = Vault.parseItems(new String(clear, kotlin.text.Charsets.UTF_8)) != null;
        kotlin.collections.ArraysKt.fill(clear, (byte) 0, 0, clear.length);  // the clear text of every entry must not outlive the check
        // Nothing here sets Vault.cachedKey or Vault.unlockedAt; the vault only counts as unlocked
        // once they are set.
        return valid ? key : null;
    }

    /** Locks the vault: the kept key is wiped and forgotten. */
    public static void lockVault() {
        // The key is shared through Vault, so locking from any VaultStore locks them all. The
        // bytes are wiped before the reference is dropped, so no other holder of the array keeps
        // the key.
        byte[] key = Vault.cachedKey;
        if (key != null) {
            kotlin.collections.ArraysKt.fill(key, (byte) 0, 0, key.length);
        }
        Vault.cachedKey = null;
    }

    /** The bytes of the vault file, or null when it cannot be read. */
    public byte[] readVaultFile() {
        // Any throwable, a missing file included, ends as null.
        Object read;
        try {
            read = kotlin.io.FilesKt.readBytes(file);
        } catch (Throwable e) {
            read = new util.Failure(e);
        }
        return (byte[]) (read instanceof util.Failure ? null : read);
    }

    /** Is the vault unlocked right now? Ten minutes without use lock it first. */
    public boolean isUnlocked() {
        // 600000 ms is ten minutes. elapsedRealtime keeps counting through sleep and ignores
        // changes to the wall clock.
        if (Vault.cachedKey != null && SystemClock.elapsedRealtime() - Vault.unlockedAt > 600000L)
            lockVault();  // unused too long: the key goes, as if someone had tapped lock
        // A kept key with no file reads as locked, but the key itself stays until the timeout or
        // lockVault.
        return Vault.cachedKey != null && file.exists();  // no file, no vault
    }

    /** ... and putting bytes in it: temp file, one rename — never a file
     *  half-written, one way or the other */
    public boolean writeVaultFile(byte[] box) {
        try {
            File parent = file.getParentFile();
            // The temp file sits next to the vault, as vault.ocv.new, so the rename stays within
            // one directory.
            String tempName = file.getName() + ".new";
            File temp = new File(parent, tempName);
            kotlin.io.FilesKt.writeBytes(temp, box);
            return temp.renameTo(file);
        } catch (Throwable disk) {
            return false;  // the old vault is untouched: the temp is the only casualty
        }
    }

    /** Every item in the vault, read fresh off the disk — or nothing, unless
     *  the vault is unlocked. */
    public ArrayList<VaultItem> loadItems() {
        // isUnlocked may itself lock the vault, so the key is read only after it.
        if (!isUnlocked())
            return null;
        byte[] key = Vault.cachedKey;

        if (key == null)
            return null;

        byte[] box = readVaultFile();

        if (box == null)
            return null;

        byte[] clear = Vault.INSTANCE.open(key, box);

        if (clear == null)
            return null;

        // The clock restarts only after a successful open; a failed read or open leaves it
        // running.
        Vault.unlockedAt = SystemClock.elapsedRealtime();  // reading is using: the clock starts over
        ArrayList<VaultItem> items = Vault.parseItems(new String(clear, kotlin.text.Charsets.UTF_8));
        kotlin.collections.ArraysKt.fill(clear, (byte) 0, 0, clear.length);  // kept until parsed: the items carry the fields, the bytes do not
        return items;
    }


    /**
     * Writes the items as JSON, sealed under this key with a fresh nonce and
     * the given salt and costs, into the vault file.
     */
    public boolean sealItems(byte[] key, byte[] salt, int memMiB, int iterations,
                           List<VaultItem> items) {
        try {
            JSONObject root = new JSONObject().put("v", 1);
            JSONArray array = new JSONArray();
            for (VaultItem item : items) {
                array.put(new JSONObject().put("id", item.id).put("site", item.site).put("user", item.user)
                        .put("pass", item.pass).put("note", item.note).put("at", item.savedAt));
            }
            String json = root.put("items", array).toString();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
            byte[] clear = json.getBytes(kotlin.text.Charsets.UTF_8);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(clear, "getBytes(...)");
            // Every seal draws a new 24-byte nonce, even when the key and salt are reused by
            // saveItems.
            byte[] nonce = new byte[24];
            Vault.random.nextBytes(nonce);
            byte[] box = Vault.INSTANCE.seal(key, salt, memMiB, iterations, nonce, clear);
            kotlin.collections.ArraysKt.fill(clear, (byte) 0, 0, clear.length);  // sealed: the copy that carried the passwords must not outlive the call
            // Nothing is written when sealing gives null.
            return box != null && writeVaultFile(box);
        } catch (Throwable thrown) {
            // Checked exceptions such as JSONException leave unchanged.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The unlocked vault, saved with these items. Asks nothing: the key kept
     * at unlock and the salt and costs of the file on disk are used again.
     */
    public boolean saveItems(List<VaultItem> items) {
        if (!isUnlocked())
            return false;

        byte[] box = readVaultFile();

        if (box == null)
            return false;

        // The salt and costs come from the file on disk, so a save never changes them.
        int[] cost = Vault.INSTANCE.cost(box);

        if (cost == null)
            return false;  // not a vault to edit

        // The clock restarts before the key check and the write, even if the save then fails.
        Vault.unlockedAt = SystemClock.elapsedRealtime();  // writing is using: the clock starts over
        byte[] key = Vault.cachedKey;

        if (key == null)
            return false;

        return sealItems(key, kotlin.collections.ArraysKt.copyOfRange(box, 12, 28),
                cost[0], cost[1], items);
    }

    /** Rethrows any throwable, checked ones included, as it is. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so the throwable leaves as it is. The return type only lets
        // callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
