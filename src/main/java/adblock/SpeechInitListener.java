/*
 * Text-to-speech startup callback for a SpeechController. On success it marks the speaker ready,
 * attaches a progress listener and speaks the waiting text if there is one, or else this
 * listener's own text. On failure it clears the waiting text and fires the completion callback.
 */
package adblock;

import android.speech.tts.TextToSpeech;

public final class SpeechInitListener implements TextToSpeech.OnInitListener {
    public final SpeechController speaker;
    public final String text;

    public SpeechInitListener(SpeechController speaker, String str) {
        this.speaker = speaker;
        this.text = str;
    }

    @Override
    public final void onInit(int i) {
        boolean ready;
        // Status 0 is TextToSpeech.SUCCESS; every other status counts as failure.
        if (i == 0) {
            ready = true;
        } else {
            ready = false;
        }
        speaker.speaking = ready;
        TextToSpeech textToSpeech = speaker.tts;
        if (ready && textToSpeech != null) {
            textToSpeech.setOnUtteranceProgressListener(new SpeechProgressListener(speaker));
            // waitingText takes precedence, so text queued after this listener was created is the
            // text spoken.
            speaker.pickVoiceAndSpeak(textToSpeech, speaker.waitingText != null ? speaker.waitingText : this.text);
        } else {
            speaker.waitingText = null;
            speaker.completeCallback();
        }
    }
}
