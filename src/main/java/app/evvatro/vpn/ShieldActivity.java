/*
 * Runs a tabbed browser screen in which each tab is a WebView with script injection, blocking
 * counters and per-tab storage isolation. onCreate loads the YouTube rule set, turns it into a
 * page script, registers with the shared ShieldLoader, builds every view in code, then creates the
 * first tab and navigates to the start address. createTab configures one WebView (profile,
 * cookies, settings, user agent, document-start scripts, clients) and appends it to tabs. show
 * makes a tab current and refreshes the toolbar, address text, tab count, flag strip and witness
 * lookup. closeTab, releaseTab and onDestroy tear tabs down and wipe their data, and the voice
 * methods only run on the portal's talk pages.
 */
package app.evvatro.vpn;

import androidx.webkit.Profile;
import androidx.webkit.ProfileStore;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.webkit.UserAgentMetadata;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import adblock.AdBlockUtils;
import adblock.AppUtils;
import adblock.CallbackTask;
import adblock.ExceptionRules;
import adblock.ShieldListsTask;
import adblock.NativeLibraryLoadTask;
import adblock.SearchEngine;
import adblock.SearchEngines;
import adblock.SearchHeuristics;
import adblock.ShieldChromeClient;
import adblock.ShieldBarClickListener;
import adblock.ShieldDialogClickListener;
import adblock.ShieldDownloadListener;
import adblock.ShieldEditorActionListener;
import adblock.ShieldLoader;
import adblock.ShieldTask;
import adblock.ShieldCallback;
import adblock.ShieldTouchListener;
import adblock.ShieldUtil;
import adblock.ShieldWebClient;
import adblock.SpeechController;
import adblock.TabState;
import adblock.TaskRunnable;
import adblock.TextActionHandler;
import adblock.TimedSiteList;
import adblock.UserAgentPatterns;
import adblock.WitnessLoader;

import kotlin.text.MatchResult;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.Lazy;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;

import kotlin.jvm.internal.Ref;

import kotlin.text.Regex;

import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

public final class ShieldActivity extends Activity {
    /**
     * Every open tab in creation order. createTab appends, closeTab and onDestroy remove, and show
     * displays its size as the tab count.
     */
    public final ArrayList<TabState> tabs = new ArrayList<>();
    /**
     * The tab whose WebView is attached to holder. Only show assigns it, and currentHost,
     * navigateTo and onBackPressed read it without a null check, so show must run first; onCreate
     * does this right after the first createTab.
     */
    public TabState current;
    /**
     * The YouTube script followed by a call carrying the rule arrays as JSON. It stays empty until
     * onCreate builds it, and createTab injects it for YOUTUBE_ORIGINS.
     */
    public String blockScript = "";
    /**
     * Volatile, so a rule set stored from another thread is visible to readers without a lock.
     * Until onCreate replaces it, it holds the set parsed from empty text.
     */
    public volatile ExceptionRules blockRules =
            AdBlockUtils.parseRules("");
    /**
     * Text of the bundled consent script, which createTab injects into every origin.
     */
    public String consent = "";
    /**
     * Incremented before use in each per-tab profile name, so names made by one activity differ in
     * their number part. The random hex suffix keeps them apart across sessions.
     */
    public int counter;
    /**
     * A file chooser callback waiting for a result. onActivityResult hands it the parsed result
     * for request code 41 and then clears it.
     */
    public ValueCallback<Uri[]> pendingFiles;
    /**
     * Origin rules for addDocumentStartJavaScript. The wildcard entries cover subdomains and the
     * bare entries cover the apex hosts.
     */
    public static final Set<String> YOUTUBE_ORIGINS = SetsKt.setOf(new String[]{
            "https://youtube.com", "https://*.youtube.com",
            "https://youtube-nocookie.com", "https://*.youtube-nocookie.com"});
    /**
     * The views below are created in onCreate and stay null before it runs, which is why
     * updateBars tests speak and refreshHostStatus tests eye.
     */
    public EditText url;
    public android.widget.ImageButton eye;
    public android.widget.TextView count;
    public android.widget.LinearLayout bar;
    public android.widget.TextView clear;
    public android.widget.TextView flag;
    public android.widget.FrameLayout holder;
    public android.widget.TextView speak;
    /**
     * Request code sent with the microphone permission request. onRequestPermissionsResult ignores
     * results carrying any other code.
     */
    private static final int PERM = 7;
    /**
     * Holds the value that speaker() casts to SpeechController.
     */
    public final Lazy voice;

    public final Lazy trackers;
    /**
     * A single thread, so the ShieldTask and WitnessLoader jobs queued here run one at a time in
     * submission order. onDestroy shuts it down.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Its Boolean value decides whether tabs get named WebView profiles and whether stale profiles
     * are cleaned up in onCreate.
     */
    public final Lazy profilesSupported;
    /**
     * seenUrls refers to this same object, so an entry added under either name is seen under both.
     */
    public final java.util.HashSet<String> seen = new java.util.HashSet<>();
    /** The same set under the name the witness tasks use. */
    public final java.util.HashSet<String> seenUrls = seen;
    /**
     * Its Boolean value gates every addDocumentStartJavaScript call in this class.
     */
    public final Lazy documentStartScripts;
    /**
     * Drives privacyHeaders and the navigator override script. A tab created while it is false
     * gets neither.
     */
    public boolean gpc;
    /**
     * Comes from the launch intent's "inside" extra. When true, the first tab uses the home
     * profile, the toolbar is hidden on portal hosts and the signal dialog is skipped.
     */
    public boolean inside;
    /**
     * The names the web client and the dialogs read: the address field (url), the signal (gpc),
     * and the YouTube and consent scripts (blockScript, consent). Each is set once in onCreate,
     * together with the field it names.
     */
    public EditText address;
    public boolean privacyMode;
    /**
     * Copies of blockScript and consent, assigned once both have loaded in onCreate.
     */
    public String pageScript = "";
    public String filterScript = "";

    /**
     * Only builds the lazy holders. No view or preference is touched until onCreate.
     */
    public ShieldActivity() {
        trackers = new Lazy(new ShieldCallback(this, 1));
        voice = new Lazy(new ShieldCallback(this, 2));
        profilesSupported = new Lazy(new NativeLibraryLoadTask(0));
        documentStartScripts = new Lazy(new NativeLibraryLoadTask(1));
    }

    @Override
    public final void onCreate(android.os.Bundle savedInstanceState) {
        // The whole body is wrapped so that checked exceptions from asset reads leave through
        // rethrowUnchecked as the same throwable.
        try {
            super.onCreate(savedInstanceState);
            // On API 33 and later a helper handles the recents screenshot. Earlier versions set
            // FLAG_SECURE, which keeps the window out of screenshots and screen recording.
            if (android.os.Build.VERSION.SDK_INT >= 33) ShieldUtil.disableRecentsScreenshot(this);
            else getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE,
                    android.view.WindowManager.LayoutParams.FLAG_SECURE);
            // Only the exact stored string "on" enables the signal. A missing key or "off" gives
            // false.
            gpc = "on".equals(getSharedPreferences("signal", 0).getString("gpc", null));
            privacyMode = gpc;
            if ((Boolean) profilesSupported.getValue()) {
                // Drop per-tab profiles left over from earlier sessions
                try {
                    ProfileStore store = ProfileStore.getInstance();
                    // The feature check throws into the outer catch, so on devices without
                    // multi-profile support the cleanup is skipped without error.
                    if (!WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) throw new UnsupportedOperationException();
                    // Names are collected first and deleted in a second loop, so the store is not
                    // modified while its name list is being walked.
                    ArrayList<String> stale = new ArrayList<>();
                    for (String name : store.getAllProfileNames()) {
                        // Only per-tab names with the "oc-tab-" prefix are removed, so the
                        // "oc-home" profile survives from one session to the next.
                        if (StringsKt.startsWith(name, "oc-tab-", false)) stale.add(name);
                    }
                    for (String name : stale) {
                        // Each deletion has its own catch, so one failing name does not stop the
                        // rest.
                        try { store.deleteProfile(name); } catch (Throwable ignored) { }
                    }
                } catch (Throwable ignored) { }
            }
            // A stored rule file in the app's files directory takes precedence over the bundled
            // asset.
            File grown = new File(getFilesDir(), "shield-youtube.rules");
            ExceptionRules grownSet = grown.isFile() ? AdBlockUtils.parseRules(FilesKt.readText(grown, StandardCharsets.UTF_8)) : null;
            // Falls back to the bundled rules when no stored file exists or it parsed to zero
            // rules, so an empty or unparsable download never leaves the blocker without rules.
            if (grownSet == null || grownSet.ruleCount() <= 0) {
                BufferedReader rulesReader = new BufferedReader(new InputStreamReader(
                        getAssets().open("shield/youtube.rules"), StandardCharsets.UTF_8), 8192);
                String bundledRules;
                try {
                    bundledRules = TextStreamsKt.readText(rulesReader);
                } catch (Throwable e) {
                    // closeFinally closes the reader while keeping the read error as the one
                    // thrown. The null form after the try closes it on success.
                    CloseableKt.closeFinally(rulesReader, e);
                    throw e;
                }
                CloseableKt.closeFinally(rulesReader, null);
                grownSet = AdBlockUtils.parseRules(bundledRules);
            }
            // The local set pins one rule object, so all five arrays written into the script come
            // from the same set even if blockRules is replaced meanwhile.
            blockRules = grownSet;
            ExceptionRules set = blockRules;
            BufferedReader scriptReader = new BufferedReader(new InputStreamReader(
                    getAssets().open("shield/youtube.js"), StandardCharsets.UTF_8), 8192);
            String yt;
            try {
                yt = TextStreamsKt.readText(scriptReader);
            } catch (Throwable e) {
                CloseableKt.closeFinally(scriptReader, e);
                throw e;
            }
            CloseableKt.closeFinally(scriptReader, null);
            // Trailing whitespace and one trailing semicolon are removed before the object literal
            // and ";" are appended. A source ending in "f;\n" becomes "f({...});", making the last
            // expression a call that receives the rule arrays.
            blockScript = StringsKt.removeSuffix(StringsKt.trimEnd(yt).toString(), ";")
                    + "({\"prune\":" + AdBlockUtils.toJsonArray(set.prune) + ",\"drop\":"
                    + AdBlockUtils.toJsonArray(set.drop) + ",\"hide\":" + AdBlockUtils.toJsonArray(set.hide)
                    + ",\"skip\":" + AdBlockUtils.toJsonArray(set.skip) + ",\"advideo\":"
                    + AdBlockUtils.toJsonArray(set.advideo) + "});";
            BufferedReader consentReader = new BufferedReader(new InputStreamReader(
                    getAssets().open("shield/consent.js"), StandardCharsets.UTF_8), 8192);
            String consentScript;
            try {
                consentScript = TextStreamsKt.readText(consentReader);
            } catch (Throwable e) {
                CloseableKt.closeFinally(consentReader, e);
                throw e;
            }
            CloseableKt.closeFinally(consentReader, null);
            consent = consentScript;
            pageScript = blockScript;
            filterScript = consent;
            File grown2 = new File(getFilesDir(), "shield-youtube.rules");
            // A refresh starts on its own thread when the file is missing or is 21600000 ms (six
            // hours) old or older. A file written seven hours earlier is 25200000 ms old, so it
            // qualifies.
            if (!grown2.isFile() || System.currentTimeMillis() - grown2.lastModified() >= 21600000L)
                new Thread(new TaskRunnable(this, grown2, 11)).start();
            ShieldLoader loader = ShieldLoader.instance;
            ShieldCallback onLoaded = new ShieldCallback(this, 4);
            Context appContext = getApplicationContext();
            boolean startLoad = false;
            // Locking the shared loader makes the loaded check, the waiting-list add and the
            // loading flag one step. Already loaded means the callback is queued at once;
            // otherwise it waits, and only the first waiter claims the load.
            synchronized (loader) {
                if (ShieldLoader.loaded != null) {
                    ShieldLoader.executor.execute(new CallbackTask(1, onLoaded));
                } else {
                    ShieldLoader.waiting.add(onLoaded);
                    if (!ShieldLoader.loading) {
                        ShieldLoader.loading = true;
                        startLoad = true;
                    }
                }
            }
            // The load is submitted after the lock is released, and only by the caller that set
            // loading, so concurrent activities never start two loads.
            if (startLoad) ShieldLoader.executor.execute(new ShieldListsTask(appContext, 0));
            worker.execute(new ShieldTask(this, 6));
            android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Converts 12 dp to pixels, for example 12 × 2.75 = 33 px on a 2.75 density screen.
            int padding = (int) (12 * metrics.density);
            android.widget.EditText edit = new android.widget.EditText(this);
            edit.setSingleLine();
            edit.setHint(getString(R.string.shield_address_search));
            edit.setContentDescription(getString(R.string.shield_address_search));
            // URI keyboard without suggestions. The IME flag asks the keyboard not to learn from
            // what is typed, and autofill is excluded for the field and its children.
            edit.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_VARIATION_URI
                    | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            edit.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_GO
                    | android.view.inputmethod.EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
            edit.setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            edit.setTextColor(0xFFDDDDDD);
            edit.setHintTextColor(0xFF888888);
            edit.setPadding(padding, padding, padding, padding);
            edit.setOnEditorActionListener(new ShieldEditorActionListener(this));
            url = edit;
            // url and address name the same EditText.
            address = edit;
            android.widget.TextView countView = new android.widget.TextView(this);
            countView.setGravity(android.view.Gravity.CENTER);
            countView.setTextColor(0xFFDDDDDD);
            countView.setTextSize(14);
            countView.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
            countView.setOnClickListener(new ShieldBarClickListener(this, 3));
            count = countView;
            android.widget.ImageButton searchButton = new android.widget.ImageButton(this);
            searchButton.setImageResource(R.drawable.search);
            searchButton.setBackground(null);
            searchButton.setContentDescription(getString(R.string.shield_search));
            searchButton.setOnClickListener(new ShieldBarClickListener(this, 4));
            android.widget.ImageButton witnessButton = new android.widget.ImageButton(this);
            witnessButton.setImageResource(R.drawable.witness);
            witnessButton.setBackground(null);
            witnessButton.setContentDescription(getString(R.string.witness));
            witnessButton.setOnClickListener(new ShieldBarClickListener(this, 0));
            eye = witnessButton;
            android.widget.LinearLayout toolbarLayout = new android.widget.LinearLayout(this);
            toolbarLayout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            toolbarLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);
            // Zero width with weight 1 lets the address field take whatever the three 48 dp square
            // buttons leave.
            toolbarLayout.addView(url, new android.widget.LinearLayout.LayoutParams(0,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            int buttonSize = (int) (48 * metrics.density);
            toolbarLayout.addView(count, new android.widget.LinearLayout.LayoutParams(buttonSize, buttonSize));
            toolbarLayout.addView(searchButton, new android.widget.LinearLayout.LayoutParams(buttonSize, buttonSize));
            toolbarLayout.addView(eye, new android.widget.LinearLayout.LayoutParams(buttonSize, buttonSize));
            bar = toolbarLayout;
            android.widget.TextView clearView = new android.widget.TextView(this);
            clearView.setText(getString(R.string.shield_tunnel_off));
            clearView.setTextColor(0xFF999999);
            clearView.setTextSize(12);
            clearView.setPadding(padding, padding / 2, padding, 0);
            clearView.setVisibility(android.view.View.GONE);
            clear = clearView;
            android.widget.TextView flagView = new android.widget.TextView(this);
            flagView.setTextSize(13);
            flagView.setTextColor(0xFFF4F6F8);
            flagView.setPadding(padding, padding / 2, padding, padding / 2);
            flagView.setClickable(true);
            flagView.setFocusable(true);
            flagView.setVisibility(android.view.View.GONE);
            flagView.setOnClickListener(new ShieldBarClickListener(this, 1));
            flag = flagView;
            holder = new android.widget.FrameLayout(this);
            android.widget.TextView speakView = new android.widget.TextView(this);
            speakView.setTextSize(15);
            speakView.setGravity(android.view.Gravity.CENTER);
            speakView.setPadding(padding * 2, padding, padding * 2, padding);
            speakView.setClickable(true);
            speakView.setFocusable(true);
            speakView.setVisibility(android.view.View.GONE);
            speakView.setOnClickListener(new ShieldBarClickListener(this, 2));
            speak = speakView;
            // Runs after speak is assigned because it writes to that view, and it is the first
            // place onCreate reads speaker().
            updateSpeakButton();
            android.widget.FrameLayout contentFrame = new android.widget.FrameLayout(this);
            contentFrame.addView(holder, new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
            // The voice button floats 48 dp high at the top end corner of the web content, over
            // the page.
            android.widget.FrameLayout.LayoutParams speakParams = new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, buttonSize,
                    android.view.Gravity.TOP | android.view.Gravity.END);
            speakParams.setMargins(padding, padding, padding, padding);
            contentFrame.addView(speak, speakParams);
            android.widget.LinearLayout rootLayout = new android.widget.LinearLayout(this);
            rootLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
            rootLayout.setBackgroundColor(0xFF000000);
            rootLayout.addView(clear, new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
            rootLayout.addView(bar, new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
            rootLayout.addView(flag, new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
            // Zero height with weight 1 gives the content frame all the height left after the
            // three bars.
            rootLayout.addView(contentFrame, new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    0, 1));
            setContentView(rootLayout);
            android.content.Intent intent = getIntent();
            // False when there is no intent or no "inside" extra.
            inside = intent != null && intent.getBooleanExtra("inside", false);
            worker.execute(new ShieldTask(this, 0));
            // The tab must exist and be shown before navigateTo, which reads current.
            TabState tab = createTab(inside);
            show(tab);
            android.content.Intent launchIntent = getIntent();
            String startUrl = launchIntent != null ? launchIntent.getStringExtra("start")
                    : null;
            // With no "start" extra the portal's citizens page opens. An empty "start" value
            // focuses the address field instead of loading anything.
            if (startUrl == null) startUrl = "https://portal.example/citizens";
            updateBars(startUrl);
            if (startUrl.length() > 0) navigateTo(startUrl);
            else url.requestFocus();
            String saved = getSharedPreferences("signal", android.content.Context.MODE_PRIVATE)
                    .getString("gpc", null);
            // Three states: on, off, or null when unanswered. The dialog appears only for an
            // unanswered choice outside "inside" launches.
            Boolean decision = "on".equals(saved) ? Boolean.TRUE
                    : "off".equals(saved) ? Boolean.FALSE : null;
            if (decision == null && !inside) {
                new android.app.AlertDialog.Builder(this).setTitle(R.string.signal)
                        .setMessage(R.string.signal_about)
                        .setPositiveButton(R.string.signal_yes,
                                new ShieldDialogClickListener(this, 0))
                        .setNegativeButton(R.string.signal_no,
                                new ShieldDialogClickListener(this, 1)).show();
            }
            android.content.Intent shareIntent = getIntent();
            // The witness lookup gets null as the host when the current page is not https or is on
            // a portal host.
            if (shareIntent != null && shareIntent.getBooleanExtra("witness", false)) {
                String currentHost = currentHost();
                worker.execute(new WitnessLoader(this, currentHost, 1));
            }
        } catch (Throwable thrown) {
            // rethrowUnchecked never returns. The throw only ends the catch block as a statement.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Builds a new empty 204 response on every call, because the byte stream inside can be read
     * only once.
     */
    public static final WebResourceResponse blank(ShieldActivity activity) {
        return new WebResourceResponse("text/plain", "utf-8", 204, "No Content",
                MapsKt.emptyMap(),
                new ByteArrayInputStream(new byte[0]));
    }

    /**
     * The tab count is bumped on the caller's thread. The persisted counters are read, changed and
     * written under the secondary lock, so two concurrent calls cannot both read the same total
     * and lose one increment.
     */
    public static final void counted(ShieldActivity activity, TabState tab) {
        tab.refusedCount++;
        AdBlockUtils secondary = AdBlockUtils.secondary;
        android.content.Context context = activity.getApplicationContext();
        synchronized (secondary) {
            android.content.SharedPreferences preferences =
                    context.getSharedPreferences("blocker", 0);
            // Today's UTC date in ISO form. take(today, 7) keeps its year-month part, which keys
            // the monthly counter.
            String today = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString();
            preferences.edit()
                    .putString("day", AdBlockUtils.nextDayCounter(preferences.getString("day", null), today))
                    .putString("month", AdBlockUtils.nextDayCounter(preferences.getString("month", null),
                            StringsKt.take(today, 7)))
                    .putString("days", TimedSiteList.recordVisit(preferences.getString("days", null), today))
                    .putLong("total", preferences.getLong("total", 0) + 1)
                    .apply();
        }
    }

    public final void updateBars(String navUrl) {
        boolean showBars = true;
        // The toolbar hides only for "inside" launches on an https URL whose host is the portal or
        // its api host. For an authority written as Host:8443 followed by /p?q, the steps cut at
        // the slash, question mark, hash and colon, giving "host" in lower case.
        if (inside && navUrl != null && StringsKt.startsWith(navUrl, "https://", false)) {
            String afterScheme = StringsKt.removePrefix(navUrl, "https://");
            String beforePath = StringsKt.substringBefore(afterScheme, '/', afterScheme);
            String beforeQuery = StringsKt.substringBefore(beforePath, '?', beforePath);
            String beforeFragment = StringsKt.substringBefore(beforeQuery, '#', beforeQuery);
            String host = StringsKt.substringBefore(beforeFragment, ':', beforeFragment).toLowerCase(Locale.ROOT);
            if (host.equals("portal.example") || host.equals("api.portal.example"))
                showBars = false;
        }
        bar.setVisibility(showBars ? android.view.View.VISIBLE : android.view.View.GONE);
        // speak is null before onCreate builds it.
        if (speak != null) {
            String normalized = null;
            // The slash at the end of the prefix keeps hosts that merely begin with the portal
            // name from matching. Example: "/talk/?x=1#top" drops "#top", then "?x=1", then the
            // trailing slash, leaving "/talk", a voice page.
            if (navUrl != null && StringsKt.startsWith(navUrl, "https://portal.example" + "/", false)) {
                normalized = navUrl;
            }
            boolean isVoicePage = normalized != null;
            if (isVoicePage) {
                String afterScheme = StringsKt.removePrefix(normalized, "https://portal.example");
                String beforeFragment = StringsKt.substringBefore(afterScheme, '#', afterScheme);
                String beforeQuery = StringsKt.substringBefore(beforeFragment, '?', beforeFragment);
                String path = StringsKt.trimEnd(beforeQuery, '/');
                if (!path.equals("/talk") && !path.equals("/zh/talk")) {
                    isVoicePage = false;
                }
            }
            // The visibility test makes the teardown run once when leaving a voice page, not on
            // every later navigation.
            if (!isVoicePage && speak.getVisibility() == android.view.View.VISIBLE) {
                listening = false;
                if (speaker().recognizer != null) speaker().recognizer.stopListening();
                speaker().stopSpeaking();
            }
            speak.setVisibility(isVoicePage ? android.view.View.VISIBLE
                    : android.view.View.GONE);
        }
    }

    /**
     * Only one WebView is attached to holder at a time. The address field shows only https URLs
     * and is blank for other schemes or a tab that has not loaded yet.
     */
    public final void show(TabState target) {
        current = target;
        updateBars(target.webView.getUrl());
        holder.removeAllViews();
        holder.addView(target.webView, new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        String currentUrl = target.webView.getUrl();
        String displayedUrl = currentUrl != null && StringsKt.startsWith(currentUrl, "https://", false)
                ? currentUrl : "";
        url.setText(displayedUrl);
        count.setText(String.valueOf(tabs.size()));
        count.setContentDescription(getResources().getQuantityString(R.plurals.shield_tabs,
                tabs.size(), tabs.size()));
        // Runs last because currentHost reads the current field set above.
        refreshHostStatus();
    }

    /**
     * Returns null when there is no URL, when it is not https, or when it is on a portal host.
     * Otherwise it returns the host as parsed by Uri, which is not lower-cased here.
     */
    public final String currentHost() {
        String rawUrl = current.webView.getUrl();
        if (rawUrl == null) return null;
        if (!StringsKt.startsWith(rawUrl, "https://", false)) return null;
        String afterScheme = StringsKt.removePrefix(rawUrl, "https://");
        String beforePath = StringsKt.substringBefore(afterScheme, '/', afterScheme);
        String beforeQuery = StringsKt.substringBefore(beforePath, '?', beforePath);
        String beforeFragment = StringsKt.substringBefore(beforeQuery, '#', beforeQuery);
        String host = StringsKt.substringBefore(beforeFragment, ':', beforeFragment).toLowerCase(Locale.ROOT);
        if (host.equals("portal.example") || host.equals("api.portal.example"))
            return null;
        try {
            return Uri.parse(rawUrl).getHost();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Hides the strip when the cached flag lookup for the current host is empty. Otherwise it
     * shows a red dot, then two spaces, then the strip text.
     */
    public final void updateFlag() {
        if (flag == null || current == null) return;
        if (AppUtils.lookupSiteFlags(currentHost(), AppUtils.loadCachedFlags(this)).isEmpty()) {
            flag.setVisibility(android.view.View.GONE);
            return;
        }
        android.text.SpannableStringBuilder text = new android.text.SpannableStringBuilder("\u25cf  ");
        // The colour span covers only index 0, the dot character.
        text.setSpan(new android.text.style.ForegroundColorSpan(0xFFFF5A5F), 0, 1,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.append(getString(R.string.flag_strip));
        flag.setText(text);
        flag.setContentDescription(getString(R.string.flag_title) + ". "
                + getString(R.string.flag_strip));
        flag.setVisibility(android.view.View.VISIBLE);
    }

    /**
     * After removal the same index now holds the tab that followed the closed one. When the last
     * tab closes, min picks the new last: closing index 2 of three tabs leaves size 2, and min(2,
     * 1) = 1.
     */
    public final void closeTab(TabState target) {
        int index = tabs.indexOf(target);
        if (index < 0) return;
        tabs.remove(index);
        releaseTab(target);
        if (tabs.isEmpty()) {
            finish();
            return;
        }
        show(tabs.get(Math.min(index, tabs.size() - 1)));
        url.announceForAccessibility(getString(R.string.shield_tab_closed));
    }

    /**
     * The WebView is stopped, cleared and destroyed before its profile is touched, so no live view
     * still uses the profile when it is deleted. Tabs with no profile, or the shared "oc-home"
     * one, keep their storage.
     */
    public final void releaseTab(TabState target) {
        String profile;
        holder.removeView(target.webView);
        target.webView.stopLoading();
        target.webView.clearHistory();
        target.webView.clearCache(true);
        target.webView.destroy();
        profile = target.tabTag;
        if (profile == null) return;
        if (profile.equals("oc-home")) return;
        // Wipe the tab's own profile data before the profile itself is deleted
        try {
            ProfileStore store = ProfileStore.getInstance();
            boolean multiProfile = WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE);
            if (!multiProfile) throw new UnsupportedOperationException();
            Profile instance = store.getProfile(profile);
            if (instance != null) {
                CookieManager cookies = instance.getCookieManager();
                if (cookies != null) cookies.removeAllCookies(null);
            }
            if (instance != null) {
                WebStorage storage = instance.getWebStorage();
                if (storage != null) storage.deleteAllData();
            }
        } catch (Throwable ignored) {
        }
        // Deletion has its own try, so it is still attempted when wiping cookies or storage
        // failed.
        try { ProfileStore.getInstance().deleteProfile(profile); } catch (Throwable ignored) {
        }
    }

    public final SpeechController speaker() {
        return (SpeechController) voice.getValue();
    }

    /**
     * Both Sec-GPC and DNT are sent as "1" only when the signal is on. Otherwise the header map is
     * an empty map.
     */
    public final Map privacyHeaders() {
        // Sent as extra headers with the navigation request made in navigateTo.
        return gpc ? MapsKt.mapOf(new Pair<>("Sec-GPC", "1"), new Pair<>("DNT", "1")) : MapsKt.emptyMap();
    }

    /**
     * The shared script is null until ShieldLoader finishes loading, so an early call does nothing
     * and a later call injects it. scriptsInjected keeps one tab from receiving it twice, and when
     * document-start scripts are unsupported it is set anyway so the attempt is not repeated.
     */
    public final void applySharedScript(TabState tab) {
        String script = ShieldLoader.script;
        if (script == null) return;
        if (!tab.scriptsInjected && (Boolean) documentStartScripts.getValue()) {
            WebViewCompat.addDocumentStartJavaScript(tab.webView, script, SetsKt.setOf("*"));
            tab.scriptsInjected = true;
            return;
        }
        if (!(Boolean) documentStartScripts.getValue() && !tab.scriptsInjected) tab.scriptsInjected = true;
    }

    public final TabState createTab(boolean home) {
        WebView view = new WebView(this);
        String profile;
        // No profile when profiles are unsupported; "oc-home" for the home tab; otherwise a name
        // like "oc-tab-1-" followed by the hex of a random long. A negative long gives 16 hex
        // digits.
        if (!(Boolean) profilesSupported.getValue()) {
            profile = null;
        } else if (home) {
            profile = "oc-home";
        } else {
            profile = "oc-tab-" + ++counter + "-" + Long.toHexString(new SecureRandom().nextLong());
        }
        if (profile != null) {
            // Not caught here, so if profiles are reported as supported but the feature is
            // missing, createTab fails.
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) throw new UnsupportedOperationException();
            WebViewCompat.setProfile(view, profile);
        }
        CookieManager cookieManager;
        // Taking the cookie manager from the tab's own profile makes the cookie settings below
        // apply to that profile only. Without profiles the app-wide manager is used.
        if (profile != null) {
            ProfileStore store = ProfileStore.getInstance();
            boolean multiProfile = WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE);
            if (!multiProfile) throw new UnsupportedOperationException();
            Profile boundary =
                    store.getOrCreateProfile(profile);
            cookieManager = boundary.getCookieManager();
        } else {
            cookieManager = CookieManager.getInstance();
        }
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(view, false);
        // The holder is filled only after the TabState exists, so the message listener registered
        // now can still reach its tab later.
        Ref.ObjectRef tabRef = new Ref.ObjectRef();
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            Set origins = SetsKt.setOf("https://portal.example");
            TextActionHandler listener = new TextActionHandler(tabRef, this, 2);
            // The "ocApp" listener is exposed only to pages from the portal origin.
            WebViewCompat.addWebMessageListener(view, "ocApp", origins, listener);
        }
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Pages may request new windows, but script cannot open them without a user action.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSafeBrowsingEnabled(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSaveFormData(false);
        if (WebViewFeature.isFeatureSupported(WebViewFeature.REQUESTED_WITH_HEADER_ALLOW_LIST)) {
            WebSettings headerSettings = view.getSettings();
            Set noOrigins = SetsKt.emptySet();
            // An empty allow list means no origin receives the X-Requested-With header.
            WebSettingsCompat.setRequestedWithHeaderOriginAllowList(headerSettings, noOrigins);
        }
        view.setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        // Present a generic Android device and a reduced Chrome version in the user agent
        String userAgentString = view.getSettings().getUserAgentString();
        WebSettings agentSettings = view.getSettings();
        Regex platformPattern = UserAgentPatterns.androidPlatform;
        String agent;
        // Without a platform match the agent is left unchanged. Otherwise the first match becomes
        // a fixed Android 10 "K" token, "Version/4.0 " is removed, and each Chrome version match
        // is rewritten to its group 1 followed by ".0.0.0".
        if (!platformPattern.toPattern().matcher(userAgentString).find()) {
            agent = userAgentString;
        } else {
            String reduced = platformPattern.toPattern().matcher(userAgentString)
                    .replaceFirst("(Linux; Android 10; K)");
            String withoutVersion = StringsKt.replace(reduced, "Version/4.0 ", "", false);
            Regex chromePattern = UserAgentPatterns.chromeVersion;
            MatchResult match = chromePattern.find(withoutVersion, 0);
            if (match != null) {
                int length = withoutVersion.length();
                StringBuilder builder = new StringBuilder(length);
                int last = 0;
                do {
                    builder.append(withoutVersion, last, match.getRange().getFirst());
                    builder.append("Chrome/" + match.getGroupValues().get(1) + ".0.0.0");
                    last = match.getRange().getLast() + 1;
                    match = match.next();
                } while (last < length && match != null);
                // Appends any text after the last match.
                if (last < length) {
                    builder.append(withoutVersion, last, length);
                }
                agent = builder.toString();
            } else {
                agent = withoutVersion.toString();
            }
        }
        agentSettings.setUserAgentString(agent);
        // Aligns client hints with the rewritten agent: the full version becomes major.0.0.0 read
        // from the unmodified agent string, the platform version becomes "10.0.0" and the model is
        // blanked. Other fields are copied, and any failure leaves the metadata as it was.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.USER_AGENT_METADATA)) {
            try {
                UserAgentMetadata metadata = WebSettingsCompat.getUserAgentMetadata(view.getSettings());
                MatchResult versionMatch = UserAgentPatterns.chromeVersion.find(userAgentString, 0);
                String major = versionMatch != null ? versionMatch.getGroupValues().get(1) : null;
                WebSettings metadataSettings = view.getSettings();
                java.util.List brands = metadata.getBrandVersionList();
                String fullVersion = metadata.getFullVersion();
                String platform = metadata.getPlatform();
                String architecture = metadata.getArchitecture();
                boolean mobile = metadata.isMobile();
                int bitness = metadata.getBitness();
                boolean wow64 = metadata.isWow64();
                if (major != null) {
                    fullVersion = major + ".0.0.0";
                    if (fullVersion.trim().isEmpty()) {
                        throw new IllegalArgumentException("Full version should not be blank.");
                    }
                }
                WebSettingsCompat.setUserAgentMetadata(metadataSettings, new UserAgentMetadata.Builder().setBrandVersionList(brands).setFullVersion(fullVersion).setPlatform(platform).setPlatformVersion("10.0.0").setArchitecture(architecture).setModel("")
                        .setMobile(mobile).setBitness(bitness).setWow64(wow64).build());
            } catch (Throwable ignored) {
            }
        }
        view.setBackgroundColor(0xFF000000);
        // All four scripts need document-start support. Pages on the YouTube origins get the
        // blocking script, and when the signal is on every origin gets the navigator overrides.
        if ((Boolean) documentStartScripts.getValue()) {
            WebViewCompat.addDocumentStartJavaScript(view, blockScript, YOUTUBE_ORIGINS);
            if (gpc) {
                // Each override has its own try, so a failure defining globalPrivacyControl does
                // not stop doNotTrack from being set.
                WebViewCompat.addDocumentStartJavaScript(view,
                        "try{Object.defineProperty(Navigator.prototype,'globalPrivacyControl',{get:function(){return true},configurable:true})}catch(e){}try{Object.defineProperty(Navigator.prototype,'doNotTrack',{get:function(){return '1'},configurable:true})}catch(e){}",
                        SetsKt.setOf("*"));
            }
            // Runs only on the portal origin. It sets a window.ocShield marker and forces an EB
            // Garamond face loaded from the site's /fonts path, with the load error ignored.
            WebViewCompat.addDocumentStartJavaScript(view,
                    "try{window.ocShield={blocker:true}}catch(e){}try{var ocFace=new CSSStyleSheet();ocFace.replaceSync('*{font-family:\"EB Garamond\",Georgia,serif!important}');document.adoptedStyleSheets=document.adoptedStyleSheets.concat([ocFace]);var ocFont=new FontFace('EB Garamond','url(/fonts/eb-garamond-latin.woff2) format(\"woff2\")',{weight:'400 800',display:'swap'});document.fonts.add(ocFont);ocFont.load().catch(function(){})}catch(e){}",
                    SetsKt.setOf("https://portal.example"));
            WebViewCompat.addDocumentStartJavaScript(view, consent, SetsKt.setOf("*"));
        }
        // The tab is added to tabs but not shown. Callers decide whether to pass it to show.
        TabState tab = new TabState(view, profile);
        tabRef.element = tab;
        applySharedScript(tab);
        view.setOnTouchListener(new ShieldTouchListener(tab));
        view.setDownloadListener(new ShieldDownloadListener(this));
        view.setWebChromeClient(new ShieldChromeClient(this, tab));
        view.setWebViewClient(new ShieldWebClient(this, tab));
        tabs.add(tab);
        return tab;
    }

    public final void navigateTo(String typed) {
        try {
            // The search engine comes from the "search" key in the "shield" preferences.
            SearchEngine engine = SearchEngines.forKey(
                    getSharedPreferences("shield", 0).getString("search", null));
            String trimmed = StringsKt.trim(typed).toString();
            boolean hasSpace = false;
            for (int i = 0; i < trimmed.length(); i++) {
                if (CharsKt.isWhitespace(trimmed.charAt(i))) {
                    hasSpace = true;
                    break;
                }
            }
            // Text that looks like a host becomes an https address; anything else is searched
            String target = null;
            if (trimmed.length() != 0 && !hasSpace) {
                Regex hostPattern = SearchHeuristics.hostPattern;
                if (StringsKt.startsWith(trimmed, "https://", false)) {
                    if (hostPattern.matches(StringsKt.removePrefix(trimmed, "https://"))) target = trimmed;
                } else if (StringsKt.startsWith(trimmed, "http://", false)) {
                    if (hostPattern.matches(StringsKt.removePrefix(trimmed, "http://")))
                        target = "https://".concat(StringsKt.removePrefix(trimmed, "http://"));
                } else if (!StringsKt.contains(trimmed, "://", false) && hostPattern.matches(trimmed)) {
                    target = "https://".concat(trimmed);
                }
            }
            if (target == null) {
                String query = StringsKt.trim(typed).toString();
                String prefix = engine.queryPrefix;
                // The search runs only for 1 to 512 characters with an engine that has a prefix.
                // The query is URL-encoded and appended to that prefix; otherwise the method
                // returns without loading.
                if (prefix != null && query.length() != 0 && query.length() <= 512) {
                    target = prefix + URLEncoder.encode(query, "UTF-8");
                }
            }
            if (target == null) return;
            // From the home tab, non-portal targets open elsewhere: in a new tab while there are
            // fewer than 8, or else in the newest tab that is not a home tab, searched from the
            // end.
            if ("oc-home".equals(current.tabTag)) {
                boolean ownSite = false;
                if (StringsKt.startsWith(target, "https://", false)) {
                    String afterScheme = StringsKt.removePrefix(target, "https://");
                    String beforePath = StringsKt.substringBefore(afterScheme, '/', afterScheme);
                    String beforeQuery = StringsKt.substringBefore(beforePath, '?', beforePath);
                    String beforeFragment = StringsKt.substringBefore(beforeQuery, '#', beforeQuery);
                    String host = StringsKt.substringBefore(beforeFragment, ':', beforeFragment).toLowerCase(Locale.ROOT);
                    ownSite = host.equals("portal.example") || host.equals("api.portal.example");
                }
                if (!ownSite) {
                    TabState next;
                    if (tabs.size() < 8) {
                        next = createTab(false);
                    } else {
                        ListIterator<TabState> iterator = tabs.listIterator(tabs.size());
                        do {
                            if (!iterator.hasPrevious()) {
                                throw new NoSuchElementException("List contains no element matching the predicate.");
                            }
                            next = iterator.previous();
                        } while ("oc-home".equals(next.tabTag));
                    }
                    show(next);
                }
            }
            // current may now be the tab chosen above, so the load goes there. Its stored url is
            // cleared before loading with the privacy headers.
            updateBars(target);
            TabState loading = current;
            loading.url = null;
            loading.webView.loadUrl(target, privacyHeaders());
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * The flag strip updates at once. The witness lookup for the current host, possibly null, is
     * queued behind earlier worker tasks.
     */
    public final void refreshHostStatus() {
        updateFlag();
        if (eye == null) return;
        String host = currentHost();
        worker.execute(new WitnessLoader(this, host, 0));
    }

    /**
     * The message is HTML-escaped. The font is read once from the raw resource, base64-encoded
     * into a data URL and cached in AppUtils.fontFaceCss, so the page needs no network fetch and
     * later calls skip the read.
     */
    public final String refusedPage() {
        String message = TextUtils.htmlEncode(getString(R.string.shield_https_refused));
        String fontCss = AppUtils.fontFaceCss;
        if (fontCss == null) {
            InputStream stream = getResources().openRawResource(R.font.eb_garamond);
            byte[] fontBytes;
            try {
                fontBytes = ByteStreamsKt.readBytes(stream);
            } catch (Throwable e) {
                CloseableKt.closeFinally(stream, e);
                throw e;
            }
            CloseableKt.closeFinally(stream, null);
            fontCss = "@font-face{font-family:'EB Garamond';src:url(data:font/ttf;base64,"
                    + Base64.encodeToString(fontBytes, Base64.NO_WRAP) + ") format('truetype')}";
            AppUtils.fontFaceCss = fontCss;
        }
        return "<!doctype html><meta name=viewport content='width=device-width'><style>" + fontCss
                + "</style><body style='background:#000;color:#ccc;font:17px/1.5 \"EB Garamond\",Georgia,serif;padding:24px'><p>"
                + message + "</p>";
    }

    /**
     * Active: black text on red. Idle: light text on translucent dark. The pill's corner radius is
     * 24 dp, and the new label is announced only when recognition is on.
     */
    public final void updateSpeakButton() {
        boolean on = speaker().recognizing;
        speak.setText(getString(on ? R.string.voice_live : R.string.voice_tap));
        speak.setTextColor(on ? 0xFF000000 : 0xFFF4F6F8);
        android.graphics.drawable.GradientDrawable background =
                new android.graphics.drawable.GradientDrawable();
        background.setCornerRadius(getResources().getDisplayMetrics().density * 24);
        background.setColor(on ? 0xFFFF5A5F : 0xCC1A1A1A);
        speak.setBackground(background);
        if (on) speak.announceForAccessibility(speak.getText());
    }

    /**
     * Set true by toggleVoice just before listening starts. Cleared when voice stops, on pause, or
     * when startVoiceOnTalk finds the page is not a talk page.
     */
    public boolean listening;

    /**
     * Uses the same talk-path test as updateBars, so listening starts only on the portal's /talk
     * or /zh/talk pages.
     */
    public final void startVoiceOnTalk() {
        TabState target = current;
        String currentUrl = target.webView.getUrl();
        String normalized = currentUrl != null
                && StringsKt.startsWith(currentUrl, "https://portal.example/", false) ? currentUrl : null;
        boolean onTalk = normalized != null;
        if (onTalk) {
            String afterScheme = StringsKt.removePrefix(normalized, "https://portal.example");
            String beforeFragment = StringsKt.substringBefore(afterScheme, '#', afterScheme);
            String beforeQuery = StringsKt.substringBefore(beforeFragment, '?', beforeFragment);
            String path = StringsKt.trimEnd(beforeQuery, '/');
            if (path.equals("/talk") || path.equals("/zh/talk")) {
                speaker().startListening(
                        new TextActionHandler(this, target, 1),
                        new ShieldCallback(this, 0));
                updateSpeakButton();
                return;
            }
        }
        listening = false;
    }

    /**
     * A running recognizer is stopped. Otherwise voice needs on-device recognition, which is
     * checked only on API 31 and later, so older devices always get the voice_none message.
     */
    public final void toggleVoice() {
        if (speaker().recognizing) {
            listening = false;
            if (speaker().recognizer != null) speaker().recognizer.stopListening();
            return;
        }
        SpeechController controller = speaker();
        boolean available = false;
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            available = android.speech.SpeechRecognizer.isOnDeviceRecognitionAvailable(
                    controller.context);
        }
        if (available) {
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // The result comes back through onRequestPermissionsResult, which calls
                // toggleVoice again once access is granted.
                requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, PERM);
                return;
            }
            listening = true;
            startVoiceOnTalk();
        } else announce(R.string.voice_none);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERM) return;
        // An empty result array, as when the request is interrupted, counts as a denial.
        Integer result = grantResults.length == 0 ? null : grantResults[0];
        if (result == null || result != android.content.pm.PackageManager.PERMISSION_GRANTED)
            announce(R.string.voice_denied);
        else toggleVoice();
    }

    public final void announce(int resId) {
        AppUtils.showToastResource(this, resId, true);
        url.announceForAccessibility(getString(resId));
    }

    @Override
    public final void onResume() {
        super.onResume();
        worker.execute(new ShieldTask(this, 1));
    }

    @Override
    public final void onPause() {
        // Stops recognition and speech whenever the screen loses focus.
        listening = false;
        if (speaker().recognizer != null) speaker().recognizer.stopListening();
        speaker().stopSpeaking();
        super.onPause();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 41) return;
        if (pendingFiles != null) pendingFiles.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        pendingFiles = null;
    }

    @Override
    public final void onBackPressed() {
        // Goes back in the page history first, then closes the tab when others remain, and only
        // lets the activity handle back when it is the last tab with no history.
        if (current.webView.canGoBack()) current.webView.goBack();
        else if (tabs.size() > 1) closeTab(current);
        else super.onBackPressed();
    }

    @Override
    public final void onDestroy() {
        // Releasing each tab deletes its own profile. Clearing the app-wide cookies and web
        // storage afterwards also covers tabs that had no profile.
        for (TabState tab : tabs) releaseTab(tab);
        tabs.clear();
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        WebStorage.getInstance().deleteAllData();
        // shutdown lets tasks already queued finish but accepts no new ones.
        worker.shutdown();
        SpeechController controller = speaker();
        if (controller.recognizer != null) controller.recognizer.destroy();
        controller.recognizer = null;
        controller.recognizing = false;
        if (controller.tts != null) controller.tts.shutdown();
        controller.tts = null;
        controller.speaking = false;
        super.onDestroy();
    }

    // --- the same members under the names the other shield classes call

    public final void showTab(TabState target) {
        show(target);
    }

    public static final void countBlocked(ShieldActivity activity, TabState tab) {
        counted(activity, tab);
    }

    /**
     * Same effect as countBlocked: each call raises the tab's count and the persisted totals.
     */
    public static final void countDailyUse(ShieldActivity activity, TabState tab) {
        counted(activity, tab);
    }

    public static final WebResourceResponse noContentResponse(ShieldActivity activity) {
        return blank(activity);
    }

    public final String errorPage() {
        return refusedPage();
    }

    public final void onUrlChanged(String navUrl) {
        updateBars(navUrl);
    }

    public final void updateControls() {
        refreshHostStatus();
    }

    public final void injectUserScript(TabState tab) {
        applySharedScript(tab);
    }

    /**
     * T is inferred as RuntimeException at each call site, so any throwable, checked or not,
     * passes without a throws clause. The return type lets callers write "throw
     * rethrowUnchecked(...)", though the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
