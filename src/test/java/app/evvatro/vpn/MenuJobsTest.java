/*
 * Drives MainActivity's More menu through Robolectric the way a user would, from the sheet's rows
 * down to each dialog's buttons. Each test opens the activity, taps rows and presses buttons
 * through the MainJobs helpers, then checks the toast, the dialog text, the started intent or the
 * stored setting that results. The field main holds the activity under test and is read by every
 * helper here. down() tears down its engine after each test. Expected texts are built through s()
 * from the same resources the app formats, so checks follow the resource files rather than fixed
 * wording. Pressing a button closes its dialog, which is why many tests reopen the menu or rerun
 * the scan between steps.
 */
package app.evvatro.vpn;

import static app.evvatro.vpn.MainJobs.install;
import static app.evvatro.vpn.MainJobs.menu;
import static app.evvatro.vpn.MainJobs.message;
import static app.evvatro.vpn.MainJobs.open;
import static app.evvatro.vpn.MainJobs.press;
import static app.evvatro.vpn.MainJobs.settle;
import static app.evvatro.vpn.MainJobs.shown;
import static app.evvatro.vpn.MainJobs.tapRow;
import static app.evvatro.vpn.MainJobs.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** M8-M17: the More menu, every entry and dialog, as a user taps them. */
@RunWith(AppTestRunner.class)
public class MenuJobsTest {
    /**
     * The activity under test. Each test assigns it from open() first, and down(), s(), started(),
     * alert() and the private helpers all read it.
     */
    MainActivity main;

    /**
     * Runs after every test, passing or failing. The null check covers a test that failed before
     * open() returned, where there is no engine to tear down, so no second error hides the first.
     */
    @After
    public void down() {
        if (main != null) main.engine.tearDown();
    }

    String s(int id, Object... args) {
        return main.getString(id, args);
    }

    /** M8: the privacy checklist while protected: every line, then its two buttons. */
    @Test
    public void privacyChecklist() {
        main = open();
        // The checklist is checked while protected, so the connection comes first; the expected
        // first line, check_on, reflects that state.
        MainJobs.connect(main);
        // Turns the privacy signal on before the check runs, so the checklist shows
        // check_signal_on. commit() writes synchronously, so the value is in place when the check
        // reads it.
        main.getSharedPreferences("signal", 0).edit().putString("gpc", "on").commit();
        menu(main, s(R.string.more_check));
        // The running toast is read before settle, so it is the notice shown at the tap itself,
        // not a later result.
        assertEquals(s(R.string.check_running), toast());
        settle(main);
        // The body is seven paragraphs joined by blank lines, in this fixed order. Reordering,
        // dropping or adding a line fails the whole comparison.
        assertEquals(String.join("\n\n", s(R.string.check_on), s(R.string.check_seen_ours), s(R.string.check_block_yes),
                s(R.string.check_signal_on), s(R.string.check_lock_off), s(R.string.check_key_fresh), s(R.string.check_foot)), message());
        // Positive opens the score page. The page's address arrives as the "start" extra of the
        // started activity, not as intent data.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals("https://portal.example/score", page.getStringExtra("start"));
        // The first press closed the dialog, so the check is run again to reach the neutral
        // button.
        menu(main, s(R.string.more_check));
        settle(main);
        press(DialogInterface.BUTTON_NEUTRAL);
        // Neutral replaces the checklist with the readers dialog, recognised here only by its
        // title.
        assertEquals(s(R.string.readers_title), String.valueOf(shadowOf(alert()).getTitle()));
    }

    /** The More sheet: its rows in order, and the screens its first rows open. */
    @Test
    public void moreSheet() {
        main = open();
        // Called with no row name, menu leaves the More sheet open so that its rows can be read
        // through shown().
        menu(main);
        String rows = shown();
        // startsWith rather than equals: the sheet's title comes first, then thirteen rows in
        // exactly this order. Anything shown after the last row is not checked.
        assertTrue(rows, rows.startsWith(String.join("\n", s(R.string.more), s(R.string.more_browser), s(R.string.more_passwords),
                s(R.string.more_clips), s(R.string.companion), s(R.string.more_check), s(R.string.more_scan), s(R.string.more_seen),
                s(R.string.more_receipts), s(R.string.more_law), s(R.string.more_speed), s(R.string.more_home),
                s(R.string.more_settings), s(R.string.more_rest))));
        // tapRow acts on the sheet already open. The later steps pass the row name to menu
        // instead, which opens the sheet and taps in one call.
        tapRow(s(R.string.more_browser));
        // started() pops the next started intent, so each check consumes one launch and the
        // following check sees only the next one.
        assertEquals(ShieldActivity.class.getName(), started().getComponent().getClassName());
        menu(main, s(R.string.more_passwords));
        assertEquals(VaultActivity.class.getName(), started().getComponent().getClassName());
        menu(main, s(R.string.more_clips));
        assertEquals(ClipsActivity.class.getName(), started().getComponent().getClassName());
    }

    /** M9: the scan finds the known stalkerware and the app with powers, and each finding can be removed. */
    @Test
    public void scansThePhone() {
        main = open();
        // Three apps are installed: a package the scan knows by name, one with microphone, camera
        // and fine location, and one with camera only. Helper, installed with false, is the app
        // reported as hidden below.
        install(main, "com.thetruth", "Calculator", true);
        install(main, "org.example.helper", "Helper", false, "android.permission.RECORD_AUDIO",
                "android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION");
        install(main, "org.example.notes", "Notes", true, "android.permission.CAMERA");
        // Enables Helper's listener as a notification listener in secure settings. That setting is
        // the source of the notes reason on Helper's row.
        Settings.Secure.putString(main.getContentResolver(), "enabled_notification_listeners",
                "org.example.helper/org.example.helper.Listener");
        menu(main, s(R.string.more_scan));
        assertEquals(s(R.string.scan_running), toast());
        settle(main);
        String sheet = shown();
        // The sheet's header names the known list it used, through scan_list_of formatted with the
        // list's stamp.
        assertTrue(sheet, sheet.contains(s(R.string.scan_list_of, "2025-06-01")));
        assertTrue(sheet, sheet.contains("Calculator\n" + s(R.string.scan_why_known)));
        // Helper's row gives its reasons joined by commas, in this order: notes, hidden, outside.
        assertTrue(sheet, sheet.contains("Helper\n" + String.join(", ", s(R.string.scan_why_notes),
                s(R.string.scan_why_hidden), s(R.string.scan_why_outside))));
        // Notes asks only for camera and is not flagged, so it gets no finding row. The check
        // looks for the name followed by a newline, which is the shape of a finding row.
        assertTrue(sheet, !sheet.contains("Notes\n"));
        tapRow("Calculator");
        // The known app's dialog starts with scan_one_known, naming the spyware the list matched.
        // startsWith leaves the rest of the text unchecked.
        assertTrue(message(), message().startsWith(s(R.string.scan_one_known, "TheTruthSpy")));
        // Positive on a finding asks the system to uninstall that package, addressed by a package:
        // URI.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent remove = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, remove.getAction());
        assertEquals("package:com.thetruth", remove.getDataString());
        // Each tap closes the sheet, so the scan is started directly, without the menu, to reach
        // the next finding.
        main.startScan();
        settle(main);
        tapRow("Helper");
        // Neutral on Helper opens its app details screen instead of removing it.
        press(DialogInterface.BUTTON_NEUTRAL);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:org.example.helper", settings.getDataString());
    }

    /** M9's rows: allowed powers by permission down to an app's settings, and who reads notifications and the screen. */
    @Test
    public void scanPowersAndReaders() {
        main = open();
        // Helper holds microphone and camera, and Notes camera only, so the allowed view counts
        // one app for microphone and two for camera.
        install(main, "org.example.helper", "Helper", false, "android.permission.RECORD_AUDIO", "android.permission.CAMERA");
        install(main, "org.example.notes", "Notes", true, "android.permission.CAMERA");
        Settings.Secure.putString(main.getContentResolver(), "enabled_notification_listeners",
                "org.example.helper/org.example.helper.Listener");
        main.startScan();
        settle(main);
        tapRow(s(R.string.scan_allowed));
        // Plural rows are rebuilt with the same quantity the app passes: quantity 1, with count 1,
        // for the microphone row.
        assertTrue(shown(), shown().contains(main.getResources().getQuantityString(R.plurals.allowed_count, 1, s(R.string.allowed_microphone), 1)));
        // The camera row, quantity 2, is tapped to list the apps granted the camera, and both
        // names appear.
        tapRow(main.getResources().getQuantityString(R.plurals.allowed_count, 2, s(R.string.allowed_camera), 2));
        assertTrue(shown(), shown().contains("Helper") && shown().contains("Notes"));
        // Tapping an app in that list opens its settings. Only the package URI is checked.
        tapRow("Notes");
        assertEquals("package:org.example.notes", shadowOf(main).getNextStartedActivity().getDataString());
        // The tap left the sheet, so the scan is run again to reach the readers row.
        main.startScan();
        settle(main);
        tapRow(s(R.string.readers_title));
        // The readers dialog names Helper as a notification reader, then gives the screen-reader
        // line and ends with the foot text. Each paragraph is separated by a blank line.
        assertEquals(String.join("\n\n", s(R.string.readers_notes, "Helper"), s(R.string.readers_screen_none),
                s(R.string.readers_foot)), message());
        press(DialogInterface.BUTTON_POSITIVE);
        // Positive sends the user to the system's notification listener settings.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    /** M9's Wi-Fi row: an open network is told as such, and the Wi-Fi guard is turned on and off. */
    @Test
    public void scanWifiAndGuard() {
        main = open();
        // Puts the shadowed connection on an open Wi-Fi network, so the Wi-Fi row reports it as
        // open.
        MainJobs.onWifi(main, android.net.wifi.WifiInfo.SECURITY_TYPE_OPEN);
        main.startScan();
        settle(main);
        tapRow(s(R.string.scan_wifi));
        // The Wi-Fi dialog is read only after a second settle following the tap.
        settle(main);
        // For an open network the text is three paragraphs: open, the tunnel is wanted, then the
        // limits.
        assertEquals(String.join("\n\n", s(R.string.wifi_open), s(R.string.wifi_tunnel_wanted), s(R.string.wifi_limits)), message());
        // Neutral turns the Wi-Fi guard on. It is stored as "1" under wifi-guard in the engine's
        // settings.
        press(DialogInterface.BUTTON_NEUTRAL);
        settle(main);
        assertEquals("1", main.engine.settings.get("wifi-guard"));
        // The press closed the dialog, so it is reopened to show that the same neutral button now
        // reads as turning the guard off.
        reopenWifi();
        assertEquals(s(R.string.wifi_guard_off), ((android.app.AlertDialog) MainJobs.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        press(DialogInterface.BUTTON_NEUTRAL);
        settle(main);
        // A second press removes the key rather than storing another value, so get returns null.
        assertEquals(null, main.engine.settings.get("wifi-guard"));
    }

    /**
     * Runs the scan, taps the Wi-Fi row and settles twice, leaving the Wi-Fi dialog on screen for
     * the caller's next press.
     */
    private void reopenWifi() {
        main.startScan();
        settle(main);
        tapRow(s(R.string.scan_wifi));
        settle(main);
    }

    /** M9's rows: large photos and videos (asked for, refused, then listed and opened), storage and its clearing, alerts for new apps. */
    @Test
    public void scanMediaStorageAndAlerts() throws Exception {
        main = open();
        // Registers a fake media provider with two rows, each an id, a name and a size in bytes: a
        // large photo and a tiny one. This lets the list be shown to keep only the large one.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", new MainJobs.Media(
                new Object[]{7L, "beach.jpg", 3_000_000L}, new Object[]{8L, "tiny.jpg", 1_000L}));
        main.startScan();
        settle(main);
        tapRow(s(R.string.scan_large));
        // The large-files row first asks for photo permission under this request code. The test
        // then replies with onRequestPermissionsResult itself, as the system would.
        assertEquals(51824, shadowOf(main).getLastRequestedPermission().requestCode);
        // A result of -1 is a denial, which the activity answers with the refusal toast and no
        // list.
        main.onRequestPermissionsResult(51824, new String[]{"android.permission.READ_MEDIA_IMAGES"}, new int[]{-1});
        assertEquals(s(R.string.large_refused), toast());
        // The permission is granted in the shadow before the granted result is delivered, so the
        // reply and any later permission check agree.
        shadowOf(main.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        main.onRequestPermissionsResult(51824, new String[]{"android.permission.READ_MEDIA_IMAGES"}, new int[]{0});
        settle(main);
        // Only beach.jpg is listed. At 3 000 000 bytes it is kept, while tiny.jpg at 1 000 bytes
        // is dropped.
        assertTrue(shown(), shown().contains("beach.jpg") && !shown().contains("tiny.jpg"));
        tapRow("beach.jpg");
        Intent view = shadowOf(main).getNextStartedActivity();
        // Tapping a file views it through its media URI, which ends in the provider id 7 given for
        // beach.jpg.
        assertEquals("content://media/external/images/media/7", view.getDataString());

        // Puts a 5000-byte file in the cache, so the clearing step has something to remove and a
        // size to report.
        java.io.File cached = new java.io.File(main.getCacheDir(), "old.bin");
        java.nio.file.Files.write(cached.toPath(), new byte[5000]);
        main.startScan();
        settle(main);
        tapRow(s(R.string.scan_space));
        settle(main);
        // Only the first ten characters of space_about, formatted with an empty argument, are
        // compared, so the figures the app fills in do not matter. This holds only while the
        // template's placeholder comes after those ten characters.
        assertTrue(message(), message().startsWith(s(R.string.space_about, "").substring(0, 10)));
        // Positive clears the cache. The file is gone, and the toast reports 5000 bytes in the
        // platform's short size format.
        press(DialogInterface.BUTTON_POSITIVE);
        settle(main);
        assertTrue(!cached.exists());
        assertEquals(s(R.string.space_cleared, android.text.format.Formatter.formatShortFileSize(main, 5000)), toast());
        main.startScan();
        settle(main);
        tapRow(s(R.string.scan_space));
        settle(main);
        // Neutral on a fresh storage dialog opens the system's internal storage settings instead.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, started().getAction());

        main.startScan();
        settle(main);
        tapRow(s(R.string.scan_alerts));
        // The alerts row asks for notification permission under its own request code, one below
        // the media one.
        assertEquals(51823, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        main.onRequestPermissionsResult(51823, new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{0});
        // Once permission is granted, alerts for new apps are on and the toast says so.
        assertEquals(s(R.string.newcomer_on), toast());
    }

    /**
     * Pops the next activity started by main, or null if there is none. Each call consumes that
     * intent.
     */
    Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    /** The intent a share chooser carries. */
    static Intent shared(Intent chooser) {
        // Requires the share to have gone through a chooser, then returns the intent inside it,
        // which carries the shared text or stream.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** M10: what sites see, off (this phone's own address) and on (our exit), and the dialog's two buttons. */
    @Test
    public void whatSitesSee() {
        main = open();
        menu(main, s(R.string.more_seen));
        settle(main);
        assertEquals(s(R.string.seen_yours, "127.0.0.1") + "\n\n" + s(R.string.seen_google), message());
        press(DialogInterface.BUTTON_NEUTRAL);
        // Neutral opens the score page at its where section, passed as intent data rather than as
        // a start extra.
        assertEquals("https://portal.example/score#where", started().getDataString());
        MainJobs.connect(main);
        menu(main, s(R.string.more_seen));
        settle(main);
        // Once connected, the text names the exit by its place instead of giving an address.
        assertEquals(s(R.string.seen_ours_in, s(R.string.exit_nuremberg)) + "\n\n" + s(R.string.seen_google), message());
        press(DialogInterface.BUTTON_POSITIVE);
        // Positive opens the system's location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());
    }

    /** M11: the refusals kept on the phone, kept as a copy, and this month's receipt card, shared and opened. */
    @Test
    public void proofOfBlocking() throws Exception {
        main = open();
        menu(main, s(R.string.more_receipts));
        settle(main);
        // With no log and no counts, the text is proof_none alone, and the share button is not
        // shown.
        assertEquals(s(R.string.proof_none), message());
        assertTrue(!((android.app.AlertDialog) MainJobs.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).isShown());

        // Today's date in UTC, used both for the log stamps written below and for the day and
        // month count keys.
        String today = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString();
        // Three log lines, tab separated: a UTC stamp, the site, the blocked host and a flag. The
        // line flagged 1 is the one shown with the before-you-touched wording. The other two
        // repeat one site and host a minute apart.
        java.nio.file.Files.writeString(new java.io.File(main.getFilesDir(), "witness.tsv").toPath(),
                today + "T09:15:00Z\tnews.example\tads.example\t1\n"
                + today + "T10:20:00Z\twww.shop.example\tpixel.example\t0\n"
                + today + "T10:21:00Z\twww.shop.example\tpixel.example\t0\n");
        // Counts are stored as key:number strings, with 12 refused both for today and for this
        // month. The month key is the first seven characters of the date.
        main.getSharedPreferences("blocker", 0).edit().putString("days", today + ":12")
                .putString("month", today.substring(0, 7) + ":12").commit();
        menu(main, s(R.string.more_receipts));
        settle(main);
        String proof = message();
        // Entries are shown as hour:minute, then the site and the host it tried to load. The
        // flag-1 entry adds its clause, a count line reads "12 refused", and the foot text closes
        // the record.
        assertTrue(proof, proof.contains("10:21: www.shop.example tried to load pixel.example")
                && proof.contains("09:15: news.example tried to load ads.example before you touched the page")
                && proof.contains(": 12 refused") && proof.endsWith(s(R.string.proof_foot)));
        // The record has exactly four paragraphs: split on blank lines it gives four parts, and
        // four minus one is 3.
        assertEquals(3, proof.split("\n\n").length - 1);
        press(DialogInterface.BUTTON_POSITIVE);
        // Positive shares the record through a chooser as text beginning with proof_header.
        assertTrue(shared(started()).getStringExtra(Intent.EXTRA_TEXT).startsWith(s(R.string.proof_header)));

        menu(main, s(R.string.more_receipts));
        settle(main);
        // Neutral switches to the receipt card, a custom view whose first child describes the card
        // in its content description.
        press(DialogInterface.BUTTON_NEUTRAL);
        settle(main);
        String card = String.valueOf(((android.view.ViewGroup) ((android.app.AlertDialog) MainJobs.dialog()).findViewById(android.R.id.custom)).getChildAt(0).getContentDescription());
        // The card counts 12 refused and 2 sites, which matches the two distinct sites in the log
        // above.
        assertTrue(card, card.contains("12 " + s(R.string.receipt_refused)) && card.contains("2 " + s(R.string.receipt_sites)));
        press(DialogInterface.BUTTON_POSITIVE);
        // Sharing the card sends exactly its description as the text.
        assertEquals(card, shared(started()).getStringExtra(Intent.EXTRA_TEXT));
        menu(main, s(R.string.more_receipts));
        settle(main);
        press(DialogInterface.BUTTON_NEUTRAL);
        settle(main);
        // On a fresh card, neutral opens the receipt page in the in-app browser. The fragment
        // carries month, refused and sites, for example month=yyyy-mm&refused=12&sites=2 for this
        // month.
        press(DialogInterface.BUTTON_NEUTRAL);
        Intent page = started();
        assertEquals(ShieldActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://portal.example/receipt#month=" + today.substring(0, 7) + "&refused=12&sites=2",
                page.getStringExtra("start"));
    }

    /** M12: the maxim of the day, with its meaning and case. */
    @Test
    public void maximOfTheDay() {
        main = open();
        menu(main, s(R.string.more_law));
        // The maxim rotates with the local day number: floorMod by 7 picks an index from 0 to 6,
        // so epoch day 20000 picks index 1. This uses the local date, not UTC.
        int day = (int) Math.floorMod(java.time.LocalDate.now().toEpochDay(), 7L);
        // The title is the maxim at that index, and the body uses the same index into the meaning
        // and case arrays.
        assertEquals(adblock.LegalMaxims.maxims.get(day), String.valueOf(shadowOf((android.app.AlertDialog) MainJobs.dialog()).getTitle()));
        assertEquals(s(R.string.law_plain, main.getResources().getStringArray(R.array.law_meaning)[day]) + "\n\n"
                + s(R.string.law_body, main.getResources().getStringArray(R.array.law_case)[day]), message());
    }

    /** M13: the speed test without the VPN, then with it, compared. */
    @Test
    public void speedTest() {
        // Resets the static download and upload results, which otherwise persist between tests in
        // one process, so the VPN side starts untaken.
        adblock.AppUtils.downloadResult = null;
        adblock.AppUtils.uploadResult = null;
        main = open();
        menu(main, s(R.string.more_speed));
        assertEquals(s(R.string.speed_taking), toast());
        settle(main);
        String off = message();
        // Off the VPN, the on section reads speed_untaken. The off section follows with its
        // figures, then a hint to test again when on, and the site limits come last.
        assertTrue(off, off.startsWith(s(R.string.speed_on) + "\n" + s(R.string.speed_untaken) + "\n\n" + s(R.string.speed_off) + "\n")
                && off.contains(s(R.string.speed_then_on)) && off.endsWith(s(R.string.speed_limits_site)));
        MainJobs.connect(main);
        menu(main, s(R.string.more_speed));
        settle(main);
        String both = message();
        // After connecting, the on section is taken, so its road-to-site line appears and untaken
        // does not.
        assertTrue(both, both.contains(s(R.string.speed_road_site)) && !both.contains(s(R.string.speed_untaken)));
    }

    /** M14: the home-screen button (pinned where the launcher can, else told how) and the live wallpaper. */
    @Test
    public void homeScreen() {
        main = open();
        // Three names open More, then Home, then tap the button row. Without pin support, the
        // how-to dialog is shown.
        menu(main, s(R.string.more_home), s(R.string.home_button));
        assertEquals(s(R.string.home_button_how), message());
        // A launcher that pins widgets takes the request: no how-to, only the two sheets were shown.
        shadowOf(android.appwidget.AppWidgetManager.getInstance(main)).setRequestPinAppWidgetSupported(true);
        // Counting shown dialogs before and after measures just this pass through the menu.
        int shownBefore = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        menu(main, s(R.string.more_home), s(R.string.home_button));
        assertEquals(shownBefore + 2, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
        menu(main, s(R.string.more_home), s(R.string.home_wallpaper));
        Intent wallpaper = started();
        // The wallpaper row asks the system to change the live wallpaper, naming MarkWallpaper as
        // the component to offer.
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", wallpaper.getAction());
        assertEquals(MarkWallpaper.class.getName(), ((android.content.ComponentName) wallpaper.getParcelableExtra(
                "android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT")).getClassName());
    }

    /**
     * The last dialog from MainJobs.dialog(), cast to AlertDialog so its buttons, list and title
     * can be reached.
     */
    android.app.AlertDialog alert() {
        return (android.app.AlertDialog) MainJobs.dialog();
    }

    /** M15: the exit country, chosen while on: the tunnel comes back up through the new exit. */
    @Test
    public void settingsExitCountry() {
        main = open();
        MainJobs.connect(main);
        menu(main, s(R.string.more_settings), s(R.string.more_country));
        settle(main);
        android.widget.ListView list = alert().getListView();
        // The exit list holds five entries. Labels may carry a state suffix, such as (down) at
        // position 3 and (beta) at position 4.
        assertEquals(5, list.getCount());
        assertEquals(s(R.string.exit_nuremberg), list.getItemAtPosition(0));
        assertEquals("Singapore (down)", list.getItemAtPosition(3));
        assertEquals("Zurich (beta)", list.getItemAtPosition(4));
        // While connected, the current exit is the checked item, at position 0.
        assertEquals(0, list.getCheckedItemPosition());
        // Choosing item 1 while on brings the tunnel back up through it. The test waits for the
        // bead to read ON under the label given to until.
        shadowOf(alert()).clickOnItem(1);
        settle(main);
        MainJobs.until("back on", 60, () -> main.beadView.getState() == adblock.VpnState.ON);
        // Item 1 is stored as exit code nl, and the proof line then names Amsterdam.
        assertEquals("nl", main.engine.settings.get("exit"));
        MainJobs.until("proof line", 30, () -> main.proofView.getText().toString().startsWith(s(R.string.proof_place, "Amsterdam")));
        menu(main, s(R.string.more_settings), s(R.string.more_country));
        settle(main);
        // Reopened, the list marks the new exit as checked.
        assertEquals(1, alert().getListView().getCheckedItemPosition());
        press(DialogInterface.BUTTON_NEGATIVE);
        settle(main);
        assertEquals(s(R.string.check_safe, "203.0.113.20"), message());
        // Strict blocking from the same dialog: the tunnel comes back with it.
        menu(main, s(R.string.more_settings), s(R.string.more_country));
        settle(main);
        // Neutral on the same dialog turns strict blocking on, and the tunnel then reconnects.
        press(DialogInterface.BUTTON_NEUTRAL);
        settle(main);
        assertTrue(main.engine.isStrict());
        MainJobs.until("back on", 60, () -> main.beadView.getState() == adblock.VpnState.ON);
    }

    /** M15: apps outside the VPN, picked and put back. */
    @Test
    public void settingsOutsideApps() {
        main = open();
        menu(main, s(R.string.more_settings), s(R.string.more_outside));
        settle(main);
        // With no user apps installed there is nothing to pick, so only a toast appears.
        assertEquals(s(R.string.outside_none), toast());
        install(main, "org.example.maps", "Maps", true);
        install(main, "org.example.bank", "Bank", true);
        menu(main, s(R.string.more_settings), s(R.string.more_outside));
        settle(main);
        // Bank comes first though it was installed after Maps, so the list does not follow install
        // order.
        assertEquals("Bank", alert().getListView().getItemAtPosition(0));
        // Checking Bank and confirming puts its package outside the tunnel. The toast uses
        // quantity 1.
        shadowOf(alert()).clickOnItem(0);
        press(DialogInterface.BUTTON_POSITIVE);
        settle(main);
        assertEquals(main.getResources().getQuantityString(R.plurals.outside_now, 1, 1), toast());
        assertEquals(java.util.List.of("org.example.bank"), new java.util.ArrayList<>(main.engine.getOutsideNetworks()));
        menu(main, s(R.string.more_settings), s(R.string.more_outside));
        settle(main);
        // Reopened, Bank is already checked. Clicking it again unchecks it, and confirming leaves
        // no app outside.
        assertTrue(alert().getListView().isItemChecked(0));
        shadowOf(alert()).clickOnItem(0);
        press(DialogInterface.BUTTON_POSITIVE);
        settle(main);
        assertEquals(s(R.string.outside_now_none), toast());
        assertTrue(main.engine.getOutsideNetworks().isEmpty());
    }

    /** M15: always-on VPN opens the system's VPN settings; block when off turns on and off. */
    @Test
    public void settingsAlwaysOnAndLockdown() {
        main = open();
        menu(main, s(R.string.more_settings), s(R.string.more_always));
        // Always-on has no switch of its own here. The dialog explains it, and positive opens the
        // system's VPN settings.
        assertEquals(s(R.string.kill_switch_ask), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_VPN_SETTINGS, started().getAction());
        menu(main, s(R.string.more_settings), s(R.string.more_lock));
        // The lock dialog's positive button toggles: it reads turn-on while off, and the same
        // button turns it off on the next visit.
        assertEquals(s(R.string.lock_turn_on), alert().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        settle(main);
        assertEquals(s(R.string.lock_now_on), toast());
        assertTrue(main.engine.isLockdownEnabled());
        menu(main, s(R.string.more_settings), s(R.string.more_lock));
        press(DialogInterface.BUTTON_POSITIVE);
        settle(main);
        assertEquals(s(R.string.lock_now_off), toast());
        assertTrue(!main.engine.isLockdownEnabled());
    }

    /**
     * Opens the DNS dialog, types into its first field when typed is non-null, presses the button
     * and settles. Passing null leaves the field as it opened, for the use-ours path.
     */
    private void dns(String typed, int button) {
        menu(main, s(R.string.more_settings), s(R.string.more_dns));
        if (typed != null) MainJobs.field(0).setText(typed);
        press(button);
        settle(main);
    }

    /** M15: own DNS: a private address is refused, a public one kept, and empty or "use ours" clears it. */
    @Test
    public void settingsOwnDns() {
        main = open();
        // An address in a private range is refused with dns_bad, and nothing is stored.
        dns("192.168.1.1", DialogInterface.BUTTON_POSITIVE);
        assertEquals(s(R.string.dns_bad), toast());
        assertEquals(null, main.engine.getOwnDns());
        // A public address is kept exactly as typed.
        dns("9.9.9.9", DialogInterface.BUTTON_POSITIVE);
        assertEquals(s(R.string.dns_kept), toast());
        assertEquals("9.9.9.9", main.engine.getOwnDns());
        // Neutral, use ours, clears the kept address.
        dns(null, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(s(R.string.dns_ours), toast());
        assertEquals(null, main.engine.getOwnDns());
        // An address is set first so that the empty entry has something to clear. Positive with an
        // empty field clears it with the same toast as use ours.
        dns("9.9.9.9", DialogInterface.BUTTON_POSITIVE);
        dns("", DialogInterface.BUTTON_POSITIVE);
        assertEquals(s(R.string.dns_ours), toast());
        assertEquals(null, main.engine.getOwnDns());
    }

    /** M15: the tunnel engine: our own one chosen, then the standard one again. */
    @Test
    public void settingsEngine() {
        main = open();
        menu(main, s(R.string.more_settings), s(R.string.more_engine));
        // Positive toggles the engine. The first press chooses the own engine, stored as "1" under
        // own-engine, and the second removes the key.
        assertEquals(s(R.string.engine_own), alert().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        settle(main);
        assertEquals(s(R.string.engine_now_own), toast());
        assertEquals("1", main.engine.settings.get("own-engine"));
        menu(main, s(R.string.more_settings), s(R.string.more_engine));
        press(DialogInterface.BUTTON_POSITIVE);
        settle(main);
        assertEquals(s(R.string.engine_now_standard), toast());
        assertEquals(null, main.engine.settings.get("own-engine"));
    }

    /** M15: the ad blocker dialog: today's and all counts, the tunnel's threat summary, strict on and off. */
    @Test
    public void settingsAdBlocker() {
        main = open();
        String today = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString();
        // Today's count is stored as date:count and the total as a long: 4 today and 30 in all,
        // the two values blocker_about is formatted with.
        main.getSharedPreferences("blocker", 0).edit().putString("day", today + ":4").putLong("total", 30).commit();
        menu(main, s(R.string.more_settings), s(R.string.more_blocker));
        // The threat summary arrives after the dialog opens, so the test waits until the text
        // contains the summary's phrase.
        MainJobs.until("threat summary", 10, () -> message().contains("the tunnel list refused"));
        String text = message();
        assertTrue(text, text.startsWith(s(R.string.blocker_about, 4, 30L) + "\n\n")
                && text.contains("the tunnel list refused 16 names, 7 of them"));
        // Fetching the summary records today's UTC date under day in the threats preferences.
        assertEquals(today, main.getSharedPreferences("threats", 0).getString("day", null));
        // Positive turns strict blocking on. Reopened, the same button reads strict_off and turns
        // it off.
        press(DialogInterface.BUTTON_POSITIVE);
        settle(main);
        assertEquals(s(R.string.strict_now_on), toast());
        assertTrue(main.engine.isStrict());
        menu(main, s(R.string.more_settings), s(R.string.more_blocker));
        assertEquals(s(R.string.strict_off), alert().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        settle(main);
        assertTrue(!main.engine.isStrict());
    }

    /** M16: the companion dialog: turned on, then off while running, and its notes deleted. */
    @Test
    public void companionDialog() {
        main = open();
        // Makes on-device recognition available, allows overlays and grants microphone and
        // notification permissions, so the positive press gets as far as starting the service.
        org.robolectric.shadows.ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main.getApplication()).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS");
        menu(main, s(R.string.companion));
        assertEquals(s(R.string.companion_about), message());
        press(DialogInterface.BUTTON_POSITIVE);
        // The start is only recorded by Robolectric, so the test builds and starts the service
        // itself from that same intent.
        Intent started = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(CompanionService.class.getName(), started.getComponent().getClassName());
        org.robolectric.android.controller.ServiceController<CompanionService> service =
                org.robolectric.Robolectric.buildService(CompanionService.class, started).create().startCommand(0, 1);
        // CompanionService.running reads true once the built service is created and started.
        assertTrue(CompanionService.running);

        // Stores a notebook with one note and one reminder an hour ahead. The second value of the
        // Pair is null.
        adblock.AppUtils.updateNotes(main, book -> new kotlin.Pair<>(new adblock.Notebook(
                java.util.List.of(new adblock.Note(1L, "the keys are in the drawer")),
                java.util.List.of(new adblock.Reminder(1, System.currentTimeMillis() + 3_600_000L, "call home")), 2), null));
        // Schedules the reminder's alarm, so that deleting can be shown to cancel it.
        adblock.AppUtils.scheduleReminder(main, new adblock.Reminder(1, System.currentTimeMillis() + 3_600_000L, "call home"));
        android.app.AlarmManager alarms = main.getSystemService(android.app.AlarmManager.class);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        menu(main, s(R.string.companion));
        // With one note and one reminder held, the about text gains companion_holds formatted with
        // 1 and 1.
        assertEquals(s(R.string.companion_about) + "\n\n" + s(R.string.companion_holds, 1, 1), message());
        // Neutral deletes the notes. The alarm is cancelled, and the book read back from the
        // companion store has no notes.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(s(R.string.companion_deleted), toast());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(0, adblock.AppUtils.parseNoteStore(new ui.PrefStore(main, "companion", "oc-companion").read("book")).notes.size());
        // Once the service is destroyed, the positive button reads turn-on.
        service.destroy();
        menu(main, s(R.string.companion));
        assertEquals(s(R.string.companion_turn_on), alert().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // A new service instance is started, so the next positive press, now a turn-off, stops it.
        service = org.robolectric.Robolectric.buildService(CompanionService.class, started).create().startCommand(0, 1);
        menu(main, s(R.string.companion));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(CompanionService.class.getName(), shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    /** M17: the site record: an empty field is refused, a listed site shows its record, an unlisted one is said so. */
    @Test
    public void siteRecord() {
        main = open();
        menu(main, s(R.string.more_rest), s(R.string.record_name));
        // With the field empty, positive refuses with the shared no-site toast.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(s(R.string.presence_no_site), toast());
        menu(main, s(R.string.more_rest), s(R.string.record_name));
        // A full URL with www and a path is reduced to shop.example, which is shown as the title.
        MainJobs.field(0).setText("https://www.shop.example/cart");
        press(DialogInterface.BUTTON_POSITIVE);
        settle(main);
        assertEquals("shop.example", String.valueOf(shadowOf(alert()).getTitle()));
        // The record text is the site's claim, then its tracker tally, the read line with the
        // record's stamp, and record_act_off because the signal is still off.
        assertEquals("Shop Example says it honours the Global Privacy Control signal.\n\nTrackers still loaded on 2 of 10 visits.\n\n"
                + s(R.string.record_read, "2025-04-01") + "\n\n" + s(R.string.record_act_off), message());
        // Positive with the signal off turns it on and stores "on" under gpc.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(s(R.string.signal_is_on), toast());
        assertEquals("on", main.getSharedPreferences("signal", 0).getString("gpc", null));
        menu(main, s(R.string.more_rest), s(R.string.record_name));
        MainJobs.field(0).setText("news.example");
        press(DialogInterface.BUTTON_POSITIVE);
        settle(main);
        // Neutral on a record opens the site in the in-app browser, with https added to the bare
        // name.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("https://news.example", started().getStringExtra("start"));
        // Positive here opens the presence dialog, with the site already in its first field.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(s(R.string.presence), String.valueOf(shadowOf(alert()).getTitle()));
        assertEquals("news.example", MainJobs.field(0).getText().toString());
        menu(main, s(R.string.more_rest), s(R.string.record_name));
        MainJobs.field(0).setText("nobody.example");
        press(DialogInterface.BUTTON_POSITIVE);
        settle(main);
        // A site with no record gets record_absent naming it; the rest of the text is not checked.
        assertTrue(message(), message().startsWith(s(R.string.record_absent, "nobody.example")));
        menu(main, s(R.string.more_rest), s(R.string.record_name));
        // Neutral on the empty dialog opens the signals page.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("https://portal.example/signals", started().getStringExtra("start"));
    }

    /** M17: the presence passport: signed with this phone's key, shared as a link and as the token. */
    @Test
    public void presencePassport() throws Exception {
        main = open();
        // Three names open More, tap the rest row, then the door row, then presence. An empty site
        // is refused like the record's.
        menu(main, s(R.string.more_rest), s(R.string.door_reverse_said), s(R.string.presence));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(s(R.string.presence_no_site), toast());
        menu(main, s(R.string.more_rest), s(R.string.door_reverse_said), s(R.string.presence));
        // The site is typed in mixed case and the name padded with spaces. The claims below come
        // out lower-cased and trimmed.
        MainJobs.field(0).setText("Shop.Example");
        MainJobs.field(1).setText("  Ada ");
        MainJobs.field(2).setText("M-1234");
        press(DialogInterface.BUTTON_POSITIVE);
        settle(main);
        // Reads the public half of the signing key from the Android keystore under the alias
        // oc-passport.
        java.security.KeyStore store = java.security.KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        java.security.PublicKey key = store.getCertificate("oc-passport").getPublicKey();
        // The short code is the SHA-256 of the encoded public key as 64 upper-case hex digits,
        // taking the first four and the next four joined by a dash. A digest starting 0A1B2C3D
        // gives 0A1B-2C3D.
        String hex = String.format("%064X", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("SHA-256").digest(key.getEncoded())));
        String code = hex.substring(0, 4) + "-" + hex.substring(4, 8);
        assertEquals(s(R.string.presence_made, "shop.example", code), message());
        press(DialogInterface.BUTTON_POSITIVE);
        String link = shared(started()).getStringExtra(Intent.EXTRA_TEXT);
        // The shared link carries the token after its first '='. The token is a base64url claims
        // part and a signature part, separated by a dot.
        assertTrue(link, link.startsWith("https://vpn-maker.example/passport#check="));
        String[] token = link.substring(link.indexOf('=') + 1).split("\\.");
        org.json.JSONObject claims = new org.json.JSONObject(new String(java.util.Base64.getUrlDecoder().decode(token[0]), "UTF-8"));
        assertEquals("shop.example", claims.getString("site"));
        assertEquals("Ada", claims.getString("name"));
        assertEquals("M-1234", claims.getString("code"));
        // The signature is checked as ECDSA with SHA-256 over the claims part's ASCII text as it
        // appears in the token, so the encoded form is what was signed.
        java.security.Signature check = java.security.Signature.getInstance("SHA256withECDSA");
        check.initVerify(key);
        check.update(token[0].getBytes("US-ASCII"));
        assertTrue(check.verify(java.util.Base64.getUrlDecoder().decode(token[1])));
        // Signed again, by the same key.
        menu(main, s(R.string.more_rest), s(R.string.door_reverse_said), s(R.string.presence));
        MainJobs.field(0).setText("news.example");
        press(DialogInterface.BUTTON_POSITIVE);
        settle(main);
        // The same code for a second site shows the same key was used.
        assertEquals(s(R.string.presence_made, "news.example", code), message());
        // Neutral shares the bare token, which splits into exactly two dot-separated parts.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(2, shared(started()).getStringExtra(Intent.EXTRA_TEXT).split("\\.").length);
    }

    /** M17: the site check ("malum") from the search icon: places, a report, the report page, and an unchecked site. */
    @Test
    public void siteCheck() {
        main = open();
        android.view.View search = null;
        // Finds the search icon among the touchable views by its content description. If none
        // matches, search stays null and the click below fails.
        for (android.view.View view : main.getWindow().getDecorView().getTouchables()) {
            if (s(R.string.malum_look).contentEquals(String.valueOf(view.getContentDescription()))) search = view;
        }
        search.performClick();
        assertEquals(s(R.string.malum_asking), toast());
        settle(main);
        // The place picker is the first Spinner among the dialog's focusable views, and it offers
        // three places.
        android.widget.Spinner places = (android.widget.Spinner) MainJobs.dialog().getWindow().getDecorView().getFocusables(android.view.View.FOCUS_FORWARD)
                .stream().filter(v -> v instanceof android.widget.Spinner).findFirst().get();
        assertEquals(3, places.getCount());
        // With no site typed, positive is refused with the same toast as the other site dialogs.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(s(R.string.presence_no_site), toast());
        search.performClick();
        settle(main);
        MainJobs.field(0).setText("www.shop.example");
        press(DialogInterface.BUTTON_POSITIVE);
        settle(main);
        // Checking stores the chosen place's code, eu for the default position, under place in the
        // malum preferences.
        assertEquals("eu", main.getSharedPreferences("malum", 0).getString("place", null));
        assertEquals("shop.example", String.valueOf(shadowOf(alert()).getTitle()));
        String report = message();
        // The report opens with the finding, then each maxim with its meaning and evidence. It
        // ends with who is watching, then the place name and the report's stamp.
        assertTrue(report, report.startsWith("Shop Example shares what you buy with advertisers without asking first.\n\nVolenti non fit injuria\n"
                + "No wrong is done to one who consents, so the site must ask.\nYou may refuse consent and still use the shop.\n"
                + "A cookie banner with no reject button; 14 third-party requests before any choice.\n\nNemo dat quod non habet")
                && report.endsWith(s(R.string.malum_watching, "AdNet Example, Broker Example") + "\n\nEuropean Union · 2025-04-02"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Positive opens the full report page, with site, place and an html format in the query.
        assertEquals("https://portal.example/malum/report?site=shop.example&place=eu&format=html", started().getStringExtra("start"));
        // The place is remembered; a site not checked there is said so.
        search.performClick();
        settle(main);
        MainJobs.field(0).setText("news.example");
        places = (android.widget.Spinner) MainJobs.dialog().getWindow().getDecorView().getFocusables(android.view.View.FOCUS_FORWARD)
                .stream().filter(v -> v instanceof android.widget.Spinner).findFirst().get();
        // The remembered place shows at position 0 again before another place is picked.
        assertEquals(0, places.getSelectedItemPosition());
        places.setSelection(1);
        press(DialogInterface.BUTTON_POSITIVE);
        settle(main);
        // news.example is not checked in that place, so the text is record_absent alone.
        assertEquals(s(R.string.record_absent, "news.example"), message());
        // Neutral then opens the site itself, with https added.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("https://news.example", started().getStringExtra("start"));
    }

    /** M17: the family dialog: the link shared, and the app itself sent (or a word when it cannot be). */
    @Test
    public void familyDialog() throws Exception {
        main = open();
        menu(main, s(R.string.more_rest), s(R.string.door_block_said), s(R.string.family));
        assertEquals(s(R.string.family_about), message());
        press(DialogInterface.BUTTON_POSITIVE);
        // Positive shares family_message filled with three links: the download, the setup link
        // with strict=0, and the tunnel page.
        assertEquals(s(R.string.family_message, "https://api.shieldapp.example/download/android", "evvatro://setup?strict=0",
                "https://shieldapp.example/tunnel"), shared(started()).getStringExtra(Intent.EXTRA_TEXT));
        // Points the app's source path at a file that does not exist yet, so sending the app fails
        // with family_app_failed.
        java.io.File apk = new java.io.File(main.getFilesDir(), "base.apk");
        main.getApplicationInfo().sourceDir = apk.getPath();
        menu(main, s(R.string.more_rest), s(R.string.door_block_said), s(R.string.family));
        press(DialogInterface.BUTTON_NEUTRAL);
        settle(main);
        assertEquals(s(R.string.family_app_failed), toast());
        // Writes four bytes beginning with the ZIP signature. The app then copies them into the
        // cache under share/ and shares that copy through a content URI of its own.
        java.nio.file.Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        menu(main, s(R.string.more_rest), s(R.string.door_block_said), s(R.string.family));
        press(DialogInterface.BUTTON_NEUTRAL);
        settle(main);
        Intent send = shared(started());
        android.net.Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://app.evvatro.vpn.share/share/VpnApp.apk", stream.toString());
        assertEquals(4, new java.io.File(main.getCacheDir(), "share/VpnApp.apk").length());
    }

    /** M17: the privacy signal turned on and off. */
    @Test
    public void privacySignal() {
        main = open();
        menu(main, s(R.string.more_rest), s(R.string.door_reverse_said), s(R.string.signal));
        // With no gpc preference set, the dialog shows the off state first.
        assertEquals(s(R.string.signal_about) + "\n\n" + s(R.string.signal_is_off), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(s(R.string.signal_is_on), toast());
        menu(main, s(R.string.more_rest), s(R.string.door_reverse_said), s(R.string.signal));
        assertEquals(s(R.string.signal_about) + "\n\n" + s(R.string.signal_is_on), message());
        // A second positive turns it off, storing "off" rather than removing the key.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(s(R.string.signal_is_off), toast());
        assertEquals("off", main.getSharedPreferences("signal", 0).getString("gpc", null));
    }

    /** M17: "am I covered": this phone's own address while off, our exit's while on. */
    @Test
    public void amICovered() {
        main = open();
        menu(main, s(R.string.more_rest), s(R.string.door_block_said), s(R.string.check));
        settle(main);
        assertEquals(s(R.string.check_leak, "127.0.0.1"), message());
        MainJobs.connect(main);
        menu(main, s(R.string.more_rest), s(R.string.door_block_said), s(R.string.check));
        settle(main);
        // On, it reports the default exit's address, 203.0.113.10.
        assertEquals(s(R.string.check_safe, "203.0.113.10"), message());
    }

    /** M17: Da Vinci and its talk page, and the pages, browser, witness, blocker and receipt the door sheets open. */
    @Test
    public void daVinciAndDoors() {
        main = open();
        menu(main, s(R.string.more_rest), s(R.string.door_home), s(R.string.davinci_entry));
        // The entry dialog begins with davinci_line. Positive opens the talk page in the in-app
        // browser with inside set to true.
        assertTrue(message(), message().startsWith(s(R.string.davinci_line)));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent talk = started();
        assertEquals("https://portal.example/talk", talk.getStringExtra("start"));
        assertTrue(talk.getBooleanExtra("inside", false));
        // The security tool opens its page in the in-app browser through the start extra.
        menu(main, s(R.string.more_rest), s(R.string.door_check_said), s(R.string.tool_security));
        assertEquals("https://portal.example/security", started().getStringExtra("start"));
        menu(main, s(R.string.more_rest), s(R.string.door_home), s(R.string.home));
        Intent site = started();
        // Home opens the app's site outside the app, as ACTION_VIEW with a data URI.
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://portal.example/app", site.getDataString());
        menu(main, s(R.string.more_rest), s(R.string.door_check_said), s(R.string.witness));
        // The witness row starts an activity with the witness extra set to true.
        assertTrue(started().getBooleanExtra("witness", false));
        menu(main, s(R.string.more_rest), s(R.string.door_block_said), s(R.string.shield));
        assertEquals(ShieldActivity.class.getName(), started().getComponent().getClassName());
        menu(main, s(R.string.more_rest), s(R.string.door_block_said), s(R.string.blocker_title));
        // The blocker row opens the ad blocker dialog, recognised here by its title.
        assertEquals(s(R.string.blocker_title), String.valueOf(shadowOf(alert()).getTitle()));
        menu(main, s(R.string.more_rest), s(R.string.door_block_said), s(R.string.receipt));
        settle(main);
        // The receipt row shows the card, whose content description includes receipt_foot.
        assertTrue(String.valueOf(((android.view.ViewGroup) alert().findViewById(android.R.id.custom)).getChildAt(0).getContentDescription())
                .contains(s(R.string.receipt_foot)));
    }
}
