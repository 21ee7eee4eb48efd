package adblock

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/** Size, in bytes, that a downloaded file must have exactly. */
private const val MAXIMUM_FILE = 524_160

/**
 * Fetches [url] and returns its body, or null when the server doesn't answer
 * 200 or the body isn't exactly [MAXIMUM_FILE] bytes long.
 */
fun download(url: String): ByteArray? {
    (URL(url).openConnection() as HttpURLConnection).run {
        return try {
            connectTimeout = 8_000
            readTimeout = 20_000
            if (responseCode != HttpURLConnection.HTTP_OK) return null
            val collector = ByteArrayOutputStream(MAXIMUM_FILE)
            inputStream.use { stream ->
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    collector.write(buffer, 0, read)
                    if (collector.size() > MAXIMUM_FILE) return null
                }
            }
            // Only a payload of exactly the expected size is accepted.
            collector.toByteArray().takeIf { it.size == MAXIMUM_FILE }
        } finally {
            disconnect()
        }
    }
}
