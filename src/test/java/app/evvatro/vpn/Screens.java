/*
 * Test helpers that drive app screens under Robolectric by walking the view tree from an
 * activity's decor view. They find views by shown text or content description, tap them, fill
 * EditText fields in tree order, and drain executors and the main looper so posted results appear.
 * They also tap through the main screen's "More" sheets to capture the started intent, and rebuild
 * a launcher shortcut's intent from the manifest's shortcut XML.
 */
package app.evvatro.vpn;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the vault, clips and home tests do on screen: read, find, type, tap, wait. */
final class Screens {
    private Screens() { }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The texts shown, in order. */
    static List<String> texts(Activity activity) {
        return MainScreenTest.texts(root(activity), new ArrayList<>());
    }

    /** The view showing this text or described by it. */
    static View find(View view, CharSequence text) {
        // Pre-order, depth-first: the first shown match wins, so a parent matched by content
        // description is returned before any of its children; a TextView matches only on its full
        // text.
        if (view.isShown() && (view instanceof TextView && text.toString().equals(((TextView) view).getText().toString())
                || text.equals(view.getContentDescription()))) {
            return view;
        }
        // Children of a hidden group are still visited, but isShown is false for them too, so
        // nothing under a hidden group can match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Unlike find, this ignores visibility and content descriptions and keeps every match, in
     * pre-order.
     */
    static void findAll(View view, CharSequence text, List<View> out) {
        if (view instanceof TextView && text.toString().equals(((TextView) view).getText().toString())) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findAll(((ViewGroup) view).getChildAt(i), text, out);
        }
    }

    static void tap(View root, CharSequence text) {
        View view = find(root, text);
        assertNotNull("no " + text, view);
        view.performClick();
        // The idle runs whatever the click posted to the main thread, such as a dialog being
        // shown, before the caller looks again.
        ShadowLooper.idleMainLooper();
    }

    static void tap(Activity activity, int text) {
        tap(root(activity), activity.getString(text));
    }

    /** Types into the page's fields, top to bottom (null leaves a field as it is). */
    static List<EditText> type(Activity activity, String... values) {
        List<EditText> fields = new ArrayList<>();
        collect(root(activity), fields);
        // Values pair with fields by index, so passing more values than there are fields throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) fields.get(i).setText(values[i]);
        }
        return fields;
    }

    private static void collect(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Lets the work queued on this executor finish, then what it posted to the main thread. */
    static void settle(ExecutorService executor) throws Exception {
        // On a single-threaded executor the empty task runs only after everything queued before
        // it, so waiting on it waits for that work; after 60 seconds get throws TimeoutException.
        executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    /** What the main screen starts when "More" and then these entries of its sheets are tapped. */
    static Intent fromMore(int... entries) {
        Intent started = more(Robolectric.buildActivity(MainActivity.class).setup().get(), entries);
        assertNotNull(started);
        return started;
    }

    /** Taps "More" and then these entries of its sheets; what it started, if anything. */
    static Intent more(MainActivity main, int... entries) {
        // Runs the activity's startup posts first, so the "More" view is in place before it is
        // looked up.
        ShadowLooper.idleMainLooper();
        tap(root(main), main.getString(R.string.more_said));
        for (int entry : entries) {
            // Each entry is looked up in the newest dialog, so every tap before the last must open
            // the sheet the next entry lives in.
            Dialog sheet = ShadowDialog.getLatestDialog();
            tap(sheet.getWindow().getDecorView(), main.getString(entry));
        }
        // Null when nothing was started.
        return shadowOf(main).getNextStartedActivity();
    }

    /** The intent of the launcher shortcut with this id, read from the launcher activity's "android.app.shortcuts". */
    static Intent shortcut(String id) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityInfo launcher = app.getPackageManager().getActivityInfo(new ComponentName(app, MainActivity.class),
                PackageManager.GET_META_DATA);
        XmlResourceParser xml = launcher.loadXmlMetaData(app.getPackageManager(), "android.app.shortcuts");
        String ns = "http://schemas.android.com/apk/res/android";
        Bundle extras = new Bundle();
        Intent intent = null;
        boolean wanted = false;
        // Only start tags matter; "wanted" is reset at every shortcut tag, so intent and extra
        // tags under other shortcuts are skipped.
        for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event != XmlPullParser.START_TAG) continue;
            if (xml.getName().equals("shortcut")) {
                wanted = id.equals(xml.getAttributeValue(ns, "shortcutId"));
            } else if (wanted && xml.getName().equals("intent")) {
                // If the wanted shortcut has several intent tags, the last one replaces the
                // earlier ones.
                intent = new Intent(xml.getAttributeValue(ns, "action")).setClassName(
                        xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass"));
            } else if (wanted && xml.getName().equals("extra")) {
                // Every extra under the wanted shortcut goes into the same bundle, which is added
                // to the intent once parsing ends.
                app.getResources().parseBundleExtra("extra", xml, extras);
            }
        }
        // Fails the test, with the id as its message, when no shortcut with this id has an intent.
        assertNotNull(id, intent);
        return intent.putExtras(extras);
    }
}
