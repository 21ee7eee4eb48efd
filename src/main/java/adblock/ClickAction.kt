/*
 * Handles dialog button clicks, with the action fixed by the mode given at construction rather
 * than by which button was pressed. Depending on the mode, it opens ShieldActivity or an outside
 * link, queues an ActivityTask or ToggleTask on the activity's executor, or opens a system
 * settings screen. Other modes write a preference flag or build a report of the apps that hold
 * notification-listener or accessibility access. Any mode without its own branch falls through to
 * MainActivity.applyOwnDns with a null argument.
 */
package adblock

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import app.evvatro.vpn.MainActivity
import app.evvatro.vpn.R
import app.evvatro.vpn.ShieldActivity
import adblock.ActivityTask as RefreshTask
import adblock.VpnState as ConnState

/**
 * The which argument is never read, so one instance acts the same for every button it is attached
 * to.
 */
class ClickAction(private val activity: MainActivity, private val mode: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            // Modes 0 to 2 differ only in the start URL handed to ShieldActivity, and each also
            // sets the inside extra to true.
            0 -> activity.startActivity(
                Intent(activity, ShieldActivity::class.java)
                    .putExtra("start", "https://portal.example/signals")
                    .putExtra("inside", true)
            )
            1 -> {
                activity.startActivity(
                    Intent(activity, ShieldActivity::class.java)
                        .putExtra("start", "https://portal.example/talk")
                        .putExtra("inside", true)
                )
            }
            2 -> activity.startActivity(
                Intent(activity, ShieldActivity::class.java)
                    .putExtra("start", "https://portal.example/score").putExtra("inside", true)
            )
            3 -> {
                // List the apps that can read notifications or the screen
                val rawPackages = runCatching {
                    Settings.Secure.getString(
                        activity.contentResolver, "enabled_notification_listeners"
                    )
                }.getOrNull() ?: ""
                // Each colon-separated entry is cut at its first slash, so "a.b/a.b.Svc:c.d/.L"
                // gives a.b and c.d; an entry without a slash is kept whole. Names with other
                // characters are dropped, as is this app's own package.
                val packageNames = rawPackages.split(':')
                    .map { it.substringBefore('/', it).trim() }
                    .filter { it.isNotEmpty() && it.all { it.isLetterOrDigit() || it == '.' || it == '_' } }
                    .distinct()
                    .filter { it -> it != activity.packageName }
                val notesLabels = packageNames
                    .map { it ->
                        val packageName = it
                        // If the package cannot be looked up or its label is blank, the package
                        // name is shown instead. The distinct step after mapping merges packages
                        // that share a label.
                        runCatching {
                            val application =
                                activity.packageManager.getApplicationInfo(packageName, 0)
                            val name =
                                activity.packageManager.getApplicationLabel(application)
                                    .toString()
                            if (name.isNotBlank()) name else packageName
                        }.getOrDefault(packageName)
                    }
                    .distinct()
                    .sorted()

                // The whole query is wrapped, so any failure yields an empty list and the "none"
                // text. Services without a resolveInfo or serviceInfo are dropped by mapNotNull.
                val accessibilityLabels = runCatching {
                    val manager = activity.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
                    manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                        .mapNotNull { it.resolveInfo?.serviceInfo?.packageName }
                        .filter { it -> it != activity.packageName }
                        .map { it ->
                            val packageName = it
                            runCatching {
                                val application =
                                    activity.packageManager.getApplicationInfo(packageName, 0)
                                val name =
                                    activity.packageManager.getApplicationLabel(application)
                                        .toString()
                                if (name.isNotBlank()) name else packageName
                            }.getOrDefault(packageName)
                        }
                        .distinct()
                        .sorted()
                }.getOrDefault(emptyList())
                // An empty list picks the _none string; otherwise the labels, one per line, are
                // passed as the format argument.
                val notes = if (notesLabels.isEmpty()) {
                    activity.getString(R.string.readers_notes_none)
                } else {
                    activity.getString(
                        R.string.readers_notes, notesLabels.joinToString("\n")
                    )
                }
                val screen = if (accessibilityLabels.isEmpty()) {
                    activity.getString(R.string.readers_screen_none)
                } else {
                    activity.getString(
                        R.string.readers_screen, accessibilityLabels.joinToString("\n")
                    )
                }
                activity.run {

                    val title = activity.getString(R.string.readers_title)

                    // The two sections and the footer are separated by blank lines.
                    val message = listOf(notes, screen, getString(R.string.readers_foot))
                        .joinToString("\n\n")

                    val positive =
                        activity.getString(R.string.readers_settings)

                    val negative = activity.getString(R.string.close)

                    // The positive button gets a new ClickAction in mode 10, which opens the
                    // notification-listener settings. The negative button has no listener and only
                    // dismisses the dialog.
                    AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(positive, ClickAction(this, 10))
                        .setNegativeButton(negative, null)
                        .show()

                    Unit
                }

            }
            // Modes 4, 5, 6, 8 and 13 do no work on the click itself; they hand an ActivityTask
            // with a different mode number to the activity's executor.
            4 -> activity.executor.execute(
                RefreshTask(
                    activity,
                    3
                )
            )
            5 -> {
                activity.executor.execute(RefreshTask(activity, 1))
            }
            6 -> {
                activity.executor.execute(RefreshTask(activity, 2))
            }
            7 -> {
                // The strict flag is read at click time and negated, and whether the bead is ON is
                // captured now and passed along with it.
                val nextStrict = !activity.engine.isStrict()
                activity.executor.execute(
                    ToggleTask(
                        activity, nextStrict, activity.bead.state === ConnState.ON, 5
                    )
                )
            }
            8 -> activity.executor.execute(RefreshTask(activity, 5))
            9 -> {
                // If no activity can handle the intent, startActivity throws, and runCatching
                // swallows the error so the click simply does nothing.
                runCatching {
                    activity.startActivity(Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS))
                    Unit
                }
                Unit
            }
            10 -> {
                runCatching {
                    activity.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                    Unit
                }
                Unit
            }
            11 -> {
                /*
                set our privacy signal
                 */
                activity.getSharedPreferences("signal", 0).edit()
                    .putString("gpc", "on").apply()
                AppUtils.showToastResource(activity, R.string.signal_is_on, true)
            }
            // This branch has the same effect as mode 11: it writes gpc=on and shows the same
            // toast.
            12 -> {
                activity.getSharedPreferences("signal", 0).edit()
                    .putString("gpc", "on").apply()
                AppUtils.showToastResource(activity, R.string.signal_is_on, true)
            }
            13 -> activity.executor.execute(
                RefreshTask(
                    activity,
                    10
                )
            )
            14 -> {
                runCatching {
                    // Unlike modes 0 to 2, this link goes to whatever app handles ACTION_VIEW and
                    // not to ShieldActivity.
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://portal.example/score#where")
                        )
                    )
                    Unit
                }
                Unit
            }
            15 -> {
                runCatching {
                    activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    Unit
                }
                Unit
            }
            16 -> {
                runCatching {
                    activity.startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
                    Unit
                }
                Unit
            }
            else -> MainActivity.applyOwnDns(activity, null)
        }
    }
}
