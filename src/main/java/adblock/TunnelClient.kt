package adblock

import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.security.SecureRandom
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.bouncycastle.crypto.digests.SHA3Digest
import org.bouncycastle.pqc.crypto.cmce.CMCEKEMGenerator
import org.bouncycastle.pqc.crypto.cmce.CMCEParameters
import org.bouncycastle.pqc.crypto.cmce.CMCEPublicKeyParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMExtractor
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyGenerationParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyPairGenerator
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters
import org.json.JSONObject
import adblock.AppException as WrongGrant
import adblock.CacheFillTask as KeyFetchTask

object TunnelClient {
  // Hosts that are reached at a fixed address instead of being looked up.
  @Volatile @JvmField var resolvedHosts: Map<String, String> = emptyMap()

  // One request, blocking. Any status comes back together with the answer's
  // JSON (empty when it is none); a failed connection throws [IOException].
  // A host in [resolvedHosts] is reached directly at its address over TLS.
  @Throws(IOException::class)
  @JvmStatic fun sendRequest(method: String, url: String, body: JSONObject?, token: String?): Pair<Int, JSONObject> {
    val u = URL(url)
    val pinned = resolvedHosts[u.host]
    if (pinned != null) {
      // Under a pinned address only https to a public address is allowed. Anything else fails
      // before a socket is opened.
      if (u.protocol != "https" || !WireGuardConfig.isPublicAddress(pinned)) {
        throw IOException("not reachable under lockdown")
      }
      val raw = Socket()
      try {
        raw.connect(InetSocketAddress(InetAddress.getByName(pinned), 443), 8000)
        // Plain SSLSocketFactory sockets do not check the host name themselves, so the check below
        // is what binds the pinned address to the host name. Closing the socket also closes the
        // raw socket.
        val ssl = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(raw, u.host, 443, true) as SSLSocket
        ssl.soTimeout = 12000
        ssl.startHandshake()
        // The certificate must still match the host name.
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(u.host, ssl.session)) {
          throw IOException("the server is not who it says")
        }
        ssl.getOutputStream().write(
          buildHttpRequest(method, u.host, u.file.ifEmpty { "/" }, body?.toString(), token),
        )
        ssl.getOutputStream().flush()
        // This reads until the server closes the stream, so the answer must end with the
        // connection.
        val response = parseHttpResponse(ssl.getInputStream().readBytes())
          ?: throw IOException("no answer")
        // A body that is not JSON becomes an empty object, so callers see only the status.
        return response.first to (runCatching { JSONObject(response.second) }.getOrDefault(JSONObject()))
      } finally {
        try { raw.close() } catch (_: Throwable) {}
      }
    }
    val conn = u.openConnection() as HttpURLConnection
    try {
      conn.requestMethod = method
      token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
      conn.connectTimeout = 8000
      conn.readTimeout = 12000
      if (body != null) {
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
      }
      val status = conn.responseCode
      // errorStream may be null, and then the text is empty.
      val text = (if (status in 200..299) conn.inputStream else conn.errorStream)
        ?.bufferedReader()?.use { it.readText() } ?: ""
      return status to (runCatching { JSONObject(text) }.getOrDefault(JSONObject()))
    } finally {
      conn.disconnect()
    }
  }

  // Asks our server for a grant; 404 or an answer without a usable
  // endpoint and https peers address means [WrongGrant].
  @JvmStatic fun requestGrant(publicKey: String, token: String?, exit: String?): Grant {
    val body = JSONObject().put("key", publicKey).put("days", 2)
    // An exit label that does not match the pattern is left out silently, not rejected.
    exit?.takeIf { it.matches(WireGuardConfig.labelPattern) }?.let { body.put("exit", it) }
    val (status, resp) = try {
      sendRequest("POST", ASK_OUR_SERVER_BASE + ASK_OUR_SERVER_ADDRESS, body, token)
    } catch (e: IOException) { throw EngineException("our server could not be reached") }
    if (status == 404) throw WrongGrant()
    if (status != 200) throw EngineException(resp.optString("error", "our server said no ($status)"))
    val g = Grant(resp.optString("grant"), resp.optString("until"), resp.optString("endpoint"), resp.optString("peers"))
    // The tunnel request goes to peers, so it must be https.
    if (g.endpoint.isBlank() || !g.peers.startsWith("https://")) throw WrongGrant()
    return g
  }

  // Opens a tunnel with the tunnel's server: sends a fresh ML-KEM-768 public
  // key (and, with a cached Classic McEliece key, a second encapsulated
  // secret) and derives the preshared key from the server's ciphertext.
  fun openTunnel(g: Grant): PlaceConfig {
    val generator = MLKEMKeyPairGenerator()
    generator.init(MLKEMKeyGenerationParameters(SecureRandom(), MLKEMParameters.ml_kem_768))
    val kemOwn = generator.generateKeyPair()
    val kem = Base64.getEncoder().encodeToString((kemOwn.public as MLKEMPublicKeyParameters).encoded)
    // Secret, ciphertext and key fingerprint of the second encapsulation.
    val peerKey = PeerKeyCache.keyFor(g.peers)
    val mceliece: Triple<ByteArray, ByteArray, ByteArray>? =
      if (peerKey != null && peerKey.size == 524160) {
        runCatching {
          // 256 bits asked for: this parameter set's default session key is 192 bits (24 bytes),
          // and the mix below takes a 32-byte secret; the server extracts with 256 bits too.
          CMCEKEMGenerator(SecureRandom()).generateEncapsulated(
            CMCEPublicKeyParameters(CMCEParameters.mceliece460896r3, peerKey), 256,
          )
        }.getOrNull()
          ?.takeIf { it.secret.size == 32 && it.encapsulation.size == 156 }
          ?.let { Triple(it.secret, it.encapsulation, sha3(peerKey)) }
      } else null
    val body = JSONObject()
      .put("grant", g.grant)
      .put("kem", kem)
    mceliece?.let { (_, ciphertext, key) ->
      body.put("kem2", Base64.getEncoder().encodeToString(ciphertext))
        .put("kem2_for", Base64.getEncoder().encodeToString(key))
    }
    val (status, resp) = try {
      sendRequest("POST", g.peers, body, null)
    } catch (e: IOException) { throw EngineException("the tunnel's server could not be reached") }
    if (status == 503) throw EngineException("the tunnel's server is full")
    if (status != 200) throw EngineException(resp.optString("error", "the tunnel's server said no ($status)"))
    val snap = resp.optString("kem_ciphertext")
    // Whether the server also used the second secret.
    val post = resp.optBoolean("kem2", false)
    // The server claimed a second secret that was never sent. Accepting this would give a key the
    // two sides do not share.
    if (post && mceliece == null) {
      throw EngineException("the tunnel's server answered something we will not use")
    }
    // The server did not take the cached key: drop it.
    if (mceliece != null && !post) PeerKeyCache.keyFile(g.peers)?.delete()
    // An empty ciphertext gives an empty preshared key, not an error.
    val presharedKey: String = if (snap.isEmpty()) "" else {
      // The McEliece secret counts only when the server confirms it used it.
      val hit = if (post) mceliece else null
      var result: String? = null
      val ciphertext = runCatching { Base64.getDecoder().decode(snap) }.getOrNull()
      // 1088 bytes is the ML-KEM-768 ciphertext size. Any other length or a bad Base64 string
      // leads to the EngineException below.
      if (ciphertext != null && ciphertext.size == 1088) {
        var secret = runCatching {
          MLKEMExtractor(kemOwn.private as MLKEMPrivateKeyParameters).extractSecret(ciphertext)
        }.getOrNull()
        if (secret != null && secret.size == 32) {
          if (hit != null) {
            val (secondSecret, secondCiphertext, fingerprint) = hit
            require(secret.size == 32 && secondSecret.size == 32 && ciphertext.size == 1088 && secondCiphertext.size == 156)
            // Both secrets, both ciphertexts and the key fingerprint go into one hash.
            val mixed = sha3(
              "Example tunnel preshared key v2: ML-KEM-768 + Classic McEliece 460896".toByteArray(Charsets.US_ASCII),
              secret,
              secondSecret,
              ciphertext,
              secondCiphertext,
              fingerprint,
            )
            // The ML-KEM secret is wiped once the mixed hash replaces it. Only the 32-byte result
            // leaves this block.
            secret.fill(0)
            secret = mixed
          }
          result = Base64.getEncoder().encodeToString(secret)
          secret.fill(0)
          hit?.first?.fill(0)
        }
      }
      result ?: throw EngineException("the tunnel's server answered something we will not use")
    }
    // Without a cached McEliece key, fetch it in the background for later tunnels.
    val peers = g.peers
    val onFetched: (String) -> ByteArray? = ::download
    val keyUrl = PeerKeyCache.keyUrl(peers)
    // The add call must come last, so that only the first caller for these peers starts a fetch.
    if (keyUrl != null && PeerKeyCache.cacheDir != null && PeerKeyCache.keyFor(peers) == null && PeerKeyCache.pending.add(peers)) {
      val thread = Thread(KeyFetchTask(20000L, onFetched, keyUrl, peers))
      // As a daemon, the fetch never keeps the process alive.
      thread.isDaemon = true
      thread.name = "second-lock"
      thread.start()
    }
    return PlaceConfig(
      resp.optString("address"),
      resp.optString("server_public_key"),
      resp.optString("dns"),
      g.endpoint,
      g.grant,
      g.until,
      presharedKey,
    )
  }

  // SHA3-256 over all parts in order.
  private fun sha3(vararg parts: ByteArray): ByteArray {
    val digest = SHA3Digest(256)
    for (part in parts) digest.update(part, 0, part.size)
    val out = ByteArray(32)
    digest.doFinal(out, 0)
    return out
  }

  // Gives the grant back; failures are ignored.
  fun revokeGrant(tunnelUrl: String, grant: String) {
    try {
      // Errors of any kind, not only IOException, are swallowed here.
      sendRequest("DELETE", tunnelUrl, JSONObject().put("grant", grant), null)
    } catch (_: Throwable) {}
  }
}

const val ASK_OUR_SERVER_BASE = "https://api.tunnel.example"
const val ASK_OUR_SERVER_ADDRESS = "/v1/vpn/grant"

// One HTTP/1.1 request as bytes, for the pinned-address path of [TunnelClient.sendRequest]: it asks
// the server to close the connection after its answer, which is read until the end of the stream.
fun buildHttpRequest(method: String, host: String, path: String, body: String?, token: String?): ByteArray {
  val payload = body?.toByteArray(Charsets.UTF_8)
  val head = StringBuilder()
    .append(method).append(' ').append(path).append(" HTTP/1.1\r\n")
    .append("Host: ").append(host).append("\r\n")
    .append("Connection: close\r\n")
    .append("Accept: application/json\r\n")
  token?.let { head.append("Authorization: Bearer ").append(it).append("\r\n") }
  if (payload != null) head.append("Content-Type: application/json\r\n")
  if (payload != null || method != "GET") head.append("Content-Length: ").append(payload?.size ?: 0).append("\r\n")
  head.append("\r\n")
  val bytes = head.toString().toByteArray(Charsets.ISO_8859_1)
  return if (payload == null) bytes else bytes + payload
}

// A whole HTTP/1.x answer (status line, headers, body) as its status and body text; a chunked
// body is joined and a Content-Length one cut to length. Null when it is not an HTTP answer.
fun parseHttpResponse(raw: ByteArray): Pair<Int, String>? {
  var end = -1
  for (i in 0..raw.size - 4) {
    if (raw[i] == '\r'.code.toByte() && raw[i + 1] == '\n'.code.toByte() &&
      raw[i + 2] == '\r'.code.toByte() && raw[i + 3] == '\n'.code.toByte()) { end = i; break }
  }
  if (end < 0) return null
  val lines = String(raw, 0, end, Charsets.ISO_8859_1).split("\r\n")
  val status = Regex("^HTTP/1\\.[01] (\\d{3})( .*)?$").find(lines[0])?.groupValues?.get(1)?.toInt() ?: return null
  val headers = HashMap<String, String>()
  for (line in lines.drop(1)) {
    val colon = line.indexOf(':')
    if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
  }
  var body = raw.copyOfRange(end + 4, raw.size)
  if (headers["transfer-encoding"]?.lowercase()?.contains("chunked") == true) {
    val joined = java.io.ByteArrayOutputStream()
    var at = 0
    while (true) {
      var lineEnd = at
      while (lineEnd + 1 < body.size && !(body[lineEnd] == '\r'.code.toByte() && body[lineEnd + 1] == '\n'.code.toByte())) lineEnd++
      if (lineEnd + 1 >= body.size) return null
      val size = String(body, at, lineEnd - at, Charsets.ISO_8859_1).substringBefore(';').trim().toIntOrNull(16) ?: return null
      if (size == 0) break
      val start = lineEnd + 2
      if (size < 0 || start + size > body.size) return null
      joined.write(body, start, size)
      at = start + size + 2
    }
    body = joined.toByteArray()
  } else {
    val length = headers["content-length"]?.toIntOrNull()
    if (length != null) {
      if (length < 0 || length > body.size) return null
      body = body.copyOf(length)
    }
  }
  return status to String(body, Charsets.UTF_8)
}
