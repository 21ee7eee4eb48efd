/*
 * Carries a context wrapper and a boolean, and acts on them according to mode. Mode 0 speaks the
 * protection state through a CompanionService. Any other mode shows or hides a ShieldActivity's
 * clear view. The wrapper is cast to the class that the mode expects, so a caller that pairs a
 * mode with the wrong wrapper type gets a ClassCastException.
 */
package adblock;

import android.content.ContextWrapper;
import android.view.View;
import android.widget.TextView;

import app.evvatro.vpn.CompanionService;
import app.evvatro.vpn.R;
import app.evvatro.vpn.ShieldActivity;

public final class CompanionUiRunnable implements Runnable {
    public final int mode;
    public final ContextWrapper wrapper;
    public final boolean visible;

    public CompanionUiRunnable(ContextWrapper wrapper, boolean visible, int mode) {
        this.mode = mode;
        this.wrapper = wrapper;
        this.visible = visible;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                sayState((CompanionService) wrapper, visible);
                return;
            default:
                toggleClear((ShieldActivity) wrapper, visible);
                return;
        }
    }

    private static void toggleClear(ShieldActivity shieldActivity, boolean hide) {
        View view = shieldActivity.clear;
        if (view == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("clear");
            throw null;
        }
        int visibility = view.getVisibility();
        int shown = 0;
        // The old visibility is read before it changes, so the check below can tell a newly shown
        // view from one that was already visible.
        int wasVisible = visibility == 0 ? 1 : 0;
        View view2 = shieldActivity.clear;
        if (view2 == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("clear");
            throw null;
        }
        // 8 is GONE and 0 is VISIBLE. When hide is true the view is removed from the layout.
        view2.setVisibility(hide ? 8 : shown);
        // Announce only when the view has just become visible
        if (!hide && wasVisible == 0) {
            TextView clearText = shieldActivity.clear;
            if (clearText == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("clear");
                throw null;
            }
            // Sends the view's current text to accessibility services. For example, a view that
            // was GONE and is now shown is announced once, while showing a view that is already
            // visible says nothing.
            clearText.announceForAccessibility(clearText.getText());
        }
    }

    private static void sayState(CompanionService service, boolean on) {
        boolean running = CompanionService.running;
        // A true value picks c_on and a false value picks c_off. The looked-up string is passed to
        // the service's say method.
        int text = on ? R.string.c_on : R.string.c_off;
        String answer = service.getString(text);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(answer, "getString(...)");
        service.say(answer);
    }
}
