/*
 * Stand-in for com.wireguard.android.backend.Statistics of the WireGuard tunnel library
 * (com.wireguard.android:tunnel), which is not served here: per-peer byte counts and the time of
 * the latest handshake, as the backend last read them.
 */
package com.wireguard.android.backend;

import com.wireguard.crypto.Key;

import java.util.HashMap;
import java.util.Map;

public final class Statistics {
    public static final class PeerStats {
        private final long rxBytes;
        private final long txBytes;
        private final long latestHandshakeEpochMillis;

        public PeerStats(long rxBytes, long txBytes, long latestHandshakeEpochMillis) {
            this.rxBytes = rxBytes;
            this.txBytes = txBytes;
            this.latestHandshakeEpochMillis = latestHandshakeEpochMillis;
        }

        public long rxBytes() {
            return rxBytes;
        }

        public long txBytes() {
            return txBytes;
        }

        /** 0 while the peer has never completed a handshake. */
        public long latestHandshakeEpochMillis() {
            return latestHandshakeEpochMillis;
        }
    }

    private final Map<Key, PeerStats> stats = new HashMap<>();

    void add(Key key, long rxBytes, long txBytes, long latestHandshakeEpochMillis) {
        stats.put(key, new PeerStats(rxBytes, txBytes, latestHandshakeEpochMillis));
    }

    /** The figures of the peer with this public key, or null when the tunnel has no such peer. */
    public PeerStats peer(Key peer) {
        return stats.get(peer);
    }

    public Key[] peers() {
        return stats.keySet().toArray(new Key[0]);
    }
}
