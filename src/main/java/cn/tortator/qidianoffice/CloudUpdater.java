/*
 * Fetches a small JSON release record from a fixed HTTPS host on a background thread and compares
 * its versionCode with the installed app's. When the release is newer, it shows a prompt offering
 * a download. The download streams into update.part while counting bytes and hashing with SHA-256,
 * then checks size, digest, package name, version and a single matching signing certificate. Only
 * then is the file renamed to update.apk and handed to the system installer through a content URI.
 * The busy flag stops a check and a download from overlapping, and worker threads reach the UI
 * only through ui(). If install permission is missing, the host activity must pass its activity
 * result code to permissionResult so installation can resume, and it should call destroy to close
 * dialogs.
 */
package cn.tortator.qidianoffice;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

final class CloudUpdater {
    /**
     * Base for the version-info URL and the prefix that every accepted download URL must start
     * with.
     */
    private static final String ORIGIN = "https://updates.example";
    /**
     * Request code for the unknown-sources settings screen; permissionResult reacts only to this
     * value.
     */
    private static final int INSTALL_PERMISSION = 731;
    private final Activity activity;
    /**
     * Volatile because worker threads clear it while the UI thread reads it; check and download
     * share it so only one of them runs at a time.
     */
    private volatile boolean busy;
    /**
     * Progress dialog shown during a download; dismiss() closes it and resets it to null.
     */
    private Dialog downloading;
    private Dialog prompt;
    /**
     * Verified APK waiting to be installed; it stays set across the settings round trip and is
     * cleared once the installer is launched.
     */
    private File pending;

    CloudUpdater(Activity activity) { this.activity = activity; }
    private boolean alive() { return !activity.isFinishing() && !activity.isDestroyed(); }
    /**
     * Posts to the main thread and skips r if the activity is finishing or destroyed by then, so
     * late worker callbacks never touch a dead window.
     */
    private void ui(Runnable r) { activity.runOnUiThread(() -> { if (alive()) r.run(); }); }
    private void notice(String text) { ui(() -> Toast.makeText(activity, text, Toast.LENGTH_LONG).show()); }

    // Only HTTPS requests to the update host on the default port are allowed, without redirects.
    private static HttpURLConnection connection(String urlText) throws Exception {
        URL url = new URL(urlText);
        // getPort() returns -1 when the URL names no port, so both the default and an explicit 443
        // pass; any user info is rejected.
        if (!"https".equals(url.getProtocol()) || !"updates.example".equals(url.getHost())
                || (url.getPort() != -1 && url.getPort() != 443) || url.getUserInfo() != null)
            throw new IOException("更新地址无效");
        HttpURLConnection proxy = (HttpURLConnection) url.openConnection();
        proxy.setConnectTimeout(12000);
        proxy.setReadTimeout(20000);
        // With redirects off, a 3xx reply is not followed and fails the 200 check below.
        proxy.setInstanceFollowRedirects(false);
        proxy.setUseCaches(false);
        proxy.setRequestProperty("Cache-Control", "no-cache");
        // getResponseCode sends the request, so callers get a connection whose body is ready to
        // read; any other status closes it and throws.
        if (proxy.getResponseCode() != 200) { proxy.disconnect(); throw new IOException("更新服务暂时不可用"); }
        return proxy;
    }

    private long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    void check(boolean manual) {
        // A manual check tells the user it is already busy, while an automatic one returns
        // silently.
        if (busy) { if (manual) notice("正在检查或下载更新"); return; }
        busy = true;
        new Thread(() -> {
            try {
                HttpURLConnection connection = connection(ORIGIN + "/app-version.json");
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] data = new byte[2048];
                    // Reads in 2 KB chunks and aborts once more than 32768 bytes have been
                    // buffered.
                    for (int read; (read = input.read(data)) != -1; ) {
                        buffer.write(data, 0, read);
                        if (buffer.size() > 32768) throw new IOException("版本信息无效");
                    }
                } finally { connection.disconnect(); }
                JSONObject release = new JSONObject(buffer.toString("UTF-8"));
                PackageInfo current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                // An equal or lower versionCode ends the check, and only a manual check reports
                // it.
                if (release.getLong("versionCode") <= version(current)) {
                    if (manual) notice("已是最新版本");
                    return;
                }
                String downloadUrl = release.getString("url");
                String digest = release.getString("sha256");
                long size = release.getLong("size");
                // The URL must stay under /downloads/ on the same origin, the digest must be 64
                // lowercase hex characters, and the size must be between 1 byte and 100 MiB
                // (104857600).
                if (!downloadUrl.startsWith(ORIGIN + "/downloads/") || !digest.matches("[a-f0-9]{64}")
                        || size <= 0 || size > 100 * 1024 * 1024) throw new IOException("版本信息无效");
                ui(() -> updatePrompt("发现新版本 " + release.optString("versionName"), briefNotes(release.optString("notes", "")),
                        "立即更新", () -> download(release), "稍后"));
            } catch (Exception e) {
                // Any failure, including a missing JSON key, is swallowed here; finally clears
                // busy on every path, including the early return above.
                if (manual) notice("检查更新失败，请检查网络后重试");
            } finally { busy = false; }
        }, "office-update-check").start();
    }

    /**
     * Keeps only the first line, capped at 60 characters: "Fixes\nMore" gives "Fixes", and an
     * 80-character line gives its first 60 plus an ellipsis. Null or blank input gives the default
     * text.
     */
    private static String briefNotes(String raw) {
        String text = raw == null ? "" : raw.trim();
        if (text.isEmpty()) return "优化体验与稳定性";
        int line = text.indexOf('\n');
        if (line > 0) text = text.substring(0, line).trim();
        return text.length() > 60 ? text.substring(0, 60) + "…" : text;
    }

    private void download(JSONObject release) {
        // Ignored while a check or another download is still running.
        if (busy) return;
        busy = true;
        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        downloading = NativeUpdateNotice.progress(activity, progress);
        new Thread(() -> {
            // Writes to a .part file so update.apk only ever holds a file that passed every check.
            File part = new File(activity.getExternalFilesDir(null), "update.part");
            try {
                long size = release.getLong("size");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                HttpURLConnection connection = connection(release.getString("url"));
                long total = 0;
                int shown = -1;
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(part)) {
                    byte[] data = new byte[16384];
                    for (int read; (read = input.read(data)) != -1; ) {
                        total += read;
                        // Stops as soon as the server sends more than the declared size, before
                        // the excess is written.
                        if (total > size) throw new IOException("下载大小不符");
                        output.write(data, 0, read);
                        digest.update(data, 0, read);
                        // With a size of 20000000 and a total of 5000000, this gives 25; the UI is
                        // posted to only when the percent changes.
                        int percentage = (int) (total * 100 / size);
                        if (percentage != shown) { shown = percentage; ui(() -> progress.setProgress(percentage)); }
                    }
                } finally { connection.disconnect(); }
                StringBuilder hash = new StringBuilder();
                // Lowercase hex, the same form the release digest was required to match.
                for (byte item : digest.digest()) hash.append(String.format("%02x", item & 255));
                // total != size catches a body that ended early.
                if (total != size || !hash.toString().equals(release.getString("sha256")))
                    throw new IOException("更新包校验失败");
                verify(part, release.getLong("versionCode"));
                File target = new File(activity.getExternalFilesDir(null), "update.apk");
                // An older update.apk is removed first, and if it cannot be removed the download
                // aborts.
                if (target.exists() && !target.delete()) throw new IOException("无法替换更新文件");
                if (!part.renameTo(target)) throw new IOException("无法保存更新文件");
                pending = target;
                ui(() -> { dismiss(); install(); });
            } catch (Exception e) {
                // Drops the partial file on any failure so the next attempt starts clean.
                part.delete();
                ui(() -> { dismiss(); updatePrompt("更新未完成", "下载或校验失败，请稍后重新检查更新。", "知道了", null, null); });
            } finally { busy = false; }
        }, "office-update-download").start();
    }

    private Signature[] signatures(PackageInfo info) {
        // On API 28+, several signers give the current signers, while a single signer gives its
        // certificate history; older versions use the legacy signatures field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null)
            return info.signingInfo.hasMultipleSigners()
                    ? info.signingInfo.getApkContentsSigners()
                    : info.signingInfo.getSigningCertificateHistory();
        return info.signatures;
    }

    private void verify(File apk, long expectedVersion) throws Exception {
        PackageManager manager = activity.getPackageManager();
        int flags = PackageManager.GET_SIGNATURES
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : 0);
        PackageInfo current = manager.getPackageInfo(activity.getPackageName(), flags);
        PackageInfo downloaded = manager.getPackageArchiveInfo(apk.getPath(), flags);
        // The archive must parse, have this app's package name, carry exactly the versionCode from
        // the JSON and be newer than the installed app.
        if (downloaded == null || !activity.getPackageName().equals(downloaded.packageName)
                || version(downloaded) != expectedVersion || expectedVersion <= version(current))
            throw new IOException("包信息无效");
        Signature[] currentSignatures = signatures(current);
        Signature[] downloadedSignatures = signatures(downloaded);
        // Each side must have exactly one certificate with byte-identical encoding; multiple
        // signers or a history longer than one entry are rejected.
        if (currentSignatures == null || downloadedSignatures == null
                || currentSignatures.length != 1 || downloadedSignatures.length != 1
                || !Arrays.equals(currentSignatures[0].toByteArray(), downloadedSignatures[0].toByteArray()))
            throw new IOException("签名不匹配");
    }

    private void dismiss() { if (downloading != null) { downloading.dismiss(); downloading = null; } }

    private void install() {
        if (pending == null || !pending.isFile()) return;
        // Without install permission, the user is sent to settings, and the flow continues later
        // in permissionResult.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            updatePrompt("允许安装应用更新", "在系统设置中允许此 App 安装更新，返回后继续。", "去设置", () -> {
                try { activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())), INSTALL_PERMISSION); }
                catch (Exception e) { notice("请在系统设置中允许安装应用更新"); }
            }, "稍后");
            return;
        }
        try {
            Uri uri = Uri.parse("content://cn.tortator.qidianoffice.files/update.apk");
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant goes on the intent and on its ClipData so the installer can open the
            // content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("update", uri));
            // pending is cleared only after the installer starts, so it stays set if the launch
            // throws.
            activity.startActivity(intent); pending = null;
        } catch (Exception e) { notice("无法打开安装器，可从官网下载新版"); }
    }

    boolean permissionResult(int code) {
        // Returns false for other request codes, so the caller can go on handling them itself.
        if (code != INSTALL_PERMISSION) return false;
        if (activity.getPackageManager().canRequestPackageInstalls()) install(); else notice("未允许安装更新，可稍后重新检查");
        return true;
    }

    private void updatePrompt(String title, String message, String action, Runnable onAction, String cancel) {
        // Keeps at most one prompt open by dismissing the previous one.
        if (prompt != null) prompt.dismiss();
        prompt = NativeUpdateNotice.show(activity, title, message, action, onAction, cancel);
    }

    /**
     * Worker threads keep running after this, but their ui() posts are dropped once the activity
     * is finishing or destroyed.
     */
    void destroy() { dismiss(); if (prompt != null) { prompt.dismiss(); prompt = null; } }
}
