package adblock;

import app.evvatro.vpn.MainActivity;

/**
 * Looks up a site's signal record for the record dialog (MainActivity.showRecord, through
 * DialogClickHandler mode 0) on the executor, then shows it on the UI thread as BackgroundTask
 * kind 2. A failed lookup passes a null site, which the dialog shows as "not asked".
 */
public final class HostLookupTask implements Runnable {
    public final String host;
    public final MainActivity activity;
    /** Only 0 exists: the record dialog. */
    public final int kind;

    public HostLookupTask(String host, MainActivity activity, int kind) {
        this.host = host;
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        Site site;
        try {
            site = AppUtils.fetchSiteInfo(host);
        } catch (Throwable failed) {
            site = null;
        }
        activity.runOnUiThread(new BackgroundTask(activity, host, site));
    }
}
