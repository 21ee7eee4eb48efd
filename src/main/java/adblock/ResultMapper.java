/*
 * Appends one note to a notebook. The note has time at and the first 600 characters of the
 * source's text, the list keeps only the newest 500 notes, and the result pairs the new notebook
 * with Unit. The source must be a Remember, or the cast fails.
 */
package adblock;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ResultMapper implements Function1 {
    public final Prompt source;
    public final long at;

    public ResultMapper(Prompt source, long at) {
        this.source = source;
        this.at = at;
    }

    @Override
    public final Object invoke(Object it) {
        Notebook notebook = (Notebook) it;
        Intrinsics.checkNotNullParameter(notebook, "it");
        String text = kotlin.text.StringsKt.take(((Remember) this.source).text, 600);
        Note note = new Note(this.at, text);

        List notes = kotlin.collections.CollectionsKt.takeLast(kotlin.collections.CollectionsKt.plus(notebook.notes, note), 500);
        Notebook notebook2 = Notebook.copy(notebook, notes, null, 0, 6);

        return new util.Pair(notebook2, kotlin.Unit.INSTANCE);
    }
}
