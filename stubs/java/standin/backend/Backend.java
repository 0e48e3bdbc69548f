// Stand-in for the app's own backend: every *.example host of ../shared/analysis/server.md, served in-process
// over http and https (com.sun.net.httpserver) with state in memory. The host names reach it through the JVM's
// hosts file (stubs/hosts, -Djdk.net.hosts.file); https uses stubs/tls/server.p12. Started by the tests that
// need it and by the start command (StartApp). The fleet endpoints are in FleetApi, the challenge ones in
// ChallengeApi; this file holds the plumbing, the stored uploads and the operator's data (companies, drivers,
// tasks, cipa codes, missions, partners), which a test or stubs/backend.json supplies.
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class Backend {

    /** A reply: status and JSON object body (clients need a JSON object even on "in" messages). */
    static final class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, JSONObject json) {
            this(status, (json == null ? new JSONObject() : json).toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
        }

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    static Reply ok(JSONObject json) {
        return new Reply(200, json);
    }

    static Reply status(int status) {
        return new Reply(status, (JSONObject) null);
    }

    private static Backend running;

    /** The operator's data: {"companies":{CODE:{...}}, "cipas":{code:{...}}, "missions":[...], "partners":[...], "apk":path}. */
    public final JSONObject admin;
    /** Everything the clients posted that is kept, by kind ("position", "incident", "report", "incident_data"...). */
    private final Map<String, List<JSONObject>> stored = new ConcurrentHashMap<>();
    public final FleetApi fleet = new FleetApi(this);
    public final ChallengeApi challenge = new ChallengeApi(this);
    private final List<HttpServer> servers = new ArrayList<>();

    private Backend(JSONObject admin) {
        this.admin = admin;
    }

    /**
     * Starts the stand-in (stopping one this class loader started before) with the operator's data from
     * stubs/backend.json if present. Binds the addresses stubs/hosts gives the host names: that of api.example
     * (and the other hosts) for http 80 and 8383 and https 443, and that of business.fleet.example for https 8383.
     */
    public static synchronized Backend start() throws Exception {
        File data = new File("stubs/backend.json");
        return start(data.exists() ? new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)) : new JSONObject());
    }

    public static synchronized Backend start(JSONObject admin) throws Exception {
        if (running != null)
            running.stop();
        Backend backend = new Backend(admin);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/tls/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        InetAddress hosts = InetAddress.getByName("api.example"), fleet = InetAddress.getByName("business.fleet.example");
        backend.serve(HttpServer.create(new InetSocketAddress(hosts, 80), 50));
        backend.serve(HttpServer.create(new InetSocketAddress(hosts, 8383), 50));
        for (InetSocketAddress address : new InetSocketAddress[]{new InetSocketAddress(hosts, 443), new InetSocketAddress(fleet, 8383)}) {
            HttpsServer https = HttpsServer.create(address, 50);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            backend.serve(https);
        }
        running = backend;
        return backend;
    }

    public static synchronized Backend get() {
        return running;
    }

    public synchronized void stop() {
        for (HttpServer server : servers)
            server.stop(0);
        servers.clear();
        if (running == this)
            running = null;
    }

    private void serve(HttpServer server) {
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        servers.add(server);
    }

    /** What the clients posted under this kind, oldest first. */
    public List<JSONObject> stored(String kind) {
        return stored.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>());
    }

    JSONObject store(String kind, JSONObject json) {
        stored(kind).add(json);
        return json;
    }

    /** The admin object under name, made if absent. */
    JSONObject section(String name) {
        JSONObject section = admin.optJSONObject(name);
        if (section == null) {
            section = new JSONObject();
            try {
                admin.put(name, section);
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return section;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (this) {
                reply = route(host, path, exchange.getRequestHeaders().getFirst("Content-Type"), body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = status(500);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String host, String path, String contentType, byte[] body) throws Exception {
        if (path.startsWith("/mobile/tasks/upload"))
            return fleet.taskUpload(contentType, body);
        if (path.startsWith("/logos/"))
            return fleet.file(challenge.logo(path.substring("/logos/".length())));
        if (path.equals("/apk/app.apk"))
            return fleet.file(admin.has("apk") ? Files.readAllBytes(new File(admin.getString("apk")).toPath()) : null);
        if (path.startsWith("/vouchers/clicked/"))
            return ok(store("voucher_click", new JSONObject().put("voucher", path.substring("/vouchers/clicked/".length()))));
        JSONObject json = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        // The two /mobile/authentication/register contracts (server.md 0.3): the fleet one carries data.register_code.
        boolean fleetHost = host.equals("sistema.fleet.example") || host.equals("portal.example") || host.equals("business.fleet.example")
                || (host.equals("api.example") && !path.endsWith("_cipa") && !path.equals("/door/cached"))
                || (host.equals("server.example") && path.startsWith("/mobile/"))
                || (host.equals("gateway.example") && path.startsWith("/door/in/"));
        if (fleetHost || json.optJSONObject("data") != null && json.getJSONObject("data").has("register_code"))
            return fleet.handle(path, json);
        return challenge.handle(path, json);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
