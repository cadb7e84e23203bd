/*
 * Shows the member's point balance and recharge packs, lets the user choose a pack, creates an
 * order and follows it until it is paid or expires. load fetches the data on the background
 * executor and hands it to render on the UI thread. checkout posts an order and either finishes at
 * once or opens a cashier sheet from showCashier, whose pay button passes the link to openAlipay.
 * checkPayment polls the order through paymentHandler, and paymentComplete clears the order state
 * and reloads. The pending order number is also saved in per-account preferences, so a later check
 * can find it after the user leaves and returns.
 */
package cn.tortator.qidianoffice;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PointsRechargeActivity extends NativeActivity {
    /**
     * With a single thread, the recharge fetch, the order post and the status checks run one after
     * another and never in parallel. The executor is shut down in onDestroy.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Created on the UI thread, so the polls it runs there can touch views and fields directly.
     */
    final Handler paymentHandler = new Handler();
    NativeApi api;
    FrameLayout host;
    JSONObject member;
    NativeSheet paymentSheet;
    TextView paymentStatus;
    String selected = "";
    String paymentNumber = "";
    String requestId = "";
    /**
     * Set by load and by checkout while their request runs. Each returns at once while it is true,
     * so a running load blocks a checkout and the reverse.
     */
    boolean busy;
    /**
     * Stops a second status check from starting while one is still in flight.
     */
    boolean paymentChecking;
    /**
     * Set by onResume and cleared by onPause. While it is false, checkPayment neither runs nor
     * reschedules.
     */
    boolean resumed;
    final int INK = 0xFFF2F3F7;
    /**
     * One shared instance, so removeCallbacks can cancel any pending poll.
     */
    final Runnable paymentPoll = () -> checkPayment();

    LinearLayout col() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    int dp(float v) { return NativeDesign.dp(this, v); }
    void gap(LinearLayout p, int h) { p.addView(new View(this), new LinearLayout.LayoutParams(1, dp(h))); }
    TextView text(String s, int sp, int color, boolean bold) { TextView v = new TextView(this); NativeDesign.type(v, sp, color, bold); v.setText(s); return v; }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        api = new NativeApi(this);
        getWindow().setStatusBarColor(0xFF0A0A0A);
        getWindow().setNavigationBarColor(0xFF0A0A0A);
        getWindow().getDecorView().setSystemUiVisibility(0);
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFF0A0A0A));
        host = new FrameLayout(this); host.setBackgroundColor(0xFF0A0A0A); setContentView(host);
        load();
    }

    // Pending order numbers are stored per account.
    SharedPreferences paymentPrefs() {
        // While member is still null the name ends in guest, which is why checkPayment waits for
        // member before reading these preferences.
        return getSharedPreferences("points-recharge-cursor-" + (member == null ? "guest" : member.optString("accountId", "guest")), MODE_PRIVATE);
    }

    void load() {
        // The spinner appears only on the first load. Later reloads keep the current page until
        // render replaces it.
        if (busy) return; busy = true;
        if (member == null) {
            LinearLayout wait = col(); wait.setGravity(Gravity.CENTER);
            wait.addView(new ProgressBar(this), new LinearLayout.LayoutParams(dp(30), dp(30)));
            gap(wait, 15); wait.addView(text("正在加载", 13, 0xFFA2A6B5, false));
            host.addView(wait, new FrameLayout.LayoutParams(-1, -1));
        }
        io.execute(() -> {
            try {
                JSONObject r = api.get("membership/payments/recharge");
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    // Clearing busy before render lets checkout and reload work again. The 500 ms
                    // poll picks up any order left pending from an earlier visit.
                    busy = false; member = r; render();
                    paymentHandler.postDelayed(paymentPoll, 500);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    busy = false; if (isDestroyed()) return;
                    LinearLayout v = col(); v.setPadding(dp(24), dp(30), dp(24), dp(24));
                    v.addView(NativeDesign.back(this, this::finish)); gap(v, 30);
                    v.addView(text("暂时无法加载充值档位", 21, INK, true));
                    gap(v, 15); v.addView(NativeDesign.button(this, "重新加载", true, this::load));
                    // The error page replaces whatever was shown, the spinner or the previous
                    // page, and its button calls load again.
                    host.removeAllViews(); host.addView(v);
                    android.widget.Toast.makeText(this, UserMessages.error(error), android.widget.Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    void render() {
        host.removeAllViews();
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        LinearLayout page = col(); page.setPadding(dp(22), dp(15), dp(22), dp(30));
        page.addView(NativeDesign.back(this, this::finish));
        gap(page, 25);
        page.addView(text("积分充值", 30, INK, true));
        gap(page, 8);
        page.addView(text("让每一份灵感，继续成为作品", 13, 0xFF9C9FAE, false));
        gap(page, 28);
        LinearLayout balance = col(); balance.setPadding(dp(22), dp(23), dp(22), dp(23));
        balance.setBackground(NativeDesign.surface(this, 0xFF28243D, 0xFF15151D, 14, 0xFF454059));
        balance.addView(text("可用积分", 12, 0xFFB1A7D0, false));
        gap(balance, 9);
        balance.addView(text(String.valueOf(member.optLong("balance")), 36, 0xFFFFFFFF, true));
        gap(balance, 7);
        balance.addView(text("独立充值，不改变会员等级与有效期", 11, 0xFF9A91AD, false));
        page.addView(balance);
        gap(page, 29);
        page.addView(text("选择充值档位", 17, INK, true));
        gap(page, 15);
        JSONArray packs = member.optJSONArray("packs"); if (packs == null) packs = new JSONArray();
        // Fall back to the first pack when the current selection is no longer offered.
        boolean valid = false;
        // For example, with pack ids a and b and selected c there is no match, so selected becomes
        // a. With no packs it becomes empty and no pay button is shown.
        for (int i = 0; i < packs.length(); i++) if (selected.equals(packs.optJSONObject(i).optString("id"))) valid = true;
        if (!valid) selected = packs.length() > 0 ? packs.optJSONObject(0).optString("id") : "";
        LinearLayout row = null; JSONObject selectedPack = null;
        for (int i = 0; i < packs.length(); i++) {
            JSONObject item = packs.optJSONObject(i);
            // Even indexes start a new two-column row. With three packs, the first row holds 0 and
            // 1 and the second holds 2 and a spacer.
            if (i % 2 == 0) {
                row = new LinearLayout(this); page.addView(row);
                if (i > 0) {
                    // The row is added to page first so it gets LinearLayout params to cast and
                    // adjust. Every row after the first gets a top margin.
                    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) row.getLayoutParams();
                    p.topMargin = dp(12); row.setLayoutParams(p);
                }
            }
            final JSONObject pack = item;
            boolean selectedItem = selected.equals(item.optString("id"));
            if (selectedItem) selectedPack = item;
            LinearLayout card = col(); card.setPadding(dp(16), dp(21), dp(16), dp(21));
            card.setBackground(NativeDesign.surface(this, selectedItem ? 0xFF332B50 : 0xFF17171E, selectedItem ? 0xFF241E38 : 0xFF141419, 12, selectedItem ? 0xFF9C82D5 : 0xFF30303A));
            card.addView(text(item.optLong("points") + " 积分", 19, selectedItem ? 0xFFE8DCFF : INK, true));
            gap(card, 9);
            card.addView(text("¥" + item.optString("price"), 16, selectedItem ? 0xFFCBB7ED : 0xFFAAA6B7, false));
            // Zero width with weight 1 splits the row equally between its two cells.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            if (i % 2 == 1) params.leftMargin = dp(12);
            row.addView(card, params);
            // Picking a pack clears requestId so the next checkout gets a fresh key, then rebuilds
            // the whole page to show the new selection.
            card.setOnClickListener(v -> { selected = pack.optString("id"); requestId = ""; render(); });
            NativeMotion.bind(card);
            // Pad an odd last row so its card keeps half width.
            if (i == packs.length() - 1 && i % 2 == 0) {
                View empty = new View(this); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, 1, 1); p.leftMargin = dp(12); row.addView(empty, p);
            }
        }
        gap(page, 25);
        if (selectedPack != null) {
            JSONObject choice = selectedPack;
            page.addView(NativeDesign.button(this, "立即充值 · ¥" + selectedPack.optString("price"), true, () -> checkout(choice)));
        } else page.addView(text("充值档位暂未开放", 14, 0xFFAAA6B7, false));
        gap(page, 16);
        page.addView(text("支付成功后自动到账，可在积分明细查看。\n积分用于平台创作服务，不可提现。", 11, 0xFF858493, false));
        scroll.addView(page); host.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        NativeMotion.bind(page);
    }

    void checkout(JSONObject pack) {
        if (busy) return; busy = true;
        // A retry of the same pack after a failed request reuses the key. It is reset only by
        // choosing a pack, by expiry or by a completed payment.
        if (requestId.isEmpty()) requestId = java.util.UUID.randomUUID().toString();
        String key = requestId;
        NativeLoading.Ticket loading = NativeLoading.begin(this, "正在加载");
        io.execute(() -> {
            try {
                JSONObject order = api.post("membership/payments/recharge", new JSONObject().put("planId", pack.optString("id")).put("requestId", key));
                runOnUiThread(() -> {
                    busy = false; if (isDestroyed()) return;
                    // The order number is saved before either branch runs, so a later check can
                    // resume it if the screen is left.
                    paymentNumber = order.optString("order_no");
                    paymentPrefs().edit().putString("order", paymentNumber).apply();
                    // An order the server already reports as paid skips the cashier entirely.
                    if ("paid".equals(order.optString("status"))) paymentComplete(); else showCashier(order);
                });
            } catch (Exception e) { runOnUiThread(() -> { busy = false; if (!isDestroyed()) android.widget.Toast.makeText(this, UserMessages.error(e), android.widget.Toast.LENGTH_LONG).show(); }); }
            finally { if (loading != null) loading.close(); }
        });
    }

    void showCashier(JSONObject order) {
        if (paymentSheet != null) paymentSheet.dismiss();
        JSONObject snapshot = order.optJSONObject("snapshot");
        LinearLayout body = col();
        body.addView(text(snapshot == null ? "积分充值" : snapshot.optString("name"), 23, 0xFF25172D, true)); gap(body, 14);
        // amount_cents is shifted two decimal places, so 1990 is shown as 19.90.
        body.addView(text("¥" + new java.math.BigDecimal(order.optLong("amount_cents")).movePointLeft(2).toPlainString(), 34, 0xFFC43378, true)); gap(body, 18);
        LinearLayout radio = new LinearLayout(this); radio.setGravity(Gravity.CENTER_VERTICAL); radio.addView(text("支付宝", 17, 0xFF25172D, true));
        // The status view is kept in a field so checkPayment can update its text.
        body.addView(radio); gap(body, 12); paymentStatus = text("完成支付后自动积分充值", 13, 0xFF826277, false); body.addView(paymentStatus); gap(body, 18);
        body.addView(NativeDesign.button(this, "刷新支付结果", false, this::checkPayment));
        paymentSheet = new NativeSheet(this, "确认充值", body, true);
        TextView pay = NativeDesign.button(this, "支付宝支付", true, () -> openAlipay(order));
        paymentSheet.setFooter(pay);
        // Dismissing the sheet cancels pending polls and clears the reference, which also stops
        // checkPayment from rescheduling.
        paymentSheet.setOnDismissListener(dialog -> { paymentHandler.removeCallbacks(paymentPoll); paymentSheet = null; });
        // The first poll after opening the sheet waits 5 seconds.
        paymentSheet.show(); paymentHandler.postDelayed(paymentPoll, 5_000);
    }

    void openAlipay(JSONObject order) {
        try {
            String rawUrl = order.optString("payUrl"); Uri uri = Uri.parse(rawUrl); String host = uri.getHost();
            // Only HTTPS links to the known Alipay hosts are opened.
            if (!"https".equals(uri.getScheme()) || (!"openapi.alipay.com".equals(host) && !"openapi-sandbox.dl.alipaydev.com".equals(host) && !"qr.alipay.com".equals(host))) throw new IllegalArgumentException();
            if ("qr.alipay.com".equals(host)) {
                try {
                    // QR links are first handed to the payment app's own scheme with the link
                    // encoded. If that app is not installed, the ordinary view intent below runs
                    // instead.
                    Intent alipayIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startapp?appId=20000067&url=" + Uri.encode(rawUrl)));
                    alipayIntent.setPackage("com.eg.android.AlipayGphone"); startActivity(alipayIntent); return;
                } catch (ActivityNotFoundException ignored) { /* Keep the ordinary web action. */ }
            }
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) { android.widget.Toast.makeText(this, "暂时无法打开支付宝，请稍后重试", android.widget.Toast.LENGTH_LONG).show(); }
    }

    void checkPayment() {
        // Checks run only while resumed, not destroyed and after member has loaded.
        if (paymentChecking || !resumed || isDestroyed() || member == null) return;
        // After a restart paymentNumber is empty, so the saved number is read back. If none was
        // saved, there is nothing to check.
        if (paymentNumber.isEmpty()) paymentNumber = paymentPrefs().getString("order", "");
        if (paymentNumber.isEmpty()) return;
        paymentChecking = true; String number = paymentNumber;
        io.execute(() -> {
            try {
                // If this request fails, the next try comes after 10 seconds instead of 5, under
                // the same sheet-open and resumed conditions.
                JSONObject order = api.get("membership/payments/" + number);
                runOnUiThread(() -> {
                    // A result for a number that has since changed or been cleared is dropped.
                    paymentChecking = false; if (isDestroyed() || !number.equals(paymentNumber)) return;
                    // expires_at is compared with the current time in milliseconds. An expired
                    // order clears the saved number and key, so the next checkout starts fresh. A
                    // pending order polls again in 5 seconds, but only while the sheet is open and
                    // the activity is resumed.
                    if ("paid".equals(order.optString("status"))) paymentComplete();
                    else if (order.optLong("expires_at") <= System.currentTimeMillis()) { paymentPrefs().edit().remove("order").apply(); paymentNumber = ""; requestId = ""; if (paymentSheet != null) paymentSheet.dismiss(); android.widget.Toast.makeText(this, "订单已过期，请重新充值", android.widget.Toast.LENGTH_LONG).show(); }
                    else { if (paymentStatus != null) paymentStatus.setText("等待支付确认，完成后积分自动到账"); if (paymentSheet != null && resumed) paymentHandler.postDelayed(paymentPoll, 5_000); }
                });
            } catch (Exception ignored) { runOnUiThread(() -> { paymentChecking = false; if (!isDestroyed() && paymentSheet != null && resumed) paymentHandler.postDelayed(paymentPoll, 10_000); }); }
        });
    }

    /**
     * Cancels polling, forgets the order and its key, closes the sheet and reloads to show the new
     * balance.
     */
    void paymentComplete() { paymentHandler.removeCallbacks(paymentPoll); paymentPrefs().edit().remove("order").apply(); paymentNumber = ""; requestId = ""; if (paymentSheet != null) paymentSheet.dismiss(); android.widget.Toast.makeText(this, "充值成功，积分已到账", android.widget.Toast.LENGTH_LONG).show(); load(); }
    /**
     * On resuming, for example when returning from the payment app, the order is checked after 500
     * ms.
     */
    @Override protected void onResume() { super.onResume(); resumed = true; paymentHandler.postDelayed(paymentPoll, 500); }
    /**
     * Pending polls are dropped while paused, and onResume schedules a new one.
     */
    @Override protected void onPause() { resumed = false; paymentHandler.removeCallbacks(paymentPoll); super.onPause(); }
    /**
     * Removes every callback, closes the sheet and stops the executor. UI callbacks that still
     * arrive check isDestroyed before acting.
     */
    @Override protected void onDestroy() { paymentHandler.removeCallbacksAndMessages(null); if (paymentSheet != null) paymentSheet.dismiss(); io.shutdown(); super.onDestroy(); }
}
