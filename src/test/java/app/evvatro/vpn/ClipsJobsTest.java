package app.evvatro.vpn;

import static app.evvatro.vpn.Screens.tap;
import static app.evvatro.vpn.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.PersistableBundle;

import adblock.AppUtils;
import adblock.Clip;
import ui.PrefStore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class ClipsJobsTest {
    static final String DOTS = "••••••••";
    final ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);

    void copy(String text) {
        clipboard.setPrimaryClip(ClipData.newPlainText("", text));
    }

    /** The user comes back to the clips screen (after copying elsewhere). */
    static void refocus(ClipsActivity clips) {
        clips.onWindowFocusChanged(false);
        clips.onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper();
    }

    static ClipsActivity start(Intent intent) {
        return Robolectric.buildActivity(ClipsActivity.class, intent).setup().windowFocusChanged(true).get();
    }

    /** Text picked in another app and sent to "Keep" from its selection menu, as the system resolves it. */
    static ClipsActivity keep(String text) {
        Intent picked = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text);
        List<ResolveInfo> menu = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(picked, 0);
        assertEquals(1, menu.size());
        assertEquals("Keep", menu.get(0).loadLabel(RuntimeEnvironment.getApplication().getPackageManager()).toString());
        return start(picked.setClassName(menu.get(0).activityInfo.packageName, menu.get(0).activityInfo.name));
    }

    /**
     * C1: with clips off, "Keep" only opens the screen; turned on, the clipboard is kept whenever the
     * app (main or clips screen) gains focus, from any app's selection menu, and by the launcher's
     * grab-and-close shortcut.
     */
    @Test
    public void keepsTheClipboard() throws Exception {
        copy("meet at noon");
        ClipsActivity off = keep("the blue door");
        assertFalse(off.isFinishing());
        assertTrue(texts(off).contains(off.getString(R.string.k_turn_on)));

        ClipsActivity clips = start(Screens.fromMore(R.string.more_clips));
        tap(clips, R.string.k_turn_on);
        assertTrue(texts(clips).contains("meet at noon"));
        copy("bus at 7:40");
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        copy("482913");
        refocus(clips);
        assertTrue(texts(clips).contains("bus at 7:40"));
        assertTrue(texts(clips).contains(DOTS) && texts(clips).contains(clips.getString(R.string.k_code)));

        ClipsActivity kept = keep("the blue door, third floor");
        assertTrue(kept.isFinishing());
        assertEquals(clips.getString(R.string.k_kept), ShadowToast.getTextOfLatestToast());
        copy("call Ann back");
        ShadowToast.reset();
        ClipsActivity grab = start(Screens.shortcut("grab"));
        assertTrue(grab.isFinishing());
        assertEquals(clips.getString(R.string.k_kept), ShadowToast.getTextOfLatestToast());

        copy("482913");
        refocus(clips);
        List<String> shown = texts(clips);
        assertTrue(shown.toString(), shown.indexOf(DOTS) < shown.indexOf("call Ann back")
                && shown.indexOf("call Ann back") < shown.indexOf("the blue door, third floor")
                && shown.indexOf("the blue door, third floor") < shown.indexOf("meet at noon"));
        assertFalse(shown.contains("482913") || shown.contains("the blue door"));
    }

    /** Time passes for the kept clips (they carry wall-clock times, which the test cannot move). */
    static void age(ClipsActivity clips, long hours) {
        PrefStore store = clips.getStore().store;
        List<Clip> aged = new ArrayList<>();
        for (Clip clip : AppUtils.parseClips(store.read("list"))) {
            aged.add(new Clip(clip.text, clip.at - TimeUnit.HOURS.toMillis(hours), clip.kind, clip.hash));
        }
        store.write("list", AppUtils.encodeClips(aged));
    }

    boolean sensitive() {
        return clipboard.getPrimaryClipDescription().getExtras() != null
                && clipboard.getPrimaryClipDescription().getExtras().getBoolean("android.content.extra.IS_SENSITIVE");
    }

    /**
     * C2: the list hides codes and secrets, copies a clip back, prunes codes and secrets after an
     * hour and the rest after a day, wipes, and turns off.
     */
    @Test
    public void showsAndForgetsClips() throws Exception {
        copy("see you at 5");
        ClipsActivity clips = start(Screens.fromMore(R.string.more_clips));
        tap(clips, R.string.k_turn_on);
        copy("482913");
        refocus(clips);
        copy("Tr0ub4dor&3x");
        refocus(clips);
        List<String> shown = texts(clips);
        assertEquals(shown.toString(), 2, shown.stream().filter(DOTS::equals).count());
        assertTrue(shown.contains(clips.getString(R.string.k_secret)) && shown.contains("see you at 5"));
        assertFalse(shown.contains("Tr0ub4dor&3x") || shown.contains("482913"));

        tap(clips.getWindow().getDecorView(), "see you at 5");
        assertEquals("see you at 5", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(sensitive());
        assertEquals(clips.getString(R.string.k_copied), ShadowToast.getTextOfLatestToast());
        tap(clips.getWindow().getDecorView(), DOTS);
        assertEquals("Tr0ub4dor&3x", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(sensitive());

        age(clips, 2);
        refocus(clips);
        shown = texts(clips);
        assertFalse(shown.toString(), shown.contains(DOTS));
        assertTrue(shown.contains("see you at 5"));
        assertFalse("an expired secret still on the clipboard is cleared, not kept again", clipboard.hasPrimaryClip());
        age(clips, 23);
        refocus(clips);
        assertTrue(texts(clips).contains(clips.getString(R.string.k_empty)));

        copy("bring the maps");
        refocus(clips);
        tap(clips, R.string.k_wipe);
        assertEquals(clips.getString(R.string.k_wiped), ShadowToast.getTextOfLatestToast());
        assertTrue(texts(clips).contains(clips.getString(R.string.k_empty)));
        copy("bring the maps");
        refocus(clips);
        assertTrue(texts(clips).contains("bring the maps"));
        tap(clips, R.string.k_turn_off);
        copy("not kept");
        refocus(clips);
        assertTrue(texts(clips).contains(clips.getString(R.string.k_turn_on)));
        tap(clips, R.string.k_turn_on);
        assertEquals(Arrays.asList(clips.getString(R.string.k_title), "not kept"), texts(clips).subList(0, 2));
    }

    /** The core's kinds of clips: 1 codes, 2 secrets, 0 the rest. */
    @Test
    public void kindsOfClips() {
        assertTrue(Vault.isAvailable());
        String[][] kinds = {
            {"see you at 5", "https://example.com/a?b=C1d2", "ann@example.com", "2024-05-01", "hello", "4111 1111 1111 1112", ""},
            {"482913", "4821", "123 456", "123-4567"},
            {"Tr0ub4dor&3x", "4111 1111 1111 1111", "yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk=",
                "ghp_16C7e42F292c6912E7710c838347Ae178B4a", "-----BEGIN OPENSSH PRIVATE KEY-----\nb3Bl\n-----END OPENSSH PRIVATE KEY-----"},
        };
        for (int kind = 0; kind < kinds.length; kind++) {
            for (String text : kinds[kind]) {
                assertEquals(text, kind, Vault.secretKind(text.getBytes(StandardCharsets.UTF_8)));
            }
        }
    }

    /**
     * Up to 50 clips, none blank or past 10000 characters; a clip its app marks sensitive is a
     * secret; an expired clip's mark keeps it from being kept again for two days.
     */
    @Test
    public void clipRules() {
        ClipsActivity clips = start(new Intent(RuntimeEnvironment.getApplication(), ClipsActivity.class));
        tap(clips, R.string.k_turn_on);
        long now = System.currentTimeMillis();
        for (int i = 0; i < 55; i++) clips.getStore().add("note " + i, false, now + i);
        clips.getStore().add("  \n ", false, now);
        clips.getStore().add(new String(new char[10001]).replace('\0', 'x'), false, now);
        ClipData flagged = ClipData.newPlainText("", "hello there");
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
        flagged.getDescription().setExtras(extras);
        clipboard.setPrimaryClip(flagged);
        refocus(clips);
        List<String> shown = texts(clips);
        assertEquals(50, AppUtils.parseClips(clips.getStore().store.read("list")).size());
        assertTrue(shown.contains("note 6") && !shown.contains("note 5") && !shown.contains("hello there"));
        assertEquals(DOTS, shown.get(1));
        assertEquals(clips.getString(R.string.k_secret), shown.get(2));

        age(clips, 25);
        copy("note 54");
        refocus(clips);
        assertTrue(texts(clips).contains(clips.getString(R.string.k_empty)));
        assertFalse(clipboard.hasPrimaryClip());
        age(clips, 24);
        copy("note 54");
        refocus(clips);
        assertEquals(Arrays.asList(clips.getString(R.string.k_title), "note 54", clips.getString(R.string.k_wipe)),
                texts(clips).subList(0, 3));
    }
}
