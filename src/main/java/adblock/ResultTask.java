/*
 * Runnable with two jobs chosen by kind. Kind 0 optionally stops the engine, saves the sorted
 * valid names from a set as the newline-joined "outside" preference, and posts an ActivityAction
 * to the UI thread. Any other kind handles a speed measurement. It stores the result as the on or
 * the off result in AppUtils and clears the other one when their onward flags differ. It then
 * shows a dialog comparing the two.
 */
package adblock;

import android.app.AlertDialog;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ui.PrefStore;
import kotlin.jvm.internal.Intrinsics;

public final class ResultTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Object arg;
    public final boolean on;

    public ResultTask(MainActivity activity, Object arg, boolean on, int index) {
        this.kind = index;
        this.activity = activity;
        this.arg = arg;
        this.on = on;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                int noValue = MainActivity.NO_VALUE;
                MainActivity activity = this.activity;
                boolean on = this.on;
                if (on) {
                    // Errors while stopping are swallowed, including the throw for an unset
                    // engine; in that case the second engine read below fails instead.
                    try {
                        TunnelManager engine = activity.engine;
                        if (engine != null) {
                            engine.stop();
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("engine");
                            throw null;
                        }
                    } catch (Throwable ignored) {
                    }
                }
                TunnelManager engine = activity.engine;
                if (engine != null) {
                    Iterable names = kotlin.collections.CollectionsKt.toList((Set) this.arg);
                    ArrayList valid = new ArrayList<>();
                    for (Object name : names) {
                        // Only names accepted by WireGuardConfig.isValidDomain are kept.
                        if (WireGuardConfig.isValidDomain((String) name)) {
                            valid.add(name);
                        }
                    }
                    // Example: accepted names b.org and a.org are stored as a.org and b.org on
                    // separate lines; when no name passes, the key is removed rather than stored
                    // empty.
                    List hosts = kotlin.collections.CollectionsKt.sorted(kotlin.collections.CollectionsKt.distinct(valid));
                    boolean empty = hosts.isEmpty();
                    PrefStore prefs = engine.prefs;
                    if (empty) {
                        prefs.remove("outside");
                    } else {
                        prefs.put("outside", kotlin.collections.CollectionsKt.joinToString(hosts, "\n", "", "", -1, "...", null));
                    }
                    activity.runOnUiThread(new ActivityAction(activity, on, 2));
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("engine");
                throw null;
            }
            default: {
                MainActivity activity2 = this.activity;
                Object obj = this.arg;
                boolean on = this.on;
                int noValue = MainActivity.NO_VALUE;
                // A finishing activity gets nothing, not even the toast.
                if (!activity2.isFinishing()) {
                    // A Failure arg counts as no result, and so does a speed of zero or less; both
                    // end in the record_unasked toast.
                    Object value = obj instanceof util.Failure ? null : obj;
                    SpeedResult result = (SpeedResult) value;
                    if (result != null && !(result.mbit <= 0.0d)) {
                        // When on is true the result is filed under downloadResult, otherwise
                        // under uploadResult; the message labels these speed_on and speed_off.
                        if (on) {
                            AppUtils.downloadResult = result;
                        } else {
                            AppUtils.uploadResult = result;
                        }
                        SpeedResult downloadResult = AppUtils.downloadResult;
                        SpeedResult uploadResult = AppUtils.uploadResult;
                        // Results whose onward flags differ are not compared: the one not just
                        // measured is cleared, so the message asks for that run again.
                        if (downloadResult != null && uploadResult != null && downloadResult.onward != uploadResult.onward) {
                            if (on) {
                                AppUtils.uploadResult = null;
                            } else {
                                AppUtils.downloadResult = null;
                            }
                        }
                        SpeedResult downloadResult2 = AppUtils.downloadResult;
                        SpeedResult uploadResult2 = AppUtils.uploadResult;
                        StringBuilder sb = new StringBuilder();
                        sb.append(MainActivity.speedText(activity2, R.string.speed_on, downloadResult2));
                        sb.append("\n");
                        sb.append("\n");
                        sb.append(MainActivity.speedText(activity2, R.string.speed_off, uploadResult2));
                        // With one side missing, the message ends by asking for the other run:
                        // speed_then_off after an on result, speed_then_on after an off one.
                        if (downloadResult2 == null || uploadResult2 == null) {
                            sb.append("\n");
                            sb.append("\n");
                            sb.append(activity2.getString(on ? R.string.speed_then_off : R.string.speed_then_on));
                        } else {
                            double offMbit = uploadResult2.mbit;
                            // Percentage slower with the tunnel, relative to the off speed: off 50
                            // and on 40 give round(10/50*100) = 20, shown with speed_slower; on 60
                            // gives -20, shown with speed_quicker and 20; equal speeds give
                            // speed_same.
                            int pct = offMbit <= 0.0d ? 0 : (int) Math.round(((offMbit - downloadResult2.mbit) / offMbit) * 100.0d);
                            // The road label follows the newest result's onward flag, which after
                            // the clearing above matches both results.
                            String string = activity2.getString(result.onward ? R.string.speed_road_site : R.string.speed_road_server);
                            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                            sb.append("\n");
                            sb.append("\n");
                            sb.append(pct > 0 ? activity2.getString(R.string.speed_slower, string, Integer.valueOf(pct)) : pct < 0 ? activity2.getString(R.string.speed_quicker, string, Integer.valueOf(-pct)) : activity2.getString(R.string.speed_same, string));
                        }
                        sb.append("\n");
                        sb.append("\n");
                        sb.append(activity2.getString(result.onward ? R.string.speed_limits_site : R.string.speed_limits));
                        String message = sb.toString();
                        Intrinsics.checkNotNullExpressionValue(message, "toString(...)");
                        new AlertDialog.Builder(activity2).setTitle(R.string.more_speed).setMessage(message).setPositiveButton(R.string.close, null).show();
                        return;
                    }
                    AppUtils.showToastResource(activity2, R.string.record_unasked, true);
                    return;
                }
                return;
            }
        }
    }
}
