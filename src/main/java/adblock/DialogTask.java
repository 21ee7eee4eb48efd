package adblock;

import android.app.AlertDialog;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;

/**
 * Shows a site check ("malum") on the UI thread, as BackgroundTask kind 0 hands it over: kind 0 is
 * the only kind. A null report (no answer, or an answer that did not parse) is a toast; a report
 * the server does not have says the site is not on the record; a found report shows its sentence
 * and each maxim with what it means, the right it gives and what was found, then who watches the
 * site's visitors. The report page opens in the browser (ShieldClickListener
 * mode 0), and the site itself through ClickHandler kind 3.
 */
public final class DialogTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String host;
    public final Place place;
    public final SiteReport report;

    public DialogTask(MainActivity activity, String host, Place place, SiteReport report, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.host = host;
        this.place = place;
        this.report = report;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        SiteReport report = this.report;
        if (report == null) {
            AppUtils.showToastResource(activity, R.string.record_unasked, true);
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        String title = report.host == null || report.host.isEmpty() ? host : report.host;
        StringBuilder message = new StringBuilder();
        if (!report.found) {
            message.append(activity.getString(R.string.record_absent, title));
        } else {
            message.append(report.sentence);
            for (Check check : report.checks) {
                message.append("\n\n").append(check.maxim);
                if (check.meaning != null && !check.meaning.isEmpty()) {
                    message.append("\n").append(check.meaning);
                }
                // The right it gives and what was found, as the server words them.
                if (check.right != null && !check.right.isEmpty()) {
                    message.append("\n").append(check.right);
                }
                if (check.evidence != null && !check.evidence.isEmpty()) {
                    message.append("\n").append(check.evidence);
                }
            }
            if (report.watching != null && !report.watching.names.isEmpty()) {
                message.append("\n\n").append(activity.getString(R.string.malum_watching,
                        String.join(", ", report.watching.names)));
            }
            // Where and when it was checked, as the server names them.
            String where = report.placeName == null || report.placeName.isEmpty() ? place.name : report.placeName;
            String when = report.day == null ? "" : report.day;
            message.append("\n\n").append(when.isEmpty() ? where : where + " · " + when);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message.toString())
                .setNegativeButton(R.string.close, null)
                .setNeutralButton(R.string.record_open, new ClickHandler(3, activity, report));
        if (report.found) {
            builder.setPositiveButton(R.string.malum_report, new ShieldClickListener(activity, report, place, 0));
        }
        builder.show();
    }
}
