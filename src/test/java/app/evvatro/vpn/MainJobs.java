package app.evvatro.vpn;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the main-screen, menu and background job tests: what a user sees and taps. */
final class MainJobs {
    private MainJobs() {
    }

    static MainActivity open(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle(main);
        return main;
    }

    static MainActivity open() {
        return open(new Intent(Intent.ACTION_MAIN));
    }

    /** Lets queued work finish: the activity's executor and what it posts back to the screen. */
    static void settle(MainActivity main) {
        for (int i = 0; i < 4; i++) {
            try {
                main.executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits (the screen's clock running along) until the condition holds. */
    static void until(String what, long seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("never came: " + what);
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** Everything the latest dialog shows. */
    static String shown() {
        return String.join("\n", texts(dialog().getWindow().getDecorView(), new ArrayList<>()));
    }

    /** Taps the row of the showing sheet whose text starts with label. */
    static void tapRow(String label) {
        for (View view : rows(dialog().getWindow().getDecorView(), new ArrayList<>())) {
            if (((TextView) view).getText().toString().startsWith(label)) {
                view.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no row " + label + " in " + shown());
    }

    private static List<View> rows(View view, List<View> out) {
        if (view instanceof TextView && view.isClickable()) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** Opens the More menu and walks down the rows named, as a user taps them. */
    static void menu(MainActivity main, String... path) {
        View more = null;
        for (View view : main.getWindow().getDecorView().getTouchables()) {
            if (main.getString(R.string.more_said).contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) {
                more = view;
            }
        }
        assertNotNull("no More icon", more);
        more.performClick();
        ShadowLooper.idleMainLooper();
        for (String row : path) tapRow(row);
    }

    /** Presses a button of the latest alert dialog (AlertDialog.BUTTON_*). */
    static void press(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String message() {
        return String.valueOf(shadowOf((AlertDialog) dialog()).getMessage());
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
