/*
 * Drives `VaultActivity` through the `Screens` helpers and asserts on the visible texts, looked up
 * by string resource in `shows`. `open` builds the screen from the More screen's Passwords entry,
 * `make` creates a vault under `MASTER`, and `unlock` types a password and taps unlock. Background
 * steps are awaited with `settle(vault.worker)` before anything is checked. The system document
 * screen is answered through `pick`, and readable documents are registered by `document`. The last
 * test calls the `Vault` crypto core directly, without the screen.
 */
package app.evvatro.vpn;

import static app.evvatro.vpn.Screens.settle;
import static app.evvatro.vpn.Screens.tap;
import static app.evvatro.vpn.Screens.texts;
import static app.evvatro.vpn.Screens.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import android.widget.EditText;

import adblock.VaultStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class VaultJobsTest {
    /**
     * Serves as the accepted master password throughout. Both the vault and the backup used later
     * are made under it.
     */
    static final String MASTER = "correct horse staple";

    /**
     * Kept so tests can pause, stop, restart and resume the very same activity, and so `vault`
     * always refers to its instance.
     */
    ActivityController<VaultActivity> controller;
    VaultActivity vault;

    @Before
    public void noVaultYet() {
        // Runs before each test, so no vault is left unlocked in `VaultStore` from an earlier
        // test.
        VaultStore.lockVault();
    }

    void open() {
        // `setup` creates, starts and resumes the activity with what `Screens.fromMore` returns
        // for the Passwords entry.
        controller = Robolectric.buildActivity(VaultActivity.class, Screens.fromMore(R.string.more_passwords)).setup();
        vault = controller.get();
    }

    boolean shows(int text) {
        // Matches the resource string exactly against each text the screen shows, not as a
        // substring.
        return texts(vault).contains(vault.getString(text));
    }

    void make() throws Exception {
        // The password and its confirmation. The refusal of differing values in the first test
        // shows the second field is the repeat.
        type(vault, MASTER, MASTER);
        tap(vault, R.string.v_make);
        // Making the vault finishes off the main thread; the screen shows `v_working` until the
        // worker is settled.
        settle(vault.worker);
    }

    /** V1: the vault is made from "More" → Passwords; a short or differing password is refused. */
    @Test
    public void createsTheVault() throws Exception {
        open();
        // `FLAG_SECURE` must be set on the window.
        assertTrue((vault.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue(shows(R.string.v_no_reset));
        type(vault, "short", "short");
        tap(vault, R.string.v_make);
        assertTrue(shows(R.string.v_short));
        type(vault, MASTER, MASTER + "!");
        tap(vault, R.string.v_make);
        assertTrue(shows(R.string.v_differ));
        type(vault, MASTER, MASTER);
        tap(vault, R.string.v_make);
        assertTrue(shows(R.string.v_working));
        settle(vault.worker);
        assertTrue(texts(vault).toString(), shows(R.string.v_made));
        assertTrue(shows(R.string.v_empty));
        byte[] box = Files.readAllBytes(vault.getVault().file.toPath());
        // The file on disk begins with these four ASCII bytes. The plain JSON key `items` must not
        // appear anywhere in its raw bytes, so the item list is not stored readable.
        assertEquals("OCV1", new String(box, 0, 4, StandardCharsets.US_ASCII));
        assertFalse(new String(box, StandardCharsets.ISO_8859_1).contains("items"));
    }

    void unlock(String master) throws Exception {
        // The unlock screen has a single password field.
        type(vault, master);
        tap(vault, R.string.v_unlock);
        settle(vault.worker);
    }

    /** V2: unlock (a wrong password refused); lock by the button, on leaving, and after 10 idle minutes. */
    @Test
    public void unlocksAndLocks() throws Exception {
        open();
        make();
        tap(vault, R.string.v_lock);
        assertTrue(shows(R.string.v_unlock));
        // The same words in another order are still refused, and the unlock button stays.
        unlock("horse staple correct");
        assertTrue(shows(R.string.v_wrong));
        assertTrue(shows(R.string.v_unlock));
        unlock(MASTER);
        assertTrue(shows(R.string.v_add));

        // Idling 11 minutes goes past the 10-minute limit. The next add and keep therefore end on
        // the unlock screen. After unlocking, the list is still empty, so the item typed while
        // locked was not kept.
        ShadowLooper.idleMainLooper(11, TimeUnit.MINUTES);
        tap(vault, R.string.v_add);
        type(vault, "example.com", "ann", "pass-word-1", "");
        tap(vault, R.string.v_keep);
        assertTrue(shows(R.string.v_unlock));
        unlock(MASTER);
        assertTrue(shows(R.string.v_empty));

        // Stopping the activity locks the vault, and coming back shows the unlock screen.
        controller.pause().stop();
        assertFalse(vault.getVault().isUnlocked());
        controller.restart().resume();
        assertTrue(shows(R.string.v_unlock));
    }

    /** The links of the list, in order, with this label. */
    void tapNth(int label, int n) {
        // `findAll` collects every view showing the label in tree order, so `n` picks the n-th
        // row's link. The main looper is idled so the click's posted work runs.
        List<android.view.View> links = new java.util.ArrayList<>();
        Screens.findAll(Screens.root(vault), vault.getString(label), links);
        links.get(n).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * V3: add items (one with a made-up password, after an empty site is refused), list them,
     * copy a password (gone from the clipboard 30 s later), change one, remove one.
     */
    @Test
    public void keepsItems() throws Exception {
        open();
        make();
        tap(vault, R.string.v_add);
        // Closing the add form without keeping leaves the list empty.
        tap(vault, R.string.close);
        assertTrue(shows(R.string.v_empty));
        tap(vault, R.string.v_add);
        // An empty site is refused with the `v_need` toast, and the form stays open for the next
        // typing.
        type(vault, "", "ann", "pass-word-1", "");
        tap(vault, R.string.v_keep);
        assertEquals(vault.getString(R.string.v_need), ShadowToast.getTextOfLatestToast());
        // The password field, index 2 of site, user, password and note, is left empty so the
        // generator can fill it.
        List<EditText> fields = type(vault, "https://www.Example.com/login", "ann", "", "work");
        tap(vault, R.string.v_make_one);
        String made = fields.get(2).getText().toString();
        // The lookaheads require at least one lowercase letter, one uppercase letter, one digit
        // and one other character. The length must be exactly 20.
        assertTrue(made, made.matches("(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9])(?=.*[^a-zA-Z0-9]).{20}"));
        tap(vault, R.string.v_keep);
        assertTrue(shows(R.string.v_kept));
        tap(vault, R.string.v_add);
        type(vault, "mail.example", "bob", "hunter2hunter2", "");
        tap(vault, R.string.v_keep);
        List<String> shown = texts(vault);
        assertTrue(shown.toString(), shown.indexOf("ann") == shown.indexOf("example.com") + 1
                && shown.indexOf("mail.example") > shown.indexOf("work") && !shown.contains(made));

        // The first copy link belongs to the `example.com` item, whose password is the made one.
        tapNth(R.string.v_copy, 0);
        assertTrue(shows(R.string.v_copied));
        ClipboardManager clipboard = vault.getSystemService(ClipboardManager.class);
        assertEquals(made, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The clip description carries the sensitive-content extra set to true.
        assertTrue(clipboard.getPrimaryClipDescription().getExtras().getBoolean("android.content.extra.IS_SENSITIVE"));
        // After 30 seconds the clipboard is emptied.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertFalse(clipboard.hasPrimaryClip());

        tapNth(R.string.v_change, 1);
        // The second change link opens bob's item. The password field comes back holding
        // `hunter2hunter2`, so the change form starts filled with the stored values.
        fields = type(vault, null, "bobby");
        assertEquals("hunter2hunter2", fields.get(2).getText().toString());
        tap(vault, R.string.v_keep);
        assertTrue(texts(vault).contains("bobby"));
        // `bob` no longer appears as an exact text once `bobby` is kept.
        assertFalse(texts(vault).contains("bob"));

        tapNth(R.string.v_change, 0);
        // Removing needs a second confirmation; afterwards one item remains in storage.
        tap(vault, R.string.v_remove);
        tap(vault, R.string.v_remove_sure);
        assertTrue(shows(R.string.v_removed));
        assertFalse(texts(vault).contains("example.com"));
        assertEquals(1, vault.getVault().loadItems().size());
    }

    /** Picks this document in the system's document screen the vault opened, as the system would. */
    void pick(String action, Uri document) {
        // Takes the intent the vault started for a result and checks its action. Stopping while
        // the picker is on top locks the vault for `ACTION_OPEN_DOCUMENT` but leaves it unlocked
        // for `ACTION_CREATE_DOCUMENT`, so a backup can still be written. The result is delivered
        // between restart and resume, as on a device.
        Intent asked = shadowOf(vault).getNextStartedActivityForResult().intent;
        assertEquals(action, asked.getAction());
        controller.pause().stop();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT.equals(action), !vault.getVault().isUnlocked());
        controller.restart();
        shadowOf(vault).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(document));
        controller.resume();
    }

    /** A document the system's document provider serves with these bytes. */
    static Uri document(String name, byte[] bytes) {
        // The document name follows `primary%3A`. The supplier gives each open a fresh stream over
        // the same bytes, so one backup can be picked several times.
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /**
     * V4: back up to a file, change the master password (a wrong current one refused), delete the
     * vault, then restore the backup into the empty vault (a foreign file and a wrong password refused).
     */
    @Test
    public void backsUpChangesDeletesRestores() throws Exception {
        open();
        make();
        tap(vault, R.string.v_add);
        type(vault, "example.com", "ann", "pass-word-1", "");
        tap(vault, R.string.v_keep);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        Uri made = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aapp-vault.ocv");
        // Whatever the backup writes to this URI is collected in `saved`.
        shadowOf(vault.getContentResolver()).registerOutputStream(made, saved);
        tap(vault, R.string.v_backup);
        pick(Intent.ACTION_CREATE_DOCUMENT, made);
        assertTrue(shows(R.string.v_backed_up));
        // The backup must be byte-for-byte equal to the vault file.
        assertArrayEquals(Files.readAllBytes(vault.getVault().file.toPath()), saved.toByteArray());
        Uri backup = document("app-vault.ocv", saved.toByteArray());

        String fresh = "battery staple horse";
        // The change form is opened and closed once before the real tries.
        tap(vault, R.string.v_new_master);
        tap(vault, R.string.close);
        tap(vault, R.string.v_new_master);
        // The fields are current, new and repeat. Length and mismatch are refused at once with a
        // toast.
        type(vault, MASTER, "short", "short");
        tap(vault, R.string.v_change_it);
        assertEquals(vault.getString(R.string.v_short), ShadowToast.getTextOfLatestToast());
        type(vault, MASTER, fresh, fresh + "!");
        tap(vault, R.string.v_change_it);
        assertEquals(vault.getString(R.string.v_differ), ShadowToast.getTextOfLatestToast());
        // A wrong current password is found only after the worker runs. It shows as the
        // `v_wrong_current` text, not as a toast.
        type(vault, fresh, fresh, fresh);
        tap(vault, R.string.v_change_it);
        settle(vault.worker);
        assertTrue(shows(R.string.v_wrong_current));
        tap(vault, R.string.v_new_master);
        type(vault, MASTER, fresh, fresh);
        tap(vault, R.string.v_change_it);
        settle(vault.worker);
        assertTrue(shows(R.string.v_changed));
        // Locking and unlocking with `fresh` proves the new password opens the vault and the items
        // survived.
        tap(vault, R.string.v_lock);
        unlock(fresh);
        assertTrue(texts(vault).contains("example.com"));

        // Delete first shows `v_delete_about` and can be closed. Only the second confirmation
        // removes the file.
        tap(vault, R.string.v_delete);
        assertTrue(shows(R.string.v_delete_about));
        tap(vault, R.string.close);
        tap(vault, R.string.v_delete);
        tap(vault, R.string.v_delete_sure);
        assertTrue(shows(R.string.v_deleted));
        assertFalse(vault.getVault().file.exists());

        tap(vault, R.string.v_restore);
        // A plain text file is refused as `v_not_ours`.
        pick(Intent.ACTION_OPEN_DOCUMENT, document("notes.txt", "not a vault, just notes".getBytes(StandardCharsets.UTF_8)));
        assertTrue(shows(R.string.v_not_ours));
        tap(vault, R.string.v_restore);
        pick(Intent.ACTION_OPEN_DOCUMENT, backup);
        // The password prompt for the backup can be closed, after which the backup is picked
        // again.
        tap(vault, R.string.close);
        tap(vault, R.string.v_restore);
        pick(Intent.ACTION_OPEN_DOCUMENT, backup);
        // The backup was made under `MASTER`, before the change, so `fresh` is refused with
        // `v_wrong_backup`. The vault stays empty and offers `v_make`.
        type(vault, fresh);
        tap(vault, R.string.v_open_backup);
        settle(vault.worker);
        assertTrue(shows(R.string.v_wrong_backup));
        assertTrue(shows(R.string.v_make));
        tap(vault, R.string.v_restore);
        pick(Intent.ACTION_OPEN_DOCUMENT, backup);
        type(vault, MASTER);
        tap(vault, R.string.v_open_backup);
        settle(vault.worker);
        assertTrue(shows(R.string.v_restored));
        assertTrue(texts(vault).contains("example.com"));
    }

    /**
     * What is not this vault is refused: a changed byte in the file (the open list locks and the
     * right password no longer opens it), a picked file past 8 MiB or with costs out of bounds;
     * and a cancelled pick lets leaving lock again.
     */
    @Test
    public void refusesWhatIsNotItsVault() throws Exception {
        open();
        make();
        tap(vault, R.string.v_backup);
        // The backup pick is cancelled. Afterwards leaving still locks, since no create-document
        // result is pending.
        Intent asked = shadowOf(vault).getNextStartedActivityForResult().intent;
        shadowOf(vault).receiveResult(asked, Activity.RESULT_CANCELED, null);
        controller.pause().stop();
        assertFalse(vault.getVault().isUnlocked());
        controller.restart().resume();
        unlock(MASTER);

        File file = vault.getVault().file;
        byte[] box = Files.readAllBytes(file.toPath());
        // Flips the lowest bit of the last byte of the file. The next keep locks the vault, and
        // the right password then gets `v_wrong`.
        box[box.length - 1] ^= 1;
        Files.write(file.toPath(), box);
        tap(vault, R.string.v_add);
        type(vault, "example.com", "ann", "pass-word-1", "");
        tap(vault, R.string.v_keep);
        assertTrue(shows(R.string.v_unlock));
        unlock(MASTER);
        assertTrue(shows(R.string.v_wrong));

        file.delete();
        controller.pause().stop().restart().resume();
        // One byte past 8 MiB. The real vault bytes are at the start and the rest are zero.
        byte[] big = new byte[8 * 1024 * 1024 + 1];
        System.arraycopy(box, 0, big, 0, box.length);
        // A copy of the vault with only byte index 5 changed.
        byte[] greedy = box.clone();
        greedy[5] = 0x40; // 4 GiB of memory for the key
        // Both files are refused at pick time with `v_not_ours`, before any password is asked.
        for (byte[] picked : new byte[][] {big, greedy}) {
            tap(vault, R.string.v_restore);
            pick(Intent.ACTION_OPEN_DOCUMENT, document("picked.ocv", picked));
            assertTrue(shows(R.string.v_not_ours));
        }
    }

    /**
     * The crypto core (libocvault): a box opens only under its key and unchanged, header included;
     * costs are read back and bounded; the generator keeps to its length, classes and seed.
     */
    @Test
    public void cryptoCore() {
        // Everything below needs the native library loaded.
        assertTrue("libocvault loads", Vault.isAvailable());
        Vault core = Vault.INSTANCE;
        // A 16-byte salt and a 24-byte nonce; the 8-byte salt below is refused.
        byte[] salt = new byte[16];
        byte[] nonce = new byte[24];
        byte[] clear = "{\"v\":1,\"items\":[]}".getBytes(StandardCharsets.UTF_8);
        byte[] key = core.key(Vault.passwordBytes(MASTER), salt, 8192, 1);
        byte[] box = core.seal(key, salt, 8192, 1, nonce, clear);
        // `seal` records the costs it was given, and `cost` reads back exactly 8192 and 1.
        assertArrayEquals(new int[] {8192, 1}, core.cost(box));
        assertArrayEquals(clear, core.open(key, box));
        // Derivation is repeatable for the same password, salt and costs. A password differing by
        // one character gives another key, and under it `open` returns null.
        assertArrayEquals(key, core.key(Vault.passwordBytes(MASTER), salt, 8192, 1));
        assertFalse(java.util.Arrays.equals(key, core.key(Vault.passwordBytes(MASTER + "."), salt, 8192, 1)));
        assertEquals(null, core.open(core.key(Vault.passwordBytes(MASTER + "."), salt, 8192, 1), box));
        // A one-bit flip at any of these positions, including the last byte, makes `open` return
        // null.
        for (int at : new int[] {9, 12, 30, 52, box.length - 1}) {
            byte[] changed = box.clone();
            changed[at] ^= 1;
            assertEquals("byte " + at, null, core.open(key, changed));
        }
        // A box cut to 67 bytes yields no costs.
        assertEquals(null, core.cost(java.util.Arrays.copyOf(box, 67)));
        // A cost of 4096 is refused by `seal`, just as an 8-byte salt is refused by `key`.
        assertEquals(null, core.seal(key, salt, 4096, 1, nonce, clear));
        assertEquals(null, core.key(Vault.passwordBytes(MASTER), new byte[8], 8192, 1));

        byte[] seed = new byte[1280];
        Vault.random.nextBytes(seed);
        // As asserted here, class value 1 yields only lowercase letters and 4 only digits, 20
        // characters each. A 1279-byte seed is refused with 15, and 0 is refused even with a full
        // 1280-byte seed.
        assertTrue(new String(Vault.generate(20, 1, seed), StandardCharsets.US_ASCII).matches("[a-z]{20}"));
        assertTrue(new String(Vault.generate(20, 4, seed), StandardCharsets.US_ASCII).matches("[0-9]{20}"));
        assertEquals(null, Vault.generate(20, 15, new byte[1279]));
        assertEquals(null, Vault.generate(20, 0, seed));
    }
}
