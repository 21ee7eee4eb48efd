/*
 * Sends a chat message and speaks the answer in two steps. The kind 0 instance runs off the main
 * thread: it posts the cleaned message and an empty history as JSON, then reads the "reply" field.
 * It then posts a new kind 1 task with that reply, or null, to the service's main handler. The
 * kind 1 task speaks the reply, or the unreachable string when null, but only while a bubble
 * exists.
 */
package adblock

import app.evvatro.vpn.CompanionService
import app.evvatro.vpn.R
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Sends a chat message to the server off the main thread (kind 0), then speaks the reply or a fallback (other kinds). */
class ChatTask(
	val service: CompanionService,
	val message: String?,
	val kind: Int
) : Runnable {

	override fun run() {
		when (this.kind) {
			0 -> {
				val message = this.message
				val reply = try {
					val url = URL("https://api.app.example/v1/chat")
					val connection = url.openConnection() as HttpURLConnection
					val text = try {
						connection.apply {
							connectTimeout = 8000
							readTimeout = 25000
							requestMethod = "POST"
							doOutput = true
							setRequestProperty("content-type", "application/json")
						}
						// A null message makes the `!!` throw here; the outer catch turns that
						// into a null reply.
						val entity = JSONObject().put("said", AppUtils.cleanText(message!!)).put("history", JSONArray()).toString()
						connection.outputStream.use { it.write(entity.toByteArray()) }
						if (connection.responseCode != HttpURLConnection.HTTP_OK) null else connection.inputStream.bufferedReader().use { it.readText() }
					} finally {
						connection.disconnect()
					}
					if (text == null) {
						null
					} else {
						val replyText = try {
							JSONObject(text).optString("reply")
						} catch (e: Throwable) {
							null
						}
						// A reply that is blank after cleaning also becomes null, so the fallback
						// text is spoken instead.
						replyText?.let { AppUtils.cleanText(it).takeIf(String::isNotEmpty) }
					}
				} catch (e: Throwable) {
					null
				}
				val handler = this.service.mainHandler
				val task = ChatTask(this.service, reply, 1)
				handler.post(task)
			}
			else -> if (this.service.bubble != null) {
				this.service.say(this.message ?: this.service.getString(R.string.c_unreachable))
			}
		}
	}
}
