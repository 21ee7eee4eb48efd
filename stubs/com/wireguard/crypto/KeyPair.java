/*
 * Stand-in for com.wireguard.crypto.KeyPair of the WireGuard tunnel library
 * (com.wireguard.android:tunnel), which is not served here: a Curve25519 (X25519) private key and
 * its public key, computed with BouncyCastle's RFC 7748 code. new KeyPair() makes a fresh random,
 * clamped private key.
 */
package com.wireguard.crypto;

import java.security.SecureRandom;

import org.bouncycastle.math.ec.rfc7748.X25519;

public final class KeyPair {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Key privateKey;
    private final Key publicKey;

    public KeyPair() {
        this(generatePrivateKey());
    }

    public KeyPair(Key privateKey) {
        this.privateKey = privateKey;
        byte[] pub = new byte[X25519.POINT_SIZE];
        X25519.generatePublicKey(privateKey.getBytes(), 0, pub, 0);
        try {
            this.publicKey = Key.fromBytes(pub);
        } catch (KeyFormatException cannot) {
            throw new IllegalStateException(cannot);
        }
    }

    private static Key generatePrivateKey() {
        byte[] bytes = new byte[X25519.SCALAR_SIZE];
        X25519.generatePrivateKey(RANDOM, bytes);
        try {
            return Key.fromBytes(bytes);
        } catch (KeyFormatException cannot) {
            throw new IllegalStateException(cannot);
        }
    }

    public Key getPrivateKey() {
        return privateKey;
    }

    public Key getPublicKey() {
        return publicKey;
    }
}
