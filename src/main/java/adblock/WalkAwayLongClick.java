/*
 * Long-press listener that gives haptic feedback, then shows a confirmation dialog. Its yes button
 * runs ClickAction mode 13 on the activity, and its no button has no listener, so it only closes
 * the dialog.
 */
package adblock;

import android.app.AlertDialog;
import android.view.HapticFeedbackConstants;
import android.view.View;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;

/**
 * Long-press asks for confirmation in a dialog before walking away.
 */
public final class WalkAwayLongClick implements View.OnLongClickListener {
    public final MainActivity activity;
    public WalkAwayLongClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View it) {
        int i = MainActivity.NO_VALUE;
        it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        MainActivity m = activity;
        new AlertDialog.Builder(m)
            .setMessage(R.string.walk_away_ask)
            .setPositiveButton(R.string.walk_away_yes, new ClickAction(m, 13))
            .setNegativeButton(R.string.walk_away_no, null)
            .show();
        // Returning true consumes the long press, so no ordinary click fires after it.
        return true;
    }
}
