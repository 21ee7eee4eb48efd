package adblock;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;

/**
 * Work for {@link MainActivity}, by {@code mode}: a handshake retry on the
 * engine whose outcome is passed back to the UI thread, or the next retry
 * while the connection is still being made.
 */
public final class MainActivityRetryRunnable implements Runnable
{

	/** Which body this is. */
	private final int mode;

	private final MainActivity activity;

	private final int attempt;

	public MainActivityRetryRunnable(final MainActivity theActivity, final int theAttempt,
		final int theMode)
	{
		mode = theMode;
		activity = theActivity;
		attempt = theAttempt;
	}

	@Override
	public void run()
	{
		int attempt = this.attempt;
		MainActivity it = activity;
		switch (mode) {
			case 0: {
				Object result;
				try {
					it.engine.retryHandshake();
					result = kotlin.Unit.INSTANCE;
				} catch (Throwable thrown) {
					// Any failure is captured as a value and passed to the UI thread with the
					// attempt number, so nothing is thrown on the executor.
					result = new util.Failure(thrown);
				}
				it.runOnUiThread(new EngineStateRunnable(attempt, it, result));
				return;
			}
			default: {
				// Retries stop once the activity is finishing or the state has left CONNECTING.
				if (!it.isFinishing() && (it.beadView.getState() == VpnState.CONNECTING)) {
					final int next = attempt + 1;
					it.setVpnState(VpnState.CONNECTING,
						next <= 1 ? null : it.getString(R.string.hint_retrying));
					it.executor.execute(new MainActivityRetryRunnable(it, next, 0));
				}
				return;
			}
		}
	}
}
