/*
 * Stand-in for every server the app talks to (all under .example): one HTTPS server on 127.0.0.1
 * that each area's endpoints are added to (TunnelEndpoints, ShieldEndpoints, CompanionEndpoints,
 * MainEndpoints), told apart by path. Runs and tests reach it through settings only: the JVM hosts file
 * stubs/hosts (-Djdk.net.hosts.file) maps the code's host names to 127.0.0.1, and a trust store
 * holding the certificate of target/tls/server.p12 makes its TLS trusted.
 *
 * System properties: standin.port (default 443), standin.keystore (PKCS12, password "changeit",
 * default target/tls/server.p12, holding a key and certificate for the names in stubs/hosts),
 * standin.data (the data files, default stubs/data), standin.state (what the server keeps between
 * runs, default target/standin-state), standin.wg.port (the WireGuard stand-in's UDP port, 51820).
 *
 * From one command (after compiling stubs/standin with bcprov on the class path):
 *   java -cp <classes>:bcprov-jdk18on-1.81.1.jar -Dstandin.port=8443 standin.StandInServer
 */
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    private final ExecutorService pool;

    private StandInServer(HttpsServer server, ExecutorService pool) {
        this.server = server;
        this.pool = pool;
    }

    /** Starts the server with the settings above; it serves until stop(). */
    public static StandInServer start() throws Exception {
        int port = Integer.getInteger("standin.port", 443);
        File keystore = new File(System.getProperty("standin.keystore", "target/tls/server.p12"));
        File data = new File(System.getProperty("standin.data", "stubs/data"));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD);
        }
        // PKIX picks the certificate whose names match the host the client asks for (SNI).
        KeyManagerFactory managers = KeyManagerFactory.getInstance("PKIX");
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        // Builds the JDK's TLS tables now: under Robolectric, Conscrypt is installed as the first
        // provider later, and their first use would then ask it for curves it does not have.
        tls.createSSLEngine();

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "standin-http");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(pool);
        TunnelEndpoints.register(server, data);
        ShieldEndpoints.register(server, data);
        CompanionEndpoints.register(server, data);
        MainEndpoints.register(server, data);
        server.start();
        return new StandInServer(server, pool);
    }

    /** The port the server listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        TunnelEndpoints.close();
        pool.shutdownNow();
        try {
            pool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("stand-in server on https://127.0.0.1:" + server.port() + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
