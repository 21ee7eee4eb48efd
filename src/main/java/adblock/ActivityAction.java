/*
 * Runs one MainActivity action chosen by the type code, and uses the flag to steer that action.
 * The default case measures download speed: it tries the first pair of URLs, falls back to the API
 * endpoints, and posts the outcome to the UI thread in a ResultTask. Case 0 sets lockdown and
 * reads the protection status, then posts a ToggleTask. Case 1 stores or removes the "wifi-guard"
 * setting. Cases 2 and 3 announce a message and show a toast. Case 4 applies a VPN state and
 * replays a pending PROTECT intent.
 */
package adblock;

import android.content.Intent;
import android.view.View;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;

import util.Failure;
import ui.PrefStore;
import kotlin.jvm.internal.Intrinsics;

public final class ActivityAction implements Runnable {
	public final int type;
	public final MainActivity activity;
	public final boolean flag;

	public ActivityAction(final MainActivity mainActivity, final boolean b, final int n) {
		this.type = n;
		this.activity = mainActivity;
		this.flag = b;
	}

	@Override
	public final void run() {
		final VpnState off = VpnState.OFF;
		final MainActivity activity = this.activity;
		final boolean b = this.flag;
		Object result = null;
		switch (this.type) {
		default: {
			// speed test, falling back to the API endpoints
			try {
				Object first;
				try {
					first = AppUtils.measureSpeed("https://service.example/speed/ok.txt",
							"https://service.example/speed/2mb.bin", true);
				}
				catch (Throwable t) {
					first = new Failure(t);
				}
				// A Failure from the first probe maps to null, so the else branch runs the
				// fallback. A sample whose mbit is 0.0 or less leaves result null and falls back
				// too. For example, mbit 0.0 triggers the second measureSpeed call.
				final SpeedResult sample = (SpeedResult) (first instanceof Failure ? null : first);
				if (sample != null) {
					if (sample.mbit > 0.0) {
						result = sample;
					}
					if (result == null) {
						result = AppUtils.measureSpeed("https://api.service.example".concat("/v1/health"),
								"https://api.service.example".concat("/download/android"), false);
					}
				}
				else {
					result = AppUtils.measureSpeed("https://api.service.example".concat("/v1/health"),
							"https://api.service.example".concat("/download/android"), false);
				}
			}
			catch (Throwable t) {
				result = new Failure(t);
			}
			// result is either the value returned by a probe or a Failure. Neither path throws, so
			// the ResultTask always gets posted.
			activity.runOnUiThread(new ResultTask(activity, result, b, 1));
			return;
		}
		case 0: {
			try {
				final TunnelManager engine = activity.engine;
				if (engine != null) {
					// The flag is inverted here, so flag true turns lockdown off. An uninitialised
					// engine throws inside the try and the empty catch swallows it, so the status
					// read below still runs.
					engine.setLockdown(!b);
				}
				else {
					Intrinsics.throwUninitializedPropertyAccessException("engine");
					throw null;
				}
			}
			catch (Throwable t) {}
			Object o3;
			try {
				final TunnelManager engine2 = activity.engine;
				if (engine2 != null) {
					o3 = engine2.isProtected();
				}
				else {
					Intrinsics.throwUninitializedPropertyAccessException("engine");
					throw null;
				}
			}
			catch (Throwable t2) {
				o3 = new Failure(t2);
			}
			// Any failure, including a missing engine, reads as not protected.
			final boolean shown = (Boolean) (o3 instanceof Failure ? Boolean.FALSE : o3);
			activity.runOnUiThread(new ToggleTask(activity, b, shown, 2));
			return;
		}
		case 1: {
			try {
				// A new TunnelManager is built only to reach its settings. Any error is swallowed
				// and nothing is posted.
				final PrefStore settings = new TunnelManager(activity, null).settings;
				if (!b) {
					settings.put("wifi-guard", "1");
				}
				else {
					settings.remove("wifi-guard");
				}
			}
			catch (Throwable t3) {}
			return;
		}
		case 2: {
			final TunnelManager engine3 = activity.engine;
			if (engine3 != null) {
				final int size = engine3.getOutsideNetworks().size();
				String string;
				// A count of zero uses its own string instead of a plural. For example, a size of
				// 3 picks the plural form for 3 and formats 3 into it.
				if (size == 0) {
					string = activity.getString(R.string.outside_now_none);
				}
				else {
					string = activity.getResources().getQuantityString(R.plurals.outside_now, size, Integer.valueOf(size));
				}
				Intrinsics.checkNotNull(string);
				final View bead = activity.beadView;
				if (bead != null) {
					bead.announceForAccessibility(string);
					AppUtils.showStyledToast(activity, string, true);
					// flag true starts a connection; flag false sets the state to OFF with no
					// second value.
					if (b) {
						MainActivity.connectVpn(activity);
					}
					else {
						activity.setVpnState(off, null);
					}
					return;
				}
				// Unlike cases 0 and 1, a missing bead or engine here is not caught and propagates
				// out of run.
				Intrinsics.throwUninitializedPropertyAccessException("bead");
				throw null;
			}
			Intrinsics.throwUninitializedPropertyAccessException("engine");
			throw null;
		}
		case 3: {
			// flag picks the signed-in message or the refusal message.
			final String message = activity.getString(b ? R.string.signed_in : R.string.sign_in_refused);
			Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
			final View bead2 = activity.beadView;
			if (bead2 != null) {
				bead2.announceForAccessibility(message);
				AppUtils.showStyledToast(activity, message, true);
				return;
			}
			Intrinsics.throwUninitializedPropertyAccessException("bead");
			throw null;
		}
		case 4: {
			activity.setVpnState(b ? VpnState.ON : off, null);
			if (!b) {
				final Intent intent = activity.getIntent();
				// This runs only when the state is set off and the activity's intent carries the
				// PROTECT action. The action is cleared before toggling, so a later run on the
				// same intent does not toggle again.
				if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "app.evvatro.vpn.PROTECT")) {
					activity.getIntent().setAction(null);
					activity.toggleVpn();
				}
			}
			return;
		}
		}
	}
}
