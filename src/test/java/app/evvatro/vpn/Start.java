/*
 * Starts the app component whose simple name is given and reduces it to one root view. There are
 * four paths: an activity's decor view, a home-screen widget's view, a wallpaper engine's frame
 * shown in an ImageView, or any other service's last window-manager view. It then idles the main
 * looper so opening animations finish. A view that was never laid out gets a fixed size. `print`
 * writes the visible texts, and in native graphics mode the view is drawn to a PNG. `FrameHolder`
 * lets the wallpaper engine draw straight into an ordinary bitmap.
 */
package app.evvatro.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.graphics.PixelFormat;
import android.widget.ImageView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.internal.view.BaseSurfaceHolder;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The README's start: runs the app under Robolectric as the system would. Robolectric has already
 * made the manifest's Application (EvvaTroApp); this starts the component named by -Dstart
 * (MainActivity unless told otherwise), prints the texts its window shows and writes a picture of
 * it to target/start-NAME.png. Not a test: surefire runs it only when asked (-Dtest=Start).
 */
@RunWith(AppTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // The name is resolved as `app.evvatro.vpn.` plus this value, so a class outside that
        // package ends in `ClassNotFoundException`.
        String name = System.getProperty("start", "MainActivity");
        // A phone's screen, not Robolectric's small default, so the picture shows the whole window.
        RuntimeEnvironment.setQualifiers("w411dp-h891dp");
        Application app = RuntimeEnvironment.getApplication();
        // What a user grants the app when it asks.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        // `Settings.canDrawOverlays` now reports true, as for a user who allowed drawing over
        // other apps, so a started service may add windows.
        ShadowSettings.setCanDrawOverlays(true);
        Class<?> component = Class.forName("app.evvatro.vpn." + name);
        View window;
        // Activities are checked first, and the two named classes are matched by identity.
        // Anything else is assumed to be a `Service`, and `asSubclass` throws `ClassCastException`
        // if it is not one.
        if (Activity.class.isAssignableFrom(component)) {
            // The system gives a resumed activity's window the focus.
            window = Robolectric.buildActivity(component.asSubclass(Activity.class)).setup().windowFocusChanged(true)
                    .get().getWindow().getDecorView();
        } else if (component == MarkWidget.class) {
            AppWidgetManager widgets = AppWidgetManager.getInstance(app);
            // Robolectric's widget shadow creates a widget with `R.layout.widget_mark` and hands
            // back its view. The view is measured and laid out at exactly 160 by 160 pixels, so
            // the later zero-width fallback does not apply to it.
            window = shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(MarkWidget.class, R.layout.widget_mark));
            window.measure(View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 160, 160);
        } else if (component == MarkWallpaper.class) {
            MarkWallpaper wallpaper = Robolectric.buildService(MarkWallpaper.class).create().get();
            WallpaperService.Engine engine = wallpaper.onCreateEngine();
            // The home screen's surface: the engine's frames land in this bitmap.
            Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            // Reflection swaps the engine's own surface holder for a `FrameHolder`. It must come
            // before the visibility and surface calls, so any hardware canvas the engine locks
            // from its holder wraps `frame`.
            Field holder = WallpaperService.Engine.class.getDeclaredField("mSurfaceHolder");
            holder.setAccessible(true);
            holder.set(engine, new FrameHolder(frame));
            engine.onVisibilityChanged(true);
            // The reported size, 480 by 800, matches the bitmap, so the engine lays out for
            // exactly the area it draws into.
            engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 800);
            // Showing the frame in an `ImageView` lets the rest of the method treat it like any
            // other window. It has no size yet, so it gets the 480 by 800 layout below.
            ImageView home = new ImageView(app);
            home.setImageBitmap(frame);
            window = home;
        } else {
            // The service is created, then started once with flags 0 and start id 1.
            Robolectric.buildService(component.asSubclass(android.app.Service.class)).create().startCommand(0, 1);
            // A notification without a title or text prints `null` in that place.
            for (Notification note : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                System.out.println("notification: " + note.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + note.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            List<View> views = ((ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class))).getViews();
            // The most recently added window stands for the service's screen. With none, an empty
            // `FrameLayout` keeps printing and drawing running.
            window = views.isEmpty() ? new FrameLayout(app) : views.get(views.size() - 1);
        }
        // Lets the first animations (words fading in) finish, as a second on screen would.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        // A view never laid out has width 0, and `Bitmap.createBitmap` throws on a zero size. Such
        // views, like window-manager views or the wallpaper `ImageView`, therefore get an exact
        // 480 by 800 layout first.
        if (window.getWidth() == 0) {
            window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 480, 800);
        }
        System.out.println("== " + name + ": texts shown");
        print(window);
        // Drawing is attempted only when the `robolectric.graphicsMode` system property is exactly
        // `NATIVE`.
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            File out = new File("target/start-" + name + ".png");
            // Try-with-resources closes the file even if compression fails. PNG is lossless, so
            // the quality value has no effect.
            try (FileOutputStream stream = new FileOutputStream(out)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("== picture: " + out.getAbsolutePath());
        } else {
            System.out.println("== no picture: Robolectric's native graphics run on x86_64 Linux only");
        }
    }

    /**
     * Walks depth-first in child order, printing each view before its children. The visibility
     * check comes before the recursion, so an invisible or gone view hides its whole subtree. A
     * `TextView` with empty text falls through to its content description, which prints in
     * brackets.
     */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view.getContentDescription() != null && view.getContentDescription().length() > 0) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** A wallpaper surface that draws into a bitmap. */
    static final class FrameHolder extends BaseSurfaceHolder {
        /**
         * Every canvas this holder gives out draws into this one bitmap.
         */
        final Bitmap frame;

        FrameHolder(Bitmap frame) {
            this.frame = frame;
        }

        @Override public void onUpdateSurface() { }
        @Override public void onRelayoutContainer() { }
        /**
         * Returning true allows the engine to lock a canvas at all.
         */
        @Override public boolean onAllowLockCanvas() { return true; }
        @Override public boolean isCreating() { return false; }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        /**
         * Each call wraps the same `frame` in a fresh `Canvas`. Drawing lands in the bitmap
         * directly, which is why posting has nothing to do.
         */
        @Override public Canvas lockHardwareCanvas() { return new Canvas(frame); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
    }
}
