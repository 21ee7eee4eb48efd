package adblock;

import android.view.MotionEvent;
import android.view.View;

/** Sets the tab's flag when its view is touched; the touch is not consumed. */
public final class ShieldTouchListener implements View.OnTouchListener
{

	private final TabState page;

	public ShieldTouchListener(final TabState tabState)
	{
		page = tabState;
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent e)
	{
		final TabState page = this.page;
		page.touched = true;
		// Returning false lets the view still handle the touch itself, such as a scroll or a tap.
		return false;
	}
}
