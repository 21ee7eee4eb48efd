/*
 * Applies a setting change in two stages chosen by mode. A first stage may disconnect the tunnel,
 * then writes a flag into the engine's PrefStore and posts a follow-up ToggleTask through
 * runOnUiThread. The follow-up reports the change, then reconnects or shows OFF. The pairs are 0→3
 * for own-engine, and 1→4, 5→6 and 7→8 for strict; mode 2 stands alone. Both flags are passed
 * unchanged to the follow-up, so the two stages agree.
 */
package adblock;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;

import ui.PrefStore;
import kotlin.jvm.internal.Intrinsics;

public final class ToggleTask implements Runnable {

    /**
     * Modes 8 and above, and any unlisted mode, run the default branch.
     */
    public final int mode;

    public final MainActivity activity;
    /**
     * Its sense differs by mode: modes 0 and 1 write the flag when this is false, while modes 5
     * and 7 write it when this is true.
     */
    public final boolean enable;
    /**
     * When true, first stages disconnect and follow-ups reconnect. When false, follow-ups show
     * OFF. In mode 2 it picks ON or OFF.
     */
    public final boolean restart;

    public ToggleTask(MainActivity mainActivity, boolean z, boolean z2, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.enable = z;
        this.restart = z2;
    }

    @Override
    public final void run() {
        int i;
        int i2;
        VpnState vpnState;
        int i3;
        MainActivity mainActivity = this.activity;
        boolean z = this.enable;
        boolean z2 = this.restart;
        switch (this.mode) {
            case 0:
                int i4 = MainActivity.NO_VALUE;
                // Errors while disconnecting, including the unset-engine throw, are swallowed so
                // that the preference below is still written.
                if (z2) {
                    try {
                        TunnelManager tunnelManager = mainActivity.engine;
                        if (tunnelManager != null) {
                            tunnelManager.disconnect();
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("engine");
                            throw null;
                        }
                    } catch (Throwable th) {
                    }
                }
                TunnelManager tunnelManager2 = mainActivity.engine;
                // Outside the try, an unset engine throws out of run.
                if (tunnelManager2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("engine");
                    throw null;
                }
                PrefStore settings = tunnelManager2.settings;
                // Example: enable=false and restart=true disconnects, stores own-engine=1, then
                // mode 3 toasts engine_now_own and reconnects.
                if (!z) {
                    settings.put("own-engine", "1");
                } else {
                    settings.remove("own-engine");
                }
                mainActivity.runOnUiThread(new ToggleTask(mainActivity, z, z2, 3));
                return;

            case 1:
                int i5 = MainActivity.NO_VALUE;
                if (z2) {
                    try {
                        TunnelManager tunnelManager3 = mainActivity.engine;
                        if (tunnelManager3 != null) {
                            tunnelManager3.disconnect();
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("engine");
                            throw null;
                        }
                    } catch (Throwable th2) {
                    }
                }
                TunnelManager tunnelManager4 = mainActivity.engine;
                if (tunnelManager4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("engine");
                    throw null;
                }
                PrefStore prefStore = tunnelManager4.settings;
                // False stores strict=1 and true removes it, the reverse of modes 5 and 7.
                if (!z) {
                    prefStore.put("strict", "1");
                } else {
                    prefStore.remove("strict");
                }
                mainActivity.runOnUiThread(new ToggleTask(mainActivity, z, z2, 4));
                return;

            case 2:
                int i6 = MainActivity.NO_VALUE;
                // The toast follows the inverted flag: false shows lock_now_on.
                if (!z) {
                    i = R.string.lock_now_on;
                } else {
                    i = R.string.lock_now_off;
                }
                AppUtils.showToastResource(mainActivity, i, true);
                ConnectButton connectButton = mainActivity.beadView;
                if (connectButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("bead");
                    throw null;
                } else if (connectButton.getState() != VpnState.CONNECTING) {
                    if (z2) {
                        vpnState = VpnState.ON;
                    } else {
                        vpnState = VpnState.OFF;
                    }
                    mainActivity.setVpnState(vpnState, null);
                    return;
                } else {
                    return;
                }

            case 3:
                int i7 = MainActivity.NO_VALUE;
                if (!z) {
                    i3 = R.string.engine_now_own;
                } else {
                    i3 = R.string.engine_now_standard;
                }
                AppUtils.showToastResource(mainActivity, i3, true);
                // Reconnects only when the tunnel was up before; otherwise just shows OFF.
                if (z2) {
                    MainActivity.connectVpn(mainActivity);
                } else {
                    mainActivity.setVpnState(VpnState.OFF, null);
                }
                return;

            case 4:
                int i8 = MainActivity.NO_VALUE;
                if (!z) {
                    i2 = R.string.strict_now_on;
                } else {
                    i2 = R.string.strict_now_off;
                }
                AppUtils.showToastResource(mainActivity, i2, true);
                if (z2) {
                    MainActivity.connectVpn(mainActivity);
                } else {
                    mainActivity.setVpnState(VpnState.OFF, null);
                }
                return;

            case 5:
                int i9 = MainActivity.NO_VALUE;
                if (z2) {
                    try {
                        TunnelManager tunnelManager5 = mainActivity.engine;
                        if (tunnelManager5 != null) {
                            tunnelManager5.disconnect();
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("engine");
                            throw null;
                        }
                    } catch (Throwable th3) {
                    }
                }
                TunnelManager tunnelManager6 = mainActivity.engine;
                if (tunnelManager6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("engine");
                    throw null;
                }
                PrefStore settings6 = tunnelManager6.settings;
                // Here true stores strict=1 and false removes it.
                if (!z) {
                    settings6.remove("strict");
                } else {
                    settings6.put("strict", "1");
                }
                mainActivity.runOnUiThread(new ToggleTask(mainActivity, z, z2, 6));
                return;

            case 6:
                ConnectButton connectButton2 = mainActivity.beadView;
                String str = null;
                if (connectButton2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("bead");
                    throw null;
                }
                // Gives an accessibility announcement instead of a toast, and its text follows
                // enable directly, unlike mode 4.
                if (z) {
                    str = mainActivity.getString(R.string.strict_now_on);
                } else {
                    str = mainActivity.getString(R.string.strict_now_off);
                }
                connectButton2.announceForAccessibility(str);
                if (z2) {
                    MainActivity.connectVpn(mainActivity);
                } else {
                    mainActivity.setVpnState(VpnState.OFF, null);
                }
                return;

            case 7:
                int i10 = MainActivity.NO_VALUE;
                if (z2) {
                    try {
                        TunnelManager tunnelManager7 = mainActivity.engine;
                        if (tunnelManager7 != null) {
                            tunnelManager7.disconnect();
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("engine");
                            throw null;
                        }
                    } catch (Throwable th4) {
                    }
                }
                TunnelManager tunnelManager8 = mainActivity.engine;
                if (tunnelManager8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("engine");
                    throw null;
                }
                PrefStore settings8 = tunnelManager8.settings;
                if (!z) {
                    settings8.remove("strict");
                } else {
                    settings8.put("strict", "1");
                }
                // Writes the same as mode 5, but its follow-up is the default branch, which shows
                // a toast.
                mainActivity.runOnUiThread(new ToggleTask(mainActivity, z, z2, 8));
                return;

            default:
                int i11 = MainActivity.NO_VALUE;
                // The default toast follows enable directly: true shows strict_now_on.
                int i12 = R.string.strict_now_off;
                if (z) {
                    i12 = R.string.strict_now_on;
                }
                AppUtils.showToastResource(mainActivity, i12, true);
                if (z2) {
                    MainActivity.connectVpn(mainActivity);
                } else {
                    mainActivity.setVpnState(VpnState.OFF, null);
                }
                return;
        }
    }
}
