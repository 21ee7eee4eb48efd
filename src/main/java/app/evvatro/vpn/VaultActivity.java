/*
 * Hosts a password vault screen that switches between three views by vault state: a creation form
 * when no vault file exists, an unlock form when it exists but is locked, and a sorted item list
 * once unlocked. Every view is rebuilt from scratch through the shared PageBuilder, and its
 * buttons hand their work to task objects that receive this activity. Slow work goes through
 * runInBackground onto a single worker thread. A one-shot pendingMessage lets an action set text
 * that the next rebuilt screen shows once. The vault is locked in onStop unless a result is
 * awaited, and backup export and restore finish in onActivityResult.
 */
package app.evvatro.vpn;

import ui.PageBuilder;

import kotlin.comparisons.ComparisonsKt;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.EditText;

import adblock.ActionTask;
import adblock.TunnelTask;
import adblock.MappingFunction;
import adblock.ProfileTask;
import adblock.TaskRunnable;
import adblock.VaultActionTask;
import adblock.VaultCopyTask;
import adblock.VaultDialogTask;
import adblock.VaultItem;
import adblock.VaultStore;
import adblock.VaultTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import util.Failure;
import util.Lazy;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Ref;
import kotlin.io.CloseableKt;

public final class VaultActivity extends Activity {
    public static final int DEFAULT_FLAGS = 0;

    public final Lazy vaultLazy = new Lazy(new VaultActionTask(this, 2));
    public final Lazy backupLazy = new Lazy(new VaultActionTask(this, 3));
    /**
     * Single thread, so jobs from runInBackground run one at a time in the order submitted;
     * onDestroy shuts it down, which refuses new jobs but lets queued ones finish.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final PageBuilder screen = new PageBuilder(this);

    /**
     * Text for the next screen build; flushPendingMessage shows it once and resets it, and an
     * empty string means there is nothing to show.
     */
    public String pendingMessage = "";

    /**
     * skipNextResume makes the next onResume keep the current screen instead of calling
     * refreshScreen, and onResume clears it again.
     */
    public boolean skipNextResume;
    /**
     * expectingResult stops onStop from locking the vault while another activity is open for a
     * result; onActivityResult clears it.
     */
    public boolean expectingResult;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep vault contents out of screenshots and recent-apps previews.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Without an available vault the activity closes at once and never builds a screen.
        if (!Vault.isAvailable()) {
            finish();
            return;
        }
        refreshScreen();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (skipNextResume) {
            skipNextResume = false;
        } else if (Vault.isAvailable()) {
            refreshScreen();
        }
    }

    @Override
    public final void onStop() {
        // Lock when leaving, unless waiting for an activity result or being recreated.
        if (!expectingResult && !isChangingConfigurations()) {
            getVault().lockVault();
        }
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    public final VaultStore getVault() {
        return (VaultStore) vaultLazy.getValue();
    }

    public final void refreshScreen() {
        // Three cases: no file gives the creation form, a file that is locked gives the unlock
        // form, and an unlocked vault gives the item list.
        boolean exists = getVault().file.exists();
        if (!exists) {
            screen.showScreen(R.string.v_title);
            PageBuilder.addCaption(screen, getString(R.string.v_about), 0f, DEFAULT_FLAGS, 14);
            EditText typeA = PageBuilder.addInput(screen, R.string.v_master, true, null, 4);
            EditText typeB = PageBuilder.addInput(screen, R.string.v_again, true, null, 4);
            PageBuilder.addCaption(screen, getString(R.string.v_no_reset), 15f, -7630182, 8);
            // Both password inputs are handed to the same VaultTask, which gets the fields
            // themselves rather than their text.
            PageBuilder.addButton(screen, R.string.v_make, DEFAULT_FLAGS, 14, new VaultTask(typeA, typeB, this, 2), 2);
            PageBuilder.addButton(screen, R.string.v_restore, -4603962, DEFAULT_FLAGS, new VaultActionTask(this, 1), 4);
            flushPendingMessage(screen);
        } else if (!getVault().isUnlocked()) {
            showUnlockScreen();
        } else {
            List<VaultItem> items = getVault().loadItems();
            // A null item list is handled like a locked vault: the store is locked and the unlock
            // form shown, so the list view is never built without data.
            if (items == null) {
                getVault().lockVault();
                showUnlockScreen();
                return;
            }
            screen.showScreen(R.string.v_title);
            if (items.isEmpty()) PageBuilder.addCaption(screen, getString(R.string.v_empty), 0f, DEFAULT_FLAGS, 14);
            // compareBy orders by the first key and uses the second only when the first ties;
            // sortedWith returns a new list and leaves items unchanged.
            for (final VaultItem item : (List<VaultItem>) CollectionsKt.sortedWith(items, ComparisonsKt.compareBy(new MappingFunction(14), new MappingFunction(15)))) {
                screen.addText(item.site, 22f, -723208, 18);
                String user = item.user;
                // Empty user and note lines are left out, so an item may show only its site
                // heading and links.
                if (user.length() > 0) screen.addText(user, 16f, -4603962, 0);
                String note = item.note;
                if (note.length() > 0) screen.addText(note, 16f, -7630182, 0);
                // Each item gets a copy link and a change link, both VaultCopyTask objects for
                // this item that differ only in their mode number.
                screen.addLinkRes(R.string.v_copy, -4603962, DEFAULT_FLAGS, new VaultCopyTask(this, item, 0));
                screen.addLinkRes(R.string.v_change, -4603962, DEFAULT_FLAGS, new VaultCopyTask(this, item, 1));
                screen.addDivider();
            }
            PageBuilder.addButton(screen, R.string.v_add, DEFAULT_FLAGS, 18, new VaultActionTask(this, 8), 2);
            PageBuilder.addButton(screen, R.string.v_lock, DEFAULT_FLAGS, DEFAULT_FLAGS, new VaultActionTask(this, 9), 6);
            PageBuilder.addButton(screen, R.string.v_backup, -4603962, DEFAULT_FLAGS, new VaultActionTask(this, 10), 4);
            PageBuilder.addButton(screen, R.string.v_new_master, -4603962, DEFAULT_FLAGS, new VaultActionTask(this, 11), 4);
            PageBuilder.addButton(screen, R.string.v_delete, -4603962, DEFAULT_FLAGS, new VaultActionTask(this, 12), 4);
            screen.addText(getString(R.string.v_limits), 15f, -7630182, 22);
            // The pending message is added after every control, so it appears at the bottom of the
            // page.
            flushPendingMessage(screen);
        }
    }

    /**
     * Also reached when loadItems returns null, so it builds its page without reading any vault
     * data.
     */
    public final void showUnlockScreen() {
        screen.showScreen(R.string.v_title);
        EditText masterInput = PageBuilder.addInput(screen, R.string.v_master, true, null, 4);
        // ActionTask receives the input field itself, so it reads whatever is typed at the time
        // the button is pressed.
        PageBuilder.addButton(screen, R.string.v_unlock, DEFAULT_FLAGS, 14, new ActionTask(masterInput, this, 6), 2);
        flushPendingMessage(screen);
    }

    public final void showEntryDialog(final VaultItem existing) {
        // A null existing means a new entry: the title is v_add and every field starts empty;
        // otherwise the fields are prefilled, with a null user, pass or note shown as empty.
        screen.showScreen(existing == null ? R.string.v_add : R.string.v_change);
        EditText siteInput = PageBuilder.addInput(screen, R.string.v_site, false, existing != null ? existing.site : "", 2);
        EditText userInput = PageBuilder.addInput(screen, R.string.v_user, false, existing == null || existing.user == null ? "" : existing.user, 2);
        EditText passInput = PageBuilder.addInput(screen, R.string.v_pass, false, existing == null || existing.pass == null ? "" : existing.pass, 2);
        EditText noteInput = PageBuilder.addInput(screen, R.string.v_note, false, existing == null || existing.note == null ? "" : existing.note, 2);
        // The task behind this button is handed only the password field.
        PageBuilder.addButton(screen, R.string.v_make_one, -4603962, DEFAULT_FLAGS, new TunnelTask(0, passInput), 4);
        PageBuilder.addButton(screen, R.string.v_keep, DEFAULT_FLAGS, 14, new ProfileTask(siteInput, this, passInput, existing, userInput, noteInput, 1), 2);
        if (existing != null) {
            // asked is a mutable flag shared with the remove task across presses; removeButton is
            // filled in after addButton returns, so the task can reach its own button when it
            // runs.
            final Ref.BooleanRef asked = new Ref.BooleanRef();
            final Ref.ObjectRef removeButton = new Ref.ObjectRef();
            removeButton.element = PageBuilder.addButton(screen, R.string.v_remove, -4603962, DEFAULT_FLAGS, new VaultDialogTask(asked, removeButton, this, existing, 2), 4);
        }
        PageBuilder.addButton(screen, R.string.close, -4603962, DEFAULT_FLAGS, new VaultActionTask(this, 4), 4);
    }

    /**
     * The screen is replaced by a working caption before the job is queued, so the previous
     * screen's buttons are gone while it runs; TaskRunnable wraps the job together with this
     * activity.
     */
    public final void runInBackground(final Function0 work) {
        screen.showScreen(R.string.v_title);
        PageBuilder.addCaption(screen, getString(R.string.v_working), 0f, DEFAULT_FLAGS, 14);
        worker.execute(new TaskRunnable(work, this, 13));
    }

    public final void setPendingMessage(int resId) {
        pendingMessage = getString(resId);
    }

    public final void flushPendingMessage(PageBuilder page) {
        if (pendingMessage.length() > 0) {
            // Accessibility live region 1 is the polite mode, so screen readers announce the
            // message when it is added.
            page.addText(pendingMessage, 17f, -723208, 22).setAccessibilityLiveRegion(1);
        }
        pendingMessage = "";
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared first, even for canceled results, so the next onStop locks the vault again.
        expectingResult = false;
        Uri uri = data != null ? data.getData() : null;
        // Any result other than RESULT_OK (-1), or one without a Uri, returns before
        // skipNextResume is set, so onResume refreshes as usual.
        if (resultCode != -1 || uri == null) return;
        // Every result below builds its own screen; the onResume that follows must leave it (and
        // the message on it) in place.
        skipNextResume = true;
        switch (requestCode) {
            case 1:
                // Copy the vault file to the chosen backup location.
                Object result;
                // Any throwable while opening or writing yields Failure and the failure message;
                // success stores Unit.INSTANCE.
                try {
                    OutputStream output = getContentResolver().openOutputStream(uri);
                    try {
                        // The whole vault file is read into memory and written in one call.
                        byte[] vaultFile = getVault().readVaultFile();
                        output.write(vaultFile);
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(output, th);
                        throw th;
                    }
                    CloseableKt.closeFinally(output, null);
                    result = Unit.INSTANCE;
                } catch (Throwable th) {
                    result = new Failure(th);
                }
                // Only success or Failure decides the message; refreshScreen then shows it on
                // whichever vault view applies.
                setPendingMessage(result instanceof Failure ? R.string.v_failed : R.string.v_backed_up);
                refreshScreen();
                return;
            case 2:
                // Reads at most one byte past the 8 MiB limit so oversized files are rejected.
                Object read;
                try {
                    InputStream input = getContentResolver().openInputStream(uri);
                    try {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        byte[] chunk = new byte[65536];
                        // For a 20 MiB file the loop stops once the buffer holds 8388609 bytes,
                        // the last read asking only for what remains; an exactly 8388608-byte file
                        // ends when read returns -1.
                        while (buffer.size() < 8388609) {
                            int len = input.read(chunk, 0, Math.min(chunk.length, 8388609 - buffer.size()));
                            if (len < 0) break;
                            buffer.write(chunk, 0, len);
                        }
                        read = buffer.toByteArray();
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(input, th);
                        throw th;
                    }
                    CloseableKt.closeFinally(input, null);
                } catch (Throwable th) {
                    read = new Failure(th);
                }
                // A read Failure becomes null here, so I/O errors and unrecognized files both end
                // in v_not_ours.
                byte[] blob = (byte[]) (read instanceof Failure ? null : read);
                // Short-circuit order means cost is only called on a blob within the size limit; a
                // null from cost also marks the file as not a vault.
                if (blob == null || blob.length > 8388608 || Vault.INSTANCE.cost(blob) == null) {
                    setPendingMessage(R.string.v_not_ours);
                    refreshScreen();
                    return;
                }
                skipNextResume = true;
                screen.showScreen(R.string.v_restore);
                EditText masterInput = PageBuilder.addInput(screen, R.string.v_file_master, true, null, 4);
                // The bytes already read are passed to VaultTask along with the password field, so
                // the file is not opened again.
                PageBuilder.addButton(screen, R.string.v_open_backup, DEFAULT_FLAGS, 14, new VaultTask(masterInput, this, blob, 1), 2);
                PageBuilder.addButton(screen, R.string.close, -4603962, DEFAULT_FLAGS, new VaultActionTask(this, 0), 4);
                return;
            default:
                return;
        }
    }

}
