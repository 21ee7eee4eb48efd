package adblock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * A stored field of counted days: "day:count" pairs joined by semicolons,
 * the day written as yyyy-MM-dd.
 */
public abstract class TimedSiteList {
    /** The only key a stored pair may have: a day as yyyy-MM-dd. */
    public static final Regex DATE_PATTERN = new Regex("^\\d{4}-\\d{2}-\\d{2}$");

    /**
     * One more count under {@code day}, written back into the field: the pairs
     * sorted, at most 90 of them kept.
     */
    public static String recordVisit(String field, String day) {
        // Parsing first means malformed and duplicate pairs are dropped on every write.
        var pairs = parseEntries(field);

        // a day not in the field yet starts from 0
        Long earlier = null;
        kotlin.Pair firstMatch = null;

        for (var entry : pairs) {
            if (Intrinsics.areEqual(entry.getFirst(), day)) {
                firstMatch = entry;
                break;
            }
        }

        if (firstMatch != null) {
            earlier = (Long) firstMatch.getSecond();
        }

        // A day stored with 3 becomes 4; a day not yet present gets 1.
        long total = (earlier != null ? earlier : 0L) + 1;
        var updated = CollectionsKt.listOf(new kotlin.Pair<>(day, total));
        var rest = new ArrayList();

        for (kotlin.Pair entry2 : pairs) {
            if (!Intrinsics.areEqual(entry2.getFirst(), day)) {
                rest.add(entry2);
            }
        }

        // Sorting comes before the cut to 90, so the comparator decides which pairs are dropped.
        return CollectionsKt.joinToString(
                CollectionsKt.take(CollectionsKt.sortedWith(CollectionsKt.plus(updated, rest),
                        new SortComparator(2)), 90), ";",
                "", "", -1, "...", new MappingFunction(7));
    }


    /** The pairs of a stored field that parse, with a positive count; the first of a day wins. */
    public static List<kotlin.Pair<String, Long>> parseEntries(String value) {
        // A null field reads as empty and gives no pairs.
        var input = StringsKt.split((value != null ? value : ""), new char[]{';'}, false, 0);
        var result = new ArrayList<kotlin.Pair<String, Long>>();

        for (String part : input) {
            kotlin.Pair<String, Long> parsed = null;

            // A part with no ':' gives a null count and is dropped, as are counts of 0 or below.
            String head = StringsKt.substringBefore(part, ':', part);
            Long number = StringsKt.toLongOrNull(StringsKt.substringAfter(part, ':', ""));

            if (DATE_PATTERN.matches(head) && number != null && number > 0) {
                parsed = new kotlin.Pair<>(head, number);
            }
            if (parsed != null) {
                result.add(parsed);
            }
        }

        // Duplicates are removed in field order, before sorting, so the first pair of a day wins.
        var seen = new HashSet<String>();
        var unique = new ArrayList<kotlin.Pair<String, Long>>();

        for (kotlin.Pair<String, Long> pair : result) {
            kotlin.Pair<String, Long> entry = pair;
            if (seen.add(pair.getFirst())) {
                unique.add(entry);
            }
        }

        return CollectionsKt.sortedWith(unique, new SortComparator(3));
    }

}
