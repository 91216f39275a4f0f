/*
 * Stands in for the app's four servers: the content API (/api/), the premium API (/premium/), the
 * podcasts API (/podcasts/) and the JW playlists (/jw/v2/playlists/), all at the address that
 * ServerSettings names. The data comes from the JSON files in stubs/data (or the folder the system
 * property "drarilio.stubs.data" names) and each answer is computed from the request. Accounts and
 * their tokens are kept in memory; payments go through Billing, which answers unpaid.
 *
 * Run: mvn -q compile exec:java -Dexec.mainClass=com.drarilio.stubs.server.StubsServer [-Dexec.args=PORT]
 */
package com.drarilio.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class StubsServer {

    public static final int DEFAULT_PORT = 8086;

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Takes the payments. Only test code may put a paying one here.
     */
    public static volatile Billing billing = new Billing();

    private static HttpServer server;
    private static Catalog catalog;
    private static Accounts accounts;

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stubs server at http://127.0.0.1:" + port + "/ (data: " + dataDir().getAbsolutePath() + ")");
    }

    /**
     * Loads the data anew (accounts as seeded) and serves on this machine. Port 0 takes a free
     * port. Returns the port bound.
     */
    public static synchronized int start(int port) throws IOException {
        stop();
        File dir = dataDir();
        catalog = new Catalog(dir);
        accounts = new Accounts(dir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static File dataDir() {
        return new File(System.getProperty("drarilio.stubs.data", "stubs/data"));
    }

    static <T> T read(File dir, String name, Class<T> type) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(new File(dir, name)), "UTF-8")) {
            return GSON.fromJson(reader, type);
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        Request request = new Request(exchange);
        try {
            answer = route(request);
        } catch (Refusal refusal) {
            status = refusal.status;
            JsonObject body = new JsonObject();
            body.addProperty("success", false);
            body.addProperty("message", refusal.getMessage());
            answer = body;
        } catch (RuntimeException e) {
            status = 500;
            answer = e.toString();
        }
        byte[] bytes;
        if (answer instanceof byte[]) {
            bytes = (byte[]) answer;
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        } else {
            // Addresses in the data start with "{server}": this server, as the client reached it.
            bytes = GSON.toJson(answer).replace("{server}", request.base).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Object route(Request r) {
        // content API
        if (r.is("GET", "api/posts")) return Catalog.page(catalog.posts, r.number("limit", 20), r.number("offset", 0));
        if (r.is("GET", "api/posts/*")) return catalog.post(r.at(2));
        if (r.is("GET", "api/channels")) return Catalog.page(catalog.channels, r.number("limit", 20), r.number("offset", 0));
        if (r.is("GET", "api/channels/*")) return catalog.channelDetail(r.at(2), r.number("limit", 20), r.number("offset", 0));
        if (r.is("GET", "api/tv-shows")) return Catalog.page(catalog.tvShows(r.base), r.number("limit", 20), r.number("offset", 0));
        if (r.is("GET", "api/tv-shows/schedule/*")) return catalog.tvSchedule(r.at(3), r.base);
        if (r.is("GET", "api/radio-shows/schedule/*")) return catalog.radioSchedule(r.at(3));
        if (r.is("POST", "api/users/password/reset/by-email")) return accounts.forgotPassword(r.need("email"));
        if (r.is("GET", "api/users/*")) return accounts.user(r.at(2));
        if (r.is("PUT", "api/users/*")) return accounts.updateContactInfo(r.at(2), r.json());
        if (r.is("POST", "api/users/*/change-password")) return accounts.changePassword(r.at(2), r.need("old_password"), r.need("new_password"));
        // premium API
        if (r.is("POST", "premium/login")) return accounts.login(r.need("email"), r.need("password"));
        if (r.is("POST", "premium/register")) return accounts.register(r.need("email"), r.need("password"), r.need("display_name"), "true".equals(r.form.get("terms")));
        if (r.is("GET", "premium/profile")) return accounts.profile(accounts.byAuthorization(r.authorization));
        if (r.is("GET", "premium/plans")) return accounts.plans();
        if (r.is("GET", "premium/subscription")) return accounts.subscription(accounts.byAuthorization(r.authorization));
        if (r.is("GET", "premium/payment-method")) return accounts.paymentMethod(accounts.byAuthorization(r.authorization));
        if (r.is("POST", "premium/payment-method")) return accounts.updatePaymentMethod(accounts.byAuthorization(r.authorization), r);
        if (r.is("POST", "premium/subscription")) return accounts.upgrade(accounts.byAuthorization(r.authorization), r);
        if (r.is("POST", "premium/subscription/switch")) return accounts.switchPlan(accounts.byAuthorization(r.authorization), r);
        if (r.is("POST", "premium/subscription/cancel")) return accounts.cancel(accounts.byAuthorization(r.authorization));
        if (r.is("GET", "premium/radio-shows")) return Catalog.list("radio_shows", catalog.radioShows);
        if (r.is("GET", "premium/tv-shows")) return Catalog.list("tv_shows", catalog.tvShows(r.base));
        if (r.is("GET", "premium/tv-shows/current")) return catalog.currentTvShow(r.base);
        // podcasts API
        if (r.is("GET", "podcasts/users/*/playlists")) return catalog.podcasts(r.at(2), "playlists");
        if (r.is("GET", "podcasts/users/*/specials")) return catalog.podcasts(r.at(2), "specials");
        if (r.is("GET", "podcasts/tracks/*/stream")) return catalog.stream(r.at(2));
        // JW playlists
        if (r.is("GET", "jw/v2/playlists/*")) return catalog.jwPlaylist(r.at(3), r.number("page_limit", 500), r.number("page_offset", 1), r.number("poster_width", 720));
        throw new Refusal(404, "Not found");
    }

    /**
     * An error answer: its status and a message.
     */
    static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * One request: its path segments, query and form fields, JSON body and authorization.
     */
    static class Request {
        final String method;
        final String[] path;
        final Map<String, String> query;
        final Map<String, String> form;
        final String body;
        final String authorization;
        /** The address the client reached, e.g. "http://127.0.0.1:8086/". */
        final String base;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+");
            query = fields(exchange.getRequestURI().getRawQuery());
            body = read(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            form = type != null && type.startsWith("application/x-www-form-urlencoded") ? fields(body) : new HashMap<String, String>();
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String host = exchange.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort()) + "/";
        }

        /**
         * The method and the path, where "*" stands for any one segment.
         */
        boolean is(String method, String pattern) {
            String[] parts = pattern.split("/");
            if (!this.method.equals(method) || parts.length != path.length) {
                return false;
            }
            for (int i = 0; i < parts.length; i++) {
                if (!"*".equals(parts[i]) && !parts[i].equals(path[i])) {
                    return false;
                }
            }
            return true;
        }

        String at(int index) {
            return path[index];
        }

        /**
         * A form field that must be there.
         */
        String need(String name) {
            String value = form.get(name);
            if (value == null || value.isEmpty()) {
                throw new Refusal(400, "Missing " + name);
            }
            return value;
        }

        /**
         * A whole number from the query, or the default when it is absent.
         */
        int number(String name, int absent) {
            String value = query.get(name);
            try {
                return value == null ? absent : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new Refusal(400, "Malformed " + name);
            }
        }

        JsonObject json() {
            try {
                JsonElement element = new JsonParser().parse(body);
                if (element.isJsonObject()) {
                    return element.getAsJsonObject();
                }
            } catch (RuntimeException e) {
                // answered below
            }
            throw new Refusal(400, "Malformed body");
        }

        private static Map<String, String> fields(String text) throws IOException {
            Map<String, String> fields = new HashMap<>();
            if (text != null && !text.isEmpty()) {
                for (String pair : text.split("&")) {
                    int equals = pair.indexOf('=');
                    String name = equals < 0 ? pair : pair.substring(0, equals);
                    String value = equals < 0 ? "" : pair.substring(equals + 1);
                    try {
                        fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                    } catch (IllegalArgumentException e) {
                        throw new Refusal(400, "Malformed field " + name);
                    }
                }
            }
            return fields;
        }

        private static String read(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
