package adblock

import android.content.Context

/**
 * The companion's timer for reminder [id] ran out (TaskRunnable kind 0): it fires the reminder
 * just as its alarm would, through AppUtils.dismissReminder.
 */
fun stopSession(context: Context, id: Int) = AppUtils.dismissReminder(context, id)
