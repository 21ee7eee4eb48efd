/*
 * Handles a dialog button press by running one of several actions on the main activity, chosen by
 * the int kind and steered by the boolean captured when the listener was built. Kind 0 stores a
 * preference and shows a matching toast. Kinds 1 and default queue an ActivityAction on the
 * activity's executor. Kinds 2, 4 and 5 first read whether the activity's connect button is ON and
 * queue a ToggleTask with that state. Kind 3 stops or starts the companion service. Nothing runs
 * in the constructors; all work happens in onClick.
 */
package adblock;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import app.evvatro.vpn.CompanionService;
import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;
import kotlin.jvm.internal.Intrinsics;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Picks the branch in onClick: 0 to 5 have their own cases, and any other value falls to the
     * default branch.
     */
    public final int kind;
    public final MainActivity activity;
    public final boolean enabled;

    public DialogClickListener(MainActivity mainActivity, boolean z, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.enabled = z;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        boolean z;
        switch (this.kind) {
            case 0:
                int i6 = MainActivity.NO_VALUE;
                Context context6 = this.activity;
                Intrinsics.checkNotNullParameter(context6, "context");
                SharedPreferences.Editor edit = context6.getSharedPreferences("signal", 0).edit();
                boolean z6 = this.enabled;
                // enabled is taken as the current state, so the stored value is its opposite:
                // enabled true writes "off", false writes "on", and the toast on the next lines
                // reports the same choice.
                edit.putString("gpc", !z6 ? "on" : "off").apply();
                int i7 = !z6 ? R.string.signal_is_on : R.string.signal_is_off;
                AppUtils.showToastResource(context6, i7, true);
                return;
            case 1:
                MainActivity mainActivity = this.activity;
                // The action is queued on the activity's executor rather than run inside the
                // click; code 1 here and code 0 in the default branch select ActivityAction's two
                // variants.
                mainActivity.executor.execute(new ActivityAction(mainActivity, this.enabled, 1));
                return;
            case 2:
                MainActivity mainActivity2 = this.activity;
                ConnectButton connectButton = mainActivity2.beadView;
                // A null beadView means the button was never set up; this throws an
                // UninitializedPropertyAccessException naming "bead", so the following throw null
                // is never reached.
                if (connectButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("bead");
                    throw null;
                }
                if (connectButton.getState() == VpnState.ON) {
                    z = true;
                } else {
                    z = false;
                }
                // The final 7 selects ToggleTask's variant; cases 4 and 5 pass 0 and 1 along with
                // the same enabled and is-ON pair.
                mainActivity2.executor.execute(new ToggleTask(mainActivity2, this.enabled, z, 7));
                return;
            case 3:
                int i3 = MainActivity.NO_VALUE;
                boolean z3 = this.enabled;
                MainActivity mainActivity4 = this.activity;
                // enabled true stops CompanionService through an explicit Intent; false asks the
                // activity to start the voice companion instead.
                if (z3) {
                    boolean z7 = CompanionService.running;
                    Context context = mainActivity4;
                    Intrinsics.checkNotNullParameter(context, "context");
                    mainActivity4.stopService(new Intent(context, CompanionService.class));
                    return;
                } else {
                    mainActivity4.startVoiceCompanion();
                    return;
                }
            case 4:
                MainActivity mainActivity5 = this.activity;
                boolean z4 = this.enabled;
                ConnectButton connectButton3 = mainActivity5.beadView;
                if (connectButton3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("bead");
                    throw null;
                }
                boolean z5 = false;
                if (connectButton3.getState() == VpnState.ON) {
                    z5 = true;
                }
                mainActivity5.executor.execute(new ToggleTask(mainActivity5, z4, z5, 0));
                return;
            case 5:
                MainActivity mainActivity3 = this.activity;
                ConnectButton connectButton2 = mainActivity3.beadView;
                if (connectButton2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("bead");
                    throw null;
                }
                boolean z2 = false;
                if (connectButton2.getState() == VpnState.ON) {
                    z2 = true;
                }
                mainActivity3.executor.execute(new ToggleTask(mainActivity3, this.enabled, z2, 1));
                return;
            default:
                MainActivity mainActivity9 = this.activity;
                mainActivity9.executor.execute(new ActivityAction(mainActivity9, this.enabled, 0));
                return;
        }
    }

    /**
     * Fixes kind at 3, so a listener built this way always takes the stop-or-start companion
     * branch; note the argument order differs from the three-argument constructor.
     */
    public DialogClickListener(boolean z, MainActivity mainActivity) {
        this.kind = 3;
        this.enabled = z;
        this.activity = mainActivity;
    }
}
