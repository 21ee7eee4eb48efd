package adblock;

import android.app.AlertDialog;
import android.content.Context;

import app.evvatro.vpn.MainActivity;

/**
 * Fetches today's threat summary for the blocker dialog, on its own thread (MainActivity.showBlocker).
 * The server answers with a text holding one line in ThreatLogs' summary form, "tunnel list of
 * YYYY-MM-DD: N names refused, M of them known malware, phishing and scam names". A line that parses
 * is stored in the "threats" preferences (day, all, threats), where ThreatLogs.loadSummary reads it;
 * when it differs from what the dialog shows and the dialog is still up, the dialog's message is
 * redrawn with it. Any failure leaves the stored summary and the dialog as they are.
 */
public final class ThreatRefreshTask implements Runnable {
    /** The tunnel API's daily threat summary. */
    public static final String SUMMARY_URL = "https://api.tunnel.example/v1/threats/today";

    public final MainActivity activity;
    public final DayStats shown;
    public final AlertDialog dialog;

    public ThreatRefreshTask(MainActivity activity, DayStats shown, AlertDialog dialog) {
        this.activity = activity;
        this.shown = shown;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        final DayStats fresh;
        try {
            kotlin.Pair<Integer, String> response = AppUtils.httpGet(SUMMARY_URL);
            if (response == null || response.getFirst() == null || response.getFirst() != 200
                    || response.getSecond() == null) {
                return;
            }
            fresh = ThreatLogs.parseSummary(response.getSecond());
        } catch (Throwable failed) {
            return;
        }
        if (fresh == null) {
            return;
        }
        // The keys are the ones ThreatLogs.loadSummary reads.
        activity.getSharedPreferences("threats", Context.MODE_PRIVATE).edit()
                .putString("day", fresh.day)
                .putLong("all", fresh.total)
                .putLong("threats", fresh.threats)
                .apply();
        if (fresh.equals(shown)) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && dialog.isShowing()) {
                dialog.setMessage(activity.blockerText(fresh));
            }
        });
    }
}
