package app.evvatro.vpn;

import static app.evvatro.vpn.CompanionKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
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
    ServiceController<CompanionService> companion;

    @After
    public void stop() {
        if (companion != null) companion.destroy();
    }

    static List<View> overlays() {
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) shadowOf(app().getSystemService(WindowManager.class))).getViews());
        views.removeIf(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        return views;
    }

    /** K1: More → Companion → Turn on asks for the microphone, then runs with bubble, caption and notification; its Turn off stops it. */
    @Test
    public void turnsOnFromTheMenuAndOffFromItsNotification() {
        device();
        shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.getWindow().getDecorView(), text(R.string.more_said));
        tap(text(R.string.companion));
        tap(text(R.string.companion_turn_on));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(51821, asked.requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.onRequestPermissionsResult(51821, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(CompanionService.class.getName(), started.getComponent().getClassName());
        companion = start(started);
        CompanionService s = companion.get();

        assertTrue(CompanionService.running);
        assertEquals(List.of(s.caption, s.bubble), overlays());
        assertEquals(text(R.string.c_hello), s.caption.getText().toString());
        assertEquals(View.VISIBLE, s.caption.getVisibility());
        assertEquals(List.of(text(R.string.c_hello)), spoken(s));
        Notification note = shadowOf(s).getLastForegroundNotification();
        assertEquals(4001, shadowOf(s).getLastForegroundNotificationId());
        assertEquals(text(R.string.companion_running), note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text(R.string.companion_off), note.actions[0].title.toString());

        Intent off = shadowOf(note.actions[0].actionIntent).getSavedIntent();
        companion.withIntent(off).startCommand(0, 2);
        assertTrue(shadowOf(s).isStoppedBySelf());
        companion.destroy();
        companion = null;
        assertFalse(CompanionService.running);
        assertTrue(overlays().isEmpty());
    }
}
