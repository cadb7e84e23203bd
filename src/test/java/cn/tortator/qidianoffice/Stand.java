package cn.tortator.qidianoffice;

import android.app.Activity;
import android.content.Context;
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

import org.json.JSONObject;
import org.robolectric.Shadows;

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
        server = new ProcessBuilder(java, "-Dstub.keystore=" + new File(TARGET, "stub-tls/server.p12"), "-Dstub.ip=" + IP,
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

    /** Like await, with the main looper's clock moving so timed polls fire. */
    static void pump(BooleanSupplier condition) throws Exception {
        await(() -> { Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700)); return condition.getAsBoolean(); });
    }

    /** The latest dialog's window while it shows (sheets, confirmations, choice lists), else an empty view. */
    static View dialog() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? new View(org.robolectric.RuntimeEnvironment.getApplication()) : d.getWindow().getDecorView();
    }

    /** The first shown TextView under root whose text is exactly label, or null. */
    static TextView exact(View root, String label) {
        for (TextView t : texts(root, label)) if (t.getText().toString().equals(label) && t.isShown()) return t;
        return null;
    }

    /** Waits until exactly label shows under root, then clicks it or its nearest clickable parent. */
    static void click(java.util.function.Supplier<View> root, String label) throws Exception {
        await(() -> exact(root.get(), label) != null);
        View v = exact(root.get(), label);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a view showing part, then clicks it or, failing that, its nearest clickable parent. */
    static void tap(Activity a, String part) throws Exception {
        await(() -> shows(a, part));
        View v = texts(a.getWindow().getDecorView(), part).get(0);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
