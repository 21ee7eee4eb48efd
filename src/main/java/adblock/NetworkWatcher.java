/*
 * Network callback that asks WifiGuard to schedule a check for the application both when a network
 * becomes available and when its capabilities change; the network and capabilities passed in are
 * not examined.
 */
package adblock;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.evvatro.vpn.EvvaTroApp;

/** Schedules a network check whenever a network appears or its capabilities change. */
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final EvvaTroApp app;
    public NetworkWatcher(EvvaTroApp app) {
        this.app = app;
    }

    @Override
    public final void onAvailable(Network network) {
        WifiGuard wifiGuard = WifiGuard.INSTANCE;
        WifiGuard.scheduleCheck(app);
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        // Runs on every capability update, not just once per network.
        WifiGuard wifiGuard = WifiGuard.INSTANCE;
        WifiGuard.scheduleCheck(app);
    }

}
