/*
 * Robolectric tests that drive the voice companion as a user and the system would: turning it on
 * from the main screen's menu, speaking to it through the fake recognizer, and checking what it
 * says through the TextToSpeech shadow, along with its overlay windows, notifications, alarms and
 * stored notebook. Each test calls device() first, then starts the service through the shared
 * start helper and keeps the controller in the companion field. stop() destroys whatever
 * controller is still held after each test. Tests that destroy the service themselves set the
 * field to null so it is not destroyed a second time.
 */
package app.evvatro.vpn;

import static app.evvatro.vpn.CompanionKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Jobs K1-K4 (the voice companion) and M16 (its dialog on the main screen), each from its start. */
@RunWith(AppTestRunner.class)
public class CompanionJobsTest {
    /**
     * Controller of the service under test, shared with stop(); null once a test has destroyed the
     * service itself.
     */
    ServiceController<CompanionService> companion;

    @After
    public void stop() {
        // Destroying here also runs when an assertion failed midway, so a failed test does not
        // leave the service alive for the next one.
        if (companion != null) companion.destroy();
    }

    static List<View> overlays() {
        // Copies the views the shadow window manager holds, in the order they were added, so
        // removing from the list leaves the shadow's own state untouched.
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) shadowOf(app().getSystemService(WindowManager.class))).getViews());
        // Keeps only TYPE_APPLICATION_OVERLAY windows, so the main screen and its dialogs opened
        // in the same test are not counted.
        views.removeIf(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        return views;
    }

    /** K1: More → Companion → Turn on asks for the microphone, then runs with bubble, caption and notification; its Turn off stops it. */
    @Test
    public void turnsOnFromTheMenuAndOffFromItsNotification() {
        device();
        // The microphone starts out denied, so Turn on has to ask for it.
        shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.getWindow().getDecorView(), text(R.string.more_said));
        tap(text(R.string.companion));
        tap(text(R.string.companion_turn_on));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // 51821 is the request code the activity uses for the companion's permission request,
        // distinct from the 51820 used for VPN consent.
        assertEquals(51821, asked.requestCode);
        // The grant is recorded before the result is delivered, so a permission check the activity
        // makes afterwards sees it.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.onRequestPermissionsResult(51821, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Robolectric only records the start request, so the test delivers it itself through
        // start().
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(CompanionService.class.getName(), started.getComponent().getClassName());
        companion = start(started);
        CompanionService s = companion.get();

        assertTrue(CompanionService.running);
        // The caption was added to the window manager before the bubble, so it comes first.
        assertEquals(List.of(s.caption, s.bubble), overlays());
        assertEquals(text(R.string.c_hello), s.caption.getText().toString());
        assertEquals(View.VISIBLE, s.caption.getVisibility());
        assertEquals(List.of(text(R.string.c_hello)), spoken(s));
        Notification note = shadowOf(s).getLastForegroundNotification();
        assertEquals(4001, shadowOf(s).getLastForegroundNotificationId());
        assertEquals(text(R.string.companion_running), note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text(R.string.companion_off), note.actions[0].title.toString());

        // The saved intent is what the Turn off action's PendingIntent would send; it is delivered
        // as start id 2, after start()'s id 1.
        Intent off = shadowOf(note.actions[0].actionIntent).getSavedIntent();
        companion.withIntent(off).startCommand(0, 2);
        // Robolectric records stopSelf but does not destroy the service, so the test destroys it
        // and clears the field.
        assertTrue(shadowOf(s).isStoppedBySelf());
        companion.destroy();
        companion = null;
        assertFalse(CompanionService.running);
        assertTrue(overlays().isEmpty());
    }

    /** K2: spoken commands, each once, as the user says them to the bubble. */
    @Test
    public void answersSpokenCommands() throws Exception {
        device();
        companion = start(new Intent(app(), CompanionService.class));
        CompanionService s = companion.get();

        assertEquals(text(R.string.c_remembered), says(s, "Remember that my keys are in the blue drawer."));
        says(s, "Note that the dentist is on Friday");
        assertEquals(2, book().notes.size());
        assertEquals(text(R.string.c_told, "my keys are in the blue drawer"), says(s, "Where are my keys?"));
        assertEquals(text(R.string.c_told, "the dentist is on Friday"), says(s, "what do you know about the dentist"));
        assertEquals(text(R.string.c_nothing), says(s, "what do you know about whales"));
        // With two notes kept, the bare question reports the count 2 and the later of the two
        // notes.
        assertEquals(text(R.string.c_knows, 2, "the dentist is on Friday"), says(s, "what do you know"));

        // Formatting the reply template with an empty time and dropping its full stops leaves the
        // fixed wording, so the check holds whatever time the reply names.
        assertTrue(says(s, "Remind me in 10 minutes to stretch").startsWith(text(R.string.c_remind_set, "").replace(".", "")));
        says(s, "remind me tomorrow to call Anna");
        says(s, "remind me at 7 pm to water the plants");
        // "in a while" gives no time to read, so the companion asks when, and the count below
        // stays at 3.
        assertEquals(text(R.string.c_remind_when), says(s, "remind me in a while to rest"));
        // Each reminder is kept in three places, the stored book, an AlarmManager alarm and the
        // service's scheduled set, and clearing must empty all three.
        assertEquals(3, book().reminders.size());
        assertEquals(3, alarms().size());
        assertEquals(3, s.scheduled.size());
        assertTrue(says(s, "what are my reminders").endsWith(": stretch"));
        assertEquals(text(R.string.c_reminders_dropped), says(s, "clear my reminders"));
        assertTrue(book().reminders.isEmpty());
        assertTrue(alarms().isEmpty());
        assertTrue(s.scheduled.isEmpty());
        assertEquals(text(R.string.c_reminders_none), says(s, "what are my reminders"));

        // No VPN is running in this test, so the companion answers that protection is off.
        assertEquals(text(R.string.c_off), says(s, "Am I protected?"));
        assertEquals(text(R.string.c_protect), says(s, "protect me"));
        Intent protect = shadowOf(app()).getNextStartedActivity();
        assertEquals("app.evvatro.vpn.PROTECT", protect.getAction());
        assertEquals(MainActivity.class.getName(), protect.getComponent().getClassName());

        // A line is spoken first so that "stop" has speech to cut short.
        s.say("A long line the user wants to cut short.");
        hear(s, "stop");
        assertTrue(shadowOf(s.getSpeechState().tts).isStopped());
        // One second of main-looper time lets the caption's delayed hide run.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, s.caption.getVisibility());

        says(s, "remind me in 2 hours to stretch");
        assertEquals(text(R.string.c_forgotten), says(s, "forget everything"));
        // Forgetting must leave a notebook equal to a new empty one, cancel the pending alarm and
        // delete the key alias the store behind book() uses.
        assertEquals(new adblock.Notebook(), book());
        assertTrue(alarms().isEmpty());
        java.security.KeyStore keys = java.security.KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        assertFalse(keys.containsAlias("oc-companion"));
    }

    /** K3: anything else goes to the chat server and its reply is said; with no answer it says it cannot reach it. */
    @Test
    public void asksTheChatServer() throws Exception {
        device();
        companion = start(new Intent(app(), CompanionService.class));
        CompanionService s = companion.get();
        String reply = says(s, "How tall is Mount Everest?");
        // The expected reply echoes the question with its question mark turned into a full stop.
        assertTrue(reply, reply.startsWith("You asked: How tall is Mount Everest."));
        assertTrue(says(s, "where is the nearest pharmacy").startsWith("You asked: where is the nearest pharmacy"));

        int closed;
        // Binding port 0 yields a free port, and closing the socket leaves nothing listening
        // there.
        try (java.net.ServerSocket gone = new java.net.ServerSocket(0)) {
            closed = gone.getLocalPort();
        }
        // Sending HTTPS through a proxy on that dead port makes the chat request fail to connect.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(closed));
        try {
            assertEquals(text(R.string.c_unreachable), says(s, "How deep is the sea?"));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    /** K4: a reminder comes due on the running companion's timer and is said; the alarm notifies when it is off; boot re-arms. */
    @Test
    public void remindersComeDue() {
        device();
        companion = start(new Intent(app(), CompanionService.class));
        CompanionService s = companion.get();
        says(s, "remind me in 1 minute to stretch");
        // Moving the main looper's clock a minute ahead fires the running service's timer for the
        // reminder.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
        // Hands the service any start requests made meanwhile before checking what it said.
        deliverStarts(companion);
        assertEquals("stretch", lastSaid(s));
        assertTrue(book().reminders.isEmpty());
        // A reminder that has been said is dropped from the book and its alarm is cancelled.
        assertTrue(alarms().isEmpty());

        says(s, "remind me in 5 minutes to drink water");
        says(s, "remind me in 2 hours to call Anna");
        companion.destroy();
        companion = null;
        android.app.AlarmManager am = app().getSystemService(android.app.AlarmManager.class);
        // With the service destroyed, the earliest alarm (the 5-minute reminder) fires and must
        // post a notification instead of speaking.
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        android.app.NotificationManager nm = app().getSystemService(android.app.NotificationManager.class);
        Notification due = shadowOf(nm).getNotification("reminder", 2);
        assertNotNull(due);
        assertEquals("drink water", due.extras.getString(Notification.EXTRA_TEXT));
        // Only the 2-hour reminder is left in the book.
        assertEquals(1, book().reminders.size());

        // A reboot loses the alarms; a reminder set for a time that passed while the phone was off waits in the book.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : alarms()) am.cancel(a.operation);
        // Writes into the store, with no alarm, a reminder due a minute ago, as one that came due
        // while the phone was off would be.
        adblock.AppUtils.updateNotes(app(), new adblock.CompanionCommandHandler(0, new adblock.Remind(System.currentTimeMillis() - 60_000, "feed the cat")));
        // On boot, the overdue reminder is notified and the one still pending gets its alarm back.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals("feed the cat", shadowOf(nm).getNotification("reminder", 4).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(List.of("call Anna"), List.of(book().reminders.get(0).what));
        assertEquals(1, alarms().size());
    }

    /** K4: another component's COMPANION_SAY makes the running companion speak. */
    @Test
    public void saysWhatItIsSent() {
        device();
        companion = start(new Intent(app(), CompanionService.class));
        // Start id 3 follows start()'s id 1; the text extra is what the companion should say and
        // show in its caption.
        companion.withIntent(new Intent(app(), CompanionService.class).setAction("app.evvatro.vpn.COMPANION_SAY")
                .putExtra("text", "Your download is done.")).startCommand(0, 3);
        assertEquals("Your download is done.", lastSaid(companion.get()));
        assertEquals("Your download is done.", companion.get().caption.getText().toString());
    }

    /** M16: the main screen's Companion dialog counts what the companion keeps, deletes it, and turns the running companion off. */
    @Test
    public void dialogDeletesItsNotesAndTurnsItOff() {
        device();
        companion = start(new Intent(app(), CompanionService.class));
        CompanionService s = companion.get();
        says(s, "remember that the spare key is under the mat");
        says(s, "remember that Anna likes tulips");
        says(s, "remind me in 3 hours to buy tulips");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.getWindow().getDecorView(), text(R.string.more_said));
        tap(text(R.string.companion));
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The counts line reads 2 notes and 1 reminder, matching the three commands above.
        assertEquals(text(R.string.companion_about) + "\n\n" + text(R.string.companion_holds, 2, 1),
                shadowOf(dialog).getMessage().toString());
        tap(text(R.string.companion_delete));
        assertEquals(new adblock.Notebook(), book());
        assertTrue(alarms().isEmpty());
        assertEquals(text(R.string.companion_deleted), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Deleting also stops the running companion.
        assertEquals(CompanionService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        companion.destroy();
        companion = null;
        // The refreshed companion starts again on its empty store.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        companion = start(shadowOf(app()).getNextStartedService());
        assertTrue(companion.get().scheduled.isEmpty());

        tap(main.getWindow().getDecorView(), text(R.string.more_said));
        tap(text(R.string.companion));
        // With nothing kept, the dialog shows only its about text and no counts line.
        assertEquals(text(R.string.companion_about), shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tap(text(R.string.companion_off));
        // The dialog's Turn off stops the companion that was restarted above.
        assertEquals(CompanionService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }
}
