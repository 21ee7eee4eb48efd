package adblock;

import app.evvatro.vpn.CompanionService;
import app.evvatro.vpn.VaultActivity;
import app.evvatro.vpn.own.OwnEngine;

import com.wireguard.android.backend.Tunnel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Behaviour is picked by kind. Each case casts its argument to the type that case expects, so a
 * mismatched kind and input throws ClassCastException.
 */
public final class MappingFunction implements u.l_2 {
    public final int kind;

    public MappingFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object b(Object obj) {
        // Stays 1 unless case 19 finds no Seen entry with beforeTouch set.
        int touched = 1;
        switch (this.kind) {
            case 0:
                Object[] hexArgs = new Object[1];
                hexArgs[0] = (Byte) obj;
                // Two lowercase hex digits per byte. Formatter treats a negative Byte as unsigned,
                // so (byte) -1 gives "ff" and 10 gives "0a".
                return String.format("%02x", Arrays.copyOf(hexArgs, 1));
            case 1:
                Tunnel.State state = (Tunnel.State) obj;
                v.c_2.e(state, "it");
                return l.h_2.a;
            case 2:
                l.f_2 triple = (l.f_2) obj;
                v.c_2.e(triple, "it");
                return triple.a;
            case 3:
                l.f_2 tripleItem = (l.f_2) obj;
                v.c_2.e(tripleItem, "it");
                return tripleItem.b;
            case 4:
                Notebook notebook = (Notebook) obj;
                boolean running = CompanionService.running;
                v.c_2.e(notebook, "it");
                // The reminder ids are collected separately and returned alongside the copy, in
                // the list's iteration order.
                Notebook copy = Notebook.copy$default(notebook, null, m.p_2.a, 0, 5);
                Iterable reminders = notebook.reminders;
                ArrayList ids = new ArrayList(m.i_2.H(reminders));
                Iterator reminderIterator = reminders.iterator();
                while (reminderIterator.hasNext()) {
                    Reminder2 reminder = (Reminder2) reminderIterator.next();
                    ids.add(Integer.valueOf(reminder.reminderId));
                }
                return new l.b_2(copy, ids);
            case 5:
                FileItem fileItem = (FileItem) obj;
                v.c_2.e(fileItem, "it");
                // Negated so that an ascending sort on this key puts the largest files first.
                return -fileItem.bytes;
            case 6:
                FileItem namedFile = (FileItem) obj;
                v.c_2.e(namedFile, "it");
                String name = namedFile.name;
                Locale locale = Locale.ROOT;
                // Locale.ROOT keeps the lowercase key the same on every device locale, for example
                // with a Turkish default.
                String lowerName = name.toLowerCase(locale);
                v.c_2.d(lowerName, "toLowerCase(...)");
                return lowerName;
            case 7:
                l.b_2 pair = (l.b_2) obj;
                v.c_2.e(pair, "it");
                return pair.a + ":" + pair.b;
            case 8:
                Finding finding = (Finding) obj;
                v.c_2.e(finding, "it");
                // Boolean orders false before true, so findings whose known is set sort ahead of
                // those without.
                return Boolean.valueOf(finding.known == null);
            case 9:
                Finding sizedFinding = (Finding) obj;
                v.c_2.e(sizedFinding, "it");
                // Negated so that an ascending sort puts findings with the most reasons first.
                return Integer.valueOf(-sizedFinding.why.size());
            case 10:
                Finding appFinding = (Finding) obj;
                v.c_2.e(appFinding, "it");
                String appName = appFinding.app.app;
                Locale rootLocale = Locale.ROOT;
                String lowerApp = appName.toLowerCase(rootLocale);
                v.c_2.d(lowerApp, "toLowerCase(...)");
                return lowerApp;
            case 11:
                Object[] upperArgs = new Object[1];
                upperArgs[0] = (Byte) obj;
                // Same as case 0 but with uppercase digits: (byte) -1 gives "FF".
                return String.format("%02X", Arrays.copyOf(upperArgs, 1));
            case 12:
                Object[] lowerArgs = new Object[1];
                lowerArgs[0] = (Byte) obj;
                return String.format("%02x", Arrays.copyOf(lowerArgs, 1));
            case 13:
                String text = (String) obj;
                v.c_2.e(text, "it");
                return "\"" + text + "\"";
            case 14:
                VaultItem siteItem = (VaultItem) obj;
                int siteFlags = VaultActivity.DEFAULT_FLAGS;
                v.c_2.e(siteItem, "it");
                return siteItem.site;
            case 15:
                VaultItem userItem = (VaultItem) obj;
                int userFlags = VaultActivity.DEFAULT_FLAGS;
                v.c_2.e(userItem, "it");
                return userItem.user;
            case 16:
                String raw = (String) obj;
                v.c_2.e(raw, "it");
                String trimmed = z.f_2.o0(raw).toString().toLowerCase(Locale.ROOT);
                v.c_2.d(trimmed, "toLowerCase(...)");
                return trimmed;
            case 17:
                String candidate = (String) obj;
                v.c_2.e(candidate, "it");
                return Blocklist.pattern.b(candidate);
            case 18:
                Map.Entry entry = (Map.Entry) obj;
                v.c_2.e(entry, "<destruct>");
                String page = (String) entry.getKey();
                Iterable seenList = (List) entry.getValue();
                // LinkedHashMap keeps trackers in first-seen order, and each group keeps its Seen
                // entries in list order, before the sort below.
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
                // Groups are sorted by SortComparator(9), and each one becomes one line through
                // kind 19.
                return page + ", told no by Global Privacy Control, still asked this browser to load:\n" + m.g_2.N(m.g_2.T(byTracker.entrySet(), new SortComparator(9)), "\n", null, null, new MappingFunction(19), 30);
            case 19:
                Map.Entry trackerEntry = (Map.Entry) obj;
                v.c_2.e(trackerEntry, "<destruct>");
                String trackerName = (String) trackerEntry.getKey();
                List seenItems = (List) trackerEntry.getValue();
                ArrayList times = new ArrayList(m.i_2.H(seenItems));
                Iterator timeIterator = seenItems.iterator();
                while (timeIterator.hasNext()) {
                    times.add(z.f_2.m0(((Seen) timeIterator.next()).at, 10));
                }
                // Produces the comma-separated list of times shown inside the parentheses.
                String joined = m.g_2.N(m.g_2.S(m.g_2.I(times)), ", ", null, null, null, 62);
                String suffix = "";
                // An empty list gets no suffix. Otherwise the suffix is added when at least one
                // Seen entry has beforeTouch set.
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
                return "  " + trackerName + " (" + joined + suffix + ")";
            default:
                ((Integer) obj).getClass();
                l.e_2 shared = OwnEngine.shared;
                return l.h_2.a;
        }
    }
}
