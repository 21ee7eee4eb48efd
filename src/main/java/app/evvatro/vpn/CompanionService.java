/*
 * Runs a floating voice companion as a foreground service: a round, draggable bubble overlay and a
 * caption overlay below it, with spoken lines, a greeting and reminder timers. The first start
 * command builds the notification and tries the foreground start. Only on success does it add both
 * windows, re-fire overdue reminders and arm a main-thread timer for each stored reminder. Later
 * commands either stop the service or pass along a line to say. The scheduled map and the
 * hideCaption task both live on mainHandler, so onDestroy clears them all at once, along with the
 * speech engines and the executor.
 */
package app.evvatro.vpn;

import ui.PrefStore;

import adblock.CircleOutlineProvider;
import adblock.AppUtils;
import adblock.CompanionTask;
import adblock.CompanionSpeechTask;
import adblock.CompanionVoiceClickListener;
import adblock.DragTouchListener;
import adblock.Notebook;
import adblock.Reminder;
import adblock.SpeechController;
import adblock.TaskRunnable;
import adblock.VpnCompat;

import util.Lazy;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CompanionService extends Service {

    /**
     * Set true only after a successful foreground start and set false in onDestroy; volatile so
     * other threads read the latest value.
     */
    public static volatile boolean running;

    /**
     * Every timer here, for reminders and for hiding the caption, posts to this main-looper
     * handler, so it runs on the UI thread that owns the overlay views.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** A single background thread, shut down with the service. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The speech state is built on the first getSpeechState call.
     */
    public final Lazy speechLazy = new Lazy(new CompanionSpeechTask(this, 1));

    /**
     * Both views stay null until the window manager accepts them, and a null bubble is what marks
     * setup as still to do.
     */
    public ImageView bubble;
    public TextView caption;
    /** Pending reminder timers by id; a new one replaces the old. */
    public final HashMap<Integer, Runnable> scheduled = new HashMap<>();
    /** Hides the caption once its reading time is up. */
    public final CompanionTask hideCaption = new CompanionTask(this, 1);

    /**
     * Binding is refused; only start commands drive this service.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop action ends the service before any setup, even when it arrives
        // as the first command.
        if (Intrinsics.areEqual(intent == null ? null : intent.getAction(), "app.evvatro.vpn.COMPANION_STOP")) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Setup runs while bubble is null. If the window manager is missing or addView throws,
        // bubble stays null, and the next start command runs the whole setup again, including
        // another foreground start and greeting.
        if (bubble == null) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // Without a notification manager there is no way to post the foreground notice, so the
            // service stops.
            if (nm == null) { stopSelf(); return START_NOT_STICKY; }
            // Low importance keeps the ongoing notice silent.
            nm.createNotificationChannel(new NotificationChannel(
                    "companion", getString(R.string.companion), NotificationManager.IMPORTANCE_LOW));
            // The notification opens the app and carries its own stop action.
            PendingIntent open = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE);
            // Targets this service with the stop action that is handled at the top of
            // onStartCommand.
            PendingIntent stop = PendingIntent.getService(this, 1,
                    new Intent(this, CompanionService.class)
                            .setAction("app.evvatro.vpn.COMPANION_STOP"),
                    PendingIntent.FLAG_IMMUTABLE);
            Notification note = new Notification.Builder(this, "companion")
                    .setSmallIcon(R.drawable.shield).setContentTitle(getString(R.string.companion_running))
                    .setContentText(getString(R.string.companion_running_how))
                    .setOngoing(true).setContentIntent(open)
                    .addAction(new Notification.Action.Builder(null, getString(R.string.companion_off), stop).build())
                    .build();
            // Run in the foreground only when the bubble may be drawn and the microphone is granted;
            // otherwise post one notice and stop instead of crashing.
            boolean canStartMic = Settings.canDrawOverlays(this)
                    && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            // When a precondition is missing, fgErr is set up front, so the failure branch below
            // handles it exactly like an exception thrown by the foreground start.
            Throwable fgErr = canStartMic ? null : new SecurityException("preconditions missing");
            if (fgErr == null) {
                try {
                    // API 30 and later go through the compat helper; earlier versions call
                    // startForeground directly with id 4001.
                    if (android.os.Build.VERSION.SDK_INT >= 30)
                        VpnCompat.startForegroundNotification(this, note);
                    else
                        startForeground(4001, note);
                } catch (Throwable t) { fgErr = t; }
            }
            if (fgErr == null) {
                running = true;
                // The bubble: a draggable overlay that starts at the right edge, 62% down the screen.
                WindowManager wm = getSystemService(WindowManager.class);
                if (wm != null) {
                    // The bubble is 56 dp square, and p.x puts its right side 12 dp from the
                    // screen edge. For example, on a 1080 px wide screen at density 3 the bubble
                    // is 168 px, so x = 1080 - 168 - 36 = 876.
                    int size = dpToPx(56);
                    // Not focusable, so typing in other apps keeps working; no layout limits lets
                    // the window extend past the screen edges.
                    int bubbleFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                    WindowManager.LayoutParams p = new WindowManager.LayoutParams(size, size,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, bubbleFlags, PixelFormat.TRANSLUCENT);
                    p.gravity = Gravity.START | Gravity.TOP;
                    p.x = getResources().getDisplayMetrics().widthPixels - size - dpToPx(12);
                    // For example, a 2400 px tall screen puts the bubble's top at y = 1488.
                    p.y = (int) (getResources().getDisplayMetrics().heightPixels * 0.62f);
                    ImageView b = new ImageView(this);
                    b.setImageResource(R.drawable.psi_mark);
                    b.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    int pad = dpToPx(3);
                    b.setPadding(pad, pad, pad, pad);
                    b.setBackground(createBubbleBackground(false));
                    b.setOutlineProvider(new CircleOutlineProvider());
                    b.setClipToOutline(true);
                    b.setCropToPadding(true);   // the padded image stays inside the circle
                    b.setContentDescription(getString(R.string.companion_tap));
                    b.setClickable(true);
                    b.setFocusable(true);
                    // A tap goes to the voice listener, while movement is handled by the touch
                    // listener set below.
                    b.setOnClickListener(new CompanionVoiceClickListener(this, 0));
                    int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
                    // Fresh holders give the touch listener mutable state that survives from one
                    // touch event to the next.
                    Ref.FloatRef down = new Ref.FloatRef();
                    Ref.FloatRef start = new Ref.FloatRef();
                    Ref.IntRef prev = new Ref.IntRef();
                    Ref.IntRef tracker = new Ref.IntRef();
                    Ref.BooleanRef drag = new Ref.BooleanRef();
                    b.setOnTouchListener(new DragTouchListener(down, start, prev, p, tracker, drag, touchSlop, this, size, wm));
                    // The caption: a rounded glass window near the bottom that shows what the companion says.
                    TextView cap = new TextView(this);
                    // The font is loaded once and cached in a shared static. If the resource fails
                    // to load, the system serif is used and cached instead.
                    Typeface face = AppUtils.garamond;
                    if (face == null) {
                        try { face = getResources().getFont(R.font.eb_garamond); } catch (Throwable ignored) {}
                        if (face == null) face = Typeface.SERIF;
                        AppUtils.garamond = face;
                    }
                    cap.setTypeface(face);
                    cap.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    cap.setTextColor(getColor(R.color.star));
                    cap.setLineSpacing(0, 1.2f);
                    // At most six lines are shown, ending in an ellipsis when the text is longer.
                    cap.setMaxLines(6);
                    cap.setEllipsize(TextUtils.TruncateAt.END);
                    cap.setPadding(dpToPx(20), dpToPx(12), dpToPx(20), dpToPx(13));
                    GradientDrawable cg = new GradientDrawable();
                    cg.setCornerRadius(dpToPx(22));
                    cg.setColor(0xF007070A);
                    cg.setStroke(1, 0x2EF4F6F8);
                    cap.setBackground(cg);
                    // Hidden until showCaption runs; the polite live region lets accessibility
                    // services announce new text without interrupting.
                    cap.setVisibility(View.GONE);
                    cap.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                    // The width is the screen minus 32 dp, capped at 360 dp. For example, at
                    // density 3 on a 1080 px screen, min(1080 - 96, 1080) = 984 px.
                    int cw = Math.min(getResources().getDisplayMetrics().widthPixels - dpToPx(32), dpToPx(360));
                    WindowManager.LayoutParams cp = new WindowManager.LayoutParams(cw,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            PixelFormat.TRANSLUCENT);
                    cp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    // Because gravity is BOTTOM, this lifts the caption 96 dp above the bottom
                    // edge.
                    cp.y = dpToPx(96);
                    // The fields are set only after both adds succeed.
                    try {
                        wm.addView(cap, cp);      // added first, so the bubble lies above it
                        wm.addView(b, p);
                        caption = cap;
                        bubble = b;
                    } catch (Throwable ignored) {}
                }
                // Re-fire overdue reminders, then put the whole book on the main-thread timer.
                AppUtils.fireDueReminders(this);
                Notebook startBook;
                // The book is read under AppUtils.lock so the read does not interleave with other
                // code that holds that lock.
                synchronized (AppUtils.lock) { startBook = AppUtils.parseNoteStore(new PrefStore(getApplicationContext(), "companion", "oc-companion").read("book")); }
                // Each stored reminder gets a main-thread timer; overdue ones fire at once (see
                // scheduleReminder).
                for (Reminder h : startBook.reminders) scheduleReminder(h);
                String hi = getString(R.string.c_hello);
                say(hi);   // one greeting line at start
            } else {
                // No foreground start: post one notice (best effort, it must never throw out of here) and stop.
                try {
                    // Before API 33, posting needs no runtime permission; from API 33 on, the
                    // notice is posted only when POST_NOTIFICATIONS is granted.
                    if (android.os.Build.VERSION.SDK_INT < 33
                            || checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                            == PackageManager.PERMISSION_GRANTED) {
                        // Id 4002 is kept apart from the foreground id 4001, and auto-cancel
                        // removes the notice when it is tapped.
                        nm.notify(4002, new Notification.Builder(this, "companion")
                                .setSmallIcon(R.drawable.shield).setContentTitle(getString(R.string.companion_resting))
                                .setAutoCancel(true).setContentIntent(open).build());
                    }
                } catch (Throwable ignored) {}
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        // A line sent to the running companion to say.
        if (Intrinsics.areEqual(intent == null ? null : intent.getAction(), "app.evvatro.vpn.COMPANION_SAY")) {
            // An intent without the text extra is ignored.
            String line = intent.getStringExtra("text");
            if (line != null) say(line);
        }
        // With a sticky result the system may restart the service after killing it and redeliver a
        // null intent, which passes both action checks without matching.
        return START_STICKY;
    }

    /**
     * Converts dp with the current display metrics and truncates the result; for example, 56 dp at
     * density 2.75 gives 154 px.
     */
    public int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /** Drops the timers and the alarms of the given reminder ids. */
    public void cancelReminders(List ids) {
        // Ids arrive in an untyped list and are read through Number, so both boxed Integer and
        // boxed Long values work.
        for (Object id : ids) {
            Runnable pending = scheduled.remove(((Number) id).intValue());
            if (pending != null) mainHandler.removeCallbacks(pending);
        }
        // Alarms are cancelled by rebuilding each reminder's PendingIntent, and a failure on one
        // id does not stop the rest.
        AlarmManager am = getSystemService(AlarmManager.class);
        if (am != null) {
            for (Object id : ids) {
                try { am.cancel(AppUtils.reminderIntent(this, ((Number) id).intValue())); } catch (Throwable ignored) {}
            }
        }
    }

    public SpeechController getSpeechState() {
        return (SpeechController) speechLazy.getValue();
    }

    /** The bubble's round background; an active bubble gets a thicker, red rim. */
    public GradientDrawable createBubbleBackground(boolean active) {
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(0xFF000000);
        // For example, density 3 gives a 7 px rim when active and 3 px when idle. The 1 px floor
        // keeps a rim on low-density screens, where 1 dp truncates to 0.
        int width = dpToPx(active ? 2.5f : 1.0f);
        ring.setStroke(width >= 1 ? width : 1, active ? 0xFFFF5A5F : 0x66F4F6F8);
        return ring;
    }

    /** Shows the line long enough to read it and speaks it. */
    public void say(String line) {
        // Display time grows with the text at 70 ms per character plus 4 s; for example, a
        // 40-character line stays up for 6.8 s.
        showCaption(line.length() * 70L + 4000L, line);
        getSpeechState().speak(line, new CompanionSpeechTask(this, 0));
    }

    /** Arms the reminder's timer, replacing any earlier one with the same id. */
    public void scheduleReminder(Reminder r) {
        // Replacing by id keeps a single timer per reminder, even when the whole book is scheduled
        // again.
        Runnable old = scheduled.remove(r.id);
        if (old != null) mainHandler.removeCallbacks(old);
        TaskRunnable fire = new TaskRunnable(this, r, 0);
        scheduled.put(r.id, fire);
        // A due time already past gives a negative wait, which is clamped to 0 so the timer fires
        // on the next loop pass; for example, a reminder due 5 s ago posts with a delay of 0.
        long wait = r.dueAt - System.currentTimeMillis();
        mainHandler.postDelayed(fire, wait < 0L ? 0L : wait);
    }

    /** Shows the caption text; it hides itself after showMs when that is positive. */
    public void showCaption(long showMs, String text) {
        TextView cap = caption;
        // There is nothing to show before the caption window exists.
        if (cap == null) return;
        // Cancelling the pending hide and any running fade stops an older timer or animation from
        // hiding the new text early. Alpha is reset in case a fade left the view partly
        // transparent.
        mainHandler.removeCallbacks(hideCaption);
        cap.animate().cancel();
        cap.setText(text);
        cap.setAlpha(1.0f);
        cap.setVisibility(View.VISIBLE);
        // A zero or negative time leaves the caption up until something else hides it.
        if (showMs > 0L) mainHandler.postDelayed(hideCaption, showMs);
    }

    @Override public void onDestroy() {
        running = false;
        mainHandler.removeCallbacksAndMessages(null);   // drops the pending reminder timers too
        // The map is cleared to match, since its runnables can no longer run.
        scheduled.clear();
        WindowManager wm = getSystemService(WindowManager.class);
        // Each removal is guarded, so a view the window manager no longer holds cannot abort the
        // teardown.
        if (bubble != null && wm != null) { try { wm.removeView(bubble); } catch (Throwable ignored) {} }
        if (caption != null && wm != null) { try { wm.removeView(caption); } catch (Throwable ignored) {} }
        bubble = null;
        caption = null;
        // The recognizer and speech engine are released and their flags reset; if speech was never
        // used, getSpeechState builds the state here first.
        SpeechController st = getSpeechState();
        if (st.recognizer != null) st.recognizer.destroy();
        st.recognizer = null;
        st.recognizing = false;
        if (st.tts != null) st.tts.shutdown();
        st.tts = null;
        st.speaking = false;
        // The executor stops taking new work, but tasks already queued still run.
        executor.shutdown();
        super.onDestroy();
    }

}
