package adblock;

import kotlin.text.Regex;

/** Tells what typed into the address field is an address rather than words to search for. */
public abstract class SearchHeuristics {
    /**
     * A host name with at least two labels, the last one starting with a letter (so "3.14" is
     * searched for), or an IPv4 address; then an optional port and an optional path, query or
     * fragment. Examples: "example.com", "news.example.co.uk/a?b", "192.168.1.1:8080".
     */
    public static final Regex hostPattern = new Regex(
            "(([\\p{L}\\p{N}_-]+\\.)+\\p{L}[\\p{L}\\p{N}-]*|\\d{1,3}(\\.\\d{1,3}){3})(:\\d{1,5})?([/?#].*)?");
}
