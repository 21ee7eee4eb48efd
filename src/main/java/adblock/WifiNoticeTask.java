/*
 * Shows a dialog describing the current network's security. It is built from a summary chosen by
 * the enum, plus, for Wi-Fi, a tunnel line when one applies and a limits note, joined by blank
 * lines. The guard button's label and listener depend on whether the guard is on.
 */
package adblock;

import android.app.AlertDialog;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;

/**
 * Built with the network status and the tunnel and guard states, then run as a Runnable.
 */
public final class WifiNoticeTask implements Runnable {
    public final MainActivity activity;
    public final WifiSecurity status;
    public final boolean tunnelOn;
    public final boolean guardOn;

    public WifiNoticeTask(MainActivity activity, WifiSecurity security, boolean z, boolean z2) {
        this.activity = activity;
        this.status = security;
        this.tunnelOn = z;
        this.guardOn = z2;
    }

    @Override
    public final void run() {
        int noValue = MainActivity.NO_VALUE;
        MainActivity activity = this.activity;
        // A finishing activity gets no dialog, as it has no window left to show one in.
        if (!activity.isFinishing()) {
            WifiSecurity wifiSecurity = this.status;
            int i;

            // Six ordinals map to six summaries; any ordinal past 5 throws.
            switch (wifiSecurity.ordinal()) {
                case 0:
                    i = R.string.wifi_not;
                    break;
                case 1:
                    i = R.string.wifi_open;
                    break;
                case 2:
                    i = R.string.wifi_old;
                    break;
                case 3:
                    i = R.string.wifi_open_encrypted;
                    break;
                case 4:
                    i = R.string.wifi_locked;
                    break;
                case 5:
                    i = R.string.wifi_unknown;
                    break;
                default:
                    throw new kotlin.NoWhenBranchMatchedException();
            }

            String summary = activity.getString(i);

            // a Wi-Fi network gets a line about the tunnel: on, or wanted where the network is open or old
            String tunnelLine;
            if (wifiSecurity != WifiSecurity.NOT_WIFI) {
                if (this.tunnelOn) {
                    tunnelLine = activity.getString(R.string.wifi_tunnel_on);
                } else if (wifiSecurity == WifiSecurity.OPEN || wifiSecurity == WifiSecurity.OLD) {
                    tunnelLine = activity.getString(R.string.wifi_tunnel_wanted);
                } else {
                    tunnelLine = null;
                }
            } else {
                tunnelLine = null;
            }

            // listOfNotNull drops the missing lines: a non-Wi-Fi network shows only its summary,
            // while open Wi-Fi with the tunnel off shows the summary, the tunnel-wanted line and
            // the limits.
            String message = kotlin.collections.CollectionsKt.joinToString(kotlin.collections.CollectionsKt.listOfNotNull(new String[]{summary, tunnelLine,
                    wifiSecurity == WifiSecurity.NOT_WIFI ? null : activity.getString(R.string.wifi_limits)}),
                    "\n\n", "", "", -1, "...", null);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.scan_wifi).setMessage(message);
            boolean guardOn = this.guardOn;
            // The label offers the opposite of the current guard state, and the listener is given
            // that current state.
            builder.setNeutralButton(guardOn ? R.string.wifi_guard_off : R.string.wifi_guard_on,
                    new DialogClickListener(activity, guardOn, 1))
                    .setNegativeButton(R.string.close, null).show();
        }
    }
}
