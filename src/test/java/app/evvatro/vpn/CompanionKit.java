package app.evvatro.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import adblock.AppUtils;
import adblock.Notebook;
import ui.PrefStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The companion's tests' device, user and system: shared steps of CompanionJobsTest and CompanionRulesTest. */
final class CompanionKit {
    private CompanionKit() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the device offers and the user grants: on-device recognition, an offline voice, overlay, microphone, notifications. */
    static void device() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        ShadowTextToSpeech.addVoice(new Voice("en-us", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The system starts the service with intent; the speech engine then reports it is ready. */
    static ServiceController<CompanionService> start(Intent intent) {
        ServiceController<CompanionService> c = Robolectric.buildService(CompanionService.class, intent).create().startCommand(0, 1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (c.get().bubble != null && tts != null) shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** Hands the service the next start request the app made (COMPANION_SAY, ...), as the system would. */
    static void deliverStarts(ServiceController<CompanionService> c) {
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) c.withIntent(i).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
    }

    /** The user taps the bubble and says words; the recognizer reports them. */
    static void hear(CompanionService s, String words) {
        s.bubble.performClick();
        Bundle results = new Bundle();
        ArrayList<String> said = new ArrayList<>();
        said.add(words);
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, said);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        settle(s);
    }

    /** Hears words and returns the companion's answer. */
    static String says(CompanionService s, String words) {
        hear(s, words);
        return lastSaid(s);
    }

    /** Lets the service's background work and what it posts back finish. */
    static void settle(CompanionService s) {
        for (int i = 0; i < 3; i++) {
            try {
                s.executor.submit(() -> { }).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** What the companion said aloud, in order. */
    static List<String> spoken(CompanionService s) {
        return shadowOf(s.getSpeechState().tts).getSpokenTextList();
    }

    static String lastSaid(CompanionService s) {
        return shadowOf(s.getSpeechState().tts).getLastSpokenText();
    }

    static Notebook book() {
        return AppUtils.parseNoteStore(new PrefStore(app(), "companion", "oc-companion").read("book"));
    }

    static List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /** Taps the row or button showing text (or so labelled) in the latest dialog. */
    static void tap(String text) {
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    static void tap(View window, String text) {
        View v = find(window, text);
        if (v == null) throw new AssertionError("no \"" + text + "\" shown");
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (text.equals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(int id, Object... args) {
        return app().getString(id, args);
    }
}
