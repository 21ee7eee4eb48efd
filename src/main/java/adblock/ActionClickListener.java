package adblock;

import android.view.View;

import app.evvatro.vpn.MainActivity;

/**
 * Runs the wrapped action on click. Every kind value ends in the same call to action.invoke().
 */
public final class ActionClickListener implements View.OnClickListener {
	public final int kind;
	public final kotlin.jvm.functions.Function0 action;

	public ActionClickListener(kotlin.jvm.functions.Function0 action, int kind) {
		this.kind = kind;
		this.action = action;
	}

	@Override // android.view.View.OnClickListener
	public final void onClick(View view) {
		kotlin.jvm.functions.Function0 action = this.action;
		switch (this.kind) {
			case 0:
				int i = MainActivity.NO_VALUE;
				action.invoke();
				return;
			default:
				action.invoke();
				return;
		}
	}
}
