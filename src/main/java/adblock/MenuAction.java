/*
 * Builds the app's "more" menu tree and runs its leaves. Id 0 is the root, and ids 3, 4 and 5 are
 * sub-menus; each is shown through showChoices as pairs of a string resource and a further
 * MenuAction. Leaf ids start screens, show dialogs whose buttons hand off to numbered listener
 * variants, or queue numbered ActivityTask variants on the activity's executor so the work runs
 * outside the invoke call. Ids 4, 14, 24, 25 and 26 read the activity's late-set engine, and id 14
 * also reads beadView; either one throws if read before the activity has assigned it.
 */
package adblock;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.evvatro.vpn.ClipsActivity;
import app.evvatro.vpn.CompanionService;
import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.MarkWallpaper;
import app.evvatro.vpn.MarkWidget;
import app.evvatro.vpn.R;
import app.evvatro.vpn.ShieldActivity;
import app.evvatro.vpn.Vault;
import app.evvatro.vpn.VaultActivity;
import app.evvatro.vpn.own.OwnEngine;

import ui.PrefStore;

import java.time.LocalDate;
import java.util.List;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Each instance is one menu entry, chosen by id. invoke() runs it: it opens a sub-menu of further
 * MenuActions, starts a screen, or shows a dialog. Ids 29 and any id without its own case fall to
 * the default.
 */
public final class MenuAction implements Function0 {
    // Selects which menu entry or sub-menu this action opens.
    public final int id;
    /**
     * The activity every action works on; each sub-menu entry is built with this same activity.
     */
    public final MainActivity activity;

    public MenuAction(MainActivity mainActivity, int i) {
        this.id = i;
        this.activity = mainActivity;
    }

    /**
     * Returns Unit for every id except 2, which returns a Typeface, so whoever wants the font must
     * cast the result.
     */
    @Override
    public final Object invoke() {
        // i stays 0 unless id 13 sets it. Id 5 passes it as MainActivityTask variant 0, and id 13
        // uses it as the maxim index.
        int i = 0;
        // extra holds an optional menu entry; while it is null, listOfNotNull leaves it out of the
        // menu.
        Pair extra = null;
        MainActivity mainActivity = this.activity;
        switch (this.id) {
            case 0: {
                int noValue = MainActivity.NO_VALUE;
                mainActivity.getClass();
                Pair browser = new Pair(Integer.valueOf(R.string.more_browser), new MenuAction(mainActivity, 1));
                Pair passwords;
                // The passwords and clips entries exist only where the vault library loads; else
                // their slots in the array below are null.
                if (Vault.isAvailable()) {
                    passwords = new Pair(Integer.valueOf(R.string.more_passwords), new MenuAction(mainActivity, 6));
                } else {
                    passwords = null;
                }
                if (Vault.isAvailable()) {
                    extra = new Pair(Integer.valueOf(R.string.more_clips), new MenuAction(mainActivity, 7));
                }
                // listOfNotNull removes the null slots but keeps the array order, so the root menu
                // has 13 entries with the vault and 11 without it.
                mainActivity.showChoices(R.string.more, (List) CollectionsKt.listOfNotNull(new Pair[]{browser, passwords, extra, new Pair(Integer.valueOf(R.string.companion), new MenuAction(mainActivity, 8)), new Pair(Integer.valueOf(R.string.more_check), new MenuAction(mainActivity, 9)), new Pair(Integer.valueOf(R.string.more_scan), new MenuAction(mainActivity, 10)), new Pair(Integer.valueOf(R.string.more_seen), new MenuAction(mainActivity, 11)), new Pair(Integer.valueOf(R.string.more_receipts), new MenuAction(mainActivity, 12)), new Pair(Integer.valueOf(R.string.more_law), new MenuAction(mainActivity, 13)), new Pair(Integer.valueOf(R.string.more_speed), new MenuAction(mainActivity, 14)), new Pair(Integer.valueOf(R.string.more_home), new MenuAction(mainActivity, 3)), new Pair(Integer.valueOf(R.string.more_settings), new MenuAction(mainActivity, 4)), new Pair(Integer.valueOf(R.string.more_rest), new MenuAction(mainActivity, 5))}));
                return Unit.INSTANCE;
            }
            case 1: {
                int noValue = MainActivity.NO_VALUE;
                mainActivity.startActivity(new Intent(mainActivity, ShieldActivity.class));
                return Unit.INSTANCE;
            }
            case 2: {
                int noValue = MainActivity.NO_VALUE;
                // getFont throws Resources.NotFoundException if the font resource is absent
                // instead of returning null.
                Typeface font = mainActivity.getResources().getFont(R.font.eb_garamond);
                Intrinsics.checkNotNullExpressionValue(font, "getFont(...)");
                return font;
            }
            case 3: {
                int noValue = MainActivity.NO_VALUE;
                mainActivity.getClass();
                // The home sub-menu offers the widget (id 19) and the live wallpaper (id 20).
                mainActivity.showChoices(R.string.more_home, (List) CollectionsKt.listOf(new Pair[]{new Pair(Integer.valueOf(R.string.home_button), new MenuAction(mainActivity, 19)), new Pair(Integer.valueOf(R.string.home_wallpaper), new MenuAction(mainActivity, 20))}));
                return Unit.INSTANCE;
            }
            case 4: {
                int noValue = MainActivity.NO_VALUE;
                mainActivity.getClass();
                Pair country = new Pair(Integer.valueOf(R.string.more_country), new MenuAction(mainActivity, 21));
                Pair outside = new Pair(Integer.valueOf(R.string.more_outside), new MenuAction(mainActivity, 22));
                Pair always = new Pair(Integer.valueOf(R.string.more_always), new MenuAction(mainActivity, 23));
                Pair lock = new Pair(Integer.valueOf(R.string.more_lock), new MenuAction(mainActivity, 24));
                Pair dns = new Pair(Integer.valueOf(R.string.more_dns), new MenuAction(mainActivity, 25));
                // Only a guard: engine is a late-set field, and this throws if the settings menu
                // is opened before the activity assigns it.
                if (mainActivity.engine == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("engine");
                    throw null;
                }
                // The engine entry (id 26) is added only when OwnEngine.stateLazy yields true; a
                // Kotlin lazy computes its value once, on first access.
                if (((Boolean) OwnEngine.stateLazy.getValue()).booleanValue()) {
                    extra = new Pair(Integer.valueOf(R.string.more_engine), new MenuAction(mainActivity, 26));
                }
                // The settings entries appear in this order: country, outside, always, lock, DNS,
                // the optional engine entry, then blocker.
                mainActivity.showChoices(R.string.more_settings, (List) CollectionsKt.listOfNotNull(new Pair[]{country, outside, always, lock, dns, extra, new Pair(Integer.valueOf(R.string.more_blocker), new MenuAction(mainActivity, 27))}));
                return Unit.INSTANCE;
            }
            case 5: {
                int noValue = MainActivity.NO_VALUE;
                mainActivity.getClass();
                // Mixes MenuAction ids 28 and 29 with MainActivityTask variants 0, 1 and 2; the
                // first task gets i, which is still 0 here.
                mainActivity.showChoices(R.string.more_rest, (List) CollectionsKt.listOf(new Pair[]{new Pair(Integer.valueOf(R.string.record_name), new MenuAction(mainActivity, 28)), new Pair(Integer.valueOf(R.string.door_block_said), new MenuAction(mainActivity, 29)), new Pair(Integer.valueOf(R.string.door_check_said), new MainActivityTask(mainActivity, i)), new Pair(Integer.valueOf(R.string.door_reverse_said), new MainActivityTask(mainActivity, 1)), new Pair(Integer.valueOf(R.string.door_home), new MainActivityTask(mainActivity, 2))}));
                return Unit.INSTANCE;
            }
            case 6: {
                int noValue = MainActivity.NO_VALUE;
                mainActivity.startActivity(new Intent(mainActivity, VaultActivity.class));
                return Unit.INSTANCE;
            }
            case 7: {
                int noValue = MainActivity.NO_VALUE;
                mainActivity.startActivity(new Intent(mainActivity, ClipsActivity.class));
                return Unit.INSTANCE;
            }
            case 8: {
                int noValue = MainActivity.NO_VALUE;
                mainActivity.getClass();
                // running is read once, before the dialog opens, so the positive button's label
                // and its listener both reflect the state at that moment and do not follow later
                // changes.
                boolean running = CompanionService.running;
                Notebook holdings;
                // Reading and parsing the stored "book" entry under AppUtils.lock keeps it from
                // interleaving with other code that holds the same lock.
                synchronized (AppUtils.lock) {
                    Context applicationContext = mainActivity.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    holdings = AppUtils.parseNoteStore(new PrefStore(applicationContext, "companion", "oc-companion").read("book"));
                }
                // The counts are appended only when notes or reminders exist. For example, 2 notes
                // and 0 reminders add a blank line and then companion_holds filled with 2 and 0.
                String str = holdings.notes.isEmpty() && holdings.reminders.isEmpty() ? "" : "\n\n" + mainActivity.getString(R.string.companion_holds, Integer.valueOf(holdings.notes.size()), Integer.valueOf(holdings.reminders.size()));
                // The delete button gets the already parsed holdings. The positive button reads
                // companion_off or companion_turn_on depending on running, and its listener
                // receives the same flag.
                new AlertDialog.Builder(mainActivity).setTitle(R.string.companion).setMessage(mainActivity.getString(R.string.companion_about) + str).setNegativeButton(R.string.close, null).setNeutralButton(R.string.companion_delete, new DeleteDataListener(mainActivity, holdings, running)).setPositiveButton(running ? R.string.companion_off : R.string.companion_turn_on, new DialogClickListener(running, mainActivity)).show();
                return Unit.INSTANCE;
            }
            case 9: {
                int noValue = MainActivity.NO_VALUE;
                mainActivity.getClass();
                // The toast appears at once, while the check itself runs later on the executor as
                // ActivityTask 12.
                AppUtils.showToastResource(mainActivity, R.string.check_running, false);
                mainActivity.executor.execute(new ActivityTask(mainActivity, 12));
                return Unit.INSTANCE;
            }
            case 10: {
                int noValue = MainActivity.NO_VALUE;
                mainActivity.startScan();
                return Unit.INSTANCE;
            }
            case 11: {
                int noValue = MainActivity.NO_VALUE;
                mainActivity.getClass();
                // The dialog is shown first so that TaskRunnable variant 7 receives the open
                // dialog and can work with it from the executor.
                AlertDialog dialog = new AlertDialog.Builder(mainActivity).setTitle(R.string.seen_title).setMessage(R.string.seen_asking).setNegativeButton(R.string.close, null).setNeutralButton(R.string.seen_steps, new ClickAction(mainActivity, 14)).setPositiveButton(R.string.seen_phone, new ClickAction(mainActivity, 15)).show();
                mainActivity.executor.execute(new TaskRunnable(mainActivity, dialog, 7));
                return Unit.INSTANCE;
            }
            case 12: {
                int noValue = MainActivity.NO_VALUE;
                mainActivity.getClass();
                // The receipts are gathered off the invoke call as ActivityTask 13.
                mainActivity.executor.execute(new ActivityTask(mainActivity, 13));
                return Unit.INSTANCE;
            }
            case 13: {
                int noValue = MainActivity.NO_VALUE;
                String[] stringArray = mainActivity.getResources().getStringArray(R.array.law_meaning);
                Intrinsics.checkNotNullExpressionValue(stringArray, "getStringArray(...)");
                String[] cases = mainActivity.getResources().getStringArray(R.array.law_case);
                Intrinsics.checkNotNullExpressionValue(cases, "getStringArray(...)");
                List<String> list = LegalMaxims.maxims;
                // Picks one maxim per calendar day. For example, epoch day 19000 with 7 entries in
                // each source gives 19000 mod 7 = 2, so index 2; floorMod keeps the index
                // non-negative for days before 1970.
                long epochDay = LocalDate.now().toEpochDay();
                // The smallest of the three lengths keeps the index valid in the maxim list and in
                // both string arrays.
                int min = Math.min(list.size(), Math.min(stringArray.length, cases.length));
                if (min > 0) {
                    i = (int) Math.floorMod(epochDay, (long) min);
                }
                // The title is the maxim, and the message is law_plain and law_body joined by a
                // blank line, all at the same index.
                new AlertDialog.Builder(mainActivity).setTitle(list.get(i)).setMessage(mainActivity.getString(R.string.law_plain, stringArray[i]) + "\n\n" + mainActivity.getString(R.string.law_body, cases[i])).setNegativeButton(R.string.close, null).show();
                return Unit.INSTANCE;
            }
            case 14: {
                TunnelManager tunnelManager = mainActivity.engine;
                if (tunnelManager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("engine");
                    throw null;
                }
                // When hasActiveSession is true, only the speed_web toast is shown and no speed
                // test is queued.
                if (tunnelManager.hasActiveSession()) {
                    AppUtils.showToastResource(mainActivity, R.string.speed_web, true);
                } else {
                    ConnectButton bead = mainActivity.beadView;
                    if (bead == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("bead");
                        throw null;
                    }
                    // While the bead is CONNECTING, nothing happens: no toast and no task.
                    if (bead.getState() != VpnState.CONNECTING) {
                        ConnectButton current = mainActivity.beadView;
                        if (current == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("bead");
                            throw null;
                        }
                        boolean on;
                        // on records whether the bead showed ON at this moment, and ActivityAction
                        // variant 5 receives it with the speed task.
                        if (current.getState() == VpnState.ON) {
                            on = true;
                        } else {
                            on = false;
                        }
                        AppUtils.showToastResource(mainActivity, R.string.speed_taking, false);
                        mainActivity.executor.execute(new ActivityAction(mainActivity, on, 5));
                    }
                }
                return Unit.INSTANCE;
            }
            case 15: {
                int noValue = MainActivity.NO_VALUE;
                // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older devices
                // nothing is requested. Code 51823 marks the reply in the permission result
                // callback.
                if (Build.VERSION.SDK_INT >= 33) {
                    mainActivity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 51823);
                }
                return Unit.INSTANCE;
            }
            case 16: {
                int noValue = MainActivity.NO_VALUE;
                mainActivity.getClass();
                mainActivity.executor.execute(new ActivityTask(mainActivity, 16));
                return Unit.INSTANCE;
            }
            case 17: {
                int noValue = MainActivity.NO_VALUE;
                mainActivity.getClass();
                // ActivityTask 9 is queued only when media permission is already held; otherwise
                // this call only asks for it, with request code 51824.
                if (!AppUtils.hasMediaPermission(mainActivity)) {
                    String[] permissions;
                    // From API 33, media access is split into image and video permissions; older
                    // releases use the single READ_EXTERNAL_STORAGE permission.
                    if (Build.VERSION.SDK_INT >= 33) {
                        permissions = new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"};
                    } else {
                        permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
                    }
                    mainActivity.requestPermissions(permissions, 51824);
                } else {
                    mainActivity.executor.execute(new ActivityTask(mainActivity, 9));
                }
                return Unit.INSTANCE;
            }
            case 18: {
                int noValue = MainActivity.NO_VALUE;
                mainActivity.getClass();
                mainActivity.executor.execute(new ActivityTask(mainActivity, 18));
                return Unit.INSTANCE;
            }
            case 19: {
                int noValue = MainActivity.NO_VALUE;
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mainActivity);
                boolean pinned = false;
                // pinned stays false when the launcher does not support pinning or
                // requestPinAppWidget returns false, and then the manual instructions dialog is
                // shown.
                if (appWidgetManager.isRequestPinAppWidgetSupported()) {
                    if (appWidgetManager.requestPinAppWidget(new ComponentName(mainActivity, MarkWidget.class), null, null)) {
                        pinned = true;
                    }
                }
                if (!pinned) {
                    new AlertDialog.Builder(mainActivity).setTitle(R.string.home_button).setMessage(R.string.home_button_how).setPositiveButton(R.string.close, null).show();
                }
                return Unit.INSTANCE;
            }
            case 20: {
                int noValue = MainActivity.NO_VALUE;
                Unit unit = Unit.INSTANCE;
                // Opens the live wallpaper picker with this app's MarkWallpaper component
                // preselected.
                Intent intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER").putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", new ComponentName(mainActivity, MarkWallpaper.class));
                Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
                Object result;
                // startActivity throws, for example ActivityNotFoundException, when no app handles
                // the intent. The catch turns that into a Failure so the instructions dialog
                // appears instead of a crash.
                try {
                    mainActivity.startActivity(intent);
                    result = unit;
                } catch (Throwable th) {
                    result = new util.Failure(th);
                }
                if (result instanceof util.Failure) {
                    new AlertDialog.Builder(mainActivity).setTitle(R.string.home_wallpaper).setMessage(R.string.home_wallpaper_how).setPositiveButton(R.string.close, null).show();
                }
                return unit;
            }
            case 21: {
                int noValue = MainActivity.NO_VALUE;
                mainActivity.getClass();
                mainActivity.executor.execute(new ActivityTask(mainActivity, 15));
                return Unit.INSTANCE;
            }
            case 22: {
                int noValue = MainActivity.NO_VALUE;
                mainActivity.getClass();
                mainActivity.executor.execute(new ActivityTask(mainActivity, 19));
                return Unit.INSTANCE;
            }
            case 23: {
                int noValue = MainActivity.NO_VALUE;
                mainActivity.getClass();
                // Only asks first; the positive button hands off to ClickAction variant 16, and
                // the negative button just closes the dialog.
                new AlertDialog.Builder(mainActivity).setMessage(R.string.kill_switch_ask).setPositiveButton(R.string.kill_switch_open, new ClickAction(mainActivity, 16)).setNegativeButton(R.string.kill_switch_later, null).show();
                return Unit.INSTANCE;
            }
            case 24: {
                TunnelManager tunnelManager = mainActivity.engine;
                if (tunnelManager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("engine");
                    throw null;
                }
                // The lockdown state is read once, and both the button label and
                // DialogClickListener variant 6 get this same value.
                boolean isLockdownEnabled = tunnelManager.isLockdownEnabled();
                new AlertDialog.Builder(mainActivity).setTitle(R.string.lock_title).setMessage(R.string.lock_about).setNegativeButton(R.string.close, null).setPositiveButton(isLockdownEnabled ? R.string.lock_turn_off : R.string.lock_turn_on, new DialogClickListener(mainActivity, isLockdownEnabled, 6)).show();
                return Unit.INSTANCE;
            }
            case 25: {
                int noValue = MainActivity.NO_VALUE;
                // density converts dp to pixels for 24 dp side padding and 8 dp top padding; at
                // density 2.0 that is 48 and 16 px.
                float density = mainActivity.getResources().getDisplayMetrics().density;
                TunnelManager tunnelManager = mainActivity.engine;
                if (tunnelManager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("engine");
                    throw null;
                }
                String ownDns = tunnelManager.getOwnDns();
                EditText editText = new EditText(mainActivity);
                // The field starts empty when no own DNS is stored, and with the stored address
                // otherwise.
                editText.setText(ownDns == null ? "" : ownDns);
                editText.setHint(mainActivity.getString(R.string.dns_hint));
                // Input type 3 is InputType.TYPE_CLASS_PHONE, which brings up the phone keypad for
                // entering an address.
                editText.setInputType(3);
                editText.setSingleLine();
                FrameLayout frameLayout = new FrameLayout(mainActivity);
                int padding = (int) (24 * density);
                frameLayout.setPadding(padding, (int) (density * 8), padding, 0);
                frameLayout.addView(editText);
                // The handler keeps the EditText itself, so the text is read when the button is
                // clicked, not when the dialog is built.
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity).setTitle(R.string.dns_title).setMessage(R.string.dns_about).setView(frameLayout).setNegativeButton(R.string.close, null).setPositiveButton(R.string.dns_use, new DialogClickHandler(editText, mainActivity, 1));
                // The button to go back to the app's DNS is shown only while an own DNS is set.
                if (ownDns != null) {
                    builder.setNeutralButton(R.string.dns_use_ours, new ClickAction(mainActivity, 17));
                }
                builder.show();
                return Unit.INSTANCE;
            }
            case 26: {
                TunnelManager tunnelManager = mainActivity.engine;
                if (tunnelManager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("engine");
                    throw null;
                }
                // Only a stored "1" counts as the own engine; a missing or any other value means
                // standard. The label and DialogClickListener variant 4 both use this flag.
                boolean ownEngine = Intrinsics.areEqual(tunnelManager.prefs.read("own-engine"), "1");
                new AlertDialog.Builder(mainActivity).setTitle(R.string.engine_title).setMessage(R.string.engine_about).setNegativeButton(R.string.close, null).setPositiveButton(ownEngine ? R.string.engine_standard : R.string.engine_own, new DialogClickListener(mainActivity, ownEngine, 4)).show();
                return Unit.INSTANCE;
            }
            case 27: {
                int noValue = MainActivity.NO_VALUE;
                mainActivity.showBlockerDialog();
                return Unit.INSTANCE;
            }
            case 28: {
                int noValue = MainActivity.NO_VALUE;
                mainActivity.showSiteDialog();
                return Unit.INSTANCE;
            }
            default: {
                int noValue = MainActivity.NO_VALUE;
                // Every id without its own case, including 29, opens the block door frame.
                mainActivity.openFrame(DoorCatalog.blockDoor);
                return Unit.INSTANCE;
            }
        }
    }
}
