/*
 * Applies the result of an earlier engine call, either a util.Failure or a Unit, to MainActivity's
 * VPN state. On success the engine is asked whether it is protected. If it is, the state becomes
 * ON, with a one-time note when a session is active. If it is not, the state becomes OFF with a
 * failure message. An AppException failure marks the VPN unavailable. Any other failure reposts a
 * retry after 2 s while the attempt count is below 3, and after that sets OFF with the failure
 * message.
 */
package adblock;

import android.content.SharedPreferences;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;

public final class EngineStateRunnable implements Runnable {
    public final Object result;
    public final MainActivity activity;
    public final int attempt;

    public EngineStateRunnable(int attempt, MainActivity activity, Object result) {
        this.result = result;
        this.activity = activity;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        int noValue = MainActivity.NO_VALUE;
        Object result = this.result;
        // A util.Failure carries the throwable. Any other result is taken as success and cast to
        // Unit.
        Throwable failure = result instanceof util.Failure ? ((util.Failure) result).exception : null;
        VpnState state = VpnState.OFF;
        String note = null;
        MainActivity mainActivity = activity;
        if (failure == null) {
            kotlin.Unit unit = (kotlin.Unit) result;
            TunnelManager engine = mainActivity.engine;
            if (engine == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("engine");
                throw null;
            }
            if (engine.isProtected()) {
                VpnState on = VpnState.ON;
                TunnelManager engine2 = mainActivity.engine;
                if (engine2 == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("engine");
                    throw null;
                }
                if (engine2.hasActiveSession()) {
                    SharedPreferences prefs = mainActivity.getSharedPreferences("bead-ui", 0);
                    // The web-route note is shown only once
                    if (!prefs.getBoolean("web-route-said", false)) {
                        // The flag is saved before the note is built, so a later ON state with an
                        // active session passes a null note.
                        prefs.edit().putBoolean("web-route-said", true).apply();
                        note = mainActivity.getString(R.string.web_route_note);
                    }
                }
                mainActivity.setVpnState(on, note);
            } else {
                mainActivity.setVpnState(state, mainActivity.getString(R.string.state_failed_plain));
            }
        } else if (failure instanceof AppException) {
            mainActivity.setVpnState(VpnState.UNAVAILABLE, null);
        } else {
            int attempt = this.attempt;
            // Attempts 0, 1 and 2 repost a MainActivityRetryRunnable 2000 ms later with the
            // current attempt. At attempt 3 or above the state goes to OFF with the failure
            // message.
            if (attempt < 3) {
                mainActivity.handler.postDelayed(new MainActivityRetryRunnable(mainActivity, attempt, 1), 2000L);
            } else {
                mainActivity.setVpnState(state, mainActivity.getString(R.string.state_failed_plain));
            }
        }
    }
}
