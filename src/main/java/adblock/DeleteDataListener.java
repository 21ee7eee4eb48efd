/*
 * Wipes stored companion data when a dialog button is clicked. It cancels the scheduled alarm for
 * each reminder in the notebook. Then, under AppUtils.lock, it clears the "companion" preferences
 * and deletes the "oc-companion" key store entry. When asked to, it stops the CompanionService,
 * and it ends with a confirmation toast. A throwable outside the per-alarm try is rethrown
 * unchecked, so a key store failure ends the click with an exception and no toast is shown.
 */
package adblock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import app.evvatro.vpn.CompanionAlarm;
import app.evvatro.vpn.CompanionService;
import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;

import java.security.KeyStore;
import java.util.ArrayList;

public final class DeleteDataListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final Notebook store;
    public final boolean clearCompanion;

    public DeleteDataListener(MainActivity activity, Notebook store, boolean clearCompanion) {
        this.activity = activity;
        this.store = store;
        this.clearCompanion = clearCompanion;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            MainActivity mainActivity = activity;
            Notebook reminders = store;
            boolean clear = clearCompanion;
            int noValue = MainActivity.NO_VALUE;
            Iterable entries = reminders.reminders;
            // Collects each reminder's id. The capacity hint is the collection's size, or 10 when
            // the iterable is not a Collection.
            ArrayList ids = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(entries, 10));
            for (Reminder reminder : (Iterable<Reminder>) entries) {
                ids.add(Integer.valueOf(reminder.reminderId));
            }
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mainActivity, "context");
            AlarmManager alarms = mainActivity.getSystemService(AlarmManager.class);
            // If no AlarmManager is available the alarm step is skipped, but the data is still
            // wiped.
            if (alarms != null) {
                for (Number number : (ArrayList<Number>) ids) {
                    int id = number.intValue();
                    // Each cancel has its own try, so a failure for one id does not stop the other
                    // ids from being cancelled or the data from being cleared.
                    try {
                        // To match the scheduled alarm, request code, action and component must
                        // agree; extras are ignored in matching.
                        PendingIntent pending = PendingIntent.getBroadcast(mainActivity, id,
                                new Intent(mainActivity, CompanionAlarm.class).setAction("app.evvatro.vpn.REMINDER_DUE")
                                .putExtra("id", id), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(pending, "getBroadcast(...)");
                        alarms.cancel(pending);
                    } catch (Throwable ignored) {}
                }
            }
            // Holding AppUtils.lock keeps the preference wipe and the key deletion together with
            // respect to other code that takes the same lock.
            synchronized (AppUtils.lock) {
                Context applicationContext = mainActivity.getApplicationContext();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                // commit writes synchronously, so the preferences are already empty on disk before
                // the key entry is deleted.
                applicationContext.getSharedPreferences("companion", 0).edit().clear().commit();
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                // The Android key store has to be loaded, with a null parameter, before entries
                // can be deleted from it.
                keyStore.load(null);
                keyStore.deleteEntry("oc-companion");
            }
            if (clear) {
                boolean running = CompanionService.running;
                mainActivity.stopService(new Intent(mainActivity, CompanionService.class));
                // The service is stopped first, and the mode-0 ActivityTask runs 400 ms later on
                // the activity's handler.
                mainActivity.handler.postDelayed(new ActivityTask(mainActivity, 0), 400L);
            }
            AppUtils.showToastResource(mainActivity, R.string.companion_deleted, false);
        } catch (Throwable thrown) {
            // Lets checked exceptions such as KeyStoreException escape from onClick, which
            // declares none.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
