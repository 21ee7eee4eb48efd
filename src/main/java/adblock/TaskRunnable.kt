/*
 * Runs one of many small jobs chosen by kind, casting target and extra to whatever that job
 * expects. Jobs on the main screen show the country picker, the monthly receipt card, an
 * app-sharing chooser, blocker and status hints, and the address check result. Other jobs tint the
 * shield eye, download and store shield rules, append to a witness log, or run a vault action.
 * Jobs that do network or file work hand their UI changes back through runOnUiThread with
 * DialogUpdater, ShieldUpdater or VaultUpdater. If the kind does not match the types passed in,
 * the cast throws ClassCastException.
 */
package adblock

import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import app.evvatro.vpn.CompanionService
import app.evvatro.vpn.MainActivity
import app.evvatro.vpn.R
import app.evvatro.vpn.ShieldActivity
import app.evvatro.vpn.VaultActivity
import com.wireguard.android.backend.Tunnel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlin.jvm.internal.DefaultConstructorMarker
import adblock.ActionListener as ShareListener
import adblock.BackgroundTask as DialogUpdater
import adblock.Card as Receipt
import adblock.ClickAction as MainDialogListener
import adblock.ClickHandler as ChoiceListener
import adblock.Exit as Country
import adblock.Seen as WitnessEntry
import adblock.ShieldTask as ShieldUpdater
import adblock.StateOrCountMapper as RowFormatter
import adblock.TunnelManager as Engine

// One Runnable for several small jobs; kind picks the job, target and extra are its inputs.
class TaskRunnable(val target: Any?, val extra: Any?, val kind: Int) : Runnable {
    /**
     * The marker argument is ignored and this constructor always builds kind 9, which stores snap
     * as the activity's learning snapshot.
     */
    constructor(main: MainActivity, snap: NowSnapshot?, task: DefaultConstructorMarker) : this(main, snap, 9)

    override fun run() {
        when (kind) {
            // Kind 0 removes the reminder id from the service's scheduled collection before firing
            // it, so an entry that has already gone off is not kept.
            0 -> { val service = target as CompanionService; val reminder = extra as Reminder; service.scheduled.remove(reminder.id); AppUtils.fireReminder(service, reminder.id) }
            // Kind 1 gets either a failure, which is shown as a toast with its message (empty if
            // it has none), or a country list together with the current exit code.
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val result = target as Result<Pair<List<Country>, String>>
                val main = extra as MainActivity
                val error = result.exceptionOrNull()
                if (error == null) {
                    val (countries, current) = result.getOrThrow()
                    if (countries.isNotEmpty()) {
                        // Each label uses the up or down string depending on c.up, with the
                        // country's display label placed inside it.
                        val labels = countries.map { c -> main.getString(if (c.up) R.string.country_up else R.string.country_down, main.countryLabel(c)) }.toTypedArray()
                        // Preselects the current country. If its code is not in the list,
                        // indexOfFirst returns -1 and the first row is chosen instead.
                        val selected = countries.indexOfFirst { it.code == current }.let { if (it < 0) 0 else it }
                        val builder = AlertDialog.Builder(main).setTitle(R.string.country).setSingleChoiceItems(labels, selected, ChoiceListener(countries, main, 0)).setNegativeButton(R.string.check, MainDialogListener(main, 6))
                        // The neutral button offers the opposite of the current strict mode.
                        builder.setNeutralButton(if (main.engine.isStrict()) R.string.strict_off else R.string.strict_on, MainDialogListener(main, 7)).show()
                        // Returning here keeps the unavailable toast below from also appearing.
                        return
                    }
                    // A successful but empty list means there is no country data, so it is
                    // reported as unavailable.
                    showToast(main, R.string.state_unavailable, true)
                } else {
                    showToastText(main, main.getString(R.string.state_failed, error.message ?: ""), true)
                }
            }
            // Kind 2 builds a black card for a monthly receipt: a mark, the month heading, one
            // large number per row and a footer, with share, card and close buttons.
            2 -> {
                val main = target as MainActivity
                // Density turns dp sizes into pixels. For example, 28 dp of padding becomes 84 px
                // at density 3.
                val density = main.resources.displayMetrics.density
                val receipt = extra as Receipt
                val locale = main.resources.configuration.locales.get(0)
                // Month shown as e.g. "March 2024"; the raw value stays if it doesn't parse
                val title = runCatching { YearMonth.parse(receipt.month).format(DateTimeFormatter.ofPattern("LLLL yyyy", locale)) }.getOrDefault(receipt.month)
                // listOfNotNull drops the deleted row when receipt.deleted is null, so the card
                // shows either two or three numbers.
                val rows = listOfNotNull(
                    receipt.refused to main.getString(R.string.receipt_refused),
                    receipt.sites.toLong() to main.getString(R.string.receipt_sites),
                    receipt.deleted?.let { it.toLong() to main.getString(R.string.receipt_deleted) }
                )
                val layout = LinearLayout(main)
                layout.orientation = LinearLayout.VERTICAL; layout.gravity = Gravity.CENTER_HORIZONTAL; layout.setBackgroundColor(Color.BLACK)
                val pad = (28 * density).toInt(); layout.setPadding(pad, pad, pad, pad)
                val mark = ImageView(layout.context); mark.setImageResource(R.drawable.psi_mark)
                val markSize = (72 * density).toInt(); layout.addView(mark, LinearLayout.LayoutParams(markSize, markSize))
                val heading = TextView(layout.context)
                heading.text = title; heading.setTextColor(0xFFF4F6F8.toInt()); heading.textSize = 22f; heading.typeface = main.displayFont; heading.gravity = Gravity.CENTER
                heading.setPadding(0, (12 * density).toInt(), 0, (8 * density).toInt()); layout.addView(heading)
                for ((count, label) in rows) {
                    val number = TextView(layout.context)
                    val viewLocale = number.resources.configuration.locales.get(0)
                    // Counts are formatted with the grouping separators of the view's locale, so
                    // 1234567 appears as 1,234,567 in English.
                    number.text = String.format(viewLocale, "%,d", count.toLong()); number.setTextColor(0xFFF4F6F8.toInt()); number.textSize = 40f; number.typeface = main.displayFont; number.gravity = Gravity.CENTER
                    number.setPadding(0, (10 * density).toInt(), 0, 0); layout.addView(number)
                    val caption = TextView(layout.context)
                    caption.text = label; caption.setTextColor(0xFFB9BFC6.toInt()); caption.textSize = 14f; caption.gravity = Gravity.CENTER; layout.addView(caption)
                }
                val foot = TextView(layout.context)
                foot.text = main.getString(R.string.receipt_foot); foot.setTextColor(0xFF8B929A.toInt()); foot.textSize = 12f; foot.gravity = Gravity.CENTER
                foot.setPadding(0, (density * 20).toInt(), 0, 0); layout.addView(foot)
                // The same rows, turned into text by RowFormatter, make up both the accessibility
                // description and the text that the share button sends.
                val description = title + "\n" + rows.joinToString("\n") { RowFormatter(main, 0).invoke(it) as CharSequence } + "\n" + main.getString(R.string.receipt_foot)
                layout.contentDescription = description
                // Share passes the text description to ShareListener, the card button passes the
                // receipt itself to ChoiceListener, and close has no listener, so it only
                // dismisses the dialog.
                AlertDialog.Builder(main).setView(layout).setPositiveButton(R.string.receipt_share, ShareListener(main, description, 2)).setNeutralButton(R.string.receipt_card, ChoiceListener(2, main, receipt)).setNegativeButton(R.string.close, null).show()
            }
            // Kind 3: a null file means the app package could not be prepared. Otherwise the file
            // is shared as an APK through the FileProvider authority made of packageName plus
            // ".share".
            3 -> {
                val file = target as File?
                val main = extra as MainActivity
                if (file == null) {
                    showToast(main, R.string.family_app_failed, true)
                } else {
                    val uri = FileProvider.getUriForFile(main, main.packageName + ".share", file)
                    // The read grant lets the receiving app open the content URI.
                    val intent = Intent(Intent.ACTION_SEND).setType("application/vnd.android.package-archive").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // Putting the URI in clipData as well makes the read grant travel with the
                    // intent that the chooser wraps.
                    intent.clipData = ClipData.newRawUri("", uri)
                    main.startActivity(Intent.createChooser(intent, main.getString(R.string.family_app)))
                }
            }
            // Kind 4 applies the blocker flag only while the state is ON, so a result that arrives
            // after disconnecting does not change the view.
            4 -> { val main = target as MainActivity; if (main.bead.state == VpnState.ON) { main.blockerAround = extra as Boolean?; main.updateBlockerView() } }
            // Kind 5 uses only the second part of the pair, which picks either the proved or the
            // unproved hint.
            5 -> {
                val proof = target as Pair<*, *>?
                if (proof != null) {
                    val main = extra as MainActivity
                    if (!main.isFinishing && main.bead.state == VpnState.ON) {
                        // The status view may not exist yet; then there is nothing to hint in
                        val status = try { main.status } catch (_: UninitializedPropertyAccessException) { null }
                        // The hint goes only into an empty status, so it never overwrites a
                        // message that is already shown.
                        if (status != null && status.text.isEmpty()) {
                            MainActivity.animateText(main.status, main.getString(if (proof.second as Boolean) R.string.hint_proved else R.string.hint_unproved), null)
                        }
                    }
                }
            }
            // Kind 6 maps a tunnel state to ON only when the tunnel is UP and the engine reports
            // protection. Any other state, including null, gives OFF.
            6 -> {
                val main = target as MainActivity
                val bead = try { main.bead } catch (_: UninitializedPropertyAccessException) { null }
                // Skipped while connecting, so a passing tunnel state does not replace the
                // connecting display. Also skipped before bead has been set.
                if (bead != null && bead.state != VpnState.CONNECTING) {
                    val state = if (extra as Tunnel.State? == Tunnel.State.UP && main.engine.isProtected()) VpnState.ON else VpnState.OFF
                    main.applyState(state, null)
                }
            }
            // Kind 7 does network lookups, and its final message goes to the dialog passed in
            // extra through runOnUiThread.
            7 -> {
                val main = target as MainActivity
                // No lookup happens while offline. Any failure also leaves seen null, which shows
                // the unknown message.
                val seen = if (main.engine.isOffline()) null else runCatching { Engine.seenAddress() }.getOrNull()
                var exit: String? = null
                // The exit country is looked up only when seen.second is true. It uses the stored
                // exit code, or the first listed country if that code is not found.
                if (seen != null && seen.second) {
                    exit = runCatching {
                        val countries = Engine.countries()
                        val country = countries.firstOrNull { it.code == main.engine.settings.read("exit") } ?: countries.firstOrNull()
                        country?.let { main.countryLabel(it) }
                    }.getOrNull()
                }
                val message = when {
                    seen == null -> main.getString(R.string.seen_unknown)
                    // If the country label is missing or blank, the plain message is used. When
                    // seen.second is false, seen.first is put into the yours message.
                    seen.second -> if (exit != null && !exit.isBlank()) main.getString(R.string.seen_ours_in, exit) else main.getString(R.string.seen_ours)
                    else -> main.getString(R.string.seen_yours, seen.first)
                }
                main.runOnUiThread(DialogUpdater(extra as AlertDialog, message, main, 6))
            }
            // Kind 8 joins the check results in extra with a blank line between each. Nothing is
            // shown if the activity is finishing.
            8 -> { val main = target as MainActivity; if (!main.isFinishing) AlertDialog.Builder(main).setTitle(R.string.check_title).setMessage((extra as ArrayList<*>).joinToString("\n\n")).setPositiveButton(R.string.check_score, MainDialogListener(main, 2)).setNeutralButton(R.string.readers_title, MainDialogListener(main, 3)).setNegativeButton(R.string.close, null).show() }
            9 -> (target as MainActivity).learning = extra as NowSnapshot?
            10 -> {
                // Kind 10 tints the eye in two shades of red for BLOCKED and SUSPECT. A null or
                // any other alert clears the tint.
                val alert = target as ShieldAlert?
                val shield = extra as ShieldActivity
                when (alert) { ShieldAlert.BLOCKED -> shield.eye.setColorFilter(0xFFFF5A5F.toInt()); ShieldAlert.SUSPECT -> shield.eye.setColorFilter(0xFFFF9A9E.toInt()); else -> shield.eye.clearColorFilter() }
            }
            // Kind 11 downloads shield rules. Any error, timeout or reply other than 200 leaves
            // the stored file and the active rules as they were.
            11 -> {
                val shield = target as ShieldActivity
                val dest = extra as File
                try {
                    val conn = URL("https://api.shieldapp.example/v1/shield/rules").openConnection() as HttpURLConnection
                    try {
                        conn.connectTimeout = 8000; conn.readTimeout = 12000; conn.useCaches = false
                        if (conn.responseCode == 200) {
                            // Read one char past the limit so oversized rule files can be told apart
                            val text = conn.inputStream.bufferedReader().use { reader ->
                                val buffer = CharArray(65537)
                                var length = 0
                                // Loops because read may return fewer chars than requested. It
                                // stops at end of stream or once the buffer is full.
                                while (length < 65537) {
                                    val read = reader.read(buffer, length, 65537 - length)
                                    if (read < 0) break
                                    length += read
                                }
                                String(buffer, 0, length)
                            }
                            // A text of exactly 65537 chars means the limit was passed, so it is
                            // discarded. At most 65536 chars are kept.
                            if (text.length <= 65536) {
                                val parsed = ExceptionRules.parse(text)
                                // Rules that parse to zero tokens are not saved, so an empty or
                                // unusable reply cannot replace rules that already work.
                                if (parsed.tokenCount != 0) {
                                    val tmp = File(shield.filesDir, "shield-youtube.rules.new")
                                    // The text is written to a side file and then renamed over
                                    // dest. The parsed rules become active only after that.
                                    tmp.writeText(text); tmp.renameTo(dest); shield.blockRules = parsed
                                }
                            }
                        }
                    } finally { conn.disconnect() }
                } catch (_: Throwable) { }
            }
            // Kind 12 records an entry only the first time its formatted host line is added to
            // seenUrls. Repeats do nothing.
            12 -> {
                val shield = target as ShieldActivity
                val entry = extra as WitnessEntry
                if (shield.seenUrls.add(AdBlockUtils.formatHostLine(entry))) {
                    try {
                        val log = File(shield.filesDir, "witness.tsv")
                        // Keeps only the newest 5000 lines. For example, 5000 old lines plus one
                        // new line drops the oldest.
                        val lines = ((if (log.isFile) log.readLines() else emptyList()) + entry.toLine()).takeLast(5000)
                        val tmp = File(shield.filesDir, "witness.tsv.new")
                        // Every line ends with a newline. Write failures are ignored, and the UI
                        // refresh below still runs.
                        tmp.writeText(lines.joinToString("\n", postfix = "\n")); tmp.renameTo(log)
                    } catch (_: Throwable) { }
                    shield.runOnUiThread(ShieldUpdater(shield, 4))
                }
            }
            else -> {
                // Any other kind runs the lambda in target on the calling thread, then has the
                // vault activity refresh on its UI thread.
                @Suppress("UNCHECKED_CAST")
                (target as () -> Unit).invoke()
                val vault = extra as VaultActivity
                vault.runOnUiThread(VaultUpdater(2, vault))
            }
        }
    }
}

/** A toast of a string resource, as AppUtils shows it. */
private fun showToast(context: android.content.Context, text: Int, long: Boolean) = AppUtils.showToastResource(context, text, long)

/** A toast of a ready text, as AppUtils shows it. */
private fun showToastText(context: android.content.Context, text: String, long: Boolean) = AppUtils.showStyledToast(context, text, long)
