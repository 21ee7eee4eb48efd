/*
 * Holds two unrelated actions, selected by kind, that take their inputs from loosely typed
 * constructor slots. Kind 0 tries candidate IPv4 addresses one at a time to bring up a WireGuard
 * tunnel whose peer endpoint is a local UDP port owned by a WebRouteClient. It returns true on the
 * first address whose handshake completes, after storing that session, today's date and the
 * address, and returns false otherwise. Any other kind reduces a typed web address to a bare host
 * name, saves a new vault item for it or replaces an existing one, then refreshes the vault
 * screen.
 */
package adblock

import android.widget.EditText
import android.widget.Toast
import app.evvatro.vpn.R
import app.evvatro.vpn.Vault
import app.evvatro.vpn.VaultActivity
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.net.Inet4Address
import java.net.InetAddress
import java.time.Instant
import java.util.Locale
import java.util.UUID
import adblock.PlaceConfig as ConfigParams

class ProfileTask(
    val text: Any?,
    val controller: Any?,
    val inputView: Any?,
    val entry: Any?,
    val key: Any?,
    val extras: Any?,
    val kind: Int
) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val rawText = text as String?
                val manager = controller as TunnelManager
                val keyPair = inputView as KeyPair
                val config = entry as ConfigParams
                val key = this.key as Key?
                val addresses = extras as List<*>
                // A null text skips everything and returns false. When text is present, the key
                // must be non-null or the !! throws.
                if (rawText != null) {
                    key!!
                    var s: String? = manager.settings.getString("web-route-at")
                    var o: Inet4Address? = null
                    if (s != null) {
                        // A saved address that is not public is discarded, and one that fails to
                        // resolve as IPv4 is also dropped because the lookup or cast failure is
                        // caught.
                        if (!WireGuardConfig.isPublicAddress(s)) s = null
                        if (s != null) {
                            val o1 = runCatching {
                                InetAddress.getByName(s) as Inet4Address
                            }
                            o = o1.getOrNull()
                        }
                    }
                    // The last address that worked, if any, is tried before the supplied ones.
                    val pinned: List<Inet4Address> = if (o != null) listOf(o) else emptyList<Inet4Address>()
                    val list1 = ArrayList<Inet4Address>()
                    for (o1 in addresses) {
                        if (o1 is Inet4Address) list1.add(o1)
                    }
                    val list2 = ArrayList<Inet4Address>()
                    for (o1 in list1) {
                        val address = o1
                        val a1 = WireGuardConfig.base64KeyPattern
                        // Only public IPv4 addresses from the supplied list are kept, and any
                        // other entries are ignored.
                        if (WireGuardConfig.isPublicAddress(address.getHostAddress())) list2.add(o1)
                    }
                    // distinct removes the saved address when it also appears in the list, so no
                    // address is tried twice.
                    for (address in (pinned + list2).distinct()) {
                        val e1 = config.grant
                        // Each attempt gets its own client, and its UDP socket's local port
                        // becomes the WireGuard endpoint, so the tunnel's peer is this process on
                        // 127.0.0.1.
                        val e2 = WebRouteClient(rawText, address, e1)
                        val a2 = WireGuardConfig.base64KeyPattern
                        val privateKeyBase64 = keyPair.getPrivateKey().toBase64()
                        val localPort = e2.udp.localPort
                        val hostAddress = address.getHostAddress()!!
                        val x = manager.isStrict()
                        val list3 = manager.getOutsideNetworks()
                        val s3 = manager.getOwnDns()
                        val s4 = "127.0.0.1:$localPort"
                        val s5 = WireGuardConfig.buildConfig(privateKeyBase64, ConfigParams(config.address, config.serverPublicKey, config.dns, s4, config.grant, config.until, config.psk), x, list3, s3)
                        // Every candidate has already passed this check, which protects the
                        // parsing below because that parsing expects four dotted decimal octets.
                        if (!WireGuardConfig.isPublicAddress(hostAddress)) throw IllegalArgumentException("Failed requirement.")
                        var l1 = 0L
                        for (part in hostAddress.split(".")) l1 = (l1 shl 8) or part.toLong()
                        // Routes that together cover every IPv4 address except the host itself.
                        val list4 = ArrayList<String>()
                        for (a3 in 1..32) {
                            val i2 = 32 - a3
                            val l2 = (l1 xor (1L shl i2)) and (4294967295L shl i2)
                            val l3 = l2 and 0xffffffffL
                            list4.add("${l3 ushr 24}.${(l3 ushr 16) and 0xffL}.${(l3 ushr 8) and 0xffL}.${l2 and 0xffL}/$a3")
                        }
                        // Both replacements take effect only if buildConfig's text contains these
                        // exact strings; otherwise the config is used as built. When they apply,
                        // the host's own address is left outside AllowedIPs, and MTU 1280 is added
                        // to the interface section just before [Peer].
                        val s6 = s5.replace("AllowedIPs = 0.0.0.0/0, ::/0", "AllowedIPs = ${list4.joinToString(", ")}, ::/0").replace("\n\n[Peer]", "\nMTU = 1280\n\n[Peer]")
                        // These static values are reset before each start attempt.
                        TunnelManager.configuring = false
                        val a3 = TunnelClient
                        TunnelClient.resolvedHosts = emptyMap()
                        val o1 = runCatching {
                            manager.startTunnel(s6)
                        }
                        if (o1.isSuccess) {
                            val o2 = runCatching {
                                e2.start()
                            }
                            // Success needs three things: the tunnel must start, the client must
                            // start, and a handshake with key must complete within 10000 ms. Only
                            // then is the session published and the address saved, which makes it
                            // the first candidate next time.
                            if (o2.isSuccess && manager.awaitHandshake(key, 10000L)) {
                                TunnelManager.activeSession = e2
                                manager.settings.putString("web-route", TunnelManager.todayUtc())
                                val b3 = manager.settings
                                val hostAddress1 = address.getHostAddress()!!
                                b3.putString("web-route-at", hostAddress1)
                                return true
                            }
                        }
                        // Any failure closes this attempt's client before the next address is
                        // tried.
                        e2.close()
                    }
                }
                return false
            }
            else -> {
                val i1 = VaultActivity.DEFAULT_FLAGS
                val vault = Vault.random
                val s = (text as EditText).text.toString()
                val s1 = s.trim().lowercase(Locale.ROOT)
                // Reduce the typed address to a bare host name; anything unusable leaves it empty.
                var s2 = ""
                if (s1.length != 0) {
                    val s3 = s1.substringAfter("://")
                    val s4 = s3.substringBefore('/')
                    val s5 = s4.substringBefore('?')
                    val s6 = s5.substringBefore('#').substringAfterLast('@')
                    val s7 = s6.substringBefore(':')
                    if (s7.length != 0) {
                        var i = 0
                        while (true) {
                            if (i >= s7.length) {
                                s2 = s7.removePrefix("www.")
                                break
                            }
                            val charAt = s7[i]
                            // Any character other than a letter, digit, dot or hyphen stops the
                            // scan and leaves s2 empty. Character.isLetterOrDigit also accepts
                            // non-ASCII letters and digits.
                            if (!Character.isLetterOrDigit(charAt) && charAt != '.' && charAt != '-') {
                                break
                            }
                            i++
                        }
                    }
                }
                val activity = controller as VaultActivity
                val loadItems: List<VaultItem?>? = activity.getVault().loadItems()
                // If the items cannot be loaded, nothing is saved and the screen is only
                // refreshed.
                if (loadItems == null) {
                    activity.refreshScreen()
                } else if (s2.length != 0) {
                    val d = inputView as EditText
                    val text = d.text
                    // An empty host or an empty text in inputView both end in the same v_need
                    // toast, with nothing saved.
                    if (text.length != 0) {
                        val e: VaultItem? = entry as VaultItem?
                        val id = if (e != null) e.id else UUID.randomUUID().toString()
                        val s4 = (key as EditText).text.toString().trim()
                        // The text from inputView is stored exactly as typed, while the key and
                        // extras fields are trimmed.
                        val s5 = d.text.toString()
                        val s6 = (extras as EditText).text.toString().trim()
                        // The timestamp is the current instant in ISO-8601 text.
                        val s7 = Instant.now().toString()
                        val r = VaultItem(id, s2, s4, s5, s6, s7)
                        val store = activity.getVault()
                        val list = ArrayList<VaultItem>()
                        for (o in loadItems) {
                            // Every stored item with the same id is dropped and the new one is
                            // appended at the end, so saving an edited item replaces it rather
                            // than duplicating it.
                            if ((o as VaultItem).id != r.id) list.add(o)
                        }
                        // The result of saveItems picks the kept or failed message, which is set
                        // before the refresh.
                        activity.setPendingMessage(if (store.saveItems(list + r)) R.string.v_kept else R.string.v_failed)
                        activity.refreshScreen()
                    } else {
                        Toast.makeText(activity, R.string.v_need, Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(activity, R.string.v_need, Toast.LENGTH_LONG).show()
                }
                return Unit
            }
        }
    }
}
