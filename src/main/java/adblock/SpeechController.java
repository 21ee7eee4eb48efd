package adblock;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import util.Failure;
import kotlin.collections.EmptySet;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Owns one TextToSpeech and one on-device SpeechRecognizer. At most one completion callback is
 * pending at a time, and callbacks run on the main looper.
 */
public final class SpeechController {

	public final Context context;
	public final Handler handler;
	public Function0 pendingCallback;
	public SpeechRecognizer recognizer;
	public boolean recognizing;
	public boolean speaking;
	public TextToSpeech tts;
	/** The latest line said while the engine starts; init speaks it, or clears it when it fails. */
	public String waitingText;

	public SpeechController(final Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		this.context = context;
		this.handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * The field is cleared before the call. A callback that starts new speech can then set a fresh
	 * pendingCallback, and a repeated call does nothing.
	 */
	public final void completeCallback() {
		Function0 cb = this.pendingCallback;
		this.pendingCallback = null;
		if (cb != null) {
			cb.invoke();
		}
	}

	/**
	 * The callback is dropped first, so a late onDone or onError from the stopped utterance finds
	 * nothing to run.
	 */
	public final void stopSpeaking() {
		this.pendingCallback = null;
		final TextToSpeech textToSpeech = this.tts;
		if (textToSpeech != null) {
			textToSpeech.stop();
		}
	}

	public final void startListening(final Function1 onResult, final Function0 onDone) {
		// On-device recognition needs API 31. Below that the call returns silently and neither
		// callback is ever invoked.
		if (Build.VERSION.SDK_INT < 31) {
			return;
		}
		// A repeated start is ignored while recognizing is true.
		if (this.recognizing) {
			return;
		}
		// Any speech in progress is stopped, and its callback dropped, before listening begins.
		this.stopSpeaking();
		final SpeechRecognizer onDeviceSpeechRecognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(this.context);
		Intrinsics.checkNotNullExpressionValue(onDeviceSpeechRecognizer, "createOnDeviceSpeechRecognizer(...)");
		this.recognizer = onDeviceSpeechRecognizer;
		this.recognizing = true;
		final VaultTask task = new VaultTask(this, onDeviceSpeechRecognizer, onDone, 5);
		final SpeechResultListener recognitionListener = new SpeechResultListener(onResult, task);
		onDeviceSpeechRecognizer.setRecognitionListener(recognitionListener);
		final Intent putExtra = new Intent("android.speech.action.RECOGNIZE_SPEECH").putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
		onDeviceSpeechRecognizer.startListening(putExtra.putExtra("android.speech.extra.LANGUAGE", Locale.getDefault().toLanguageTag()).putExtra("android.speech.extra.PREFER_OFFLINE", true));
	}

	public final void speak(final String s, final Function0 action) {
		final String cleanText = AppUtils.cleanText(s);
		// Text that is empty after cleaning runs the action at once, without creating an engine.
		if (cleanText.length() == 0) {
			action.invoke();
			return;
		}
		// Replaces any earlier pending callback, which then never runs.
		this.pendingCallback = action;
		final TextToSpeech tts = this.tts;
		if (tts != null && this.speaking) {
			this.pickVoiceAndSpeak(tts, cleanText);
			return;
		}
		// Until the engine is ready, the latest line waits and init speaks it (the line on the
		// caption); an engine still starting only takes the new line. An engine whose init failed
		// (init then clears waitingText) is shut down, and a fresh one starts for this line.
		if (tts != null && this.waitingText != null) {
			this.waitingText = cleanText;
			return;
		}
		if (tts != null) {
			tts.shutdown();
		}
		this.waitingText = cleanText;
		final SpeechInitListener speechInitListener = new SpeechInitListener(this, cleanText);
		final Context context = this.context;
		// First use, or after a failed init: the engine is created here, and the init listener
		// receives the cleaned text.
		this.tts = new TextToSpeech(context, (TextToSpeech.OnInitListener) speechInitListener);
	}

	public final void pickVoiceAndSpeak(final TextToSpeech tts, final String s) {
		final String language = Locale.getDefault().getLanguage();
		Object ok;
		try {
			// A throw here or a null result both lead to an empty voice list.
			ok = tts.getVoices();
		} catch (final Throwable t) {
			ok = new Failure(t);
		}
		final Iterable voices = (Set) (ok instanceof Failure ? null : ok);
		final Iterable iterable = voices == null ? EmptySet.INSTANCE : voices;
		// only voices that work without a network connection
		final Collection collection = new ArrayList<Object>();
		for (final Object next : iterable) {
			if (!((Voice) next).isNetworkConnectionRequired()) {
				collection.add(next);
			}
		}
		// prefer the device language, then English
		final Iterator iterator2 = collection.iterator();
		Object next2;
		while (true) {
			if (iterator2.hasNext()) {
				final Object next3 = iterator2.next();
				// Languages are compared with Locale.getLanguage, so regional variants of one
				// language all match.
				if (!Intrinsics.areEqual(((Voice) next3).getLocale().getLanguage(), language)) {
					continue;
				}
				next2 = next3;
				break;
			}
			next2 = null;
			break;
		}
		Voice voice;
		if ((voice = (Voice) next2) == null) {
			final Iterator iterator5 = collection.iterator();
			Object next4;
			while (true) {
				if (iterator5.hasNext()) {
					final Object next6 = iterator5.next();
					if (!Intrinsics.areEqual(((Voice) next6).getLocale().getLanguage(), "en")) {
						continue;
					}
					next4 = next6;
					break;
				}
				next4 = null;
				break;
			}
			voice = (Voice) next4;
		}
		// No offline voice was found in the device language or in English. Finishing at once keeps
		// the caller from waiting forever.
		if (voice == null) {
			this.completeCallback();
			return;
		}
		tts.setVoice(voice);
		// Queue mode 0 is QUEUE_FLUSH, so this replaces anything still queued. The non-null
		// utterance id lets the progress listener report this utterance.
		tts.speak(s, TextToSpeech.QUEUE_FLUSH, null, "davinci");
	}
}
