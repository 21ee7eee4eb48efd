/*
 * Wraps a native crypto library and reads the vault's JSON item list. isAvailable asks a lazy load
 * task whether the library loaded. The passphrase is turned into normalized bytes here before
 * native key derivation, and the derived key is what seal and open take. The static cachedKey and
 * unlockedAt fields are volatile state shared by every reader.
 */
package app.evvatro.vpn;

import adblock.NativeLibraryLoadTask;
import adblock.VaultItem;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;

import util.Lazy;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Vault {
    public static final Vault INSTANCE = new Vault();

    public static final Lazy libraryLoaded = new Lazy(new NativeLibraryLoadTask(2));
    public static volatile byte[] cachedKey;
    public static volatile long unlockedAt;
    public static final SecureRandom random = new SecureRandom();

    public static boolean isAvailable() {
        return (Boolean) libraryLoaded.getValue();
    }

    /** Parses the vault's items; anything unreadable gives null instead of a list. */
    public static ArrayList<VaultItem> parseItems(String json) {
        ArrayList<VaultItem> list;
        try {
            JSONArray items = new JSONObject(json).getJSONArray("items");
            list = new ArrayList<>(items.length());
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                // id, site and pass are required and throw when absent, so one incomplete item
                // makes the whole parse return null; user, note and at default to empty strings.
                list.add(new VaultItem(o.getString("id"), o.getString("site"), o.optString("user"),
                        o.getString("pass"), o.optString("note"), o.optString("at")));
            }
        } catch (Exception e) {
            list = null;
        }
        return list;
    }

    /** The passphrase's bytes: NFKC-normalized, then UTF-8. */
    public static byte[] passwordBytes(String password) {
        // NFKC folds compatibility forms, such as full-width letters into plain ones, so the same
        // passphrase typed in either form yields identical bytes.
        String s = Normalizer.normalize(password, Normalizer.Form.NFKC);
        return s.getBytes(StandardCharsets.UTF_8);
    }

    // Native crypto core.
    public final native int[] cost(byte[] blob);

    public static final native byte[] generate(int length, int mode, byte[] seed);

    public final native byte[] key(byte[] password, byte[] salt, int memory, int iterations);

    public final native byte[] open(byte[] key, byte[] blob);

    public final native byte[] seal(byte[] key, byte[] salt, int memory, int iterations, byte[] nonce, byte[] clear);

    public static final native int secretKind(byte[] text);
}
