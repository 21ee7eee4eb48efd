/*
 * Stand-in for com.wireguard.crypto.KeyFormatException of the WireGuard tunnel library
 * (com.wireguard.android:tunnel), which is not served here: thrown when a key's text is not a
 * 32-byte key in the expected encoding.
 */
package com.wireguard.crypto;

public final class KeyFormatException extends Exception {
    public KeyFormatException(String message) {
        super(message);
    }
}
