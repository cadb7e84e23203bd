/*
 * Shows a production job's chat, lists past jobs with a delete button for each, and hosts inline
 * video clip players with cached poster images. A history card switches the viewed job by clearing
 * last, bumping generation and calling load. Deletes run on the single-thread io executor, and
 * their results reach the UI thread only while the activity is not closed. Poster downloads and
 * frame grabs share the two-thread media executor and a static cache keyed by clip URL, and each
 * ClipPlayer creates its MediaPlayer only once its TextureView surface exists.
 */
package cn.tortator.qidianoffice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScriptChatActivity extends NativeActivity {
    /**
     * Static, so posters outlive one activity instance; the media threads and the UI thread both
     * touch it, so every access is synchronized on the map itself. Keys are clip URLs, not poster
     * URLs.
     */
    static final HashMap<String, Bitmap> posterCache = new HashMap<>();
    NativeApi api;
    String session;
    String jobId = "";
    String last = "";
    JSONObject job;
    LinearLayout messages;
    TextView status;
    /**
     * A single thread, so requests submitted here, such as deletes, run one at a time in
     * submission order.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final ExecutorService media = Executors.newFixedThreadPool(2); // 封面下载 + 抽帧
    /**
     * Bound to the thread that constructs the activity; onPause removes poll from it and onDestroy
     * clears every pending callback.
     */
    final Handler timer = new Handler();
    final Runnable poll = () -> load();
    /**
     * toggle walks a copy of these values to pause every player except the one tapped.
     */
    final HashMap<String, ClipPlayer> clipPlayers = new HashMap<>();
    String boundJobId = "";
    boolean visible;
    /**
     * Set only in onDestroy; UI-thread callbacks posted from background work check it before
     * touching views.
     */
    boolean closed;
    /**
     * Incremented whenever a history card opens another job and again in onDestroy.
     */
    int generation;

    /**
     * Rebuilds box from scratch. A null or empty array shows one placeholder text instead of rows,
     * and entries that are not objects are skipped.
     */
    void renderHistory(LinearLayout box, JSONArray jobs, NativeSheet sheet) {
        box.removeAllViews();
        if (jobs == null || jobs.length() == 0) {
            TextView empty = text("还没有创作记录。生成过的剧本和视频都会留在这里，点开即可回看每一段。",
                    13, false);
            empty.setTextColor(0xFF505A63);
            empty.setLineSpacing(dp(3), 1);
            box.addView(empty);
            return;
        }
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject item = jobs.optJSONObject(i);
            if (item == null) {
                continue;
            }
            JSONObject input = item.optJSONObject("input");
            // The title falls back to input.brief, then to a fixed label, when the job or its
            // input lacks that key.
            String fallback = input != null ? input.optString("brief", "剧本创作") : "剧本创作";
            String jobTitle = item.optString("title", fallback);
            // Titles longer than 32 chars keep their first 32 plus an ellipsis, so a 40-char title
            // becomes 33 chars.
            if (jobTitle.length() > 32) {
                jobTitle = jobTitle.substring(0, 32) + "…";
            }
            String raw = item.optString("status");
            // An unknown or missing status gets the generic label, and running and queued share
            // one label.
            String statusText;
            if (raw.equals("awaiting_review")) {
                statusText = "待审核";
            } else if (raw.equals("done")) {
                statusText = "已完成";
            } else if (raw.equals("running") || raw.equals("queued")) {
                statusText = "创作中";
            } else if (raw.equals("failed")) {
                statusText = "未完成";
            } else {
                statusText = "创作记录";
            }
            // A positive archivedAt appends the archived suffix to whichever status label was
            // chosen.
            if (item.optLong("archivedAt", 0) > 0) {
                statusText += " · 已归档";
            }
            // 一行：记录卡片（点开回看）+ 删除按钮
            LinearLayout line = row();
            LinearLayout.LayoutParams cardLp =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            line.addView(CreativeUI.idea(this, jobTitle, statusText, "doc", () -> {
                // The sheet is dismissed before the selected job is loaded into the chat.
                sheet.dismiss();
                generation++;
                last = "";
                jobId = item.optString("id");
                load();
            }), cardLp);
            TextView delete = text("删除", 12, true);
            delete.setTextColor(0xFFB42343);
            delete.setGravity(Gravity.CENTER);
            delete.setPadding(dp(12), dp(10), dp(12), dp(10));
            delete.setBackground(NativeDesign.surface(this, 0xFFFDF1F3, 0xFFFDF1F3, 12, 0));
            LinearLayout.LayoutParams delLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(40));
            delLp.leftMargin = dp(8);
            line.addView(delete, delLp);
            // The listener captures this row's item together with box and sheet, so the re-render
            // after a delete refills the same list.
            delete.setOnClickListener(v -> confirmDelete(item, box, sheet));
            box.addView(line);
            gap(box, 10);
        }
    }

    /**
     * After confirmation, io deletes the job and refetches the job list. Back on the UI thread,
     * the chat is reset if the deleted job was the one on screen or the stored one, and the list
     * is redrawn. A failure in either request only shows an error notice and leaves the list
     * unchanged.
     */
    void confirmDelete(JSONObject item, LinearLayout list, NativeSheet sheet) {
        String deleting = item.optString("id");
        // A snapshot taken when the dialog opens; it is compared with the deleted id only after
        // the request succeeds.
        String localJob = getPreferences(MODE_PRIVATE).getString(jobKey(), "");
        NativeUpdateNotice.show(this, "删除创作记录",
                "删除后这条记录和它的剧本都无法恢复，确认删除？", "删除", () ->
                io.execute(() -> {
                    try {
                        api.delete("production/jobs/" + deleting);
                        // A job that matches either the current jobId or the stored id counts as
                        // the one being viewed.
                        boolean wasViewed = deleting.equals(jobId) || deleting.equals(localJob);
                        JSONArray jobs = api.productionGet("jobs").getJSONArray("jobs");
                        runOnUiThread(() -> {
                            // The activity may have been destroyed while the requests ran;
                            // returning here keeps the released views untouched.
                            if (closed) {
                                return;
                            }
                            if (deleting.equals(localJob)) {
                                getPreferences(MODE_PRIVATE).edit().remove(key()).apply();
                            }
                            if (wasViewed) {
                                // Every piece of per-job state is cleared, so the chat falls back
                                // to the guide view with an empty status line.
                                jobId = "";
                                job = null;
                                boundJobId = "";
                                last = "";
                                messages.removeAllViews();
                                guide();
                                status.setText("");
                            }
                            renderHistory(list, jobs, sheet);
                            NativeDesign.notice(this, "记录已删除");
                        });
                    } catch (Exception e) {
                        runOnUiThread(() -> NativeDesign.notice(this, UserMessages.error(e)));
                    }
                }), "取消");
    }

    @Override
    protected void onDestroy() {
        // closed is set first so pending UI callbacks bail out. Then the clips are released, all
        // timer callbacks are dropped and both executors are interrupted, all before the
        // superclass teardown.
        closed = true;
        generation++;
        releaseClips();
        timer.removeCallbacksAndMessages(null);
        io.shutdownNow();
        media.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        visible = false;
        // Polling stops while the screen is hidden; onResume calls load again if a job is set.
        timer.removeCallbacks(poll);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // When api is set, session must be non-null. A session value that no longer matches ends
        // the activity instead of reloading, and a reload happens only when a job id is present.
        if (api != null && !session.equals(api.sessionValue())) {
            finish();
        } else if (!jobId.isEmpty()) {
            load();
        }
    }

    /**
     * Builds an object from alternating key/value arguments, so obj("a", 1, "b", "x") gives
     * {"a":1,"b":"x"}. An odd count or a null key throws inside the loop, and the exception is
     * swallowed, so the pairs put so far are returned.
     */
    static JSONObject obj(Object... values) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) {
                object.put((String) values[i], values[i + 1]);
            }
        } catch (Exception ignored) {
        }
        return object;
    }

    /**
     * One inline clip: a fixed-height frame stacks the TextureView, a poster image over it, and a
     * chrome layer with the play button and hint on top. Tapping the frame calls toggle, and a
     * surface-destroyed callback releases the player.
     */
    final class ClipPlayer {
        final String url;
        final String posterUrl; // 缺失时回落到抽帧
        final FrameLayout frame;
        final TextureView texture;
        final ImageView poster;
        final FrameLayout chrome;
        final TextView play;
        final TextView hint;
        final int height;
        MediaPlayer mp;
        /**
         * Set by toggle and cleared by release; a surface that becomes available starts playback
         * only while this is true.
         */
        boolean wantPlay;

        ClipPlayer(String url, String posterUrl, int height) {
            this.url = url;
            this.posterUrl = posterUrl == null ? "" : posterUrl;
            this.height = height;
            frame = new FrameLayout(ScriptChatActivity.this);
            frame.setBackground(NativeDesign.surface(
                    ScriptChatActivity.this, 0xFF14151B, 0xFF0B0C11, 12, 0));
            frame.setClipToOutline(true);
            frame.setClickable(true);
            texture = new TextureView(ScriptChatActivity.this);
            texture.setOpaque(true);
            frame.addView(texture, new FrameLayout.LayoutParams(-1, height));
            poster = new ImageView(ScriptChatActivity.this);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setBackgroundColor(0xFF1B1C24);
            frame.addView(poster, new FrameLayout.LayoutParams(-1, height));
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(0x66000000);
            circle.setStroke(dp(1), 0x59FFFFFF);
            chrome = new FrameLayout(ScriptChatActivity.this);
            play = text("▶", 15, true);
            play.setTextColor(0xFFFFFFFF);
            play.setGravity(Gravity.CENTER);
            play.setBackground(circle);
            FrameLayout.LayoutParams playLp = new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.CENTER);
            playLp.bottomMargin = dp(10);
            chrome.addView(play, playLp);
            hint = text("点击播放", 10, true);
            hint.setTextColor(0xFFFFFFFF);
            hint.setGravity(Gravity.CENTER);
            hint.setBackground(NativeDesign.surface(
                    ScriptChatActivity.this, 0x73000000, 0x73000000, 7, 0));
            hint.setPadding(dp(8), dp(3), dp(8), dp(3));
            FrameLayout.LayoutParams hintLp =
                    new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START);
            hintLp.setMargins(dp(10), 0, 0, dp(10));
            chrome.addView(hint, hintLp);
            frame.addView(chrome, new FrameLayout.LayoutParams(-1, height));
            frame.setOnClickListener(v -> toggle());
            texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) {
                    if (wantPlay) {
                        playWithSurface();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture s) {
                    // Returning true lets the TextureView free its SurfaceTexture. The player is
                    // released with it, so the next tap builds a new MediaPlayer on the next
                    // surface.
                    release();
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture s) {
                }
            });
            // Started at construction so a still image covers the frame before anyone taps.
            loadPoster();
        }

        // 静止封面：TextureView 在首帧出现前是透明的，这里提前铺一张图片盖住。
        // 优先下载封面地址；没有封面或下载失败时，才退回到本机抽帧。
        void loadPoster() {
            Bitmap fromCache;
            synchronized (posterCache) {
                fromCache = posterCache.get(url);
            }
            // A cached bitmap is reused only if it has not been recycled; otherwise the poster is
            // downloaded or grabbed from the video again.
            if (fromCache != null && !fromCache.isRecycled()) {
                poster.setImageBitmap(fromCache);
                return;
            }
            if (posterUrl == null || posterUrl.isEmpty()) {
                loadPosterFrame();
                return;
            }
            // Any failure, including a stream that does not decode to a bitmap, leaves cover null
            // and falls back to a frame grab from the video itself.
            media.execute(() -> {
                Bitmap cover = null;
                try {
                    HttpURLConnection connection =
                            (HttpURLConnection) new URL(posterUrl).openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(12000);
                    try (InputStream in = connection.getInputStream()) {
                        cover = BitmapFactory.decodeStream(in);
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception ignored) {
                }
                if (cover != null) {
                    rememberPoster(cover);
                } else {
                    loadPosterFrame();
                }
            });
        }

        void rememberPoster(Bitmap cover) {
            if (cover != null) {
                synchronized (posterCache) {
                    // A crude bound: once more than 8 entries are held the map is emptied before
                    // the put, so it never holds more than 9.
                    if (posterCache.size() > 8) {
                        posterCache.clear();
                    }
                    posterCache.put(url, cover);
                }
            }
            // A null bitmap is not cached but is still posted, where the check drops it. A poster
            // no longer attached to a parent, or a closed activity, is left unchanged.
            runOnUiThread(() -> {
                if (closed || cover == null || poster.getParent() == null) {
                    return;
                }
                poster.setImageBitmap(cover);
            });
        }

        void loadPosterFrame() {
            media.execute(() -> {
                Bitmap frameBitmap = null;
                // The retriever reads the remote URL with an empty header map and is always
                // released. A null frame still reaches rememberPoster, which ignores it.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(url, new HashMap<>());
                    frameBitmap = retriever.getFrameAtTime(0);
                    if (frameBitmap == null) {
                        // 第 0 微秒取不到帧时，退而取任意一帧
                        frameBitmap = retriever.getFrameAtTime(-1);
                    }
                } catch (Exception ignored) {
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
                rememberPoster(frameBitmap);
            });
        }

        void toggle() {
            // A tap on a clip that is playing only pauses it. Otherwise the other clips are paused
            // and this one resumes its existing player or prepares a new one.
            if (mp != null && mp.isPlaying()) {
                mp.pause();
                showChrome("继续播放");
                return;
            }
            // 同时只播一段
            for (ClipPlayer other : new ArrayList<>(clipPlayers.values())) {
                if (other != this) {
                    other.pause();
                }
            }
            wantPlay = true;
            // If resuming throws, control falls through to the loading state. playWithSurface then
            // tries start on the same player again instead of creating a new one.
            if (mp != null) {
                try {
                    mp.start();
                    hideChrome();
                    return;
                } catch (Exception ignored) {
                }
            }
            hint.setText("正在加载…");
            chrome.setVisibility(View.VISIBLE);
            // surface 就绪后才创建 MediaPlayer
            if (texture.isAvailable()) {
                playWithSurface();
            } else {
                // surface 未就绪 → 等 onSurfaceTextureAvailable 自动 playWithSurface
                // 同时延迟 260ms 给一次更晚的兜底，若还是没 surface 才更新文案
                frame.postDelayed(() -> {
                    if (texture.isAvailable()) {
                        playWithSurface();
                    } else {
                        hint.setText("正在加载…");
                    }
                }, 260);
            }
        }

        void showChrome(String text) {
            play.setText("▶");
            hint.setText(text);
            chrome.setVisibility(View.VISIBLE);
        }

        void hideChrome() {
            chrome.setVisibility(View.GONE);
        }

        // 在 surface 就绪后被调用（见 toggle 与 onSurfaceTextureAvailable）。
        void playWithSurface() {
            // An existing player is restarted rather than rebuilt; a failed start shows the retry
            // hint, so the next tap comes back here.
            if (mp != null) {
                try {
                    mp.start();
                    hideChrome();
                } catch (Exception ignored) {
                    showChrome("点一下重试");
                }
                return;
            }
            try {
                SurfaceTexture surface = texture.getSurfaceTexture();
                if (surface == null) {
                    showChrome("点一下重试");
                    return;
                }
                // prepareAsync returns at once. The prepared listener later starts playback, hides
                // the poster that covered the still-empty texture, and hides the chrome.
                mp = new MediaPlayer();
                mp.setSurface(new Surface(surface));
                mp.setDataSource(url);
                mp.setOnPreparedListener(p -> {
                    p.start();
                    poster.setVisibility(View.GONE);
                    hideChrome();
                });
                // Here height is the video's height and shadows the field. For example, a
                // 1920x1080 video in a 360-px-wide frame gives realH = 360*1080/1920 = 202. The
                // frame is resized only when that differs from its layout height by more than
                // dp(2).
                mp.setOnVideoSizeChangedListener((p, width, height) -> {
                    try {
                        if (width <= 0 || frame.getWidth() <= 0) {
                            return;
                        }
                        // 视频真实比例与占位高度偏差超过 2dp 时修正画面高度
                        int realH = (int) (frame.getWidth() * (float) height / width);
                        ViewGroup.LayoutParams lp = frame.getLayoutParams();
                        if (lp != null && realH > 0) {
                            if (Math.abs(lp.height - realH) > dp(2)) {
                                lp.height = realH;
                                frame.setLayoutParams(lp);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                });
                mp.setOnCompletionListener(p -> {
                    play.setText("▶");
                    showChrome("重新播放");
                });
                // Returning true marks the error as handled. release nulls mp, so the retry tap
                // builds a fresh player.
                mp.setOnErrorListener((p, what, extra) -> {
                    showChrome("这段视频暂时无法播放，点一下重试");
                    release();
                    return true;
                });
                mp.prepareAsync();
            } catch (Exception exceptionIgnored) {
                showChrome("这段视频暂时无法播放，点一下重试");
            }
        }

        /**
         * Only a player that is actually playing is paused and shows the resume hint; exceptions
         * from a player in a bad state are swallowed.
         */
        void pause() {
            try {
                if (mp != null && mp.isPlaying()) {
                    mp.pause();
                    showChrome("继续播放");
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * wantPlay is cleared so a later surface callback does not restart playback. mp is nulled
         * even if stop or release throws, so the next play always starts from a new MediaPlayer.
         */
        void release() {
            wantPlay = false;
            try {
                if (mp != null) {
                    mp.stop();
                    mp.release();
                }
            } catch (Exception ignored) {
            }
            mp = null;
        }
    }
}
