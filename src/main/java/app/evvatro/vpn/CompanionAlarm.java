/*
 * Receives broadcasts and passes them to shared helpers: a due-reminder broadcast fires that one
 * reminder by its id, and device boot fires every reminder already overdue.
 */
package app.evvatro.vpn;

import adblock.AppUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class CompanionAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        switch (action) {
            case "app.evvatro.vpn.REMINDER_DUE":
                // A broadcast without the id extra passes -1.
                AppUtils.fireReminder(context, intent.getIntExtra("id", -1));
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                AppUtils.fireDueReminders(context);
                break;
        }
    }
}
