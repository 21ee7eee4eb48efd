/*
 * Drives `MainActivity` through the `MainJobs` helpers. `open` builds the screen, `tapAndConsent`
 * taps the bead and answers the VPN consent, and `until`, given a label and a limit in seconds,
 * waits for a condition. `settle` lets pending work run, and `message`, `toast`, `shown` and
 * `press` read and answer dialogs and toasts. Tests check the bead's `VpnState`, the word and
 * status texts, and entries in `main.engine.settings`.
 */
package app.evvatro.vpn;

import static app.evvatro.vpn.MainJobs.connect;
import static app.evvatro.vpn.MainJobs.consent;
import static app.evvatro.vpn.MainJobs.open;
import static app.evvatro.vpn.MainJobs.tapAndConsent;
import static app.evvatro.vpn.MainJobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import adblock.TunnelManager;
import adblock.VpnState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/** M2-M7: the main screen's button, deep links, intent actions and heartbeat, over the stand-in tunnel. */
@RunWith(AppTestRunner.class)
public class VpnJobsTest {
    /**
     * Set by each test. If building the screen failed, it stays null and the teardown below is
     * skipped.
     */
    MainActivity main;

    @After
    public void down() throws Exception {
        // Tears the engine down after every test, so nothing it started carries into the next
        // test.
        if (main != null) main.engine.tearDown();
    }

    /** M2: tap, consent, grant, today's key, post-quantum preshared key, tunnel up, arrival and proof lines. */
    @Test
    public void connects() {
        main = open();
        tapAndConsent(main);
        // Right after consent the bead is `CONNECTING`. `ON` comes later, within 60 seconds.
        assertEquals(VpnState.CONNECTING, main.beadView.getState());
        until("protected", 60, () -> main.beadView.getState() == VpnState.ON);
        assertTrue(main.engine.isProtected());
        // `key-made` holds the UTC date from `TunnelManager.todayUtc()`, so a key was made on this
        // connect.
        assertEquals(TunnelManager.todayUtc(), main.engine.settings.get("key-made"));
        assertNotNull(main.engine.settings.get("place"));
        assertNotNull(main.arrivalView.animator);
        assertEquals(main.getString(R.string.word_on), main.wordView.getText().toString());
        // The proof line arrives after `ON`, so it gets its own wait.
        until("proof line", 30, () -> main.proofView.getText().length() > 0);
        assertEquals(main.getString(R.string.hint_proved), main.statusView.getText().toString());
        // The blocker text starts with `Blocker on` and is also among the texts of the decor view.
        assertTrue(main.blockerView.getText().toString(), main.blockerView.getText().toString().startsWith("Blocker on"));
        assertTrue(MainScreenTest.texts(main.getWindow().getDecorView(), new java.util.ArrayList<>())
                .contains(main.blockerView.getText().toString()));
        // The grant went to the first free exit, and the proof line names it.
        assertEquals(main.getString(R.string.proof_place, "Nuremberg"), main.proofView.getText().toString().split("\n")[0]);
    }


    /** M2's ends: consent refused, a grant refused for an ended sign-in key, and three failed tries. */
    @Test
    public void connectFailsAsItShould() {
        main = open();
        // A non-null prepare result makes the screen ask for consent. Answering `RESULT_CANCELED`
        // leaves the bead `OFF` with `state_refused`.
        ShadowVpnService.setPrepareResult(new Intent("android.net.VpnService.prepare"));
        main.beadView.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(VpnState.OFF, main.beadView.getState());
        assertEquals(main.getString(R.string.state_refused), main.statusView.getText().toString());

        // Under this `file-key` the grant is refused, so the bead goes `UNAVAILABLE` and nothing
        // is protected.
        main.engine.settings.put("file-key", "standin-key-ended");
        tapAndConsent(main);
        until("unavailable", 30, () -> main.beadView.getState() == VpnState.UNAVAILABLE);
        assertTrue(!main.engine.isProtected());
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // After a second of idling, the word has settled back to off.
        assertEquals(main.getString(R.string.word_off), main.wordView.getText().toString());
        assertEquals(main.getString(R.string.state_unavailable), main.statusView.getText().toString());

        // The exit chosen is down: each try fails, the second and third say they are still trying.
        main.engine.settings.remove("file-key");
        main.engine.settings.put("exit", "sg");
        main.beadView.performClick();
        // `contentEquals` compares the status text with the retry hint. Up to 30 seconds are
        // allowed for the retry hint, then 60 more for the tries to end in `OFF` with
        // `state_failed_plain`.
        until("retrying", 30, () -> main.getString(R.string.hint_retrying).contentEquals(main.statusView.getText()));
        until("given up", 60, () -> main.beadView.getState() == VpnState.OFF);
        assertEquals(main.getString(R.string.state_failed_plain), main.statusView.getText().toString());
    }

    /** M3: a tap while on turns the tunnel off. */
    @Test
    public void disconnects() {
        main = open();
        connect(main);
        // A tap while connected ends with `OFF` and no tunnel once pending work has run.
        main.beadView.performClick();
        MainJobs.settle(main);
        assertEquals(VpnState.OFF, main.beadView.getState());
        assertTrue(!main.engine.isTunnelUp());
        assertEquals(main.getString(R.string.word_off), main.wordView.getText().toString());
    }

    /** M4: long press, confirm; the tunnel goes down and everything kept is wiped. */
    @Test
    public void walksAway() throws Exception {
        main = open();
        // The key is set before connecting so the walk-away has a key to wipe.
        main.engine.settings.put("file-key", "standin-key-1");
        connect(main);
        // A file in the files directory and two preference files are filled as things that must be
        // gone afterwards.
        java.io.File witness = new java.io.File(main.getFilesDir(), "witness.tsv");
        java.nio.file.Files.writeString(witness.toPath(), "x\n");
        main.getSharedPreferences("signal", 0).edit().putString("gpc", "on").commit();
        main.getSharedPreferences("malum", 0).edit().putString("place", "eu").commit();
        // The long press asks with `walk_away_ask`. Only the positive button goes ahead.
        main.beadView.performLongClick();
        assertEquals(main.getString(R.string.walk_away_ask), MainJobs.message());
        MainJobs.press(DialogInterface.BUTTON_POSITIVE);
        MainJobs.settle(main);
        assertEquals(VpnState.OFF, main.beadView.getState());
        assertEquals(main.getString(R.string.walked_away), main.statusView.getText().toString());
        assertTrue(!main.engine.isTunnelUp());
        assertEquals(null, main.engine.settings.get("file-key"));
        assertEquals(null, main.engine.settings.get("place"));
        assertTrue(!witness.exists());
        assertTrue(main.getSharedPreferences("signal", 0).getAll().isEmpty());
        assertTrue(main.getSharedPreferences("malum", 0).getAll().isEmpty());
    }

    /** M5: the setup link asks, then sets strict; the sign-in link stores the key grants use. */
    @Test
    public void deepLinks() {
        // The setup link first asks with `family_setup_strict`, and strict turns on only after the
        // positive press.
        main = open(new Intent(Intent.ACTION_VIEW, Uri.parse("evvatro://setup?strict=1")));
        assertEquals(main.getString(R.string.family_setup_strict), MainJobs.message());
        MainJobs.press(DialogInterface.BUTTON_POSITIVE);
        MainJobs.settle(main);
        assertTrue(main.engine.isStrict());
        assertEquals(main.getString(R.string.strict_now_on), MainJobs.toast());

        ActivityController<MainActivity> screen =
                Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        // `newIntent` delivers the link to a screen that is already running, and `strict=0` turns
        // strict off after confirming.
        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("evvatro://setup?strict=0")));
        MainJobs.press(DialogInterface.BUTTON_POSITIVE);
        MainJobs.settle(main);
        assertTrue(!main.engine.isStrict());

        // The `k` value becomes `file-key`, and the `signed_in` toast confirms it.
        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("evvatro://signin?k=standin-key-2")));
        MainJobs.settle(main);
        assertEquals(main.getString(R.string.signed_in), MainJobs.toast());
        assertEquals("standin-key-2", main.engine.settings.get("file-key"));
        // A link without a key, or with one no header can carry, is refused and the key kept.
        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("evvatro://signin")));
        MainJobs.settle(main);
        assertEquals(main.getString(R.string.sign_in_refused), MainJobs.toast());
        // `%20` decodes to a space inside the key, which is refused. `file-key` still holds the
        // earlier key.
        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("evvatro://signin?k=a%20b")));
        MainJobs.settle(main);
        assertEquals(main.getString(R.string.sign_in_refused), MainJobs.toast());
        assertEquals("standin-key-2", main.engine.settings.get("file-key"));
    }

    /** M6: PROTECT turns protection on from a cold start; SCAN runs the scan on a running screen. */
    @Test
    public void intentActions() {
        ActivityController<MainActivity> screen =
                Robolectric.buildActivity(MainActivity.class, new Intent("app.evvatro.vpn.PROTECT")).setup();
        main = screen.get();
        MainJobs.settle(main);
        consent(main);
        until("protected", 60, () -> main.beadView.getState() == VpnState.ON);
        // `PROTECT` again while already `ON` leaves the bead `ON`.
        screen.newIntent(new Intent("app.evvatro.vpn.PROTECT"));
        assertEquals(VpnState.ON, main.beadView.getState());
        // `SCAN` on a running screen toasts `scan_running` at once. After settling, a dialog whose
        // text starts with `scan_title` is shown.
        screen.newIntent(new Intent("app.evvatro.vpn.SCAN"));
        assertEquals(main.getString(R.string.scan_running), MainJobs.toast());
        MainJobs.settle(main);
        assertTrue(MainJobs.shown(), MainJobs.shown().startsWith(main.getString(R.string.scan_title)));
    }

    /** M7: while the screen is up, the heartbeat brings the site-record totals and the live learning run. */
    @Test
    public void heartbeat() {
        main = open();
        // Waits up to 20 seconds until both the learning run and the site totals have arrived.
        until("figures", 20, () -> main.getLearning() != null && main.getSiteTotals() != null);
        MainJobs.menu(main, main.getString(R.string.more_rest), main.getString(R.string.record_name));
        // The record dialog must show exactly this sentence of totals. The negative button closes
        // it before the next menu.
        assertTrue(MainJobs.shown(), MainJobs.shown().contains("3 sites on record: 2 honour the signal, 1 decline it."));
        MainJobs.press(android.content.DialogInterface.BUTTON_NEGATIVE);
        MainJobs.menu(main, main.getString(R.string.more_rest), main.getString(R.string.door_home),
                main.getString(R.string.davinci_entry));
        // The message must contain `davinci_learning` formatted with the current steps and
        // `millionChars` values.
        assertTrue(MainJobs.message(), MainJobs.message().contains(
                main.getString(R.string.davinci_learning, main.getLearning().steps, main.getLearning().millionChars)));
    }
}
