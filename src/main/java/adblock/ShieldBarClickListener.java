/*
 * Handles the shield activity's bar buttons, with mode choosing the action. Mode 0 loads the
 * witness record for the current host on the worker. Mode 1 shows the flags listed for the host.
 * Mode 2 toggles voice. Mode 3 shows the tab picker. Any other mode shows the search engine
 * chooser. Each dialog is built from the activity's state at click time, and its buttons hand off
 * to ShieldClickListener, ShieldDialogClickListener or SearchEngineChoiceListener, each in its own
 * mode. Only the record lookup is handed to another executor.
 */
package adblock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.evvatro.vpn.R;
import app.evvatro.vpn.ShieldActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ShieldBarClickListener implements View.OnClickListener {
    public final int mode;
    public final ShieldActivity activity;

    public ShieldBarClickListener(ShieldActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                showRecord(activity);
                return;
            case 1:
                showFlags(activity);
                return;
            case 2:
                toggleVoice(activity);
                return;
            case 3:
                showTabs(activity);
                return;
            default:
                showSearchChoice(activity);
                return;
        }
    }

    private static void showRecord(ShieldActivity shieldActivity) {
        String currentHost = shieldActivity.currentHost();
        // WitnessLoader in mode 1 reads the witness file and the site record on the worker, then
        // posts its result to the UI thread itself.
        shieldActivity.worker.execute(new WitnessLoader(shieldActivity, currentHost, 1));
    }

    private static void showFlags(ShieldActivity shieldActivity) {
        String place = "";
        String host = shieldActivity.currentHost();
        // When there is no current host, nothing is shown.
        if (host != null) {
            Listing listing = AppUtils.loadCachedFlags(shieldActivity);
            List flags = AppUtils.lookupSiteFlags(host, listing);
            // No dialog appears when the host has no flags or the cached listing could not be
            // loaded.
            if (flags.isEmpty() || listing == null) {
                return;
            }
            StringBuilder body = new StringBuilder();
            int index = 0;
            // Flags are separated by blank lines. Each flag gives the "says" heading and text,
            // then the "saw" heading and text, and adds the read and day suffixes only when those
            // strings are not empty.
            for (Object item : flags) {
                int next = index + 1;
                Flag flag = (Flag) item;
                if (index > 0) {
                    body.append("\n\n");
                }
                body.append(shieldActivity.getString(R.string.flag_says));
                body.append("\n");
                body.append(flag.says);
                String saysRead = flag.saysRead;
                if (saysRead.length() > 0) {
                    body.append(" ");
                    body.append(shieldActivity.getString(R.string.flag_read, saysRead));
                }
                body.append("\n\n");
                body.append(shieldActivity.getString(R.string.flag_saw));
                body.append("\n");
                body.append(flag.saw);
                String sawDay = flag.sawDay;
                if (sawDay.length() > 0) {
                    body.append(" ");
                    body.append(shieldActivity.getString(R.string.flag_day, sawDay));
                }
                index = next;
            }
            // The listing's limits text, when present, goes after all the flags.
            String limits = listing.limits;
            if (limits.length() > 0) {
                body.append("\n\n");
                body.append(limits);
            }
            String message = body.toString();
            Intrinsics.checkNotNullExpressionValue(message, "toString(...)");
            // A missing or null "place" preference leaves place as the empty string.
            String stored = shieldActivity.getSharedPreferences("malum", 0).getString("place", "");
            if (stored != null) {
                place = stored;
            }
            AlertDialog.Builder negativeButton = new AlertDialog.Builder(shieldActivity).setTitle(R.string.flag_title).setMessage(message).setNegativeButton(R.string.close, null);
            // The report button appears only when a place is stored. It passes the host and the
            // place to ShieldClickListener in mode 1.
            if (place.length() > 0) {
                negativeButton.setPositiveButton(R.string.malum_report, new ShieldClickListener(shieldActivity, host, place, 1));
            }
            negativeButton.show();
        }
    }

    private static void toggleVoice(ShieldActivity shieldActivity) {
        shieldActivity.toggleVoice();
    }

    private static void showTabs(ShieldActivity shieldActivity) {
        String newTabName = shieldActivity.getString(R.string.shield_tab_blank);
        Intrinsics.checkNotNullExpressionValue(newTabName, "getString(...)");
        ArrayList tabs = shieldActivity.tabs;
        // Builds one label per tab, in the same order as tabs, so a label's index in the dialog
        // matches its tab's index in tabs.
        ArrayList labelList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(tabs, 10));
        for (TabState tab : (ArrayList<TabState>) tabs) {
            String tabTitle = tab.webView.getTitle();
            String url = tab.webView.getUrl();
            String text;
            if (tabTitle != null) {
                text = StringsKt.trim(tabTitle).toString();
            } else {
                text = null;
            }
            if (text == null) {
                text = "";
            }
            String host;
            if (url != null) {
                String afterScheme = StringsKt.substringAfter(url, "://", "");
                String withoutPath = StringsKt.substringBefore(afterScheme, '/', afterScheme);
                host = StringsKt.substringBefore(withoutPath, '?', withoutPath);
            } else {
                host = null;
            }
            if (host == null) {
                host = "";
            }
            // Fall back to the host or a blank-tab name when the title is unusable
            if (text.length() <= 0 || StringsKt.startsWith(text, "http", false) || text.length() > 80) {
                // A title over 80 characters is cut to 79 plus an ellipsis, for 80 in all, even
                // when it starts with "http". An empty or "http" title uses the host, and failing
                // that the blank-tab name.
                if (text.length() > 80) {
                    text = StringsKt.take(text, 79).concat("\u2026");
                } else if (host.length() > 0) {
                    text = host;
                } else {
                    text = newTabName;
                }
            }
            labelList.add(text);
        }
        String[] labels = (String[]) labelList.toArray(new String[0]);
        // current must be set before the tab dialog opens, or an uninitialized-property exception
        // is thrown.
        TabState tabState = shieldActivity.current;
        if (tabState == null) {
            Intrinsics.throwUninitializedPropertyAccessException("current");
            throw null;
        }
        int blockedCount = tabState.refusedCount;
        // The title's first line is the tab count and its second line is the current tab's
        // refused count, each formatted through its plural resource.
        AlertDialog.Builder builder = new AlertDialog.Builder(shieldActivity).setTitle(shieldActivity.getResources().getQuantityString(R.plurals.shield_tabs, shieldActivity.tabs.size(), Integer.valueOf(shieldActivity.tabs.size())) + "\n" + shieldActivity.getResources().getQuantityString(R.plurals.shield_tab_refused, blockedCount, new Object[]{blockedCount}));
        CharSequence[] items = (CharSequence[]) labels;
        ArrayList arrayList = shieldActivity.tabs;
        TabState tabState2 = shieldActivity.current;
        if (tabState2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("current");
            throw null;
        }
        // The checked item is current's index in tabs. Picking a tab goes to
        // ShieldDialogClickListener in mode 2, and the neutral close button goes to mode 3.
        AlertDialog.Builder builder2 = builder.setSingleChoiceItems(items, arrayList.indexOf(tabState2), new ShieldDialogClickListener(shieldActivity, 2)).setNeutralButton(R.string.shield_tab_close, new ShieldDialogClickListener(shieldActivity, 3));
        // The new-tab button is offered only while fewer than 8 tabs are open.
        if (shieldActivity.tabs.size() < 8) {
            builder2.setPositiveButton(R.string.shield_tab_new, new ShieldDialogClickListener(shieldActivity, 4));
        }
        builder2.show();
    }

    private static void showSearchChoice(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("shield", 0);
        EnumEntries entries = SearchEngine.entries;
        SearchEngine chosen = SearchEngines.parse(preferences.getString("search", null));
        // Converts 20 dp to pixels. For example, a density of 2.0 gives 40 px on the sides and 20
        // px on top.
        int padding = (int) (context.getResources().getDisplayMetrics().density * 20);
        RadioGroup group = new RadioGroup(context);
        Iterator iterator = entries.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            Object next = iterator.next();
            int nextIndex = index + 1;
            // index turns negative only after an int overflow, and in that case Kotlin's index
            // overflow error is thrown.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            SearchEngine engine = (SearchEngine) next;
            RadioButton button = new RadioButton(context);
            button.setId(View.generateViewId());
            // NONE gets a localized label, and every other engine shows its own label field.
            button.setText(engine == SearchEngine.NONE ? context.getString(R.string.shield_search_none) : engine.label);
            // chosen is parsed from the stored "search" preference, so the saved engine's button
            // starts checked.
            button.setChecked(engine == chosen);
            // The tag is the engine's position in SearchEngine.entries, in the same order as the
            // buttons.
            button.setTag(Integer.valueOf(index));
            group.addView(button);
            index = nextIndex;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding / 2, padding, 0);
        TextView said = new TextView(context);
        said.setText(R.string.shield_search_said);
        layout.addView(said);
        layout.addView(group);
        // The dialog is created rather than shown here, so it can be given to the choice listener
        // before it is displayed.
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.shield_search).setView(layout)
                .setNegativeButton(R.string.close, null).create();
        group.setOnCheckedChangeListener(new SearchEngineChoiceListener(preferences, entries, dialog));
        dialog.show();
    }
}
