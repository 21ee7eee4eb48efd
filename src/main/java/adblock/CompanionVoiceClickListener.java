package adblock;

import android.content.ContextWrapper;
import android.os.Build;
import android.speech.SpeechRecognizer;
import android.view.View;

import app.evvatro.vpn.CompanionService;
import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;

/**
 * The {@code onClick} of a view, by {@code mode}, holding the host context:
 * the companion bubble's voice button, or the main screen's connect button.
 */
public final class CompanionVoiceClickListener implements View.OnClickListener
{

	/** Which body this is. */
	private final int mode;

	private final ContextWrapper context;

	public CompanionVoiceClickListener(final ContextWrapper theContext, final int theMode)
	{
		mode = theMode;
		context = theContext;
	}

	@Override
	public void onClick(View view)
	{
		ContextWrapper it = context;
		switch (mode) {
			case 0: {
				//
				// Tap the bubble to start listening; tap again while it
				// listens to stop early.
				//
				CompanionService carrier = (CompanionService) it;
				// Without a bubble the tap does nothing.
				View button = carrier.bubble;
				if (button != null) {
					if (carrier.getSpeechState().recognizing) {
						SpeechRecognizer active = carrier.getSpeechState().recognizer;
						if (active != null) {
							active.stopListening();
						}
					} else {
						// Any speech in progress is cut off before listening starts or the
						// unsupported caption appears.
						carrier.getSpeechState().stopSpeaking();
						final SpeechController speech = carrier.getSpeechState();
						boolean supported;
						if (Build.VERSION.SDK_INT >= 31) {
							supported = SpeechRecognizer.isOnDeviceRecognitionAvailable(speech.context);
						} else {
							// On-device recognition is only checked from API 31.
							supported = false;
						}
						if (!supported) {
							final String none = carrier.getString(R.string.voice_none);
							// Shown for 9000 ms whenever on-device recognition is unavailable,
							// which includes every device below API 31.
							carrier.showCaption(9000L, none);
						} else {
							button.setBackground(carrier.createBubbleBackground(true));
							final String listening = carrier.getString(R.string.c_listening);
							carrier.showCaption(0L, listening);
							// CompanionSpeechTask mode 2 restores the idle bubble background when
							// listening ends.
							carrier.getSpeechState().startListening(new CompanionCommandHandler(1, carrier),
								new CompanionSpeechTask(carrier, 2));
						}
					}
				}
				return;
			}
			default: {
				((MainActivity) it).toggleVpn();
				return;
			}
		}
	}
}
