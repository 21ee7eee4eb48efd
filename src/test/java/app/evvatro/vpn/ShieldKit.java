package app.evvatro.vpn;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import adblock.ShieldLoader;
import adblock.ShieldWebClient;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** What the browser tests share: starting the browser, letting its threads finish, and the WebView's side. */
final class ShieldKit {
    private ShieldKit() {
    }

    /** Starts the browser as MainActivity's entries do (extras: start, inside, witness) and lets it settle. */
    static ShieldActivity open(Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShieldActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        ShieldActivity shield = Robolectric.buildActivity(ShieldActivity.class, intent).setup().get();
        settle(shield);
        return shield;
    }

    /** Waits for the list loader and the browser's worker, then runs what they posted to the main thread. */
    static void settle(ShieldActivity shield) {
        for (int round = 0; round < 3; round++) {
            try {
                ShieldLoader.executor.submit(() -> { }).get();
                if (!shield.worker.isShutdown()) shield.worker.submit(() -> { }).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Taps a dialog's button; the dialog hands the click on through the main looper. */
    static void press(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The device WebView's statics for a file picker's result, which Robolectric lacks
     * (FileChooserParams.parseResult asks WebViewFactory's provider): as Chromium does it, the
     * picked item's Uri on RESULT_OK, else null. Installed for one block of a test, then removed.
     */
    static void withWebViewProvider(Runnable block) throws Exception {
        java.lang.reflect.Field instance = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance");
        instance.setAccessible(true);
        Object statics = java.lang.reflect.Proxy.newProxyInstance(ShieldKit.class.getClassLoader(),
                new Class<?>[]{Class.forName("android.webkit.WebViewFactoryProvider$Statics")},
                (proxy, method, args) -> method.getName().equals("parseFileChooserResult")
                        && (int) args[0] == android.app.Activity.RESULT_OK && args[1] != null
                        && ((Intent) args[1]).getData() != null ? new Uri[]{((Intent) args[1]).getData()} : null);
        instance.set(null, java.lang.reflect.Proxy.newProxyInstance(ShieldKit.class.getClassLoader(),
                new Class<?>[]{Class.forName("android.webkit.WebViewFactoryProvider")},
                (proxy, method, args) -> method.getName().equals("getStatics") ? statics : null));
        try {
            block.run();
        } finally {
            instance.set(null, null);
        }
    }

    static ShadowWebView web(ShieldActivity shield) {
        return shadowOf(shield.current.webView);
    }

    /** A request as the WebView hands it to the tab's client. */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture, Map<String, String> headers) {
        return request(url, mainFrame, gesture, false, headers);
    }

    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture, boolean redirect, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return redirect; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    static ShieldWebClient client(ShieldActivity shield) {
        return (ShieldWebClient) web(shield).getWebViewClient();
    }

    /** The page the WebView would start: its main-frame request and page start, as the client sees them. */
    static void visit(ShieldActivity shield, String url) {
        shield.current.webView.loadUrl(url);
        assertNull(client(shield).shouldInterceptRequest(shield.current.webView, request(url, true, false, Map.of())));
        client(shield).onPageStarted(shield.current.webView, url, null);
        settle(shield);
    }

    /** What the current tab's client answers for a sub-request from its page (null: it loads). */
    static WebResourceResponse fetch(ShieldActivity shield, String url, String accept) {
        return client(shield).shouldInterceptRequest(shield.current.webView,
                request(url, false, false, accept == null ? Map.of() : Map.of("Accept", accept)));
    }
}
