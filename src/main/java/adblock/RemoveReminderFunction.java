/*
 * Applied to a Notebook, this leaves the notebook untouched when no reminder has the id and
 * returns it paired with null. Otherwise it builds a new reminder list and returns a copy of the
 * notebook with that list.
 */
package adblock;

import java.util.ArrayList;
import java.util.Iterator;

import util.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class RemoveReminderFunction implements Function1 {
	public final int id;

	public RemoveReminderFunction(final int id) {
		this.id = id;
	}

	// removes the first reminder with the given id and returns it with the updated notebook
	@Override
	public final Object invoke(final Object o) {
		final Notebook notebook = (Notebook) o;
		Intrinsics.checkNotNullParameter(notebook, "it");
		final Iterable reminders = notebook.reminders;
		final Iterator iterator = reminders.iterator();
		Object next;
		while (true) {
			if (iterator.hasNext()) {
				final Object next2 = iterator.next();
				if (((Reminder) next2).reminderId != this.id) {
					continue;
				}
				next = next2;
				break;
			}
			next = null;
			break;
		}
		final Reminder reminder2 = (Reminder) next;
		if (reminder2 == null) {
			return new Pair(notebook, null);
		}
		// The new list is sized from the current reminders, and the source list is only read.
		final ArrayList collection = new ArrayList(CollectionsKt.collectionSizeOrDefault(reminders, 10));
		boolean removed = false;
		for (final Object reminder3 : reminders) {
			boolean keep = true;
			// Removal matches by equals and drops only the first equal item, so a later duplicate
			// stays in the list.
			if (!removed && Intrinsics.areEqual(reminder3, reminder2)) {
				removed = true;
				keep = false;
			}
			if (keep) {
				collection.add(reminder3);
			}
		}
		// The returned Pair holds the copied notebook and the removed reminder.
		return new Pair(Notebook.copy(notebook, null, collection, 0, 5), reminder2);
	}
}
