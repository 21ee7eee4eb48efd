package adblock;

import android.view.View;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;

public final class CountryTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Exit grant;
    public final boolean on;

    /**
     * The argument order selects the kind: (activity, grant, on) makes kind 1, the UI step.
     */
    public CountryTask(MainActivity activity, Exit grant, boolean on) {
        this.kind = 1;
        this.activity = activity;
        this.grant = grant;
        this.on = on;
    }

    /**
     * (activity, on, grant) makes kind 0, the engine step.
     */
    public CountryTask(MainActivity activity, boolean on, Exit grant) {
        this.kind = 0;
        this.activity = activity;
        this.on = on;
        this.grant = grant;
    }

    @Override
    public final void run() {
        boolean on = this.on;
        Exit grant = this.grant;
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                int noValue = MainActivity.NO_VALUE;
                // Failures in stopping or in setting the country are swallowed. The UI step below
                // is therefore always posted.
                if (on) {
                    try {
                        TunnelManager engine = activity.engine;
                        if (engine != null) {
                            engine.stop();
                        } else {
                            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("engine");
                            throw null;
                        }
                    } catch (Throwable ignored) {
                    }
                }
                try {
                    TunnelManager engine2 = activity.engine;
                    if (engine2 != null) {
                        engine2.setCountry(grant.code);
                    } else {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("engine");
                        throw null;
                    }
                } catch (Throwable ignored) {
                }
                // Hands the same grant and flag to kind 1 on the UI thread.
                activity.runOnUiThread(new CountryTask(activity, grant, on));
                return;
            }
            default: {
                // An unset bead throws here. Otherwise the choice is announced, then the activity
                // reconnects when on or shows OFF.
                View bead = activity.beadView;
                if (bead != null) {
                    bead.announceForAccessibility(activity.getString(R.string.country_chosen, activity.localizedName(grant)));
                    if (on) {
                        MainActivity.connectVpn(activity);
                        return;
                    } else {
                        activity.setVpnState(VpnState.OFF, null);
                        return;
                    }
                }
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("bead");
                throw null;
            }
        }
    }
}
