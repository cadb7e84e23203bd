/*
 * The app's client for its own server, https://app.example/api/. Every request carries the
 * session cookie (qidian_session), the feature that asks (x-feature-id) and, for changes, the CSRF
 * token read from /auth/me (x-office-csrf). Bodies are JSON; an error answers {"error": …}, which
 * becomes the exception's message, and 401 becomes LoginRequired. The session lives in prefs
 * "native-api" and is read afresh on each call. Eligible GET bodies go to NativeCache, scoped by
 * session, and the session is bound to its account once the identity is known.
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request opens its own HttpURLConnection through open(), and read() closes it. Between calls
 * the only state that changes is the feature id and the CSRF token, kept together with the session
 * it was read for.
 */
final class NativeApi {
    /**
     * Only csrf() uses HOST directly; every other path is appended to BASE, so callers pass paths
     * such as "auth/login" without a leading slash.
     */
    static final String HOST = "https://app.example", BASE = HOST + "/api/";

    /** The server says the session is missing or has ended. */
    static final class LoginRequired extends Exception {
        /**
         * read() throws this for any 401 before it parses the body, so callers can show this fixed
         * message as it is.
         */
        LoginRequired() { super("登录已过期，请重新登录"); }
    }

    /**
     * uploadReference calls this after every chunk it writes; total is the size the caller passed,
     * which is zero or less when the length is unknown.
     */
    interface P { void progress(long loaded, long total); }

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Sent as x-feature-id on every request opened after setFeatureId; null leaves the header out.
     */
    private String featureId;
    /**
     * csrfSession starts as null, so the first call to csrf() fetches a token; after that the
     * token is reused until the stored session changes.
     */
    private String csrf = "", csrfSession = null;

    NativeApi(Context context) {
        // Falls back to the given context when it has no application context. Every NativeCache
        // made later receives this same context.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        prefs = this.context.getSharedPreferences("native-api", Context.MODE_PRIVATE);
    }

    /**
     * The empty string means signed out: accountIdentity and logout test for it, and open still
     * sends it as an empty cookie value.
     */
    String sessionValue() { return prefs.getString("session", ""); }

    void setFeatureId(String featureId) { this.featureId = featureId; }

    JSONObject get(String path) throws Exception {
        // Read before the request, because read() may replace the stored session from Set-Cookie;
        // the cache entry is scoped to the session that actually sent the request.
        String session = sessionValue();
        HttpURLConnection c = open(path, "GET");
        JSONObject body = read(c);
        // Only successful bodies reach this point, since read() throws on an error status; the
        // ETag is null when the server sends none.
        if (NativeCache.eligible(path)) {
            NativeCache cache = new NativeCache(context);
            cache.put(cache.scope(session, path), path, body.toString(), c.getHeaderField("ETag"));
        }
        return body;
    }

    JSONObject post(String path, JSONObject body) throws Exception { return send(path, "POST", body, null); }

    JSONObject delete(String path) throws Exception { return send(path, "DELETE", null, null); }

    /**
     * Goes through get, so a production path is cached whenever NativeCache.eligible accepts
     * "production/…".
     */
    JSONObject productionGet(String path) throws Exception { return get("production/" + path); }

    /**
     * key becomes the Idempotency-Key header; a null or empty key sends none.
     */
    JSONObject productionPost(String path, JSONObject body, String key) throws Exception {
        return send("production/" + path, "POST", body, key);
    }

    /**
     * Returns null instead of throwing when nothing is stored for the current session or the
     * stored body is not valid JSON.
     */
    JSONObject cached(String path) {
        NativeCache cache = new NativeCache(context);
        NativeCache.Entry entry = cache.get(cache.scope(sessionValue(), path), path);
        try { return entry == null ? null : new JSONObject(entry.body); } catch (Exception ex) { return null; }
    }

    void cacheNotifications(JSONObject notifications) {
        NativeCache cache = new NativeCache(context);
        cache.put(cache.scope(sessionValue(), "notifications"), "notifications", notifications.toString(), null);
    }

    /** Drops every cached body whose path starts with one of the server's deletedPrefixes. */
    void clearDeletedCreations(JSONObject result) throws Exception {
        // A null result, or one without deletedPrefixes, deletes nothing.
        JSONArray prefixes = result == null ? null : result.optJSONArray("deletedPrefixes");
        if (prefixes == null) return;
        NativeCache cache = new NativeCache(context);
        String scope = cache.scope(sessionValue(), "local-ai/chats");
        for (int i = 0; i < prefixes.length(); i++) {
            String prefix = prefixes.optString(i);
            // An empty prefix is skipped: substr(path,1,0) is empty and would match every path in
            // the scope.
            if (prefix.isEmpty()) continue;
            synchronized (NativeCache.LOCK) {
                // This is a prefix match. For "local-ai/chats/7" (16 characters) a row goes when
                // the first 16 characters of its path equal it, within the local-ai/chats scope of
                // the current session.
                cache.db.delete("responses", "scope=? AND substr(path,1,?)=?",
                        new String[]{scope, String.valueOf(prefix.length()), prefix});
            }
        }
    }

    JSONObject requestSmsCode(String phone, String purpose) throws Exception {
        return post("auth/sms-code", new JSONObject().put("phone", phone).put("purpose", purpose));
    }

    JSONObject requestEmailLoginCode(String email) throws Exception {
        return post("auth/email-code", new JSONObject().put("email", email).put("purpose", "login"));
    }

    JSONObject requestEmailResetCode(String email) throws Exception {
        return post("auth/email-code", new JSONObject().put("email", email).put("purpose", "reset"));
    }

    JSONObject quickLogin(JSONObject body) throws Exception { return post("auth/quick-login", body); }

    JSONObject accountAuth(boolean register, JSONObject body) throws Exception {
        return post(register ? "auth/register" : "auth/login", body);
    }

    JSONObject smsReset(JSONObject body) throws Exception { return post("auth/reset", body); }

    JSONObject emailReset(JSONObject body) throws Exception { return post("auth/reset", body); }

    JSONObject accountIdentity() throws Exception {
        String session = sessionValue();
        // When signed out this returns null without sending a request.
        if (session.isEmpty()) return null;
        JSONObject identity = get("auth/identity");
        // A reply without an id binds the session to the empty string that optString returns.
        new NativeCache(context).bind(session, identity.optString("id"));
        return identity;
    }

    void logout() {
        // The server logout runs only when a session exists, and any failure, LoginRequired
        // included, is swallowed, so the local session is always removed.
        try { if (!sessionValue().isEmpty()) post("auth/logout", new JSONObject()); } catch (Exception ignored) {}
        prefs.edit().remove("session").apply();
    }

    JSONObject accountDetails() throws Exception { return get("account"); }

    JSONObject updateAccount(JSONObject body) throws Exception { return post("account", body); }

    JSONObject currentAccountCode(String channel) throws Exception {
        return post("account/code", new JSONObject().put("channel", channel));
    }

    JSONObject bindingSmsCode(String phone) throws Exception {
        return post("account/binding-code", new JSONObject().put("phone", phone));
    }

    JSONObject bindingEmailCode(String email) throws Exception {
        return post("account/binding-code", new JSONObject().put("email", email));
    }

    /** Streams the body as it is, reporting progress after each chunk. */
    JSONObject uploadReference(String pathWithQuery, InputStream in, long size, P progress) throws Exception {
        HttpURLConnection c = open(pathWithQuery, "POST");
        c.setRequestProperty("x-office-csrf", csrf());
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        // A known size is declared exactly; otherwise the body goes out in 64 KiB chunks.
        if (size > 0) c.setFixedLengthStreamingMode(size); else c.setChunkedStreamingMode(64 * 1024);
        long loaded = 0;
        // The output stream is closed before read(c) takes the response; in is not closed here, so
        // the caller still owns it.
        try (OutputStream out = c.getOutputStream()) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                loaded += n;
                // progress must be non-null. For a 200000-byte upload where each read fills the
                // buffer, it is called with 65536, 131072, 196608 and then 200000, each time out
                // of 200000.
                progress.progress(loaded, size);
            }
        }
        return read(c);
    }

    JSONObject uploadChatAttachment(byte[] data, String name, String mime) throws Exception {
        return post("local-ai/attachments", new JSONObject().put("name", name).put("mime", mime)
                .put("data", Base64.encodeToString(data, Base64.NO_WRAP)));
    }

    private JSONObject send(String path, String method, JSONObject body, String key) throws Exception {
        HttpURLConnection c = open(path, method);
        // The token is fetched, if needed, before any body is written, so a failed lookup sends
        // nothing.
        c.setRequestProperty("x-office-csrf", csrf());
        if (key != null && !key.isEmpty()) c.setRequestProperty("Idempotency-Key", key);
        // A null body is sent as "{}". The fixed length counts UTF-8 bytes: {"a":"中"} is 9
        // characters but 11 bytes.
        byte[] data = (body == null ? "{}" : body.toString()).getBytes("UTF-8");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setFixedLengthStreamingMode(data.length);
        try (OutputStream out = c.getOutputStream()) { out.write(data); }
        return read(c);
    }

    /** The token belongs to the session it was read with; a new session reads a new one. */
    private synchronized String csrf() throws Exception {
        String session = sessionValue();
        if (!session.equals(csrfSession)) {
            // Built here instead of through open(), so this lookup carries only the cookie, with
            // no Accept or x-feature-id header.
            HttpURLConnection c = (HttpURLConnection) new URL(HOST + "/auth/me").openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(60000);
            c.setRequestProperty("Cookie", "qidian_session=" + session);
            // A missing csrf field yields the empty string. If read throws, csrfSession keeps its
            // old value and the next call tries again.
            csrf = read(c).optString("csrf");
            csrfSession = session;
        }
        return csrf;
    }

    private HttpURLConnection open(String path, String method) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod(method);
        c.setUseCaches(false);
        c.setConnectTimeout(15000);
        c.setReadTimeout(60000);
        c.setRequestProperty("Accept", "application/json");
        // The session is read again for every request, so a sign-in or sign-out elsewhere takes
        // effect on the next call.
        c.setRequestProperty("Cookie", "qidian_session=" + sessionValue());
        if (featureId != null) c.setRequestProperty("x-feature-id", featureId);
        return c;
    }

    /** Keeps a session the server sets or ends, and turns the body into JSON or an exception. */
    private JSONObject read(HttpURLConnection c) throws Exception {
        try {
            int status = c.getResponseCode();
            for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet()) {
                // Header names are compared ignoring case; the status line has a null key, which
                // this comparison rejects.
                if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
                for (String cookie : header.getValue())
                    if (cookie.startsWith("qidian_session="))
                        prefs.edit().putString("session", cookie.substring(15).split(";", 2)[0]).commit();
            }
            // The body of an error status comes from the error stream, which may be null when
            // there is no body.
            InputStream input = status >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (input != null) try (InputStream in = input) { in.transferTo(body); }
            // Thrown before parsing, so even an empty or non-JSON body gives LoginRequired.
            if (status == 401) throw new LoginRequired();
            JSONObject json;
            try { json = new JSONObject(body.toString("UTF-8")); }
            catch (Exception ex) { throw new IOException("连接暂时不可用，请稍后重试"); }
            if (status >= 400) throw new IOException(json.optString("error", "操作未完成，请重试"));
            return json;
        } finally {
            // Runs on every path, including the throws above, so each connection is released after
            // its single response.
            c.disconnect();
        }
    }
}
