/*
 * Stand-in for the servers the main screen and its More menu call:
 *   https://api.vpn-service.example/v1/signals/record   totals of the privacy-signal site records
 *                                  (the heartbeat, ActivityTask.kt): {"sites", "counts": {"honours",
 *                                  "declines"}, "lastRead"}, counted from shield/sites.tsv.
 *   https://api.vpn-service.example/v1/davinci/live     the learning model's live run (the heartbeat):
 *                                  {"gpuRun": {"state", "secondsSinceUpdate", "updates",
 *                                  "millionCharsRead", "writes"}}. The run starts with this server
 *                                  and takes one step every 30 s; "writes" is the next line of
 *                                  main/davinci.txt.
 *   https://api.vpn-service.example/v1/malum/places     {"places": [{"code", "name"}]} from main/places.tsv.
 *   https://api.vpn-service.example/v1/malum/report?site=HOST&place=CODE
 *                                  the site check of HOST (or its nearest listed parent domain, "www."
 *                                  ignored) under the law of CODE, from main/malum.tsv: {"sentence",
 *                                  "checks": [{"maxim", "meaning", "level", "right", "evidence"}],
 *                                  "host", "placeName", "day", "watching": {"names"}}; 404 when not
 *                                  checked there, 400 without a site or place.
 *   https://service.example/speed/ok.txt, /speed/2mb.bin and https://api.service.example/v1/health,
 *   /download/android             the speed test's small and large downloads (ActivityAction): a
 *                                  short text, and 2 MiB of random bytes made for each request.
 * The real servers' contents are not known; the files under <dataDir> are read on every request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MainEndpoints {
    public static final String RECORD_PATH = "/v1/signals/record";
    public static final String LIVE_PATH = "/v1/davinci/live";
    public static final String PLACES_PATH = "/v1/malum/places";
    public static final String REPORT_PATH = "/v1/malum/report";
    /** The live run takes one step this often. */
    static final long STEP_MILLIS = 30_000L;
    static final int LARGE_BYTES = 2 << 20;

    private static final long STARTED = System.currentTimeMillis();
    private static final SecureRandom RANDOM = new SecureRandom();

    private MainEndpoints() {
    }

    public static void register(HttpServer server, File dataDir) {
        server.createContext(RECORD_PATH, exchange -> serve(exchange, () -> record(exchange, dataDir)));
        server.createContext(LIVE_PATH, exchange -> serve(exchange, () -> live(exchange, dataDir)));
        server.createContext(PLACES_PATH, exchange -> serve(exchange, () -> places(exchange, dataDir)));
        server.createContext(REPORT_PATH, exchange -> serve(exchange, () -> report(exchange, dataDir)));
        server.createContext("/speed/ok.txt", exchange -> serve(exchange, () -> small(exchange)));
        server.createContext("/v1/health", exchange -> serve(exchange, () -> small(exchange)));
        server.createContext("/speed/2mb.bin", exchange -> serve(exchange, () -> large(exchange)));
        server.createContext("/download/android", exchange -> serve(exchange, () -> large(exchange)));
    }

    private interface Action {
        void run() throws IOException;
    }

    private static void serve(HttpExchange exchange, Action action) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "application/json", "{\"error\":\"GET only\"}".getBytes(StandardCharsets.UTF_8));
            } else if (!exchange.getRequestURI().getPath().equals(exchange.getHttpContext().getPath())) {
                send(exchange, 404, "application/json", "{\"error\":\"no such path\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                action.run();
            }
        } finally {
            exchange.close();
        }
    }

    static void record(HttpExchange exchange, File dataDir) throws IOException {
        int sites = 0, honours = 0, declines = 0;
        String lastRead = "";
        for (String[] cells : rows(new File(dataDir, "shield/sites.tsv"), 5)) {
            sites++;
            if (cells[1].trim().equals("honours")) honours++;
            if (cells[1].trim().equals("declines")) declines++;
            if (cells[3].trim().compareTo(lastRead) > 0) lastRead = cells[3].trim();
        }
        json(exchange, 200, "{\"sites\":" + sites + ",\"counts\":{\"honours\":" + honours + ",\"declines\":"
                + declines + "},\"lastRead\":" + ShieldEndpoints.quote(lastRead) + "}");
    }

    static void live(HttpExchange exchange, File dataDir) throws IOException {
        long elapsed = System.currentTimeMillis() - STARTED;
        long steps = 1 + elapsed / STEP_MILLIS;
        List<String> lines = new ArrayList<>();
        File writes = new File(dataDir, "main/davinci.txt");
        if (writes.isFile()) {
            for (String line : Files.readAllLines(writes.toPath(), StandardCharsets.UTF_8)) {
                if (!line.isBlank() && !line.startsWith("#")) lines.add(line.trim());
            }
        }
        String wrote = lines.isEmpty() ? "" : lines.get((int) (steps % lines.size()));
        json(exchange, 200, "{\"gpuRun\":{\"state\":\"training\",\"secondsSinceUpdate\":" + (elapsed % STEP_MILLIS) / 1000
                + ",\"updates\":" + steps + ",\"millionCharsRead\":" + steps * 4 + ",\"writes\":"
                + ShieldEndpoints.quote(wrote) + "}}");
    }

    static void places(HttpExchange exchange, File dataDir) throws IOException {
        StringBuilder out = new StringBuilder("{\"places\":[");
        for (String[] cells : rows(new File(dataDir, "main/places.tsv"), 2)) {
            if (out.charAt(out.length() - 1) != '[') out.append(',');
            out.append("{\"code\":").append(ShieldEndpoints.quote(cells[0].trim())).append(",\"name\":")
                    .append(ShieldEndpoints.quote(cells[1].trim())).append('}');
        }
        json(exchange, 200, out.append("]}").toString());
    }

    static void report(HttpExchange exchange, File dataDir) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String site = value(query, "site");
        String place = value(query, "place");
        if (site == null || site.isEmpty() || place == null || place.isEmpty()) {
            json(exchange, 400, "{\"error\":\"a site and a place are needed\"}");
            return;
        }
        List<String[]> rows = rows(new File(dataDir, "main/malum.tsv"), 10);
        String placeName = place;
        for (String[] cells : rows(new File(dataDir, "main/places.tsv"), 2)) {
            if (cells[0].trim().equals(place)) placeName = cells[1].trim();
        }
        // The host's own checks, else those of its nearest listed parent domain.
        String name = ShieldEndpoints.hostKey(site);
        while (true) {
            List<String[]> checks = new ArrayList<>();
            for (String[] cells : rows) {
                if (ShieldEndpoints.hostKey(cells[0]).equals(name) && cells[1].trim().equals(place)) checks.add(cells);
            }
            if (!checks.isEmpty()) {
                json(exchange, 200, reportJson(name, placeName, checks));
                return;
            }
            int dot = name.indexOf('.');
            if (dot < 0 || name.indexOf('.', dot + 1) < 0) break;
            name = name.substring(dot + 1);
        }
        json(exchange, 404, "{\"error\":\"this site has not been checked there\"}");
    }

    static String reportJson(String host, String placeName, List<String[]> checks) {
        String[] first = checks.get(0);
        StringBuilder out = new StringBuilder("{\"sentence\":").append(ShieldEndpoints.quote(first[3].trim()))
                .append(",\"checks\":[");
        List<String> watching = new ArrayList<>();
        for (String[] cells : checks) {
            if (out.charAt(out.length() - 1) != '[') out.append(',');
            out.append("{\"maxim\":").append(ShieldEndpoints.quote(cells[4].trim()))
                    .append(",\"meaning\":").append(ShieldEndpoints.quote(cells[5].trim()))
                    .append(",\"level\":").append(ShieldEndpoints.quote(cells[6].trim().toLowerCase(Locale.ROOT)))
                    .append(",\"right\":").append(ShieldEndpoints.quote(cells[7].trim()))
                    .append(",\"evidence\":").append(ShieldEndpoints.quote(cells[8].trim())).append('}');
            for (String who : cells[9].split(",")) {
                if (!who.isBlank() && !watching.contains(who.trim())) watching.add(who.trim());
            }
        }
        out.append("],\"host\":").append(ShieldEndpoints.quote(host))
                .append(",\"placeName\":").append(ShieldEndpoints.quote(placeName))
                .append(",\"day\":").append(ShieldEndpoints.quote(first[2].trim()))
                .append(",\"watching\":{\"names\":[");
        for (int i = 0; i < watching.size(); i++) {
            out.append(i == 0 ? "" : ",").append(ShieldEndpoints.quote(watching.get(i)));
        }
        return out.append("]}}").toString();
    }

    static void small(HttpExchange exchange) throws IOException {
        send(exchange, 200, "text/plain", "ok\n".getBytes(StandardCharsets.UTF_8));
    }

    static void large(HttpExchange exchange) throws IOException {
        byte[] bytes = new byte[LARGE_BYTES];
        RANDOM.nextBytes(bytes);
        send(exchange, 200, "application/octet-stream", bytes);
    }

    /** The rows of a tab-separated file with at least the given number of columns, comments left out. */
    private static List<String[]> rows(File file, int columns) throws IOException {
        List<String[]> out = new ArrayList<>();
        if (!file.isFile()) return out;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] cells = line.split("\t", -1);
            if (cells.length >= columns) out.add(cells);
        }
        return out;
    }

    private static String value(String rawQuery, String key) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = java.net.URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (name.equals(key)) return eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
