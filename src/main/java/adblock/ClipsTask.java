/*
 * Deferred action bound to a ClipsActivity, whose kind picks what invoke does: 0 builds a new
 * ClipboardHelper, 1 writes "on"="1" to the store and records the clipboard, and 2 and any other
 * kind wipe and clear the store. Kind 2 also writes "on"="1" again and shows a short toast. Every
 * kind except 0 ends by calling render, so the screen follows the changed store.
 */
package adblock;

import android.widget.Toast;

import app.evvatro.vpn.ClipsActivity;
import app.evvatro.vpn.R;

public final class ClipsTask implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final ClipsActivity activity;

    public ClipsTask(ClipsActivity clipsActivity, int kind) {
        this.kind = kind;
        this.activity = clipsActivity;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        ClipsActivity clipsActivity = this.activity;
        switch (this.kind) {
            case 0:
                return new ClipboardHelper(clipsActivity);
            case 1:
                clipsActivity.getStore().store.put("on", "1");
                ClipboardHelper.recordClipboard(clipsActivity.getStore());
                clipsActivity.render();
                return unit;
            case 2:
                ClipboardHelper store = clipsActivity.getStore();
                store.store.wipe();
                store.clear();
                // Written after wipe() and clear(), so the "on" entry is set on the emptied store
                // rather than before those calls.
                clipsActivity.getStore().store.put("on", "1");
                Toast.makeText(clipsActivity, R.string.k_wiped, 0).show();
                clipsActivity.render();
                return unit;
            default:
                ClipboardHelper clearedStore = clipsActivity.getStore();
                clearedStore.store.wipe();
                clearedStore.clear();
                clipsActivity.render();
                return unit;
        }
    }
}
