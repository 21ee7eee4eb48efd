/*
 * Stand-in for the VPN's servers: the tunnel API at https://api.tunnel.example (TunnelManager,
 * TunnelSetupTask, TunnelClient, ThreatRefreshTask), the peers service whose address a grant names,
 * https://peers.tunnel.example/v1/vpn/peer (TunnelClient.openTunnel and revokeGrant,
 * DownloadFunction.kt), and the WireGuard endpoint wg.tunnel.example:51820 (UDP, reached by the
 * WireGuard backend stand-in). The real servers are not known; this one does the work each request
 * asks for, on its own state:
 *
 *   GET  /v1/vpn/check       {"address", "tunnel"}: the address the request came from, or, when a
 *                            peer of this address completed a handshake in the last 180 s, the
 *                            public address of that peer's exit and "tunnel": true.
 *   GET  /v1/vpn/exits       {"exits": [{"id", "name", "country", "state"}]} from exits.tsv; an exit
 *                            whose slots are all taken is "full".
 *   POST /v1/vpn/grant       {"key": WireGuard public key, "days": 1..7, "exit"?} with an optional
 *                            "Authorization: Bearer <sign-in key>": a key not in accounts.tsv, or
 *                            ended there, gets 404 (the app shows "unavailable"); without a key a
 *                            grant lasts one day. 200 {"grant", "until", "endpoint", "peers"}.
 *   POST /v1/vpn/peer        {"grant", "kem": ML-KEM-768 public key [, "kem2": Classic McEliece
 *                            ciphertext, "kem2_for": SHA3-256 of the McEliece public key]}: gives the
 *                            grant's WireGuard key an address on its exit (503 when the exit is
 *                            full), encapsulates a secret to "kem" (BouncyCastle ML-KEM), and, when
 *                            kem2_for names this server's McEliece key, mixes in the McEliece secret
 *                            as TunnelClient does. The result is the peer's preshared key.
 *                            200 {"address", "server_public_key", "dns", "kem_ciphertext", "kem2"}.
 *   DELETE /v1/vpn/peer      {"grant"}: gives the grant and its peer back.
 *   GET  /v1/vpn/second-lock the server's Classic McEliece 460896 public key, 524160 raw bytes (503
 *                            while the key pair is still being made, once, at the first start).
 *   GET  /v1/threats/today   one line "tunnel list of <day>: N names refused, M of them known
 *                            malware, phishing and scam names" counted from blocklist.tsv.
 *   UDP  wg.tunnel.example:<standin.wg.port, 51820>
 *                            answers the WireGuard backend stand-in's handshake (format in
 *                            com.wireguard.android.backend.GoBackend) for a peer it knows, only
 *                            when the MAC proves the same keys and the same preshared key; its
 *                            closing message ends the peer's "through the tunnel".
 * Data files under <dataDir>/tunnel/ (exits.tsv, accounts.tsv, blocklist.tsv) are read again on
 * every request. Grants and peers live in memory; the WireGuard and McEliece key pairs are kept in
 * the state folder (system property standin.state, default target/standin-state) so a restart keeps
 * them. The web route (a WebSocket on a public address) and lockdown's pinned address cannot be
 * reached on this machine and are not served.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.SecretWithEncapsulation;
import org.bouncycastle.crypto.digests.SHA3Digest;
import org.bouncycastle.math.ec.rfc7748.X25519;
import org.bouncycastle.pqc.crypto.cmce.CMCEKEMExtractor;
import org.bouncycastle.pqc.crypto.cmce.CMCEKeyGenerationParameters;
import org.bouncycastle.pqc.crypto.cmce.CMCEKeyPairGenerator;
import org.bouncycastle.pqc.crypto.cmce.CMCEParameters;
import org.bouncycastle.pqc.crypto.cmce.CMCEPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.cmce.CMCEPublicKeyParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMGenerator;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters;

public final class TunnelEndpoints {
    /** The host names the app calls; the run's hosts file maps them to this server. */
    public static final String API_HOST = "api.tunnel.example";
    public static final String PEERS_HOST = "peers.tunnel.example";
    public static final String WG_HOST = "wg.tunnel.example";

    public static final String CHECK_PATH = "/v1/vpn/check";
    public static final String EXITS_PATH = "/v1/vpn/exits";
    public static final String GRANT_PATH = "/v1/vpn/grant";
    public static final String PEER_PATH = "/v1/vpn/peer";
    public static final String SECOND_LOCK_PATH = "/v1/vpn/second-lock";
    public static final String THREATS_PATH = "/v1/threats/today";

    /** The resolver address handed to every peer. */
    static final String PEER_DNS = "10.66.0.1";
    /** A handshake this recent makes the check say "through the tunnel". */
    static final long TUNNEL_FRESH_MILLIS = 180_000L;
    static final int MCELIECE_PUBLIC_BYTES = 524160;
    static final String MIX_LABEL = "Example tunnel preshared key v2: ML-KEM-768 + Classic McEliece 460896";
    private static final Pattern EXIT_ID = Pattern.compile("[a-z0-9-]{1,16}");
    private static final int MAX_BODY = 64 * 1024;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static volatile TunnelEndpoints running;

    private final File dataDir;
    private final int httpsPort;
    private final int wgPort;
    private final byte[] wgPrivate;
    private final byte[] wgPublic;
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();
    private final DatagramSocket udp;
    private volatile byte[] mcEliecePublic;
    private volatile CMCEPrivateKeyParameters mcEliecePrivate;

    /** A grant: the WireGuard key it was asked for, its exit, its last day and, once opened, its peer. */
    static final class Grant {
        final String id;
        final byte[] clientKey;
        final String exit;
        final LocalDate until;
        volatile String address;
        volatile byte[] psk;
        volatile long lastHandshake;
        volatile InetAddress lastFrom;

        Grant(String id, byte[] clientKey, String exit, LocalDate until) {
            this.id = id;
            this.clientKey = clientKey;
            this.exit = exit;
            this.until = until;
        }
    }

    /** One line of exits.tsv. */
    static final class Exit {
        final int index;
        final String id, name, country, state, address;
        final int slots;

        Exit(int index, String[] f) {
            this.index = index;
            this.id = f[0];
            this.name = f[1];
            this.country = f[2];
            this.state = f[3];
            this.slots = Integer.parseInt(f[4]);
            this.address = f[5];
        }
    }

    private TunnelEndpoints(File dataDir, int httpsPort) throws IOException {
        this.dataDir = new File(dataDir, "tunnel");
        this.httpsPort = httpsPort;
        File stateDir = new File(System.getProperty("standin.state", "target/standin-state"));
        byte[][] wg = loadOrMakeWireGuardKey(stateDir);
        this.wgPrivate = wg[0];
        this.wgPublic = wg[1];
        this.udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
                Integer.getInteger("standin.wg.port", 51820)));
        this.wgPort = udp.getLocalPort();
        Thread keys = new Thread(() -> loadOrMakeMcEliece(stateDir), "standin-second-lock");
        keys.setDaemon(true);
        keys.start();
        Thread responder = new Thread(this::answerHandshakes, "standin-wireguard");
        responder.setDaemon(true);
        responder.start();
    }

    /** Adds the tunnel's endpoints to the stand-in server and opens its WireGuard UDP port. */
    public static void register(HttpServer server, File dataDir) {
        TunnelEndpoints endpoints;
        try {
            endpoints = new TunnelEndpoints(dataDir, server.getAddress().getPort());
        } catch (IOException e) {
            throw new IllegalStateException("the tunnel stand-in cannot start: " + e.getMessage(), e);
        }
        running = endpoints;
        server.createContext(CHECK_PATH, exchange -> endpoints.handle(exchange, "GET", endpoints::check));
        server.createContext(EXITS_PATH, exchange -> endpoints.handle(exchange, "GET", endpoints::exits));
        server.createContext(GRANT_PATH, exchange -> endpoints.handle(exchange, "POST", endpoints::grant));
        server.createContext(PEER_PATH, exchange -> endpoints.handle(exchange, "POST DELETE", endpoints::peer));
        server.createContext(SECOND_LOCK_PATH, exchange -> endpoints.handle(exchange, "GET", endpoints::secondLock));
        server.createContext(THREATS_PATH, exchange -> endpoints.handle(exchange, "GET", endpoints::threats));
    }

    /** Closes the WireGuard UDP port of the endpoints last registered (StandInServer.stop). */
    public static void close() {
        TunnelEndpoints endpoints = running;
        running = null;
        if (endpoints != null) {
            endpoints.udp.close();
        }
    }

    /* ---- HTTP ---- */

    interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    private void handle(HttpExchange exchange, String methods, Handler handler) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if (!Arrays.asList(methods.split(" ")).contains(method)) {
                exchange.getResponseHeaders().set("Allow", methods.replace(' ', ','));
                json(exchange, 405, error(method + " is not served here"));
            } else if (!exchange.getRequestURI().getPath().equals(exchange.getHttpContext().getPath())) {
                json(exchange, 404, error("no such path"));
            } else {
                handler.handle(exchange);
            }
        } catch (RuntimeException e) {
            json(exchange, 500, error("the stand-in failed: " + e));
        } finally {
            exchange.close();
        }
    }

    private void check(HttpExchange exchange) throws IOException {
        InetAddress from = exchange.getRemoteAddress().getAddress();
        long now = System.currentTimeMillis();
        Exit through = null;
        for (Grant grant : grants.values()) {
            if (grant.psk != null && now - grant.lastHandshake <= TUNNEL_FRESH_MILLIS && from.equals(grant.lastFrom)) {
                through = exit(grant.exit);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("address", through != null ? through.address : from.getHostAddress());
        out.put("tunnel", through != null);
        json(exchange, 200, out);
    }

    private void exits(HttpExchange exchange) throws IOException {
        List<Object> list = new ArrayList<>();
        for (Exit exit : readExits()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", exit.id);
            item.put("name", exit.name);
            item.put("country", exit.country);
            item.put("state", exit.state.equals("up") && peersOn(exit.id, null) >= exit.slots ? "full" : exit.state);
            list.add(item);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("exits", list);
        json(exchange, 200, out);
    }

    private void grant(HttpExchange exchange) throws IOException {
        String token = bearer(exchange);
        if (token != null) {
            String state = readTable("accounts.tsv").get(token);
            if (state == null) {
                json(exchange, 404, error("no account has this key"));
                return;
            }
            if (!state.equals("active")) {
                json(exchange, 404, error("this account has ended"));
                return;
            }
        }
        Map<String, Object> body = body(exchange);
        if (body == null) {
            json(exchange, 400, error("a JSON object is needed"));
            return;
        }
        byte[] key = decode(body.get("key"), 32);
        if (key == null) {
            json(exchange, 400, error("\"key\" must be a WireGuard public key"));
            return;
        }
        Object daysValue = body.get("days");
        int days = daysValue instanceof Number ? ((Number) daysValue).intValue() : -1;
        if (days < 1 || days > 7 || ((Number) daysValue).doubleValue() != days) {
            json(exchange, 400, error("\"days\" must be 1 to 7"));
            return;
        }
        if (token == null) {
            days = 1;
        }
        Object wanted = body.get("exit");
        Exit exit = null;
        if (wanted == null) {
            for (Exit candidate : readExits()) {
                if (candidate.state.equals("up") && peersOn(candidate.id, null) < candidate.slots) {
                    exit = candidate;
                    break;
                }
            }
            if (exit == null) {
                json(exchange, 503, error("no exit is free"));
                return;
            }
        } else {
            exit = wanted instanceof String ? exit((String) wanted) : null;
            if (exit == null) {
                json(exchange, 400, error("no such exit"));
                return;
            }
            if (!exit.state.equals("up")) {
                json(exchange, 409, error("that exit is down"));
                return;
            }
        }
        byte[] id = new byte[18];
        RANDOM.nextBytes(id);
        Grant grant = new Grant(Base64.getUrlEncoder().withoutPadding().encodeToString(id), key, exit.id,
                today().plusDays(days - 1));
        grants.put(grant.id, grant);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("grant", grant.id);
        out.put("until", grant.until.toString());
        out.put("endpoint", WG_HOST + ":" + wgPort);
        out.put("peers", "https://" + PEERS_HOST + (httpsPort == 443 ? "" : ":" + httpsPort) + PEER_PATH);
        json(exchange, 200, out);
    }

    private void peer(HttpExchange exchange) throws IOException {
        Map<String, Object> body = body(exchange);
        Object id = body == null ? null : body.get("grant");
        Grant grant = id instanceof String ? grants.get(id) : null;
        if (grant == null || grant.until.isBefore(today())) {
            if (grant != null) {
                grants.remove(grant.id);
            }
            json(exchange, 404, error("no such grant"));
            return;
        }
        if (exchange.getRequestMethod().equals("DELETE")) {
            grants.remove(grant.id);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("released", true);
            json(exchange, 200, out);
            return;
        }
        byte[] kem = decode(body.get("kem"), 1184);
        if (kem == null) {
            json(exchange, 400, error("\"kem\" must be an ML-KEM-768 public key"));
            return;
        }
        Exit exit = exit(grant.exit);
        synchronized (this) {
            if (grant.address == null) {
                if (exit == null || !exit.state.equals("up") || peersOn(grant.exit, grant) >= exit.slots) {
                    json(exchange, 503, error("this exit is full"));
                    return;
                }
                grant.address = freeAddress(exit);
                if (grant.address == null) {
                    json(exchange, 503, error("this exit is full"));
                    return;
                }
            }
        }
        SecretWithEncapsulation first = new MLKEMGenerator(RANDOM).generateEncapsulated(
                new MLKEMPublicKeyParameters(MLKEMParameters.ml_kem_768, kem));
        byte[] secret = first.getSecret();
        byte[] ciphertext = first.getEncapsulation();
        boolean mixed = false;
        byte[] secondCiphertext = decode(body.get("kem2"), 156);
        byte[] secondFor = decode(body.get("kem2_for"), 32);
        byte[] mcPublic = mcEliecePublic;
        if (secondCiphertext != null && secondFor != null && mcPublic != null
                && MessageDigest.isEqual(secondFor, sha3(mcPublic))) {
            byte[] secondSecret = new CMCEKEMExtractor(mcEliecePrivate).extractSecret(secondCiphertext, 256);
            secret = sha3(MIX_LABEL.getBytes(StandardCharsets.US_ASCII), secret, secondSecret, ciphertext,
                    secondCiphertext, secondFor);
            mixed = true;
        }
        grant.psk = secret;
        grant.lastHandshake = 0L;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("address", grant.address + "/32");
        out.put("server_public_key", Base64.getEncoder().encodeToString(wgPublic));
        out.put("dns", PEER_DNS);
        out.put("kem_ciphertext", Base64.getEncoder().encodeToString(ciphertext));
        out.put("kem2", mixed);
        json(exchange, 200, out);
    }

    private void secondLock(HttpExchange exchange) throws IOException {
        byte[] key = mcEliecePublic;
        if (key == null) {
            json(exchange, 503, error("the second lock is still being made"));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        send(exchange, 200, key);
    }

    private void threats(HttpExchange exchange) throws IOException {
        Map<String, String> names = readTable("blocklist.tsv");
        long threats = names.values().stream()
                .filter(c -> c.equals("malware") || c.equals("phishing") || c.equals("scam")).count();
        String line = "tunnel list of " + today() + ": " + names.size() + " names refused, " + threats
                + " of them known malware, phishing and scam names\n";
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        send(exchange, 200, line.getBytes(StandardCharsets.UTF_8));
    }

    /* ---- State ---- */

    /** Peers holding an address on this exit, other than except. */
    private int peersOn(String exit, Grant except) {
        int count = 0;
        for (Grant grant : grants.values()) {
            if (grant != except && grant.address != null && grant.exit.equals(exit)) {
                count++;
            }
        }
        return count;
    }

    /** 10.66.(8 + the exit's line).n for the lowest n from 2 that no peer of this exit holds. */
    private String freeAddress(Exit exit) {
        Set<String> taken = new HashSet<>();
        for (Grant grant : grants.values()) {
            if (grant.address != null) {
                taken.add(grant.address);
            }
        }
        for (int n = 2; n < 255; n++) {
            String address = "10.66." + (8 + exit.index) + "." + n;
            if (!taken.contains(address)) {
                return address;
            }
        }
        return null;
    }

    private Exit exit(String id) {
        for (Exit exit : readExits()) {
            if (exit.id.equals(id)) {
                return exit;
            }
        }
        return null;
    }

    private List<Exit> readExits() {
        List<Exit> exits = new ArrayList<>();
        int index = 0;
        for (String[] fields : readRows("exits.tsv")) {
            if (fields.length >= 6 && EXIT_ID.matcher(fields[0]).matches()) {
                exits.add(new Exit(index++, fields));
            }
        }
        return exits;
    }

    /** The first two columns of a data file as key, value. */
    private Map<String, String> readTable(String name) {
        Map<String, String> table = new LinkedHashMap<>();
        for (String[] fields : readRows(name)) {
            if (fields.length >= 2) {
                table.put(fields[0], fields[1]);
            }
        }
        return table;
    }

    /** The tab-separated rows of a data file, without blank and '#' lines. */
    private List<String[]> readRows(String name) {
        List<String[]> rows = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    rows.add(line.trim().split("\t"));
                }
            }
        } catch (IOException missing) {
            // A missing file is an empty one.
        }
        return rows;
    }

    private static byte[][] loadOrMakeWireGuardKey(File stateDir) throws IOException {
        File file = new File(stateDir, "wireguard.key");
        byte[] privateKey = null;
        if (file.isFile()) {
            privateKey = decode(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim(), 32);
        }
        if (privateKey == null) {
            privateKey = new byte[X25519.SCALAR_SIZE];
            X25519.generatePrivateKey(RANDOM, privateKey);
            stateDir.mkdirs();
            Files.write(file.toPath(), Base64.getEncoder().encodeToString(privateKey).getBytes(StandardCharsets.US_ASCII));
        }
        byte[] publicKey = new byte[X25519.POINT_SIZE];
        X25519.generatePublicKey(privateKey, 0, publicKey, 0);
        return new byte[][]{privateKey, publicKey};
    }

    /** Loads the McEliece key pair from the state folder, or makes one (a few seconds) and keeps it there. */
    private void loadOrMakeMcEliece(File stateDir) {
        File publicFile = new File(stateDir, "second-lock.pub");
        File privateFile = new File(stateDir, "second-lock.key");
        try {
            if (publicFile.isFile() && privateFile.isFile() && publicFile.length() == MCELIECE_PUBLIC_BYTES) {
                mcEliecePrivate = new CMCEPrivateKeyParameters(CMCEParameters.mceliece460896r3,
                        Files.readAllBytes(privateFile.toPath()));
                mcEliecePublic = Files.readAllBytes(publicFile.toPath());
                return;
            }
            CMCEKeyPairGenerator generator = new CMCEKeyPairGenerator();
            generator.init(new CMCEKeyGenerationParameters(RANDOM, CMCEParameters.mceliece460896r3));
            AsymmetricCipherKeyPair pair = generator.generateKeyPair();
            CMCEPrivateKeyParameters privateKey = (CMCEPrivateKeyParameters) pair.getPrivate();
            byte[] publicKey = ((CMCEPublicKeyParameters) pair.getPublic()).getEncoded();
            stateDir.mkdirs();
            Files.write(privateFile.toPath(), privateKey.getEncoded());
            Files.write(publicFile.toPath(), publicKey);
            mcEliecePrivate = privateKey;
            mcEliecePublic = publicKey;
        } catch (IOException | RuntimeException e) {
            System.err.println("standin: the second lock could not be made: " + e);
        }
    }

    /* ---- WireGuard handshake (UDP) ---- */

    private void answerHandshakes() {
        byte[] buffer = new byte[256];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
                byte[] reply = answer(Arrays.copyOf(buffer, packet.getLength()), packet.getAddress());
                if (reply != null) {
                    udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException | GeneralSecurityException e) {
                // A closed socket ends the loop; anything else drops this datagram.
            }
        }
    }

    /**
     * The response to one initiation, or null when it is not one from a peer this server knows. A
     * closing message (type 4, the client's tunnel went down) ends the peer's fresh handshake.
     */
    private byte[] answer(byte[] in, InetAddress from) throws GeneralSecurityException {
        // Only 112-byte messages of type 1 or 4 that carry this server's public key in clear at
        // bytes 40 to 72 are taken here. In WireGuard, a handshake initiation (type 1) is 148
        // bytes and never sends the responder's static key. Type 4 is WireGuard's transport-data
        // message, not a closing message.
        if (in.length != 112 || (in[0] != 1 && in[0] != 4) || in[1] != 0 || in[2] != 0 || in[3] != 0
                || !Arrays.equals(Arrays.copyOfRange(in, 40, 72), wgPublic)) {
            return null;
        }
        byte[] clientKey = Arrays.copyOfRange(in, 8, 40);
        for (Grant grant : grants.values()) {
            byte[] psk = grant.psk;
            if (psk == null || !Arrays.equals(grant.clientKey, clientKey) || grant.until.isBefore(today())) {
                continue;
            }
            byte[] shared = new byte[32];
            if (!X25519.calculateAgreement(wgPrivate, 0, clientKey, 0, shared, 0)) {
                return null;
            }
            // The MAC key is SHA-256 over a fixed label, the X25519 shared secret and the
            // preshared key. The MAC is then HMAC-SHA256 over the first 80 bytes. WireGuard
            // instead derives its keys through the Noise IK chain with BLAKE2s and HKDF, and mixes
            // the preshared key in only while making the response.
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update("stand-in wireguard probe v1".getBytes(StandardCharsets.US_ASCII));
            sha.update(shared);
            sha.update(psk);
            byte[] macKey = sha.digest();
            byte[] mac = Arrays.copyOfRange(in, 80, 112);
            if (!MessageDigest.isEqual(hmac(macKey, Arrays.copyOf(in, 80)), mac)) {
                continue;
            }
            if (in[0] == 4) {
                // The client closed its tunnel: its traffic no longer comes through this peer.
                grant.lastHandshake = 0L;
                return null;
            }
            grant.lastHandshake = System.currentTimeMillis();
            grant.lastFrom = from;
            // The reply is 40 bytes: type 2, the initiator's bytes 4 to 8 echoed, and an HMAC over
            // those 8 bytes plus the initiation's MAC. A WireGuard handshake response is 92 bytes:
            // its own sender index, the receiver index, an ephemeral key, an encrypted empty
            // payload and two MACs.
            ByteBuffer out = ByteBuffer.allocate(40);
            out.put(new byte[]{2, 0, 0, 0}).put(in, 4, 4);
            byte[] head = Arrays.copyOf(out.array(), 8);
            byte[] signed = Arrays.copyOf(head, 8 + mac.length);
            System.arraycopy(mac, 0, signed, 8, mac.length);
            out.put(hmac(macKey, signed));
            return out.array();
        }
        return null;
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /* ---- Helpers ---- */

    private static LocalDate today() {
        return LocalDate.now(ZoneOffset.UTC);
    }

    private static byte[] sha3(byte[]... parts) {
        SHA3Digest digest = new SHA3Digest(256);
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    /** Standard Base64 text of exactly length bytes, or null. */
    private static byte[] decode(Object text, int length) {
        if (!(text instanceof String)) {
            return null;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode((String) text);
            return bytes.length == length ? bytes : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String token = header.substring(7).trim();
        return token.isEmpty() ? null : token;
    }

    /** The request's JSON object, or null when the body is not one (or too large). */
    private static Map<String, Object> body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            if (buf.size() + n > MAX_BODY) {
                return null;
            }
            buf.write(chunk, 0, n);
        }
        try {
            Object value = new Json(new String(buf.toByteArray(), StandardCharsets.UTF_8)).document();
            @SuppressWarnings("unchecked")
            Map<String, Object> object = value instanceof Map ? (Map<String, Object>) value : null;
            return object;
        } catch (IllegalArgumentException notJson) {
            return null;
        }
    }

    private static Map<String, Object> error(String text) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("error", text);
        return out;
    }

    private static void json(HttpExchange exchange, int status, Object value) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head || bytes.length == 0 ? -1 : bytes.length);
        if (!head && bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** A small JSON reader and writer: objects, arrays, strings, numbers, true, false, null. */
    static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object document() {
            Object value = value();
            skip();
            if (at != text.length()) {
                throw new IllegalArgumentException("text after the JSON value");
            }
            return value;
        }

        private void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        private char next() {
            if (at >= text.length()) {
                throw new IllegalArgumentException("the JSON text ends early");
            }
            return text.charAt(at++);
        }

        private void expect(char c) {
            skip();
            if (next() != c) {
                throw new IllegalArgumentException("'" + c + "' expected at " + (at - 1));
            }
        }

        private Object value() {
            skip();
            char c = next();
            switch (c) {
                case '{': {
                    Map<String, Object> object = new LinkedHashMap<>();
                    skip();
                    if (text.startsWith("}", at)) {
                        at++;
                        return object;
                    }
                    do {
                        skip();
                        if (next() != '"') {
                            throw new IllegalArgumentException("a name expected at " + (at - 1));
                        }
                        String name = string();
                        expect(':');
                        object.put(name, value());
                        skip();
                        c = next();
                    } while (c == ',');
                    if (c != '}') {
                        throw new IllegalArgumentException("'}' expected at " + (at - 1));
                    }
                    return object;
                }
                case '[': {
                    List<Object> array = new ArrayList<>();
                    skip();
                    if (text.startsWith("]", at)) {
                        at++;
                        return array;
                    }
                    do {
                        array.add(value());
                        skip();
                        c = next();
                    } while (c == ',');
                    if (c != ']') {
                        throw new IllegalArgumentException("']' expected at " + (at - 1));
                    }
                    return array;
                }
                case '"':
                    return string();
                default:
                    at--;
                    for (String literal : new String[]{"true", "false", "null"}) {
                        if (text.startsWith(literal, at)) {
                            at += literal.length();
                            return literal.equals("null") ? null : Boolean.valueOf(literal);
                        }
                    }
                    int start = at;
                    while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
                        at++;
                    }
                    try {
                        return Double.valueOf(text.substring(start, at));
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("a value expected at " + start);
                    }
            }
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            for (char c; (c = next()) != '"'; ) {
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = next();
                switch (e) {
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        if (at + 4 > text.length()) {
                            throw new IllegalArgumentException("a short \\u escape");
                        }
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        at += 4;
                        break;
                    default: out.append(e);
                }
            }
            return out.toString();
        }

        static String write(Object value) {
            if (value == null) {
                return "null";
            }
            if (value instanceof Boolean || value instanceof Number) {
                return value.toString();
            }
            if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (out.length() > 1) out.append(',');
                    out.append(write(String.valueOf(entry.getKey()))).append(':').append(write(entry.getValue()));
                }
                return out.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : (List<?>) value) {
                    if (out.length() > 1) out.append(',');
                    out.append(write(item));
                }
                return out.append(']').toString();
            }
            StringBuilder out = new StringBuilder("\"");
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                else out.append(c);
            }
            return out.append('"').toString();
        }
    }
}
