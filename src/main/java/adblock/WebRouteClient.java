package adblock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Carries the datagrams arriving on a local UDP port inside a WebSocket connection to a web host.
 */
public final class WebRouteClient {
    public final String host;
    public final Inet4Address address;
    public final String grant;
    public final DatagramSocket udp;
    /**
     * connect() takes each new socket from pool.invoke(), so whatever invoke() returns must be a
     * Socket.
     */
    public final TunnelTask pool = new TunnelTask(1, this);
    public final SecureRandom random = new SecureRandom();
    public long lastPingMillis = 0;
    public volatile SocketAddress remote = null;
    public volatile Socket socket = null;
    /**
     * Volatile, so a close() made on one thread is seen by the others.
     */
    public volatile boolean closed = false;

    public WebRouteClient(String host, Inet4Address address, String grant) {
        try {
            this.host = host;
            this.address = address;
            this.grant = grant;
            // Port 0: bind to any free port on the loopback address.
            DatagramSocket udp = new DatagramSocket(
                    new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 0));
            this.udp = udp;
        } catch (Throwable undeclared) {
            // rethrow passes a checked exception from the socket setup out of the constructor
            // without declaring it.
            throw rethrow(undeclared);
        }
    }

    /** Opens the connection and performs the WebSocket handshake. */
    public Socket connect() throws IOException, NoSuchAlgorithmException {
        Socket s = (Socket) pool.invoke();
        try {
            // The 10 s timeout bounds every read of the handshake, so a host that never answers
            // fails instead of hanging.
            s.setSoTimeout(10_000);
            // 16 random bytes give a 24-character Base64 key, the form the WebSocket handshake
            // asks for.
            byte[] nonce = new byte[16];
            random.nextBytes(nonce);
            String key = Base64.getEncoder().encodeToString(nonce);
            OutputStream out = s.getOutputStream();
            out.write(AppUtils.buildTunnelRequest(host, key, grant).getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().flush();
            // The reply has to answer for the key we sent.
            InputStream in = s.getInputStream();
            if (!AppUtils.verifyWebSocketAccept(AppUtils.readHttpHeaders(in), key)) {
                throw new IOException("no web route here");
            }
            // Longer timeout once the handshake is done.
            s.setSoTimeout(90_000);
            return s;
        } catch (Exception e) {
            try {
                s.close();
            } catch (Throwable ignored) {
            }
            throw e;
        }
    }

    /**
     * Sends one masked frame with FIN set. Does nothing when there is no socket; throws
     * IllegalArgumentException above 2048 bytes.
     */
    public void sendFrame(int opcode, byte[] payload) {
        try {
            Socket s = socket;
            if (s == null) {
                return;
            }
            byte[] mask = new byte[4];
            random.nextBytes(mask);
            // With at most 2048 bytes the 16-bit extended length always suffices; the 64-bit form
            // is never written.
            if (payload.length > 2048) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // At most 8 bytes of overhead: 2 header, 2 extended length, 4 mask.
            ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 8);
            frame.write(opcode | 0x80); // FIN bit set
            // Length byte with the mask bit set; longer payloads use the 16-bit extended length.
            if (payload.length <= 125) {
                frame.write(payload.length | 0x80);
            } else {
                frame.write(126 | 0x80);
                // Example: 300 bytes gives 0xFE, 0x01, 0x2C.
                frame.write(payload.length >>> 8);
                frame.write(payload.length & 0xff);
            }
            frame.write(mask);
            for (int i = 0; i < payload.length; i++) {
                frame.write(payload[i] ^ mask[i % 4]);
            }
            byte[] frameBytes = frame.toByteArray();
            try {
                // One lock, so frames written from different threads don't interleave.
                synchronized (this) {
                    s.getOutputStream().write(frameBytes);
                    s.getOutputStream().flush();
                }
            } catch (IOException dead) {
                try {
                    s.close();
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public void start() throws IOException, NoSuchAlgorithmException {
        // Dial on the calling thread, so a failed connection reaches the caller.
        try {
            // The socket is set before either pump thread starts.
            this.socket = connect();
        } catch (Exception e) {
            // This also closes the UDP socket, which is final, so this client cannot be started
            // again.
            close();
            throw e;
        }
        // One daemon thread per direction, so neither keeps the process alive.
        Thread out = new Thread(new PumpTask(this, 0), "web-route-out");
        out.setDaemon(true);
        out.start();
        Thread in = new Thread(new PumpTask(this, 1), "web-route-in");
        in.setDaemon(true);
        in.start();
    }

    /**
     * Errors while closing are ignored, so this can be called more than once.
     */
    public void close() {
        closed = true;
        try { udp.close(); } catch (Throwable ignored) {}
        try { Socket s = socket; if (s != null) s.close(); } catch (Throwable ignored) {}
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at call sites. This never returns, so callers write
        // "throw rethrow(...)".
        throw (T) thrown;
    }
}
