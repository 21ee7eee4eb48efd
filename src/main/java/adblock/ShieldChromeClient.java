/*
 * Turns the page's requests for new windows and file pickers into actions on the owning
 * ShieldActivity. A new window becomes a new tab shown at once, whose WebView is handed back
 * through the transport message. A file request parks its callback in the activity's pendingFiles
 * and starts a picker under request code 41.
 */
package adblock;

import android.net.Uri;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.evvatro.vpn.R;
import app.evvatro.vpn.ShieldActivity;
import util.Failure;
import kotlin.Unit;

/**
 * window.open() and target=_blank from a user gesture open a new tab,
 * and <input type=file> opens a picker.
 */
public final class ShieldChromeClient extends WebChromeClient {

    public final ShieldActivity activity;
    public final TabState tabState;

    public ShieldChromeClient(ShieldActivity activity, TabState tabState) {
        super();
        this.activity = activity;
        this.tabState = tabState;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Returning false opens no window: non-gesture popups are refused, and at 8 open tabs a
        // ninth is refused too.
        if (!isUserGesture || activity.tabs.size() >= 8) {
            ShieldActivity.countDailyUse(activity, this.tabState);
            return false;
        }
        TabState child = activity.createTab(false);
        activity.showTab(child);
        // When obj is not a transport, the message is still sent, with no child WebView attached.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) (resultMsg.obj instanceof WebView.WebViewTransport ? resultMsg.obj : null);
        if (transport != null) {
            transport.setWebView(child.webView);
        }
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Settle any pending callback before taking the new one.
        ValueCallback<Uri[]> previous = activity.pendingFiles;
        if (previous != null) previous.onReceiveValue(null);
        activity.pendingFiles = callback;
        Object started;
        try {
            activity.startActivityForResult(params.createIntent(), 41);
            started = Unit.INSTANCE;
        } catch (Throwable e) {
            started = new Failure(e);
        }
        // On failure the callback is answered with null and cleared, so the page is not left
        // waiting.
        if (started instanceof Failure) {
            activity.pendingFiles = null;
            callback.onReceiveValue(null);
            activity.announce(R.string.shield_no_picker);
        }
        return true;
    }
}
