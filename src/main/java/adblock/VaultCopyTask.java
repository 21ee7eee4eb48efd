/*
 * Runs one of two vault entry actions as a Kotlin Function0. Mode 0 copies the entry's password
 * and schedules a delayed task; any other mode opens the entry dialog.
 */
package adblock;

import app.evvatro.vpn.R;
import app.evvatro.vpn.VaultActivity;

public final class VaultCopyTask implements kotlin.jvm.functions.Function0 {

    public final int mode;

    public final VaultActivity activity;
    public final VaultItem entry;

    public VaultCopyTask(VaultActivity vaultActivity, VaultItem vaultItem, int i) {
        this.mode = i;
        this.activity = vaultActivity;
        this.entry = vaultItem;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        int i = this.mode;
        VaultItem vaultItem = this.entry;
        VaultActivity vaultActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = VaultActivity.DEFAULT_FLAGS;
                ((ClipboardHelper) vaultActivity.backupLazy.getValue()).copy(vaultItem.pass, true);
                // Every pending callback on this handler is dropped first, so only this latest
                // 30000 ms task stays scheduled and an earlier copy's timer cannot fire sooner.
                vaultActivity.mainHandler.removeCallbacksAndMessages(null);
                vaultActivity.mainHandler.postDelayed(new ShieldListsTask(vaultActivity.getApplicationContext(), 1), 30000L);
                vaultActivity.setPendingMessage(R.string.v_copied);
                vaultActivity.refreshScreen();
                return unit;

            default:
                int i3 = VaultActivity.DEFAULT_FLAGS;
                vaultActivity.showEntryDialog(vaultItem);
                return unit;
        }
    }
}
