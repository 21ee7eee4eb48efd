/*
 * Runs one background or UI job for MainActivity, chosen by the integer kind given to the
 * constructor. Each branch of run() gathers data from files, shared preferences, the engine or an
 * HTTP endpoint, then passes the result to a MainActivity show method through runOnUiThread.
 * Several branches hand off to private load methods that follow the same gather-then-post pattern.
 * Kinds that sleep or do network work must run off the UI thread, while kinds 7 and 17 only set
 * the VPN state and are posted to the UI thread by kinds 14 and 10. Most failures are caught and
 * become null, false or an empty list, so the UI call still happens.
 */
package adblock

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import androidx.webkit.WebViewFeature
import app.evvatro.vpn.CompanionAlarm
import app.evvatro.vpn.CompanionService
import app.evvatro.vpn.MainActivity
import app.evvatro.vpn.R
import org.json.JSONObject
import ui.PrefStore as SecurePrefs
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.time.LocalDate
import java.time.ZoneOffset
import adblock.NowSnapshot as LiveRun
import adblock.Place as PlaceOption
import adblock.SiteTotals as Facts
import adblock.VpnState as ConnState

/**
 * kind selects the branch of run(); any value without its own branch falls to the else branch,
 * which loads signal totals and the live run.
 */
class ActivityTask(val activity: MainActivity, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {

            1 -> {
                val b = activity
                val witness = File(b.filesDir, "witness.tsv")
                // A missing witness file is treated as no lines, so the month's site count becomes
                // 0.
                val lines = if (witness.isFile) witness.readLines() else emptyList()
                val prefs = b.getSharedPreferences("blocker", Context.MODE_PRIVATE)
                // Current UTC month as yyyy-MM.
                val today = LocalDate.now(ZoneOffset.UTC).toString().take(7)
                // The stored value has the form month:count. A different month, a missing count or
                // an unparsable count gives 0. For current month M, "M:37" gives 37, and "M" alone
                // also gives 0.
                val stored = prefs.getString("month", null)
                val total = if (stored != null && stored.substringBefore(':') == today)
                    stored.substringAfter(':', "0").toLongOrNull() ?: 0L
                else 0L
                val sites = lines.mapNotNull { AdBlockUtils.parseHostLine(it) }
                    .filter { it.at.startsWith("$today-") }
                    .map { it.site.removePrefix("www.") }
                    .toSet().size
                val receipt = Card(sites, total, today)
                b.runOnUiThread { b.showReceipt(receipt) }

            }
            8 -> {
                val b = activity
                // Blocks this thread for 1.5 s before any check runs.
                Thread.sleep(1500)
                val dns = b.engine.getOwnDns()
                // When the engine reports its own DNS, the DNS-blocking probe is skipped and null
                // is shown.
                val pathOk = if (dns != null) null else AdBlockUtils.probeDnsBlocking()
                b.runOnUiThread { b.showBlockerPath(pathOk) }
                // Web-only mode and any exception from the status fetch both show as null, which
                // also skips the exit lookup below.
                val status = if (b.engine.isWebOnly()) null
                    else try { b.engine.fetchServerStatus() } catch (e: Throwable) { null }
                b.runOnUiThread { b.showExitCheck(status) }
                // The exit name is fetched only when the status's second value is true; an unknown
                // stored exit id falls back to the first exit (where a grant without one goes), and any failure gives null.
                val place = if (status?.second == true) try {
                    val exits = b.engine.fetchExits()
                    (exits.firstOrNull { it.id == b.engine.settings.get("exit") }
                        ?: exits.firstOrNull())?.name
                } catch (e: Throwable) { null } else null
                val count = AdBlockUtils.getDailyBlockCount(b)
                b.runOnUiThread { b.showCounts(place, count) }

            }
            14 -> {
                val b = activity
                try { b.engine.disconnect() } catch (e: Throwable) {}
                // Whether disconnect() succeeds or throws, kind 7 is then posted to the UI thread and
                // sets the state OFF.
                b.runOnUiThread(ActivityTask(b, 7))

            }
            6 -> {
                val b = activity
                // A failed request, a non-200 reply or malformed JSON gives an empty list. A
                // missing code or name in any entry throws and empties the whole list, while
                // entries that fail the checks below are only skipped.
                val places = AppUtils.httpGet("https://api.vpn-service.example/v1/malum/places")
                        ?.takeIf { it.first == 200 }?.second?.let {
                            try {
                                val arr = JSONObject(it).getJSONArray("places")
                                (0 until arr.length()).mapNotNull { i ->
                                    val o = arr.getJSONObject(i)
                                    val code = o.getString("code")
                                    val name = AppUtils.cleanTextLimit(o.getString("name"), 60)
                                    // code must be 2 to 40 lowercase letters or hyphens and start
                                    // with a letter, so "us-east" passes while "Us" and "a" fail.
                                    // name, after cleanTextLimit with 60, must be non-empty.
                                    if (code.matches(Regex("[a-z][a-z-]{1,39}")) && name.isNotEmpty())
                                        PlaceOption(code, name) else null
                                }
                            } catch (e: Throwable) { emptyList<PlaceOption>() }
                        } ?: emptyList()
                b.runOnUiThread { b.showMalumDialog(places) }

            }
            7 -> {
                val b = activity
                // Runs on the UI thread after kind 14 and passes null as the second argument,
                // whereas kind 17 passes the walked_away string.
                b.setVpnState(ConnState.OFF, null)

            }
            11 -> loadBlockerChecks()
            0 -> {
                val b = activity
                b.startVoiceCompanion()

            }
            9 -> {
                val b = activity
                // Any exception from findLargestMedia shows an empty list.
                val media = try { AppUtils.findLargestMedia(b) } catch (e: Throwable) { emptyList() }
                b.runOnUiThread { b.showRecentMedia(media) }

            }
            17 -> {
                val b = activity
                b.setVpnState(ConnState.OFF, b.getString(R.string.walked_away))

            }
            5 -> {
                val b = activity
                // Measures loadDatabaseSize before and after deleting everything inside the
                // internal and external cache dirs. A null externalCacheDir is filtered out, and a
                // dir whose listFiles returns null is skipped.
                val before = StalkerwareScanner.loadDatabaseSize(b)
                arrayOf(b.cacheDir, b.externalCacheDir).filterNotNull().forEach { dir ->
                    dir.listFiles()?.forEach { it.deleteRecursively() }
                }
                val freed = before - StalkerwareScanner.loadDatabaseSize(b)
                b.runOnUiThread { b.showFreed(freed) }

            }
            18 -> loadDataUsage()
            15 -> loadExitsAndSettings()
            2 -> {
                val b = activity
                // Web-only mode skips the server check. Otherwise the status pair's first value
                // fills the message and its second value picks the safe or leak string. A failure
                // shows state_failed with the exception message, or an empty string when there is
                // none.
                val text = when {
                    b.engine.isWebOnly() -> b.getString(R.string.check_web)
                    else -> runCatching { b.engine.fetchServerStatus() }.fold(
                        onSuccess = { (ip, safe) ->
                            b.getString(if (safe) R.string.check_safe else R.string.check_leak, ip)
                        },
                        onFailure = { e ->
                            b.getString(R.string.state_failed, e.message ?: "")
                        },
                    )
                }
                b.runOnUiThread { b.showCheckResult(text) }

            }
            4 -> {
                val b = activity
                // VpnService.prepare() returns null only while this app holds the VPN consent.
                val ownVpnHeld = VpnService.prepare(b) == null
                if (ownVpnHeld) try {
                    val eng = b.engine
                    // Under TunnelManager.lock, with lockdown enabled, the tunnel is torn down
                    // when the engine does not hold the wall. Errors are ignored so that the
                    // protection state is still shown.
                    synchronized(TunnelManager.lock) {
                        if (eng.isLockdownEnabled()) {
                            val holds = eng.holdsWall()
                            if (!holds) {
                                try { eng.tearDown() } catch (e: Throwable) {}
                            }
                        }
                    }
                } catch (e: Throwable) {}
                // Read after any teardown above, so the shown state reflects it. An exception
                // shows as not protected.
                val on = try { b.engine.isProtected() } catch (e: Throwable) { false }
                b.runOnUiThread { b.showProtection(on) }

            }
            16 -> loadWifiState()
            12 -> loadChecklist()
            10 -> {
                val b = activity
                val eng = b.engine
                // Disconnect and clearing the active session happen together under
                // TunnelManager.lock; any exception is ignored and the reset continues.
                try { synchronized(TunnelManager.lock) {
                    eng.disconnect()
                    TunnelManager.activeSession?.close()
                    TunnelManager.activeSession = null
                } } catch (e: Throwable) {}
                val place = AppUtils.placeFor(eng.settings.get("place"))
                val peers = eng.settings.get("peers")
                // The grant is revoked only when the saved place maps to a place and peers is
                // stored. This has to run before settings.clear() below, which erases both values.
                if (place != null && peers != null) {
                    TunnelClient.revokeGrant(peers, place.grant)
                }
                eng.settings.clear()
                // Companion: stop it, cancel its pending reminders, then drop its store and key.
                try {
                    val c = eng.context
                    c.stopService(Intent(c, CompanionService::class.java))
                    val ctx = eng.context
                    val note = synchronized(AppUtils.lock) {
                        AppUtils.buildNotebook(
                            SecurePrefs(ctx.applicationContext, "companion", "oc-companion").get("book"))
                    }
                    // Each reminder id serves as the PendingIntent request code. Rebuilding the
                    // intent with the same component, action and id lets AlarmManager.cancel match
                    // the scheduled alarm, since extras are ignored when intents are matched.
                    val ids = note.reminders.map { it.id }
                    val alarms = ctx.getSystemService(AlarmManager::class.java)
                    if (alarms != null) {
                        for (id in ids) {
                            try {
                                val pending = PendingIntent.getBroadcast(ctx, id,
                                    Intent(ctx, CompanionAlarm::class.java)
                                        .setAction("app.evvatro.vpn.REMINDER_DUE")
                                        .putExtra("id", id),
                                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                                alarms.cancel(pending)
                            } catch (e: Throwable) {}
                        }
                    }
                    val c3 = eng.context
                    // Held under AppUtils.lock, as in the read above. commit() writes the cleared
                    // prefs synchronously before the key entry is deleted.
                    synchronized(AppUtils.lock) {
                        c3.applicationContext.getSharedPreferences("companion", Context.MODE_PRIVATE)
                            .edit().clear().commit()
                        val ks = KeyStore.getInstance("AndroidKeyStore")
                        ks.load(null)
                        ks.deleteEntry("oc-companion")
                    }
                } catch (e: Throwable) {}
                // Wipes local stores one by one: the witness log, the peer key cache files,
                // several preference files and the passport key. The key deletion has its own try,
                // so a failure there does not stop the later clears.
                File(eng.context.filesDir, "witness.tsv").delete()
                PeerKeyCache.cacheDir?.listFiles()?.forEach { it.delete() }
                eng.context.getSharedPreferences("blocker", Context.MODE_PRIVATE).edit().clear().apply()
                eng.context.getSharedPreferences("threats", Context.MODE_PRIVATE).edit().clear().apply()
                eng.context.getSharedPreferences("signal", Context.MODE_PRIVATE).edit().clear().apply()
                try {
                    val ks = KeyStore.getInstance("AndroidKeyStore")
                    ks.load(null)
                    ks.deleteEntry("oc-passport")
                } catch (e: Throwable) {}
                eng.context.getSharedPreferences("presence", Context.MODE_PRIVATE).edit().clear().apply()
                eng.context.getSharedPreferences("malum", Context.MODE_PRIVATE).edit().clear().apply()
                try {
                    // FeedbackTask(1) is posted to the main looper only when WebView multi-profile
                    // is supported.
                    if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
                        Handler(Looper.getMainLooper()).post(FeedbackTask(1))
                    }
                } catch (e: Throwable) {}
                // Ends by posting kind 17, which sets the state OFF with the walked_away message.
                b.runOnUiThread(ActivityTask(b, 17))

            }
            3 -> {
                val b = activity
                // Copies the installed APK from sourceDir to cache/share/VpnApp.apk, overwriting
                // any earlier copy. Any failure passes null to shareFile.
                val shareFile = try {
                    val cache = File(b.getCacheDir(), "share").apply { mkdirs() }
                    val out = File(cache, "VpnApp.apk")
                    val src = b.getApplicationInfo().sourceDir
                    File(src).copyTo(out, overwrite = true)
                    out
                } catch (e: Throwable) {
                    null
                }
                b.runOnUiThread { b.shareFile(shareFile) }

            }
            13 -> loadWitnessEntries()
            19 -> loadLaunchableApps()
            else -> {
                val b = activity
                // Totals are kept only for a 200 reply with parsable JSON and sites above zero;
                // otherwise stats is null.
                val stats = AppUtils.httpGetQuick("https://api.vpn-service.example/v1/signals/record")
                        ?.takeIf { it.first == 200 }?.second?.let {
                            try {
                                val o = JSONObject(it)
                                val counts = o.getJSONObject("counts")
                                val sites = o.getInt("sites")
                                Facts(sites, counts.getInt("honours"),
                                    counts.getInt("declines"), o.optString("lastRead"))
                                    .takeIf { sites > 0 }
                            } catch (e: Throwable) { null }
                        }
                val runState: LiveRun? = runCatching {
                    // Uses an 8 s connect timeout and a 12 s read timeout. A non-200 reply, a
                    // missing gpuRun or any exception gives null, and disconnect runs in finally
                    // on every path after opening.
                    val c = URL("https://api.vpn-service.example/v1/davinci/live").openConnection() as HttpURLConnection
                    try {
                        c.connectTimeout = 8_000; c.readTimeout = 12_000
                        if (c.responseCode != 200) return@runCatching null
                        val o = JSONObject(
                            c.inputStream.bufferedReader().use { it.readText() },
                        ).optJSONObject("gpuRun") ?: return@runCatching null
                        val state = o.optString("state")
                        // Defaults to -1, which lies outside 0..300, so a missing age never counts
                        // as live.
                        val age = o.optLong("secondsSinceUpdate", -1L)
                        val updates = o.optLong("updates")
                        val chars = o.optDouble("millionCharsRead", 0.0)
                        // Only a run updated within the last five minutes counts as live.
                        val live = state == "training" && age in 0..300 && updates > 0
                        if (!live) return@runCatching null
                        // millionCharsRead is truncated by toLong, so 2.7 becomes 2.
                        LiveRun(updates, chars.toLong(),
                                AdBlockUtils.sanitizeDescription(o.optString("writes")))
                    } finally {
                        c.disconnect()
                    }
                }.getOrNull()
                b.runOnUiThread { b.showLiveRun(runState, stats) }

            }
        }
    }

    /**
     * Without a database the ordered list is empty, but findings are still passed on. A failed
     * collection gives empty findings, and classifyApp returning null drops that app.
     */
    private fun loadBlockerChecks() {
        val b = activity
        val db = runCatching { StalkerwareScanner.loadDatabase(b) }.getOrNull()
        val findings = runCatching { StalkerwareScanner.collectAppInfos(b) }.getOrDefault(emptyList())
        // compareBy puts false before true, so apps with a known entry come first. Two unknown
        // apps with 3 and 1 reasons then sort 3 before 1, because why.size is negated.
        val ordered = if (db == null) emptyList() else {
            val self = b.packageName
            // Known apps sort first, then those with the most reasons, then by app name ignoring case.
            findings.mapNotNull { StalkerwareScanner.classifyApp(it, db, self) }
                .sortedWith(compareBy({ it.known == null }, { -it.why.size }, { it.app.label.lowercase() }))
        }
        b.runOnUiThread { b.scanReasons(db, findings, ordered) }
    }

    private fun loadChecklist() {
        val b = activity
        // Builds the checklist lines in a fixed order and drops the null ones.
        val on = try { b.engine.isProtected() } catch (e: Throwable) { false }
        val held = try {
            val eng = b.engine
            // Counts as held only while TunnelManager.configuring is true and the engine holds the
            // wall; any exception gives false.
            TunnelManager.configuring && eng.holdsWall()
        } catch (e: Throwable) { false }
        // The server check runs only when protected and not web-only, and the DNS probe only when
        // protected without own DNS. Otherwise their lines are left out.
        val seenOurs = if (on && !b.engine.isWebOnly())
            try { b.engine.fetchServerStatus().second } catch (e: Throwable) { null }
        else null
        val dns = b.engine.getOwnDns()
        val blocker = if (on && dns == null) AdBlockUtils.probeDnsBlocking() else null
        val box = b.getSharedPreferences("signal", Context.MODE_PRIVATE)
        val gpc = box.getString("gpc", null)
        val settings = b.engine.settings
        // The key is fresh only when wg-private is set and key-made equals
        // TunnelManager.todayUtc(); otherwise the line says it is due.
        val keyLine = if (settings.get("wg-private") != null &&
            settings.get("key-made") == TunnelManager.todayUtc()) R.string.check_key_fresh
        else R.string.check_key_due
        // The first line picks on, then held, then off. gpc counts as on only for the exact string
        // "on".
        val lines = arrayOf(
            b.getString(if (on) R.string.check_on
                else if (held) R.string.lock_held_plain else R.string.check_off),
            seenOurs?.let { b.getString(if (it) R.string.check_seen_ours else R.string.check_seen_yours) },
            blocker?.let { b.getString(if (it) R.string.check_block_yes else R.string.blocker_around) },
            dns?.let { b.getString(R.string.check_dns_own, it) },
            b.getString(if (gpc == "on") R.string.check_signal_on else R.string.check_signal_off),
            b.getString(if (b.engine.isLockdownEnabled())
                R.string.check_lock_on else R.string.check_lock_off),
            b.getString(keyLine),
            b.getString(R.string.check_foot),
        ).filterNotNull()
        b.runOnUiThread { b.showCheckDialog(lines) }
    }

    private fun loadWitnessEntries() {
        val b = activity
        val witness = File(b.filesDir, "witness.tsv")
        val lines = if (witness.isFile) witness.readLines() else emptyList()
        // The days string becomes one extra entry per parsed day, with its number as the count.
        val totals = b.getSharedPreferences("blocker", Context.MODE_PRIVATE)
                .getString("days", null)
        // One entry per line, ignoring its last tab-separated field.
        val stamped = lines.mapNotNull { AdBlockUtils.parseHostLine(it) }
                .sortedByDescending { it.at }
                .distinctBy { AdBlockUtils.formatHostLine(it).substringBeforeLast('\t') }
        // Sorting newest first before distinctBy keeps the newest line of each duplicate group.
        // Witness entries get a count of 0, and day totals get null site and tracker. The merged
        // list is sorted by at, newest first, and capped at 200.
        val mergedEntries = (stamped.map { LogEntry(it.at, 0L, it.site, it.tracker, it.beforeTouch) } +
                TimedSiteList.parseEntries(totals).map { (d, n) -> LogEntry(d, n.toLong(), null, null, false) })
            .sortedByDescending { it.at }.take(200)
        b.runOnUiThread { b.showChoices(mergedEntries) }
    }

    private fun loadExitsAndSettings() {
        val b = activity
        // showExits receives a Result: either the exit list paired with the stored exit id, or the
        // failure.
        val facts = runCatching {
                Pair(b.engine.fetchExits(), b.engine.settings.get("exit"))
            }
        b.runOnUiThread { b.showExits(facts) }
    }

    private fun loadWifiState() {
        val b = activity
        // Each probe falls back on error to UNKNOWN security, not protected, or guard off. The
        // guard counts as on only when wifi-guard is exactly "1".
        val sec = try { WifiGuard.classifyWifi(b) } catch (e: Throwable) { WifiSecurity.UNKNOWN }
        val viaUs = try { b.engine.isProtected() } catch (e: Throwable) { false }
        val wallOn = try {
                TunnelManager(b, null).settings.get("wifi-guard") == "1"
            } catch (e: Throwable) { false }
        b.runOnUiThread(WifiNoticeTask(b, sec, viaUs, wallOn))
    }

    private fun loadDataUsage() {
        val b = activity
        // Reports the same size measure that kind 5 uses to compute freed space.
        val size = StalkerwareScanner.loadDatabaseSize(b)
        b.runOnUiThread { b.showCacheSize(size) }
    }

    private fun loadLaunchableApps() {
        val b2 = activity
        val packageManager = b2.packageManager
        // Launcher apps other than this one, one entry per package.
        val q = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Keeps packages other than this app that pass isValidDomain, keeps the first label per
        // package, and sorts by package name.
        val info = packageManager.queryIntentActivities(q, 0).map {
            it.activityInfo.packageName to it.loadLabel(packageManager).toString()
        }.filter { it.first != b2.packageName && WireGuardConfig.isValidDomain(it.first) }
            .distinctBy { it.first }.sortedBy { it.first }
        // LinkedHashSet drops duplicate networks while keeping the order from getOutsideNetworks.
        val outside = LinkedHashSet(b2.engine.getOutsideNetworks())
        b2.runOnUiThread { b2.showOutsidePicker(info, outside) }
    }

}
