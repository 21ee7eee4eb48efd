package adblock;

import kotlin.text.Regex;

public abstract class UserAgentPatterns {
    /**
     * Matches the whole "(Linux; Android ...)" parenthetical up to the first closing bracket.
     */
    public static final Regex linuxAgentPattern = new Regex("\\(Linux; Android [^)]*\\)");
    /**
     * Group 1 is the major version only.
     */
    public static final Regex chromeVersionPattern = new Regex("Chrome/(\\d+)[.\\d]*");

    /** The same two patterns under the names ShieldActivity reads. */
    public static final Regex androidPlatform = linuxAgentPattern;
    public static final Regex chromeVersion = chromeVersionPattern;
}
