package app.evvatro.vpn;

import static app.evvatro.vpn.ShieldKit.open;
import static app.evvatro.vpn.ShieldKit.settle;
import static app.evvatro.vpn.ShieldKit.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import adblock.TabState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class BrowserJobsTest {
    static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void type(ShieldActivity shield, String text) {
        shield.url.setText(text);
        shield.url.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    /** B1: the browser opens at the home page, at an address, or on the witness record. */
    @Test
    public void opensAtHomeAtAnAddressOrOnTheWitness() {
        ShieldActivity home = open();
        assertEquals("https://portal.example/citizens", web(home).getLastLoadedUrl());
        assertEquals(View.VISIBLE, home.bar.getVisibility());
        assertEquals(home.getString(R.string.signal), shadowOf(latest()).getTitle());

        ShieldActivity page = open("start", "https://shop.example/basket");
        assertEquals("https://shop.example/basket", web(page).getLastLoadedUrl());

        ShieldActivity inside = open("start", "https://portal.example/talk", "inside", true);
        assertEquals(View.GONE, inside.bar.getVisibility());

        ShieldActivity witness = open("start", "", "witness", true);
        assertNull(web(witness).getLastLoadedUrl());
        assertTrue(witness.url.hasFocus());
        AlertDialog record = latest();
        assertEquals(witness.getString(R.string.witness), shadowOf(record).getTitle());
        assertEquals(witness.getString(R.string.witness_none), shadowOf(record).getMessage().toString());
    }

    /** B2: words and addresses typed in the address field, and the search engine picker. */
    @Test
    public void goesToAnAddressOrSearchesWithThePickedEngine() {
        ShieldActivity shield = open("start", "");
        type(shield, "news.example/today");
        assertEquals("https://news.example/today", web(shield).getLastLoadedUrl());
        type(shield, "http://shop.example/");
        assertEquals("https://shop.example/", web(shield).getLastLoadedUrl());
        type(shield, "cheap flights");
        assertEquals("https://duckduckgo.com/?q=cheap+flights", web(shield).getLastLoadedUrl());

        shield.bar.getChildAt(2).performClick();
        AlertDialog picker = latest();
        RadioGroup engines = findGroup(picker.getWindow().getDecorView());
        RadioButton mojeek = (RadioButton) engines.getChildAt(3);
        assertTrue(((RadioButton) engines.getChildAt(0)).isChecked());
        mojeek.performClick();
        assertEquals("mojeek", shield.getSharedPreferences("shield", 0).getString("search", null));
        assertFalse(picker.isShowing());
        type(shield, "weather rome");
        assertEquals("https://www.mojeek.com/search?q=weather+rome", web(shield).getLastLoadedUrl());

        shield.bar.getChildAt(2).performClick();
        RadioGroup again = findGroup(latest().getWindow().getDecorView());
        assertTrue(((RadioButton) again.getChildAt(3)).isChecked());
        RadioButton none = (RadioButton) again.getChildAt(4);
        assertEquals(shield.getString(R.string.shield_search_none), none.getText().toString());
        none.performClick();
        type(shield, "more words");
        type(shield, "   ");
        assertEquals("https://www.mojeek.com/search?q=weather+rome", web(shield).getLastLoadedUrl());
        type(shield, "ftp://files.example/a");
        assertEquals("https://www.mojeek.com/search?q=weather+rome", web(shield).getLastLoadedUrl());
    }

    /** B3: tabs opened, switched and closed from the tab list, up to eight, each wiped as it goes. */
    @Test
    public void opensSwitchesAndClosesTabs() {
        CookieManager.getInstance().setCookie("https://shop.example", "id=1");
        ActivityController<ShieldActivity> run =
                Robolectric.buildActivity(ShieldActivity.class,
                        new Intent().putExtra("start", "https://shop.example/")).setup();
        ShieldActivity shield = run.get();
        settle(shield);
        TabState first = shield.current;
        shield.count.performClick();
        AlertDialog list = latest();
        assertEquals("1 tab\n0 requests refused on this tab", shadowOf(list).getTitle().toString());
        ShieldKit.press(list, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, shield.tabs.size());
        assertTrue(shield.url.hasFocus());
        type(shield, "news.example");
        assertEquals("https://news.example", web(shield).getLastLoadedUrl());
        assertEquals("2", shield.count.getText().toString());

        shield.count.performClick();
        ShadowAlertDialog tabs = shadowOf(latest());
        assertEquals("[shop.example, news.example]", Arrays.toString(tabs.getItems()));
        tabs.clickOnItem(0);
        assertEquals(first, shield.current);
        assertEquals("https://shop.example/", shield.url.getText().toString());

        shield.count.performClick();
        ShieldKit.press(latest(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1, shield.tabs.size());
        assertTrue(shadowOf(first.webView).wasDestroyCalled());
        assertTrue(shadowOf(first.webView).wasClearCacheCalled());
        assertEquals("https://news.example", shield.url.getText().toString());

        while (shield.tabs.size() < 8) shield.showTab(shield.createTab(false));
        shield.count.performClick();
        assertEquals(View.GONE, latest().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        shield.onBackPressed();
        assertEquals(7, shield.tabs.size());

        TabState open = shield.current;
        run.pause().stop().destroy();
        assertTrue(shadowOf(open.webView).wasDestroyCalled());
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    /** B3: pages open windows in new tabs only on a tap and below eight; back walks history, then closes tabs. */
    @Test
    public void windowsAndBackRules() {
        ShieldActivity shield = open("start", "https://shop.example/");
        WebChromeClient chrome = web(shield).getWebChromeClient();
        WebView opener = shield.current.webView;
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertFalse(chrome.onCreateWindow(opener, false, false, message));
        assertEquals(1, shield.tabs.size());
        assertTrue(chrome.onCreateWindow(opener, false, true, message));
        assertEquals(2, shield.tabs.size());
        assertEquals(shield.current.webView, transport.getWebView());
        while (shield.tabs.size() < 8) shield.createTab(false);
        assertFalse(chrome.onCreateWindow(opener, false, true, Message.obtain()));
        assertEquals(2, shield.tabs.get(0).refusedCount);

        web(shield).setCanGoBack(true);
        shield.onBackPressed();
        assertEquals(1, web(shield).getGoBackInvocations());
        assertEquals(8, shield.tabs.size());
        while (shield.tabs.size() > 1) shield.closeTab(shield.current);
        shield.count.performClick();
        ShieldKit.press(latest(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(shield.isFinishing());
    }

    /** B9: a page's file field opens a picker and gets the picked file; downloads are refused with a word. */
    @Test
    public void uploadsAPickedFileAndRefusesDownloads() throws Exception {
        ShieldActivity shield = open("start", "https://shop.example/upload");
        WebChromeClient chrome = web(shield).getWebChromeClient();
        List<Object> answers = new ArrayList<>();
        ValueCallback<Uri[]> field = files -> answers.add(files == null ? null : Arrays.asList(files));
        assertTrue(chrome.onShowFileChooser(shield.current.webView, field, new Picker()));
        ShadowActivity.IntentForResult asked = shadowOf(shield).getNextStartedActivityForResult();
        assertEquals(41, asked.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        Uri photo = Uri.parse("content://media/external/images/7");
        ShieldKit.withWebViewProvider(() -> shadowOf(shield).receiveResult(asked.intent,
                Activity.RESULT_OK, new Intent().setData(photo)));
        assertEquals(List.of(List.of(photo)), answers);
        assertNull(shield.pendingFiles);

        shadowOf(shield.getApplication()).checkActivities(true);
        chrome.onShowFileChooser(shield.current.webView, field, new Picker());
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
        assertEquals(shield.getString(R.string.shield_no_picker), ShadowToast.getTextOfLatestToast());

        shadowOf(shield).clearNextStartedActivities();
        web(shield).getDownloadListener().onDownloadStart("https://shop.example/invoice.pdf", "agent",
                "attachment", "application/pdf", 2048);
        assertEquals(shield.getString(R.string.shield_no_downloads), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(shield).getNextStartedActivity());
    }

    /** A page's file field, as the WebView describes it. */
    static final class Picker extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
    }

    static RadioGroup findGroup(View view) {
        if (view instanceof RadioGroup) return (RadioGroup) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RadioGroup found = findGroup(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
