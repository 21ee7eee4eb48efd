/*
 * Opens MainActivity and checks that it starts with protection off, through the bead view's state,
 * its accessibility description and the visible off word; texts() collects what the screen shows
 * and is also used by MainJobs to read dialogs.
 */
package app.evvatro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import adblock.VpnState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class MainScreenTest {
    /**
     * Walks the view tree depth first and collects the text of each shown, non-empty TextView in
     * tree order; out is filled in place and returned, so a caller can pass a new list and use the
     * result directly.
     */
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

    /** M1: the main screen builds and reads that protection is off. */
    @Test
    public void opensOnTheMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets work posted during setup run before the state is read.
        ShadowLooper.idleMainLooper();
        assertEquals(VpnState.OFF, main.beadView.getState());
        List<String> shown = texts(main.getWindow().getDecorView(), new ArrayList<>());
        System.out.println("MAIN " + shown);
        // The whole list is the failure message, so a missing word shows what was on screen
        // instead.
        assertTrue(shown.toString(), shown.contains(main.getString(R.string.word_off)));
        assertEquals(main.getString(R.string.state_off), main.beadView.getContentDescription());
    }
}
