package app.evvatro.vpn;

import static app.evvatro.vpn.ShieldKit.fetch;
import static app.evvatro.vpn.ShieldKit.open;
import static app.evvatro.vpn.ShieldKit.press;
import static app.evvatro.vpn.ShieldKit.settle;
import static app.evvatro.vpn.ShieldKit.visit;
import static app.evvatro.vpn.ShieldKit.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import adblock.AppUtils;
import adblock.ShieldAlert;
import adblock.SiteSummary;
import adblock.TextActionHandler;
import adblock.TunnelManager;

import androidx.webkit.WebMessageCompat;

import kotlin.jvm.internal.Ref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class SignalJobsTest {
    static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** B6: the signal is turned on at the prompt; trackers that still load are witnessed, tinted, shared and deleted. */
    @Test
    public void witnessesTrackersThatIgnoreTheSignal() throws Exception {
        ActivityController<ShieldActivity> run = Robolectric.buildActivity(ShieldActivity.class,
                new Intent().putExtra("start", "https://shop.example/")).setup();
        settle(run.get());
        AlertDialog prompt = latest();
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        ShieldActivity shield = run.get();
        settle(shield);
        assertEquals("on", shield.getSharedPreferences("signal", 0).getString("gpc", null));
        assertEquals(Map.of("Sec-GPC", "1", "DNT", "1"), web(shield).getLastAdditionalHttpHeaders());

        visit(shield, "https://shop.example/");
        fetch(shield, "https://stats.doubleclick.net/p.gif", null);
        settle(shield);
        assertEquals(tint(0xFFFF5A5F), shield.eye.getColorFilter());
        shield.current.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        fetch(shield, "https://www.google-analytics.com/g/collect", null);
        fetch(shield, "https://www.google-analytics.com/g/collect", null);
        settle(shield);
        File log = new File(shield.getFilesDir(), "witness.tsv");
        assertEquals(2, Files.readAllLines(log.toPath()).size());
        assertTrue(Files.readString(log.toPath()).contains("\tshop.example\tdoubleclick.net\t1\n"));

        shield.eye.performClick();
        settle(shield);
        AlertDialog record = latest();
        assertEquals("Witness: shop.example", shadowOf(record).getTitle().toString());
        String said = shadowOf(record).getMessage().toString();
        assertTrue(said, said.startsWith("Shop Example says it honours the Global Privacy Control signal. "
                + "Trackers still loaded on 2 of 10 visits. Last read 2025-04-01."));
        assertTrue(said, said.contains("  doubleclick.net (") && said.contains("  google-analytics.com ("));
        press(record, AlertDialog.BUTTON_POSITIVE);
        Intent sent = shadowOf(shield).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("google-analytics.com"));

        shield.eye.performClick();
        settle(shield);
        press(latest(), AlertDialog.BUTTON_NEUTRAL);
        settle(shield);
        assertFalse(log.exists());
        assertNull(shield.eye.getColorFilter());
    }

    static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /** B6: "Not now" keeps the signal off and asks no more; nothing is witnessed; only touched-page trackers tint pink. */
    @Test
    public void signalRefusedAndWitnessLevels() throws Exception {
        ShieldActivity shield = open("start", "https://news.example/");
        press(latest(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("off", shield.getSharedPreferences("signal", 0).getString("gpc", null));
        visit(shield, "https://news.example/");
        fetch(shield, "https://stats.doubleclick.net/p.gif", null);
        settle(shield);
        assertFalse(new File(shield.getFilesDir(), "witness.tsv").exists());
        AlertDialog prompt = latest();
        ShieldActivity again = open("start", "https://news.example/");
        assertEquals(prompt, latest());
        assertTrue(again.privacyHeaders().isEmpty());

        List<String> lines = List.of("2025-05-01T10:20:30Z\tnews.example\thotjar.com\t0",
                "2025-05-01T10:20:31Z\tnews.example\thotjar.com\t0", "2025-05-01T10:20:32Z\tshop.example\tbluekai.com\t1",
                "broken line");
        Files.write(new File(again.getFilesDir(), "witness.tsv").toPath(), lines);
        visit(again, "https://news.example/");
        assertEquals(tint(0xFFFF9A9E), again.eye.getColorFilter());
        SiteSummary touched = AppUtils.summarizeSite("News.Example.", lines);
        assertEquals(ShieldAlert.SUSPECT, touched.level);
        assertEquals(1, touched.trackers);
        assertEquals(ShieldAlert.BLOCKED, AppUtils.summarizeSite("shop.example", lines).level);
        assertEquals(ShieldAlert.NONE, AppUtils.summarizeSite("blog.example", lines).level);
    }

    /** B7: a flagged site shows the flag strip, its flags and the site check; the tunnel-off strip follows the tunnel. */
    @Test
    public void flagsStripAndTunnelStrip() {
        ShieldActivity shield = open("start", "https://www.tracker-heavy.example/deals", "inside", true);
        assertEquals(View.VISIBLE, shield.flag.getVisibility());
        assertTrue(shield.flag.getText().toString().endsWith(shield.getString(R.string.flag_strip)));
        shield.getSharedPreferences("malum", 0).edit().putString("place", "eu").apply();
        shield.flag.performClick();
        AlertDialog flags = latest();
        assertEquals(shield.getString(R.string.flag_title), shadowOf(flags).getTitle().toString());
        String said = shadowOf(flags).getMessage().toString();
        assertTrue(said, said.startsWith("What the site says:\nWe do not sell your data. (read 2025-03-02)\n\n"
                + "What was seen:\nYour e-mail address was sent to four advertisers on sign-up. (on 2025-03-04)\n\n"
                + "What the site says:\nWe honour the Global Privacy Control signal."));
        assertTrue(said, said.endsWith("\n\nFlags are what readers reported and checked once; a site may have changed since."));
        press(flags, AlertDialog.BUTTON_POSITIVE);
        Intent report = shadowOf(shield).getNextStartedActivity();
        assertEquals("https://portal.example/malum/report?site=tracker-heavy.example&place=eu&format=html",
                report.getStringExtra("start"));
        assertTrue(report.getBooleanExtra("inside", false));

        visit(shield, "https://blog.example/");
        assertEquals(View.GONE, shield.flag.getVisibility());
        shield.flag.performClick();
        assertEquals(flags, latest());

        assertEquals(View.VISIBLE, shield.clear.getVisibility());
        TunnelManager.handshakeDone = true;
        TunnelManager.ownEngineActive = true;
        try {
            visit(shield, "https://blog.example/");
            assertEquals(View.GONE, shield.clear.getVisibility());
        } finally {
            TunnelManager.handshakeDone = false;
            TunnelManager.ownEngineActive = false;
        }
    }

    /** B8: on the home site's talk page the user speaks, the page hears it, and the page's reply is said back. */
    @Test
    public void talksOnTheHomeSitesTalkPage() {
        ShieldActivity shield = open();
        assertEquals(View.GONE, shield.speak.getVisibility());
        BrowserJobsTest.type(shield, "portal.example/talk");
        assertEquals(View.VISIBLE, shield.speak.getVisibility());
        assertEquals(shield.getString(R.string.voice_tap), shield.speak.getText().toString());
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        shield.speak.performClick();
        assertEquals(shield.getString(R.string.voice_none), ShadowToast.getTextOfLatestToast());

        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        shield.speak.performClick();
        assertEquals(7, shadowOf(shield).getLastRequestedPermission().requestCode);
        shield.onRequestPermissionsResult(7, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(shield.getString(R.string.voice_denied), ShadowToast.getTextOfLatestToast());
        shadowOf(shield.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shield.onRequestPermissionsResult(7, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(shield.getString(R.string.voice_live), shield.speak.getText().toString());

        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("what does \"lawful\" mean")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        assertTrue(web(shield).getLastEvaluatedJavascript(), web(shield).getLastEvaluatedJavascript()
                .endsWith("})(\"what does \\u0022lawful\\u0022 mean\")"));
        assertEquals(shield.getString(R.string.voice_tap), shield.speak.getText().toString());

        // The page's reply (the "ocApp" listener createTab adds where the WebView offers it).
        ShadowTextToSpeech.addVoice(new Voice("en", Locale.ENGLISH, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Set.of()));
        Ref.ObjectRef<Object> tab = new Ref.ObjectRef<>();
        tab.element = shield.current;
        // A speech engine that fails to start leaves the reply unsaid, and listening goes on.
        new TextActionHandler(tab, shield, 2).onPostMessage(shield.current.webView,
                new WebMessageCompat("It means allowed by law."), Uri.parse("https://portal.example"), true, null);
        TextToSpeech failed = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(failed).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals(shield.getString(R.string.voice_live), shield.speak.getText().toString());
        // The next reply starts a fresh engine.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        new TextActionHandler(tab, shield, 2).onPostMessage(shield.current.webView,
                new WebMessageCompat("It means allowed by law."), Uri.parse("https://portal.example"), true, null);
        assertNotSame(failed, ShadowTextToSpeech.getLastTextToSpeechInstance());
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("It means allowed by law.", speech.getLastSpokenText());
        ShadowLooper.idleMainLooper();
        assertEquals(shield.getString(R.string.voice_live), shield.speak.getText().toString());

        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(new Bundle());
        assertEquals(shield.getString(R.string.voice_nothing), ShadowToast.getTextOfLatestToast());
        assertFalse(shield.listening);
        BrowserJobsTest.type(shield, "portal.example/citizens");
        assertEquals(View.GONE, shield.speak.getVisibility());
    }
}
