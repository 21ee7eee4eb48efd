/*
 * Runs one of two fire-and-forget tasks, chosen by kind: synthesize and play a short chime, or
 * delete the WebView profile named oc-home. Any error in either is caught and dropped.
 */
package adblock;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import kotlin.jvm.internal.Intrinsics;

public final class FeedbackTask implements Runnable {
    public final int kind;

    public FeedbackTask(int i) {
        this.kind = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                try {
                    // Two-tone chime as mono 16-bit PCM at 22050 Hz
                    int i = 22050;
                    // 28665 samples at 22050 Hz is 1.3 s of sound.
                    short[] sArr = new short[28665];
                    for (int i2 = 0; i2 < 28665; i2++) {
                        double d = (double) i2 / i;
                        // The envelope stays at 1 until the last 50 ms, then falls linearly to 0
                        // at 1.3 s; at t = 1.275 s it is 0.5. The 880 Hz tone starts 0.16 s later
                        // and is mixed at 0.85 weight with the 587.33 Hz tone. The sum is scaled
                        // to 0.17 of full scale and clamped to ±10922.
                        double min = Math.min(1.0d, (1.3d - d) / 0.05d);
                        double tone = AppUtils.bellTone(d, 587.33d);
                        sArr[i2] = (short) kotlin.ranges.RangesKt.coerceIn((int) ((AppUtils.bellTone(d - 0.16d, 880.0d) * 0.85d + tone) * 0.17d * min * Short.MAX_VALUE), -10922, 10922);
                    }
                    // Static mode needs the whole clip in the buffer: 57330 bytes is 28665 samples
                    // × 2 bytes.
                    AudioTrack build = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(22050).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()).setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(57330).build();
                    Intrinsics.checkNotNullExpressionValue(build, "build(...)");
                    build.write(sArr, 0, 28665);
                    build.play();
                    // Sleeping 1.5 s lets the 1.3 s clip finish before release, and blocks the
                    // calling thread meanwhile.
                    Thread.sleep(1500L);
                    build.release();
                    return;
                } catch (Throwable unused) {
                    return;
                }
            default:
                try {
                    androidx.webkit.ProfileStore.getInstance().deleteProfile("oc-home");
                    return;
                } catch (Throwable unused2) {
                    return;
                }
        }
    }
}
