/*
 * Validates the parts of a tunnel place and renders WireGuard configuration text from a private
 * key and a PlaceConfig. buildConfig accepts a custom DNS only when isPublicAddress approves it,
 * and it filters excluded apps by the same rule as isValidDomain.
 */
package adblock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class WireGuardConfig {
    /**
     * A 32-byte key in base64 is 43 characters plus one "=" pad. The 43rd character carries only
     * two data bits, so it must be one of the 16 characters whose low four bits are zero.
     */
    public static final kotlin.text.Regex base64KeyPattern = new kotlin.text.Regex("^[A-Za-z0-9+/]{42}[AEIMQUYcgkosw048]=$");
    /**
     * Accepts only a single /32 address inside 10.66, with one to three digits in each of the last
     * two parts.
     */
    public static final kotlin.text.Regex vpnAddressPattern = new kotlin.text.Regex("^10\\.66\\.\\d{1,3}\\.\\d{1,3}/32$");
    public static final kotlin.text.Regex ipv4Pattern = new kotlin.text.Regex("^\\d{1,3}(\\.\\d{1,3}){3}$");
    public static final kotlin.text.Regex endpointPattern = new kotlin.text.Regex("^[A-Za-z0-9.-]+:\\d{1,5}$");
    public static final kotlin.text.Regex hexKeyPattern = new kotlin.text.Regex("^[0-9a-f]{64}$");
    public static final kotlin.text.Regex labelPattern = new kotlin.text.Regex("^[a-z0-9-]{1,16}$");
    /** labelPattern: an exit id, as TunnelManager checks it. */
    public static final kotlin.text.Regex exitIdPattern = labelPattern;
    /**
     * Needs two or more dot-separated parts, each starting with a letter, so com.example.app
     * matches and a lone app does not.
     */
    public static final kotlin.text.Regex domainPattern = new kotlin.text.Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$");

    public static String buildConfig(String privateKey, PlaceConfig placeConfig, boolean tunnelDns, List excludedApps, String customDns) {
        String excluded;
        Iterable iterable;
        boolean valid;
        if (customDns == null || !isPublicAddress(customDns)) {
            customDns = null;
        }
        String dns = customDns != null ? customDns : tunnelDns ? "10.66.4.1" : placeConfig.dns;
        iterable = excludedApps;
        ArrayList kept = new ArrayList();
        for (Object app : iterable) {
            String name = (String) app;
            // Drops null entries, names over 200 characters and anything domainPattern rejects;
            // the rest keep their order.
            if (name != null && name.length() <= 200 && domainPattern.matches(name)) {
                valid = true;
            } else {
                valid = false;
            }
            if (valid) {
                kept.add(app);
            }
        }
        if (kept.isEmpty()) {
            excluded = "";
        } else {
            excluded = "\n        ExcludedApplications = " + kotlin.collections.CollectionsKt.joinToString(kept, ", ", "", "", -1, "...", null);
        }
        String presharedKey = placeConfig.psk;
        // An empty psk gives no PresharedKey line, and the empty string then adds nothing to the
        // text.
        if (presharedKey.length() > 0) {
            presharedKey = "\n        PresharedKey = " + presharedKey;
        }
        // trimIndent removes the shared eight-space indent and the blank first and last lines, and
        // one newline is added back at the end.
        return kotlin.text.StringsKt.trimIndent("\n        [Interface]\n        PrivateKey = " + privateKey + "\n        Address = " + placeConfig.address + "\n        DNS = " + dns + excluded + "\n\n        [Peer]\n        PublicKey = " + placeConfig.serverPublicKey + presharedKey + "\n        AllowedIPs = 0.0.0.0/0, ::/0\n        Endpoint = " + placeConfig.endpoint + "\n        PersistentKeepalive = 25\n    ") + "\n";
    }

    public static boolean isPublicAddress(String address) {
        boolean outside = false;
        if (address != null && ipv4Pattern.matches(address)) {
            Iterable parts = kotlin.text.StringsKt.split(address, new String[]{"."}, false, 0);
            ArrayList octets = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(parts, 10));
            Iterator partIterator = parts.iterator();
            while (partIterator.hasNext()) {
                octets.add(Integer.valueOf(Integer.parseInt((String) partIterator.next())));
            }
            if (!octets.isEmpty()) {
                Iterator octetIterator = octets.iterator();
                while (octetIterator.hasNext()) {
                    if (((Number) octetIterator.next()).intValue() > 255) {
                        return false;
                    }
                }
            }
            // A first part of 0, 10 or 127, or one of 224 and above, is rejected outright.
            if (((Number) octets.get(0)).intValue() != 0 && ((Number) octets.get(0)).intValue() != 10 && ((Number) octets.get(0)).intValue() != 127 && ((Number) octets.get(0)).intValue() < 224) {
                // With a first part of 100, a second part from 64 to 127 returns false, while 100
                // with a second part of 200 falls through to the later checks.
                if (((Number) octets.get(0)).intValue() == 100) {
                    int second = ((Number) octets.get(1)).intValue();
                    if (64 > second || second >= 128) {
                        outside = true;
                    }
                    if (!outside) {
                        return false;
                    }
                }
                // Also rejected are 169.254, 172.16 to 172.31 and 192.168. Any other address, for
                // example one whose first part is 11, returns true.
                if (((Number) octets.get(0)).intValue() == 169 && ((Number) octets.get(1)).intValue() == 254) {
                    return false;
                }
                if (((Number) octets.get(0)).intValue() == 172) {
                    int secondOctet = ((Number) octets.get(1)).intValue();
                    if (16 <= secondOctet && secondOctet < 32) {
                        return false;
                    }
                }
                if (((Number) octets.get(0)).intValue() == 192 && ((Number) octets.get(1)).intValue() == 168) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    public static boolean isUsablePlace(PlaceConfig placeConfig) {
        String psk = placeConfig.psk;
        // A place is usable only when address, serverPublicKey, dns and endpoint all match their
        // patterns and psk is either empty or a well-formed base64 key.
        if (vpnAddressPattern.matches(placeConfig.address) && base64KeyPattern.matches(placeConfig.serverPublicKey) && ipv4Pattern.matches(placeConfig.dns) && endpointPattern.matches(placeConfig.endpoint)) {
            if (psk.length() == 0) {
                return true;
            }
            if (base64KeyPattern.matches(psk)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isValidDomain(String name) {
        if (name == null || name.length() > 200 || !domainPattern.matches(name)) {
            return false;
        }
        return true;
    }
}
