package app.evvatro.vpn;

import static adblock.RequestType.DOCUMENT;
import static adblock.RequestType.IMAGE;
import static adblock.RequestType.OTHER;
import static adblock.RequestType.SUBDOCUMENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adblock.AdBlockUtils;
import adblock.ExceptionRules;
import adblock.FilterEngine;
import adblock.HttpsScheme;
import adblock.Refused;
import adblock.ShieldLoader;
import adblock.Upgrade;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the blocker (B4) and the https policy (B5) decide by. */
@RunWith(AppTestRunner.class)
public class BlockerRulesTest {
    static final FilterEngine NET = AdBlockUtils.buildRuleSet(String.join("\n",
            "! network rules",
            "||adnxs.com^$third-party",
            "/sponsor-slot.$domain=news.example|~deals.news.example",
            "/pagead/*$script,subdocument",
            "||popads.example^$important",
            "@@||popads.example^",
            "||cdn.ads.example^",
            "@@||cdn.ads.example/ok/",
            "@@||bank.example^$document",
            "||noop.example^$redirect=noop.js",
            "||csp.example^$csp=script-src",
            "||nav.example^$document",
            "-ad-300x250.",
            "||portal.example^",
            "||stats.example.co.uk^$third-party"), "||second.example^");

    @Test
    public void networkRulesAndTheirOptions() {
        assertTrue(NET.matches("https://ib.adnxs.com/ut", "news.example", OTHER));
        assertFalse(NET.matches("https://ib.adnxs.com/ut", "www.adnxs.com", OTHER));
        assertTrue(NET.matches("https://cdn.example/sponsor-slot.js", "www.news.example", OTHER));
        assertFalse(NET.matches("https://cdn.example/sponsor-slot.js", "deals.news.example", OTHER));
        assertFalse(NET.matches("https://cdn.example/sponsor-slot.js", "blog.example", OTHER));
        assertTrue(NET.matches("https://cdn.example/pagead/show.js", "blog.example", OTHER));
        assertTrue(NET.matches("https://cdn.example/pagead/frame", "blog.example", SUBDOCUMENT));
        assertFalse(NET.matches("https://cdn.example/pagead/pic.png", "blog.example", IMAGE));
        assertTrue(NET.matches("https://popads.example/pop.js", "blog.example", OTHER));
        assertTrue(NET.matches("https://cdn.ads.example/no/a.js", "blog.example", OTHER));
        assertFalse(NET.matches("https://cdn.ads.example/ok/a.js", "blog.example", OTHER));
        assertFalse(NET.matches("https://popads.example/pop.js", "www.bank.example", OTHER));
        assertTrue(NET.matches("https://noop.example/a.js", "blog.example", OTHER));
        assertFalse(NET.matches("https://csp.example/a.js", "blog.example", OTHER));
        assertTrue(NET.matches("https://nav.example/land", "blog.example", DOCUMENT));
        assertFalse(NET.matches("https://cdn.example/x-ad-300x250.png", "blog.example", DOCUMENT));
        assertTrue(NET.matches("https://cdn.example/x-ad-300x250.png", "blog.example", IMAGE));
        assertFalse(NET.matches("https://portal.example/app.js", "blog.example", OTHER));
        assertFalse(NET.matches("https://stats.example.co.uk/s.js", "www.example.co.uk", OTHER));
        assertTrue(NET.matches("https://stats.example.co.uk/s.js", "other.co.uk", OTHER));
        assertTrue(NET.matches("https://second.example/s.js", null, OTHER));
        assertEquals(13, NET.count);
    }

    @Test
    public void elementHidingRules() {
        FilterEngine hide = AdBlockUtils.buildRuleSet(String.join("\n",
                "##.ad-banner", "##div[id^=\"ad-slot-\"]", "##.kept", "#@#.kept",
                "news.example,shop.example##.promo-box", "~forum.example##.signature-ad",
                "forum.example#@#.ad-banner", "##.box:has(.ad)", "example.com##+js(noeval)",
                "@@||blog.example^$generichide", "@@||reader.example^$elemhide"));
        assertEquals(List.of(".ad-banner", "div[id^=\"ad-slot-\"]", ".signature-ad"), hide.genericHideSelectors);
        assertEquals(Map.of("news.example", List.of(".promo-box"), "shop.example", List.of(".promo-box")), hide.hostHideSelectors);
        assertEquals(Map.of("forum.example", List.of(".signature-ad", ".ad-banner")), hide.hostUnhideSelectors);
        assertEquals(Set.of("blog.example"), hide.genericHideBypass);
        assertEquals(Set.of("reader.example"), hide.elemHideBypass);
        String script = ShieldLoader.buildScript(hide);
        assertTrue(script, script.contains("})([\".ad-banner\",\"div[id^=\\\"ad-slot-\\\"]\",\".signature-ad\"],{"));
        assertTrue(script, script.endsWith(",{\"forum.example\":[\".signature-ad\",\".ad-banner\"]},[\"blog.example\"],[\"reader.example\"]);"));
        assertFalse(ShieldLoader.isValidList("<html><body>moved</body></html>"));
        assertFalse(ShieldLoader.isValidList("! only a comment\n[Adblock Plus 2.0]"));
        assertTrue(ShieldLoader.isValidList("##.ad-banner"));
    }

    @Test
    public void videoRules() {
        ExceptionRules rules = ExceptionRules.parse(String.join("\n",
                "# comment", "host ads.video.example", "host Bad\"Host", "path www.video.example /api/ads",
                "path www.video.example", "prune playerResponse.adSlots", "prune a'b", "drop adRenderer",
                "hide ytd-ad-slot", "hide <script>", "skip skip-button", "advideo ad-showing", "unknown x"));
        assertEquals(Set.of("ads.video.example"), rules.hosts);
        assertEquals(1, rules.paths.size());
        assertEquals(List.of("playerResponse.adSlots"), rules.prune);
        assertEquals(List.of("adRenderer"), rules.drop);
        assertEquals(List.of("ytd-ad-slot"), rules.hide);
        assertEquals(List.of("skip-button"), rules.skip);
        assertEquals(List.of("ad-showing"), rules.advideo);
        assertEquals(7, rules.ruleCount());
        assertEquals(0, ExceptionRules.parse("host a.example\n" + "#".repeat(65536)).ruleCount());
        assertEquals("[\"a\",\"b\"]", AdBlockUtils.toJsonArray(List.of("a", "b")));
    }

    @Test
    public void httpsDecisions() {
        assertEquals(HttpsScheme.instance, AdBlockUtils.upgradeScheme("https://a.example/", null));
        assertEquals("https://a.example/x?y", ((Upgrade) AdBlockUtils.upgradeScheme("HTTP://a.example/x?y", null)).url);
        assertEquals(Refused.instance, AdBlockUtils.upgradeScheme("http://a.example/", "https://a.example/"));
        assertEquals(Refused.instance, AdBlockUtils.upgradeScheme("http:a.example", null));
        assertEquals(Refused.instance, AdBlockUtils.upgradeScheme("javascript:alert(1)", null));
        assertEquals(Refused.instance, AdBlockUtils.upgradeScheme("file:///sdcard/a.html", null));
    }
}
