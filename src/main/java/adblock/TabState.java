package adblock;

import android.webkit.WebView;

/**
 * One browser tab: its WebView, its tag and the state of the page it shows.
 * Some fields are volatile because they may be read off the main thread.
 */
public final class TabState {

    public final String tabTag;
    public final WebView webView;
    /** Set once the loader's shared script has been added to this tab. */
    public boolean scriptsInjected;
    /** The host of the page this tab shows, for the third-party checks of its requests. */
    public String host;
    /**
     * These three are volatile so a write on one thread is visible to readers on another thread.
     * refusedCount counts the requests refused on this tab, url is the address the web client
     * upgraded to https itself (null otherwise), and touched is set once the page is touched and
     * cleared at each new page.
     */
    public volatile int refusedCount;
    public volatile String url;
    public volatile boolean touched;

    public TabState(WebView webView, String tabTag) {
        this.webView = webView;
        this.tabTag = tabTag;
    }
}
