/*
 * Drives the companion service and the main screen's companion menu under Robolectric. It checks
 * when turning the companion on is refused, how the floating bubble starts and stops listening,
 * how spoken reminders and notes are read and recalled, and that a reminder alarm acts at most
 * once. Every test after the first prepares the phone with device() and starts the service through
 * start(), keeping the controller in a field so stop() can destroy it. Spoken commands go in
 * through hear() and says(), and results are read back from book() and lastSaid().
 */
package app.evvatro.vpn;

import static app.evvatro.vpn.CompanionKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.speech.SpeechRecognizer;
import android.view.View;

import adblock.Reminder;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths the companion's jobs rest on. */
@RunWith(AppTestRunner.class)
public class CompanionRulesTest {
    /**
     * Controller of the service a test started; it stays null in a test that never starts one,
     * which is why stop() checks it before destroying.
     */
    ServiceController<CompanionService> companion;

    /**
     * Runs after every test, so a service started by one test is not left alive for the next.
     */
    @After
    public void stop() {
        if (companion != null) companion.destroy();
    }

    /**
     * Taps, in order, the More entry found in the activity's window, the companion row and its
     * turn-on row; the first test calls it once per attempt, so each refusal is reached through
     * the same user path.
     */
    static void turnOn(MainActivity main) {
        tap(main.getWindow().getDecorView(), text(R.string.more_said));
        tap(text(R.string.companion));
        tap(text(R.string.companion_turn_on));
    }

    /** K1: Turn on is refused without on-device recognition, the overlay or the microphone; a start without them only leaves a notice. */
    @Test
    public void refusedWithoutRecognitionOverlayOrMicrophone() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The stages are ordered: recognition is checked first, then the overlay, then the
        // microphone, and each stage flips one shadow setting so the next refusal becomes
        // reachable.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        turnOn(main);
        assertEquals(text(R.string.voice_none), ShadowToast.getTextOfLatestToast());

        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        turnOn(main);
        assertEquals(text(R.string.companion_overlay), ShadowToast.getTextOfLatestToast());
        // Besides the toast, a missing overlay sends the user to the system screen that grants
        // drawing over other apps.
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(app()).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        turnOn(main);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The permission prompt is answered through the activity's result callback with request
        // code 51821 and two denials, as the system would report a refused prompt.
        main.onRequestPermissionsResult(51821, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(text(R.string.voice_denied), ShadowToast.getTextOfLatestToast());
        // A refusal must not start the service at all.
        assertNull(shadowOf(app()).getNextStartedService());

        // Started anyway (say, the microphone was withdrawn later): a resting notice, no bubble, stopped.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Notification permission is granted so the resting notice can be posted and read back;
        // the service is then started directly, past the checks above, while the microphone is
        // still not granted.
        companion = start(new Intent(app(), CompanionService.class));
        // The resting notice is looked up by its notification id 4002.
        Notification resting = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(4002);
        assertEquals(text(R.string.companion_resting), resting.extras.getString(Notification.EXTRA_TITLE));
        assertNull(companion.get().bubble);
        assertFalse(CompanionService.running);
        // The service ends itself instead of waiting to be stopped, and it never creates a bubble.
        assertTrue(shadowOf(companion.get()).isStoppedBySelf());
    }

    /** K2: the bubble listens on a tap, stops on a second one, and a failed hearing is answered and leaves it idle. */
    @Test
    public void bubbleListensOnceAtATime() {
        device();
        companion = start(new Intent(app(), CompanionService.class));
        CompanionService s = companion.get();
        // The first tap starts recognition: the state says recognizing, the caption shows the
        // listening text, the recognizer is asked for the free-form language model, and the
        // bubble's outline switches to a listening stroke colour.
        s.bubble.performClick();
        assertTrue(s.getSpeechState().recognizing);
        assertEquals(text(R.string.c_listening), s.caption.getText().toString());
        assertEquals("free_form", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent()
                .getStringExtra("android.speech.extra.LANGUAGE_MODEL"));
        assertEquals(0xFFFF5A5F, shadowOf((GradientDrawable) s.bubble.getBackground()).getStrokeColor());
        // The recognizer is kept so the second tap can be shown not to create a new one while a
        // hearing is running.
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        s.bubble.performClick();
        assertEquals(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // A no-match error ends the hearing: after settle the companion answers with the unheard
        // line, recognition is off, the recognizer is destroyed and the outline returns to its
        // idle colour.
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        settle(s);
        assertEquals(text(R.string.c_unheard), lastSaid(s));
        assertFalse(s.getSpeechState().recognizing);
        assertTrue(shadowOf(first).isDestroyed());
        assertEquals(0x66F4F6F8, shadowOf((GradientDrawable) s.bubble.getBackground()).getStrokeColor());

        // With on-device recognition gone, a tap only writes the no-voice text into the caption
        // and never starts listening.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        s.bubble.performClick();
        assertEquals(text(R.string.voice_none), s.caption.getText().toString());
        assertFalse(s.getSpeechState().recognizing);
    }

    /**
     * Clears all reminders first, so the first entry of the book is the one just heard; returns
     * its due time in epoch milliseconds, or -1 when nothing was booked.
     */
    static long dueOf(CompanionService s, String words) {
        hear(s, "clear my reminders");
        hear(s, words);
        List<Reminder> r = book().reminders;
        return r.isEmpty() ? -1 : r.get(0).at;
    }

    /** K2: how "remind me" reads its time and text; a time it cannot read asks when. */
    @Test
    public void readsReminderTimes() {
        device();
        companion = start(new Intent(app(), CompanionService.class));
        CompanionService s = companion.get();
        // t0 is read before the command and the clock again after it, so the due time is
        // bracketed: for half an hour it must be at least t0 plus 1,800,000 ms and at most the
        // later time plus 1,800,000 ms, however long parsing took.
        long t0 = System.currentTimeMillis();
        long at = dueOf(s, "Remind me in half an hour that the oven is on");
        assertTrue(at - t0 >= 30 * 60_000L && at - System.currentTimeMillis() <= 30 * 60_000L);
        assertEquals("the oven is on", book().reminders.get(0).what);
        // The time may also come after the text; three days is 259,200,000 ms, bracketed the same
        // way, and the stored text keeps only the words before the time.
        at = dueOf(s, "remind me to water the plants in three days");
        assertTrue(at - t0 >= Duration.ofDays(3).toMillis() && at - System.currentTimeMillis() <= Duration.ofDays(3).toMillis());
        assertEquals("water the plants", book().reminders.get(0).what);

        ZonedDateTime now = ZonedDateTime.now();
        // The next midnight is today plus one day with the clock cleared; "12 am" must land
        // exactly there, "tomorrow" with no hour gives nine o'clock, and "9:30" gives half past
        // nine.
        ZonedDateTime midnight = now.plusDays(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
        assertEquals(midnight.toInstant().toEpochMilli(), dueOf(s, "remind me at 12 am to lock up"));
        assertEquals(midnight.withHour(9).withMinute(30).toInstant().toEpochMilli(), dueOf(s, "remind me tomorrow at 9:30 to call Anna"));
        assertEquals(midnight.withHour(9).toInstant().toEpochMilli(), dueOf(s, "remind me tomorrow to call Anna"));
        // A bare "three" means the next three o'clock still ahead: starting from 03:00 today, 12
        // hours are added until it is after now, so at 14:00 it becomes 15:00 today and at 16:00
        // it becomes 03:00 tomorrow.
        ZonedDateTime three = now.withHour(3).withMinute(0).withSecond(0).withNano(0);
        while (!three.isAfter(now)) three = three.plusHours(12);
        assertEquals(three.toInstant().toEpochMilli(), dueOf(s, "remind me at three to feed the cat"));
        assertEquals("feed the cat", book().reminders.get(0).what);

        // Each case must book nothing and ask when: an hour past twelve with pm, a zero delay, and
        // a time with nothing to remind of.
        for (String unclear : new String[]{"remind me at 13 pm to rest", "remind me in 0 minutes to rest", "remind me in 5 minutes"}) {
            assertEquals(unclear, -1, dueOf(s, unclear));
            assertEquals(text(R.string.c_remind_when), lastSaid(s));
        }
    }

    /** K2: recall picks the note sharing most words, the newest among equals; "what do you know" alone counts them. */
    @Test
    public void recallPicksTheBestNote() {
        device();
        companion = start(new Intent(app(), CompanionService.class));
        CompanionService s = companion.get();
        // Before any note is stored, the general question gets the knows-none answer.
        assertEquals(text(R.string.c_knows_none), says(s, "what do you know"));
        hear(s, "remember that the car keys are in the kitchen");
        hear(s, "remember that the house keys are in the blue bag");
        hear(s, "remember that the passport is in the blue bag");
        // "house keys" shares more words with the second note than with the first, so the second
        // wins; "the blue bag" matches the second and third notes equally, and the third, stored
        // last, wins as the newest.
        assertEquals(text(R.string.c_told, "the house keys are in the blue bag"), says(s, "where are my house keys"));
        assertEquals(text(R.string.c_told, "the passport is in the blue bag"), says(s, "what do you know about the blue bag"));
        assertEquals(text(R.string.c_knows, 3, "the passport is in the blue bag"), says(s, "What did I tell you?"));
    }

    /** K4: an alarm for a reminder that is gone (already said, or no id) does nothing. */
    @Test
    public void aReminderComesDueOnce() {
        device();
        companion = start(new Intent(app(), CompanionService.class));
        CompanionService s = companion.get();
        hear(s, "remind me in 1 minute to stretch");
        // Advancing the main looper by one minute lets the scheduled reminder come due;
        // deliverStarts then passes the resulting start requests to the service, which speaks the
        // reminder's text.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        deliverStarts(companion);
        assertEquals("stretch", lastSaid(s));
        // The alarm receiver is then called directly with id 1 and with -1; neither call may start
        // the service again or post a reminder notification.
        for (int id : new int[]{1, -1}) {
            new CompanionAlarm().onReceive(app(), new Intent("app.evvatro.vpn.REMINDER_DUE").putExtra("id", id));
        }
        assertNull(shadowOf(app()).getNextStartedService());
        assertNull(shadowOf(app().getSystemService(NotificationManager.class)).getNotification("reminder", 1));
    }
}
