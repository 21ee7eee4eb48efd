/*
 * Declines every download a page starts in the shield's WebView. The URL and file details are
 * ignored, and the activity only announces a message.
 */
package adblock;

import android.webkit.DownloadListener;

import app.evvatro.vpn.R;
import app.evvatro.vpn.ShieldActivity;

/** Tells the user that downloads are not supported in the shield. */
public final class ShieldDownloadListener implements DownloadListener
{

	private final ShieldActivity activity;

	public ShieldDownloadListener(final ShieldActivity theActivity)
	{
		activity = theActivity;
	}

	@Override
	public void onDownloadStart(final String url, final String userAgent, final String contentDisposition,
		final String mimeType, final long contentLength)
	{
		ShieldActivity it = activity;
		// No download is started; this message is all the user gets.
		it.announce(R.string.shield_no_downloads);
	}
}
