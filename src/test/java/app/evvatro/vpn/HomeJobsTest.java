/*
 * Checks the two home-screen pieces that mirror protection: the live wallpaper's engine and the
 * placed widget. main() opens the activity and forces the off state, so each test starts from off,
 * and each test that changes the state puts it back to off before it ends. engine() builds the
 * wallpaper service, places a surface holder into its engine by reflection, then makes it visible
 * with a 480×800 surface so it draws. The menu rows are followed through Screens.more, which here
 * gives the picker intent, or null when a dialog is shown instead.
 */
package app.evvatro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.widget.ImageView;

import adblock.AppUtils;
import adblock.VpnState;
import adblock.WallpaperEngine;

import com.android.internal.view.BaseSurfaceHolder;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class HomeJobsTest {
    /**
     * The off state is applied explicitly, so screen, widget and wallpaper begin from off
     * regardless of what an earlier test did.
     */
    static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.applyState(VpnState.OFF, null);
        return main;
    }

    /** The engine the system makes for the chosen wallpaper, drawing on a visible home screen. */
    static WallpaperEngine engine() throws Exception {
        // The default engine draws into a 480×800 ARGB bitmap through Start.FrameHolder.
        return engine(new Start.FrameHolder(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    }

    static WallpaperEngine engine(BaseSurfaceHolder surface) throws Exception {
        MarkWallpaper wallpaper = Robolectric.buildService(MarkWallpaper.class).create().get();
        WallpaperEngine engine = (WallpaperEngine) wallpaper.onCreateEngine();
        // The surface holder is a private field of WallpaperService.Engine, so it is replaced by
        // reflection before the engine is shown; becoming visible and then receiving a surface
        // size are the two steps that let it draw.
        Field holder = WallpaperService.Engine.class.getDeclaredField("mSurfaceHolder");
        holder.setAccessible(true);
        holder.set(engine, surface);
        engine.onVisibilityChanged(true);
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 800);
        return engine;
    }

    /** H1: More → Home → Live wallpaper; the wallpaper's dots and mark follow protection as it changes. */
    @Test
    public void wallpaperFollowsProtection() throws Exception {
        MainActivity main = main();
        // The wallpaper row yields the system's change-live-wallpaper intent, whose extra names
        // the component to offer; that component must resolve to MarkWallpaper, guarded by the
        // bind-wallpaper permission, with its description taken from the home_wallpaper string.
        Intent pick = Screens.more(main, R.string.more_home, R.string.home_wallpaper);
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, pick.getAction());
        ComponentName chosen = pick.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        ResolveInfo service = main.getPackageManager().resolveService(
                new Intent(WallpaperService.SERVICE_INTERFACE).setComponent(chosen), PackageManager.GET_META_DATA);
        assertEquals(Manifest.permission.BIND_WALLPAPER, service.serviceInfo.permission);
        assertEquals(MarkWallpaper.class.getName(), service.serviceInfo.name);
        assertEquals(main.getString(R.string.home_wallpaper), new WallpaperInfo(main, service).loadDescription(main.getPackageManager()));

        WallpaperEngine engine = engine();
        // While off, the ring is off and the paint draws the mark at alpha 190.
        assertEquals(VpnState.OFF, engine.ring.getState());
        assertEquals(190, engine.paint.getAlpha());
        main.applyState(VpnState.CONNECTING, null);
        // Idling the main looper for a second lets the engine's fades run; after connecting,
        // alphas[1] is close to fully shown.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(VpnState.CONNECTING, engine.ring.getState());
        assertTrue(engine.alphas[1] > 0.9f);
        main.applyState(VpnState.ON, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(VpnState.ON, engine.ring.getState());
        // On makes the paint fully opaque at 255 and moves the fade from alphas[1] to alphas[2].
        assertEquals(255, engine.paint.getAlpha());
        assertTrue(engine.alphas[2] > 0.9f && engine.alphas[1] < 0.1f);
        main.applyState(VpnState.OFF, null);
    }

    /**
     * Reads the mark image from the views Robolectric rendered for the given widget id; the tests
     * fetch it again after each state change so the latest rendering is read.
     */
    static ImageView mark(int widget) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .getViewFor(widget).findViewById(R.id.mark);
    }

    /**
     * H2: More → Home → Home button; the placed widget shows the protection state and, tapped,
     * opens the app, which asks for the VPN consent to protect.
     */
    @Test
    public void widgetShowsStateAndProtects() throws Exception {
        MainActivity main = main();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(main));
        // With pinning supported, the Home button row returns no intent, and the message shown is
        // not the how-to.
        widgets.setRequestPinAppWidgetSupported(true);
        assertNull(Screens.more(main, R.string.more_home, R.string.home_button));
        assertNotEquals(main.getString(R.string.home_button_how), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Robolectric places the widget itself; its mark starts with the off description at alpha
        // 190, then turning on changes the description and raises the alpha to 255.
        int widget = widgets.createWidget(MarkWidget.class, R.layout.widget_mark);
        ImageView mark = mark(widget);
        assertEquals(main.getString(R.string.state_off), mark.getContentDescription());
        assertEquals(190, mark.getImageAlpha());
        main.applyState(VpnState.ON, null);
        assertEquals(main.getString(R.string.state_on), mark(widget).getContentDescription());
        assertEquals(255, mark(widget).getImageAlpha());
        main.applyState(VpnState.OFF, null);

        // Tapping the mark starts the app with the PROTECT action; opening MainActivity with that
        // intent and settling its executor makes it ask for VPN consent with request code 51820.
        mark(widget).performClick();
        Intent tapped = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals("app.evvatro.vpn.PROTECT", tapped.getAction());
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        Screens.settle(opened.executor);
        assertEquals(51820, shadowOf(opened).getNextStartedActivityForResult().requestCode);
    }

    /** A home screen whose surface gives no canvas yet. */
    static final class NoSurface extends BaseSurfaceHolder {
        int asked;
        @Override public void onUpdateSurface() { }
        @Override public void onRelayoutContainer() { }
        @Override public boolean onAllowLockCanvas() { return false; }
        @Override public boolean isCreating() { return true; }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Canvas lockHardwareCanvas() { asked++; throw new IllegalStateException("no surface yet"); }
    }

    /**
     * The wallpaper draws nothing while hidden and picks the state up when shown again; the lock
     * that holds while off has its own (quiet) pose; a phone with no live wallpaper picker gets the
     * how-to; a surface with no canvas yet is tried again every half second.
     */
    @Test
    public void wallpaperRules() throws Exception {
        MainActivity main = main();
        WallpaperEngine engine = engine();
        // While hidden, the engine ignores the switch to on and keeps showing off; becoming
        // visible again reads the current state at once, with no idling.
        engine.onVisibilityChanged(false);
        main.applyState(VpnState.ON, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(VpnState.OFF, engine.ring.getState());
        engine.onVisibilityChanged(true);
        assertEquals(VpnState.ON, engine.ring.getState());
        // Turning protection off with the lock flag raised moves the fade to alphas[3]; applying
        // off again returns it to alphas[0].
        AppUtils.setProtectionState(main, VpnState.OFF, true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(engine.alphas[3] > 0.9f);
        main.applyState(VpnState.OFF, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(engine.alphas[0] > 0.9f);

        // checkActivities makes starting an activity that nothing resolves fail, so with no live
        // wallpaper picker the row shows the how-to message instead.
        shadowOf(main.getApplication()).checkActivities(true);
        assertNull(Screens.more(main, R.string.more_home, R.string.home_wallpaper));
        assertEquals(main.getString(R.string.home_wallpaper_how), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        NoSurface none = new NoSurface();
        engine(none);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // With a retry every half second, one idle second must leave the counter at exactly three.
        assertEquals(3, none.asked);
    }

    /**
     * The widget says connecting, unavailable, or that the lock still holds; a launcher that cannot
     * pin widgets gets the how-to instead.
     */
    @Test
    public void widgetRules() throws Exception {
        MainActivity main = main();
        // Pinning is left unsupported here, so the Home button row shows the how-to and returns
        // null.
        assertNull(Screens.more(main, R.string.more_home, R.string.home_button));
        assertEquals(main.getString(R.string.home_button_how), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        int widget = shadowOf(AppWidgetManager.getInstance(main)).createWidget(MarkWidget.class, R.layout.widget_mark);
        // Connecting keeps the dim alpha 190 that off uses, but it has its own description.
        main.applyState(VpnState.CONNECTING, null);
        assertEquals(main.getString(R.string.state_connecting), mark(widget).getContentDescription());
        assertEquals(190, mark(widget).getImageAlpha());
        main.applyState(VpnState.UNAVAILABLE, null);
        assertEquals(main.getString(R.string.state_unavailable), mark(widget).getContentDescription());
        AppUtils.setProtectionState(main, VpnState.OFF, true);
        // A held lock replaces the off description with the lock-held text.
        assertEquals(main.getString(R.string.lock_held), mark(widget).getContentDescription());
        main.applyState(VpnState.OFF, null);
    }
}
