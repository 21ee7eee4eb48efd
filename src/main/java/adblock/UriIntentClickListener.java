package adblock;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;

/**
 * The positive button of a dialog about an app, by {@code mode}, holding the
 * activity and the app's package URI: the uninstall dispatch, or the
 * app-settings dispatch.
 */
public final class UriIntentClickListener implements DialogInterface.OnClickListener
{

	/** Which body this is. */
	private final int mode;

	private final MainActivity activity;

	private final Uri uri;

	public UriIntentClickListener(final MainActivity theActivity, final Uri theUri, final int theMode)
	{
		mode = theMode;
		activity = theActivity;
		uri = theUri;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		Uri uri = this.uri;
		MainActivity it = activity;
		switch (mode) {
			case 0: {
				//
				// Let the system confirm; never delete silently.
				//
				Object outcome;
				try {
					it.startActivity(new Intent(Intent.ACTION_DELETE, uri));
					outcome = kotlin.Unit.INSTANCE;
				} catch (Throwable thrown) {
					// A failure to start the uninstall screen is kept as a value. When its exception
					// is non-null, the cannot-remove toast is shown.
					outcome = new util.Failure(thrown);
				}
				if ((outcome instanceof util.Failure ? ((util.Failure) outcome).exception : null) != null) {
					AppUtils.showToastResource(it, R.string.scan_no_remove, true);
				}
				return;
			}
			default: {
				// A failure here is silent, unlike in the uninstall branch.
				try {
					it.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
				} catch (Throwable ignored) {
					// No settings screen to open.
				}
				return;
			}
		}
	}
}
