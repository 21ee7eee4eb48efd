/*
 * Bundles three jobs, chosen by mode, around a single target object. Mode 0 fills an EditText with
 * text from Vault.generate over fresh random bytes. Mode 1 opens a host-verified TLS connection to
 * a WebRouteClient's address and returns the socket. Any other mode checks the current Wi-Fi and,
 * when the guard setting is on and the device is unprotected on an open or old network, either
 * retries the tunnel handshake or posts a notification.
 */
package adblock

import android.content.Context
import android.net.VpnService
import android.widget.EditText
import app.evvatro.vpn.Vault
import app.evvatro.vpn.VaultActivity
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class TunnelTask(
    val mode: Int,
    val target: Any?
) : () -> Any? {
    override fun invoke(): Any? {
        when (mode) {
            0 -> {
                val i = VaultActivity.DEFAULT_FLAGS
                val a1 = Vault.random
                val bs = ByteArray(1280)
                Vault.random.nextBytes(bs)
                val bs1 = Vault.generate(20, 15, bs)
                // When generate returns null the field is left unchanged; otherwise its bytes are
                // read as UTF-8.
                val s = if (bs1 != null) String(bs1, Charsets.UTF_8) else null
                if (s != null) (target as EditText).setText(s)
                return Unit
            }
            1 -> {
                val e = target as WebRouteClient
                val socket = Socket()
                try {
                    val b2: Inet4Address = e.address
                    // The TCP connect to port 443 times out after 8000 ms, and the TLS layer is
                    // then wrapped around this same socket.
                    socket.connect(InetSocketAddress(b2, 443), 8000)
                    val socket1 = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(socket, e.host, 443, true)
                    val socket2 = socket1 as SSLSocket
                    val sslParameters: SSLParameters = socket2.sslParameters
                    // HTTPS endpoint identification makes the handshake check the certificate
                    // against e.host rather than the IP actually dialled, and a mismatch fails
                    // startHandshake.
                    sslParameters.endpointIdentificationAlgorithm = "HTTPS"
                    socket2.sslParameters = sslParameters
                    socket2.soTimeout = 10000
                    socket2.startHandshake()
                    return socket2
                } catch (e: Exception) {
                    try {
                        socket.close()
                    } catch (e: Throwable) {
                    }
                    // On any failure the plain socket is closed before the exception is rethrown,
                    // so the caller never receives a half-opened connection.
                    throw e
                }
            }
            else -> {
                val context = target as Context?
                val a1 = WifiGuard
                // Every failure, including a null context, is swallowed here, and the job returns
                // Unit.
                try {
                    val e = TunnelManager.backend
                    val manager = TunnelManager(context!!, null)
                    val b2 = manager.settings
                    val g = WifiGuard.classifyWifi(context)
                    // i is 1 only when VPN permission is already granted (prepare returns null)
                    // and the saved place parses.
                    val i = if (VpnService.prepare(context) == null && AppUtils.parsePlace(b2.getString("place")) != null) 1 else 0
                    val isProtected = manager.isProtected()
                    // The level is NOTHING unless wifi-guard is "1", protection is off and the
                    // network is OPEN or OLD. In that case it is START when i is 1, and WARN
                    // otherwise.
                    val ordinal = (if (b2.getString("wifi-guard") == "1" && (!isProtected && (g == WifiSecurity.OPEN || g == WifiSecurity.OLD))) if (i != 0) AlertLevel.START else AlertLevel.WARN else AlertLevel.NOTHING).ordinal
                    // Ordinal 0 does nothing. Ordinal 1 retries the handshake and marks protection
                    // ON if that succeeds, posting the notification if it fails. Ordinal 2 only
                    // posts the notification. Which AlertLevel lands on which ordinal follows the
                    // enum's declaration order.
                    if (ordinal != 0) {
                        if (ordinal != 1) {
                            if (ordinal != 2) throw NoWhenBranchMatchedException()
                            WifiGuard.postNotification(context)
                        } else {
                            val o = runCatching {
                                manager.retryHandshake()
                            }
                            if (o.isSuccess) AppUtils.setProtectionState(context, VpnState.ON, false) else WifiGuard.postNotification(context)
                        }
                    }
                } catch (e: Throwable) {
                }
                return Unit
            }
        }
    }
}
