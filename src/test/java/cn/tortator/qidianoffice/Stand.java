package cn.tortator.qidianoffice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: starts the stand-in server (stubs/server) once per JVM in a process of its own,
 * installs the keystore stand-in, and signs an account in through NativeApi with the code the
 * server writes to its log.
 */
final class Stand {
    static final File TARGET = new File(System.getProperty("stub.target", "target"));
    static final File LOG = new File(TARGET, "stub-server.log");
    static final String IP = System.getProperty("stub.ip", "127.0.0.1");
    private static Process server;
    private static int phones;

    static synchronized void up() throws Exception {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new stub.AndroidKeyStoreStub());
        if (server != null && server.isAlive()) return;
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        String hotrank = System.getProperty("hotrank.base", "http://" + IP + ":8080");
        server = new ProcessBuilder(java, "-Dstub.keystore=" + new File(TARGET, "stub-tls/server.p12"), "-Dstub.ip=" + IP,
                "-Dstub.hotrankPort=" + hotrank.substring(hotrank.lastIndexOf(':') + 1), "-Dstub.hotrankTtl=2",
                "-cp", new File(TARGET, "stub-server") + File.pathSeparator + new File(TARGET, "aar/json.jar"),
                "stub.StubServer").redirectErrorStream(true).redirectOutput(LOG).start();
        Process started = server;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        for (int i = 0; i < 100 && started.isAlive(); i++) {
            if (new String(Files.readAllBytes(LOG.toPath())).contains("listening on")) return;
            Thread.sleep(100);
        }
        throw new IllegalStateException("stand-in server did not start: " + new String(Files.readAllBytes(LOG.toPath())));
    }

    /** The newest code the server logged for this purpose and contact. */
    static String code(String purpose, String contact) throws Exception {
        String prefix = "[code] " + purpose + " " + contact + " ", found = null;
        List<String> lines = Files.readAllLines(LOG.toPath());
        for (String line : lines) if (line.startsWith(prefix)) found = line.substring(prefix.length());
        if (found == null) throw new AssertionError("no code logged for " + contact);
        return found;
    }

    /** A phone number no earlier sign-in of this run used. */
    static synchronized String phone() { return String.format("139%08d", (System.nanoTime() / 1000 + ++phones) % 100_000_000L); }

    /** Signs a new account in by SMS code; the session is stored where the app reads it. */
    static NativeApi signIn(Context context, String username) throws Exception {
        up();
        NativeApi api = new NativeApi(context);
        String phone = phone();
        api.requestSmsCode(phone, "login");
        JSONObject body = new JSONObject().put("phone", phone).put("code", code("login", phone)).put("username", username);
        api.quickLogin(body);
        return api;
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void await(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("condition not met in time");
    }

    /** Every TextView (buttons and inputs included) under root whose text contains part. */
    static List<TextView> texts(View root, String part) {
        List<TextView> out = new ArrayList<>();
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) out.add((TextView) root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i), part));
        return out;
    }

    static boolean shows(Activity a, String part) { return !texts(a.getWindow().getDecorView(), part).isEmpty(); }

    /** Waits for a view showing part, then clicks it or, failing that, its nearest clickable parent. */
    static void tap(Activity a, String part) throws Exception {
        await(() -> shows(a, part));
        View v = texts(a.getWindow().getDecorView(), part).get(0);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view showing part in the newest open dialog or sheet that shows it, or null. */
    static TextView inDialog(String part) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            List<TextView> found = shown.get(i).isShowing() ? texts(shown.get(i).getWindow().getDecorView(), part) : List.of();
            if (!found.isEmpty()) return found.get(0);
        }
        return null;
    }

    /** Like tap, in an open dialog or sheet. */
    static void tapDialog(String part) throws Exception {
        await(() -> inDialog(part) != null);
        View v = inDialog(part);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of this type under root whose text or hint contains part. */
    static <T extends View> T find(View root, Class<T> type, String part) {
        if (type.isInstance(root) && (!(root instanceof TextView) || ((TextView) root).getText().toString().contains(part)
                || String.valueOf(((TextView) root).getHint()).contains(part))) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, part);
            if (found != null) return found;
        }
        return null;
    }

    /** The stand-in's small video as the picker would hand it over. */
    static final Uri VIDEO = Uri.fromFile(new File("stubs/server/placeholder.mp4"));

    /** Connects a platform account through DistributionClient, the QR counting as scanned; answers its id. */
    static String connect(DistributionClient c, String platform, String label) throws Exception {
        String id = c.call("connections", "POST", new JSONObject().put("platform", platform).put("label", label)).getString("id");
        for (int i = 0; i < 5 && !c.call("connections/" + id, "GET", null).optString("status").equals("connected"); i++) {}
        JSONArray accounts = c.call("overview", "GET", null).getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++)
            if (accounts.getJSONObject(i).getString("label").equals(label)) return accounts.getJSONObject(i).getString("id");
        throw new AssertionError("not connected: " + label);
    }

    /** Publishes the stand-in's video now to a new account on each platform, and reads the overview until all are published. */
    static void published(Context context, DistributionClient c, String title, String... platforms) throws Exception {
        JSONArray accounts = new JSONArray();
        for (String platform : platforms) accounts.put(connect(c, platform, platform + "号"));
        String asset = c.upload(context, VIDEO).getString("id");
        c.call("publish", "POST", new JSONObject().put("asset_id", asset).put("title", title).put("account_ids", accounts));
        for (int i = 0; i < 6 && !c.call("overview", "GET", null).getJSONArray("jobs").getJSONObject(0).getString("dispatch_status").equals("done"); i++) {}
    }
}
