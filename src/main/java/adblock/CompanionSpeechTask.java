/*
 * Runs one of three companion-service callbacks chosen by mode: 0 restarts the caption's hide
 * timer, 1 builds a SpeechController for the service, and any other value restores the bubble's
 * idle background.
 */
package adblock;

import app.evvatro.vpn.CompanionService;

/** Callbacks of the companion service, by {@code mode}. */
public final class CompanionSpeechTask implements kotlin.jvm.functions.Function0
{

	/** Which body this is. */
	private final int mode;

	private final CompanionService service;

	public CompanionSpeechTask(final CompanionService theService, final int theMode)
	{
		mode = theMode;
		service = theService;
	}

	@Override
	public Object invoke()
	{
		CompanionService it = service;
		switch (mode) {
			case 0: {
				// Reschedule hiding the caption.
				it.mainHandler.removeCallbacks(it.hideCaption);
				// Removing the pending hide first makes repeated calls restart the 2500 ms delay
				// instead of stacking several hides.
				it.mainHandler.postDelayed(it.hideCaption, 2500L);
				return kotlin.Unit.INSTANCE;
			}
			case 1: {
				return new SpeechController(it);
			}
			default: {
				final android.view.View button = it.bubble;
				if (button != null) {
					button.setBackground(it.createBubbleBackground(false));
				}
				return kotlin.Unit.INSTANCE;
			}
		}
	}
}
