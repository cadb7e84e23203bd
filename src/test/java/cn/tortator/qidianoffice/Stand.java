package cn.tortator.qidianoffice;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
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
        // Each Robolectric sandbox (another @Config or @GraphicsMode) loads this class anew: the process is kept JVM-wide.
        if (server == null) server = (Process) System.getProperties().get(Stand.class.getName());
        if (server != null && server.isAlive()) return;
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        server = new ProcessBuilder(java, "-Dstub.keystore=" + new File(TARGET, "stub-tls/server.p12"), "-Dstub.ip=" + IP,
                "-cp", new File(TARGET, "stub-server") + File.pathSeparator + new File(TARGET, "aar/json.jar"),
                "stub.StubServer").redirectErrorStream(true).redirectOutput(LOG).start();
        Process started = server;
        System.getProperties().put(Stand.class.getName(), started);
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

    /**
     * Like await, but the main looper's clock moves on with real time, so delayed posts (a screen's
     * next poll) come due as they would on a phone.
     */
    static void awaitTicking(BooleanSupplier condition) throws Exception {
        long last = System.currentTimeMillis();
        for (long end = last + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            long now = System.currentTimeMillis();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
            last = now;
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

    /** Documents handed back by pick(): content://picked.test/<name>, with the type given there. */
    public static final class Picked extends ContentProvider {
        static final Map<String, String> TYPES = new HashMap<>();
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return TYPES.get(uri.getLastPathSegment()); }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{android.provider.OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** Answers the document picker the activity just opened with a document of this name, type and content. */
    static void pick(Activity a, String name, String mime, byte[] data) {
        Robolectric.setupContentProvider(Picked.class, "picked.test");
        Uri uri = Uri.parse("content://picked.test/" + Uri.encode(name));
        Picked.TYPES.put(name, mime);
        Shadows.shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
        Intent picker = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }
}
