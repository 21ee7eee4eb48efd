package adblock;

import android.app.AlertDialog;

import app.evvatro.vpn.R;
import app.evvatro.vpn.ShieldActivity;

/**
 * The witness dialog, posted to the UI thread by WitnessLoader: what the site shown says on the
 * record about the privacy signal (recordText, null when it has no record), then the witness log
 * of trackers that ignored the signal (summary, empty when there is none). The log can be shared
 * (ClickHandler's sharing kind) or deleted (ShieldDialogClickListener's delete mode). site is the
 * log's summary for the site shown (AppUtils.summarizeSite), null when no site is shown. Kind 2
 * is the only one.
 */
public final class ShieldResultRunnable implements Runnable {
    /** ClickHandler's kinds 0 to 3 are other dialogs; any other kind shares a text. */
    private static final int SHARE = 4;
    /** ShieldDialogClickListener's modes 0 to 4 are other dialogs; any other mode deletes the log. */
    private static final int DELETE = 5;

    public final ShieldActivity activity;
    public final Object recordText;
    public final SiteSummary site;
    public final String summary;
    public final int kind;

    public ShieldResultRunnable(ShieldActivity activity, Object recordText, SiteSummary site, String summary, int kind) {
        this.activity = activity;
        this.recordText = recordText;
        this.site = site;
        this.summary = summary;
        this.kind = kind;
    }

    @Override
    public void run() {
        ShieldActivity shield = activity;
        if (shield.isFinishing() || shield.isDestroyed()) {
            return;
        }
        boolean logged = summary != null && summary.length() > 0;
        StringBuilder message = new StringBuilder();
        if (recordText != null) {
            message.append(recordText).append("\n\n");
        }
        if (logged) {
            message.append(shield.getString(R.string.witness_header)).append("\n\n").append(summary);
        } else {
            message.append(shield.getString(R.string.witness_none));
        }
        String title = shield.getString(R.string.witness);
        if (site != null && site.site != null) {
            title = title + ": " + site.site;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(shield).setTitle(title)
                .setMessage(message.toString()).setNegativeButton(R.string.close, null);
        if (logged) {
            builder.setPositiveButton(R.string.witness_share, new ClickHandler(shield, summary, SHARE));
            builder.setNeutralButton(R.string.witness_delete, new ShieldDialogClickListener(shield, DELETE));
        }
        builder.show();
    }
}
