/*
 * Shows live progress for a batch of system downloads passed as JSON entries in the intent, with
 * one row per entry plus an overall count and bar. Rows with a positive downloadId register their
 * label and bar in maps keyed by that id. While the page is resumed, tick runs poll, which queries
 * DownloadManager on a single background thread and applies texts and percentages on the UI
 * thread. poll reposts itself every 1200 ms until every entry is finished or failed. The busy flag
 * keeps queries from overlapping, and the active flag stops updates once the page is paused.
 */
package cn.tortator.qidianoffice;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DownloadProgressActivity extends NativeActivity {
    /**
     * Created on the thread that constructs the activity, so ticks run on the main looper.
     */
    final Handler handler = new Handler();
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final Runnable tick = () -> poll();
    /**
     * Only entries with a positive download id appear in labels and bars, so their size is the
     * number of queued downloads.
     */
    final Map<Long, TextView> labels = new HashMap<>();
    final Map<Long, ProgressBar> bars = new HashMap<>();
    LinearLayout page; TextView summary; ProgressBar total;
    JSONArray entries; String owner = ""; boolean busy; boolean active;

    LinearLayout col() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    int dp(int v) { return NativeDesign.dp(this, v); }
    void gap(LinearLayout p, int h) { p.addView(new View(this), new LinearLayout.LayoutParams(1, dp(h))); }
    TextView text(String value, int size, int color, boolean bold) {
        TextView v = new TextView(this); NativeDesign.type(v, size, color, bold); v.setText(value); return v;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A missing or malformed extra falls back to an empty list; the page then shows no rows,
        // and the first poll reports 0 / 0 without rescheduling.
        try { entries = new JSONArray(getIntent().getStringExtra("entries")); } catch (Exception e) { entries = new JSONArray(); }
        owner = getIntent().getStringExtra("owner");
        getWindow().setStatusBarColor(0xFF0A0A0A);
        getWindow().setNavigationBarColor(0xFF0A0A0A);
        getWindow().getDecorView().setSystemUiVisibility(0);
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(0xFF0A0A0A);
        page = col(); page.setPadding(dp(20), dp(16), dp(20), dp(30));
        page.addView(NativeDesign.back(this, this::finish)); gap(page, 24);
        page.addView(text("作品下载", 28, 0xFFFFFFFF, true)); gap(page, 9);
        page.addView(text("原文件直接保存到手机“下载”目录", 12, 0xFFA5A1B3, false)); gap(page, 23);
        summary = text("正在读取下载进度", 16, 0xFFD3C3EE, true); page.addView(summary); gap(page, 10);
        total = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The overall bar counts finished files; the floor of 1 avoids a zero maximum for an empty
        // batch.
        total.setMax(Math.max(1, entries.length())); page.addView(total, new LinearLayout.LayoutParams(-1, dp(6)));
        gap(page, 12);
        page.addView(text("关闭此页面后，系统仍会继续下载。", 11, 0xFF878394, false)); gap(page, 23);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject item = entries.optJSONObject(i); if (item == null) continue;
            long id = item.optLong("downloadId", -1);
            LinearLayout row = col(); row.setPadding(dp(16), dp(15), dp(16), dp(16));
            row.setBackground(NativeDesign.surface(this, 0xFF1C1925, 0xFF15141B, 12, 0xFF383044));
            row.addView(text(item.optString("label", "文件"), 15, 0xFFF0EAF9, true)); gap(row, 6);
            TextView file = text(item.optString("file"), 10, 0xFF8E859F, false); file.setMaxLines(2); file.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            row.addView(file); gap(row, 12);
            // Entries never queued show their own error in a warning color and get no bar.
            TextView state = text(id > 0 ? "等待系统下载" : item.optString("error", "未能加入下载"), 12, id > 0 ? 0xFFBCA7DB : 0xFFEC91A4, false);
            row.addView(state);
            if (id > 0) {
                labels.put(id, state);
                ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); bar.setMax(100); gap(row, 8);
                row.addView(bar, new LinearLayout.LayoutParams(-1, dp(4))); bars.put(id, bar);
            }
            page.addView(row); gap(page, 11);
        }
        scroll.addView(page); setContentView(scroll);
    }

    @Override protected void onResume() {
        super.onResume(); active = true;
        // Closes the page when the current session's owner differs from the one these downloads
        // were started for.
        if (!CreationDownloads.owner(new NativeApi(this).sessionValue()).equals(owner)) { finish(); return; }
        handler.post(tick);
    }
    /**
     * Pausing removes any pending tick so polling stops off screen; onResume restarts it with an
     * immediate tick.
     */
    @Override protected void onPause() { active = false; handler.removeCallbacks(tick); super.onPause(); }
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); io.shutdown(); super.onDestroy(); }

    void poll() {
        // Skips when paused, already querying or destroyed, so at most one query is in flight.
        if (!active || busy || isDestroyed()) return; busy = true;
        io.execute(() -> {
            final Map<Long, String> texts = new HashMap<>();
            final Map<Long, Integer> progress = new HashMap<>();
            // entries without a download id count as unfinished from the start
            int finished = 0, failed = entries.length() - labels.size(); String error = "";
            try {
                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                long[] ids = new long[labels.size()]; int i = 0;
                for (long id : labels.keySet()) ids[i++] = id;
                // The query is skipped when nothing was queued, and try-with-resources closes the
                // cursor.
                if (ids.length > 0) try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(ids))) {
                    while (cursor != null && cursor.moveToNext()) {
                        long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                        int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                        long soFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        String state = "等待下载";
                        if (status == DownloadManager.STATUS_SUCCESSFUL) { state = "已保存到手机"; finished++; progress.put(id, 100); }
                        else if (status == DownloadManager.STATUS_FAILED) {
                            // Reasons 403 and 404 are HTTP status codes reported for server
                            // errors; any other reason is shown as its number.
                            failed++; state = reason == DownloadManager.ERROR_FILE_ALREADY_EXISTS ? "同名文件已存在，请重新下载"
                                : reason == DownloadManager.ERROR_INSUFFICIENT_SPACE ? "手机空间不足"
                                : reason == DownloadManager.ERROR_DEVICE_NOT_FOUND ? "保存位置不可用"
                                : reason == 403 ? "链接已过期，请重新下载"
                                : reason == 404 ? "原文件已不存在" : "下载失败（" + reason + "），请重新下载";
                        } else if (status == DownloadManager.STATUS_PAUSED) state = "等待网络或系统继续下载";
                        else if (status == DownloadManager.STATUS_RUNNING) { int percent = totalBytes > 0 ? (int) (soFar * 100 / totalBytes) : 0; state = "下载中 " + (totalBytes > 0 ? percent + "%" : "") + " · " + String.format(Locale.CHINA, "%.1f MB", soFar / 1048576.0); progress.put(id, percent); }
                        texts.put(id, state);
                    }
                }
            } catch (Exception e) { error = "暂时无法读取系统下载状态，可到通知栏查看"; }
            // A queued id missing from the cursor has left the system download list and is counted
            // as failed, but only when the query itself succeeded.
            for (long id : labels.keySet()) if (!texts.containsKey(id) && error.isEmpty()) { texts.put(id, "下载记录已移除，请重新下载"); failed++; }
            final String message = error; final int doneCount = finished, failedCount = failed;
            // busy is cleared before the active check so a later resume can poll again.
            runOnUiThread(() -> { busy = false; if (!active || isDestroyed()) return;
                for (long id : labels.keySet()) { labels.get(id).setText(texts.getOrDefault(id, "下载记录已移除，请重新下载")); if (progress.containsKey(id)) bars.get(id).setProgress(progress.get(id)); }
                summary.setText(message.isEmpty() ? "已完成 " + doneCount + " / " + entries.length() + " 个文件" + (failedCount > 0 ? " · " + failedCount + " 个未完成" : "") : message);
                // Polling continues until every entry is finished or failed; after a query error
                // the missing ids are not counted, so it keeps retrying.
                total.setProgress(doneCount); if (doneCount + failedCount < entries.length()) handler.postDelayed(tick, 1200);
            });
        });
    }
}
