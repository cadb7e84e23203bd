/*
 * An Activity that lays its content view out edge to edge and keeps it clear of system bars and
 * the on-screen keyboard by changing padding. onCreate picks a motion or a blank transition, reads
 * windowIsFloating and forces adjust-resize, and each setContentView then calls installInsets
 * unless the window floats. installInsets stores the view's original padding once in bases and a
 * five-slot array in states. On API 30+ an insets listener fills the side and top slots, and a 90
 * ms poll fills the keyboard slot; sync adds both to the base padding. fitAboveKeyboard is a
 * separate poll that lifts a panel with translationY instead.
 */
package cn.tortator.qidianoffice;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.EditText;

import java.util.WeakHashMap;

public class NativeActivity extends Activity {
    private boolean floating;
    /**
     * Original padding per view, kept from the first installInsets call so that later calls add
     * insets to it and not to padding that already includes them.
     */
    private static final WeakHashMap<View,int[]> bases = new WeakHashMap<>();
    /**
     * Per view: [0..2] left, top and right insets, [3] keyboard overlap used as bottom padding,
     * [4] tallest height seen while no keyboard was detected.
     */
    private static final WeakHashMap<View,int[]> states = new WeakHashMap<>();

    @Override protected void onCreate(Bundle save) {
        super.onCreate(save);
        if (NativeMotion.enabled(this))
            overridePendingTransition(animation("ld_enter"), animation("ld_under"));
        else overridePendingTransition(0, 0);
        // When this is true, safe skips inset padding.
        TypedArray a = obtainStyledAttributes(new int[]{android.R.attr.windowIsFloating});
        floating = a.getBoolean(0, false);
        a.recycle();
        resize(getWindow());
    }
    private int animation(String name) {
        // getIdentifier returns 0 for a missing resource, and overridePendingTransition treats 0
        // as no animation.
        return getResources().getIdentifier(name, "anim", getPackageName());
    }
    @Override public void finish() {
        super.finish();
        if (NativeMotion.enabled(this))
            overridePendingTransition(animation("ld_return"), animation("ld_exit"));
        else overridePendingTransition(0, 0);
    }

    @Override public void setContentView(View v) {
        super.setContentView(v);
        safe(v);
    }
    @Override public void setContentView(View v, ViewGroup.LayoutParams p) {
        super.setContentView(v, p);
        safe(v);
    }
    private void safe(View v) {
        if (!floating) installInsets(getWindow(), v);
    }

    static void resize(Window window) {
        // Clears the adjust bits (mask 0xf0) and sets 0x10, adjust-resize, keeping the low state
        // bits; e.g. a mode of 0x23 becomes 0x13.
        window.setSoftInputMode((window.getAttributes().softInputMode & ~0xf0) | 0x10);
    }
    static void installInsets(Window window, View view) {
        resize(window);
        int[] base = bases.get(view);
        if (null == base) {
            base = new int[]{view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                    view.getPaddingBottom()};
            bases.put(view, base);
        }
        int[] values = states.get(view);
        if (null == values) {
            values = new int[5];
            states.put(view, values);
        }
        final int[] state = values;
        final int[] previous = base;
        if (Build.VERSION.SDK_INT >= 30) {
            // Content now draws behind the bars, which is why the padding below is needed.
            window.setDecorFitsSystemWindows(false);
            window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
            window.setNavigationBarColor(android.graphics.Color.TRANSPARENT);
            window.setNavigationBarContrastEnforced(false);
            view.setOnApplyWindowInsetsListener((View target, WindowInsets raw) -> {
                android.graphics.Insets insets = raw.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                state[0] = insets.left;
                state[1] = insets.top;
                state[2] = insets.right;
                sync(view, previous, state);
                // Consuming the insets keeps children from receiving them, so nested views do not
                // pad a second time.
                return WindowInsets.CONSUMED;
            });
            view.requestApplyInsets();
        }
        watchKeyboard(view, base, state);
    }
    static void watchKeyboard(View view, int[] base, int[] state) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable check = new Runnable() {
            @Override public void run() {
                if (!view.isAttachedToWindow()) return;
                int bottom = 0;
                try {
                    Rect visible = new Rect();
                    view.getWindowVisibleDisplayFrame(visible);
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    // Overlap is how far the view's bottom on screen reaches past the visible
                    // frame; e.g. a view ending at 2200 over a frame ending at 1400 gives 800.
                    bottom = Math.max(0, location[1] + view.getHeight() - visible.bottom);
                } catch (Exception ignored) {}
                int physical = view.getHeight();
                // A height more than the dp(120) value below the recorded one means the window has
                // already resized for the keyboard; e.g. recorded 2000, dp(120) of 360, current
                // 1500 counts as resized.
                boolean visibleKeyboard = state[4] > 0 && physical > 0 &&
                        physical < state[4] - NativeDesign.dp(view.getContext(), 120);
                if (bottom <= 0 && !visibleKeyboard && physical > 0) state[4] = physical;
                // The window has already made room, so padding as well would lift the content
                // twice.
                int keyboard = visibleKeyboard ? 0 : bottom;
                // Changes of 2 px or less are ignored, so small jitter does not re-pad.
                if (Math.abs(state[3] - keyboard) > 2) {
                    state[3] = keyboard;
                    sync(view, base, state);
                    view.post(() -> keepCursorVisible(view));
                }
                // Runs again every 90 ms while attached; the early return on detach ends the
                // chain.
                handler.postDelayed(this, 90);
            }
        };
        if (view.isAttachedToWindow()) handler.post(check);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View attached) {
                handler.removeCallbacks(check);
                handler.post(check);
            }
            @Override public void onViewDetachedFromWindow(View detached) {
                handler.removeCallbacks(check);
            }
        });
    }
    // 每 90ms 轮询一次, 用 translationY 把面板整体抬到键盘上方.
    static void fitAboveKeyboard(View panel) {
        if (null == panel) return;
        Handler handler = new Handler(Looper.getMainLooper());
        final int[] last = {0};
        Runnable check = new Runnable() {
            @Override public void run() {
                if (!panel.isAttachedToWindow()) return;
                int keyboard = 0;
                try {
                    Rect visible = new Rect();
                    panel.getWindowVisibleDisplayFrame(visible);
                    int[] location = new int[2];
                    panel.getLocationOnScreen(location);
                    // Subtracts the current lift so the reading uses the untranslated bottom;
                    // otherwise each lift would shrink the next measurement.
                    int base = location[1] + panel.getHeight() - Math.round(panel.getTranslationY());
                    // Lift that keeps the bottom the dp(8) value above the visible frame; e.g.
                    // bottom 2000, frame 1300, margin 24 gives 724.
                    keyboard = Math.max(0, base - (visible.bottom - NativeDesign
                            .dp(panel.getContext(), 8)));
                } catch (Exception ignored) {}
                if (Math.abs(keyboard - last[0]) > 2) {
                    last[0] = keyboard;
                    panel.setTranslationY(-keyboard);
                }
                handler.postDelayed(this, 90);
            }
        };
        if (panel.isAttachedToWindow()) handler.post(check);
        panel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View attached) {
                handler.removeCallbacks(check);
                handler.post(check);
            }
            @Override public void onViewDetachedFromWindow(View detached) {
                handler.removeCallbacks(check);
            }
        });
    }
    static void sync(View view, int[] base, int[] state) {
        pad(view, base, state[0], state[1], state[2], state[3]);
    }
    static void keepCursorVisible(View root) {
        View focus = root.findFocus();
        if (!(focus instanceof EditText)) return;
        EditText edit = (EditText) focus;
        if (null == edit.getLayout()) return;
        int offset = Math.max(0, Math.min(edit.getSelectionEnd(), edit.length()));
        int line = edit.getLayout().getLineForOffset(offset);
        // Moves the caret line from layout coordinates into the EditText's own coordinates.
        int top = edit.getLayout().getLineTop(line) + edit.getTotalPaddingTop() - edit.getScrollY();
        int bottom = edit.getLayout().getLineBottom(line) + edit.getTotalPaddingTop()
                - edit.getScrollY();
        // 较矮的输入框把整个框高也纳入请求矩形.
        if (edit.getHeight() < NativeDesign.dp(edit.getContext(), 160)) bottom = Math.max(bottom, edit.getHeight());
        Rect visible = new Rect(0, Math.max(0, top), edit.getWidth(),
                bottom + NativeDesign.dp(edit.getContext(), 12));
        edit.requestRectangleOnScreen(visible, true);
    }
    static void pad(View view, int[] base, int left, int top, int right, int bottom) {
        int l = base[0] + left;
        int t = base[1] + top;
        int r = base[2] + right;
        int b = base[3] + bottom;
        // setPadding runs only on a real change, so the 90 ms poll does not request a layout each
        // time.
        if (view.getPaddingLeft() != l || view.getPaddingTop() != t ||
                view.getPaddingRight() != r || view.getPaddingBottom() != b)
            view.setPadding(l, t, r, b);
    }
}
