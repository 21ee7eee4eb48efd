package app.evvatro.vpn;

import static app.evvatro.vpn.ShieldKit.client;
import static app.evvatro.vpn.ShieldKit.fetch;
import static app.evvatro.vpn.ShieldKit.open;
import static app.evvatro.vpn.ShieldKit.request;
import static app.evvatro.vpn.ShieldKit.visit;
import static app.evvatro.vpn.ShieldKit.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import adblock.AdBlockUtils;
import adblock.RequestType;
import adblock.ShieldLoader;
import adblock.ShieldListsTask;
import adblock.ShieldWebClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class BlockerJobsTest {
    static void refused(WebResourceResponse response) {
        assertEquals(204, response.getStatusCode());
    }

    /** B4: a page's ad, tracker and video-ad requests are refused and counted; its exceptions load; hiding runs. */
    @Test
    public void blocksAdsAndTrackersAndCountsThem() throws Exception {
        ShieldActivity shield = open("start", "https://shop.example/");
        visit(shield, "https://shop.example/");
        assertEquals(ShieldLoader.script, web(shield).getLastEvaluatedJavascript());
        assertTrue(ShieldLoader.script.contains("\".ad-banner\""));

        refused(fetch(shield, "https://stats.doubleclick.net/p.gif", "image/webp"));
        refused(fetch(shield, "https://cdn.pics.example/ads/banner/top.png", "image/png"));
        refused(fetch(shield, "https://shop.example/sponsor-slot.js", null));
        assertNull(fetch(shield, "https://cdn.example.net/ads/banner/logo.png", "image/png"));
        assertNull(fetch(shield, "https://shop.example/app.js", null));
        assertEquals(3, shield.current.refusedCount);
        // A tracker's own site loads its own parts.
        visit(shield, "https://www.hotjar.com/");
        assertNull(fetch(shield, "https://static.hotjar.com/c/hotjar.js", null));

        visit(shield, "https://www.youtube.com/watch?v=7");
        refused(fetch(shield, "https://www.youtube.com/api/stats/ads?ver=2", null));
        assertNull(fetch(shield, "https://www.youtube.com/youtubei/v1/player", null));
        // The video rules' server copy replaces the bundled one (fetched at start when none is kept).
        long until = System.currentTimeMillis() + 15000;
        while (!shield.blockRules.hosts.contains("ad.youtube-nocookie.com") && System.currentTimeMillis() < until) Thread.sleep(50);
        assertTrue(new File(shield.getFilesDir(), "shield-youtube.rules").isFile());
        refused(fetch(shield, "https://ad.youtube-nocookie.com/slot", null));
        assertEquals(5, shield.current.refusedCount);

        shield.count.performClick();
        assertEquals("1 tab\n5 requests refused on this tab", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(5, AdBlockUtils.getDailyBlockCount(shield));
        assertEquals(5, shield.getSharedPreferences("blocker", 0).getLong("total", 0));
    }

    /** B4: the filter lists are fetched when missing or a day old; a fresh copy is kept, a page instead of a list is not. */
    @Test
    public void fetchesAndRefreshesTheFilterLists() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File ads = new File(app.getFilesDir(), ShieldLoader.fileName("ads"));
        File privacy = new File(app.getFilesDir(), ShieldLoader.fileName("privacy"));
        try {
            Files.writeString(ads.toPath(), "||kept.example^\n");
            Files.writeString(privacy.toPath(), "<html>old</html>");
            privacy.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
            new ShieldListsTask(app, 0).run();
            assertEquals("||kept.example^\n", Files.readString(ads.toPath()));
            assertTrue(Files.readString(privacy.toPath()).contains("||google-analytics.com^"));
            assertTrue(ShieldLoader.engine.matches("https://kept.example/a.js", "news.example", RequestType.OTHER));
            assertTrue(ShieldLoader.engine.matches("https://www.google-analytics.com/g.js", "news.example", RequestType.OTHER));
            assertFalse(ShieldLoader.engine.matches("https://ads.example.com/a.js", "news.example", RequestType.OTHER));
            assertFalse(ShieldLoader.isValidList("<!doctype html><p>not a list"));
        } finally {
            ads.delete();
            privacy.delete();
            ShieldLoader.ensure(app);
        }
        // With no copy kept, the bundled lists are read.
        assertTrue(ShieldLoader.engine.matches("https://ads.example.com/a.js", "news.example", RequestType.OTHER));
    }

    /** B5: http is upgraded to https, or refused with a page when there is no secure version; http never loads inside a page. */
    @Test
    public void upgradesHttpOrRefusesItWithAPage() {
        ShieldActivity shield = open("start", "https://shop.example/");
        ShieldWebClient client = client(shield);
        WebView view = shield.current.webView;
        assertTrue(client.shouldOverrideUrlLoading(view, request("http://news.example/story", true, true, Map.of())));
        assertEquals("https://news.example/story", web(shield).getLastLoadedUrl());
        client.onReceivedError(view, request("https://news.example/story", true, false, Map.of()), new Failed());
        String refusal = shield.getString(R.string.shield_https_refused);
        assertTrue(web(shield).getLastLoadDataWithBaseURL().data.contains(refusal));

        client.shouldOverrideUrlLoading(view, request("http://loop.example/", true, true, Map.of()));
        assertEquals("https://loop.example/", web(shield).getLastLoadedUrl());
        view.loadDataWithBaseURL(null, "", "text/html", "utf-8", null); // the page it showed
        client.shouldOverrideUrlLoading(view, request("http://loop.example/", true, false, true, Map.of()));
        assertEquals("https://loop.example/", web(shield).getLastLoadedUrl());
        assertTrue(web(shield).getLastLoadDataWithBaseURL().data.contains(refusal));

        WebResourceResponse page = client.shouldInterceptRequest(view, request("http://plain.example/", true, false, Map.of()));
        assertEquals(200, page.getStatusCode());
        refused(fetch(shield, "http://cdn.example/lib.js", null));
        refused(fetch(shield, "ws://chat.example/live", null));
    }

    /** B5: what else a page may navigate to: https frames, mail links on a tap, nothing of other schemes. */
    @Test
    public void navigationRules() {
        ShieldActivity shield = open("start", "https://shop.example/");
        ShieldWebClient client = client(shield);
        WebView view = shield.current.webView;
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://maps.example/embed", false, false, Map.of())));
        assertTrue(client.shouldOverrideUrlLoading(view, request("http://maps.example/embed", false, false, Map.of())));
        assertTrue(client.shouldOverrideUrlLoading(view, request("intent://scan/#Intent;end", true, true, Map.of())));
        assertTrue(client.shouldOverrideUrlLoading(view, request("mailto:help@shop.example", true, false, Map.of())));
        assertNull(shadowOf(shield).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(view, request("mailto:help@shop.example", true, true, Map.of())));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(shield).getNextStartedActivity().getAction());
        assertEquals("https://shop.example/", web(shield).getLastLoadedUrl());
        // A page sent to an ad host without a tap is cancelled and counted; with a tap it goes.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://popads.example/land", true, false, Map.of())));
        assertEquals("https://shop.example/", web(shield).getLastLoadedUrl());
        assertEquals(1, shield.current.refusedCount);
        client.shouldOverrideUrlLoading(view, request("https://news.example/", true, true, Map.of()));
        assertEquals("https://news.example/", web(shield).getLastLoadedUrl());

        // The home site's server errors give the "away" page with a way back.
        client.onReceivedHttpError(view, request("https://portal.example/citizens", true, false, Map.of()),
                new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", Map.of(), null));
        ShadowLooper.idleMainLooper();
        assertTrue(web(shield).getLastLoadDataWithBaseURL().data.contains("href='https://portal.example/citizens'"));
    }

    static final class Failed extends WebResourceError {
        public int getErrorCode() { return -2; }
        public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
    }
}
