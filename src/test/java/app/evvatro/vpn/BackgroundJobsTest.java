package app.evvatro.vpn;

import static app.evvatro.vpn.MainJobs.open;
import static app.evvatro.vpn.MainJobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import adblock.AdBlockUtils;
import adblock.AppUtils;
import adblock.NetworkWatcher;
import adblock.TunnelManager;
import adblock.VpnState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

/** M18: what runs in the background: key rotation, always-on restore, the Wi-Fi guard, the newcomer alert. */
@RunWith(AppTestRunner.class)
public class BackgroundJobsTest {
    MainActivity main;

    @After
    public void down() {
        if (main != null) main.engine.tearDown();
    }

    /** The newest thread of that name: the one this test's application started. */
    static Thread thread(String name) {
        Thread newest = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name) && (newest == null || thread.getId() > newest.getId())) newest = thread;
        }
        assertNotNull("no thread " + name, newest);
        return newest;
    }

    /** M18: the daily key: when the day turns, the rotation job makes a new key and grant while staying protected. */
    @Test
    public void rotatesTheDailyKey() {
        main = open();
        MainJobs.connect(main);
        String key = main.engine.settings.get("wg-private");
        String place = main.engine.settings.get("place");
        main.engine.settings.put("key-made", "2000-01-01");
        // The job wakes (its 30-minute sleep cut short) and checks the key's day.
        thread("key-rotation").interrupt();
        until("new key", 30, () -> TunnelManager.todayUtc().equals(main.engine.settings.get("key-made")));
        assertNotEquals(key, main.engine.settings.get("wg-private"));
        assertNotEquals(place, main.engine.settings.get("place"));
        assertTrue(main.engine.isProtected());
    }

    /** M18: the system starts the VPN as always-on: the saved tunnel comes back. */
    @Test
    public void restoresAlwaysOn() {
        main = open();
        MainJobs.connect(main);
        main.engine.tearDown();
        main.setVpnState(VpnState.OFF, null);
        // The system starts the library's VPN service itself, without naming it as the app would.
        Robolectric.buildService(com.wireguard.android.backend.GoBackend.VpnService.class).create().get()
                .onStartCommand(new Intent("android.net.VpnService"), 0, 1);
        until("restored", 30, () -> main.engine.isProtected() && AppUtils.protectionState == VpnState.ON);
        until("shown", 10, () -> main.beadView.getState() == VpnState.ON);
    }

    static void networkChanged(MainActivity main) {
        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            if (callback instanceof NetworkWatcher) callback.onAvailable(connectivity.getActiveNetwork());
        }
    }

    /** M18: the Wi-Fi guard on open Wi-Fi: a warning without VPN consent, protection with it. */
    @Test
    public void guardsOpenWifi() {
        main = open();
        MainJobs.onWifi(main, android.net.wifi.WifiInfo.SECURITY_TYPE_OPEN);
        main.engine.settings.put("wifi-guard", "1");
        NotificationManager notes = main.getSystemService(NotificationManager.class);
        networkChanged(main);
        until("warning", 10, () -> shadowOf(notes).getNotification(7301) != null);
        Notification warning = shadowOf(notes).getNotification(7301);
        assertEquals(main.getString(R.string.wifi_open), warning.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("app.evvatro.vpn.PROTECT", shadowOf(warning.contentIntent).getSavedIntent().getAction());

        MainJobs.connect(main);
        main.engine.tearDown();
        until("off", 10, () -> !main.engine.isProtected());
        notes.cancelAll();
        networkChanged(main);
        until("protected", 30, () -> main.engine.isProtected());
        assertEquals(VpnState.ON, AppUtils.protectionState);
        // A locked network is left alone.
        main.engine.tearDown();
        MainJobs.onWifi(main, android.net.wifi.WifiInfo.SECURITY_TYPE_PSK);
        networkChanged(main);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        try { Thread.sleep(3000); } catch (InterruptedException e) { throw new AssertionError(e); }
        assertTrue(!main.engine.isProtected());
        assertEquals(null, shadowOf(notes).getNotification(7301));
    }

    /** M18: a newly installed app the stalkerware list knows brings a notification that leads to the scan. */
    @Test
    public void warnsOfANewcomer() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The receiver is registered once per process; under Robolectric each test has its own application.
        AdBlockUtils.receiverRegistered = false;
        AdBlockUtils.tertiary.registerPackageReceiver((EvvaTroApp) app);
        NotificationManager notes = app.getSystemService(NotificationManager.class);
        MainJobs.install(app, "org.example.weather", "Weather", true);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.weather")));
        MainJobs.install(app, "com.thetruth", "Calculator", true);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.thetruth")));
        until("alert", 10, () -> shadowOf(notes).getNotification(7300) != null);
        assertEquals(1, shadowOf(notes).size());
        Notification alert = shadowOf(notes).getNotification(7300);
        assertEquals(app.getString(R.string.newcomer_text, "Calculator", "TheTruthSpy"),
                alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        main = open(shadowOf(alert.contentIntent).getSavedIntent());
        assertTrue(MainJobs.shown(), MainJobs.shown().contains("Calculator\n" + main.getString(R.string.scan_why_known)));
    }
}
