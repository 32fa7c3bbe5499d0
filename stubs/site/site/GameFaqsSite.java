// The gamefaqs.gamespot.com replacement (stubs/site): a small HTTPS server on this machine that
// answers as that site for the app. Every page is rendered by Pages from the in-memory State.
// Run: java -cp target/site-classes site.GameFaqsSite <site-data.txt> <keystore.p12> <password> [port]
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameFaqsSite {
    public static final String HOST = "https://gamefaqs.gamespot.com";
    static final String COOKIE_TAIL = "; Path=/; Expires=Fri, 01 Jan 2100 00:00:00 GMT";

    /** One request as the handlers see it. */
    public static class Request {
        public String method, path, host;
        public final Map<String, String> query = new HashMap<>(), form = new HashMap<>(), cookies = new HashMap<>();
        public State.User user;

        public String param(String name) {
            String v = form.get(name);
            return v != null ? v : query.get(name);
        }
    }

    /** The answer: a body, or a redirect, plus the cookies to set. */
    public static class Response {
        public int status = 200;
        public String body = "", location, type = "text/html; charset=UTF-8";
        public final List<String> cookies = new ArrayList<>();

        public static Response html(String body) {
            Response r = new Response();
            r.body = body;
            return r;
        }

        public static Response json(String body) {
            Response r = html(body);
            r.type = "application/json";
            return r;
        }

        public static Response redirect(String location) {
            Response r = new Response();
            r.status = 302;
            r.location = location;
            return r;
        }
    }

    private final Path dataFile;
    private final SecureRandom random = new SecureRandom();
    private State state;
    private final Map<String, String> sessions = new HashMap<>();
    /** The form key that logged-out pages carry. */
    final String offlineKey = "off" + token();

    public GameFaqsSite(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        reset();
    }

    synchronized void reset() throws IOException {
        state = State.load(dataFile);
        sessions.clear();
    }

    String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        GameFaqsSite site = new GameFaqsSite(Path.of(args[0]));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, args[2].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, args[2].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", site::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("gamefaqs.gamespot.com replacement listening on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = parse(exchange);
            synchronized (this) {
                // Reloads State from the data file and ends every in-memory session, a path only
                // this server has, so tests can put the data back as it started.
                if (request.path.equals("/_test/reset")) {
                    reset();
                    response = Response.html("reset");
                } else {
                    request.user = state.users.get(sessions.get(request.cookies.get("gf_auth")));
                    response = new Routes(this, state).route(request);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.html("<html><body><h1>500 Error</h1></body></html>");
            response.status = 500;
        }
        for (String cookie : response.cookies) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie + COOKIE_TAIL);
        }
        if (response.location != null) {
            exchange.getResponseHeaders().add("Location", response.location);
        }
        exchange.getResponseHeaders().add("Content-Type", response.type);
        byte[] body = response.body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    synchronized String login(State.User user) {
        String token = token();
        sessions.put(token, user.name);
        return token;
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request r = new Request();
        r.method = exchange.getRequestMethod();
        r.path = exchange.getRequestURI().getRawPath();
        r.host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
        decodeInto(exchange.getRequestURI().getRawQuery(), r.query);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        decodeInto(body.toString(StandardCharsets.UTF_8), r.form);
        String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookieHeader != null) {
            for (String pair : cookieHeader.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2) {
                    r.cookies.put(kv[0], kv[1]);
                }
            }
        }
        return r;
    }

    private static void decodeInto(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }
}
