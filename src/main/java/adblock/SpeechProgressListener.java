/*
 * Passes text-to-speech completion and errors to the controller's main-thread handler, where
 * CallbackRunner runs and clears the pending callback. onStart does nothing.
 */
package adblock;

import android.speech.tts.UtteranceProgressListener;

public final class SpeechProgressListener extends UtteranceProgressListener {
	public final SpeechController controller;

	public SpeechProgressListener(final SpeechController controller) {
		this.controller = controller;
	}

	@Override
	public final void onDone(final String s) {
		this.controller.handler.post((Runnable) new CallbackRunner(this.controller, 1));
	}

	@Override
	public final void onError(final String s) {
		this.controller.handler.post((Runnable) new CallbackRunner(this.controller, 0));
	}

	@Override
	public final void onStart(final String s) {
	}
}
