package adblock;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;
import app.evvatro.vpn.ShieldActivity;

import java.time.format.DateTimeFormatter;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/** Kind 0 turns a log entry into a display line; any other kind passes recognized speech to the talk page. */
public final class TextActionHandler implements Function1 {
    /**
     * The types of first and second depend on kind: MainActivity and DateTimeFormatter for 0,
     * ShieldActivity and TabState otherwise.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public TextActionHandler(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object p) {
        switch (kind) {
            case 0: {
                LogEntry l = (LogEntry) p;
                int i = MainActivity.NO_VALUE;
                MainActivity self = (MainActivity) first;
                DateTimeFormatter df = (DateTimeFormatter) second;
                // at must be at least 16 characters long, or substring throws; characters 11 to 15
                // are shown as the time.
                String at = l.at;
                // A null site gives a day summary with the refused count; otherwise a catch line,
                // worded by beforeTouch.
                return l.site == null
                    ? self.getString(R.string.proof_day, MainActivity.formatDate(df, StringsKt.take(at, 10)), l.refused)
                    : l.beforeTouch
                        ? self.getString(
                            R.string.proof_caught_early,
                            MainActivity.formatDate(df, StringsKt.take(at, 10)),
                            at.substring(11, 16),
                            l.site,
                            l.tracker)
                        : self.getString(
                            R.string.proof_caught,
                            MainActivity.formatDate(df, StringsKt.take(at, 10)),
                            at.substring(11, 16),
                            l.site,
                            l.tracker);
            }
            default: {
                String text = (String) p;
                Set youtubeOrigins = ShieldActivity.youtubeOrigins;
                String cleaned = AppHelpers.cleanText(text);
                // Nothing left after cleaning: stop listening and announce that nothing was heard.
                if (cleaned.length() == 0) {
                    ShieldActivity self = (ShieldActivity) first;
                    self.listening = false;
                    self.announce(R.string.voice_nothing);
                } else {
                    TabState tab = (TabState) second;
                    String url = tab.webView.getUrl();
                    // A null URL, or one failing the home-origin test, ends here with nothing
                    // sent.
                    if (url != null) {
                        if (!StringsKt.startsWith(url, "https://app-home.example".concat("/"), false)) {
                            url = null;
                        }
                        if (url != null) {
                            // The page path, without fragment, query or trailing slash.
                            String path = StringsKt.removePrefix(url, "https://app-home.example");
                            String noFragment = StringsKt.substringBefore(path, '#', path);
                            String page = StringsKt.trimEnd(StringsKt.substringBefore(noFragment, '?', noFragment), '/');
                            // Only the two talk pages receive the text; any other page under the
                            // home origin is ignored.
                            if (Intrinsics.areEqual(page, "/talk") || Intrinsics.areEqual(page, "/zh/talk")) {
                                String s = AppHelpers.cleanText(cleaned);
                                // Build a JavaScript string literal, escaping anything outside plain ASCII
                                // and the characters that are special in scripts or HTML.
                                StringBuilder sb = new StringBuilder("\"");
                                for (int i = 0, length = s.length(); i < length; i++) {
                                    char c = s.charAt(i);
                                    if (' ' <= c && c < 0x7f && c != '"' && c != '\\' && c != '<' && c != '>'
                                            && c != '&' && c != '\'') {
                                        sb.append(c);
                                    } else {
                                        sb.append("\\u");
                                        // A char is at most 0xffff, so four hex digits always
                                        // suffice; surrogate pairs are escaped one half at a time.
                                        sb.append(String.format("%04x", (int) c));
                                    }
                                }
                                String quoted = sb.append('"').toString();
                                // Hand the text to the page's talk handler if it has one, else type it into its input box.
                                tab.webView.evaluateJavascript(
                                    "(function(t){try{if(window.ocTalk&&typeof window.ocTalk.heard==='function'){window.ocTalk.heard(t);return 'sent'}var e=document.getElementById('dv-in');if(!e)return 'none';e.value=t;e.dispatchEvent(new Event('input',{bubbles:true}));e.focus();return 'typed'}catch(x){return 'none'}})("
                                        .concat(quoted)
                                        .concat(")"),
                                    null);
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
