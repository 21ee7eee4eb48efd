/*
 * Provides a Comparator for each of the app's sorted lists, chosen by mode. Each mode casts its
 * arguments to the element type of its list. Modes 0, 1, 6, 7 and the default sort ascending,
 * while modes 2, 3, 4, 5 and 8 swap the arguments to sort descending. Elements of the wrong type
 * throw ClassCastException.
 */
package adblock;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

/** Sort orders for the app's lists, by {@code mode}. */
public final class SortComparator implements Comparator
{

	/** Which body this is. */
	private final int mode;

	public SortComparator(final int theMode)
	{
		mode = theMode;
	}

	@Override
	public int compare(Object value1, Object value2)
	{
		switch (mode) {
			case 0: {
				return kotlin.comparisons.ComparisonsKt.compareValues(((Reminder) value1).at, ((Reminder) value2).at);
			}
			case 1: {
				// Case-insensitive by the pair's second value.
				Locale locale = Locale.ROOT;
				// Locale.ROOT keeps lowercasing independent of the device language, so the order
				// does not shift with the user's locale.
				String k1 = ((String) ((kotlin.Pair) value1).getSecond()).toLowerCase(locale);
				String k2 = ((String) ((kotlin.Pair) value2).getSecond()).toLowerCase(locale);
				return kotlin.comparisons.ComparisonsKt.compareValues(k1, k2);
			}
			case 2: {
				// Descending by the pair's first value.
				return kotlin.comparisons.ComparisonsKt.compareValues((String) ((kotlin.Pair) value2).getFirst(), (String) ((kotlin.Pair) value1).getFirst());
			}
			case 3: {
				return kotlin.comparisons.ComparisonsKt.compareValues((String) ((kotlin.Pair) value2).getFirst(), (String) ((kotlin.Pair) value1).getFirst());
			}
			case 4: {
				// Newest-first by beforeTouch: of values 5 and 9, 9 sorts first.
				return kotlin.comparisons.ComparisonsKt.compareValues(((Seen) value2).beforeTouch, ((Seen) value1).beforeTouch);
			}
			case 5: {
				return kotlin.comparisons.ComparisonsKt.compareValues(((LogEntry) value2).at, ((LogEntry) value1).at);
			}
			case 6: {
				// Case-insensitive by label.
				String k1 = ((App) value1).label;
				Locale locale = Locale.ROOT;
				String lower1 = k1.toLowerCase(locale);
				String k2 = ((App) value2).label.toLowerCase(locale);
				return kotlin.comparisons.ComparisonsKt.compareValues(lower1, k2);
			}
			case 7: {
				return kotlin.comparisons.ComparisonsKt.compareValues((Long) ((kotlin.Pair) value1).getFirst(), (Long) ((kotlin.Pair) value2).getFirst());
			}
			case 8: {
				//
				// Groups with the latest entry first; an empty group throws.
				//
				Iterator iterator = ((Iterable) ((Map.Entry) value2).getValue()).iterator();
				if (!iterator.hasNext()) {
					throw new NoSuchElementException();
				}
				Comparable latest2 = ((Seen) iterator.next()).at;
				while (iterator.hasNext()) {
					Comparable next = ((Seen) iterator.next()).at;
					if (latest2.compareTo(next) < 0) {
						latest2 = next;
					}
				}

				Iterator iterator1 = ((Iterable) ((Map.Entry) value1).getValue()).iterator();
				if (!iterator1.hasNext()) {
					throw new NoSuchElementException();
				}
				Comparable latest1 = ((Seen) iterator1.next()).at;
				while (iterator1.hasNext()) {
					Comparable next = ((Seen) iterator1.next()).at;
					if (latest1.compareTo(next) < 0) {
						latest1 = next;
					}
				}

				return kotlin.comparisons.ComparisonsKt.compareValues(latest2, latest1);
			}
			default: {
				// Ascending by map key in String natural order, which is case-sensitive, so "B"
				// sorts before "a".
				return kotlin.comparisons.ComparisonsKt.compareValues((String) ((Map.Entry) value1).getKey(), (String) ((Map.Entry) value2).getKey());
			}
		}
	}
}
