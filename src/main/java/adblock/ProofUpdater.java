/*
 * Unless the activity is finishing, builds up to two lines for the proof view from a place name
 * and a refused count and shows them. It acts only while the bead reports ON and the proof view is
 * set. Each line is dropped when its value is absent, and with no lines the view's current text is
 * left untouched.
 */
package adblock;

import android.animation.ValueAnimator;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Shows, under the bead while connected, the place in use and the number of
 * refused connections; shows nothing when neither is known. The text fades in
 * when animations are enabled.
 */
public final class ProofUpdater implements Runnable {
    public final MainActivity activity;
    public final String proofPlace;
    public final long refusedAmount;

    public ProofUpdater(MainActivity activity, String proofPlace, long refusedAmount) {
        this.activity = activity;
        this.proofPlace = proofPlace;
        this.refusedAmount = refusedAmount;
    }

    @Override
    public final void run() {
        int noValue = MainActivity.NO_VALUE;
        MainActivity activity = this.activity;
        if (!activity.isFinishing()) {
            ConnectButton bead = activity.beadView;
            // An unset bead is a hard error: the uninitialized-property exception propagates out
            // of run.
            if (bead == null) {
                Intrinsics.throwUninitializedPropertyAccessException("bead");
                throw null;
            }
            if (bead.getState() == VpnState.ON && activity.proofView != null) {
                String str = this.proofPlace;
                // A null or all-whitespace place counts as absent, so a place of two spaces yields
                // no place line.
                boolean blank = str != null ? StringsKt.isBlank(str) : true;
                String posed = str;
                if (blank) posed = null;

                if (posed != null) str = activity.getString(R.string.proof_place, posed);
                else str = null;

                String place = str;
                long refused = this.refusedAmount;
                String refusedLine;
                // A count of zero or less yields no refused line; for example place null and
                // refused 3 give a single line, the proof_refused text for 3.
                if (refused > 0L) refusedLine = activity.getString(R.string.proof_refused, Long.valueOf(refused));
                else refusedLine = null;

                // filterNotNull keeps the array order, so a place line always sits above the
                // refused line, joined by a newline.
                List lines = ArraysKt.filterNotNull(new String[]{place, refusedLine});
                if (!lines.isEmpty()) {
                    if (activity.proofView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("proof");
                        throw null;
                    }
                    activity.proofView.setText(CollectionsKt.joinToString(lines, "\n", "", "", -1, "...", null));
                    if (activity.proofView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("proof");
                        throw null;
                    }
                    // Cancelling first keeps a fade still running from an earlier update from
                    // overriding the alpha set next.
                    activity.proofView.animate().cancel();
                    // areAnimatorsEnabled is false when the system animator duration scale is
                    // zero; the view is then made opaque at once instead of fading over 900 ms.
                    if (ValueAnimator.areAnimatorsEnabled()) {
                        if (activity.proofView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("proof");
                            throw null;
                        }
                        activity.proofView.animate().alpha(1.0f).setDuration(900L).start();
                    } else {
                        if (activity.proofView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("proof");
                            throw null;
                        }
                        activity.proofView.setAlpha(1.0f);
                    }
                }
            }
        }
    }
}
