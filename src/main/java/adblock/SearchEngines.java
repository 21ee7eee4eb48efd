/*
 * Resolves a stored key to a SearchEngine, falling back to DuckDuckGo.
 */
package adblock;

import java.util.Iterator;

import kotlin.enums.EnumEntries;

public abstract class SearchEngines {
    public static final SearchEngine DEFAULT = SearchEngine.DUCKDUCKGO;

    /**
     * Scans SearchEngine.entries in declaration order and returns the first entry whose key equals
     * the argument. An unknown or null key yields DEFAULT; for example, fromKey("nope") returns
     * DUCKDUCKGO.
     */
    public static SearchEngine fromKey(String key) {
        SearchEngine searchEngine;
        EnumEntries enumEntries = SearchEngine.entries;
        Iterator entryIterator = enumEntries.iterator();
        while (true) {
            if (!entryIterator.hasNext()) {
                searchEngine = null;
                break;
            }
            searchEngine = (SearchEngine) entryIterator.next();
            if (searchEngine.key.equals(key)) {
                break;
            }
        }
        SearchEngine searchEngine2 = searchEngine;
        return searchEngine2 == null ? DEFAULT : searchEngine2;
    }

    /** DEFAULT and fromKey under the names ShieldActivity and the chooser call. */
    public static final SearchEngine standard = DEFAULT;

    /**
     * forKey and parse are plain aliases of fromKey.
     */
    public static SearchEngine forKey(String key) {
        return fromKey(key);
    }

    public static SearchEngine parse(String key) {
        return fromKey(key);
    }
}
