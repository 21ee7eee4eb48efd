/*
 * Static helpers for the ad blocker and app scanner. buildRuleSet turns filter-list text into a
 * FilterEngine of host-, token- and generic-keyed URL rules plus cosmetic selector tables, and
 * findMatchingRule searches those same three buckets in that order. parseFilterList reads a
 * separate directive-per-line format into ExceptionRules, and the JSON writers serialise string
 * lists and host maps with escaping suited to embedding in a page. Other helpers keep a per-day
 * counter as "day:count", format and parse tab-separated host records, probe whether DNS blocking
 * is in effect and compute animation poses. registerPackageReceiver and postNewcomerNotification
 * handle newly installed packages, classifying them against a snapshot that is loaded lazily and
 * cached in a static field.
 */
package adblock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.EvvaTroApp;
import app.evvatro.vpn.R;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import util.Failure;
import util.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.text.StringsKt;

public final class AdBlockUtils {
    /**
     * Filled lazily by postNewcomerNotification from StalkerwareScanner.loadDatabase and reused on
     * later calls; while it is null, the next call loads it again.
     */
    public static DaySnapshot dayHostSnapshot;
    /**
     * Process-wide flag set after the first registration, so later calls to
     * registerPackageReceiver on any instance return early.
     */
    public static boolean receiverRegistered;
    public static final AdBlockUtils primary = new AdBlockUtils();
    public static final AdBlockUtils secondary = new AdBlockUtils();
    public static final AdBlockUtils tertiary = new AdBlockUtils();
    /**
     * The @font-face rule embedding EB Garamond, as the web client's "away" page caches it: the
     * same rule ShieldActivity keeps in AppUtils.fontFaceCss for its refusal page.
     */
    public static volatile String fontFace;

    /**
     * Lowercases with the root locale so the result does not depend on the device language, and
     * strips any trailing dots. The result is returned only if Blocklist.domain accepts it; for
     * example, "Example.COM." becomes "example.com". Null input, or a name the pattern rejects,
     * gives null.
     */
    public static final String normalizeDomain(String input) {
        String result = null;
        if (input != null) {
            String lowerCase = input.toLowerCase(Locale.ROOT);
            String normalized = StringsKt.trimEnd(lowerCase, '.');
            if (normalized != null && Blocklist.domain.matches(normalized)) {
                result = normalized;
            }
        }
        return result;
    }

    /**
     * Returns the first rule whose matches accepts the request, trying three buckets in a fixed
     * order: rules keyed by the host and then each parent domain, then rules keyed by any token of
     * the URL, then the generic list that has no key. A call receives one triple of the tables
     * buildRuleSet fills, and null means no rule in that triple applies. Within one bucket list,
     * list order decides which rule wins.
     */
    public static final UrlRule findMatchingRule(HashMap byDomain, HashMap byToken, ArrayList generic, String url, String host, String str, boolean thirdParty, RequestType type) {
        String str2 = host;
        // rules keyed by the host itself and then by each parent domain
        while (true) {
            List rules = (List) byDomain.get(str2);
            if (rules != null) {
                for (Object next : rules) {
                    if (((UrlRule) next).matches(url, str, thirdParty, type)) {
                        return (UrlRule) next;
                    }
                }
            }
            // Walks up one label at a time: "a.b.example.com" is tried as itself, then as
            // "b.example.com", "example.com" and "com". The loop ends once no dot is left, so a
            // one-label host is tried once.
            int dot = StringsKt.indexOf(str2, '.', 0, false);
            if (dot < 0) {
                break;
            }
            str2 = str2.substring(dot + 1);
        }
        // rules keyed by a token of the URL
        int length = url.length();
        int start = 0;
        // Tokens are maximal runs of isDomainChar characters, the same split buildRuleSet uses to
        // choose keys. Runs shorter than two characters are skipped because buildRuleSet never
        // stores a key that short.
        while (start < length) {
            while (start < length && !AdBlockUtils.isDomainChar(url.charAt(start))) {
                start++;
            }
            int end = start;
            while (end < length && AdBlockUtils.isDomainChar(url.charAt(end))) {
                end++;
            }
            if (end - start >= 2) {
                List rules = (List) byToken.get(url.substring(start, end));
                if (rules != null) {
                    for (Object next : rules) {
                        if (((UrlRule) next).matches(url, str, thirdParty, type)) {
                            return (UrlRule) next;
                        }
                    }
                }
            }
            start = end;
        }
        // Generic rules have no key, so each one is tried for every request that reaches this
        // point.
        for (Object next : generic) {
            if (((UrlRule) next).matches(url, str, thirdParty, type)) {
                return (UrlRule) next;
            }
        }
        return null;
    }

    /**
     * Joins with commas inside brackets, with no limit on the count (the negative limit), mapping
     * each item through MappingFunction(13); an empty list gives "[]".
     */
    public static final String formatList(ArrayList items) {
        return CollectionsKt.joinToString(items, ",", "[", "]", -1, "...", new MappingFunction(13));
    }

    /**
     * Writes the map as a JSON object whose values are string arrays, for example
     * {"a.com":["x","y"]}. Key order follows HashMap iteration order, which is unspecified. The
     * values go through appendJsonArray, so each list may hold only strings.
     */
    public static final void appendJsonMap(StringBuilder builder, HashMap map) {
        builder.append('{');
        boolean initial = true;
        Set<Map.Entry> entrySet = map.entrySet();
        for (Map.Entry entry : entrySet) {
            String host = (String) entry.getKey();
            List rules = (List) entry.getValue();
            // The comma goes before every entry except the first, so the output has no trailing
            // comma.
            if (!initial) {
                builder.append(',');
            }
            AdBlockUtils.appendJsonString(builder, host);
            builder.append(':');
            AdBlockUtils.appendJsonArray(builder, rules);
            initial = false;
        }
        builder.append('}');
    }

    /**
     * Looks up the package with its signing data and builds an App record for
     * StalkerwareScanner.classifyApp. Only when the finding names a known entry does it post a
     * high-importance notification that opens MainActivity with the SCAN action. A failed lookup,
     * a finding without a known name, or a missing NotificationManager ends the call without a
     * notification.
     */
    public static final void postNewcomerNotification(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        // GET_SIGNING_CERTIFICATES on API 28+, GET_SIGNATURES before
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        Object packageResult;
        // An unknown package name throws NameNotFoundException; that and any other Throwable
        // become a Failure, then a null PackageInfo, which ends the call.
        try {
            packageResult = pm.getPackageInfo(packageName, flags);
        } catch (Throwable error) {
            packageResult = new Failure(error);
        }
        PackageInfo info = (PackageInfo) (packageResult instanceof Failure ? null : packageResult);
        App appInfo;
        if (info == null) {
            appInfo = null;
        } else {
            Object labelResult;
            try {
                PackageItemInfo applicationInfo = info.applicationInfo;
                if (applicationInfo != null) {
                    CharSequence loaded = applicationInfo.loadLabel(pm);
                    labelResult = loaded != null ? loaded.toString() : null;
                } else {
                    labelResult = null;
                }
            } catch (Throwable error) {
                labelResult = new Failure(error);
            }
            // A label that fails to load, is null or is blank falls back to the package name, so
            // the notification text still names the app.
            String label = (String) (labelResult instanceof Failure ? null : labelResult);
            if (label != null) {
                if (StringsKt.isBlank(label)) {
                    label = null;
                }
                if (label == null) {
                    label = packageName;
                }
            } else {
                label = packageName;
            }
            appInfo = new App(packageName, label, false, true, true, StalkerwareScanner.signatureHashes(info), SetsKt.emptySet(), false, false, false);
        }
        if (appInfo == null) {
            return;
        }
        // Loaded on the first call that needs it and kept in the static field, so later calls
        // reuse the same snapshot instead of reloading.
        DaySnapshot snapshot = AdBlockUtils.dayHostSnapshot;
        if (snapshot == null) {
            snapshot = StalkerwareScanner.loadDatabase(context);
            AdBlockUtils.dayHostSnapshot = snapshot;
        }
        String ownPackage = context.getPackageName();
        Finding finding = StalkerwareScanner.classifyApp(appInfo, snapshot, ownPackage);
        String known = finding != null ? finding.known : null;
        if (known == null) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        // Creating a channel whose id already exists updates its name and keeps the user's
        // settings, so this can run on every call.
        manager.createNotificationChannel(new NotificationChannel("scan", context.getString(R.string.scan_title), NotificationManager.IMPORTANCE_HIGH));
        // The notify id 7300 is fixed, so each new alert replaces the previous one rather than
        // stacking. FLAG_IMMUTABLE keeps the receiving side from altering the wrapped Intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 7300, new Intent(context, MainActivity.class).setAction("app.evvatro.vpn.SCAN").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);
        String text = context.getString(R.string.newcomer_text, appInfo.label, known);
        // VISIBILITY_PRIVATE shows only a redacted version on a secure lock screen, keeping the
        // app name and finding hidden there. Auto-cancel removes the notification once it is
        // tapped.
        manager.notify(7300, new Notification.Builder(context, "scan").setSmallIcon(R.drawable.shield).setContentTitle(context.getString(R.string.newcomer_title)).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true).setContentIntent(contentIntent).build());
    }

    /**
     * The leading dot keeps "badexample.com" from counting as a subdomain of "example.com", while
     * "ads.example.com" does count. The comparison is case-sensitive, so both names must already
     * share a case.
     */
    public static final boolean isSameOrSubdomain(String host, String other) {
        return host.equals(other) || StringsKt.endsWith(host, new StringBuilder().append('.').append(other).toString(), false);
    }

    /**
     * True when the host equals, or lies under, any entry of FilterEngine.ownHosts; an empty list
     * gives false.
     */
    public static final boolean matchesAnyExclusion(String host) {
        List ownHosts = FilterEngine.ownHosts;
        Iterator it = ownHosts.iterator();
        while (it.hasNext()) {
            String element = (String) it.next();
            if (AdBlockUtils.matchesDomainOrSuffix(host, element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Raised-cosine bump of half-width 0.1 around center: 1 at the center, and 0 at or beyond 0.1
     * away. Example: value 0.15 with center 0.1 gives it = 0.5, and cos(0.5π)·0.5 + 0.5 = 0.5.
     */
    public static float cosineFade(float value, float center) {
        float it = (value - center) / 0.1f;
        if (it <= -1.0f || it >= 1.0f) {
            return 0.0f;
        }
        return (float) ((Math.cos(it * 3.141592653589793d) * 0.5d) + 0.5d);
    }

    /**
     * Splits on separator, trims and lowercases each piece, and drops empty pieces; pieces
     * starting with "~" go to the second list without the tilde. Example with '|': "A.com|
     * ~b.com||" gives ([a.com], [b.com]). A lone "~" adds an empty string to the excluded list.
     */
    public static Pair splitIncludeExclude(String input, char separator) {
        ArrayList inc = new ArrayList<>();
        ArrayList exc = new ArrayList<>();
        for (String token : StringsKt.split(input, new char[]{separator}, false, 0)) {
            String lowerCase = StringsKt.trim(token).toString().toLowerCase(Locale.ROOT);
            if (lowerCase.length() == 0) {
                continue;
            }
            // a leading "~" marks an excluded entry
            if (StringsKt.startsWith(lowerCase, "~", false)) {
                exc.add(lowerCase.substring(1));
                continue;
            }
            inc.add(lowerCase);
        }
        return new Pair(inc, exc);
    }

    /**
     * Each item is cast to String, so the list may hold only strings; an empty list gives "[]".
     */
    public static void appendJsonArray(StringBuilder builder, List items) {
        builder.append('[');
        boolean initial = true;
        for (Object element : items) {
            String item = (String) element;
            if (!initial) {
                builder.append(',');
            }
            AdBlockUtils.appendJsonString(builder, item);
            initial = false;
        }
        builder.append(']');
    }

    /**
     * Wraps the value in quotes and escapes quotes and backslashes. It writes '<', characters
     * below space and the two separators 8232 and 8233 as six-character backslash-u escapes with
     * four hex digits. All other characters, non-ASCII ones included, pass through unchanged.
     */
    public static void appendJsonString(StringBuilder builder, String str) {
        builder.append('\"');
        int i = 0;
        int length = str.length();
        while (i < length) {
            char ch = str.charAt(i);
            if (ch == '\"') {
                builder.append("\\\"");
                i++;
            } else if (ch == '\\') {
                builder.append("\\\\");
                i++;
            } else if (ch == '<') {
                builder.append("\\u003c"); // '<' escaped, so the string cannot close a script element
                i++;
            } else if (ch < ' ' || ch == 8232 || ch == 8233) {
                // The %04x format pads to four lowercase hex digits; for example, a tab (9) is
                // written as a backslash, a u and 0009.
                builder.append(String.format("\\u%04x", Arrays.copyOf(new Object[]{Integer.valueOf(ch)}, 1)));
                i++;
            } else {
                builder.append(ch);
                i++;
            }
        }
        builder.append('\"');
    }

    /**
     * Writes the four tab-separated fields parseHostLine expects: the first 10 characters of at,
     * then site, tracker, and 1 or 0 for beforeTouch. A tab inside any field would add a field,
     * and parseHostLine would then reject the line.
     */
    public static String formatHostLine(Seen entry) {
        return StringsKt.take(entry.at, 10) + '\t' + entry.site + '\t' + entry.tracker + '\t' + (entry.beforeTouch ? "1" : "0");
    }

    /**
     * The counter is stored as "day:count". If last is from the same day, its count plus one is
     * returned; otherwise the count restarts at 1. Example: last "D:4" with today "D" gives "D:5",
     * while last "E:9" or null gives "D:1". An unparsable count such as "D:x" counts as 0 and
     * gives "D:1". A value without a colon is compared whole with today, and its count is read as
     * 0.
     */
    public static String nextDayCounter(String last, String today) {
        boolean sameDay = Intrinsics.areEqual(last != null ? StringsKt.substringBefore(last, ':', last) : null, today);
        long count = 0L;
        if (sameDay) {
            Long stored = StringsKt.toLongOrNull(StringsKt.substringAfter(last, ':', "0"));
            if (stored != null) {
                count = stored;
            }
        }
        return today + ":" + (count + 1L);
    }

    /**
     * Parses every line of every given list into the tables FilterEngine takes. Network rules go
     * to host-, token- or generic-keyed block or allow buckets, and exception options fill the
     * document, element-hide and generic-hide bypass sets. Cosmetic rules fill the generic,
     * per-host and per-host-exclusion selector tables. Unsupported or over-broad lines are skipped
     * without error, and the returned count covers only stored URL rules, not cosmetic ones.
     */
    public static FilterEngine buildRuleSet(String... lists) {
        HashMap hostBlock = new HashMap<>();
        HashMap tokenBlock = new HashMap<>();
        ArrayList genericBlock = new ArrayList<>();
        HashMap hostAllow = new HashMap<>();
        HashMap tokenAllow = new HashMap<>();
        ArrayList genericAllow = new ArrayList<>();
        HashSet documentBypass = new HashSet<>();
        HashSet genericHideBypass = new HashSet<>();
        HashSet hideBypass = new HashSet<>();
        LinkedHashSet cssSelectors = new LinkedHashSet<>();
        HashMap styleSelectors = new HashMap<>();
        HashMap hostSelectors = new HashMap<>();
        HashSet hideExceptions = new HashSet<>();
        int count = 0;
        for (String str : lists) {
            Sequence lines = StringsKt.lineSequence(str);
            Iterator it = lines.iterator();
            while (it.hasNext()) {
                String line = StringsKt.trim((String) it.next()).toString();
                // skip blank lines, comments and list headers
                if (line.length() == 0 || line.charAt(0) == '!' || line.charAt(0) == '[') {
                    continue;
                }
                // An exception marker takes precedence. The separator then stays -1, and the
                // cosmetic branch below replaces it with the exception index.
                int exceptionSeparator = StringsKt.indexOf(line, "#@#", 0, false);
                int separator;
                if (exceptionSeparator < 0) {
                    separator = StringsKt.indexOf(line, "##", 0, false);
                } else {
                    separator = -1;
                }
                if (exceptionSeparator < 0 && separator < 0) {
                    // network rule
                    if (StringsKt.contains(line, "#?#", false) || StringsKt.contains(line, "#$#", false) || StringsKt.contains(line, "#%#", false)) {
                        continue;
                    }
                    boolean isException = StringsKt.startsWith(line, "@@", false);
                    String rule = isException ? line.substring(2) : line;
                    // The last '$' starts the options. Example: "||x.com^$3p,~image" splits into
                    // the pattern "||x.com^" and the options "3p,~image".
                    int dollar = StringsKt.lastIndexOf(rule, '$', StringsKt.getLastIndex(rule), false);
                    Boolean thirdParty = null;
                    List domainInclude = null;
                    List domainExclude = null;
                    int typeInclude = 0;
                    int typeExclude = 0;
                    boolean unsupported = false;
                    boolean documentAllow = false;
                    boolean elemHide = false;
                    boolean genericHide = false;
                    boolean important = false;
                    // A body that both starts and ends with '/' is a regex whose '$' is part of
                    // the expression, so its options are not split off.
                    if (dollar >= 0 && (!StringsKt.startsWith(rule, "/", false) || !StringsKt.endsWith(rule, "/", false))) {
                        String options = rule.substring(dollar + 1);
                        rule = rule.substring(0, dollar);
                        // Each option is lowercased and may be negated with "~"; its name is the
                        // part before '='.
                        for (String option : StringsKt.split(options, new char[]{','}, false, 0)) {
                            String token = StringsKt.trim(option).toString().toLowerCase(Locale.ROOT);
                            boolean negated = StringsKt.startsWith(token, "~", false);
                            String stripped = StringsKt.removePrefix(token, "~");
                            String name = StringsKt.substringBefore(stripped, '=', stripped);
                            // third-party sets thirdParty to true and its negation sets it to
                            // false. first-party is the inverse, so "first-party" gives false and
                            // "~first-party" gives true.
                            if (name.equals("third-party") || name.equals("3p")) {
                                thirdParty = !negated;
                            } else if (name.equals("first-party") || name.equals("1p")) {
                                thirdParty = negated;
                            } else if (name.equals("domain") || name.equals("from")) {
                                // The domain list uses '|' as separator and "~" for excluded
                                // domains; an empty side is stored as null rather than as an empty
                                // list.
                                Pair pair = AdBlockUtils.splitIncludeExclude(StringsKt.substringAfter(token, '=', token), '|');
                                List inc = (List) pair.first;
                                List exc = (List) pair.second;
                                domainInclude = inc.isEmpty() ? null : inc;
                                domainExclude = exc.isEmpty() ? null : exc;
                            } else if (name.equals("important")) {
                                important = true;
                            } else if (name.equals("match-case")) {
                                // accepted without effect
                            } else if (name.equals("elemhide") || name.equals("ehide")) {
                                elemHide = true;
                            } else if (name.equals("generichide") || name.equals("ghide")) {
                                genericHide = true;
                            } else if (name.equals("document") || name.equals("doc")) {
                                if (negated) {
                                    // Bit 256 is the document type. It lies outside the 0 to 255
                                    // range used as the default when only exclusions are given.
                                    typeExclude |= 256;
                                } else {
                                    typeInclude |= 256;
                                    documentAllow = true;
                                }
                            } else {
                                Map resourceTypes = (Map) FilterEngine.resourceTypes;
                                if (resourceTypes.containsKey(name)) {
                                    int bit = ((Number) MapsKt.getValue(resourceTypes, name)).intValue();
                                    if (negated) {
                                        typeExclude |= bit;
                                    } else {
                                        typeInclude |= bit;
                                    }
                                } else {
                                    // An option that is neither known nor listed in
                                    // FilterEngine.ignoredOptions marks the rule unsupported, and
                                    // the whole rule is dropped below rather than applied without
                                    // that option.
                                    if (!FilterEngine.ignoredOptions.contains(name))
                                    unsupported = true;
                                }
                            }
                        }
                    }
                    if (unsupported) {
                        continue;
                    }
                    // When only exclusions are given, the rule covers every type in the low eight
                    // bits except those. For example, if a negated type maps to 4, the result is
                    // 255 & ~4 = 251. Bit 256 is never part of this default, so "~document" alone
                    // gives 255.
                    if (typeInclude == 0 && typeExclude != 0) {
                        typeInclude = 255 & (~typeExclude);
                    }
                    // Keeps a rule only if it is not a "/.../" regex longer than one character and
                    // is not empty, "*", "|" or "||", bodies that would match every URL. Such
                    // match-all bodies survive only in an exception with a domain= list:
                    // "@@*$domain=a.com" is kept, while "*$image" is dropped.
                    if (!((!StringsKt.startsWith(rule, "/", false) || !StringsKt.endsWith(rule, "/", false) || rule.length() <= 1) && ((rule.length() != 0 && !rule.equals("*") && !rule.equals("|") && !rule.equals("||")) || (isException && domainInclude != null)))) {
                        continue;
                    }
                    // "||host^" rules are keyed by their host
                    String hostKey = null;
                    // Example: "||ads.example.com^" gives the key "ads.example.com".
                    // "||ads.example.com/x^" and "||*.example.com^" fail the plain-host pattern,
                    // so they are indexed by token instead.
                    if (StringsKt.startsWith(rule, "||", false)) {
                        String lowered = rule.substring(2).toLowerCase(Locale.ROOT);
                        if (StringsKt.endsWith(lowered, "^", false)) {
                            hostKey = StringsKt.dropLast(lowered, 1);
                        } else if (StringsKt.endsWith(lowered, "^|", false)) {
                            hostKey = StringsKt.dropLast(lowered, 2);
                        }
                        if (hostKey != null) {
                            Pattern nativePattern = Pattern.compile("[a-z0-9_-]+(\\.[a-z0-9_-]+)*"); // a plain host name, no wildcard, port or path
                            if (!nativePattern.matcher(hostKey).matches()) {
                                hostKey = null;
                            }
                        }
                    }
                    // Exceptions carrying document, elemhide or generichide register their host
                    // key, or else their domain= hosts, in the matching bypass sets. With neither
                    // a host key nor a domain list, nothing is registered.
                    if (isException && (documentAllow || elemHide || genericHide)) {
                        List hosts = hostKey != null ? CollectionsKt.listOf(hostKey) : domainInclude == null ? CollectionsKt.emptyList() : domainInclude;
                        for (String host : (List<String>) hosts) {
                            if (documentAllow) {
                                documentBypass.add(host);
                            }
                            if (elemHide) {
                                hideBypass.add(host);
                            }
                            if (genericHide) {
                                genericHideBypass.add(host);
                            }
                        }
                        // Such an exception becomes a URL rule only when it also names types other
                        // than document. The document bit is then removed, so the URL rule applies
                        // only to those other types.
                        if (!documentAllow || typeInclude == 256) {
                            continue;
                        }
                        typeInclude &= ~256;
                        if (typeInclude == 0 && elemHide) {
                            continue;
                        }
                    }
                    // An empty body reaches this point only from an exception with a domain= list,
                    // and it adds nothing beyond the bypass sets.
                    if (rule.length() == 0) {
                        continue;
                    }
                    // Host-keyed rules store no pattern. findMatchingRule reaches them only
                    // through the host lookup, which also tries each parent of the request host,
                    // so a rule for example.com also covers its subdomains.
                    String lowered2 = hostKey != null ? null : rule.toLowerCase(Locale.ROOT);
                    UrlRule urlRule = new UrlRule(lowered2, thirdParty, typeInclude, domainInclude, domainExclude, important);
                    // count grows once per stored URL rule, whichever bucket the rule lands in.
                    count++;
                    if (hostKey != null) {
                        Map hostBucket = isException ? hostAllow : hostBlock;
                        Object value = hostBucket.get(hostKey);
                        if (value == null) {
                            value = new ArrayList<>(1);
                            hostBucket.put(hostKey, value);
                        }
                        ((Collection) value).add(urlRule);
                    } else {
                        String lowered3 = rule.toLowerCase(Locale.ROOT);
                        boolean leadingHost;
                        // Anchors are stripped before tokenising but remembered. A leading "|" or
                        // "||" means the first token is not preceded by arbitrary text, and a
                        // trailing "|" means the last token is not followed by more.
                        if (StringsKt.startsWith(lowered3, "||", false)) {
                            lowered3 = lowered3.substring(2);
                            leadingHost = true;
                        } else if (StringsKt.startsWith(lowered3, "|", false)) {
                            lowered3 = lowered3.substring(1);
                            leadingHost = true;
                        } else {
                            leadingHost = false;
                        }
                        boolean trailingAnchor;
                        if (StringsKt.endsWith(lowered3, "|", false)) {
                            lowered3 = StringsKt.dropLast(lowered3, 1);
                            trailingAnchor = true;
                        } else {
                            trailingAnchor = false;
                        }
                        // longest token that is not next to a wildcard
                        int length = lowered3.length();
                        String best = null;
                        int start = 0;
                        while (start < length) {
                            while (start < length && !AdBlockUtils.isDomainChar(lowered3.charAt(start))) {
                                start++;
                            }
                            int end = start;
                            while (end < length && AdBlockUtils.isDomainChar(lowered3.charAt(end))) {
                                end++;
                            }
                            int tokenLength = end - start;
                            if (tokenLength >= 2) {
                                // A token at either end counts only if that end was anchored,
                                // since otherwise the URL could extend it. Example:
                                // "||ads.example.com/banner*" yields ads, example, com and banner;
                                // banner is refused because of its '*', so the key is "example".
                                // Among equal lengths, the first token found is kept.
                                boolean leftFree = start == 0 ? leadingHost : lowered3.charAt(start - 1) != '*';
                                boolean rightFree = end == length ? trailingAnchor : lowered3.charAt(end) != '*';
                                if (leftFree && rightFree && (best == null || tokenLength > best.length())) {
                                    best = lowered3.substring(start, end);
                                }
                            }
                            start = end;
                        }
                        if (best == null) {
                            (isException ? genericAllow : genericBlock).add(urlRule);
                        } else {
                            Map tokenBucket = isException ? tokenAllow : tokenBlock;
                            Object value2 = tokenBucket.get(best);
                            if (value2 == null) {
                                value2 = new ArrayList<>(1);
                                tokenBucket.put(best, value2);
                            }
                            ((Collection) value2).add(urlRule);
                        }
                    }
                } else {
                    // cosmetic rule
                    if (exceptionSeparator >= 0) {
                        separator = exceptionSeparator;
                    }
                    // The selector is everything after the two- or three-character marker, and the
                    // domain list is everything before it. Example: "a.com,~b.a.com##.ad" gives
                    // domains "a.com,~b.a.com" and selector ".ad".
                    String selector = StringsKt.trim(line.substring((exceptionSeparator >= 0 ? 3 : 2) + separator)).toString();
                    String domains = line.substring(0, separator);
                    // Skips selectors that are empty, longer than 1000 characters, scriptlets
                    // ("+js("), or HTML filters ("^"). It also skips any that contain braces or
                    // "</", so each kept selector is a plain selector with no style block and no
                    // closing tag.
                    if (selector.length() == 0 || selector.length() > 1000 || StringsKt.startsWith(selector, "+js(", false) || StringsKt.startsWith(selector, "^", false) || StringsKt.contains(selector, '{', false) || StringsKt.contains(selector, '}', false) || StringsKt.contains(selector, "</", false)) {
                        continue;
                    }
                    boolean extended = false;
                    for (Object marker : FilterEngine.extendedSelectors) {
                        if (StringsKt.contains(selector, (String) marker, false)) {
                            extended = true;
                            break;
                        }
                    }
                    if (extended) {
                        continue;
                    }
                    // A '#' or '$' in the domain part means it is not a plain domain list, so the
                    // line is dropped.
                    if (StringsKt.contains(domains, '#', false) || StringsKt.contains(domains, '$', false)) {
                        continue;
                    }
                    Pair split = AdBlockUtils.splitIncludeExclude(domains, ',');
                    List inc2 = (List) split.first;
                    List exc2 = (List) split.second;
                    // An exception with no domains removes the selector everywhere; that removal
                    // is applied after the loop. An exception with domains records its included
                    // hosts in hostSelectors, the table of hosts where a selector must not apply.
                    if (exceptionSeparator >= 0) {
                        if (inc2.isEmpty() && exc2.isEmpty()) {
                            hideExceptions.add(selector);
                        } else {
                            for (String host : (List<String>) inc2) {
                                Object value = hostSelectors.get(host);
                                if (value == null) {
                                    value = new ArrayList<>();
                                    hostSelectors.put(host, value);
                                }
                                ((Collection) value).add(selector);
                            }
                        }
                    } else if (inc2.isEmpty()) {
                        cssSelectors.add(selector);
                        for (String host : (List<String>) exc2) {
                            Object value = hostSelectors.get(host);
                            if (value == null) {
                                value = new ArrayList<>();
                                hostSelectors.put(host, value);
                            }
                            ((Collection) value).add(selector);
                        }
                    } else {
                        // Domain-specific rules go to styleSelectors under each included host, and
                        // their ~hosts go to hostSelectors as above.
                        for (String host : (List<String>) inc2) {
                            Object value = styleSelectors.get(host);
                            if (value == null) {
                                value = new ArrayList<>();
                                styleSelectors.put(host, value);
                            }
                            ((Collection) value).add(selector);
                        }
                        for (String host : (List<String>) exc2) {
                            Object value = hostSelectors.get(host);
                            if (value == null) {
                                value = new ArrayList<>();
                                hostSelectors.put(host, value);
                            }
                            ((Collection) value).add(selector);
                        }
                    }
                }
            }
        }
        // Global exceptions are applied only after all lists are read, so an exception removes a
        // generic selector whatever list or line order it came from. The LinkedHashSet has already
        // dropped duplicates while keeping first-seen order.
        ArrayList cosmeticHideSelectors = new ArrayList<>();
        Iterator it13 = cssSelectors.iterator();
        while (it13.hasNext()) {
            Object element = it13.next();
            if (!hideExceptions.contains((String) element)) {
                cosmeticHideSelectors.add(element);
            }
        }
        return new FilterEngine(hostBlock, tokenBlock, genericBlock, hostAllow, tokenAllow, genericAllow, documentBypass, genericHideBypass, hideBypass, cosmeticHideSelectors, styleSelectors, hostSelectors, count);
    }

    /**
     * Reads a format where each line is a directive, a space and a value, and checks each value
     * against the ExceptionRules pattern for that directive. Lines that fail the check, unknown
     * directives and lines without a space are ignored. Text longer than 65536 characters is not
     * read at all and yields empty rule lists.
     */
    public static ExceptionRules parseFilterList(String text) {
        LinkedHashSet order = new LinkedHashSet<>();
        ArrayList path = new ArrayList<>();
        ArrayList prune = new ArrayList<>();
        ArrayList drop = new ArrayList<>();
        ArrayList hide = new ArrayList<>();
        ArrayList skip = new ArrayList<>();
        ArrayList advideo = new ArrayList<>();
        if (text.length() <= 65536) {
            Sequence lines = StringsKt.lineSequence(text);
            Iterator it = lines.iterator();
            while (it.hasNext()) {
                String trimmed = StringsKt.trim((String) it.next()).toString();
                if (trimmed.length() == 0 || StringsKt.startsWith(trimmed, "#", false)) {
                    continue;
                }
                // Only the first space separates directive from value, so the value may itself
                // contain spaces, which path needs.
                int space = StringsKt.indexOf(trimmed, ' ', 0, false);
                if (space >= 0) {
                    String directive = trimmed.substring(0, space);
                    String s = trimmed.substring(space + 1);
                    String value = StringsKt.trim(s).toString();
                    // The switch compares String hash codes, and each case confirms the directive
                    // with equals, so a hash collision cannot select the wrong directive.
                    switch (directive.hashCode()) {
                        case -1131338184:
                            if (directive.equals("advideo") && ExceptionRules.labelPattern.matches(value)) {
                                advideo.add(value);
                            }
                            break;
                        case 3092207:
                            if (directive.equals("drop") && ExceptionRules.dropPattern.matches(value)) {
                                drop.add(value);
                            }
                            break;
                        case 3202370:
                            if (directive.equals("hide") && ExceptionRules.labelPattern.matches(value)) {
                                hide.add(value);
                            }
                            break;
                        case 3208616:
                            if (directive.equals("host") && ExceptionRules.hostPattern.matches(value)) {
                                // Hosts go into a LinkedHashSet, so a repeated host is kept once,
                                // in first-seen order; the other lists keep duplicates.
                                order.add(value);
                            }
                            break;
                        case 3433509:
                            if (directive.equals("path")) {
                                ArrayList parts = new ArrayList<>();
                                // path needs exactly two non-empty parts, a host and a prefix. For
                                // example, "path a.com /watch" gives ("a.com", "/watch") if both
                                // patterns accept them, and a third part drops the line.
                                for (Object element : StringsKt.split(value, new char[]{' '}, false, 0)) { // host and prefix, split at spaces
                                    if (((String) element).length() > 0) {
                                        parts.add(element);
                                    }
                                }
                                if (parts.size() == 2 && ExceptionRules.hostPattern.matches((CharSequence) parts.get(0)) && ExceptionRules.pathPattern.matches((CharSequence) parts.get(1))) {
                                    path.add(new Pair(parts.get(0), parts.get(1)));
                                }
                            }
                            break;
                        case 3532159:
                            if (directive.equals("skip") && ExceptionRules.labelPattern.matches(value)) {
                                skip.add(value);
                            }
                            break;
                        case 106946474:
                            if (directive.equals("prune") && ExceptionRules.prunePattern.matches(value)) {
                                prune.add(value);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return new ExceptionRules(order, path, prune, drop, hide, skip, advideo);
    }

    /**
     * Accepts only lines of exactly four tab-separated fields: a value Blocklist.instant accepts,
     * two values Blocklist.domain accepts, and "0" or "1". Anything else gives null instead of
     * throwing.
     */
    public static Seen parseHostLine(String line) {
        List parts = StringsKt.split(line, new String[]{"\t"}, false, 0);
        if (parts.size() == 4 && Blocklist.instant.matches((CharSequence) parts.get(0))) {
            if (Blocklist.domain.matches((CharSequence) parts.get(1)) && Blocklist.domain.matches((CharSequence) parts.get(2))
                    && SetsKt.setOf(new String[]{"0", "1"}).contains(parts.get(3))) {
                return new Seen((String) parts.get(0), (String) parts.get(1), (String) parts.get(2), Intrinsics.areEqual(parts.get(3), "1"));
            }
        }
        return null;
    }

    /**
     * Turns ISO control characters into spaces, collapses runs of whitespace, trims, and returns
     * null when nothing is left, including for null input. Text longer than 280 characters is cut
     * at the last space within the first 280 and gets an ellipsis, so the result is at most 281
     * characters. With no space in that range, all 280 characters are kept.
     */
    public static String sanitizeDescription(String value) {
        if (value == null) {
            value = "";
        }
        ArrayList chars = new ArrayList<>(value.length());
        int i = 0;
        int length = value.length();
        while (i < length) {
            char c = value.charAt(i);
            chars.add(Character.isISOControl(c) ? ' ' : Character.valueOf(c));
            i++;
        }
        String joined = CollectionsKt.joinToString(chars, "", "", "", -1, "...", null);
        Pattern nativePattern = Pattern.compile("\\s+"); // runs of white space become one space
        String replace = nativePattern.matcher(joined).replaceAll(" ");
        String trim = StringsKt.trim(replace).toString();
        if (trim.length() == 0) {
            trim = null;
        } else if (trim.length() > 280) {
            // cut at the last space within the limit
            String first280 = StringsKt.take(trim, 280);
            String truncatedToWhitespace = StringsKt.substringBeforeLast(first280, ' ', first280);
            trim = StringsKt.trimEnd(truncatedToWhitespace).toString() + "\u2026"; // an ellipsis marks the cut
        }
        return trim;
    }

    /**
     * Keeps the last two labels, or the last three when those two form an entry of
     * FilterEngine.publicSuffixes. Example: "a.b.example.com" gives "example.com", or
     * "b.example.com" if "example.com" is listed. Hosts of one or two labels are returned
     * unchanged.
     */
    public static String toRegistrableDomain(String host) {
        List labels = StringsKt.split(host, new char[]{'.'}, false, 0); // the host's labels
        if (labels.size() <= 2) {
            return host;
        }
        String twoLabelCandidate = CollectionsKt.joinToString(CollectionsKt.takeLast(labels, 2), ".", "", "", -1, "...", null);
        return (FilterEngine.publicSuffixes.contains(twoLabelCandidate) && labels.size() >= 3) ? CollectionsKt.joinToString(CollectionsKt.takeLast(labels, 3), ".", "", "", -1, "...", null) : twoLabelCandidate;
    }

    /**
     * Reads a "day:count" value, the layout nextDayCounter produces, from the private "blocker"
     * preferences (mode 0). It returns the count when the stored day equals today's UTC date in
     * ISO form, and 0 otherwise; a missing or unparsable value also gives 0. Because the date is
     * taken in UTC, the count resets at UTC midnight, not local midnight.
     */
    public static long getDailyBlockCount(Context context) {
        String last = context.getSharedPreferences("blocker", 0).getString("day", null);
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        boolean sameDay = Intrinsics.areEqual(last != null ? StringsKt.substringBefore(last, ':', last) : null, today);
        long count = 0L;
        if (sameDay) {
            Long stored = StringsKt.toLongOrNull(StringsKt.substringAfter(last, ':', "0"));
            if (stored != null) {
                count = stored;
            }
        }
        return count;
    }

    /**
     * Only lowercase ASCII letters, digits and '%' count, so '.', '-', '/' and uppercase letters
     * end a token in both findMatchingRule and buildRuleSet.
     */
    public static boolean isDomainChar(char c) {
        return 'a' <= c && c <= 'z' || '0' <= c && c <= '9' || c == '%';
    }

    /**
     * Same test as isSameOrSubdomain; matchesAnyExclusion checks FilterEngine.ownHosts through
     * this one.
     */
    public static boolean matchesDomainOrSuffix(String host, String domain) {
        return Intrinsics.areEqual(host, domain) || StringsKt.endsWith(host, "." + domain, false);
    }

    public static float sine(AdBlockUtils adBlockUtils, long amount, double period) {
        // One full sine cycle every period milliseconds: amount = period/4 gives 1, and amount =
        // period/2 gives about 0.
        return (float) Math.sin(((amount / period) + 0.0d) * 6.283185307179586d);
    }

    /**
     * Returns null when the own API host cannot be resolved or the check fails,
     * true when the ad host resolves only to local addresses or not at all, false otherwise.
     */
    public static Boolean probeDnsBlocking() {
        // The own host is resolved first, so a network or resolver that is down reads as unknown
        // (null) rather than as blocking.
        Object ownHost;
        try {
            ownHost = InetAddress.getByName("api.service.example");
        } catch (Throwable error) {
            ownHost = new Failure(error);
        }
        if (ownHost instanceof Failure) {
            return null;
        }
        Boolean result = null;
        try {
            InetAddress[] addresses = InetAddress.getAllByName("doubleclick.net");
            for (InetAddress address : addresses) {
                if (!address.isAnyLocalAddress() && !address.isLoopbackAddress()) {
                    return false;
                }
            }
            return true;
        } catch (UnknownHostException error) {
            result = Boolean.TRUE;
        } catch (Exception error) {
        }
        return result;
    }

    /**
     * Fills out[0] to out[4] with the x offset, y offset, rotation and x and y scale for the given
     * effect at elapsedMs, so out needs at least five slots. Effects other than 0 to 3 leave the
     * neutral pose: no offset, no rotation and scale 1. Every value is a function of elapsedMs
     * alone, so the same time always gives the same pose.
     */
    public void fillWaveParams(int effect, long elapsedMs, float[] out) {
        float ox = 0.0f;
        float oy = 0.0f;
        float rot = 0.0f;
        float docSx = 1.0f;
        float docSy = 1.0f;
        if (effect == 0) {
            ox = sine(this, elapsedMs, 6800.0d) * 0.02f;
            oy = 0.035f * sine(this, elapsedMs, 4200.0d);
            rot = sine(this, elapsedMs, 5100.0d) * 5.0f;
            // In every 8000 ms cycle, the first 900 ms form a burst. phase runs from 0 to 1, and
            // bump = 4·phase·(1 − phase) peaks at 1 halfway, squashing x to 0.96, stretching y to
            // 1.05 and moving y by −0.09. Meanwhile an extra rotation swings through two cycles
            // and decays with u.
            float phase = (elapsedMs % 8000L) / 900.0f;
            if (phase < 1.0f) {
                float u = 1.0f - phase;
                float bump = 4.0f * phase * u;
                rot = ((float) Math.sin(phase * 12.566370614359172d)) * 10.0f * u + rot;
                docSx = 1.0f - bump * 0.04f;
                oy -= 0.09f * bump;
                docSy = 0.05f * bump + 1.0f;
            }
        } else if (effect == 1) {
            // beat = |sin| peaks twice per second. w4 = 0.05·(1 − beat)^4 is largest when beat is
            // near 0, widening x and shortening y by up to 0.05 then, while y moves by up to −0.05
            // at each peak.
            float beat = Math.abs(sine(this, elapsedMs, 1000.0d));
            float w = 1.0f - beat;
            ox = sine(this, elapsedMs, 2000.0d) * 0.03f;
            float w4 = w * w * w * w * 0.05f;
            docSx = w4 + 1.0f;
            docSy = 1.0f - w4;
            oy = beat * -0.05f;
        } else if (effect == 2) {
            ox = sine(this, elapsedMs, 3200.0d) * 0.045f;
            oy = sine(this, elapsedMs, 1600.0d) * 0.025f;
            rot = ((float) Math.sin(((elapsedMs / 3200.0d) + 0.25d) * 6.283185307179586d)) * 7.0f;
            // Two pulses fall in each 1600 ms cycle, at phase 0.1 and 0.3, the second at 0.6
            // strength. For example, at phase 0.1, a = 1 and b = 0, so the scale is 1.035 on both
            // axes; at 0.3 it is 1.021.
            float phase = (elapsedMs % 1600L) / 1600.0f;
            float a = cosineFade(phase, 0.1f);
            float b = cosineFade(phase, 0.3f);
            docSx = (b * 0.6f + a) * 0.035f + 1.0f;
            docSy = docSx;
        } else if (effect == 3) {
            rot = sine(this, elapsedMs, 2400.0d) * 3.0f;
            // The added 0.25 shifts the wave by a quarter cycle, so the scale follows a cosine
            // while rotation follows a sine, peaking a quarter period apart.
            docSx = 1.0f + ((float) Math.sin(((elapsedMs / 2400.0d) + 0.25d) * 6.283185307179586d)) * 0.02f;
            docSy = docSx;
        }
        out[0] = ox;
        out[1] = oy;
        out[2] = rot;
        out[3] = docSx;
        out[4] = docSy;
    }

    /**
     * Registers once per process on the application context, so the receiver does not depend on
     * any activity; the static flag is checked under this instance's lock. The "package" data
     * scheme is needed because package broadcasts carry a package: URI, and a filter without a
     * scheme would not match them. From API 33 on, the receiver is registered as not exported.
     */
    public synchronized void registerPackageReceiver(EvvaTroApp app) {
        if (AdBlockUtils.receiverRegistered) {
            return;
        }
        Context appContext = app.getApplicationContext();
        IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
        filter.addDataScheme("package");
        PackageReceiver receiver = new PackageReceiver(appContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
        AdBlockUtils.receiverRegistered = true;
    }

    // --- the same members under the names the shield's callers use, and the https decision

    /** The YouTube rule set of a rules text; the same as parseFilterList. */
    public static ExceptionRules parseRules(String text) {
        return parseFilterList(text);
    }

    /** A JSON array of the given rule values, as formatList writes it. */
    public static String toJsonArray(List items) {
        // formatList takes an ArrayList, so the given List is copied into one first.
        return formatList(new ArrayList(items));
    }

    /**
     * How a navigation to url may go: an https address goes as it is (HttpsScheme), an http
     * address is upgraded to the same address over https (Upgrade), and anything else is refused
     * (Refused). An upgrade that would give lastUpgraded again, the https address this tab was
     * already sent to, is refused too: that site sent the browser back to http, so it has no
     * working secure version.
     */
    public static UrlDecision upgradeScheme(String url, String lastUpgraded) {
        int colon = url.indexOf(':');
        String scheme = colon < 0 ? "" : url.substring(0, colon).toLowerCase(Locale.ROOT);
        if (scheme.equals("https")) {
            return HttpsScheme.instance;
        }
        // An http URL must continue with "://", so "http:foo" is refused.
        if (scheme.equals("http") && StringsKt.startsWith(url.substring(colon), "://", false)) {
            String upgraded = "https" + url.substring(colon);
            if (upgraded.equals(lastUpgraded)) {
                return Refused.instance;
            }
            return new Upgrade(upgraded);
        }
        return Refused.instance;
    }
}
