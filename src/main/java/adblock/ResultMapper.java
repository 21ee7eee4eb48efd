package adblock;

import app.evvatro.vpn.CompanionService;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ResultMapper implements Function1 {
    public final Prompt source;
    public final long timeoutMillis;

    public ResultMapper(Prompt source, long timeoutMillis) {
        this.source = source;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * The argument must be a Notebook and the source a Remember; otherwise a cast fails. The new
     * entry is added after the existing notes.
     */
    @Override
    public final Object invoke(Object it) {
        Notebook notebook = (Notebook) it;
        boolean running = CompanionService.running;
        Intrinsics.checkNotNullParameter(notebook, "it");
        String text = kotlin.text.StringsKt.take(((Remember) this.source).text, 600);
        long timeoutMillis = this.timeoutMillis;
        Note repairer = new Note(timeoutMillis, text);

        List repairers = kotlin.collections.CollectionsKt.takeLast(kotlin.collections.CollectionsKt.plus(notebook.notes, repairer), 500);
        Notebook notebook2 = Notebook.copy(notebook, repairers, null, 0, 6);

        // Returns the updated notebook paired with Unit.
        return new util.Pair(notebook2, kotlin.Unit.INSTANCE);
    }
}
