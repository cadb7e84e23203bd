/*
 * Fetches a ranked video list from an HTTP backend that requires a session cookie. list calls
 * ensureLogin, which posts a login only when no cookie is held; get then sends that cookie. If get
 * receives a 401, it clears the stored cookie, logs in once more and repeats the request a single
 * time. The cookie is kept both in the field and in private SharedPreferences, so it survives
 * restarts. Every call does blocking network I/O and throws on failure.
 */
package cn.tortator.qidianoffice;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class HotRankClient {
    /**
     * The base address can be overridden through the hotrank.base system property.
     */
    static final String BASE = System.getProperty("hotrank.base", "http://203.0.113.10:8080");
    private static final String PREF = "hot-rank";
    private static final String KEY_COOKIE = "session";

    private final Context context;
    private String cookie;

    HotRankClient(Context context) {
        // Keeps the application context rather than the caller's context.
        this.context = context.getApplicationContext();
        // An empty string means there is no session, and ensureLogin relies on that to decide
        // whether to log in.
        cookie = this.context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString(KEY_COOKIE, "");
    }

    JSONArray list(int days, int size) throws Exception {
        ensureLogin();
        JSONObject response = get("/api/videos?days=" + days + "&sort=liked&size=" + size);
        JSONArray items = response.optJSONArray("items");
        // A response without an "items" array yields an empty array rather than null.
        return items == null ? new JSONArray() : items;
    }

    private void ensureLogin() throws Exception {
        if (!cookie.isEmpty()) return;
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + "/api/auth/login").openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(20000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        byte[] body = "{\"username\":\"admin\",\"password\":\"PASSWORD_PLACEHOLDER\"}"
                .getBytes(StandardCharsets.UTF_8);
        try (OutputStream output = connection.getOutputStream()) { output.write(body); }
        int code = connection.getResponseCode();
        // Any status outside 200–299, for example 401 or 500, fails the login.
        if (code / 100 != 2) {
            connection.disconnect();
            throw new IllegalStateException("登录失败 " + code);
        }
        String set = connection.getHeaderField("Set-Cookie");
        connection.disconnect();
        if (set == null || set.isEmpty()) throw new IllegalStateException("未返回会话");
        // Keeps only the name=value part before the first semicolon, so "sid=abc; Path=/" becomes
        // "sid=abc".
        cookie = set.split(";")[0].trim();
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString(KEY_COOKIE, cookie).apply();
    }

    private JSONObject get(String path) throws Exception {
        return get(path, false);
    }

    private JSONObject get(String path, boolean retried) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Cookie", cookie);
        int code = connection.getResponseCode();
        // The retried flag limits this to one re-login, so a server that rejects the fresh session
        // ends in the failure below instead of recursing.
        if (code == 401 && !retried) {
            // Session expired: log in again and retry the request.
            cookie = "";
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(KEY_COOKIE).apply();
            connection.disconnect();
            ensureLogin();
            return get(path, true);
        }
        if (code / 100 != 2) {
            connection.disconnect();
            throw new IllegalStateException("榜单加载失败 " + code);
        }
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            // The whole body is buffered and decoded as UTF-8 before it is parsed.
            return new JSONObject(output.toString("UTF-8"));
        } finally { connection.disconnect(); }
    }

    static String cover(String path) {
        if (path == null || path.isEmpty()) return "";
        // Anything starting with "http" is treated as absolute and returned unchanged.
        if (path.startsWith("http")) return path;
        // Example: "img/a.jpg" becomes BASE + "/img/a.jpg", and "/img/a.jpg" gets no second slash.
        return BASE + (path.startsWith("/") ? path : "/" + path);
    }
}
