/*
 * Stand-in for the servers the private browser and its blocker call:
 *   https://api.vpnapp.example/v1/shield/list/<name>   filter lists (ShieldListsTask.kt, daily)
 *   https://api.shieldapp.example/v1/shield/rules      YouTube rules (TaskRunnable.kt kind 11, every 6 h)
 *   https://api.app.example/v1/malum/flags             site-check flags (ShieldTask.kt kind 0, daily)
 *   https://api.vpn-service.example/v1/signals/site?host=HOST
 *                                                      a site's record on the privacy signal
 *                                                      (AppUtils.fetchSiteInfo)
 * The real servers' contents are not known. This one serves small real files kept under
 * <dataDir>/shield/, read again on every request:
 *   lists/<name>.txt  filter lists in Adblock Plus syntax, sent as they are (404 for an unknown name)
 *   youtube.rules     "<directive> <value>" lines, sent as they are
 *   flags.tsv         host, says, saysRead, saw, sawDay per line (and one "limits" line), sent as
 *                     {"limits": "...", "sites": {"host": [{"says", "saysRead", "saw", "sawDay"}]}}
 *   sites.tsv         host, says, sentence, lastRead, seen per line; a request gets the record of the
 *                     host or of its nearest listed parent domain ("www." ignored) as
 *                     {"host", "onRecord": true, "says", "sentence", "lastRead", "seen"}, or
 *                     {"host", "onRecord": false, ...empty texts} when none is listed.
 * Only GET (and HEAD) is answered; anything else gets 405. Nothing is stored.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class ShieldEndpoints {
    /** The host names the app calls for these paths; the run's hosts file maps them to this server. */
    public static final String LISTS_HOST = "api.vpnapp.example";
    public static final String RULES_HOST = "api.shieldapp.example";
    public static final String FLAGS_HOST = "api.app.example";
    public static final String SITES_HOST = "api.vpn-service.example";

    public static final String LIST_PATH = "/v1/shield/list/";
    public static final String RULES_PATH = "/v1/shield/rules";
    public static final String FLAGS_PATH = "/v1/malum/flags";
    public static final String SITE_PATH = "/v1/signals/site";

    /** A list name: what ShieldLoader.LISTS holds, and nothing that could leave the lists folder. */
    private static final Pattern LIST_NAME = Pattern.compile("[a-z0-9][a-z0-9-]{0,39}");
    /** A host name as the app sends it. */
    private static final Pattern HOST = Pattern.compile("[a-z0-9_-]+(\\.[a-z0-9_-]+)+");

    private ShieldEndpoints() {
    }

    /** Adds the browser's endpoints to the stand-in server, serving the files under dataDir/shield. */
    public static void register(HttpServer server, File dataDir) {
        File root = new File(dataDir, "shield");
        server.createContext(LIST_PATH, exchange -> handle(exchange, () -> list(exchange, root)));
        server.createContext(RULES_PATH, exchange -> handle(exchange, () -> rules(exchange, root)));
        server.createContext(FLAGS_PATH, exchange -> handle(exchange, () -> flags(exchange, root)));
        server.createContext(SITE_PATH, exchange -> handle(exchange, () -> site(exchange, root)));
    }

    private interface Action {
        void run() throws IOException;
    }

    private static void handle(HttpExchange exchange, Action action) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                send(exchange, 405, "text/plain", "GET only\n");
                return;
            }
            action.run();
        } finally {
            exchange.close();
        }
    }

    /** GET /v1/shield/list/<name>: the list file, as it is. */
    static void list(HttpExchange exchange, File root) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(LIST_PATH.length());
        File file = new File(new File(root, "lists"), name + ".txt");
        if (!LIST_NAME.matcher(name).matches() || !file.isFile()) {
            send(exchange, 404, "text/plain", "no such list\n");
            return;
        }
        send(exchange, 200, "text/plain", Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    /** GET /v1/shield/rules: the YouTube rules file, as it is. */
    static void rules(HttpExchange exchange, File root) throws IOException {
        File file = new File(root, "youtube.rules");
        if (!exchange.getRequestURI().getPath().equals(RULES_PATH) || !file.isFile()) {
            send(exchange, 404, "text/plain", "no rules\n");
            return;
        }
        send(exchange, 200, "text/plain", Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    /** GET /v1/malum/flags: flags.tsv as the flag list JSON. */
    static void flags(HttpExchange exchange, File root) throws IOException {
        if (!exchange.getRequestURI().getPath().equals(FLAGS_PATH)) {
            send(exchange, 404, "application/json", "{\"error\":\"not found\"}");
            return;
        }
        send(exchange, 200, "application/json", flagsJson(readLines(new File(root, "flags.tsv"))));
    }

    /** The flag list JSON of flags.tsv's lines; lines that are not five columns are skipped. */
    static String flagsJson(List<String> lines) {
        String limits = "";
        Map<String, List<String[]>> sites = new LinkedHashMap<>();
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] cells = line.split("\t", -1);
            if (cells.length == 2 && cells[0].equals("limits")) {
                limits = cells[1].trim();
                continue;
            }
            if (cells.length != 5) continue;
            String host = hostKey(cells[0]);
            if (!HOST.matcher(host).matches()) continue;
            sites.computeIfAbsent(host, h -> new ArrayList<>()).add(cells);
        }
        StringBuilder json = new StringBuilder("{\"limits\":").append(quote(limits))
                .append(",\"sites\":{");
        boolean firstSite = true;
        for (Map.Entry<String, List<String[]>> site : sites.entrySet()) {
            if (!firstSite) json.append(',');
            firstSite = false;
            json.append(quote(site.getKey())).append(":[");
            boolean firstFlag = true;
            for (String[] cells : site.getValue()) {
                if (!firstFlag) json.append(',');
                firstFlag = false;
                json.append("{\"says\":").append(quote(cells[1].trim()))
                        .append(",\"saysRead\":").append(quote(cells[2].trim()))
                        .append(",\"saw\":").append(quote(cells[3].trim()))
                        .append(",\"sawDay\":").append(quote(cells[4].trim())).append('}');
            }
            json.append(']');
        }
        return json.append("}}").toString();
    }

    /** GET /v1/signals/site?host=HOST: the site's record from sites.tsv. */
    static void site(HttpExchange exchange, File root) throws IOException {
        if (!exchange.getRequestURI().getPath().equals(SITE_PATH)) {
            send(exchange, 404, "application/json", "{\"error\":\"not found\"}");
            return;
        }
        String host = queryValue(exchange.getRequestURI().getRawQuery(), "host");
        host = host == null ? null : hostKey(host);
        if (host == null || !HOST.matcher(host).matches()) {
            send(exchange, 400, "application/json", "{\"error\":\"a host is needed\"}");
            return;
        }
        send(exchange, 200, "application/json", siteJson(host, readLines(new File(root, "sites.tsv"))));
    }

    /** The record of host, or of its nearest listed parent domain, from sites.tsv's lines. */
    static String siteJson(String host, List<String> lines) {
        Map<String, String[]> records = new LinkedHashMap<>();
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] cells = line.split("\t", -1);
            if (cells.length == 5) records.putIfAbsent(hostKey(cells[0]), cells);
        }
        String name = host;
        while (true) {
            String[] cells = records.get(name);
            if (cells != null) {
                return "{\"host\":" + quote(name) + ",\"onRecord\":true,\"says\":"
                        + quote(cells[1].trim()) + ",\"sentence\":"
                        + quote(cells[2].trim()) + ",\"lastRead\":"
                        + quote(cells[3].trim()) + ",\"seen\":"
                        + quote(cells[4].trim()) + "}";
            }
            int dot = name.indexOf('.');
            if (dot < 0 || name.indexOf('.', dot + 1) < 0) break;
            name = name.substring(dot + 1);
        }
        return "{\"host\":" + quote(host)
                + ",\"onRecord\":false,\"says\":\"\",\"sentence\":\"\",\"lastRead\":\"\",\"seen\":\"\"}";
    }

    /** Lower case, no trailing dot, no leading "www.". */
    static String hostKey(String host) {
        String key = host.trim().toLowerCase(Locale.ROOT);
        while (key.endsWith(".")) key = key.substring(0, key.length() - 1);
        return key.startsWith("www.") ? key.substring(4) : key;
    }

    private static String queryValue(String rawQuery, String key) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (name.equals(key)) return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static List<String> readLines(File file) throws IOException {
        return file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : List.of();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** A JSON string literal. */
    static String quote(String s) {
        StringBuilder b = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '<' || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        return b.append('"').toString();
    }
}
