/*
 * Changes the tunnel's exit country in two steps carried by one Runnable type. Kind 0 stops the
 * engine when on is set, calls setCountry with the exit's code, and posts kind 1 to the UI thread
 * with the same values. Kind 1 announces the chosen country for accessibility, then connects when
 * on is set or sets the state to OFF otherwise.
 */
package adblock;

import android.view.View;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;

public final class CountryTask implements Runnable {
    /**
     * 0 selects the engine step and any other value the UI step; which one is fixed by the
     * constructor used.
     */
    public final int kind;
    public final MainActivity activity;
    public final Exit exit;
    /**
     * When true, kind 0 stops the engine before switching and kind 1 connects afterwards; when
     * false, kind 1 only sets the state to OFF.
     */
    public final boolean on;

    /**
     * The argument order selects the kind: (activity, exit, on) makes kind 1, the UI step.
     */
    public CountryTask(MainActivity activity, Exit exit, boolean on) {
        this.kind = 1;
        this.activity = activity;
        this.exit = exit;
        this.on = on;
    }

    /**
     * (activity, on, exit) makes kind 0, the engine step.
     */
    public CountryTask(MainActivity activity, boolean on, Exit exit) {
        this.kind = 0;
        this.activity = activity;
        this.on = on;
        this.exit = exit;
    }

    @Override
    public final void run() {
        boolean on = this.on;
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                if (on) {
                    try {
                        TunnelManager engine = activity.engine;
                        if (engine != null) {
                            engine.stop();
                        } else {
                            // This throw lands in the catch below, so an unset engine skips the
                            // stop without error and the country switch is still attempted.
                            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("engine");
                            throw null;
                        }
                    } catch (Throwable ignored) {
                    }
                }
                try {
                    TunnelManager engine2 = activity.engine;
                    if (engine2 != null) {
                        engine2.setCountry(exit.code);
                    } else {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("engine");
                        throw null;
                    }
                } catch (Throwable ignored) {
                }
                // Hands the same exit and flag to kind 1 on the UI thread.
                activity.runOnUiThread(new CountryTask(activity, exit, on));
                return;
            }
            default: {
                View bead = activity.beadView;
                if (bead != null) {
                    bead.announceForAccessibility(activity.getString(R.string.country_chosen, activity.localizedName(exit)));
                    if (on) {
                        MainActivity.connectVpn(activity);
                        return;
                    } else {
                        activity.setVpnState(VpnState.OFF, null);
                        return;
                    }
                }
                // Kind 1 has no catch, so an unset bead view makes run fail here before anything
                // is announced or connected.
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("bead");
                throw null;
            }
        }
    }
}
