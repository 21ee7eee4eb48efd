package adblock;

import android.content.DialogInterface;

import app.evvatro.vpn.R;
import app.evvatro.vpn.ShieldActivity;

/**
 * The {@code onClick} of the shield's dialogs, by {@code mode}. The modes
 * are the two answers to the privacy-signal prompt, the tab list and its
 * buttons, and the confirmation that deletes the site's witness.
 */
public final class ShieldDialogClickListener implements DialogInterface.OnClickListener
{

	/** Which action this listener performs. */
	private final int mode;

	private final ShieldActivity activity;

	/**
	 * mode selects the action: 0 and 1 answer the privacy-signal prompt, 2 opens a tab from the
	 * list, 3 closes the current tab, 4 opens a new tab, and any other value deletes the witness.
	 */
	public ShieldDialogClickListener(final ShieldActivity theActivity, final int dialogMode)
	{
		mode = dialogMode;
		activity = theActivity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		ShieldActivity it = activity;
		int mode = this.mode;
		switch (mode) {
			case 0: {
				it.getSharedPreferences("signal", 0).edit()
					.putString("gpc", "on").apply();
				// Only turning the signal on recreates the activity. Turning it off just saves the
				// preference.
				it.recreate();
				return;
			}
			case 1: {
				it.getSharedPreferences("signal", 0).edit()
					.putString("gpc", "off").apply();
				return;
			}
			case 2: {
				// which is the tapped row's index, used directly as the position in the tab list.
				final TabState page = (TabState) it.tabs.get(which);
				it.showTab(page);
				dialog.dismiss();
				return;
			}
			case 3: {
				it.closeTab(it.current);
				return;
			}
			case 4: {
				it.showTab(it.createTab(false));
				it.address.requestFocus();
				it.address.announceForAccessibility(it.getString(R.string.shield_tab_opened));
				return;
			}
			default: {
				it.worker.execute(new ShieldTask(it, 5));
				it.refreshHostStatus();
				it.address.announceForAccessibility(it.getString(R.string.witness_deleted));
				return;
			}
		}
	}
}
