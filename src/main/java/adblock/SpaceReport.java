/*
 * Runs one of two UI actions about a byte count, formatted with Formatter.formatShortFileSize.
 * Type 0 opens a dialog describing the space, with clear, phone and close buttons. Any other type
 * shows a toast saying that amount was cleared.
 */
package adblock;

import android.app.AlertDialog;
import android.text.format.Formatter;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;

import kotlin.jvm.internal.Intrinsics;

public final class SpaceReport implements Runnable {
	public final int type;
	public final MainActivity activity;
	public final long size;

	public SpaceReport(final MainActivity mainActivity, final long n, final int n2) {
		this.type = n2;
		this.activity = mainActivity;
		this.size = n;
	}

	@Override
	public final void run() {
		switch (this.type) {
		default:
			final MainActivity toastOwner = this.activity;
			final String message = toastOwner.getString(R.string.space_cleared, Formatter.formatShortFileSize(toastOwner, this.size));
			Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
			AppUtils.showStyledToast(toastOwner, message, true);
			return;
		case 0:
			final MainActivity dialogOwner = this.activity;
			// Skipped while the activity is finishing, so no dialog is attached to an activity
			// that is going away.
			if (!dialogOwner.isFinishing()) {
				// The positive and neutral buttons dispatch ClickAction codes 8 and 9. The
				// negative button has no listener and only dismisses.
				new AlertDialog.Builder(dialogOwner).setTitle(R.string.scan_space).setMessage(dialogOwner.getString(R.string.space_about, Formatter.formatShortFileSize(dialogOwner, this.size))).setPositiveButton(R.string.space_clear, new ClickAction(dialogOwner, 8)).setNeutralButton(R.string.space_phone, new ClickAction(dialogOwner, 9)).setNegativeButton(R.string.close, null).show();
			}
		}
	}
}
