package adblock;

import android.webkit.WebView;

/**
 * One browser tab: its WebView, its tag and the state of the page it shows.
 * Some fields are volatile because they may be read off the main thread.
 */
public final class TabState {

    public final String tabTag;
    public final WebView webView;
    public boolean pinned;
    public String title;
    /**
     * These three are volatile so a write on one thread is visible to readers on another thread.
     */
    public volatile int progress;
    public volatile String url;
    public volatile boolean loading;

    public TabState(WebView webView, String tabTag) {
        this.webView = webView;
        this.tabTag = tabTag;
    }
}
