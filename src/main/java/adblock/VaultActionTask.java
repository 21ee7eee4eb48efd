/*
 * Runs one vault screen action chosen by kind, mostly on VaultActivity: refreshing the screen,
 * starting the system document picker to open or create a vault file, locking or deleting the
 * vault, and building the change-password and delete-confirmation screens. Those screens give
 * their buttons new VaultActionTask or VaultDialogTask instances, so one flow moves through
 * several kinds. The default kind builds the delete screen, whose buttons run kind 6 to delete or
 * kind 7 to close. Kind 11 wires its button to VaultDialogTask kind 3 and its close button to kind
 * 5.
 */
package adblock;

import android.content.Intent;
import android.widget.EditText;

import app.evvatro.vpn.R;
import app.evvatro.vpn.VaultActivity;

/**
 * kind picks the action. Kinds 2 and 3 return a new VaultStore and a new ClipboardHelper; the rest
 * return Unit.INSTANCE.
 */
public final class VaultActionTask implements kotlin.jvm.functions.Function0 {
    /**
     * 0, 4, 5 and 7 only refresh; 1 and 10 launch pickers; 2 and 3 build helpers; 6 deletes; 8
     * opens the entry dialog; 9 locks; 11 and every other value build screens.
     */
    public final int kind;
    public final VaultActivity activity;

    public VaultActionTask(VaultActivity vaultActivity, int i) {
        this.kind = i;
        this.activity = vaultActivity;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit valuer = kotlin.Unit.INSTANCE;
        VaultActivity vaultActivity = this.activity;
        switch (this.kind) {
            case 0: {
                int i = VaultActivity.DEFAULT_FLAGS;
                vaultActivity.refreshScreen();
                return valuer;
            }
            case 1: {
                int i = VaultActivity.DEFAULT_FLAGS;
                // Any type of file may be picked to open; the result comes back under request code
                // 2.
                Intent type = new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("*/*");
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(type, "setType(...)");
                // Raised before the launch and lowered only when the launch throws, for example
                // when no app handles the intent, so it is not left true with no picker open.
                vaultActivity.expectingResult = true;
                Object started;
                try {
                    vaultActivity.startActivityForResult(type, 2);
                    started = valuer;
                } catch (Throwable e) {
                    started = new util.Failure(e);
                }
                if ((started instanceof util.Failure ? ((util.Failure) started).exception : null) != null) {
                    vaultActivity.expectingResult = false;
                }
                return valuer;
            }
            case 2: {
                int i = VaultActivity.DEFAULT_FLAGS;
                // Building a VaultStore only fixes the path of vault.ocv in the activity's files
                // directory; nothing is read yet.
                return new VaultStore(vaultActivity);
            }
            case 3: {
                int i = VaultActivity.DEFAULT_FLAGS;
                return new ClipboardHelper(vaultActivity);
            }
            case 4: {
                int i = VaultActivity.DEFAULT_FLAGS;
                vaultActivity.refreshScreen();
                return valuer;
            }
            case 5: {
                int i = VaultActivity.DEFAULT_FLAGS;
                vaultActivity.refreshScreen();
                return valuer;
            }
            case 6: {
                VaultStore vault = vaultActivity.getVault();
                // The key is wiped before the file goes, so no cached key outlives the vault;
                // isUnlocked also reports false once the file is missing.
                VaultStore.lockVault();
                vault.file.delete();
                // The message is set before the refresh so it is already in place when the screen
                // is rebuilt.
                vaultActivity.setPendingMessage(R.string.v_deleted);
                vaultActivity.refreshScreen();
                return valuer;
            }
            case 7: {
                int i = VaultActivity.DEFAULT_FLAGS;
                vaultActivity.refreshScreen();
                return valuer;
            }
            case 8: {
                int i = VaultActivity.DEFAULT_FLAGS;
                // The entry dialog is opened with null as its item.
                vaultActivity.showEntryDialog(null);
                return valuer;
            }
            case 9: {
                VaultStore.lockVault();
                vaultActivity.refreshScreen();
                return valuer;
            }
            case 10: {
                int i = VaultActivity.DEFAULT_FLAGS;
                // Creates a binary document with a suggested name; its result comes back under
                // request code 1, apart from the open picker's 2.
                Intent putExtra = new Intent("android.intent.action.CREATE_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("application/octet-stream").putExtra("android.intent.extra.TITLE", "app-vault.ocv");
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(putExtra, "putExtra(...)");
                vaultActivity.expectingResult = true;
                Object started;
                try {
                    vaultActivity.startActivityForResult(putExtra, 1);
                    started = valuer;
                } catch (Throwable e) {
                    started = new util.Failure(e);
                }
                if ((started instanceof util.Failure ? ((util.Failure) started).exception : null) != null) {
                    vaultActivity.expectingResult = false;
                }
                return valuer;
            }
            case 11: {
                ui.PageBuilder pageBuilder = vaultActivity.screen;
                pageBuilder.showScreen(R.string.v_new_master);
                // Three input fields, each added with true as its second flag; the button below
                // reads all three when tapped, not now.
                EditText current = ui.PageBuilder.addInput$default(pageBuilder, R.string.v_current, true, null, 4);
                EditText fresh = ui.PageBuilder.addInput$default(pageBuilder, R.string.v_new, true, null, 4);
                EditText again = ui.PageBuilder.addInput$default(pageBuilder, R.string.v_again, true, null, 4);
                // The change button hands the fields and the activity to VaultDialogTask kind 3,
                // which checks length and match before any change runs.
                ui.PageBuilder.addButton$default(pageBuilder, R.string.v_change_it, 0, 14, new VaultDialogTask(current, fresh, again, vaultActivity, 3), 2);
                ui.PageBuilder.addButton$default(pageBuilder, R.string.close, -4603962, 0, new VaultActionTask(vaultActivity, 5), 4);
                return valuer;
            }
            // Any kind past 11 lands here and builds the delete confirmation screen.
            default: {
                ui.PageBuilder pageBuilder = vaultActivity.screen;
                pageBuilder.showScreen(R.string.v_delete);
                String string = vaultActivity.getString(R.string.v_delete_about);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                ui.PageBuilder.addCaption$default(pageBuilder, string, 0.0f, 0, 14);
                // Deleting needs a second tap, on this screen's button, which runs kind 6; closing
                // runs kind 7, a plain refresh.
                ui.PageBuilder.addButton$default(pageBuilder, R.string.v_delete_sure, 0, 14, new VaultActionTask(vaultActivity, 6), 2);
                ui.PageBuilder.addButton$default(pageBuilder, R.string.close, -4603962, 0, new VaultActionTask(vaultActivity, 7), 4);
                return valuer;
            }
        }
    }
}
