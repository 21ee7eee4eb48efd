/*
 * In mode 0, it loads the shield lists, ends the shared loading state and runs the callbacks that
 * were queued while loading. It then downloads each list again if its file is missing or at least
 * a day old, and reloads the lists if any file was replaced. ShieldLoader's loading flag and
 * pending queue are shared state, so they are changed only while holding the lock on ShieldLoader.
 * Any other mode only clears the clipboard.
 */
package adblock

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import adblock.ShieldLoader as Shield

class ShieldListsTask(private val context: Context, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val ctx = context
                // A failed load is swallowed, so the flag is still reset and the waiting callbacks
                // still run.
                runCatching { Shield.ensure(ctx) }
                // Run the callbacks queued while the lists were loading
                val pending = synchronized(Shield) {
                    Shield.loading = false
                    val drained = Shield.pending.toList()
                    Shield.pending.clear()
                    drained
                }
                pending.forEach { runCatching { it() } }
                var changed = false
                // Download each list again once its copy is a day old
                for (name in Shield.LISTS) {
                    val dest = File(ctx.filesDir, Shield.fileName(name))
                    // A missing file fails isFile and is always fetched; a file younger than
                    // 86400000 ms is skipped.
                    if (dest.isFile && System.currentTimeMillis() - dest.lastModified() <
                        86400000L) continue
                    var ok = false
                    val connection = runCatching {
                        (URL("https://api.vpnapp.example/v1/shield/list/" + name)
                            .openConnection() as HttpURLConnection)
                    }.getOrNull() ?: continue
                    try {
                        connection.connectTimeout = 8000
                        connection.readTimeout = 30000
                        connection.useCaches = false
                        // A response other than 200, a body over 8388608 bytes, or text that fails
                        // isValidList leaves the old file in place.
                        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                            val bytes = connection.inputStream.use { ShieldUtil.readAll(it) }
                            if (bytes.size <= 8388608) {
                                val text = String(bytes)
                                if (Shield.isValidList(text)) {
                                    // Writing to a .new file and then renaming it means dest is
                                    // only ever replaced by a complete file; if the rename fails,
                                    // ok stays false.
                                    val tmp = File(ctx.filesDir, Shield.fileName(name) + ".new")
                                    tmp.writeText(text)
                                    if (tmp.renameTo(dest)) ok = true
                                }
                            }
                        }
                    } catch (_: Throwable) {
                    } finally {
                        // This runs after success and after a swallowed failure alike.
                        runCatching { connection.disconnect() }
                    }
                    if (ok) changed = true
                }
                // The lists are reloaded only when at least one file was replaced in this run.
                if (changed) {
                    runCatching { Shield.ensure(ctx) }
                }
            }
            else -> {
                ClipboardHelper(context).clear()
            }
        }
    }
}
