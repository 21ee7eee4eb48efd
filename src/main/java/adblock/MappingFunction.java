/*
 * One Function1 class serves many small mappers, chosen by the kind fixed at construction: hex
 * formatting of a byte, field getters and sort keys for files, findings and vault items, string
 * normalising, and text building for tracker reports. Each case casts its argument to the type it
 * expects, and most reject null through checkNotNullParameter before using it. Kinds 18 and 19
 * work as a pair: 18 groups a page's Seen records by tracker and formats each group through a
 * fresh MappingFunction(19).
 */
package adblock;

import app.evvatro.vpn.CompanionService;
import app.evvatro.vpn.VaultActivity;

import com.wireguard.android.backend.Tunnel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MappingFunction implements kotlin.jvm.functions.Function1 {
    public final int kind;

    public MappingFunction(int kind) {
        this.kind = kind;
    }

    /** invoke, for callers that use this as an int consumer (OwnEngineService's state listener). */
    public final void accept(Object obj) {
        invoke(obj);
    }

    @Override
    public final Object invoke(Object obj) {
        // Stays 1 unless kind 19 scans every Seen record without finding one marked beforeTouch.
        int touched = 1;
        switch (this.kind) {
            case 0:
                Object[] hexArgs = new Object[1];
                hexArgs[0] = (Byte) obj;
                // Kinds 0 and 12 give two lowercase hex digits, and Formatter treats a negative
                // Byte as unsigned, so (byte) -1 becomes "ff" and 10 becomes "0a".
                return String.format("%02x", Arrays.copyOf(hexArgs, 1));
            case 1:
                Tunnel.State state = (Tunnel.State) obj;
                // The tunnel state is only null-checked, and the result is always Unit.
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(state, "it");
                return kotlin.Unit.INSTANCE;
            case 2:
                util.Triple triple = (util.Triple) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(triple, "it");
                return triple.first;
            case 3:
                util.Triple tripleItem = (util.Triple) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(tripleItem, "it");
                return tripleItem.second;
            case 4:
                Notebook notebook = (Notebook) obj;
                boolean running = CompanionService.running;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(notebook, "it");
                // Pairs a copy of the notebook, built by copy$default with an empty list, with the
                // reminderId of each original reminder in iteration order.
                Notebook copy = Notebook.copy$default(notebook, null, kotlin.collections.CollectionsKt.emptyList(), 0, 5);
                Iterable reminders = notebook.reminders;
                ArrayList ids = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(reminders, 10));
                Iterator reminderIterator = reminders.iterator();
                while (reminderIterator.hasNext()) {
                    Reminder reminder = (Reminder) reminderIterator.next();
                    ids.add(Integer.valueOf(reminder.reminderId));
                }
                return new kotlin.Pair(copy, ids);
            case 5:
                FileItem fileItem = (FileItem) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(fileItem, "it");
                // Negated size as a sort key, so ascending order lists large files first: 500
                // bytes gives -500, which sorts before 20 bytes at -20.
                return -fileItem.bytes;
            case 6:
                FileItem namedFile = (FileItem) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(namedFile, "it");
                String name = namedFile.name;
                Locale locale = Locale.ROOT;
                // Locale.ROOT keeps the lowercase form independent of the device language, so name
                // ordering is the same everywhere.
                String lowerName = name.toLowerCase(locale);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(lowerName, "toLowerCase(...)");
                return lowerName;
            case 7:
                kotlin.Pair pair = (kotlin.Pair) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pair, "it");
                return pair.getFirst() + ":" + pair.getSecond();
            case 8:
                Finding finding = (Finding) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(finding, "it");
                // TRUE when known is null, and since false sorts before true, findings with a
                // known value come first in an ascending sort.
                return Boolean.valueOf(finding.known == null);
            case 9:
                Finding sizedFinding = (Finding) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sizedFinding, "it");
                // Negated count of why entries, so findings with more reasons sort ahead: 3
                // reasons gives -3, which comes before 1 reason at -1.
                return Integer.valueOf(-sizedFinding.why.size());
            case 10:
                Finding appFinding = (Finding) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(appFinding, "it");
                String appName = appFinding.app.label;
                Locale rootLocale = Locale.ROOT;
                String lowerApp = appName.toLowerCase(rootLocale);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(lowerApp, "toLowerCase(...)");
                return lowerApp;
            case 11:
                Object[] upperArgs = new Object[1];
                upperArgs[0] = (Byte) obj;
                return String.format("%02X", Arrays.copyOf(upperArgs, 1));
            case 12:
                Object[] lowerArgs = new Object[1];
                lowerArgs[0] = (Byte) obj;
                return String.format("%02x", Arrays.copyOf(lowerArgs, 1));
            case 13:
                String text = (String) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "it");
                // Wraps the text in double quotes as it is, so abc becomes "abc".
                return "\"" + text + "\"";
            case 14:
                VaultItem siteItem = (VaultItem) obj;
                int siteFlags = VaultActivity.DEFAULT_FLAGS;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(siteItem, "it");
                return siteItem.site;
            case 15:
                VaultItem userItem = (VaultItem) obj;
                int userFlags = VaultActivity.DEFAULT_FLAGS;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(userItem, "it");
                return userItem.user;
            case 16:
                String raw = (String) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(raw, "it");
                // Trims surrounding whitespace before lowercasing, so " AbC " becomes "abc".
                String trimmed = kotlin.text.StringsKt.trim(raw).toString().toLowerCase(Locale.ROOT);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(trimmed, "toLowerCase(...)");
                return trimmed;
            case 17:
                String candidate = (String) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(candidate, "it");
                // Kotlin Regex.matches needs the whole string to match Blocklist.domain, not just
                // a part of it.
                return Blocklist.domain.matches(candidate);
            case 18:
                Map.Entry entry = (Map.Entry) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(entry, "<destruct>");
                String page = (String) entry.getKey();
                Iterable seenList = (List) entry.getValue();
                // LinkedHashMap keeps trackers in the order they first appear in the page's list,
                // and that is the order the comparator then sorts.
                LinkedHashMap byTracker = new LinkedHashMap();
                Iterator seenIterator = seenList.iterator();
                while (seenIterator.hasNext()) {
                    Object next = seenIterator.next();
                    String tracker = ((Seen) next).tracker;
                    List group = (List) byTracker.get(tracker);
                    if (group == null) {
                        group = new ArrayList();
                        byTracker.put(tracker, group);
                    }
                    group.add(next);
                }
                // Groups are ordered by SortComparator(9), and each is rendered by kind 19 on its
                // own line; a limit of -1 means no group is cut off with "...".
                return page + ", told no by Global Privacy Control, still asked this browser to load:\n" + kotlin.collections.CollectionsKt.joinToString(kotlin.collections.CollectionsKt.sortedWith(byTracker.entrySet(), new SortComparator(9)), "\n", "", "", -1, "...", new MappingFunction(19));
            case 19:
                Map.Entry trackerEntry = (Map.Entry) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(trackerEntry, "<destruct>");
                String trackerName = (String) trackerEntry.getKey();
                List seenItems = (List) trackerEntry.getValue();
                ArrayList times = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(seenItems, 10));
                Iterator timeIterator = seenItems.iterator();
                while (timeIterator.hasNext()) {
                    // Only the first ten characters of each at value are kept, then duplicates are
                    // dropped and the rest sorted, so several records sharing that prefix show
                    // once.
                    times.add(kotlin.text.StringsKt.take(((Seen) timeIterator.next()).at, 10));
                }
                String joined = kotlin.collections.CollectionsKt.joinToString(kotlin.collections.CollectionsKt.sorted(kotlin.collections.CollectionsKt.distinct(times)), ", ", "", "", -1, "...", null);
                String suffix = "";
                // With an empty list the scan is skipped and no suffix is added. Otherwise the
                // loop breaks on the first beforeTouch record, leaving touched at 1, or sets it to
                // 0 when none is found.
                if (!seenItems.isEmpty()) {
                    Iterator touchIterator = seenItems.iterator();
                    while (true) {
                        if (!touchIterator.hasNext()) {
                            touched = 0;
                            break;
                        }
                        if (((Seen) touchIterator.next()).beforeTouch) {
                            break;
                        }
                    }
                    if (touched != 0) {
                        suffix = ", before any touch on the page";
                    }
                }
                // Gives a two-space indented line such as "  name (a, b, before any touch on the
                // page)".
                return "  " + trackerName + " (" + joined + suffix + ")";
            default:
                ((Integer) obj).getClass();
                return kotlin.Unit.INSTANCE;
        }
    }
}
