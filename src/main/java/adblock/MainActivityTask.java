/*
 * Runs one of four main-screen actions by mode. Modes 0 to 2 open the check, reverse and home
 * frames from DoorCatalog. Any other mode shows a toast and queues ActivityTask kind 6 on the
 * activity's executor.
 */
package adblock;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;

/** Actions started from {@link MainActivity}, by {@code mode}. */
public final class MainActivityTask implements kotlin.jvm.functions.Function0<kotlin.Unit>
{

	/** Which body this is. */
	private final int mode;

	private final MainActivity activity;

	public MainActivityTask(final MainActivity theActivity, final int theMode)
	{
		mode = theMode;
		activity = theActivity;
	}

	@Override
	public kotlin.Unit invoke()
	{
		// Every mode returns kotlin.Unit.INSTANCE.
		kotlin.Unit result = kotlin.Unit.INSTANCE;
		MainActivity it = activity;
		switch (mode) {
			case 0: {
				it.openFrame(DoorCatalog.checkDoor);
				return result;
			}
			case 1: {
				it.openFrame(DoorCatalog.reverseDoor);
				return result;
			}
			case 2: {
				it.openFrame(DoorCatalog.homeDoor);
				return result;
			}
			default: {
				AppUtils.showToastResource(it, R.string.malum_asking, false);
				// The toast is shown on the calling thread before the work is queued, so it
				// appears however long the executor takes.
				it.executor.execute(new ActivityTask(it, 6));
				return result;
			}
		}
	}
}
