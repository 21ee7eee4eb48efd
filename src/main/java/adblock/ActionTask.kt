/*
 * Runs one of several UI actions, chosen by an integer kind and packaged as a no-argument function
 * that callers can hand on to run later. Each constructor stores a target and an argument. invoke
 * casts both back to the types that kind expects, so a kind paired with the wrong objects fails
 * with a ClassCastException only when it runs. The actions copy a clip, open an app's system
 * settings, explain a scan finding, list apps by sensitive category, open a media file, post a
 * newcomer notification and start a vault unlock.
 */
package adblock

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.widget.EditText
import android.widget.Toast
import app.evvatro.vpn.ClipsActivity
import app.evvatro.vpn.MainActivity
import app.evvatro.vpn.R
import app.evvatro.vpn.VaultActivity
import adblock.App as AppInfo
import adblock.Clip as CopyRequest
import adblock.PackageReceiver as NewcomerNotifier

class ActionTask : () -> Any? {
    /**
     * Selects the branch in invoke: values 0 to 5 each pick an action, and any other value falls
     * through to the vault-unlock branch.
     */
    val kind: Int
    /**
     * Kinds 0 to 4 expect the activity the action runs in here, kind 5 a Context, and the default
     * branch the EditText holding the typed secret.
     */
    val target: Any?
    val argument: Any?

    constructor(target: KeyEvent.Callback?, argument: Any?, kind: Int) {
        this.kind = kind
        this.target = target
        this.argument = argument
    }

    // The notifier itself is not needed by the task.
    constructor(notifier: NewcomerNotifier?, context: Context?, s: String?) {
        kind = 5
        target = context
        argument = s
    }

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val activity = target as ClipsActivity
                val service = activity.getStore()
                val request = argument as CopyRequest
                // The request's kind is reduced to a flag: any value other than zero is passed to
                // copy as true.
                service.copy(request.text, request.kind != 0)
                Toast.makeText(activity, R.string.k_copied, Toast.LENGTH_SHORT).show()
                return Unit
            }
            1 -> {
                val context = target as MainActivity
                val f = argument as AppInfo
                val r = MainActivity.NO_VALUE
                // Any failure to launch the system app-details screen is swallowed, so this action
                // returns Unit without telling the user.
                try {
                    val uri = Uri.fromParts("package", f.packageName, null)
                    context.startActivity(Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri))
                } catch (e: Throwable) {
                }
                return Unit
            }
            2 -> {
                val r = MainActivity.NO_VALUE
                val activity = target as MainActivity
                val a1 = StalkerwareScanner
                val g = argument as Finding
                val a2 = g.app
                val collection = StalkerwareScanner.categoriesOf(a2)
                val b1 = g.known
                // The known-name paragraph exists only when the finding carries a known value.
                val string: String? = if (b1 != null) activity.getString(R.string.scan_one_known, b1) else null
                val list = activity.scanReasons(g)
                val collection1 = ArrayList<String>()
                var i = 0
                for (o in list) {
                    val i1 = i + 1
                    val s1 = o as String
                    // g.why is read at the same index as each reason, so it must be at least as
                    // long as the list from scanReasons. Reasons marked KNOWN are dropped only
                    // when a known name exists. For example, reasons [a, b] with why[0] == KNOWN
                    // and why[1] anything else keep only b.
                    if (b1 == null || g.why[i] != AppRisk.KNOWN) collection1.add(o)
                    i = i1
                }
                var s1: String? = collection1.joinToString("\n")
                // An empty join becomes null, so listOfNotNull below leaves no blank paragraph.
                if (s1.isNullOrEmpty()) s1 = null
                val string1: String? = if (!collection.isEmpty()) activity.getString(R.string.scan_one_powers, collection.joinToString(", ")) else null
                // The paragraphs come in this order: the known-name line, the remaining reasons,
                // the category powers, the package name, and a closing line chosen by whether a
                // known name exists. Absent parts are skipped and the rest are separated by blank
                // lines.
                val s2 = listOfNotNull(string, s1, string1, a2.packageName, activity.getString(if (b1 != null) R.string.scan_one_careful else R.string.scan_one_honest)).joinToString("\n\n")
                val uri = Uri.fromParts("package", a2.packageName, null)
                // Both action buttons get a listener built on the same package: URI and are told
                // apart only by the last argument, 0 or 1.
                AlertDialog.Builder(activity).setTitle(a2.label).setMessage(s2).setPositiveButton(R.string.scan_remove, UriIntentClickListener(activity, uri, 0)).setNeutralButton(R.string.scan_settings, UriIntentClickListener(activity, uri, 1)).setNegativeButton(R.string.close, null).show()
                return Unit
            }
            3 -> {
                val r = MainActivity.NO_VALUE
                val activity = target as MainActivity
                val a1 = StalkerwareScanner
                val packageName = activity.packageName
                val apps = argument as List<AppInfo>
                val collection = ArrayList<Pair<String, List<AppInfo>>>()
                for (s1 in StalkerwareScanner.categoryNames) {
                    val collection1 = ArrayList<AppInfo>()
                    for (o in apps) {
                        val f = o
                        // System apps and this app's own package are excluded, and an app in
                        // several categories appears in each matching group.
                        if (!f.system && f.packageName != packageName && StalkerwareScanner.categoriesOf(f).contains(s1)) collection1.add(o)
                    }
                    val list2 = collection1.sortedWith(SortComparator(6))
                    // Categories with no matching apps are left out, so only non-empty groups
                    // remain, in categoryNames order.
                    val b_: Pair<String, List<AppInfo>>? = if (list2.isEmpty()) null else Pair(s1, list2)
                    if (b_ != null) collection.add(b_)
                }
                // When no group is left, a toast is shown instead of the dialog.
                if (collection.isEmpty()) {
                    AppUtils.showToastResource(activity, R.string.allowed_none, true)
                } else {
                    val string = activity.getString(R.string.scan_allowed)
                    val string1 = activity.getString(R.string.allowed_about)
                    val i = collection.size
                    val collection1 = ArrayList<Pair<String, VaultTask>>(i)
                    for (b_ in collection) {
                        val a2 = b_.first as String
                        val b1 = b_.second as List<*>
                        // Any category name not matched here, including unexpected ones, is
                        // labelled with the calls string.
                        val i1 = when (a2) {
                            "camera" -> R.string.allowed_camera
                            "contacts" -> R.string.allowed_contacts
                            "messages" -> R.string.allowed_messages
                            "microphone" -> R.string.allowed_microphone
                            "location" -> R.string.allowed_location
                            else -> R.string.allowed_calls
                        }
                        val os = arrayOfNulls<Any>(2)
                        val string2 = activity.getString(i1)
                        os[0] = string2
                        val resources = activity.getResources()
                        val size = b1.size
                        os[1] = b1.size
                        // The group size picks the plural form and also fills the format along
                        // with the category label. For example, a camera group of 3 apps formats
                        // with (camera label, 3).
                        val quantityString = resources.getQuantityString(R.plurals.allowed_count, size, *os)
                        // Each row pairs its text with a VaultTask built from the activity, the
                        // category label and that group's app list, and showListDialog receives
                        // these pairs.
                        val task = VaultTask(activity, string2, b1, 0)
                        collection1.add(Pair(quantityString, task))
                    }
                    activity.showListDialog(string, string1, collection1)
                }
                return Unit
            }
            4 -> {
                val context = target as MainActivity
                val n = argument as FileItem
                val r = MainActivity.NO_VALUE
                val o = runCatching {
                    context.startActivity(Intent("android.intent.action.VIEW").setDataAndType(n.uri, if (n.video) "video/*" else "image/*").addFlags(1))
                }
                // If no viewer can be started, a toast is shown instead of letting the exception
                // propagate.
                if (o.exceptionOrNull() != null) AppUtils.showToastResource(context, R.string.large_no_open, true)
                return Unit
            }
            5 -> {
                val context = target as Context?
                val s1 = argument as String
                try {
                    // context!! throws when the context is null, but the catch below swallows that
                    // along with any failure to post the notification.
                    AdBlockUtils.postNewcomerNotification(context!!, s1)
                } catch (e: Throwable) {
                }
                return Unit
            }
            else -> {
                val i = VaultActivity.DEFAULT_FLAGS
                val s1 = (target as EditText).text.toString()
                val activity = argument as VaultActivity
                // The typed text is read now, on the calling thread, and handed to a
                // VaultUnlockTask in mode 1, which runs through the activity's background runner.
                activity.runInBackground(VaultUnlockTask(activity, s1, 1))
                return Unit
            }
        }
    }
}

/** App keeps its package name in pkg; this file reads it as packageName. */
private val AppInfo.packageName: String get() = pkg
