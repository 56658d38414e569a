/*
 * The replacement server: a small working stand-in for the site the app talks to, in memory and
 * seeded from stubs/data at start. It answers HTTPS on port 443 of -Dstub.ip (127.0.0.1 by default)
 * under every host name the app uses (the run's hosts file points them here), with the run-time
 * certificate in -Dstub.keystore. POST /native.php takes the app's JSON ops; op "screen" is routed by
 * the route's p= value to the areas. Every other path goes to the areas' http handlers.
 */
package eu.belravia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;

public final class StubServer {
    /** One part of the site. Each method answers null (or false) for what it does not serve. */
    public interface Area {
        /** An op other than "screen". */
        default JSONObject op(Call call) throws Exception { return null; }

        /** A screen route (GET or form POST), by call.page(). */
        default JSONObject screen(Call call) throws Exception { return null; }

        /** Any other request, on any host. */
        default boolean http(HttpExchange exchange) throws Exception { return false; }
    }

    /** Thrown by handlers to answer with an error status and a message for the user. */
    public static final class Failure extends Exception {
        final int status;
        final JSONObject extra = new JSONObject();

        public Failure(int status, String message) {
            super(message);
            this.status = status;
        }

        /** Adds a field to the error reply, such as fieldErrors. */
        public Failure with(String name, Object value) {
            try {
                extra.put(name, value);
            } catch (org.json.JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }
    }

    /** The areas, made anew (from their seed files) at every start and reset. */
    static final List<Supplier<Area>> AREAS = List.of(
            Accounts::new,
            // Shared serves cdn.example's avatars under /uploads/, so it comes before the catalog's media.
            Shared::new,
            Dating::new, Shop::new, Housing::new, Groups::new, Jobs::new, Photos::new,
            Mail::new,
            Social::new,
            Notices::new,
            // Home answers the drawer's sections that no area above serves, so it stays last.
            Home::new);
    private static final String STOP_KEY = "eu.belravia.stub.stop";
    private static volatile List<Area> areas = List.of();
    private static HttpsServer server;
    private static ExecutorService executor;

    private StubServer() {}

    /** Starts the server (stopping one that another class loader of this JVM started) with fresh data. */
    public static synchronized void start() throws Exception {
        reset();
        if (server != null) return;
        Object previous = System.getProperties().get(STOP_KEY);
        if (previous instanceof Runnable) ((Runnable) previous).run();
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(
                new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newFixedThreadPool(8);
        https.setExecutor(executor);
        https.createContext("/", StubServer::handle);
        https.start();
        server = https;
        Runnable stop = StubServer::stop;
        System.getProperties().put(STOP_KEY, stop);
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        System.getProperties().remove(STOP_KEY);
    }

    /** Drops all state and seeds every area again. */
    public static synchronized void reset() {
        List<Area> fresh = new ArrayList<>();
        for (Supplier<Area> area : AREAS) fresh.add(area.get());
        areas = fresh;
    }

    /** The running area of the given class. */
    public static <T extends Area> T area(Class<T> type) {
        for (Area area : areas) if (type.isInstance(area)) return type.cast(area);
        throw new IllegalStateException("No area " + type.getSimpleName());
    }

    public static Accounts accounts() {
        return area(Accounts.class);
    }

    /** The seed file stubs/data/NAME.json, as text. */
    public static String seed(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubdata/" + name + ".json")) {
            if (in == null) throw new IllegalStateException("Missing seed " + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A file shipped beside the seeds in stubs/data, as bytes (media, GIFs …). */
    public static byte[] file(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubdata/" + name)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if ("/native.php".equals(exchange.getRequestURI().getPath())
                    && "POST".equals(exchange.getRequestMethod())) {
                Call call;
                try {
                    call = Call.read(exchange);
                } catch (Failure failure) {
                    send(exchange, failure.status, "application/json; charset=utf-8", new JSONObject()
                            .put("ok", false).put("error", failure.getMessage()).toString()
                            .getBytes(StandardCharsets.UTF_8));
                    return;
                }
                try {
                    call.respond(dispatch(call));
                } catch (Failure failure) {
                    call.fail(failure);
                }
                return;
            }
            for (Area area : areas) if (area.http(exchange)) return;
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static JSONObject dispatch(Call call) throws Exception {
        try {
            synchronized (StubServer.class) {
                for (Area area : areas) {
                    JSONObject reply = "screen".equals(call.op) ? area.screen(call) : area.op(call);
                    if (reply != null) return reply;
                }
            }
            throw new Failure(404, "screen".equals(call.op) ? "Сторінку не знайдено."
                    : "Невідома дія.");
        } catch (Call.SignIn signIn) {
            if (!"screen".equals(call.op)) throw new Failure(401, "Увійдіть, щоб продовжити.");
            return new JSONObject().put("redirect", "/?p=login&return="
                    + java.net.URLEncoder.encode(call.route, "UTF-8"));
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toByteArray();
    }
}
