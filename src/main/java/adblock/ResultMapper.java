package adblock;

import app.evvatro.vpn.CompanionService;

import java.util.List;

import functions.Function1;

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
        runtime.Intrinsics.checkNotNullParameter(notebook, "it");
        String text = strings.StringsKt.m0(((Remember) this.source).text, 600);
        long timeoutMillis = this.timeoutMillis;
        ConcurrentToken repairer = new ConcurrentToken(timeoutMillis, text);

        List repairers = collections.CollectionsKt.V(500, collections.CollectionsKt.plus(notebook.notes, repairer));
        Notebook notebook2 = Notebook.copy(notebook, repairers, null, 0, 6);

        // Returns the updated notebook paired with Unit.
        return new util.Pair(notebook2, util.Unit.INSTANCE);
    }
}
