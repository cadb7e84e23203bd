/*
 * Talks to the office distribution API over HTTPS with a session cookie and a CSRF token, and
 * returns parsed JSON. Every request is built by open, which sets the headers, and finished by
 * read, which turns the response into a JSONObject or an IOException and always disconnects. call
 * and upload are synchronized on the client, so the lazily fetched CSRF token is set before any
 * API request runs. upload streams one video as a fixed-length multipart body, copying it to the
 * cache first when no size is known, and cancelUpload can abort it from another thread.
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

final class DistributionClient {
    interface UploadProgress { void update(long sent, long total, String stage); }

    private final NativeApi api;
    /**
     * Empty until the first request fetches it from /auth/me; once set it is sent on every later
     * request and is never cleared here.
     */
    private String csrf = "";
    /**
     * Volatile so that cancelUpload on another thread sees the connection upload is writing; it is
     * set only while one upload is running.
     */
    private volatile HttpURLConnection activeUpload;

    /**
     * Disconnecting makes the blocked write or read in upload throw, and upload's finally block
     * then cleans up.
     */
    void cancelUpload() { HttpURLConnection connection = activeUpload; if (connection != null) connection.disconnect(); }

    DistributionClient(Context context) { api = new NativeApi(context); }

    private HttpURLConnection open(String path, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://office-api.example" + path).openConnection();
        connection.setRequestMethod(method);
        // Redirects are not followed, so read treats a 3xx like a success status, and a non-JSON
        // redirect body ends in the generic retry error.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(120000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cookie", "qidian_session=" + api.sessionValue());
        if (!csrf.isEmpty()) connection.setRequestProperty("x-office-csrf", csrf);
        return connection;
    }

    private JSONObject read(HttpURLConnection connection) throws Exception {
        try {
            int status = connection.getResponseCode();
            // Statuses of 400 and above read the error stream, which may be null; the body then
            // stays empty and JSON parsing below fails.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (input != null) try (InputStream source = input) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                    // The buffered body is capped at about 4 MB, checked after each chunk, so it
                    // can pass the cap by up to one buffer before failing.
                    if (body.size() > 4_000_000) throw new IOException("返回内容过大");
                }
            }
            // Status 413 is checked before parsing, so the size message appears even when that
            // response is not JSON.
            if (status == 413) throw new IOException("视频超过上传限制，请选择 2GB 以内的视频");
            JSONObject json;
            try { json = new JSONObject(body.toString("UTF-8")); }
            catch (Exception ex) { throw new IOException("连接暂时不可用，请稍后重试"); }
            if (status >= 400) {
                // Uses "error" first, then "detail", then a fixed fallback; a message over 240
                // characters is replaced with a generic one.
                String message = json.optString("error", json.optString("detail", "操作未完成，请重试"));
                throw new IOException(message.length() > 240 ? "请检查填写内容后重试" : message);
            }
            return json;
        } finally {
            connection.disconnect();
        }
    }

    synchronized JSONObject call(String path, String method, JSONObject body) throws Exception {
        // If /auth/me gives no token, the API request is never sent and the user is asked to log
        // in again.
        if (csrf.isEmpty()) {
            csrf = read(open("/auth/me", "GET")).optString("csrf");
            if (csrf.isEmpty()) throw new IOException("请重新登录");
        }
        HttpURLConnection connection = open("/api/distribution/" + path, method);
        if (!method.equals("GET")) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // A null body on a non-GET request sends "{}"; fixed-length mode needs the exact byte
            // count before writing.
            byte[] data = (body == null ? "{}" : body.toString()).getBytes("UTF-8");
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(data); }
        }
        return read(connection);
    }

    synchronized JSONObject upload(Context context, Uri uri) throws Exception {
        return upload(context, uri, (sent, total, stage) -> {});
    }

    synchronized JSONObject upload(Context context, Uri uri, UploadProgress progress) throws Exception {
        // Fetches the CSRF token through an overview request before any file is read.
        if (csrf.isEmpty()) call("overview", "GET", null);
        String name = "video.mp4", type = "";
        long size = -1;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME), sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex >= 0 && !cursor.isNull(nameIndex)) name = cursor.getString(nameIndex);
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex);
            }
        }
        // Quotes, backslashes and line breaks are replaced because the name goes inside the quoted
        // filename header.
        name = name.replaceAll("[\\r\\n\\\"\\\\]", "_");
        String lowerName = name.toLowerCase(Locale.ROOT);
        // The type comes only from the extension, ignoring case; for example, "Clip.MOV" gives
        // video/quicktime.
        if (lowerName.endsWith(".mp4")) type = "video/mp4";
        else if (lowerName.endsWith(".mov")) type = "video/quicktime";
        else if (lowerName.endsWith(".webm")) type = "video/webm";
        if (type.isEmpty()) throw new IOException("请选择 MP4、MOV 或 WebM 视频");
        // A reported size above 2147483648 bytes (2 GB) is rejected before any bytes are read.
        if (size > 2147483648L) throw new IOException("视频不能超过 2GB");

        File spool = null;
        HttpURLConnection connection = null;
        try {
            // Size unknown: copy into the cache first so the length is known
            if (size <= 0) { spool = File.createTempFile("distribution-", ".upload", context.getCacheDir()); progress.update(0, -1, "prepare"); try (InputStream source = context.getContentResolver().openInputStream(uri); FileOutputStream target = new FileOutputStream(spool)) { if (source == null) throw new IOException("无法读取文件，请重新选择"); byte[] buffer = new byte[65536]; size = 0; while (true) { int read = source.read(buffer); if (read == -1) break; if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException(); size += read; if (size > 2147483648L) throw new IOException("视频不能超过 2GB"); target.write(buffer, 0, read); } } }
            // Applies to both reported and spooled sizes; a 500-byte file fails here, before any
            // connection is opened.
            if (size < 1024) throw new IOException("视频文件为空或过小");
            String boundary = "Office" + System.nanoTime();
            byte[] prefix = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes("UTF-8");
            byte[] suffix = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
            connection = open("/api/distribution/assets", "POST");
            activeUpload = connection;
            // Allows up to 600000 ms (10 minutes) to read the response after the body is sent.
            connection.setReadTimeout(600000);
            connection.setDoOutput(true);
            // The length is the prefix, the file and the suffix together; a 200-byte prefix, a
            // 10,000,000-byte file and a 50-byte suffix give 10,000,250.
            connection.setFixedLengthStreamingMode(prefix.length + size + suffix.length);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            progress.update(0, size, "upload");
            long read = 0;
            // Reads from the spool file when one was made, and otherwise reopens the content URI.
            try (InputStream source = spool == null ? context.getContentResolver().openInputStream(uri) : new FileInputStream(spool); OutputStream output = connection.getOutputStream()) {
                if (source == null) throw new IOException("无法读取文件，请重新选择"); output.write(prefix); byte[] buffer = new byte[65536]; long sent = 0, lastTick = 0;
                // Progress is reported at most every 100 ms of elapsed realtime; interrupting the
                // calling thread stops the copy with InterruptedIOException.
                while (true) { int count = source.read(buffer); if (count == -1) break; if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException(); read += count; if (read > 2147483648L) throw new IOException("视频不能超过 2GB"); output.write(buffer, 0, count); sent = read; long now = SystemClock.elapsedRealtime(); if (now - lastTick >= 100) { progress.update(sent, size, "upload"); lastTick = now; } }
                output.write(suffix);
            }
            // "processing" is reported once the whole body is written, before the server's
            // response is read.
            progress.update(read, size, "processing");
            JSONObject result = read(connection);
            progress.update(read, size, "done");
            return result;
        } finally { activeUpload = null; if (connection != null) connection.disconnect(); if (spool != null) spool.delete(); }
    }
}
