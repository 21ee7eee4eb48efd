/*
 * Runs one of several network or UI steps picked by kind, using three untyped slots whose contents
 * depend on the kind. Kind 0 fetches and parses a site report, then passes it to a DialogTask
 * through runOnUiThread. Kind 3 builds a passport token and posts a kind 5 task, which shows the
 * token or a failure toast. Kinds 1 and 2 build choice and record dialogs, kind 4 fades in a
 * TextView and kind 6 updates a dialog that is still showing. Any other kind loads HTML into a
 * WebView. The casts in run only hold when the slots were filled by the constructor for that kind.
 */
package adblock;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class BackgroundTask implements Runnable {

    /**
     * Selects the branch in run. Only the four-argument constructor lets the caller choose it.
     */
    public final int kind;

    /**
     * A Place, Site, PassportClaims, Set or token result, or a TextView, AlertDialog or WebView,
     * depending on kind.
     */
    public final Object payload;
    /**
     * Usually a host string. For kind 1 it is the list of key/label pairs, and for the generic
     * constructor it is the text, the message or the base URL.
     */
    public final Object host;

    /**
     * The MainActivity for most kinds. For kind 4 it is a nullable Integer colour, and for the
     * WebView kind it is the HTML string.
     */
    public final Object activity;

    public BackgroundTask(String str, Place place, MainActivity mainActivity) {
        this.kind = 0;
        this.host = str;
        this.payload = place;
        this.activity = mainActivity;
    }

    /**
     * Kind 2. A null site shows the unasked message.
     */
    public BackgroundTask(MainActivity mainActivity, String str, Site site) {
        this.kind = 2;
        this.activity = mainActivity;
        this.host = str;
        this.payload = site;
    }

    /**
     * Kind 5 gets the outcome of kind 3: either the token pair or a util.Failure. run splits the
     * two on the Failure's exception (null for the pair).
     */
    public BackgroundTask(Serializable serializable, MainActivity mainActivity, String str) {
        this.kind = 5;
        this.payload = serializable;
        this.activity = mainActivity;
        this.host = str;
    }

    /**
     * Kind 3. Builds a token from the claims, then chains to kind 5 for the same host.
     */
    public BackgroundTask(MainActivity mainActivity, PassportClaims passportClaims, String str) {
        this.kind = 3;
        this.activity = mainActivity;
        this.payload = passportClaims;
        this.host = str;
    }

    /**
     * Kind 1. Each list entry is a Pair of key and label, and the set holds the keys that are
     * currently chosen.
     */
    public BackgroundTask(List list, MainActivity mainActivity, Set set) {
        this.kind = 1;
        this.host = list;
        this.activity = mainActivity;
        this.payload = set;
    }

    /**
     * Used for kind 4, kind 6 and any other kind. The callback is a TextView, AlertDialog or
     * WebView, and obj2 fills the activity slot.
     */
    public BackgroundTask(KeyEvent.Callback callback, String str, Object obj2, int kind) {
        this.kind = kind;
        this.payload = callback;
        this.host = str;
        this.activity = obj2;
    }

    @Override
    public final void run() {
        SiteReport site;
        Object obj = this.activity;
        Object obj2 = this.host;
        Object obj3 = this.payload;
        switch (this.kind) {
            case 0:
                int i2 = MainActivity.NO_VALUE;
                Place place = (Place) obj3;
                String str = (String) obj2;
                // httpGet yields a (status, body) pair or null. A null result leads to a null
                // site.
                kotlin.Pair httpGet = AppUtils.httpGet(AppUtils.buildMalumUrl(str, place.code, ""));
                if (httpGet != null) {
                    int intValue = ((Number) httpGet.getFirst()).intValue();
                    String str2 = (String) httpGet.getSecond();
                    Intrinsics.checkNotNullParameter(str2, "json");
                    // Only status 200 is parsed. A 404 yields a report flagged false with empty
                    // texts and no checks, and any other status gives a null site.
                    if (intValue != 200) {
                        site = intValue == 404 ? new SiteReport(str, false, "", "", "", kotlin.collections.CollectionsKt.emptyList(), new Watching()) : null;
                    } else {
                        Object result;
                        try {
                            JSONObject jSONObject = new JSONObject(str2);
                            // Each text field is passed through cleanTextCapped with its own cap:
                            // sentence 300, maxim 80, meaning 160, right 300, evidence 600, host
                            // 253, place name 60 and day 20.
                            String cleanTextCapped = AppUtils.cleanTextCapped(jSONObject.getString("sentence"), 300);
                            JSONArray jSONArray = jSONObject.getJSONArray("checks");
                            // Walks indices 0 until length, so an empty checks array gives an
                            // empty list. If sentence, checks, maxim or level is missing, a
                            // JSONException is thrown and the result becomes a Failure.
                            kotlin.ranges.IntRange intRange = kotlin.ranges.RangesKt.until(0, jSONArray.length());
                            List arrayList = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(intRange, 10));
                            Iterator it = intRange.iterator();
                            while (it.hasNext()) {
                                JSONObject jSONObject2 = jSONArray.getJSONObject(((kotlin.collections.IntIterator) it).nextInt());
                                String cleanTextCapped2 = AppUtils.cleanTextCapped(jSONObject2.getString("maxim"), 80);
                                String cleanTextCapped3 = AppUtils.cleanTextCapped(jSONObject2.optString("meaning"), 160);
                                String string = jSONObject2.getString("level");
                                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                                CheckLevel checkLevel = null;
                                // Only these four words map to a level. Any other word leaves
                                // checkLevel null, so checkNotNull throws and the whole report
                                // fails rather than yielding a partial list.
                                switch (string) {
                                    case "ask":
                                        checkLevel = CheckLevel.ASK;
                                        break;

                                    case "may":
                                        checkLevel = CheckLevel.MAY;
                                        break;

                                    case "untested":
                                        checkLevel = CheckLevel.UNTESTED;
                                        break;

                                    case "clear":
                                        checkLevel = CheckLevel.CLEAR;
                                        break;
                                }
                                Intrinsics.checkNotNull(checkLevel);
                                arrayList.add(new Check(cleanTextCapped2, cleanTextCapped3, checkLevel, AppUtils.cleanTextCapped(jSONObject2.optString("right"), 300), AppUtils.cleanTextCapped(jSONObject2.optString("evidence"), 600)));
                            }
                            // An empty sentence rejects the report even when every check is valid.
                            if (cleanTextCapped.length() == 0) {
                                result = null;
                            } else {
                                // A check without a maxim makes the whole report unusable
                                boolean emptyMaxim = false;
                                Iterator checks = arrayList.iterator();
                                while (checks.hasNext()) {
                                    if (((Check) checks.next()).maxim.length() == 0) {
                                        emptyMaxim = true;
                                        break;
                                    }
                                }
                                if (emptyMaxim) {
                                    result = null;
                                } else {
                                    // The host in the response is used when present; otherwise the
                                    // requested host is kept.
                                    String reportHost = AppUtils.cleanTextCapped(jSONObject.optString("host", str), 253);
                                    String placeName = AppUtils.cleanTextCapped(jSONObject.optString("placeName"), 60);
                                    String day = AppUtils.cleanTextCapped(jSONObject.optString("day"), 20);
                                    Watching watching = AppUtils.parseWatching(jSONObject.optJSONObject("watching"));
                                    result = new SiteReport(reportHost, true, placeName, day, cleanTextCapped, arrayList, watching);
                                }
                            }
                        } catch (Throwable th) {
                            // Parse errors are caught here, so run still posts the dialog, now
                            // with a null site.
                            result = new util.Failure(th);
                        }
                        site = result instanceof util.Failure ? null : (SiteReport) result;
                    }
                } else {
                    site = null;
                }
                ((MainActivity) obj).runOnUiThread(new DialogTask((MainActivity) obj, str, place, site, 0));
                return;

            case 1:
                int i3 = MainActivity.NO_VALUE;
                List list = (List) obj2;
                Set set = (Set) obj3;
                // With no pairs there is nothing to choose, so a toast is shown instead of a
                // dialog.
                if (list.isEmpty()) {
                    AppUtils.showToastResource((MainActivity) obj, R.string.outside_none, true);
                    return;
                }
                // For a list, collectionSizeOrDefault returns its size, so both arrays line up
                // with the list. For example, [(a,"A"),(b,"B")] with set {b} gives labels [A,B]
                // and ticks [false,true].
                String[] strArr = new String[kotlin.collections.CollectionsKt.collectionSizeOrDefault(list, 10)];
                Iterator it2 = list.iterator();
                int index = 0;
                while (it2.hasNext()) {
                    strArr[index] = (String) ((kotlin.Pair) it2.next()).getSecond();
                    index++;
                }
                boolean[] zArr = new boolean[kotlin.collections.CollectionsKt.collectionSizeOrDefault(list, 10)];
                Iterator it3 = list.iterator();
                int i4 = 0;
                while (it3.hasNext()) {
                    zArr[i4] = set.contains(((kotlin.Pair) it3.next()).getFirst());
                    i4++;
                }
                AlertDialog.Builder title = new AlertDialog.Builder((MainActivity) obj).setTitle(R.string.outside);
                title.setMultiChoiceItems(strArr, zArr, new MultiChoiceListener(set, list))
                        .setPositiveButton(R.string.outside_done, new ClickHandler(1, (MainActivity) obj, set))
                        .setNegativeButton(R.string.walk_away_no, null).show();
                return;

            case 2:
                int i5 = MainActivity.NO_VALUE;
                String str3 = (String) obj2;
                MainActivity mainActivity = (MainActivity) obj;
                Site site3 = (Site) obj3;
                String message;
                // Three message forms: unasked when site is null; sentence, optional seen note and
                // last-read line when the site is on record; otherwise the absent text naming the
                // host.
                if (site3 == null) {
                    message = mainActivity.getString(R.string.record_unasked);
                } else if (site3.onRecord) {
                    String str4 = site3.seen;
                    // The seen text is prefixed with a blank line only when it is non-empty, so no
                    // stray gap appears.
                    String seenPart = str4.length() != 0 ? "\n\n".concat(str4) : "";
                    String string2 = mainActivity.getString(R.string.record_read, site3.lastRead);
                    message = site3.sentence + seenPart + "\n\n" + string2;
                } else {
                    message = mainActivity.getString(R.string.record_absent, str3);
                }
                Intrinsics.checkNotNull(message);
                String signal = mainActivity.getSharedPreferences("signal", Context.MODE_PRIVATE).getString("gpc", null);
                // Only the stored value "on" counts as on. "off", a missing key or any other value
                // behave as off.
                boolean signalOn = Intrinsics.areEqual(Intrinsics.areEqual(signal, "on") ? Boolean.TRUE : Intrinsics.areEqual(signal, "off") ? Boolean.FALSE : null, Boolean.TRUE);
                String dialogTitle;
                // The record's host is used as the title only when the site is on record and that
                // host is non-null.
                if (site3 != null && site3.onRecord && site3.host != null) {
                    dialogTitle = site3.host;
                } else {
                    dialogTitle = str3;
                }
                AlertDialog.Builder recordDialog = new AlertDialog.Builder(mainActivity).setTitle(dialogTitle).setMessage(message + "\n\n" + mainActivity.getString(signalOn ? R.string.record_act_on : R.string.record_act_off)).setNegativeButton(R.string.close, null);
                recordDialog.setNeutralButton(R.string.record_open, new ActionListener(mainActivity, str3, 3));
                // With the signal on, the positive button is the presence action for this host;
                // otherwise it is signal_yes bound to ClickAction mode 11.
                if (signalOn) {
                    recordDialog.setPositiveButton(R.string.presence_sign_for, new ActionListener(mainActivity, str3, 4));
                } else {
                    recordDialog.setPositiveButton(R.string.signal_yes, new ClickAction(mainActivity, 11));
                }
                recordDialog.show();
                return;

            case 3:
                PassportClaims passportClaims = (PassportClaims) obj3;
                int i6 = MainActivity.NO_VALUE;
                Serializable passport;
                // Any throwable from building the token becomes a Failure, so kind 5 always gets a
                // value.
                try {
                    passport = AppUtils.buildPassportToken(passportClaims);
                } catch (Throwable th2) {
                    passport = new util.Failure(th2);
                }
                String str6 = (String) obj2;
                MainActivity mainActivity2 = (MainActivity) obj;
                mainActivity2.runOnUiThread(new BackgroundTask(passport, mainActivity2, str6));
                return;

            case 4:
                int i7 = MainActivity.NO_VALUE;
                TextView textView = (TextView) obj3;
                textView.setText((String) obj2);
                Integer num = (Integer) obj;
                // A null colour keeps the current text colour, but the fade to full opacity over
                // 420 ms runs either way.
                if (num != null) {
                    textView.setTextColor(num.intValue());
                }
                textView.animate().alpha(1.0f).setDuration(420L).start();
                return;

            case 5:
                int i8 = MainActivity.NO_VALUE;
                Serializable serializable = (Serializable) obj3;
                MainActivity mainActivity3 = (MainActivity) obj;
                String str7 = (String) obj2;
                // The Failure's exception picks the branch. On success, the Pair's first value
                // feeds the link and copy buttons, and its second value goes into the message
                // along with the host.
                Throwable error = serializable instanceof util.Failure ? ((util.Failure) serializable).exception : null;
                if (error == null) {
                    kotlin.Pair pair = (kotlin.Pair) serializable;
                    String str8 = (String) pair.getFirst();
                    String str9 = (String) pair.getSecond();
                    AlertDialog.Builder title2 = new AlertDialog.Builder(mainActivity3).setTitle(R.string.presence);
                    String string7 = mainActivity3.getString(R.string.presence_made, str7, str9);
                    AlertDialog.Builder builder = title2.setMessage(string7);
                    builder.setPositiveButton(R.string.presence_link, new ActionListener(str8, mainActivity3, 6));
                    builder.setNeutralButton(R.string.presence_copy, new ActionListener(str8, mainActivity3, 7));
                    builder.setNegativeButton(R.string.close, null).show();
                    return;
                } else {
                    AppUtils.showToastResource(mainActivity3, R.string.presence_failed, true);
                    return;
                }

            case 6:
                int i9 = MainActivity.NO_VALUE;
                AlertDialog alertDialog2 = (AlertDialog) obj3;
                String str10 = (String) obj2;
                MainActivity mainActivity4 = (MainActivity) obj;
                // Skipped when the dialog was dismissed before this task ran.
                if (alertDialog2.isShowing()) {
                    String string9 = mainActivity4.getString(R.string.seen_google);
                    alertDialog2.setMessage(str10 + "\n\n" + string9);
                    return;
                }
                return;

            default:
                WebView webView = (WebView) obj3;
                String str11 = (String) obj2;
                // The base URL is also passed as the history URL.
                webView.loadDataWithBaseURL(str11, (String) obj, "text/html", "utf-8", str11);
                return;
        }
    }
}
