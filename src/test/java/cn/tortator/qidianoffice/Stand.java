package cn.tortator.qidianoffice;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.WindowManagerGlobal;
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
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
    /** How long the stand-in keeps a payment order open (pending) before it expires. */
    static final int ORDER_SECONDS = 8;
    private static Process server;
    private static int phones;

    static synchronized void up() throws Exception {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new stub.AndroidKeyStoreStub());
        // Each Robolectric sandbox (another @Config or @GraphicsMode) loads this class anew: the process is kept JVM-wide.
        if (server == null) server = (Process) System.getProperties().get(Stand.class.getName());
        if (server != null && server.isAlive()) return;
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        String hotrank = System.getProperty("hotrank.base", "http://" + IP + ":8080");
        server = new ProcessBuilder(java, "-Dstub.keystore=" + new File(TARGET, "stub-tls/server.p12"), "-Dstub.ip=" + IP, "-Dstub.orderSeconds=" + ORDER_SECONDS,
                "-Dstub.hotrankPort=" + hotrank.substring(hotrank.lastIndexOf(':') + 1), "-Dstub.hotrankTtl=2",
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

    /** Every TextView (buttons and inputs included) under root whose text contains part. */
    static List<TextView> texts(View root, String part) {
        List<TextView> out = new ArrayList<>();
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) out.add((TextView) root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i), part));
        return out;
    }

    /** What shows part: the latest open dialog's views first, then the activity's. */
    static List<TextView> showing(Activity a, String part) {
        List<TextView> out = new ArrayList<>();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) out.addAll(texts(dialog.getWindow().getDecorView(), part));
        out.addAll(texts(a.getWindow().getDecorView(), part));
        return out;
    }

    /** Lets the clock run on by seconds (timers and polls fire), then lets their answers land. */
    static void later(int seconds) throws Exception {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
        Thread.sleep(300);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Like await, with the main looper's clock moving so timed polls fire. */
    static void pump(BooleanSupplier condition) throws Exception {
        await(() -> { Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700)); return condition.getAsBoolean(); });
    }

    /** The latest dialog's window while it shows (sheets, confirmations, choice lists), else an empty view. */
    static View dialog() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? new View(org.robolectric.RuntimeEnvironment.getApplication()) : d.getWindow().getDecorView();
    }

    /** Waits until exactly label shows under root, then clicks it or its nearest clickable parent. */
    static void click(java.util.function.Supplier<View> root, String label) throws Exception {
        await(() -> exact(root.get(), label) != null);
        click(exact(root.get(), label));
    }

    /** Taps the button that opens the document picker and answers it with a new PNG file. */
    static void pickPng(Activity a, String button) throws Exception {
        tap(a, button);
        android.content.Intent picker = Shadows.shadowOf(a).getNextStartedActivity();
        if (!android.content.Intent.ACTION_OPEN_DOCUMENT.equals(picker.getAction())) throw new AssertionError("no picker opened");
        Shadows.shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new android.content.Intent().setData(png(a, 1200, 800)));
    }

    /** A w×h PNG in one colour, written to the app's cache as a file the pickers can return. */
    static android.net.Uri png(Context context, int w, int h) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, 0x3a7bd5);
        File file = new File(context.getCacheDir(), "picked-" + System.nanoTime() + ".png");
        javax.imageio.ImageIO.write(image, "png", file);
        return android.net.Uri.fromFile(file);
    }

    static boolean shows(Activity a, String part) { return !showing(a, part).isEmpty(); }

    /**
     * Waits for a view showing part (one showing exactly part first), then clicks it or, failing
     * that, its nearest clickable parent.
     */
    static void tap(Activity a, String part) throws Exception {
        await(() -> shows(a, part));
        List<TextView> found = showing(a, part);
        click(found.stream().filter(t -> t.getText().toString().equals(part)).findFirst().orElse(found.get(0)));
    }

    /** The first TextView under root whose whole text is text, or null. */
    static TextView exact(View root, String text) {
        for (TextView v : texts(root, text)) if (v.getText().toString().equals(text)) return v;
        return null;
    }

    /** Waits for a view whose whole text is text on the activity's screen, then taps it as tap does. */
    static void tapExact(Activity a, String text) throws Exception {
        await(() -> exact(a.getWindow().getDecorView(), text) != null);
        click(exact(a.getWindow().getDecorView(), text));
    }

    private static void click(View v) {
        while (!v.hasOnClickListeners() && !(v instanceof android.widget.CompoundButton) && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every TextView showing part in any window: activities, dialogs and sheets. */
    static List<TextView> onScreen(String part) {
        List<TextView> out = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) out.addAll(texts(root, part));
        return out;
    }

    /** Like tap, for a view in any window (a dialog or a sheet); a matching button goes first. */
    static void tapOnScreen(String part) throws Exception {
        await(() -> !onScreen(part).isEmpty());
        click(onScreen(part).stream().filter(View::hasOnClickListeners).findFirst().orElse(onScreen(part).get(0)));
    }

    /**
     * The view showing part (one showing exactly part first) in the newest open dialog or sheet
     * that shows it, or null.
     */
    static TextView inDialog(String part) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            List<TextView> found = shown.get(i).isShowing() ? texts(shown.get(i).getWindow().getDecorView(), part) : List.of();
            if (!found.isEmpty()) return found.stream().filter(t -> t.getText().toString().equals(part)).findFirst().orElse(found.get(0));
        }
        return null;
    }

    /** Like tap, in an open dialog or sheet. */
    static void tapDialog(String part) throws Exception {
        await(() -> inDialog(part) != null);
        click(inDialog(part));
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
