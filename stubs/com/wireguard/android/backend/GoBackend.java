/*
 * Stand-in for com.wireguard.android.backend.GoBackend of the WireGuard tunnel library
 * (com.wireguard.android:tunnel), which is not served here. It carries no packets: it keeps which
 * tunnel is up with which Config, tells each tunnel of its state changes through
 * Tunnel.onStateChange (as the library does: a new config for the running tunnel is DOWN then UP),
 * refuses UP without the VPN permission, and counts a peer's handshake only when the peer at its
 * Endpoint answers.
 *
 * Handshake (the stand-in's own, not WireGuard's Noise messages; the stand-in server's UDP side,
 * standin.TunnelEndpoints, answers it): while a tunnel is up, each peer with an Endpoint is sent
 *   initiation, 112 bytes: 1,0,0,0 | sender index (4) | our public key (32) | the peer's public
 *                          key as configured (32) | time ms (8) | HMAC-SHA256(k, bytes 0..79)
 *   response, 40 bytes:    2,0,0,0 | the sender index | HMAC-SHA256(k, bytes 0..7 ‖ initiation's MAC)
 *   k = SHA-256("stand-in wireguard probe v1" ‖ X25519(our private key, peer public key) ‖ PresharedKey
 *       or 32 zero bytes)
 * so it succeeds only when both sides hold matching keys and the same preshared key. A peer is
 * tried every 5 s until it answers, then again every 120 s; without an Endpoint it never is. When
 * the tunnel goes down, a peer that answered gets a closing message laid out as the initiation
 * but of type 4, and sends nothing back.
 * The always-on VPN start reaches the app through GoBackend.VpnService (declared in the manifest
 * like the library's), which calls the callback set with setAlwaysOnCallback.
 */
package com.wireguard.android.backend;

import android.content.Context;
import android.content.Intent;

import com.wireguard.config.Config;
import com.wireguard.config.InetEndpoint;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.math.ec.rfc7748.X25519;

public final class GoBackend {
    public interface AlwaysOnCallback {
        void alwaysOnTriggered();
    }

    private static volatile AlwaysOnCallback alwaysOnCallback;

    private final Context context;
    private Tunnel currentTunnel;
    private Config currentConfig;
    private Device device;

    public GoBackend(Context context) {
        this.context = context;
    }

    public static void setAlwaysOnCallback(AlwaysOnCallback callback) {
        alwaysOnCallback = callback;
    }

    public synchronized Set<String> getRunningTunnelNames() {
        return currentTunnel == null ? Collections.emptySet() : Collections.singleton(currentTunnel.getName());
    }

    public synchronized Tunnel.State getState(Tunnel tunnel) {
        return currentTunnel == tunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    /** The figures of the running tunnel's peers; empty for a tunnel that is not up. */
    public Statistics getStatistics(Tunnel tunnel) throws Exception {
        Statistics stats = new Statistics();
        Device running;
        synchronized (this) {
            running = tunnel == currentTunnel ? device : null;
        }
        if (running != null) {
            for (PeerLink link : running.links) {
                stats.add(link.peerKey, link.rx, link.tx, link.latestHandshake);
            }
        }
        return stats;
    }

    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        synchronized (this) {
            Tunnel.State original = getState(tunnel);
            if (state == Tunnel.State.TOGGLE) {
                state = original == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
            }
            if (state == original && tunnel == currentTunnel && config == currentConfig) {
                return original;
            }
            if (state == Tunnel.State.UP) {
                Config next = config != null ? config : tunnel == currentTunnel ? currentConfig : null;
                if (next == null) {
                    throw new Exception("No configuration for tunnel " + tunnel.getName());
                }
                if (context != null && android.net.VpnService.prepare(context) != null) {
                    throw new Exception("The VPN permission has not been granted");
                }
                if (currentTunnel != null) {
                    bringDown();
                }
                currentTunnel = tunnel;
                currentConfig = next;
                device = new Device(next, tunnel.getName());
                tunnel.onStateChange(Tunnel.State.UP);
            } else if (tunnel == currentTunnel) {
                bringDown();
            }
            return getState(tunnel);
        }
    }

    private void bringDown() {
        Tunnel was = currentTunnel;
        device.close();
        device = null;
        currentTunnel = null;
        currentConfig = null;
        was.onStateChange(Tunnel.State.DOWN);
    }

    /** The running tunnel: one handshake loop per peer. */
    private static final class Device {
        final List<PeerLink> links = new ArrayList<>();

        Device(Config config, String name) {
            byte[] privateKey = config.getInterface().getKeyPair().getPrivateKey().getBytes();
            Key publicKey = config.getInterface().getKeyPair().getPublicKey();
            for (Peer peer : config.getPeers()) {
                PeerLink link = new PeerLink(privateKey, publicKey, peer);
                links.add(link);
                if (peer.getEndpoint().isPresent()) {
                    Thread thread = new Thread(link, "wireguard-" + name);
                    thread.setDaemon(true);
                    thread.start();
                }
            }
        }

        void close() {
            for (PeerLink link : links) {
                link.close();
            }
        }
    }

    private static final class PeerLink implements Runnable {
        private static final SecureRandom RANDOM = new SecureRandom();

        final Key peerKey;
        private final Key ownKey;
        private final Peer peer;
        private final byte[] macKey;
        private final Object sleeper = new Object();
        private volatile boolean closed;
        private volatile DatagramSocket socket;
        volatile long rx;
        volatile long tx;
        volatile long latestHandshake;

        PeerLink(byte[] privateKey, Key ownKey, Peer peer) {
            this.peerKey = peer.getPublicKey();
            this.ownKey = ownKey;
            this.peer = peer;
            this.macKey = probeKey(privateKey, peerKey.getBytes(),
                    peer.getPreSharedKey().map(Key::getBytes).orElse(new byte[32]));
        }

        @Override
        public void run() {
            while (!closed) {
                boolean answered = false;
                try {
                    answered = handshake();
                } catch (IOException | GeneralSecurityException e) {
                    // No answer this time; tried again below.
                }
                synchronized (sleeper) {
                    if (closed) return;
                    try {
                        sleeper.wait(answered ? 120_000L : 5_000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        private boolean handshake() throws IOException, GeneralSecurityException {
            Optional<InetEndpoint> resolved = peer.getEndpoint().flatMap(InetEndpoint::getResolved);
            if (!resolved.isPresent()) {
                return false;
            }
            int index = RANDOM.nextInt();
            ByteBuffer out = ByteBuffer.wrap(message(1, index));
            byte[] mac = Arrays.copyOfRange(out.array(), 80, 112);
            try (DatagramSocket udp = new DatagramSocket()) {
                socket = udp;
                if (closed) return false;
                udp.setSoTimeout(5_000);
                InetAddress address = InetAddress.getByName(resolved.get().getHost());
                udp.send(new DatagramPacket(out.array(), 112, address, resolved.get().getPort()));
                tx += 112;
                long deadline = System.currentTimeMillis() + 5_000L;
                byte[] in = new byte[64];
                while (System.currentTimeMillis() < deadline) {
                    DatagramPacket packet = new DatagramPacket(in, in.length);
                    try {
                        udp.receive(packet);
                    } catch (SocketTimeoutException e) {
                        return false;
                    }
                    if (packet.getLength() != 40 || in[0] != 2 || ByteBuffer.wrap(in, 4, 4).getInt() != index) {
                        continue;
                    }
                    byte[] expected = hmac(macKey, concat(Arrays.copyOf(in, 8), mac));
                    if (MessageDigest.isEqual(expected, Arrays.copyOfRange(in, 8, 40))) {
                        rx += 40;
                        latestHandshake = System.currentTimeMillis();
                        return true;
                    }
                }
                return false;
            } finally {
                socket = null;
            }
        }

        /** A 112-byte message of the given type: type,0,0,0 | index | our key | peer key | time ms | MAC. */
        private byte[] message(int type, int index) throws GeneralSecurityException {
            ByteBuffer out = ByteBuffer.allocate(112);
            out.put(new byte[]{(byte) type, 0, 0, 0}).putInt(index).put(ownKey.getBytes()).put(peerKey.getBytes())
                    .putLong(System.currentTimeMillis());
            out.put(hmac(macKey, Arrays.copyOf(out.array(), 80)));
            return out.array();
        }

        void close() {
            closed = true;
            DatagramSocket udp = socket;
            if (udp != null) udp.close();
            synchronized (sleeper) {
                sleeper.notifyAll();
            }
            // A peer that answered is told the tunnel is gone, so it no longer counts this phone's
            // traffic as coming through it (closing, type 4, no answer).
            Optional<InetEndpoint> resolved = peer.getEndpoint().flatMap(InetEndpoint::getResolved);
            if (latestHandshake != 0 && resolved.isPresent()) {
                try (DatagramSocket bye = new DatagramSocket()) {
                    bye.send(new DatagramPacket(message(4, RANDOM.nextInt()), 112,
                            InetAddress.getByName(resolved.get().getHost()), resolved.get().getPort()));
                } catch (IOException | GeneralSecurityException e) {
                    // The peer then ages the handshake out on its own.
                }
            }
        }
    }

    static byte[] probeKey(byte[] privateKey, byte[] peerPublic, byte[] presharedKey) {
        byte[] shared = new byte[32];
        X25519.calculateAgreement(privateKey, 0, peerPublic, 0, shared, 0);
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update("stand-in wireguard probe v1".getBytes(StandardCharsets.US_ASCII));
            sha.update(shared);
            sha.update(presharedKey);
            return sha.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * The library's VPN service. Started by the system for the always-on VPN (no explicit intent
     * from this app), it tells the callback set with setAlwaysOnCallback, as the library does.
     */
    public static class VpnService extends android.net.VpnService {
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            boolean bySystem = intent == null || intent.getComponent() == null
                    || !getPackageName().equals(intent.getComponent().getPackageName());
            AlwaysOnCallback callback = alwaysOnCallback;
            if (bySystem && callback != null) {
                callback.alwaysOnTriggered();
            }
            return super.onStartCommand(intent, flags, startId);
        }
    }
}
