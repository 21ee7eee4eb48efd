/*
 * Moves a floating window view with the finger and turns a still tap into a click. ACTION_DOWN
 * records the raw touch point and the window position in the Ref holders. ACTION_MOVE shifts the
 * layout params by the finger's offset once the slop is passed, and ACTION_UP clicks only if no
 * drag happened. The caller creates the Ref holders and params, so their state lasts across events
 * and is shared with it.
 */
package adblock;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.evvatro.vpn.CompanionService;
import kotlin.jvm.internal.Ref;

/**
 * Drags the companion bubble within the screen; a touch that never moved
 * past the slop counts as a click.
 */
public final class DragTouchListener implements View.OnTouchListener
{

	private final WindowManager windowManager;

    // Raw touch position where the gesture began.
    private final Ref.FloatRef startRawX;

    private final Ref.FloatRef startRawY;

    // Window position where the gesture began.
    private final Ref.IntRef startX;

    private final android.view.WindowManager.LayoutParams params;

    private final Ref.IntRef startY;

    private final Ref.BooleanRef moved;

    /**
     * Distance in pixels a finger may travel on either axis before the gesture becomes a drag.
     */
    private final int touchSlop;

    private final CompanionService service;

    /**
     * Used as both the horizontal and the vertical margin when clamping, so the bubble is treated
     * as square.
     */
    private final int viewWidth;

	public DragTouchListener(final Ref.FloatRef startRawX, final Ref.FloatRef startRawY, final Ref.IntRef startX,
		final WindowManager.LayoutParams params, final Ref.IntRef startY, final Ref.BooleanRef moved,
		final int touchSlop, final CompanionService service, final int viewWidth,
		final WindowManager windowManager)
	{

        this.startRawX = startRawX;

        this.startRawY = startRawY;

        this.startX = startX;

        this.params = params;

        this.startY = startY;

        this.moved = moved;

        this.touchSlop = touchSlop;

        this.service = service;

        this.viewWidth = viewWidth;

		this.windowManager = windowManager;
	}

	@Override
	public boolean onTouch(final View view, final MotionEvent event)
	{
		final WindowManager windowManager = this.windowManager;
        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN: {
                this.startRawX.element = event.getRawX();
                this.startRawY.element = event.getRawY();
                this.startX.element = this.params.x;
                this.startY.element = this.params.y;
                // Reset on every gesture so that an earlier drag does not suppress this tap's
                // click.
                this.moved.element = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Once moved is set, every later move follows the finger even inside the slop. For
                // example, with a start at x 100 and a slop of 8, a move to 105 does nothing and a
                // move to 110 starts the drag.
                if (this.moved.element ||
                        Math.abs(event.getRawX() - this.startRawX.element) > this.touchSlop
                        || Math.abs(event.getRawY() - this.startRawY.element) >
                        this.touchSlop) {
                    this.moved.element = true;
                    // Screen size is read on each move. With a 1080 px wide screen and a 150 px
                    // view, x is clamped to 0..930, so dragging from window x 900 by +100 gives
                    // 1000, which becomes 930.
                    final int width = this.service.getResources().getDisplayMetrics().widthPixels;
                    final int height = this.service.getResources().getDisplayMetrics().heightPixels;
                    // Keep the bubble fully on screen.
                    this.params.x = kotlin.ranges.RangesKt.coerceIn((int) ((event.getRawX() - this.startRawX.element) +
                            this.startX.element), 0, width - this.viewWidth);
                    this.params.y = kotlin.ranges.RangesKt.coerceIn((int) ((event.getRawY() - this.startRawY.element) +
                            this.startY.element), 0, height - this.viewWidth);
                    try {
                        windowManager.updateViewLayout(view, this.params);
                    } catch (Throwable it) {
                        // The view may already be detached.
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                final boolean moved = this.moved.element;
                if (!moved) {
                    // Because onTouch returns true for every event, the view's own touch handling
                    // never runs, so the click has to be fired here.
                    view.performClick();
                }
                break;
            }
            default: break;
        }
		return true;
	}
}
