package adblock;

import app.evvatro.vpn.VaultActivity;

/**
 * Runs on the UI thread after a vault job (TaskRunnable kind 13). Kind 2 rebuilds the vault screen
 * from the vault's state, which also shows the job's pending message; a closing screen is left
 * alone.
 */
public final class VaultUpdater implements Runnable {
    public final int kind;
    public final VaultActivity activity;

    public VaultUpdater(int kind, VaultActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        switch (kind) {
            case 2:
            default:
                activity.refreshScreen();
                return;
        }
    }
}
