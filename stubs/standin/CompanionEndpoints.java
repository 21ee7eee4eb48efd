/*
 * Stand-in for the voice companion's chat server, https://api.app.example/v1/chat
 * (adblock/ChatTask.kt). The real server's answers are not known; this one answers plainly
 * from what it is sent, in the same format:
 *   request:  POST, content-type application/json, {"said": "<question>", "history": []}
 *   response: 200, {"reply": "<answer>"}
 * A request that is not a POST gets 405, and a body without a "said" string gets 400 (the app
 * then says it cannot reach its server). Nothing is stored.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class CompanionEndpoints {
    /** The host name the app calls; the run's hosts file maps it to this server. */
    public static final String HOST = "api.app.example";
    public static final String CHAT_PATH = "/v1/chat";
    /** Larger bodies are refused: the app sends one cleaned line of at most 4000 characters. */
    private static final int MAX_BODY = 64 * 1024;

    private CompanionEndpoints() {
    }

    /** Adds the chat endpoint to the stand-in server; dataDir is not needed, as nothing is kept. */
    public static void register(HttpServer server, File dataDir) {
        server.createContext(CHAT_PATH, CompanionEndpoints::chat);
    }

    static void chat(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "POST");
                send(exchange, 405, "{\"error\":\"POST only\"}");
                return;
            }
            String body = readBody(exchange.getRequestBody());
            String said = body == null ? null : stringField(body, "said");
            if (said == null) {
                send(exchange, 400, "{\"error\":\"a JSON body with a \\\"said\\\" string is needed\"}");
                return;
            }
            send(exchange, 200, "{\"reply\":" + ShieldEndpoints.quote(answer(said)) + "}");
        } finally {
            exchange.close();
        }
    }

    /** A plain answer built from the question itself. */
    static String answer(String said) {
        String question = said.trim().replaceAll("\\s+", " ");
        if (question.isEmpty()) return "I heard nothing to answer.";
        if (question.length() > 200) question = question.substring(0, 200) + "…";
        question = question.replaceAll("[?.!]+$", "");
        return "You asked: " + question + ". I am only a stand-in and have no answer for that.";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The body as UTF-8, or null when it is larger than MAX_BODY. */
    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            if (buf.size() + n > MAX_BODY) return null;
            buf.write(chunk, 0, n);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    /**
     * The string value of a top-level key in a JSON object, or null when the text is not an
     * object, the key is absent, or its value is not a string. A small reader, enough for the
     * companion's request (the server runs without org.json).
     */
    static String stringField(String json, String key) {
        JsonReader r = new JsonReader(json);
        try {
            r.space();
            r.expect('{');
            r.space();
            if (r.peek() == '}') return null;
            while (true) {
                r.space();
                String name = r.string();
                r.space();
                r.expect(':');
                r.space();
                if (name.equals(key)) return r.peek() == '"' ? r.string() : null;
                r.skipValue();
                r.space();
                char c = r.next();
                if (c == '}') return null;
                if (c != ',') throw new IllegalArgumentException("expected , or }");
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    private static final class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        char peek() {
            return s.charAt(i);
        }

        char next() {
            return s.charAt(i++);
        }

        void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        void expect(char c) {
            if (next() != c) throw new IllegalArgumentException("expected " + c);
        }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = next();
                switch (e) {
                    case '"': case '\\': case '/': b.append(e); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u':
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: throw new IllegalArgumentException("bad escape");
                }
            }
        }

        /** Skips one value of any kind. */
        void skipValue() {
            char c = peek();
            if (c == '"') {
                string();
            } else if (c == '{' || c == '[') {
                int depth = 0;
                do {
                    char d = peek();
                    if (d == '"') {
                        string();
                        continue;
                    }
                    i++;
                    if (d == '{' || d == '[') depth++;
                    else if (d == '}' || d == ']') depth--;
                } while (depth > 0);
            } else {
                while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            }
        }
    }
}
