/*
 * Queues a creative flow's images and video clips into Android's DownloadManager on one background
 * thread, then opens a progress screen with one record per file. The public entry points all
 * funnel into a single start method. It checks storage permission on older Android and blocks
 * repeat requests through a shared key set. It then fetches the flow again, collects matching
 * jobs, enqueues each one and reports the outcome back on the UI thread. ready counts the videos
 * that can be downloaded, and owner turns the session value into a SHA-256 hex fingerprint for the
 * progress screen.
 */
package cn.tortator.qidianoffice;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class CreationDownloads {
    /**
     * A single worker thread runs every batch in turn, so two preparations never overlap and later
     * taps wait in its queue.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Holds the keys of batches still being prepared; start adds a key on the calling thread and
     * the worker removes it, so the set is synchronized.
     */
    private static final Set<String> ACTIVE = Collections.synchronizedSet(new HashSet<>());

    /**
     * Counts the entries that are objects, are not marked "deleted" and have a non-empty mediaUrl;
     * a null array gives 0.
     */
    static int ready(JSONArray videos) {
        int count = 0;
        if (videos == null) return 0;
        for (int index = 0; index < videos.length(); index++) {
            JSONObject job = videos.optJSONObject(index);
            if (job != null && !job.optString("status").equals("deleted") && !job.optString("mediaUrl").isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * When episodeOnly is true, images are skipped and only videos are queued; when false, images
     * come first and then videos.
     */
    static void all(Activity activity, NativeApi api, String flowId, boolean episodeOnly) {
        start(activity, api, flowId, null, episodeOnly);
    }

    /**
     * episodeOnly false keeps the images, and imagesOnly true drops the videos.
     */
    static void images(Activity activity, NativeApi api, String flowId) {
        start(activity, api, flowId, null, false, true);
    }

    /**
     * The job is found by its jobId (or id) in a freshly fetched copy of the flow; episodeOnly
     * chooses whether the videos or the images are searched.
     */
    static void one(Activity activity, NativeApi api, String flowId, JSONObject job, boolean episodeOnly) {
        start(activity, api, flowId, job, episodeOnly);
    }

    private static void start(Activity activity, NativeApi api, String flowId, JSONObject single, boolean episodeOnly) {
        start(activity, api, flowId, single, episodeOnly, false);
    }

    private static void start(Activity activity, NativeApi api, String flowId, JSONObject single, boolean episodeOnly,
                              boolean imagesOnly) {
        // On API 28 and below, saving to the public Downloads folder needs this permission; after
        // granting it the user must tap again, because the request is not resumed.
        if (Build.VERSION.SDK_INT <= 28
                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 966);
            NativeDesign.notice(activity, "请允许保存文件，然后再次点击下载");
            return;
        }
        if (flowId.isEmpty()) {
            NativeDesign.notice(activity, "作品尚未同步，请刷新后重试");
            return;
        }
        // A whole-batch key encodes both flags, e.g. "all-true:false" for episodes only. A
        // single-job key uses the job id, so different jobs can run side by side while the same
        // job is held off.
        String targetJobId = single == null ? "all-" + episodeOnly + ":" + imagesOnly
                : single.optString("jobId", single.optString("id"));
        String owner = api.sessionValue();
        String taskKey = owner + ":" + flowId + ":" + targetJobId;
        // add returns false when the key is already present, which rejects a second tap for the
        // same owner, flow and target until the worker releases the key.
        if (!ACTIVE.add(taskKey)) {
            NativeDesign.notice(activity, "正在准备下载，请稍候");
            return;
        }
        NativeDesign.notice(activity, "正在准备下载");
        IO.execute(() -> {
            JSONArray entries = new JSONArray();
            int queued = 0;
            int failed = 0;
            // The batch tag is a timestamp to the second plus the first four characters of a
            // random UUID, so batches started in the same second still get distinct tags.
            String batchTime = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
            String batchId = UUID.randomUUID().toString();
            String batch = batchTime + "-" + batchId.substring(0, 4);
            String notice = "";
            try {
                // The flow is fetched again rather than taken from the caller; the id must match
                // and the session must be unchanged since the tap, or the whole batch aborts with
                // a message.
                JSONObject flow = api.get("creative-flows/" + flowId).optJSONObject("flow");
                if (flow == null || !flowId.equals(flow.optString("id")) || !owner.equals(api.sessionValue())) {
                    throw new Exception("作品暂不可用，请重新进入后重试");
                }
                ArrayList<JSONObject> items = new ArrayList<>();
                ArrayList<Boolean> videoFlags = new ArrayList<>();
                if (single != null) {
                    String jobId = single.optString("jobId", single.optString("id"));
                    // The current flow is searched first, then the archived flows in order,
                    // stopping at the first match.
                    find(items, videoFlags, flow, jobId, episodeOnly);
                    JSONArray archive = flow.optJSONArray("archive");
                    if (items.isEmpty() && archive != null) {
                        for (int index = 0; index < archive.length() && items.isEmpty(); index++) {
                            find(items, videoFlags, archive.optJSONObject(index), jobId, episodeOnly);
                        }
                    }
                    if (items.isEmpty()) throw new Exception("作品已更新或已删除，请刷新后重试");
                } else {
                    // videoFlags stays index-aligned with items, so each later entry knows whether
                    // it is a video.
                    if (!episodeOnly) add(items, videoFlags, flow.optJSONArray("images"), false);
                    if (!imagesOnly) add(items, videoFlags, flow.optJSONArray("videos"), true);
                }
                Set<String> seen = new HashSet<>();
                for (int index = 0; index < items.size(); index++) {
                    JSONObject job = items.get(index);
                    boolean episode = videoFlags.get(index);
                    String jobId = job.optString("jobId", job.optString("id"));
                    // originalUrl is preferred over mediaUrl; entries with neither, or with status
                    // deleted, are skipped silently and are not counted as failures.
                    String mediaUrl = job.optString("originalUrl");
                    if (mediaUrl.isEmpty()) mediaUrl = job.optString("mediaUrl");
                    if (mediaUrl.isEmpty()) continue;
                    if ("deleted".equals(job.optString("status"))) continue;
                    // The key joins kind, job id and URL, so a job listed twice in one batch is
                    // downloaded once.
                    if (!seen.add(episode + ":" + jobId + ":" + mediaUrl)) continue;
                    JSONObject record = new JSONObject();
                    // The number comes from the job's index (videos) or number (images), falling
                    // back to the list position plus one; a third item with no number becomes "人物图
                    // 3".
                    String label = (episode ? "视频片段 " : "人物图 ") + job.optInt(episode ? "index" : "number", index + 1);
                    record.put("label", label);
                    // Failures are handled per item: the record gets an error text and the loop
                    // moves on to the next item.
                    try {
                        String mime = job.optString("mime", episode ? "video/mp4" : "image/png");
                        mediaUrl = MediaDownloadPolicy.checkedUrl(mediaUrl, episode);
                        // An empty job id falls back to the last path segment of the URL as
                        // returned by checkedUrl.
                        if (jobId.isEmpty()) jobId = Uri.parse(mediaUrl).getLastPathSegment();
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mediaUrl));
                        String file = MediaDownloadPolicy.batchFileName(
                                flow.optString("title"), jobId,
                                job.optInt(episode ? "index" : "number", index + 1), episode, mime, batch);
                        record.put("file", file);
                        request.setTitle(file);
                        request.setDescription("灵动AI · " + label);
                        request.setMimeType(mime);
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file);
                        request.setAllowedOverMetered(true);
                        DownloadManager manager =
                                (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                        long downloadId = manager.enqueue(request);
                        // A non-positive id from enqueue is treated as a refusal and counted as a
                        // failure.
                        if (downloadId <= 0) throw new Exception("下载管理器未接受文件");
                        record.put("downloadId", downloadId);
                        queued++;
                    } catch (Exception error) {
                        failed++;
                        // SecurityException maps to a storage-permission text. An
                        // IllegalArgumentException with exactly that message maps to a bad-address
                        // text. Anything else maps to a download-queue text.
                        record.put("error", error instanceof SecurityException
                                ? "无法保存文件，请检查存储权限和系统下载管理器是否已启用"
                                : error instanceof IllegalArgumentException
                                && "无效的作品下载地址".equals(error.getMessage())
                                ? "文件下载地址异常，请联系客服核查"
                                : "无法加入系统下载队列，请检查下载管理器是否已启用及手机存储空间");
                    }
                    entries.put(record);
                }
            } catch (Exception error) {
                // A batch-level failure, such as a failed flow lookup, a changed session or a
                // missing single job, replaces the summary; a null message gets a generic text.
                notice = error.getMessage() == null ? "下载暂不可用，请稍后重试" : UserMessages.error(error);
            } finally {
                // Releasing the key in finally lets the same target be tried again after either
                // success or failure.
                ACTIVE.remove(taskKey);
            }
            // Copied into effectively final locals so the UI lambda can capture them.
            String message = notice;
            int queuedCount = queued;
            int failedCount = failed;
            activity.runOnUiThread(() -> {
                // The activity may have closed while the network work ran; in that case nothing is
                // shown.
                if (activity.isDestroyed() || activity.isFinishing()) return;
                if (!message.isEmpty()) {
                    NativeDesign.notice(activity, message);
                    return;
                }
                String state;
                if (entries.length() > 0) {
                    // The progress screen receives the records as JSON text and the hashed owner
                    // rather than the raw session value.
                    activity.startActivity(new Intent(activity, DownloadProgressActivity.class)
                            .putExtra("entries", entries.toString())
                            .putExtra("owner", owner(owner)));
                    // With 5 records, 4 queued and 1 failed, this reads "共 5 个文件，已加入 4 个下载任务，1
                    // 个未能加入".
                    state = "共 " + entries.length() + " 个文件，已加入 "
                            + queuedCount + " 个下载任务"
                            + (failedCount > 0 ? "，" + failedCount + " 个未能加入" : "");
                } else {
                    state = "暂无可下载的作品";
                }
                NativeDesign.notice(activity, state);
            });
        });
    }

    /**
     * Appends each object in values with the same kind flag; non-object entries and a null array
     * add nothing.
     */
    private static void add(ArrayList<JSONObject> items, ArrayList<Boolean> flags, JSONArray values, boolean episode) {
        if (values == null) return;
        for (int index = 0; index < values.length(); index++) {
            JSONObject job = values.optJSONObject(index);
            if (job != null) {
                items.add(job);
                flags.add(episode);
            }
        }
    }

    /**
     * Adds at most one job: the first one in the videos or images array whose jobId (or id)
     * matches, whose mediaUrl is non-empty and whose status is not deleted. A null flow or empty
     * jobId adds nothing.
     */
    private static void find(ArrayList<JSONObject> items, ArrayList<Boolean> flags,
                             JSONObject flow, String jobId, boolean episode) {
        if (flow == null || jobId.isEmpty()) return;
        JSONArray values = flow.optJSONArray(episode ? "videos" : "images");
        if (values == null) return;
        for (int index = 0; index < values.length(); index++) {
            JSONObject job = values.optJSONObject(index);
            if (job != null && jobId.equals(job.optString("jobId", job.optString("id")))
                    && !job.optString("mediaUrl").isEmpty()
                    && !"deleted".equals(job.optString("status"))) {
                items.add(job);
                flags.add(episode);
                return;
            }
        }
    }

    /**
     * Returns 64 lowercase hex characters of the SHA-256 of the UTF-8 bytes; "& 255" makes each
     * byte unsigned, so -1 prints as "ff". Any exception, including a null session, returns "".
     */
    static String owner(String session) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(session.getBytes("UTF-8"));
            StringBuilder value = new StringBuilder();
            for (byte item : hash) value.append(String.format(Locale.ROOT, "%02x", item & 255));
            return value.toString();
        } catch (Exception error) {
            return "";
        }
    }
}
