/*
 * Runs one browser tab's WebView so that main pages load only over https and subresources pass
 * through tracker, rule and filter checks before they load. shouldOverrideUrlLoading handles
 * navigations by deciding whether to keep, upgrade or refuse each URL, and it loads the result
 * itself. shouldInterceptRequest records the main page's host in the tab, and later subresource
 * checks on that tab read it. onPageStarted injects scripts when document-start injection is off
 * and refreshes the UI only for the tab on screen. The error callbacks replace failed main pages
 * with locally built HTML. The client shares tab.host, tab.touched and tab.url with the activity.
 */
package adblock;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.evvatro.vpn.R;
import app.evvatro.vpn.ShieldActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import util.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * One instance serves exactly one tab, because every check reads and writes that tab's own host,
 * url and touched fields.
 */
public final class ShieldWebClient extends WebViewClient {
    public final ShieldActivity activity;
    /**
     * Compared by identity with activity.current so that address bar, controls and URL updates
     * come only from the visible tab.
     */
    public final TabState tab;

    public ShieldWebClient(ShieldActivity activity, TabState tab) {
        this.activity = activity;
        this.tab = tab;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Injected here only without document-start support. The privacy overrides run before the
        // page, filter and loader scripts.
        if (!(Boolean) this.activity.documentStartScripts.getValue()) {
            if (this.activity.privacyMode) {
                // Each override is wrapped in its own try/catch, so a page that blocks redefining
                // one property still gets the other.
                view.evaluateJavascript("try{Object.defineProperty(Navigator.prototype,'globalPrivacyControl',{get:function(){return true},configurable:true})}catch(e){}try{Object.defineProperty(Navigator.prototype,'doNotTrack',{get:function(){return '1'},configurable:true})}catch(e){}",
                        null);
            }
            if (url != null && StringsKt.startsWith(url, "https://", false)) {
                String strSubstring = StringsKt.removePrefix(url, "https://");
                String strSubstringBefore = StringsKt.substringBefore(strSubstring, '/', strSubstring);
                String strSubstringBefore2 = StringsKt.substringBefore(strSubstringBefore, '?', strSubstringBefore);
                String strSubstringBefore3 = StringsKt.substringBefore(strSubstringBefore2, '#', strSubstringBefore2);
                String strLowercase = StringsKt.substringBefore(strSubstringBefore3, ':', strSubstringBefore3).toLowerCase(Locale.ROOT);
                if (strLowercase.equals("portal.example") || strLowercase.equals("api.portal.example")) {
                    // Sets a window flag for the portal page and forces the serif font on every
                    // element through an adopted stylesheet; a font load failure is swallowed.
                    view.evaluateJavascript("try{window.ocShield={blocker:true}}catch(e){}try{var ocFace=new CSSStyleSheet();ocFace.replaceSync('*{font-family:\"EB Garamond\",Georgia,serif!important}');document.adoptedStyleSheets=document.adoptedStyleSheets.concat([ocFace]);var ocFont=new FontFace('EB Garamond','url(/fonts/eb-garamond-latin.woff2) format(\"woff2\")',{weight:'400 800',display:'swap'});document.fonts.add(ocFont);ocFont.load().catch(function(){})}catch(e){}",
                            null);
                }
            }
            // Runs the page, filter and loader scripts in this order; the loader script is skipped
            // while ShieldLoader.script is still null.
            view.evaluateJavascript(this.activity.pageScript, null);
            view.evaluateJavascript(this.activity.filterScript, null);
            String script = ShieldLoader.script;
            if (script != null) {
                view.evaluateJavascript(script, null);
            }
        }
        // Only https URLs are written to the address bar, so a plain http start leaves the
        // previous text in place.
        if (this.tab == this.activity.current && url != null && StringsKt.startsWith(url, "https://", false)) {
            TextView address = this.activity.address;
            address.setText(url);
        }
        ShieldActivity shieldActivity = this.activity;
        // The URL change is reported first, then a ShieldTask goes to the activity's worker, and
        // the controls are refreshed last, each step only for the current tab.
        if (this.tab == shieldActivity.current) {
            shieldActivity.onUrlChanged(url);
        }
        if (this.tab == shieldActivity.current) {
            ShieldTask task = new ShieldTask(shieldActivity, 1);
            shieldActivity.worker.execute(task);
        }
        if (this.tab == shieldActivity.current) {
            shieldActivity.updateControls();
        }
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
        // Reacts only when the failing main-frame URL equals tab.url exactly. tab.url is non-null
        // only after an upgraded navigation, so a failed upgrade shows the refusal page, while a
        // direct https load leaves tab.url null and is ignored here.
        if (req.isForMainFrame() && Intrinsics.areEqual(req.getUrl().toString(), this.tab.url)) {
            ShieldActivity shieldActivity = this.activity;
            view.loadDataWithBaseURL(null, shieldActivity.errorPage(), "text/html", "utf-8", null);
            view.announceForAccessibility(shieldActivity.getString(R.string.shield_https_refused));
        }
    }

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse err) {
        String url = req.getUrl().toString();
        // Only a main-frame https response with status 400 or higher on one of the two portal
        // hosts gets the custom page; any other error page from a server is shown as sent.
        if (req.isForMainFrame() && err.getStatusCode() >= 400 && StringsKt.startsWith(url, "https://", false)) {
            String strSubstring = StringsKt.removePrefix(url, "https://");
            String strSubstringBefore = StringsKt.substringBefore(strSubstring, '/', strSubstring);
            String strSubstringBefore2 = StringsKt.substringBefore(strSubstringBefore, '?', strSubstringBefore);
            String strSubstringBefore3 = StringsKt.substringBefore(strSubstringBefore2, '#', strSubstringBefore2);
            String strLowercase = StringsKt.substringBefore(strSubstringBefore3, ':', strSubstringBefore3).toLowerCase(Locale.ROOT);
            if (strLowercase.equals("portal.example") || strLowercase.equals("api.portal.example")) {
                // Both strings are HTML-encoded because they are concatenated straight into
                // markup.
                String away = TextUtils.htmlEncode(this.activity.getString(R.string.shield_page_away));
                String retry = TextUtils.htmlEncode(this.activity.getString(R.string.shield_try_again));
                Context context = this.activity;
                // The embedded font face is built once and cached
                String fontFace = AdBlockUtils.fontFace;
                // On the first use, the raw font resource is read fully into memory. closeFinally
                // closes the stream on success and on failure alike. The bytes are Base64-encoded
                // without line breaks so the data URL stays unbroken, and the result is stored in
                // the static AdBlockUtils.fontFace so that later error pages skip the read.
                if (fontFace == null) {
                    InputStream stream = context.getResources().openRawResource(R.font.eb_garamond);
                    byte[] bytes;
                    try {
                        bytes = ByteStreamsKt.readBytes(stream);
                    } catch (Throwable e) {
                        CloseableKt.closeFinally(stream, e);
                        throw e;
                    }
                    CloseableKt.closeFinally(stream, null);
                    fontFace = "@font-face{font-family:'EB Garamond';src:url(data:font/ttf;base64,"
                            + Base64.encodeToString(bytes, Base64.NO_WRAP) + ") format('truetype')}";
                    AdBlockUtils.fontFace = fontFace;
                }
                // The retry link points back at the failed URL, HTML-encoded, so following it
                // starts a fresh navigation to the same address.
                String page = "<!doctype html><meta name=viewport content='width=device-width'><style>" + fontFace
                        + "</style><body style='background:#000;color:#ccc;font:17px/1.5 \"EB Garamond\",Georgia,serif;padding:48px 24px;text-align:center'><p>"
                        + away + "</p><p><a style='color:#F4F6F8' href='" + TextUtils.htmlEncode(url) + "'>" + retry
                        + "</a></p>";
                // The page is not loaded inside this callback. A BackgroundTask that holds the
                // view, URL and HTML is posted to the view's message queue and runs later.
                view.post(new BackgroundTask(view, url, page, 7));
                view.announceForAccessibility(this.activity.getString(R.string.shield_page_away));
            }
        }
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Any certificate error cancels the load, so no invalid certificate can be accepted.
        handler.cancel();
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        // Returning null lets WebView fetch the resource normally, and noContentResponse replaces
        // a blocked one. This flag is cleared only when the filter engine is absent or does not
        // match.
        boolean blocked = true;
        if (req.isForMainFrame()) {
            String scheme = req.getUrl().getScheme();
            String lower;
            if (scheme != null) {
                lower = scheme.toLowerCase(Locale.ROOT);
            } else {
                lower = null;
            }
            // A null scheme also takes this branch, so it is treated like https.
            if (!Intrinsics.areEqual(lower, "http") && !Intrinsics.areEqual(lower, "ws")) {
                // Sets the page host for third-party checks on later subresources. It also resets
                // the tab's touched flag for the new page.
                this.tab.host = req.getUrl().getHost();
                this.tab.touched = false;
                return null;
            }
            // Plain http main frames get the refusal page instead
            byte[] bytes = this.activity.errorPage().getBytes(Charsets.UTF_8);
            ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
            return new WebResourceResponse("text/html", "utf-8", 200, "OK", MapsKt.emptyMap(), stream);
        }
        String scheme = req.getUrl().getScheme();
        String lower;
        if (scheme != null) {
            lower = scheme.toLowerCase(Locale.ROOT);
        } else {
            lower = null;
        }
        if (!Intrinsics.areEqual(lower, "http") && !Intrinsics.areEqual(lower, "ws")) {
            String pageHost = this.tab.host;
            Blocklist trackers = (Blocklist) this.activity.trackers.getValue();
            String host = req.getUrl().getHost();
            // The tracker check runs only when both the request host and the page host normalize
            // to non-null values; otherwise tracker stays null and the request moves on to the
            // rule lists.
            String normalized = AdBlockUtils.normalizeDomain(host);
            String tracker;
            if (normalized != null) {
                String pageNormalized = AdBlockUtils.normalizeDomain(pageHost);
                if (pageNormalized != null) {
                    // Walk up the parent domains until one is a known tracker
                    String candidate = normalized;
                    tracker = null;
                    // The loop stops at the first listed name and never checks the bare top label.
                    // For "a.b.tracker.com" it tests "a.b.tracker.com", then "b.tracker.com", then
                    // "tracker.com", and it breaks there because no dot follows the first one.
                    while (tracker == null) {
                        if (trackers.domains.contains(candidate)) {
                            tracker = candidate;
                        }
                        int dot = StringsKt.indexOf(candidate, '.', 0, false);
                        if (dot < 0) {
                            break;
                        }
                        int next = dot + 1;
                        if (StringsKt.indexOf(candidate, '.', next, false) < 0) {
                            break;
                        }
                        candidate = candidate.substring(next);
                    }
                    // Trackers on the page's own site are not third parties
                    if (tracker == null || CollectionsKt.takeLast(StringsKt.split(pageNormalized, new String[]{"."}, false, 0), 2)
                            .equals(CollectionsKt.takeLast(StringsKt.split(normalized, new String[]{"."}, false, 0), 2))) {
                        tracker = null;
                    }
                } else {
                    tracker = null;
                }
            } else {
                tracker = null;
            }
            // A third-party tracker is blocked only once a page host is known. In privacy mode the
            // sighting is also handed to the worker, with a UTC timestamp truncated to seconds and
            // the page site lowercased without a trailing dot.
            if (pageHost != null && tracker != null) {
                ShieldActivity shieldActivity = this.activity;
                if (shieldActivity.privacyMode) {
                    String time = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
                    String site = StringsKt.trimEnd(pageHost.toLowerCase(Locale.ROOT), '.');
                    // The event is marked before touch while the tab's touched flag is still false, which
                    // it is after each main-frame request.
                    boolean beforeTouch = !this.tab.touched;
                    Seen event = new Seen(time, site, tracker, beforeTouch);
                    TaskRunnable task = new TaskRunnable(shieldActivity, event, 12);
                    shieldActivity.worker.execute(task);
                }
                // Counted for the tab before the empty response is returned, as in every other
                // block path here.
                ShieldActivity.countBlocked(this.activity, this.tab);
                return ShieldActivity.noContentResponse(this.activity);
            }
            ExceptionRules blockList = this.activity.blockRules;
            String requestHost = req.getUrl().getHost();
            String path = req.getUrl().getPath();
            if (requestHost != null) {
                String site = StringsKt.trimEnd(requestHost.toLowerCase(Locale.ROOT), '.');
                // Hosts matching portal.example skip the host and path lists, but they still go
                // through the filter engine below.
                if (site != null && !AdBlockUtils.isSameOrSubdomain(site, "portal.example")) {
                    // Any hosts entry that isSameOrSubdomain accepts for the request site blocks
                    // it at once, before any path rule is tried.
                    for (Object domain : blockList.hosts) {
                        if (AdBlockUtils.isSameOrSubdomain(site, (String) domain)) {
                            ShieldActivity.countBlocked(this.activity, this.tab);
                            return ShieldActivity.noContentResponse(this.activity);
                        }
                    }
                    // A missing path is treated as "/", so only a path rule whose prefix "/"
                    // matches can block such a request.
                    if (path == null) {
                        path = "/";
                    }
                    // Each path rule is a (domain, prefix) pair, and both parts must match. With
                    // ("ads.example", "/banner"), a request for "/banner1.png" on that domain is
                    // blocked, while "/news" is not.
                    for (Object item : blockList.paths) {
                        Pair pair = (Pair) item;
                        String domain = (String) pair.first;
                        String prefix = (String) pair.second;
                        if (AdBlockUtils.isSameOrSubdomain(site, domain) && StringsKt.startsWith(path, prefix, false)) {
                            ShieldActivity.countBlocked(this.activity, this.tab);
                            return ShieldActivity.noContentResponse(this.activity);
                        }
                    }
                }
            }
            FilterEngine engine = ShieldLoader.engine;
            if (engine != null) {
                String url = req.getUrl().toString();
                Map.Entry<String, String> accept = null;
                // The Accept header is found by name with any letter case. When it is absent its
                // value becomes "", which maps to OTHER.
                for (Map.Entry<String, String> entry : req.getRequestHeaders().entrySet()) {
                    String key = entry.getKey();
                    if (key != null && key.equalsIgnoreCase("Accept")) {
                        accept = entry;
                        break;
                    }
                }
                String value;
                if (accept != null) {
                    value = accept.getValue();
                } else {
                    value = null;
                }
                if (value == null) {
                    value = "";
                }
                if (!engine.matches(url, pageHost,
                        StringsKt.startsWith(value, "image/", false) ? RequestType.IMAGE
                        : StringsKt.startsWith(value, "text/css", false) ? RequestType.STYLESHEET
                        : StringsKt.startsWith(value, "text/html", false) ? RequestType.SUBDOCUMENT : RequestType.OTHER)) {
                    blocked = false;
                }
            } else {
                // Without a loaded filter engine, requests that pass the tracker and rule checks
                // are allowed.
                blocked = false;
            }
            if (!blocked) {
                return null;
            }
            ShieldActivity.countBlocked(this.activity, this.tab);
            return ShieldActivity.noContentResponse(this.activity);
        }
        // Insecure subresources are never loaded
        return ShieldActivity.noContentResponse(this.activity);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        String url = req.getUrl().toString();
        // On the home tab, main-frame http and https links are sent to navigateTo and cancelled
        // here, unless they point at one of the two portal hosts, which load in place. The host is
        // parsed as in onPageStarted.
        if (req.isForMainFrame() && Intrinsics.areEqual(this.tab.tabTag, "oc-home") && StringsKt.startsWith(url, "http", false)) {
            if (StringsKt.startsWith(url, "https://", false)) {
                String strSubstring = StringsKt.removePrefix(url, "https://");
                String strSubstringBefore = StringsKt.substringBefore(strSubstring, '/', strSubstring);
                String strSubstringBefore2 = StringsKt.substringBefore(strSubstringBefore, '?', strSubstringBefore);
                String strSubstringBefore3 = StringsKt.substringBefore(strSubstringBefore2, '#', strSubstringBefore2);
                String strLowercase = StringsKt.substringBefore(strSubstringBefore3, ':', strSubstringBefore3).toLowerCase(Locale.ROOT);
                if (!strLowercase.equals("portal.example") && !strLowercase.equals("api.portal.example")) {
                    this.activity.navigateTo(url);
                    return true;
                }
            } else {
                this.activity.navigateTo(url);
                return true;
            }
        }
        boolean forMainFrame = req.isForMainFrame();
        HttpsScheme httpsScheme = HttpsScheme.instance;
        if (!forMainFrame) {
            // Subframe navigations go ahead (false) only when upgradeScheme returns HttpsScheme
            // for the URL; any other decision cancels them.
            return !AdBlockUtils.upgradeScheme(url, null).equals(httpsScheme);
        }
        if (Intrinsics.areEqual(req.getUrl().getScheme(), "mailto")) {
            // A mail link opens a SENDTO intent only after a user gesture, and a failure to start
            // it, such as no app to take it, is ignored. The WebView load is cancelled in every
            // case.
            if (req.hasGesture()) {
                Context context = this.activity;
                try {
                    context.startActivity(new Intent(Intent.ACTION_SENDTO, req.getUrl()));
                } catch (Throwable unused) {
                }
            }
            return true;
        }
        // Navigations without a gesture that are not redirects are checked against the filter
        // engine as DOCUMENT requests from the current page host, so a matching automatic
        // navigation is counted and dropped.
        if (!req.hasGesture() && !req.isRedirect()) {
            FilterEngine engine = ShieldLoader.engine;
            if (engine != null && engine.matches(url, this.tab.host, RequestType.DOCUMENT)) {
                ShieldActivity.countBlocked(this.activity, this.tab);
                return true;
            }
        }
        UrlDecision decisionUpgradeScheme = AdBlockUtils.upgradeScheme(url, this.tab.url);
        if (decisionUpgradeScheme.equals(httpsScheme)) {
            // An https URL is loaded as is, and tab.url is cleared so that onReceivedError ignores
            // its failures.
            this.tab.url = null;
            Map<String, String> mapPrivacyHeaders = this.activity.privacyHeaders();
            view.loadUrl(url, mapPrivacyHeaders);
        } else if (decisionUpgradeScheme instanceof Upgrade) {
            // An upgraded URL is stored in tab.url before loading, which lets onReceivedError
            // recognise a failure of that exact address and show the refusal page.
            String upgraded = this.tab.url = ((Upgrade) decisionUpgradeScheme).url;
            view.loadUrl(upgraded, this.activity.privacyHeaders());
        } else {
            // Any decision other than the three known kinds throws instead of being silently
            // ignored.
            if (!decisionUpgradeScheme.equals(Refused.instance)) {
                throw new NoWhenBranchMatchedException();
            }
            // A refused http URL gets the refusal page and an announcement. Other refused schemes
            // are dropped without any feedback.
            if (Intrinsics.areEqual(req.getUrl().getScheme(), "http")) {
                ShieldActivity shieldActivity = this.activity;
                view.loadDataWithBaseURL(null, shieldActivity.errorPage(), "text/html", "utf-8", null);
                view.announceForAccessibility(shieldActivity.getString(R.string.shield_https_refused));
            }
        }
        // Always true, because every main-frame load that reaches this point has already been
        // started with loadUrl or was refused.
        return true;
    }
}
