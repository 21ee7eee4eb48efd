package app.evvatro.vpn;

import android.app.Application;
import android.net.ConnectivityManager;

import adblock.AdBlockUtils;
import adblock.BackgroundJob;
import adblock.CompanionCommandHandler;
import adblock.NetworkWatcher;

import com.wireguard.android.backend.GoBackend;

import kotlin.concurrent.ThreadsKt;

/**
 * The application (android:name=".EvvaTroApp" in the manifest). onCreate starts the process-wide
 * work nothing else starts: the receiver for newly installed apps (which may lead to the scan),
 * reminders that came due while the app was not running, the daily key rotation loop, the
 * always-on VPN restore, and the network watcher behind the Wi-Fi guard.
 */
public final class EvvaTroApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // PACKAGE_ADDED → PackageReceiver → newcomer notification when the app is known stalkerware.
        AdBlockUtils.tertiary.registerPackageReceiver(this);
        // Kind 0 fires due reminders once; kind 1 checks the key's day every 30 minutes, forever.
        ThreadsKt.thread(true, true, null, "reminders", -1, new BackgroundJob(this, 0));
        ThreadsKt.thread(true, true, null, "key-rotation", -1, new BackgroundJob(this, 1));
        // When the system starts the VPN as always-on, the saved tunnel is restored
        // (CompanionCommandHandler.alwaysOnTriggered → BackgroundJob kind 2); the kind is not read there.
        GoBackend.setAlwaysOnCallback(new CompanionCommandHandler(2, this));
        // Network changes schedule the Wi-Fi guard's check.
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        if (connectivity != null) {
            connectivity.registerDefaultNetworkCallback(new NetworkWatcher(this));
        }
    }
}
