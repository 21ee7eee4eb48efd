/*
 * Runs one job for a ShieldActivity, chosen by mode, and returns either Unit or a newly built
 * object. Mode 0 refreshes the speak button. Mode 1 loads the tracker blocklist from the app
 * assets. Mode 2 creates a SpeechController. Mode 3 restarts voice on talk if the activity is
 * still listening and not finishing. Any other mode posts a mode-2 ShieldTask to the UI thread.
 * Checked exceptions, such as an IOException from reading the asset, are rethrown unchecked
 * through sneakyThrow.
 */
package adblock;

import app.evvatro.vpn.ShieldActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class ShieldCallback implements Function0 {
    public final int mode;
    public final ShieldActivity activity;

    public ShieldCallback(ShieldActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        try {
            Unit unit = Unit.INSTANCE;
            ShieldActivity shieldActivity = this.activity;
            switch (mode) {
                case 0:
                    {
                        shieldActivity.updateSpeakButton();
                        return unit;
                    }
                case 1:
                    {
                        InputStream stream = shieldActivity.getAssets().open("shield/trackers.txt");
                        Intrinsics.checkNotNullExpressionValue(stream, "open(...)");
                        Charset charset = Charsets.UTF_8;
                        InputStreamReader reader = new InputStreamReader(stream, charset);
                        // Reads the whole asset as UTF-8 text through an 8 KB buffer.
                        BufferedReader bufferedReader = new BufferedReader(reader, 8192);
                        String text;
                        try {
                            text = TextStreamsKt.readText(bufferedReader);
                        } catch (Throwable failure) {
                            try {
                                throw failure;
                            } finally {
                                // The reader is closed on both paths. On failure the original
                                // throwable is passed to closeFinally, so an error while closing
                                // is attached to it rather than replacing it.
                                CloseableKt.closeFinally(bufferedReader, failure);
                            }
                        }
                        CloseableKt.closeFinally(bufferedReader, null);
                        // Each line is passed through the mode-16 MappingFunction and then the
                        // mode-17 filter, and the lines that pass become the host set.
                        Sequence lines = StringsKt.lineSequence(text);
                        MappingFunction mapper = new MappingFunction(16);
                        Sequence mapped = SequencesKt.map(lines, mapper);
                        MappingFunction filter = new MappingFunction(17);
                        Sequence filtered = SequencesKt.filter(mapped, filter);
                        Iterator iterator = filtered.iterator();
                        Set hosts;
                        // Works like Kotlin's toSet. No items give the empty set and one item
                        // gives a one-element set. More items go into a LinkedHashSet, which drops
                        // duplicates and keeps first-seen order.
                        if (!iterator.hasNext()) {
                            hosts = SetsKt.emptySet();
                        } else {
                            Object first = iterator.next();
                            if (!iterator.hasNext()) {
                                hosts = SetsKt.setOf(first);
                            } else {
                                LinkedHashSet set = new LinkedHashSet<>();
                                set.add(first);
                                while (iterator.hasNext()) {
                                    set.add(iterator.next());
                                }
                                hosts = set;
                            }
                        }
                        return new Blocklist(hosts);
                    }
                case 2:
                    {
                        return new SpeechController(shieldActivity);
                    }
                case 3:
                    // listening is checked when this runs, so stopping or finishing between
                    // scheduling and running makes this mode do nothing.
                    if (shieldActivity.listening && !shieldActivity.isFinishing()) {
                        shieldActivity.startVoiceOnTalk();
                    }
                    return unit;
                default:
                    {
                        // ShieldTask in mode 2 runs on the UI thread, whichever thread invokes
                        // this callback.
                        shieldActivity.runOnUiThread(new ShieldTask(shieldActivity, 2));
                        return unit;
                    }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
