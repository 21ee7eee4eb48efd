/*
 * Both type codes make the SpeechController run its pending callback, which it clears first.
 */
package adblock;

public final class CallbackRunner implements Runnable {
	public final int type;
	public final SpeechController controller;

	public CallbackRunner(final SpeechController speechController, final int n) {
		this.type = n;
		this.controller = speechController;
	}

	@Override
	public final void run() {
		switch (this.type) {
		case 0:
			this.controller.completeCallback();
			return;
		default:
			this.controller.completeCallback();
		}
	}
}
