package adblock;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

/**
 * Passes one recognized string to callback and then calls session.invoke(). Only results and errors do
 * anything.
 */
public final class SpeechResultListener implements RecognitionListener {
    public final kotlin.jvm.functions.Function1 callback;
    public final VaultTask session;

    public SpeechResultListener(kotlin.jvm.functions.Function1 function1, VaultTask vaultTask) {
        this.callback = function1;
        this.session = vaultTask;
    }

    @Override // android.speech.RecognitionListener
    public final void onBeginningOfSpeech() {
    }

    @Override // android.speech.RecognitionListener
    public final void onBufferReceived(byte[] bArr) {
    }

    @Override // android.speech.RecognitionListener
    public final void onEndOfSpeech() {
    }

    @Override // android.speech.RecognitionListener
    public final void onEvent(int i, Bundle bundle) {
    }

    @Override // android.speech.RecognitionListener
    public final void onPartialResults(Bundle bundle) {
    }

    @Override // android.speech.RecognitionListener
    public final void onReadyForSpeech(Bundle bundle) {
    }

    @Override // android.speech.RecognitionListener
    public final void onRmsChanged(float f) {
    }

    @Override // android.speech.RecognitionListener
    public final void onError(int i) {
        // An error reports "", so callback cannot tell an error apart from an empty result.
        // session.invoke() runs even when callback throws, so listening always ends.
        try { this.callback.invoke("");
        } finally { this.session.invoke(); }
    }

    @Override // android.speech.RecognitionListener
    public final void onResults(Bundle bundle) {
        ArrayList<String> stringArrayList;
        String str;
        // A missing bundle, a missing list, or a null pick from it all become "" rather than null.
        if (bundle != null && (stringArrayList = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)) != null) {
            str = kotlin.collections.CollectionsKt.firstOrNull(stringArrayList);
        } else {
            str = null;
        }
        if (str == null) {
            str = "";
        }
        // callback always runs before session.invoke(), on both the result path and the error path.
        // session.invoke() runs even when callback throws, so listening always ends.
        try { this.callback.invoke(str);
        } finally { this.session.invoke(); }
    }
}
