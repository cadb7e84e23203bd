/*
 * Stand-in for the hot-rank server HotRankClient calls (its BASE, a fixed TEST-NET address, is
 * pointed here by the app's hotrank.base setting): plain HTTP on stub.ip, port stub.hotrankPort
 * (8080). POST /api/auth/login with the credentials the client holds sets a session cookie that
 * lasts stub.hotrankTtl seconds (1800). GET /api/videos?days&sort=liked&size lists the works the
 * distribution stand-in has published in the last days, most liked first (401 without a live
 * cookie); GET /covers/<id>.png is a work's cover.
 */
package stub;

import static stub.StubServer.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class HotRank {
    static final String COOKIE = "hot_session";
    /** Session → when it expires (epoch ms). */
    static final Map<String, Long> SESSIONS = new HashMap<>();

    /** Starts the listener; if its port is taken only the hot list is missing, and the log says so. */
    static void start(String ip) {
        int port = Integer.getInteger("stub.hotrankPort", 8080);
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(ip, port), 16);
            server.createContext("/", HotRank::exchange);
            server.setExecutor(Executors.newFixedThreadPool(2));
            server.start();
            log("hot-rank server on " + ip + ":" + port);
        } catch (Exception e) {
            log("hot-rank server could not listen on " + ip + ":" + port + ": " + e);
        }
    }

    static void exchange(HttpExchange ex) {
        answer(ex, () -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (LOCK) { return handle(ex, body); }
        });
    }

    static Res handle(HttpExchange ex, byte[] body) throws Exception {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
        if (method.equals("POST") && path.equals("/api/auth/login")) {
            JSONObject b;
            try { b = new JSONObject(new String(body, StandardCharsets.UTF_8)); } catch (Exception e) { throw new Fail(400, "请求内容有误"); }
            if (!b.optString("username").equals("admin") || !b.optString("password").equals("PASSWORD_PLACEHOLDER"))
                throw new Fail(401, "账号或密码错误");
            String session = uuid();
            long ttl = Long.getLong("stub.hotrankTtl", 1800);
            SESSIONS.put(session, System.currentTimeMillis() + ttl * 1000);
            Res res = ok();
            res.cookies.add(COOKIE + "=" + session + "; Path=/; HttpOnly; Max-Age=" + ttl);
            return res;
        }
        if (method.equals("GET") && path.startsWith("/covers/") && path.endsWith(".png"))
            return new Res(Media.png(320, 180, Media.colour(path)), "image/png");
        if (method.equals("GET") && path.equals("/api/videos")) {
            if (!signedIn(ex.getRequestHeaders().getFirst("Cookie"))) throw new Fail(401, "请先登录");
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) { String[] kv = pair.split("=", 2); q.put(kv[0], kv.length > 1 ? kv[1] : ""); }
            if (!q.getOrDefault("sort", "liked").equals("liked")) throw new Fail(400, "暂不支持这种排序");
            int days, size;
            try { days = Integer.parseInt(q.getOrDefault("days", "7")); size = Integer.parseInt(q.getOrDefault("size", "20")); }
            catch (NumberFormatException e) { throw new Fail(400, "请求参数有误"); }
            long since = System.currentTimeMillis() - Math.max(1, Math.min(days, 90)) * 86_400_000L;
            List<Distribution.Delivery> works = new ArrayList<>();
            for (Distribution.Space s : Distribution.SPACES.values())
                for (Distribution.Job job : s.jobs) for (Distribution.Delivery d : job.deliveries)
                    if (d.status.equals("done") && d.publishedAt >= since) works.add(d);
            works.sort(Comparator.comparingLong((Distribution.Delivery d) -> -d.likes).thenComparingLong(d -> -d.publishedAt));
            JSONArray items = new JSONArray();
            for (Distribution.Delivery d : works.subList(0, Math.min(works.size(), Math.max(1, Math.min(size, 50)))))
                items.put(new JSONObject().put("id", d.workId).put("title", d.job.title).put("cover", "/covers/" + d.workId + ".png")
                        .put("platform", Distribution.name(d.platform)).put("author", d.author).put("likes", d.likes).put("views", d.views));
            return ok(new JSONObject().put("items", items));
        }
        throw new Fail(404, "没有找到这个内容");
    }

    static boolean signedIn(String cookie) {
        if (cookie != null) for (String part : cookie.split(";")) {
            part = part.trim();
            if (!part.startsWith(COOKIE + "=")) continue;
            Long expires = SESSIONS.get(part.substring(COOKIE.length() + 1));
            if (expires != null && expires > System.currentTimeMillis()) return true;
        }
        return false;
    }
}
