/*
 * Sends the address field's text to the shield's navigation when the keyboard's Go action fires or
 * a hardware Enter key goes down.
 */
package adblock;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.evvatro.vpn.ShieldActivity;

/** Opens the typed address when the user presses Go or Enter. */
public final class ShieldEditorActionListener implements TextView.OnEditorActionListener
{

	private final ShieldActivity activity;

	public ShieldEditorActionListener(final ShieldActivity theActivity)
	{
		activity = theActivity;
	}

	@Override
	public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
	{
		final ShieldActivity it = activity;
		final boolean handled;
		// Enter counts only on key down, so the key-up of the same press returns false and does
		// not navigate again. Other actions also return false and are left to the field.
		if (actionId != EditorInfo.IME_ACTION_GO &&
			(event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER ||
				event.getAction() != KeyEvent.ACTION_DOWN))
		{
			handled = false;
		} else {
			handled = true;
		}
		if (handled) {
			final String text = v.getText().toString();
			it.navigateTo(text);
		}
		return handled;
	}
}
