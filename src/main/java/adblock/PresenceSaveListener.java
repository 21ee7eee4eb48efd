/*
 * Handles the save button of a dialog. It reduces the first field to a host, validates it, fixes a
 * "since" date in the "presence" preferences, and hands a PassportClaims to a BackgroundTask on
 * the activity's executor. The claims hold the host, two trimmed texts, that date and the current
 * Unix seconds.
 */
package adblock;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;

import java.time.LocalDate;
import java.time.ZoneOffset;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PresenceSaveListener implements DialogInterface.OnClickListener {
	public final EditText hostField;
	public final MainActivity activity;
	public final EditText firstTextField;
	public final EditText secondTextField;

	public PresenceSaveListener(final EditText hostField, final MainActivity activity, final EditText firstTextField, final EditText secondTextField) {
		this.hostField = hostField;
		this.activity = activity;
		this.firstTextField = firstTextField;
		this.secondTextField = secondTextField;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int n) {
		final MainActivity activity = this.activity;
		final String extractHost = AppUtils.extractHost(this.hostField.getText().toString());
		// An invalid host only shows a toast, so nothing is stored, not even "since".
		if (!AppUtils.isValidHostname(extractHost)) {
			AppUtils.showToastResource(activity, R.string.presence_no_site, true);
			return;
		}
		final SharedPreferences share = activity.getSharedPreferences("presence", 0);
		// Today's date in UTC, formatted by LocalDate.toString as yyyy-MM-dd.
		String date = LocalDate.now(ZoneOffset.UTC).toString();
		Intrinsics.checkNotNullExpressionValue(date, "toString(...)");
		final String since = share.getString("since", null);
		// The first valid save stores today's date, and later saves reuse it, so "since" stays
		// fixed from that first save.
		if (since != null) {
			date = since;
		} else {
			share.edit().putString("since", date).apply();
		}
		// Whole seconds; the integer division drops milliseconds.
		final long unix = System.currentTimeMillis() / 1000L;
		// trimmed and limited to 120 characters
		final String substring = StringsKt.take(StringsKt.trim(this.firstTextField.getText().toString()).toString(), 120);
		final String substring2 = StringsKt.take(StringsKt.trim(this.secondTextField.getText().toString()).toString(), 120);
		// The host goes both into the claims and as a separate argument to the task.
		activity.executor.execute(new BackgroundTask(activity, new PassportClaims(extractHost, substring, date, substring2, unix), extractHost));
	}
}
