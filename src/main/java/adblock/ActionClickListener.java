package adblock;

import android.view.View;

import app.evvatro.vpn.MainActivity;

/**
 * Runs the wrapped action on click. Every kind value ends in the same call to action.a().
 */
public final class ActionClickListener implements View.OnClickListener {
	public final int kind;
	public final u.a_2 action;

	public ActionClickListener(u.a_2 action, int kind) {
		this.kind = kind;
		this.action = action;
	}

	@Override // android.view.View.OnClickListener
	public final void onClick(View view) {
		u.a_2 action = this.action;
		switch (this.kind) {
			case 0:
				int i = MainActivity.NO_VALUE;
				action.a();
				return;
			default:
				action.a();
				return;
		}
	}
}
