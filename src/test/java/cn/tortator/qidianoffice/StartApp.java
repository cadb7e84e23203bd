/*
 * Launches MainActivity with a launcher intent once the server from Stand.up is running, draws its
 * window at a fixed 1080×2340 size into target/start-screen.png, and prints every visible
 * non-empty text on it. The order matters: the server must be up before the activity's first
 * requests, and the main looper is idled before the view tree is measured and drawn.
 */
package cn.tortator.qidianoffice;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the stand-in server, launches MainActivity as the launcher
 * would, saves the first screen as target/start-screen.png and prints the screen's text. Not a
 * test: its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start() throws Exception {
        Stand.up();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The condition is already true, so await idles the main looper once and returns at once,
        // letting the work the activity posted during setup run before the capture.
        Stand.await(() -> true);
        View root = a.getWindow().getDecorView();
        // Measuring and laying out with EXACTLY specs gives the capture a fixed phone-sized frame
        // whatever display size the sandbox uses.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2340);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(Stand.TARGET, "start-screen.png");
        // PNG is lossless, so Bitmap.compress ignores the quality value of 100.
        try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("Screen saved to " + png.getAbsolutePath() + "\nScreen text:\n" + text);
    }

    /**
     * Depth-first, parent before children, one line per text. A view that is not VISIBLE
     * (INVISIBLE or GONE) stops the walk there, so its whole subtree is left out even where
     * children are visible themselves.
     */
    static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
