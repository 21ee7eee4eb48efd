/*
 * Decides whether one filter rule applies to a request. matches runs the cheap tests first
 * (third-party flag, request type, include and exclude domains) and only then the text pattern. It
 * turns the pattern into a regex on first use and caches it in matcher.
 */
package adblock;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class UrlRule {
    public final String pattern;          // null = matches by types/domains only
    public final Boolean thirdParty;      // null = no constraint
    /**
     * 0 accepts any type; otherwise the request's mask must share a bit with it, so 0x6 accepts
     * IMAGE (0x2) and rejects DOCUMENT (0x100).
     */
    public final int typeMask;
    /**
     * A null list imposes nothing. A non-null include list needs a source domain and at least one
     * matching entry, so an empty one rejects everything. A single exclude match rejects.
     */
    public final List includeDomains, excludeDomains;
    public final boolean important;
    /**
     * Built from pattern on the first pattern test and reused afterwards; it stays null for a rule
     * without a pattern.
     */
    public Regex matcher;


    public UrlRule(String pattern, Boolean thirdParty, int typeMask, List includeDomains, List excludeDomains, boolean important) {
        this.pattern = pattern;
        this.thirdParty = thirdParty;
        this.typeMask = typeMask;
        this.includeDomains = includeDomains;
        this.excludeDomains = excludeDomains;
        this.important = important;
    }



    public final boolean matches(String url, String sourceDomain, boolean thirdParty, RequestType type) {
        if (this.thirdParty != null && !this.thirdParty.equals(thirdParty)) return false;
        if (typeMask != 0 && (type.mask & typeMask) == 0) return false;
        // untyped pattern rules never match the top-level document
        if (typeMask == 0 && type == RequestType.DOCUMENT && pattern != null) return false;
        if (includeDomains != null) {
            if (sourceDomain == null || includeDomains.isEmpty()) return false;
            boolean ok = false;
            Iterator inc = includeDomains.iterator();
            while (inc.hasNext()) {
                String d = (String) inc.next();
                Object engine = FilterEngine.resourceTypes;
                if (AdBlockUtils.matchesDomainOrSuffix(sourceDomain, d)) {
                    ok = true;
                    break;
                }
            }
            if (!ok) return false;
        }
        if (excludeDomains != null && sourceDomain != null && !excludeDomains.isEmpty()) {
            Iterator exc = excludeDomains.iterator();
            while (exc.hasNext()) {
                String d = (String) exc.next();
                Object engine = FilterEngine.resourceTypes;
                if (AdBlockUtils.matchesDomainOrSuffix(sourceDomain, d)) return false;
            }
        }
        if (pattern == null) return true;
        if (matcher == null) {
            Object engine = FilterEngine.resourceTypes;
            // Translate the filter pattern into a regex: "||" anchors at a domain, "|" at the
            // start or end, "*" matches any run and "^" a separator or the end.
            StringBuilder re = new StringBuilder();
            String n = pattern;
            if (StringsKt.startsWith(n, "||", false)) {
                re.append("^[a-z][a-z0-9+.-]*://([^/?#]*\\.)?");
                n = n.substring(2);
            } else if (StringsKt.startsWith(n, "|", false)) {
                re.append('^');
                n = n.substring(1);
            }
            boolean endAnchor = StringsKt.endsWith(n, "|", false);
            if (endAnchor) n = StringsKt.dropLast(n, 1);
            int i = 0;
            int len = n.length();
            while (i < len) {
                char c = n.charAt(i);
                if (c == '*') {
                    re.append(".*");
                } else if (c == '^') {
                    re.append("(?:[^a-z0-9_.%-]|$)");
                } else {
                    // Every character that is not a letter or digit is escaped, so dots, question
                    // marks and the like match literally.
                    if (!Character.isLetterOrDigit(c)) re.append('\\');
                    re.append(c);
                }
                i++;
            }
            if (endAnchor) re.append('$');
            String regex = re.toString();
            Intrinsics.checkNotNullExpressionValue(regex, "toString(...)");
            matcher = new Regex(regex);
        }
        return matcher.toPattern().matcher(url).find();
    }
}
