package adblock

import app.evvatro.vpn.ShieldActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.ZoneOffset

class ShieldTask(val activity: ShieldActivity, val kind: Int) : Runnable {

	override fun run() {
		when (this.kind) {
			0 -> {
				// Fetch the flag list at most once per UTC day and cache it, then refresh the flag on the UI thread.
				val activity = this.activity
				val appContext = activity.applicationContext
				val prefs = appContext.getSharedPreferences("flags", 0)
				// An ISO date in UTC, so the day changes at the same moment in every time zone.
				val today = LocalDate.now(ZoneOffset.UTC).toString()
				// "fetched" is written only after a body parses, so a failed or unparsable fetch
				// is retried on the next run.
				if (today != prefs.getString("fetched", null)) {
					val body = try {
						val connection = URL("https://api.app.example/v1/malum/flags").openConnection() as HttpURLConnection
						try {
							connection.connectTimeout = 5000
							connection.readTimeout = 8000
							if (connection.responseCode != HttpURLConnection.HTTP_OK) null
							else connection.inputStream.bufferedReader().use { it.readText() }
						} finally {
							connection.disconnect()
						}
					} catch (e: Throwable) {
						null
					}
					if (body != null) {
						val flags = AppUtils.parseFlags(body)
						if (flags != null) {
							AppUtils.flagCache = flags
							prefs.edit().putString("list", body).putString("fetched", today).apply()
						}
					}
				}
				// The flag is refreshed even when nothing new was fetched.
				activity.runOnUiThread(ShieldTask(activity, 3))
			}
			1 -> {
				// Check the tunnel off the main thread, then report the result on it.
				val activity = this.activity
				val isOn = try {
					TunnelManager(activity.applicationContext, null).isProtected()
				} catch (e: Throwable) {
					false
				}
				activity.runOnUiThread(CompanionUiRunnable(activity, isOn, 1))
			}
			2 -> {
				// Put the user script into every tab.
				val activity = this.activity
				if (!activity.isDestroyed) {
					for (tab in activity.tabs) activity.injectUserScript(tab)
				}
			}
			3 -> {
				val activity = this.activity
				if (!activity.isFinishing) activity.updateFlag()
			}
			4 -> {
				this.activity.refreshHostStatus()
			}
			5 -> {
				// Forget the witness log and the in-memory set it backs.
				val activity = this.activity
				File(activity.filesDir, "witness.tsv").delete()
				activity.seenUrls.clear()
			}
			else -> {
				// Load the witness log, if there is one, into the in-memory set.
				val activity = this.activity
				val witness = File(activity.filesDir, "witness.tsv").takeIf(File::isFile)
				if (witness != null) {
					// Lines that parseHostLine rejects are dropped. The rest are reformatted so
					// set entries share formatHostLine's form.
					activity.seenUrls += witness.readLines().mapNotNull(AdBlockUtils::parseHostLine).map(AdBlockUtils::formatHostLine)
				}
			}
		}
	}
}
