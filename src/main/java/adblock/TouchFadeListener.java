/*
 * Dims a touched view to 45% opacity over 60 ms when a finger goes down, and fades it back to full
 * opacity over 260 ms on release or cancel. Mode 0 and the default branch do the same thing,
 * except that the default also resets the start delay to 0. A start delay set earlier on the
 * view's animator would otherwise hold up this feedback.
 */
package adblock;

import android.view.MotionEvent;
import android.view.View;

import app.evvatro.vpn.MainActivity;

public final class TouchFadeListener implements View.OnTouchListener {
    public final int mode;

    public TouchFadeListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (mode) {
            case 0:
                {
                    int noValue = MainActivity.NO_VALUE;
                    int actionMasked = motionEvent.getActionMasked();
                    // 0 is ACTION_DOWN, 1 is ACTION_UP and 3 is ACTION_CANCEL. Moves and other
                    // actions leave alpha as it is.
                    if (actionMasked != 0) {
                        // Release or cancel: fade back in
                        if (actionMasked == 1 || actionMasked == 3) {
                            view.animate().alpha(1.0F).setDuration(260L).start();
                        }
                    } else {
                        view.animate().alpha(0.45F).setDuration(60L).start();
                    }
                    // Returning false leaves the event unconsumed, so the view's own click
                    // handling still runs.
                    return false;
                }
            default:
                {
                    int noValue = MainActivity.NO_VALUE;
                    int actionMasked = motionEvent.getActionMasked();
                    if (actionMasked != 0) {
                        if (actionMasked == 1 || actionMasked == 3) {
                            view.animate().alpha(1.0F).setStartDelay(0L).setDuration(260L).start();
                        }
                    } else {
                        view.animate().alpha(0.45F).setStartDelay(0L).setDuration(60L).start();
                    }
                    return false;
                }
        }
    }
}
