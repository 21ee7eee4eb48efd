package app.evvatro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the main-screen, menu and background job tests: what a user sees and taps. */
final class MainJobs {
    private MainJobs() {
    }

    static MainActivity open(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle(main);
        return main;
    }

    static MainActivity open() {
        return open(new Intent(Intent.ACTION_MAIN));
    }

    /** Taps the button while off and gives the VPN consent the system asks for. */
    static void tapAndConsent(MainActivity main) {
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(new Intent("android.net.VpnService.prepare"));
        main.beadView.performClick();
        consent(main);
    }

    /** Gives the VPN consent the system asked for. */
    static void consent(MainActivity main) {
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("no consent asked", asked);
        assertEquals(51820, asked.requestCode);
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(asked.intent, android.app.Activity.RESULT_OK, null);
    }

    /** Turns protection on from the main screen's button. */
    static void connect(MainActivity main) {
        tapAndConsent(main);
        until("protected", 60, () -> main.beadView.getState() == adblock.VpnState.ON);
    }

    /** Lets queued work finish: the activity's executor and what it posts back to the screen. */
    static void settle(MainActivity main) {
        for (int i = 0; i < 4; i++) {
            try {
                main.executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits (the screen's clock running along) until the condition holds. */
    static void until(String what, long seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("never came: " + what);
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    /** Everything the latest dialog shows. */
    static String shown() {
        return String.join("\n", MainScreenTest.texts(dialog().getWindow().getDecorView(), new ArrayList<>()));
    }

    /** The n-th text field of the latest dialog. */
    static android.widget.EditText field(int n) {
        List<View> fields = dialog().getWindow().getDecorView().getFocusables(View.FOCUS_FORWARD);
        fields.removeIf(view -> !(view instanceof android.widget.EditText));
        return (android.widget.EditText) fields.get(n);
    }

    /** Taps the row of the showing sheet whose text starts with label. */
    static void tapRow(String label) {
        for (View view : rows(dialog().getWindow().getDecorView(), new ArrayList<>())) {
            if (((TextView) view).getText().toString().startsWith(label)) {
                view.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no row " + label + " in " + shown());
    }

    private static List<View> rows(View view, List<View> out) {
        if (view instanceof TextView && view.isClickable()) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** Opens the More menu and walks down the rows named, as a user taps them. */
    static void menu(MainActivity main, String... path) {
        View more = null;
        for (View view : main.getWindow().getDecorView().getTouchables()) {
            if (main.getString(R.string.more_said).contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) {
                more = view;
            }
        }
        assertNotNull("no More icon", more);
        more.performClick();
        ShadowLooper.idleMainLooper();
        for (String row : path) tapRow(row);
    }

    /** Presses a button of the latest alert dialog (AlertDialog.BUTTON_*). */
    static void press(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String message() {
        return String.valueOf(shadowOf((AlertDialog) dialog()).getMessage());
    }

    /** Installs an app on the phone: its label, whether it has a launcher icon, and the permissions granted to it. */
    static void install(android.content.Context context, String pkg, String label, boolean launcher, String... granted) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.requestedPermissions = granted;
        info.requestedPermissionsFlags = new int[granted.length];
        java.util.Arrays.fill(info.requestedPermissionsFlags, android.content.pm.PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(context.getPackageManager()).installPackage(info);
        if (launcher) {
            android.content.pm.ResolveInfo home = new android.content.pm.ResolveInfo();
            home.activityInfo = new android.content.pm.ActivityInfo();
            home.activityInfo.packageName = pkg;
            home.activityInfo.name = pkg + ".Main";
            home.activityInfo.applicationInfo = info.applicationInfo;
            home.nonLocalizedLabel = label;
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), home);
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Puts the phone on a Wi-Fi network secured as told (WifiInfo.SECURITY_TYPE_*). */
    static void onWifi(android.content.Context context, int security) {
        android.net.ConnectivityManager connectivity = context.getSystemService(android.net.ConnectivityManager.class);
        android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        info.setCurrentSecurityType(security);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).setTransportInfo(info);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), caps);
    }

    /** The phone's media store: rows of (id, name, size), as MediaStore answers a query of its images and videos. */
    static final class Media extends android.content.ContentProvider {
        final Object[][] rows;

        Media(Object[]... rows) {
            this.rows = rows;
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] columns, String where, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(columns);
            if (uri.getPath().contains("images")) {
                for (Object[] row : rows) {
                    if ((Long) row[2] >= Long.parseLong(args[0])) cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String where, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String where, String[] args) { return 0; }
    }
}
