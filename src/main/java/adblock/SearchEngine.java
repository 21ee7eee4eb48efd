package adblock;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * The search engines the address field can send words to. key is what the "shield" preferences
 * keep under "search"; queryPrefix is followed by the URL-encoded words, and NONE has none, so
 * only addresses are opened.
 */
public enum SearchEngine {
    DUCKDUCKGO("duckduckgo", "DuckDuckGo", "https://duckduckgo.com/?q="),
    STARTPAGE("startpage", "Startpage", "https://www.startpage.com/do/search?q="),
    BRAVE("brave", "Brave Search", "https://search.brave.com/search?q="),
    MOJEEK("mojeek", "Mojeek", "https://www.mojeek.com/search?q="),
    NONE("none", "None", null);

    public final String key;
    public final String label;
    public final String queryPrefix;

    /** The engines in declaration order, as the chooser lists them. */
    public static final EnumEntries<SearchEngine> entries = EnumEntriesKt.enumEntries(values());

    SearchEngine(String key, String label, String queryPrefix) {
        this.key = key;
        this.label = label;
        this.queryPrefix = queryPrefix;
    }
}
