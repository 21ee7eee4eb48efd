package adblock;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;
import app.evvatro.vpn.ShieldActivity;

import java.time.format.DateTimeFormatter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

/** Kind 0 turns a log entry into a display line; any other kind passes recognized speech to the talk page. */
public final class TextActionHandler implements Function1, WebViewCompat.WebMessageListener {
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
                String cleaned = AppUtils.cleanText(text);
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
                        if (!StringsKt.startsWith(url, "https://portal.example".concat("/"), false)) {
                            url = null;
                        }
                        if (url != null) {
                            // The page path, without fragment, query or trailing slash.
                            String path = StringsKt.removePrefix(url, "https://portal.example");
                            String noFragment = StringsKt.substringBefore(path, '#', path);
                            String page = StringsKt.trimEnd(StringsKt.substringBefore(noFragment, '?', noFragment), '/');
                            // Only the two talk pages receive the text; any other page under the
                            // home origin is ignored.
                            if (Intrinsics.areEqual(page, "/talk") || Intrinsics.areEqual(page, "/zh/talk")) {
                                String s = AppUtils.cleanText(cleaned);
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

    /**
     * Kind 2, the "ocApp" listener of the portal origin: a string the talk page posts is its
     * reply, said aloud while voice input is on for the tab shown. Once it has been said,
     * ShieldCallback mode 3 starts listening again. Here first holds the tab (filled in after the
     * listener is added) and second the activity. Other kinds ignore page messages.
     */
    @Override
    public final void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
            boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        if (kind != 2 || !isMainFrame || message == null
                || message.getType() != WebMessageCompat.TYPE_STRING) {
            return;
        }
        ShieldActivity self = (ShieldActivity) second;
        TabState tab = (TabState) ((Ref.ObjectRef) first).element;
        String data = message.getData();
        if (data == null || tab == null || tab != self.current || !self.listening || self.isFinishing()) {
            return;
        }
        String reply = AppUtils.cleanText(data);
        if (reply.length() == 0) {
            return;
        }
        self.speaker().speak(reply, new ShieldCallback(self, 3));
    }
}
