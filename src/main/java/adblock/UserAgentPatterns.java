package adblock;

public abstract class UserAgentPatterns {
    /**
     * Matches the whole "(Linux; Android ...)" parenthetical up to the first closing bracket.
     */
    public static final v.i_2 linuxAgentPattern = new v.i_2("\\(Linux; Android [^)]*\\)");
    /**
     * Group 1 is the major version only.
     */
    public static final v.i_2 chromeVersionPattern = new v.i_2("Chrome/(\\d+)[.\\d]*");
}
