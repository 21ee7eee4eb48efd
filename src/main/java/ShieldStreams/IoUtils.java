package ShieldStreams;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import net.AllowedIp;
import net.OwnPlan;

/**
 * Small parsers for the own engine's reading of a WireGuard config (TunnelManager.startTunnel):
 * keys, comma lists, CIDR ranges and host text. Each returns null or false for text it cannot
 * take, and never throws.
 */
public final class IoUtils {
    private IoUtils() {
    }

    /** A standard Base64 key of exactly 32 bytes, or null (also for null text). */
    public static byte[] decodeKey(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] key = Base64.getDecoder().decode(text.trim());
            return key.length == 32 ? key : null;
        } catch (IllegalArgumentException notBase64) {
            return null;
        }
    }

    /** The value stored under key, split on ',' with each part trimmed and empty parts dropped. */
    public static List<String> splitList(Map fields, String key) {
        ArrayList<String> parts = new ArrayList<>();
        Object value = fields.get(key);
        if (value == null) {
            return parts;
        }
        for (String part : value.toString().split(",")) {
            String trimmed = part.trim();
            if (trimmed.length() != 0) {
                parts.add(trimmed);
            }
        }
        return parts;
    }

    /**
     * "address/prefix" with an IP literal and a prefix of 0..32 (IPv4) or 0..128 (IPv6); a bare
     * address is a single host (/32 or /128). Anything else gives null.
     */
    public static AllowedIp parseCidr(String text) {
        if (text == null) {
            return null;
        }
        int slash = text.indexOf('/');
        String address = (slash >= 0 ? text.substring(0, slash) : text).trim();
        if (!isIpLiteral(address)) {
            return null;
        }
        int max = address.indexOf(':') >= 0 ? 128 : 32;
        if (slash < 0) {
            return new AllowedIp(address, max);
        }
        String prefixText = text.substring(slash + 1).trim();
        if (prefixText.length() == 0 || prefixText.length() > 3 || !prefixText.chars().allMatch(Character::isDigit)) {
            return null;
        }
        int prefix = Integer.parseInt(prefixText);
        return prefix <= max ? new AllowedIp(address, prefix) : null;
    }

    /** A dotted IPv4 address (each octet at most 255) or an IPv6 address in hex and colons. */
    public static boolean isIpLiteral(String text) {
        if (text == null) {
            return false;
        }
        if (OwnPlan.IPV4_PATTERN.matches(text)) {
            for (String octet : text.split("\\.")) {
                if (Integer.parseInt(octet) > 255) {
                    return false;
                }
            }
            return true;
        }
        return text.indexOf(':') >= 0 && OwnPlan.IPV6_PATTERN.matches(text);
    }

    /** Whether c cannot appear in an endpoint host: anything but an ASCII letter or digit, '.', '-' or ':'. */
    public static boolean isInvalidHostChar(char c) {
        boolean letterOrDigit = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
        return !(letterOrDigit || c == '.' || c == '-' || c == ':');
    }
}
