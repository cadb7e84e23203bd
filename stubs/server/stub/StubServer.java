/*
 * Stand-in for the app's servers (app.example, assistant.example, studio.example,
 * office-api.example, updates.example): one HTTPS listener on 127.0.0.1 that the test and start
 * JVMs reach through a hosts file and a trust store made by the build. State lives in memory.
 * Each area of the API is a file of its own; this one holds the listener, the request/response
 * plumbing and the session/CSRF rules every area shares.
 *
 * Settings (system properties): stub.ip (127.0.0.1), stub.port (443), stub.keystore, stub.password.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubServer {
    /** One part of the API; answers null for a request that is not its own. */
    interface Area { Res handle(Req r) throws Exception; }

    /** An error answered as {"error": message}. */
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    static final class Req {
        String method, host, path, sub;
        Map<String, String> query = new LinkedHashMap<>();
        HttpExchange ex;
        byte[] body;
        String session;
        Accounts.Account account;
        private JSONObject json;

        JSONObject json() {
            if (json == null) {
                try { json = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8)); }
                catch (Exception e) { throw new Fail(400, "请求内容有误"); }
            }
            return json;
        }
        String header(String name) { String v = ex.getRequestHeaders().getFirst(name); return v == null ? "" : v; }
        String q(String name, String fallback) { return query.getOrDefault(name, fallback); }
        boolean is(String m, String p) { return method.equals(m) && sub.equals(p); }
        /** The signed-in account, or 401. */
        Accounts.Account me() {
            if (account == null) throw new Fail(401, "请先登录");
            return account;
        }
    }

    static final class Res {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        List<String> cookies = new ArrayList<>();
        Res(JSONObject json) { body = json.toString().getBytes(StandardCharsets.UTF_8); }
        Res(byte[] body, String type) { this.body = body; this.type = type; }
    }

    static final Object LOCK = new Object();
    static final List<Area> AREAS = new ArrayList<>();
    static final String SECRET = UUID.randomUUID().toString();

    static Res ok(JSONObject json) { return new Res(json); }
    static Res ok() { return new Res(new JSONObject().put("ok", true)); }
    static String uuid() { return UUID.randomUUID().toString(); }
    static void log(String line) { System.out.println(line); System.out.flush(); }

    static String sha256(String text) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
                out.append(String.format("%02x", b & 255));
            return out.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String csrf(String session) { return sha256(SECRET + "|" + session).substring(0, 32); }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("stub.port", 443);
        char[] password = System.getProperty("stub.password", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StubServer::exchange);
        server.setExecutor(Executors.newFixedThreadPool(8));
        AREAS.add(new Accounts());
        Team.seed();
        AREAS.add(new Media());
        AREAS.add(new Deals());
        AREAS.add(new Studio());
        AREAS.add(new Membership());
        AREAS.add(new Support());
        AREAS.add(new Notifications());
        AREAS.add(new Distribution());
        AREAS.add(new Updates());
        HotRank.start(System.getProperty("stub.ip", "127.0.0.1"));
        AREAS.add(new LocalAi());
        AREAS.add(new Production());
        AREAS.add(new Flows());
        server.start();
        log("stub server listening on " + System.getProperty("stub.ip", "127.0.0.1") + ":" + port);
    }

    /** Answers one exchange with what work gives, or with its failure as {"error": …}. */
    static void answer(HttpExchange ex, java.util.concurrent.Callable<Res> work) {
        Res res;
        try {
            res = work.call();
        } catch (Fail f) {
            res = new Res(new JSONObject().put("error", f.getMessage()));
            res.status = f.status;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            res = new Res(new JSONObject().put("error", "服务暂时不可用"));
            res.status = 500;
        }
        try {
            for (String c : res.cookies) ex.getResponseHeaders().add("Set-Cookie", c);
            ex.getResponseHeaders().set("Content-Type", res.type);
            ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(res.body); }
        } catch (Exception e) {
            ex.close();
        }
    }

    static void exchange(HttpExchange ex) {
        answer(ex, () -> {
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod();
            r.host = ex.getRequestHeaders().getFirst("Host");
            r.host = r.host == null ? "" : r.host.replaceFirst(":\\d+$", "");
            r.path = ex.getRequestURI().getRawPath();
            r.sub = r.path.startsWith("/api/") ? r.path.substring(5) : r.path;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                r.query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                r.body = body.toByteArray();
            }
            r.session = "";
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) for (String part : cookie.split(";")) {
                part = part.trim();
                if (part.startsWith("qidian_session=")) r.session = part.substring(15);
            }
            synchronized (LOCK) { return route(r); }
        });
    }

    static Res route(Req r) throws Exception {
        r.account = Accounts.bySession(r.session);
        if (r.path.equals("/auth/me")) {
            return ok(new JSONObject().put("csrf", csrf(r.session)).put("signedIn", r.account != null));
        }
        if (!r.method.equals("GET") && !r.header("x-office-csrf").equals(csrf(r.session)))
            throw new Fail(403, "页面已过期，请刷新后重试");
        for (Area area : AREAS) {
            Res res = area.handle(r);
            if (res != null) return res;
        }
        throw new Fail(404, "没有找到这个内容");
    }
}
