package adblock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The filter lists as AdBlockUtils.buildRuleSet reads them (Adblock Plus / uBlock syntax): network
 * rules bucketed by host, by URL token and the rest (block and allow sides), the page-level
 * exceptions, and the element-hiding selectors. matches decides one request.
 */
public final class FilterEngine {
    /** The app's own site: its requests are never blocked (AdBlockUtils.matchesAnyExclusion). */
    public static final List<String> ownHosts = Collections.unmodifiableList(Arrays.asList("portal.example"));

    /**
     * The resource-type options and their RequestType bits. The browser tells a request's type only
     * by its Accept header (image, stylesheet, html), so scripts, xhr, media, fonts and the rest all
     * arrive as OTHER, whose mask covers their bits.
     */
    public static final Map<String, Integer> resourceTypes;

    static {
        LinkedHashMap<String, Integer> types = new LinkedHashMap<>();
        types.put("other", 0x1);
        types.put("ping", 0x1);
        types.put("websocket", 0x1);
        types.put("object", 0x1);
        types.put("image", 0x2);
        types.put("stylesheet", 0x4);
        types.put("css", 0x4);
        types.put("subdocument", 0x8);
        types.put("frame", 0x8);
        types.put("script", 0x10);
        types.put("xmlhttprequest", 0x20);
        types.put("xhr", 0x20);
        types.put("media", 0x40);
        types.put("font", 0x80);
        resourceTypes = Collections.unmodifiableMap(types);
    }

    /**
     * Options a rule may carry that change only how a block is served (a redirect to a stand-in
     * resource, collapsing the element), so the rule would still block with them ignored. Any
     * other unknown option drops the rule.
     */
    public static final Set<String> ignoredOptions = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "redirect", "redirect-rule", "empty", "mp4", "collapse")));

    /** Procedural (extended) selector markers: such cosmetic rules need script, not CSS, and are skipped. */
    public static final List<String> extendedSelectors = Collections.unmodifiableList(Arrays.asList(
            ":has(", ":has-text(", ":-abp-", ":xpath(", ":style(", ":upward(", ":remove(", ":matches-css",
            ":matches-path(", ":matches-attr(", ":matches-prop(", ":min-text-length(", ":watch-attr(",
            ":if(", ":if-not(", ":nth-ancestor(", ":contains(", ":others("));

    /**
     * Public suffixes of two labels: under them a site's registrable domain has three labels
     * (news.example.co.uk belongs to example.co.uk).
     */
    public static final Set<String> publicSuffixes = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "co.uk", "org.uk", "me.uk", "ac.uk", "gov.uk", "ltd.uk", "plc.uk", "net.uk",
            "com.au", "net.au", "org.au", "edu.au", "gov.au", "co.nz", "net.nz", "org.nz",
            "co.jp", "ne.jp", "or.jp", "ac.jp", "go.jp", "co.kr", "or.kr", "co.in", "net.in", "org.in",
            "com.br", "net.br", "org.br", "com.cn", "net.cn", "org.cn", "com.hk", "com.tw", "com.sg",
            "com.mx", "com.ar", "com.tr", "com.pl", "com.ru", "com.ua", "co.za", "co.il", "com.my",
            "github.io", "blogspot.com", "appspot.com", "herokuapp.com", "cloudfront.net")));

    public final Map<String, List<UrlRule>> hostBlock;
    public final Map<String, List<UrlRule>> tokenBlock;
    public final List<UrlRule> genericBlock;
    public final Map<String, List<UrlRule>> hostAllow;
    public final Map<String, List<UrlRule>> tokenAllow;
    public final List<UrlRule> genericAllow;
    /** Sites with an @@…$document exception: nothing on their pages is blocked. */
    public final Set<String> documentBypass;
    /** Sites with an @@…$generichide exception: only their own selectors hide anything. */
    public final Set<String> genericHideBypass;
    /** Sites with an @@…$elemhide exception: nothing is hidden on them. */
    public final Set<String> elemHideBypass;
    /** "##selector" rules for every site (less the generic "#@#selector" exceptions). */
    public final List<String> genericHideSelectors;
    /** "site##selector" rules, by site. */
    public final Map<String, List<String>> hostHideSelectors;
    /** "site#@#selector" and "~site##selector": selectors not hidden on a site. */
    public final Map<String, List<String>> hostUnhideSelectors;
    /** The number of network rules. */
    public final int count;

    public FilterEngine(Map hostBlock, Map tokenBlock, List genericBlock, Map hostAllow, Map tokenAllow,
            List genericAllow, Set documentBypass, Set genericHideBypass, Set elemHideBypass,
            List genericHideSelectors, Map hostHideSelectors, Map hostUnhideSelectors, int count) {
        this.hostBlock = hostBlock;
        this.tokenBlock = tokenBlock;
        this.genericBlock = genericBlock;
        this.hostAllow = hostAllow;
        this.tokenAllow = tokenAllow;
        this.genericAllow = genericAllow;
        this.documentBypass = documentBypass;
        this.genericHideBypass = genericHideBypass;
        this.elemHideBypass = elemHideBypass;
        this.genericHideSelectors = genericHideSelectors;
        this.hostHideSelectors = hostHideSelectors;
        this.hostUnhideSelectors = hostUnhideSelectors;
        this.count = count;
    }

    /**
     * True when the request for url, made by a page on pageHost (null when not known), is to be
     * blocked: a block rule matches and either it is $important or no allow rule matches. The app's
     * own hosts and the pages of $document-excepted sites are never blocked. A request is third
     * party when its registrable domain differs from the page's (or the page is not known).
     */
    public boolean matches(String url, String pageHost, RequestType type) {
        String host = hostOf(url);
        if (host == null || host.isEmpty()) {
            return false;
        }
        if (AdBlockUtils.matchesAnyExclusion(host)) {
            return false;
        }
        String page = pageHost == null ? null : trimHost(pageHost);
        if (page != null && page.isEmpty()) {
            page = null;
        }
        if (page != null && inSet(documentBypass, page)) {
            return false;
        }
        boolean thirdParty = page == null
                || !AdBlockUtils.toRegistrableDomain(host).equals(AdBlockUtils.toRegistrableDomain(page));
        String lowered = url.toLowerCase(Locale.ROOT);
        UrlRule block = AdBlockUtils.findMatchingRule(asHashMap(hostBlock), asHashMap(tokenBlock),
                asArrayList(genericBlock), lowered, host, page, thirdParty, type);
        if (block == null) {
            return false;
        }
        if (block.important) {
            return true;
        }
        UrlRule allow = AdBlockUtils.findMatchingRule(asHashMap(hostAllow), asHashMap(tokenAllow),
                asArrayList(genericAllow), lowered, host, page, thirdParty, type);
        return allow == null;
    }

    /** True when the site or one of its parent domains is in the set. */
    static boolean inSet(Set<String> sites, String host) {
        String name = host;
        while (true) {
            if (sites.contains(name)) {
                return true;
            }
            int dot = name.indexOf('.');
            if (dot < 0) {
                return false;
            }
            name = name.substring(dot + 1);
        }
    }

    /** The lower-case host of an absolute URL (no user info, port or trailing dot), or null. */
    static String hostOf(String url) {
        int start = url.indexOf("://");
        if (start < 0) {
            return null;
        }
        String rest = url.substring(start + 3);
        int end = rest.length();
        for (int i = 0; i < rest.length(); i++) {
            char c = rest.charAt(i);
            if (c == '/' || c == '?' || c == '#' || c == '\\') {
                end = i;
                break;
            }
        }
        String authority = rest.substring(0, end);
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            authority = authority.substring(at + 1);
        }
        if (authority.startsWith("[")) {
            int close = authority.indexOf(']');
            return close < 0 ? null : authority.substring(0, close + 1).toLowerCase(Locale.ROOT);
        }
        int colon = authority.indexOf(':');
        if (colon >= 0) {
            authority = authority.substring(0, colon);
        }
        return trimHost(authority);
    }

    static String trimHost(String host) {
        String lowered = host.toLowerCase(Locale.ROOT);
        int end = lowered.length();
        while (end > 0 && lowered.charAt(end - 1) == '.') {
            end--;
        }
        return lowered.substring(0, end);
    }

    private static HashMap asHashMap(Map map) {
        return map instanceof HashMap ? (HashMap) map : new HashMap(map);
    }

    private static ArrayList asArrayList(List list) {
        return list instanceof ArrayList ? (ArrayList) list : new ArrayList(list);
    }
}
