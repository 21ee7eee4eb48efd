/*
 * Builds and drives a VPN app's single screen entirely in code. The screen is a black stage with a
 * connect button, a wave dial, an arrival ring and glow, state words beneath them, and a bottom
 * row of search and menu icons. All connection-state changes go through setVpnState, which updates
 * the button, dial, words, glow, spoken announcement and blocker line together. Background work is
 * handed to task objects on a single-thread executor, so those tasks run one at a time in the
 * order they were queued. Menu entries, deep links, permission results and the VPN consent result
 * all lead back into these methods.
 */
package app.evvatro.vpn

import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.SpeechRecognizer
import android.text.InputType
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import adblock.ActionClickListener
import adblock.ActivityAction
import adblock.AdBlockUtils
import adblock.AppUtils
import adblock.BackgroundTask
import adblock.ButtonAccessibilityDelegate
import adblock.Card
import adblock.FeedbackTask as ChimeTask
import adblock.ClipboardHelper
import adblock.CompanionVoiceClickListener
import adblock.ConnectButton
import adblock.MainActivityRetryRunnable as ConnectTask
import adblock.ClickAction
import adblock.Exit
import adblock.FileItem
import adblock.Finding
import adblock.HeartbeatTask
import adblock.LogEntry
import adblock.NowSnapshot as LearningStats
import adblock.MainActivityTask
import adblock.MainTask
import adblock.MenuAction
import adblock.NowSnapshot
import adblock.Place
import adblock.ShieldRule as MenuEntry
import adblock.DoorCatalog
import adblock.ActionListener as MessageClickListener
import adblock.PresenceSaveListener
import adblock.ProofUpdater
import adblock.ActivityTask as RefreshTask
import adblock.ViewAnimationListener as RingProgressListener
import adblock.RingView
import adblock.SignInTask
import adblock.DialogClickHandler as SiteInputListener
import adblock.SiteTotals
import adblock.SpaceReport
import adblock.DnsApplyTask
import adblock.SpeedResult
import adblock.StateOrCountMapper
import adblock.TaskRunnable
import adblock.DayStats
import adblock.ThreatLogs
import adblock.ThreatRefreshTask
import adblock.DialogClickListener as ToggleClickListener
import adblock.TouchFadeListener
import adblock.TunnelManager
import adblock.VpnState
import adblock.WalkAwayLongClick
import adblock.WaveView
import frame.MenuFrame
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The views are lateinit because they are only created in onCreate; methods that can run before
 * that, such as updateBlockerView and setVpnState, check isInitialized first.
 */
class MainActivity : Activity() {

    /**
     * The button's state field is the state read by toggleVpn, applyOwnDns, updateBlockerView and
     * setVpnState's transition check, so it must be assigned before those run.
     */
    lateinit var beadView: ConnectButton
    lateinit var dialView: WaveView
    lateinit var blockerView: TextView
    /**
     * Three values: null means unknown, and false makes updateBlockerView show the "around" text
     * while on. setVpnState resets it to null on every state change.
     */
    var blockerAround: Boolean? = null
    /**
     * Set to true in onResume and to false in onPause.
     */
    @JvmField
    var resumed = false
    lateinit var statusView: TextView
    lateinit var wordView: TextView
    lateinit var glowView: View
    lateinit var arrivalView: RingView
    lateinit var proofView: TextView
    lateinit var engine: TunnelManager
    var learning: LearningStats? = null
    /**
     * Lets startCompanion request permissions once per attempt; it is cleared on the second pass
     * so a later tap can ask again.
     */
    var permissionAsked = false
    @JvmField
    val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so queued tasks never overlap. After onDestroy calls shutdown, further
     * execute calls throw RejectedExecutionException.
     */
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Run at once in onResume; onPause removes its pending callbacks from handler.
     */
    val tick = HeartbeatTask(this)
    /**
     * Lazy, so the serif typeface is created once, on first use by the word view or a sheet
     * heading.
     */
    val brandTypeface: Typeface by lazy { Typeface.create(Typeface.SERIF, Typeface.NORMAL) }

    companion object {
        const val NO_VALUE = 0

        // Falls back to the raw text when it is not an ISO date.
        @JvmStatic
        fun formatDate(formatter: DateTimeFormatter, date: String): String =
            runCatching { LocalDate.parse(date).format(formatter) }.getOrDefault(date)

        // Static forms of the instance members below, as the Java task and dialog classes call them.
        @JvmStatic
        fun connectVpn(activity: MainActivity) = activity.connectVpn()

        @JvmStatic
        fun shareText(activity: MainActivity, text: String) = activity.shareText(text)

        @JvmStatic
        fun speedText(activity: MainActivity, label: Int, speed: SpeedResult?): String = activity.speedText(label, speed)

        /** The row action of openFrame's sheet (MenuEntryAction). */
        @JvmStatic
        fun handleMenuAction(activity: MainActivity, entry: MenuEntry, chinese: Boolean) = activity.openEntry(entry, chinese)

        /**
         * Own DNS from the DNS dialog: the typed address, or null to go back to ours. The tunnel's
         * state is read now, as the member applyOwnDns does.
         */
        @JvmStatic
        fun applyOwnDns(activity: MainActivity, dns: String?) = activity.applyOwnDns(dns)

        /** animateText for a view of this activity, called without the activity at hand. */
        fun animateText(target: TextView, text: String, color: Int?) =
            (target.context as MainActivity).animateText(target, text, color)
    }

    /**
     * The total comes from the "blocker" preferences and reads 0 when it was never written. The
     * threat paragraph is added after a blank line only when the feed returned data.
     */
    fun blockerText(threats: DayStats?): String {
        val about = getString(R.string.blocker_about, AdBlockUtils.getDailyBlockCount(this),
            getSharedPreferences("blocker", 0).getLong("total", 0L))
        val extra = if (threats != null) {
            "\n\n" + getString(R.string.blocker_threats,
                ThreatLogs.formatDay(threats.day, Locale.getDefault()), threats.total, threats.threats)
        } else {
            ""
        }
        return about + extra
    }

    /**
     * Dispatches on the ordinal of entry.kind, so each branch is tied to the declaration order of
     * that enum; reordering its constants would change which action an entry runs. The chinese
     * flag only picks the link MenuLinks.target returns.
     */
    fun openEntry(entry: MenuEntry, chinese: Boolean) {
        val shield = Intent(this, ShieldActivity::class.java)
        when (entry.feature.ordinal) {
            // Opens ShieldActivity at the entry's link, with the "inside" flag set.
            0 -> startActivity(shield.putExtra("start", DoorCatalog.buildUrl(entry, chinese)).putExtra("inside", true))
            1 -> showBlocker()
            2 -> {
                // Announced before the new activity starts, so screen-reader users hear it as they
                // leave.
                beadView.announceForAccessibility(getString(R.string.shield_said))
                startActivity(shield)
            }
            // These refresh tasks differ only by code and wait their turn on the single executor.
            3 -> executor.execute(RefreshTask(this, 2))
            4 -> startActivity(shield.putExtra("start", "").putExtra("witness", true))
            5 -> executor.execute(RefreshTask(this, 1))
            6 -> {
                // The middle link is the setup deep link, and its strict value mirrors the current
                // engine setting. handleIntent accepts exactly the "strict=1" and "strict=0" forms
                // of this link, so the two must stay in step.
                val message = getString(R.string.family_message,
                    "https://api.shieldapp.example/download/android",
                    "evvatro://setup?strict=" + (if (engine.isStrict()) 1 else 0),
                    "https://shieldapp.example/tunnel")
                AlertDialog.Builder(this).setTitle(R.string.family).setMessage(R.string.family_about)
                    .setPositiveButton(R.string.family_send, MessageClickListener(this, message, 0))
                    .setNeutralButton(R.string.family_app, ClickAction(this, 4))
                    .setNegativeButton(R.string.close, null).show()
            }
            7 -> {
                val gpc = getSharedPreferences("signal", 0).getString("gpc", null)
                // Only the stored text "on" counts as on; "off", a missing value or any other text
                // all end up false.
                val on = (if (gpc == "on") true else if (gpc == "off") false else null) == true
                // The listener receives the current value, and the button label names the opposite
                // action.
                AlertDialog.Builder(this).setTitle(R.string.signal)
                    .setMessage(getString(R.string.signal_about) + "\n\n"
                        + getString(if (on) R.string.signal_is_on else R.string.signal_is_off))
                    .setPositiveButton(if (on) R.string.signal_turn_off else R.string.signal_yes,
                        ToggleClickListener(this, on, 0))
                    .setNegativeButton(R.string.close, null).show()
            }
            // An empty site leaves the site field blank.
            8 -> showPresence("")
            9 -> showRecord()
            10 -> {
                // The toast is shown before queuing because the task may wait behind others on the
                // executor.
                AppUtils.showToastResource(this, R.string.malum_asking, false)
                executor.execute(RefreshTask(this, 6))
            }
            11 -> {
                // Read once into a local, so the null checks and the uses below all see the same
                // value.
                val stats = learning
                val line = getString(R.string.davinci_line)
                val learningText = if (stats != null) {
                    getString(R.string.davinci_learning, stats.steps, stats.millionChars)
                } else {
                    null
                }
                // Null when there are no stats or no quote. listOfNotNull drops the missing parts,
                // so with no stats the message is just the line.
                val writes = if (stats != null) {
                    stats.writes?.let {
                        "\u201c" + it + "\u201d\n\n" + getString(R.string.davinci_writes_about, stats.steps)
                    }
                } else {
                    null
                }
                AlertDialog.Builder(this).setTitle(R.string.davinci_name)
                    .setMessage(listOfNotNull(line, learningText, writes).joinToString("\n\n"))
                    .setPositiveButton(R.string.davinci_talk, ClickAction(this, 1))
                    .setNegativeButton(R.string.close, null).show()
            }
            // Any app that handles VIEW for the link can open it; if none does, nothing opens
            // (the ActivityNotFoundException is dropped, as ClickAction does for its links).
            12 -> runCatching { startActivity(Intent("android.intent.action.VIEW", Uri.parse(DoorCatalog.buildUrl(entry, chinese)))) }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * The lambda is wrapped in ActionClickListener, and the label becomes the content description,
     * since the button shows no text.
     */
    fun createIconButton(icon: Int, label: Int, action: () -> Unit): ImageView {
        val view = ImageView(this)
        view.setImageResource(icon)
        view.imageTintList = ColorStateList.valueOf(0xFFB9BFC6.toInt())
        view.scaleType = ImageView.ScaleType.CENTER_INSIDE
        // 10dp of padding on every side; at density 3 that is 30px, which leaves the icon centred
        // inside its cell.
        val pad = (view.resources.displayMetrics.density * 10).toInt()
        view.setPadding(pad, pad, pad, pad)
        view.isClickable = true
        view.isFocusable = true
        view.contentDescription = getString(label)
        view.setOnClickListener(ActionClickListener(action, 0))
        view.setOnTouchListener(TouchFadeListener(0))
        return view
    }

    /**
     * Whether the tunnel is on is read now, on the main thread, and passed into the task. DnsApplyTask
     * therefore sees the state at queuing time, not when it runs.
     */
    fun applyOwnDns(dns: String?) {
        val on = beadView.state == VpnState.ON
        executor.execute(DnsApplyTask(this, dns, on))
    }

    /**
     * Returning early on identical text keeps repeated setVpnState calls from flickering; it
     * first cancels a pending fade to another text, so that text never replaces this one.
     * Otherwise the text fades out over 160ms, is swapped along with the colour, and fades in over
     * 260ms, 420ms in all.
     */
    fun animateText(target: TextView, text: String, color: Int?) {
        if (target.text.toString() == text) { target.animate().cancel(); target.alpha = 1f; return }
        // When system animations are off or the view is still empty (its first fill), the text is
        // swapped at once with no fade.
        if (!ValueAnimator.areAnimatorsEnabled() || target.text.isNullOrEmpty()) {
            // Cancelling also drops the end action of an unfinished fade, so an older fade can
            // never overwrite this text later.
            target.animate().cancel(); target.alpha = 1f; target.text = text
            if (color != null) target.setTextColor(color)
            return
        }
        // A cancelled ViewPropertyAnimator skips its end action, so when calls overlap only the
        // latest text is shown, even when it is the text the view already holds.
        target.animate().cancel()
        target.animate().alpha(0f).setDuration(160).withEndAction {
            target.text = text
            if (color != null) target.setTextColor(color)
            // Forced back to 0 so the fade-in always starts from invisible.
            target.alpha = 0f
            target.animate().alpha(1f).setDuration(260).start()
        }.start()
    }

    fun shareText(text: String) {
        startActivity(Intent.createChooser(Intent("android.intent.action.SEND").setType("text/plain")
            .putExtra("android.intent.extra.TEXT", text), getString(R.string.presence)))
    }

    /**
     * The label goes on the first line, and the second line holds either the "untaken" text or the
     * rate and time.
     */
    fun speedText(label: Int, speed: SpeedResult?): String =
        getString(label) + "\n" + (if (speed == null) getString(R.string.speed_untaken)
        else getString(R.string.speed_figure, speed.mbit, speed.delayMs))

    /**
     * CONNECTING is set first: it makes toggleVpn ignore further taps, and it lets setVpnState
     * recognise the CONNECTING-to-ON moment.
     */
    fun connectVpn() {
        setVpnState(VpnState.CONNECTING, null)
        executor.execute(ConnectTask(this, 1, 0))
    }

    /**
     * The strict flag and the latest threats are read synchronously for the first draw. The shown
     * dialog is then handed to ThreatRefreshTask on its own thread, not the executor, so this work
     * does not queue behind other tasks.
     */
    fun showBlocker() {
        val strict = engine.isStrict()
        val threats = ThreatLogs.loadSummary(this)
        val dialog = AlertDialog.Builder(this).setTitle(R.string.blocker_title).setMessage(blockerText(threats))
            .setNegativeButton(R.string.close, null)
            .setPositiveButton(if (strict) R.string.strict_off else R.string.strict_on,
                ToggleClickListener(this, strict, 5)).show()
        Thread(ThreatRefreshTask(this, threats, dialog)).start()
    }

    // ── Blocker surface ────────────────────────────────────────────────────────
    fun updateBlockerView() {
        if (!::blockerView.isInitialized) return
        val today = AdBlockUtils.getDailyBlockCount(this)
        val on = beadView.state == VpnState.ON
        blockerView.text = if (on && blockerAround == false) getString(R.string.blocker_around)
            else if (on) getString(R.string.blocker_on, today)
            else getString(R.string.blocker_off, today)
        blockerView.setTextColor(if (on && blockerAround != false) 0xFFF4F6F8.toInt() else 0xFFB9BFC6.toInt())
    }

    /**
     * A chain of gates: on-device speech recognition, overlay permission, runtime permissions, and
     * only then the foreground service. Each failed gate shows a toast and returns, so the user
     * must start again once they have fixed it.
     */
    fun startCompanion() {
        Handler(Looper.getMainLooper())
        val sdk = Build.VERSION.SDK_INT
        // Below API 31 the && short-circuits, so isOnDeviceRecognitionAvailable, which does not
        // exist there, is never called.
        if (!(sdk >= 31 && SpeechRecognizer.isOnDeviceRecognitionAvailable(this))) {
            AppUtils.showToastResource(this, R.string.voice_none, true)
            return
        }
        // Nothing waits for the user to come back from the settings screen; startCompanion has to
        // be called again afterwards.
        if (!Settings.canDrawOverlays(this)) {
            AppUtils.showToastResource(this, R.string.companion_overlay, true)
            try {
                startActivity(Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                    Uri.parse("package:" + packageName)))
            } catch (_: Throwable) {}
            return
        }
        // POST_NOTIFICATIONS is asked for only on API 33 and later, where it is a runtime
        // permission. A result of 0 from checkSelfPermission means granted.
        val missing = listOfNotNull("android.permission.RECORD_AUDIO",
            if (sdk >= 33) "android.permission.POST_NOTIFICATIONS" else null)
            .filter { checkSelfPermission(it) != 0 }
        // Asks once; on the way back from the request it goes on with what was granted.
        if (missing.isNotEmpty() && !permissionAsked) {
            // The result for code 51821 calls startCompanion again. Because permissionAsked is
            // then true, that second pass skips the request and goes on.
            permissionAsked = true
            requestPermissions(missing.toTypedArray(), 51821)
            return
        }
        permissionAsked = false
        // Only audio is required; a refused notification permission does not stop the service from
        // starting.
        if (checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
            AppUtils.showToastResource(this, R.string.voice_denied, true)
            return
        }
        try {
            // Any failure to start the service is swallowed silently.
            startForegroundService(Intent(this, CompanionService::class.java))
        } catch (_: Throwable) {}
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only locates the dial; the event itself goes on to the views unchanged.
        if (::dialView.isInitialized) {
            val lifted = ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL
            val origin = IntArray(2)
            dialView.getLocationOnScreen(origin)
            if (!lifted) {
                ev.rawX
                ev.rawY
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Only the first configured locale decides the chinese flag. A frame with one entry opens it
     * directly; otherwise a sheet lists the entries.
     */
    fun openFrame(frame: MenuFrame) {
        val chinese = resources.configuration.locales.get(0).language == "zh"
        val entries = frame.entries
        if (entries.size == 1) {
            openEntry(entries[0], chinese)
            return
        }
        // Each lambda captures its own entry, so tapping a row opens the matching entry.
        showChoices(frame.title, entries.map { entry -> entry.index to { openEntry(entry, chinese) } })
    }

    /**
     * Resolves the string ids and shows them as a sheet with no lead text.
     */
    fun showChoices(title: Int, choices: List<Pair<Int, () -> Unit>>) {
        val heading = getString(title)
        showSheet(heading, null, choices.map { (label, action) -> getString(label) to action })
    }

    /**
     * SiteInputListener is given the field itself, so it reads whatever is typed when the go
     * button is pressed.
     */
    fun showRecord() {
        val pad = (resources.displayMetrics.density * 24).toInt()
        val siteInput = EditText(this)
        siteInput.setHint(R.string.presence_site)
        siteInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        siteInput.setSingleLine(true)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(pad, pad / 2, pad, 0)
        val about = TextView(layout.context)
        about.setText(R.string.record_about)
        siteTotals?.let { about.append("\n\n" + getString(R.string.record_totals, it.sites, it.honours, it.declines, it.lastRead)) }
        about.textSize = 14f
        layout.addView(about)
        layout.addView(siteInput)
        AlertDialog.Builder(this).setTitle(R.string.record_name).setView(layout)
            .setPositiveButton(R.string.record_go, SiteInputListener(siteInput, this, 0))
            .setNeutralButton(R.string.record_all, ClickAction(this, 0))
            .setNegativeButton(R.string.close, null).show()
    }

    fun exitLabel(exit: Exit): String {
        // The code "de" gets its own string, a code containing a hyphen wraps the name in the beta
        // string, and every other exit shows its raw name.
        val label = if (exit.id == "de") {
            getString(R.string.exit_nuremberg)
        } else if (exit.id.contains('-')) {
            getString(R.string.exit_beta, exit.name)
        } else {
            exit.name
        }
        return label
    }

    // ── the share sheet: what, who, naming the channel ───────────────────────
    fun showPresence(site: String) {
        // The site field is prefilled from the argument. PresenceSaveListener receives all three
        // fields and reads them when the sign button is pressed.
        val pad = (resources.displayMetrics.density * 24).toInt()
        val siteInput = EditText(this)
        siteInput.setHint(R.string.presence_site)
        siteInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        siteInput.setSingleLine(true)
        siteInput.setText(site)
        val nameInput = EditText(this)
        nameInput.setHint(R.string.presence_name)
        nameInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or
            InputType.TYPE_TEXT_FLAG_CAP_WORDS
        nameInput.setSingleLine(true)
        val codeInput = EditText(this)
        codeInput.setHint(R.string.presence_code)
        // NO_SUGGESTIONS keeps the keyboard from offering suggestions while the code is typed.
        codeInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        codeInput.setSingleLine(true)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(pad, pad / 2, pad, 0)
        val about = TextView(layout.context)
        about.setText(R.string.presence_about)
        about.textSize = 14f
        layout.addView(about)
        layout.addView(siteInput)
        layout.addView(nameInput)
        layout.addView(codeInput)
        AlertDialog.Builder(this).setTitle(R.string.presence).setView(layout)
            .setPositiveButton(R.string.presence_sign, PresenceSaveListener(siteInput, this, nameInput, codeInput))
            .setNegativeButton(R.string.close, null).show()
    }

    /**
     * Builds a list dialog by hand: a heading, an optional lead paragraph, and tappable rows
     * separated by 1px dividers, all inside a ScrollView so long lists scroll.
     */
    fun showSheet(title: CharSequence, lead: String?, items: List<Pair<CharSequence, () -> Unit>>) {
        val density = resources.displayMetrics.density
        val animate = ValueAnimator.areAnimatorsEnabled()
        // Declared before the rows so their click handlers can capture it. It is assigned before
        // show(), so it is never null by the time a row can be tapped.
        var sheet: Dialog? = null
        val side = (28 * density).toInt()
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(side, (24 * density).toInt(), side, 0)
        val heading = TextView(layout.context)
        heading.text = title
        heading.setTextColor(0xFFF4F6F8.toInt())
        heading.textSize = 24f
        heading.typeface = brandTypeface
        heading.setPadding(0, 0, 0, (12 * density).toInt())
        if (Build.VERSION.SDK_INT >= 28) {
            heading.isAccessibilityHeading = true
        }
        layout.addView(heading)
        if (lead != null) {
            val leadView = TextView(layout.context)
            leadView.text = lead
            leadView.setTextColor(0xFFB9BFC6.toInt())
            leadView.textSize = 15f
            leadView.setLineSpacing(0f, 1.25f)
            leadView.setPadding(0, 0, 0, (14 * density).toInt())
            layout.addView(leadView)
        }
        items.forEachIndexed { index, (text, action) ->
            if (index > 0) {
                val divider = View(layout.context)
                divider.setBackgroundColor(0x1FF4F6F8)
                layout.addView(divider, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1))
            }
            val row = TextView(layout.context)
            row.text = text
            row.setTextColor(0xFFF4F6F8.toInt())
            row.textSize = 17f
            row.gravity = Gravity.CENTER_VERTICAL
            // Each row is at least 56dp tall, whatever its text.
            row.minHeight = (56 * density).toInt()
            val vertical = (8 * density).toInt()
            row.setPadding(0, vertical, 0, vertical)
            row.isClickable = true
            row.isFocusable = true
            row.accessibilityDelegate = ButtonAccessibilityDelegate(0)
            row.setOnClickListener {
                // The sheet is dismissed before the action runs, so an action that opens another
                // dialog is not left behind this one.
                sheet?.dismiss()
                action()
            }
            row.setOnTouchListener(TouchFadeListener(1))
            // Rows rise in one after another.
            if (animate) {
                row.alpha = 0f
                row.translationY = 10 * density
                // Row i starts after 60 + 45·i ms; for example, the row at index 2 starts at 150ms
                // and is settled by 490ms.
                row.animate().alpha(1f).translationY(0f).setStartDelay(index * 45L + 60L).setDuration(340L)
                    .setInterpolator(DecelerateInterpolator(1.6f)).start()
            }
            layout.addView(row)
        }
        val builder = AlertDialog.Builder(this)
        val scroll = ScrollView(this)
        scroll.addView(layout)
        val dialog: Dialog = builder.setView(scroll).setNegativeButton(R.string.close, null).create()
        sheet = dialog
        dialog.show()
    }

    fun startScan() {
        AppUtils.showToastResource(this, R.string.scan_running, false)
        executor.execute(RefreshTask(this, 11))
    }

    /**
     * 51820 is the code toggleVpn uses for the VPN consent screen. Approval connects; anything
     * else sets OFF with the refused text as the detail.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 51820) {
            if (resultCode == RESULT_OK) connectVpn()
            else setVpnState(VpnState.OFF, getString(R.string.state_refused))
        }
    }

    /**
     * Builds the whole view tree in code before setContentView. Listeners are attached after that,
     * then the startup refresh is queued, then any scan or deep-link intent is handled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        beadView = ConnectButton(this)
        dialView = WaveView(this)
        engine = TunnelManager(this, StateOrCountMapper(this, 1))
        // The button is 220dp square; at density 3 that is 660px, so radius is 330px and the
        // ring's inner radius is 297px.
        val dial = (resources.displayMetrics.density * 220).toInt()
        val ring = dial.toFloat()
        val radius = ring / 2f
        dialView.setUnit(radius)
        wordView = TextView(this).apply {
            textSize = 30f; typeface = brandTypeface; gravity = Gravity.CENTER_HORIZONTAL
            letterSpacing = 0.02f
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        statusView = TextView(this).apply {
            setTextColor(0xFFB9BFC6.toInt()); textSize = 15f
            gravity = Gravity.CENTER_HORIZONTAL
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        proofView = TextView(this).apply {
            setTextColor(0xFFDCE0E5.toInt()); textSize = 14f
            setLineSpacing(0f, 1.25f); gravity = Gravity.CENTER_HORIZONTAL
            alpha = 0f
            setPadding(0, (resources.displayMetrics.density * 10).toInt(), 0, 0)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        val hero = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            addView(wordView); addView(statusView); addView(proofView)
        }
        arrivalView = RingView(this).apply {
            setInner(radius * 0.9f)
        }
        // A radial bloom behind the ring, shown only while on.
        glowView = View(this).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                gradientType = GradientDrawable.RADIAL_GRADIENT
                gradientRadius = 0.9f * ring
                // gradientRadius is in pixels here, 0.9 of the button's width.
                colors = intArrayOf(0x55D9DEE3, 0x18D9DEE3, 0x00D9DEE3)
            }
            // Starts invisible; setVpnState fades it to 1 only when the state is ON.
            alpha = 0f
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        blockerView = TextView(this)
        hero.addView(blockerView.apply { gravity = Gravity.CENTER_HORIZONTAL })
        val quiet = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            val side = (resources.displayMetrics.density * 12).toInt()
            setPadding(side, 0, side, 0)
            // Both icon cells are 48dp tall with zero width and weight 1, so they split the row
            // evenly.
            val take = (resources.displayMetrics.density * 48).toInt()
            addView(
                createIconButton(R.drawable.search, R.string.malum_look,
                    MainActivityTask(this@MainActivity, 3)),
                LinearLayout.LayoutParams(0, take, 1f))
            addView(
                createIconButton(R.drawable.more_dots, R.string.more_said,
                    MenuAction(this@MainActivity, 0)::invoke),
                LinearLayout.LayoutParams(0, take, 1f))
        }

        val stage = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        // The dial fills the stage and is added first. FrameLayout draws children in the order
        // they are added, so everything else is drawn over it.
        stage.addView(dialView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT))
        // Darkens the lower half of the screen behind the controls.
        val foot = View(this).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0x00000000, 0xE6000000.toInt(), 0xFF000000.toInt()))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        // The fade covers the bottom half of the screen's pixel height.
        stage.addView(foot, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            (resources.displayMetrics.heightPixels * 0.5f).toInt(),
            Gravity.BOTTOM))
        // The glow and ring frames are 1.8 times the button size, for example 1188px for a 660px
        // button.
        val ringFrame = (ring * 1.8f).toInt()
        stage.addView(glowView, FrameLayout.LayoutParams(ringFrame, ringFrame, Gravity.CENTER))
        stage.addView(arrivalView, FrameLayout.LayoutParams(ringFrame, ringFrame, Gravity.CENTER))
        // The button is added after the glow and ring, so it is drawn on top and receives touches
        // first.
        stage.addView(beadView, FrameLayout.LayoutParams(dial, dial, Gravity.CENTER))
        val hero2 = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        val margin = (stage.resources.displayMetrics.density * 32).toInt()
        // With centre gravity, the top margin pushes the text block down by its full amount: 64dp
        // plus the button size below the centre. At density 3 that is 192 + 660 = 852px.
        hero2.setMargins(margin, margin * 2 + dial, margin, 0)
        stage.addView(hero, hero2)
        val quiet2 = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
        quiet2.bottomMargin = (stage.resources.displayMetrics.density * 40).toInt()
        stage.addView(quiet, quiet2)
        setContentView(stage)

        beadView.isClickable = true
        beadView.isFocusable = true
        beadView.setOnClickListener(CompanionVoiceClickListener(this, 1))
        beadView.setOnLongClickListener(WalkAwayLongClick(this))

        // Queued first, so it runs before any scan task queued just below.
        executor.execute(RefreshTask(this, 4))
        if (intent?.action == "app.evvatro.vpn.SCAN") {
            // The action is cleared because a recreated activity gets the same intent back from
            // getIntent, which would start a second scan.
            intent.action = null
            startScan()
        }
        handleIntent(intent)
    }

    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }

    /**
     * onNewIntent does not replace getIntent, so nothing here needs clearing. PROTECT only ever
     * turns protection on: it calls toggleVpn only when the state is OFF.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == "app.evvatro.vpn.PROTECT" && beadView.state == VpnState.OFF) {
            toggleVpn()
        }
        if (intent.action == "app.evvatro.vpn.SCAN") startScan()
        handleIntent(intent)
    }

    override fun onPause() {
        resumed = false
        // Stops the heartbeat while the screen is not in front; onResume starts it again.
        handler.removeCallbacks(tick)
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 51821) {
            // Re-enters startCompanion, which now skips the request and checks what was granted.
            startCompanion()
        }
        if (requestCode == 51824) {
            if (AppUtils.hasMediaPermission(this)) {
                if (!AppUtils.hasMediaPermission(this)) {
                    requestPermissions(
                        if (Build.VERSION.SDK_INT >= 33) {
                            arrayOf("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO")
                        } else {
                            arrayOf("android.permission.READ_EXTERNAL_STORAGE")
                        },
                        51824)
                } else {
                    executor.execute(RefreshTask(this, 9))
                }
            } else {
                AppUtils.showToastResource(this, R.string.large_refused, true)
            }
        }
        // Below API 33 the "on" text is always shown, since notifications need no runtime grant
        // there.
        if (requestCode == 51823) AppUtils.showToastResource(
            this,
            if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                R.string.newcomer_off
            } else {
                R.string.newcomer_on
            },
            true
        )
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        updateBlockerView()
        // Pending callbacks are removed before the direct run, so only one chain of the task is
        // active.
        handler.removeCallbacks(tick); tick.run()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Runs each time the window regains focus where the vault library loads; any exception is
        // swallowed.
        if (hasFocus && Vault.isAvailable()) try { ClipboardHelper.recordClipboard(ClipboardHelper(this)) } catch (_: Throwable) {}
    }

    /**
     * Maps each reason by its ordinal, so the branch order must match the declaration order of
     * that enum.
     */
    fun reasonTexts(finding: Finding): List<String> = finding.reasons.map { reason ->
        getString(when (reason.ordinal) {
            0 -> R.string.scan_why_known
            1 -> R.string.scan_why_screen
            2 -> R.string.scan_why_admin
            3 -> R.string.scan_why_notes
            4 -> R.string.scan_why_hidden
            5 -> R.string.scan_why_outside
            else -> throw NoWhenBranchMatchedException()
        })
    }

    /**
     * The single place where the connection state reaches the UI. A non-null detail replaces the
     * default text both on screen and in the spoken announcement.
     */
    fun setVpnState(state: VpnState, detail: String?) {
        // The moment the tunnel comes up: the ring brightens, the phone ticks and, if the ringer is on, chimes.
        if (state == VpnState.ON && beadView.state == VpnState.CONNECTING && !isFinishing) {
            if (::arrivalView.isInitialized && ValueAnimator.areAnimatorsEnabled()) {
                val ring = arrivalView
                // Any earlier ring animation is cancelled so two animators never drive the same
                // ring.
                ring.animator?.cancel()
                val animator = ValueAnimator.ofFloat(0f, 1f)
                animator.duration = 1700
                animator.interpolator = LinearInterpolator()
                animator.addUpdateListener(RingProgressListener(ring, 0))
                animator.start()
                ring.animator = animator
            }
            beadView.performHapticFeedback(
                if (Build.VERSION.SDK_INT >= 30)
                    HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY
            )
            val audio = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (audio != null && audio.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                // The chime runs on its own thread, and only when the ringer mode is normal.
                Thread(ChimeTask(0)).start()
            }
        }
        // The proof text fades out on every state except ON.
        if (state != VpnState.ON && ::proofView.isInitialized) {
            proofView.animate().cancel()
            proofView.animate().alpha(0f).setDuration(200).start()
        }
        beadView.state = state
        if (::dialView.isInitialized) {
            dialView.state = state
        }
        // True only for OFF while configuring is set and the tunnel still reports up; any
        // exception counts as false.
        val holdUp = try {
            state == VpnState.OFF && TunnelManager.configuring && engine.isTunnelUp
        } catch (_: Throwable) { false }
        beadView.setHeld(holdUp)
        AppUtils.setProtectionState(
            this,
            state,
            holdUp,
        )
        // Precedence is the detail, then the held text, then null. For example, OFF with no detail
        // and not held is spoken as state_off, clears the status line and shows word_off.
        val avail = detail ?: if (holdUp) getString(R.string.lock_held) else null
        val spoken = avail ?: getString(when (state) {
            VpnState.OFF -> R.string.state_off
            VpnState.CONNECTING -> R.string.state_connecting
            VpnState.ON -> R.string.state_on
            VpnState.UNAVAILABLE -> R.string.state_unavailable
        })
        beadView.contentDescription = spoken
        val floor = avail ?: if (state == VpnState.UNAVAILABLE) getString(R.string.state_unavailable) else ""
        // OFF and UNAVAILABLE both show word_off; UNAVAILABLE is told apart only in the status
        // line.
        val hero2 = when (state) {
            VpnState.CONNECTING -> getString(R.string.word_connecting)
            VpnState.ON -> getString(R.string.word_on)
            else -> getString(R.string.word_off)
        }
        val heroColor = if (state == VpnState.ON) 0xFFFFFFFF.toInt() else 0xFFDCE0E5.toInt()
        if (::statusView.isInitialized) {
            animateText(statusView, floor, null)
        }
        if (::wordView.isInitialized) {
            animateText(wordView, hero2, heroColor)
        }
        if (::glowView.isInitialized) {
            val target = if (state == VpnState.ON) 1f else 0f
            if (ValueAnimator.areAnimatorsEnabled()) {
                glowView.animate().alpha(target).setDuration(1400).start()
            } else {
                glowView.alpha = target
            }
        }
        beadView.announceForAccessibility(spoken)
        // Reset on every change, so the blocker line shows today's count until something sets the
        // flag again.
        blockerAround = null
        updateBlockerView()
        if (state == VpnState.ON) {
            // Runs on a fresh thread rather than the executor, so it does not wait behind queued
            // tasks.
            Thread(RefreshTask(this, 8)).start()
        }
    }

    /**
     * Only exact setup links, after trimming, count; any other query form falls through to the
     * sign-in check. setIntent replaces the stored intent so a recreated activity does not act on
     * the link again.
     */
    fun handleIntent(intent: Intent?) {
        val data = intent?.data ?: return
        val link = data.toString().trim()
        val strict = if (link == "evvatro://setup?strict=1") {
            true
        } else if (link == "evvatro://setup?strict=0") {
            false
        } else {
            null
        }
        if (strict != null) {
            setIntent(Intent(this, MainActivity::class.java))
            AlertDialog.Builder(this).setTitle(R.string.family_setup)
                .setMessage(if (strict) R.string.family_setup_strict else R.string.family_setup_plain)
                .setPositiveButton(R.string.family_setup_yes, ToggleClickListener(this, strict, 2))
                .setNegativeButton(R.string.close, null).show()
            return
        }
        if (data.scheme == "evvatro" && data.host == "signin") {
            // getQueryParameter returns null when there is no k, and that null is passed on to
            // SignInTask unchanged.
            val key = data.getQueryParameter("k")
            setIntent(Intent(this, MainActivity::class.java))
            executor.execute(SignInTask(this, key, 4))
        }
    }

    /**
     * While CONNECTING, taps are ignored. When ON, a task is queued. When OFF, VpnService.prepare
     * returns a consent intent if approval is still needed, and null if the app is already
     * approved, in which case it connects at once.
     */
    fun toggleVpn() {
        if (beadView.state == VpnState.CONNECTING) return
        if (beadView.state == VpnState.ON) {
            executor.execute(RefreshTask(this, 14))
            return
        }
        val consent = VpnService.prepare(this)
        if (consent != null) {
            startActivityForResult(consent, 51820)
        } else {
            connectVpn()
        }
    }

    /**
     * The scan results sheet (RefreshTask kind 11): a lead that says which list the apps were
     * checked against (or that it could not be read) and how many show signs, then one row per
     * finding (ActionTask kind 2: why, remove, app settings), then the tools of the scan: allowed
     * powers (ActionTask kind 3, over every app found), who reads notifications and the screen
     * (ClickAction mode 3), Wi-Fi (MenuAction 16), large photos and videos (17), storage (18) and,
     * where notifications need a grant, alerts for new apps (15).
     */
    fun scanReasons(db: adblock.DaySnapshot?, apps: List<adblock.App>, findings: List<Finding>) {
        if (isFinishing) return
        val lead = listOfNotNull(
            if (db == null) getString(R.string.scan_no_list)
            else db.day.takeIf { it.isNotEmpty() }?.let { getString(R.string.scan_list_of, it) },
            if (findings.isEmpty()) getString(R.string.scan_none)
            else resources.getQuantityString(R.plurals.scan_found, findings.size, findings.size),
            if (findings.isEmpty()) null else getString(R.string.scan_one_honest),
        ).joinToString("\n\n")
        val rows = ArrayList<Pair<CharSequence, () -> Unit>>()
        for (finding in findings) {
            val why = reasonTexts(finding).joinToString(", ")
            val row: () -> Unit = { adblock.ActionTask(this, finding, 2).invoke() }
            rows.add((finding.app.label + "\n" + why) to row)
        }
        rows.add(getString(R.string.scan_allowed) to { adblock.ActionTask(this, apps, 3).invoke(); Unit })
        rows.add(getString(R.string.readers_title) to {
            // Mode 3 only opens its own dialog; the sheet is gone by now, so a fresh one stands in.
            ClickAction(this, 3).onClick(AlertDialog.Builder(this).create(), AlertDialog.BUTTON_NEUTRAL)
        })
        rows.add(getString(R.string.scan_wifi) to { MenuAction(this, 16).invoke(); Unit })
        rows.add(getString(R.string.scan_large) to { MenuAction(this, 17).invoke(); Unit })
        rows.add(getString(R.string.scan_space) to { MenuAction(this, 18).invoke(); Unit })
        if (Build.VERSION.SDK_INT >= 33) {
            rows.add(getString(R.string.scan_alerts) to { MenuAction(this, 15).invoke(); Unit })
        }
        showSheet(getString(R.string.scan_title), lead, rows)
    }

    /**
     * The "am I covered" answer (RefreshTask kind 2): spoken through the connect button and shown
     * in a dialog titled with the question.
     */
    fun showCheckResult(text: String) {
        if (isFinishing) return
        try { beadView.announceForAccessibility(text) } catch (_: UninitializedPropertyAccessException) {}
        AlertDialog.Builder(this).setTitle(R.string.check).setMessage(text)
            .setPositiveButton(R.string.close, null).show()
    }

    // --- members the menu, task and dialog classes call

    // Names the other classes use for the views and members above.
    val bead: ConnectButton get() = beadView
    val status: TextView get() = statusView

    /** EB Garamond for headings such as the receipt card's, loaded once by MenuAction id 2. */
    val displayFont: Typeface by lazy { MenuAction(this, 2).invoke() as Typeface }

    fun applyState(state: VpnState, detail: String?) = setVpnState(state, detail)

    fun countryLabel(exit: Exit): String = exitLabel(exit)

    fun localizedName(exit: Exit): String = exitLabel(exit)

    fun startVoiceCompanion() = startCompanion()

    fun showBlockerDialog() = showBlocker()

    fun showSiteDialog() = showRecord()

    fun showPresenceDialog(site: String) = showPresence(site)

    fun scanReasons(finding: Finding): List<String> = reasonTexts(finding)

    /** A sheet whose rows may be any function; what a row returns is dropped. */
    fun showListDialog(title: CharSequence, lead: String?, items: List<Pair<CharSequence, () -> Any?>>) =
        showSheet(title, lead, items.map { (text, action) -> text to { action(); Unit } })

    fun showActionList(title: CharSequence, lead: String?, items: List<Pair<CharSequence, () -> Any?>>) =
        showListDialog(title, lead, items)

    // UI halves of the background jobs (RefreshTask kinds), run on the UI thread with their results.

    /** Whether names reach the blocker while on (kind 8); null when not probed. */
    fun showBlockerPath(pathOk: Boolean?) = TaskRunnable(this, pathOk, 4).run()

    /** The server's view of this phone (kind 8): (address, through the tunnel), or null. */
    fun showExitCheck(status: Pair<*, *>?) = TaskRunnable(status, this, 5).run()

    fun showCounts(place: String?, count: Long) = ProofUpdater(this, place, count).run()

    fun showReceipt(receipt: Card) = TaskRunnable(this, receipt, 2).run()

    fun showMalumDialog(places: List<Place>) = MainTask(places, this).run()

    fun showRecentMedia(media: List<FileItem>) = MainTask(this, media, 0).run()

    fun showFreed(freed: Long) = SpaceReport(this, freed, 1).run()

    fun showCacheSize(size: Long) = SpaceReport(this, size, 0).run()

    fun showProtection(on: Boolean) = ActivityAction(this, on, 4).run()

    fun shareFile(file: File?) = TaskRunnable(file, this, 3).run()

    fun showCheckDialog(lines: List<String>) = TaskRunnable(this, lines, 8).run()

    fun showChoices(entries: List<LogEntry>) = MainTask(this, entries, 2).run()

    fun showExits(exits: Result<Pair<List<Exit>, String?>>) = TaskRunnable(exits, this, 1).run()

    /** The outside-VPN app picker: (package, label) rows and the packages already outside. */
    fun showOutsidePicker(apps: List<Pair<String, String>>, outside: Set<*>) = BackgroundTask(apps, this, outside).run()

    /** The heartbeat's figures: the live learning run (Da Vinci dialog) and the site-record totals (record dialog). */
    fun showLiveRun(run: NowSnapshot?, totals: SiteTotals?) {
        if (totals != null) siteTotals = totals
        TaskRunnable(this, run, 9).run()
    }

    /** The site-record totals the heartbeat last fetched, or null. */
    var siteTotals: SiteTotals? = null
}
