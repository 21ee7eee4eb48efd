/*
 * Stand-in for com.wireguard.crypto.Key of the WireGuard tunnel library
 * (com.wireguard.android:tunnel), which is not served here: an immutable 32-byte Curve25519 key,
 * read from and written as standard Base64 (44 characters) or hex (64 characters). Equal by bytes,
 * so it works as a map key (Statistics.peer).
 */
package com.wireguard.crypto;

import java.util.Arrays;
import java.util.Base64;

public final class Key {
    public static final int LENGTH = 32;

    private final byte[] key;

    private Key(byte[] key) {
        this.key = key.clone();
    }

    public static Key fromBytes(byte[] bytes) throws KeyFormatException {
        if (bytes == null || bytes.length != LENGTH) {
            throw new KeyFormatException("a key is 32 bytes");
        }
        return new Key(bytes);
    }

    public static Key fromBase64(String text) throws KeyFormatException {
        // 32 bytes are 43 Base64 characters and one '=' of padding.
        if (text == null || text.length() != 44 || text.charAt(43) != '=') {
            throw new KeyFormatException("a key is 44 Base64 characters");
        }
        try {
            return fromBytes(Base64.getDecoder().decode(text));
        } catch (IllegalArgumentException e) {
            throw new KeyFormatException("not Base64");
        }
    }

    public static Key fromHex(String text) throws KeyFormatException {
        if (text == null || text.length() != 2 * LENGTH) {
            throw new KeyFormatException("a key is 64 hex digits");
        }
        byte[] bytes = new byte[LENGTH];
        for (int i = 0; i < LENGTH; i++) {
            int high = Character.digit(text.charAt(2 * i), 16);
            int low = Character.digit(text.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new KeyFormatException("not hex");
            }
            bytes[i] = (byte) (high << 4 | low);
        }
        return new Key(bytes);
    }

    public byte[] getBytes() {
        return key.clone();
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(key);
    }

    public String toHex() {
        StringBuilder out = new StringBuilder(2 * LENGTH);
        for (byte b : key) {
            out.append(Character.forDigit(b >> 4 & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return out.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Key && Arrays.equals(key, ((Key) other).key);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(key);
    }

    @Override
    public String toString() {
        return toBase64();
    }
}
