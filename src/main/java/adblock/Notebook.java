/*
 * Holds an immutable set of notes, reminders and a next counter, with data-class style copy,
 * equality, hashing and a JSON encoder. copy builds a new instance whose fields come from either
 * the arguments or an existing book, chosen per field by mask bits. toJson writes next, then the
 * notes as {at, text} objects and the reminders as {id, at, what} objects. A new empty book starts
 * with next at 1.
 */
package adblock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Notebook {
    public final List notes;
    public final int next;
    public final List<Reminder> reminders;

    // Bits of mask choose which values are taken from book instead of the arguments.
    public static Notebook copy(Notebook book, List list, List list2, int i, int mask) {
        if ((mask & 1) != 0) {
            list = book.notes;
        }
        if ((mask & 2) != 0) {
            list2 = book.reminders;
        }
        // Example: mask 5 (bits 1 and 4) keeps book's notes and next but takes list2 as the
        // reminders.
        int i2 = (mask & 4) != 0 ? book.next : i;
        // Forces a NullPointerException for a null book before the argument checks run.
        book.getClass();
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(list, "notes");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(list2, "reminders");
        return new Notebook(list, list2, i2);
    }

    /** The same as copy, under the name Kotlin gives its default-argument bridge. */
    public static Notebook copy$default(Notebook book, List list, List list2, int i, int mask) {
        return copy(book, list, list2, i, mask);
    }

    public final String toJson() {
        try {
            JSONObject put = new JSONObject().put("next", this.next);
            List list = this.notes;
            // The initial capacity is the list's size when it is a Collection, otherwise 10.
            ArrayList arrayList = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(list, 10));
            Iterator it = list.iterator();
            while (it.hasNext()) {
                // Every element must be a Note; anything else throws ClassCastException, which the
                // catch rethrows.
                Note note = (Note) it.next();
                arrayList.add(new JSONObject().put("at", note.at).put("text", note.text));
            }
            JSONObject put2 = put.put("notes", new JSONArray((Collection) arrayList));
            List list2 = this.reminders;
            ArrayList arrayList2 = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(list2, 10));
            Iterator it2 = list2.iterator();
            while (it2.hasNext()) {
                Reminder reminder2 = (Reminder) it2.next();
                arrayList2.add(new JSONObject().put("id", reminder2.reminderId).put("at", reminder2.atTime).put("what", reminder2.what));
            }
            String jSONObject = put2.put("reminders", new JSONArray((Collection) arrayList2)).toString();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(jSONObject, "toString(...)");
            return jSONObject;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Notebook)) {
            return false;
        }
        Notebook book = (Notebook) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.notes, book.notes) || !kotlin.jvm.internal.Intrinsics.areEqual(this.reminders, book.reminders) || this.next != book.next) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses the same three fields as equals: (notes hash × 31 + reminders hash) × 31 + next;
        // with hashes 1 and 2 and next 3 that gives (31 + 2) × 31 + 3 = 1026.
        return Integer.hashCode(this.next) + ((this.reminders.hashCode() + (this.notes.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        // The label reads "Book(", not the class name.
        StringBuilder sb = new StringBuilder("Book(notes=");
        sb.append(this.notes);
        sb.append(", reminders=");
        sb.append(this.reminders);
        sb.append(", next=");
        sb.append(this.next);
        sb.append(")");
        return sb.toString();
    }

    public Notebook() {
        this(kotlin.collections.EmptyList.INSTANCE, kotlin.collections.EmptyList.INSTANCE, 1);
    }

    public Notebook(List list, List list2, int i) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(list, "notes");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(list2, "reminders");
        this.notes = list;
        this.reminders = list2;
        this.next = i;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original Throwable propagates as is and the declared
        // return value is never produced.
        throw (T) thrown;
    }
}
