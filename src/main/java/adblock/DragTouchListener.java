package adblock;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.evvatro.vpn.CompanionService;

/**
 * Drags the companion bubble within the screen; a touch that never moved
 * past the slop counts as a click.
 */
public final class DragTouchListener implements View.OnTouchListener
{

	private final WindowManager windowManager;

    // Raw touch position where the gesture began.
    private final v.g_2 startRawX;

    private final v.g_2 startRawY;

    // Window position where the gesture began.
    private final v.h_2 startX;

    private final android.view.WindowManager.LayoutParams params;

    private final v.h_2 startY;

    /**
     * Records whether this gesture has crossed the slop. It is reset on every ACTION_DOWN.
     */
    private final v.f_2 moved;

    private final int touchSlop;

    private final CompanionService service;

    private final int viewWidth;

	/**
	 * viewWidth is subtracted for both the horizontal and the vertical range.
	 */
	public DragTouchListener(final v.g_2 startRawX, final v.g_2 startRawY, final v.h_2 startX,
		final WindowManager.LayoutParams params, final v.h_2 startY, final v.f_2 moved,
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
                this.startRawX.a = event.getRawX();
                this.startRawY.a = event.getRawY();
                this.startX.a = this.params.x;
                this.startY.a = this.params.y;
                this.moved.a = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Once the slop is crossed, later moves skip the threshold test, so small moves
                // after that still drag.
                if (this.moved.a ||
                        Math.abs(event.getRawX() - this.startRawX.a) > this.touchSlop
                        || Math.abs(event.getRawY() - this.startRawY.a) >
                        this.touchSlop) {
                    this.moved.a = true;
                    final int width = this.service.getResources().getDisplayMetrics().widthPixels;
                    final int height = this.service.getResources().getDisplayMetrics().heightPixels;
                    // Keep the bubble fully on screen.
                    this.params.x = I.b_2.h((int) ((event.getRawX() - this.startRawX.a) +
                            this.startX.a), 0, width - this.viewWidth);
                    // The y range also subtracts viewWidth, not a height.
                    this.params.y = I.b_2.h((int) ((event.getRawY() - this.startRawY.a) +
                            this.startY.a), 0, height - this.viewWidth);
                    try {
                        windowManager.updateViewLayout(view, this.params);
                    } catch (Throwable it) {
                        // The view may already be detached.
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                final boolean moved = this.moved.a;
                if (!moved) {
                    // A gesture that never crossed the slop is delivered as a click.
                    view.performClick();
                }
                break;
            }
            default: break;
        }
		// Every event is consumed, so the view gets clicks only through performClick above.
		return true;
	}
}
