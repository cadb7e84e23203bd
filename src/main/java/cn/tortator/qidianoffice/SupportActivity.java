/*
 * Shows a customer-service conversation for the signed-in account as a scrollable list of message
 * bubbles, with a composer for sending new text and a status line. onResume resets all view state
 * when the session value has changed, renders a cached copy if nothing is loaded yet, and starts a
 * tick that calls load every 5 seconds while the screen is visible. load and submit run network
 * calls on one background thread and hand results back through postToUi to render. render merges
 * messages into a seq-keyed TreeMap, rebuilds views only when that merged set changes, and either
 * keeps the scroll position or jumps to the bottom. markRead reports the newest admin reply as
 * read once its view is actually on screen.
 */
package cn.tortator.qidianoffice;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native customer-service message history with periodic reply sync. */
public final class SupportActivity extends NativeActivity {
    /**
     * A single thread, so load, submit, markRead and cache reads run one at a time in submission
     * order; onDestroy shuts it down.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Drives the repeating tick; its callbacks are removed in onPause and onDestroy.
     */
    final Handler handler = new Handler();
    /**
     * Replaced on every resume; background tasks capture the instance they started with, and load
     * drops results once this field points elsewhere.
     */
    NativeApi api;
    LinearLayout messages;
    ScrollView scroll;
    EditText input;
    TextView send;
    TextView syncStatus;
    TextView older;
    TextView newReply;
    /**
     * Session value the shown messages belong to; when onResume sees a different value, it wipes
     * the loaded messages, cursors and read counters.
     */
    String activeSession = "";
    /**
     * String form of the last rendered message set, compared in render to skip rebuilding views
     * that would not change.
     */
    String last = "";
    String requestId = "", lastQuestion = "";
    boolean fetching, visible, busy, synced, readBusy, closed;
    /**
     * beforeCursor is the paging cursor for older messages, where 0 means no older page;
     * lastReadSeq is the highest seq reported read, adminSeq the seq of the newest rendered admin
     * message, pendingReadSeq the highest seq the server reported while unread was positive.
     */
    long beforeCursor, lastReadSeq, adminSeq, pendingReadSeq;
    /**
     * Text view of the newest admin message; markRead only reports once this view is sufficiently
     * visible.
     */
    View lastAdminView;
    /**
     * Messages keyed by seq, falling back to the at timestamp; the TreeMap keeps them in ascending
     * key order, and a re-fetched message with the same key replaces its earlier copy instead of
     * duplicating it.
     */
    final TreeMap<Long, JSONObject> loaded = new TreeMap<>();

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setBackgroundDrawable(new ColorDrawable(0xfff6f6fa));
        api = new NativeApi(this);
        getWindow().setStatusBarColor(0xfff4f4f4);
        getWindow().setNavigationBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        layout();
    }

    void layout() {
        LinearLayout root = col(); root.setBackground(new NativeBackdrop());
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(16), dp(8), dp(16), dp(8));
        top.addView(NativeDesign.back(this, this::finish));
        LinearLayout titles = col(); titles.setPadding(dp(12), 0, 0, 0);
        titles.addView(text("联系客服", 19, 0xff191c1f, true));
        gap(titles, 3); titles.addView(text("留言与回复", 11, 0xff505a63, false));
        top.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        ImageView icon = new ImageView(this);
        icon.setImageResource(getResources().getIdentifier("ic_office", "drawable", getPackageName()));
        top.addView(icon, new LinearLayout.LayoutParams(dp(34), dp(34)));
        root.addView(top);
        syncStatus = text("正在同步留言…", 11, 0xff505a63, false);
        syncStatus.setGravity(Gravity.CENTER); syncStatus.setPadding(dp(14), dp(6), dp(14), dp(8));
        // Tapping the status line retries a normal refresh; the login-expired branch in load
        // replaces this listener.
        syncStatus.setOnClickListener(v -> load(false)); root.addView(syncStatus);
        newReply = NativeDesign.button(this, "有新回复，点击查看", false, this::toLatest);
        newReply.setVisibility(View.GONE); root.addView(newReply);
        scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false);
        LinearLayout body = col(); body.setPadding(dp(18), dp(16), dp(18), dp(24));
        LinearLayout intro = col(); intro.setPadding(dp(20), dp(20), dp(20), dp(20));
        intro.setBackground(NativeDesign.surface(this, 0xffeeeeff, 0xfff8f7ff, 20, 0xffe2e2f6));
        FrameLayout mark = new FrameLayout(this);
        mark.setBackground(NativeDesign.surface(this, Color.WHITE, Color.WHITE, 17, Color.WHITE));
        mark.addView(new NativeIcon(this, "support", 0xff494fdf), new FrameLayout.LayoutParams(dp(27), dp(27), Gravity.CENTER));
        intro.addView(mark, new LinearLayout.LayoutParams(dp(54), dp(54)));
        gap(intro, 16); intro.addView(text("有问题，随时留言", 24, 0xff191c1f, true));
        gap(intro, 9); TextView hint = text("描述你遇到的问题，客服会在这里回复。", 13, 0xff505a63, false);
        hint.setLineSpacing(dp(4), 1); intro.addView(hint); body.addView(intro);
        gap(body, 18); older = text("查看更早的留言", 12, 0xff505a63, false);
        older.setGravity(Gravity.CENTER); older.setMinHeight(dp(44));
        older.setVisibility(View.GONE); older.setOnClickListener(v -> load(true)); body.addView(older);
        messages = col(); body.addView(messages); scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Scrolling to within 90dp of the content's end attempts a read report; markRead itself
        // decides whether the last admin reply is visible enough.
        scroll.setOnScrollChangeListener((v, x, y, ox, oy) -> { if (scroll.getChildAt(0).getHeight() - scroll.getHeight() - y < dp(90)) markRead(); });
        LinearLayout composer = new LinearLayout(this); composer.setGravity(Gravity.CENTER_VERTICAL);
        composer.setBaselineAligned(false);
        composer.setPadding(dp(14), dp(10), dp(14), dp(12));
        composer.setBackground(NativeDesign.surface(this, 0xfaffffff, Color.WHITE, 23, Color.WHITE));
        input = new EditText(this); NativeDesign.type(input, 15, 0xff191c1f, false);
        input.setBackground(NativeDesign.surface(this, 0xfff4f4f4, 0xfff4f4f4, 12, 0xffe2e2e7));
        input.setHint("请描述你遇到的问题"); input.setHintTextColor(0xff8b91a0);
        input.setPadding(dp(16), dp(13), dp(16), dp(13)); input.setMinHeight(dp(50)); input.setMaxLines(4);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3000)});
        composer.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        send = NativeDesign.button(this, "发送", true, this::submit); send.setMinHeight(0);
        send.setPadding(dp(15), 0, dp(15), 0);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dp(74), dp(50)); sp.leftMargin = dp(10);
        composer.addView(send, sp); root.addView(composer); setContentView(root); NativeMotion.bind(root);
    }

    /**
     * Runs the action on the UI thread only while the activity is neither closed nor destroyed, so
     * results arriving after onDestroy touch no views.
     */
    void postToUi(Runnable action) {
        runOnUiThread(() -> {
            if (!closed && !isDestroyed()) action.run();
        });
    }

    void load(boolean older) {
        // Skips while a fetch is in flight, after close, when asking for older messages with no
        // cursor left, or when there is no session. With older true and beforeCursor 1234, the
        // path becomes "support?before=1234".
        if (fetching || closed || (older && beforeCursor == 0) || api.sessionValue().isEmpty()) return;
        fetching = true; if (older) this.older.setEnabled(false);
        String path = "support" + (older ? "?before=" + beforeCursor : "");
        NativeApi captured = api;
        io.execute(() -> {
            try {
                captured.accountIdentity();
                JSONObject data = captured.get(path);
                postToUi(() -> {
                    // A result from a NativeApi replaced by a later onResume is discarded.
                    if (captured != api) return;
                    synced = true;
                    syncStatus.setText("留言与客服回复已同步");
                    syncStatus.setVisibility(View.GONE);
                    render(data, older);
                });
            } catch (Exception e) {
                postToUi(() -> {
                    if (captured != api) return;
                    if (e instanceof NativeApi.LoginRequired) {
                        // On an expired login the list is emptied and last reset, so the old
                        // account's messages disappear and the next successful render rebuilds
                        // from scratch.
                        loaded.clear();
                        messages.removeAllViews();
                        last = "";
                        syncStatus.setVisibility(View.VISIBLE);
                        syncStatus.setText("登录已过期，点击重新登录");
                        // Until a sync fails for another reason, tapping the status line opens login
                        // instead of retrying.
                        syncStatus.setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)
                                .putExtra("showAccountLogin", true)));
                    } else {
                        syncStatus.setVisibility(View.VISIBLE);
                        syncStatus.setText("同步未完成，点击重试");
                        syncStatus.setOnClickListener(v -> load(false));
                    }
                    // Only a failed older-page request shows a toast; periodic refresh failures
                    // just update the status line, avoiding a toast every 5 seconds.
                    if (older) Toast.makeText(this, UserMessages.error(e), Toast.LENGTH_LONG).show();
                });
            } finally {
                // Cleared in finally so a failed fetch never blocks later ticks.
                fetching = false;
                postToUi(() -> this.older.setEnabled(true));
            }
        });
    }

    void render(JSONObject data) { render(data, false); }

    void render(JSONObject data, boolean older) {
        JSONArray list = data.optJSONArray("messages");
        if (list == null) return;
        // A first render, with nothing loaded, always counts as being at the bottom.
        boolean first = loaded.isEmpty();
        boolean bottom = first || scroll.getChildAt(0).getHeight() - scroll.getHeight() - scroll.getScrollY() < dp(100);
        // Pre-rebuild scroll offset and list height, used to keep the viewport on the same message
        // when older ones are prepended.
        int anchorY = scroll.getScrollY(), anchorH = messages.getHeight();
        // The cursor is taken only from the first page or an older-page response; periodic
        // refreshes of recent messages leave it alone, so paging continues from the oldest loaded
        // page.
        if (first || older) beforeCursor = data.optLong("beforeCursor");
        this.older.setVisibility(beforeCursor > 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < list.length(); i++) {
            JSONObject value = list.optJSONObject(i);
            if (value != null) loaded.put(value.optLong("seq", value.optLong("at")), value);
        }
        // pendingReadSeq only grows, and only from responses that report unread messages.
        if (data.optInt("unread") > 0) pendingReadSeq = Math.max(pendingReadSeq, data.optLong("lastSeq"));
        String snapshot = loaded.values().toString();
        // An unchanged merged set skips the rebuild, but a reader already at the bottom can still
        // have the reply marked read.
        if (snapshot.equals(last)) {
            if (bottom) markRead();
            return;
        }
        last = snapshot;
        // Every change rebuilds the whole list from loaded, so ordering always follows the map
        // keys rather than arrival order.
        messages.removeAllViews(); lastAdminView = null; String previousDay = "";
        for (JSONObject message : loaded.values()) {
            long at = message.optLong("at", 0);
            if (at > 0) {
                // A separator is added whenever the formatted "MM-dd HH:mm" changes, so messages
                // within the same minute share one header; messages without a positive at get none
                // and do not reset it.
                String day = DateFormat.format("MM-dd HH:mm", at).toString();
                if (!day.equals(previousDay)) {
                    TextView separator = text(day, 11, 0xff9299a8, false);
                    separator.setGravity(Gravity.CENTER); separator.setPadding(0, dp(8), 0, dp(14));
                    messages.addView(separator); previousDay = day;
                }
            }
            // Only role "user" is right-aligned; other bubbles get a label chosen from admin,
            // history, or a fallback reminder label.
            boolean mine = "user".equals(message.optString("role"));
            LinearLayout row = new LinearLayout(this); row.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
            LinearLayout bubble = new NativeBubble(this, mine,
                    Math.max(dp(160), getResources().getDisplayMetrics().widthPixels - dp(84)));
            if (!mine) {
                bubble.addView(text("admin".equals(message.optString("role")) ? "灵动客服"
                        : "history".equals(message.optString("role")) ? "历史记录" : "留言提醒", 11, 0xff494fdf, true));
                gap(bubble, 7);
            }
            TextView content = text(message.optString("text"), 15, 0xff191c1f, false);
            content.setLineSpacing(dp(4), 1); content.setTextIsSelectable(true);
            bubble.addView(content, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.leftMargin = mine ? dp(45) : 0; params.rightMargin = mine ? 0 : dp(40);
            content.setMaxWidth(getResources().getDisplayMetrics().widthPixels - dp(115));
            row.addView(bubble, params); messages.addView(row);
            // Because loaded iterates in ascending order, this ends holding the newest admin
            // message and its seq.
            if ("admin".equals(message.optString("role"))) {
                lastAdminView = content;
                adminSeq = message.optLong("seq");
            }
            gap(messages, 14);
        }
        boolean wantBottom = bottom;
        scroll.post(() -> {
            if (closed) return;
            // Older page: with anchorY 300, anchorH 2000 and a new height of 2600, the scroll
            // moves to 900, keeping the same message in view.
            if (older) scroll.scrollTo(0, Math.max(0, anchorY + messages.getHeight() - anchorH));
            else if (wantBottom) toLatest();
            else {
                scroll.scrollTo(0, anchorY);
                // A reader scrolled up is not moved; unread replies are announced through the
                // newReply button instead.
                if (data.optInt("unread") > 0) newReply.setVisibility(View.VISIBLE);
            }
        });
    }

    void markRead() {
        // Reports only after a successful sync, once the newest admin reply is laid out, at least
        // min(its height, 36dp) of it is on screen, the activity is visible, no report is in
        // flight, and the pending seq is newer than the last report.
        if (!synced || lastAdminView == null || !lastAdminView.isLaidOut()) return;
        Rect bounds = new Rect();
        if (!lastAdminView.getGlobalVisibleRect(bounds)
                || bounds.height() < Math.min(lastAdminView.getHeight(), dp(36))
                || !visible || readBusy || pendingReadSeq <= lastReadSeq || pendingReadSeq == 0) return;
        // Never reports past the newest rendered admin message: with pendingReadSeq 42 and
        // adminSeq 40, 40 is sent.
        long seq = Math.min(pendingReadSeq, adminSeq);
        if (seq <= lastReadSeq) return;
        readBusy = true;
        NativeApi captured = api;
        String session = activeSession;
        io.execute(() -> {
            try {
                // Skips the request if the account changed after the check was queued.
                if (session.equals(captured.sessionValue())) captured.post("support/read", new JSONObject().put("lastSeq", seq));
                postToUi(() -> { if (!session.equals(activeSession)) return; lastReadSeq = Math.max(lastReadSeq, seq); readBusy = false; });
            } catch (Exception ignored) { postToUi(() -> { if (session.equals(activeSession)) readBusy = false; }); }
        });
    }

    void submit() {
        if (busy) return;
        // Without a session, sending opens the login screen instead.
        if (api.sessionValue().isEmpty()) {
            startActivity(new Intent(this, MainActivity.class).putExtra("showAccountLogin", true));
            return;
        }
        String value = input.getText().toString().trim();
        if (value.isEmpty()) return;
        // Resending the same text keeps its request id so the server can drop duplicates.
        if (!value.equals(lastQuestion)) {
            lastQuestion = value;
            requestId = UUID.randomUUID().toString();
        }
        busy = true;
        send.setEnabled(false);
        send.setText("发送中");
        NativeApi captured = api;
        String session = activeSession;
        io.execute(() -> {
            try {
                captured.accountIdentity();
                JSONObject data = captured.post("support", new JSONObject()
                        .put("text", value)
                        .put("requestId", requestId));
                postToUi(() -> {
                    // A reply for a session that onResume has since replaced is dropped; that
                    // reset already re-enabled the send button.
                    if (!session.equals(activeSession)) return;
                    input.setText("");
                    requestId = "";
                    lastQuestion = "";
                    busy = false;
                    synced = true;
                    send.setEnabled(true);
                    send.setText("发送");
                    // The send response is rendered like a refresh, then the view is forced to the
                    // bottom so the new message shows.
                    render(data);
                    scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
                });
            } catch (Exception e) {
                postToUi(() -> {
                    if (!session.equals(activeSession)) return;
                    busy = false;
                    send.setEnabled(true);
                    send.setText("发送");
                    Toast.makeText(this, UserMessages.error(e), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Hides the new-reply button, then waits for the next pre-draw so heights include freshly
     * added views before scrolling to the end.
     */
    void toLatest() {
        newReply.setVisibility(View.GONE);
        // A detached list would never reach a pre-draw, so nothing is scheduled.
        if (!messages.isAttachedToWindow()) return;
        messages.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removes itself so the scroll happens once per call.
                messages.getViewTreeObserver().removeOnPreDrawListener(this);
                scroll.scrollTo(0, Math.max(0, scroll.getChildAt(0).getHeight() - scroll.getHeight()));
                // Posted so the read check runs after the scroll has moved the last admin reply
                // into view.
                scroll.post(SupportActivity.this::markRead);
                return true;
            }
        });
        messages.requestLayout();
    }

    @Override
    protected void onDestroy() {
        // closed is set first so queued postToUi actions and scroll posts become no-ops;
        // shutdownNow interrupts the background thread.
        closed = true;
        handler.removeCallbacksAndMessages(null);
        io.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onPause() { visible = false; handler.removeCallbacks(tick); super.onPause(); }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh NativeApi on each resume picks up the current session value.
        api = new NativeApi(this);
        if (!activeSession.equals(api.sessionValue())) {
            activeSession = api.sessionValue();
            loaded.clear(); messages.removeAllViews(); last = "";
            beforeCursor = 0; busy = false; readBusy = false; send.setText("发送"); send.setEnabled(true);
            lastReadSeq = 0; pendingReadSeq = 0; lastAdminView = null; newReply.setVisibility(View.GONE);
        }
        // Stays false until a network load or send succeeds, so cached data alone never triggers a
        // read report.
        synced = false;
        visible = true;
        io.execute(() -> {
            JSONObject cached = api.cached("support");
            // The cache is rendered only if nothing is loaded yet, so it never overwrites fresher
            // messages.
            if (cached != null) postToUi(() -> { if (loaded.isEmpty()) {
                render(cached);
                syncStatus.setText("正在同步新回复…");
            } });
        });
        handler.post(tick);
    }

    /**
     * Refreshes immediately and reschedules itself every 5 seconds only while visible; onPause
     * removes pending runs.
     */
    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (visible) {
                load(false);
                handler.postDelayed(this, 5_000);
            }
        }
    };

    /** Creates a vertical layout container. */
    LinearLayout col() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    int dp(int v) { return NativeDesign.dp(this, v); }

    /** Adds a transparent vertical spacer. */
    void gap(LinearLayout parent, int hp) {
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(hp)));
    }

    TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        NativeDesign.type(view, sp, color, bold);
        return view;
    }
}
