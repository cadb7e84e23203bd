/*
 * Builds a bottom-sheet grab handle and adds drag-to-dismiss to a panel. attach gives each listed
 * view its own touch listener, which moves the shared panel with the finger and then either runs
 * the supplied collapse action or animates the panel back to rest. collapseOf makes that action:
 * it slides the panel off downward and dismisses the dialog, and a shared one-element flag makes
 * only its first call take effect.
 */
package cn.tortator.qidianoffice;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

final class SheetDrag {
    private SheetDrag() {}

    static View handle(Context context) {
        FrameLayout row = new FrameLayout(context);
        row.setPadding(0, NativeDesign.dp(context, 9), 0, NativeDesign.dp(context, 5));
        row.setContentDescription("向下滑动收起");
        View bar = new View(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFDFE2EC);
        bg.setCornerRadius(NativeDesign.dp(context, 2));
        bar.setBackground(bg);
        // The bar is at least 3 pixels tall, even on low-density screens where 4dp rounds smaller.
        row.addView(bar, new FrameLayout.LayoutParams(
                NativeDesign.dp(context, 38), Math.max(3, NativeDesign.dp(context, 4)), Gravity.CENTER));
        return row;
    }

    /**
     * Each listener keeps its own start point, but all of them move the same panel; returning true
     * on ACTION_DOWN claims the gesture, so MOVE and UP events follow.
     */
    static void attach(View panel, Runnable collapse, View... interactiveViews) {
        Context context = panel.getContext();
        int dismissDistance = NativeDesign.dp(context, 86);
        for (View target : interactiveViews) {
            if (target == null) continue;
            target.setOnTouchListener(new View.OnTouchListener() {
                float startY;
                long startAt;

                @Override public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            startY = event.getRawY();
                            startAt = System.currentTimeMillis();
                            // Stops a running spring-back so it does not fight the finger.
                            panel.animate().cancel();
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            float delta = event.getRawY() - startY;
                            // Clamped at 0, so upward drags leave the panel at its resting spot.
                            panel.setTranslationY(Math.max(0, delta));
                            return true;
                        case MotionEvent.ACTION_UP:
                            float dragged = event.getRawY() - startY;
                            // The 1 ms floor avoids dividing by zero, and velocity is in pixels
                            // per ms. At 3x density, a 100px drag in 80ms gives 1.25, which is
                            // above 0.9 and past 30dp (90px), so it collapses even though it is
                            // under 86dp (258px).
                            float elapsed = Math.max(1, System.currentTimeMillis() - startAt);
                            float velocity = dragged / elapsed;
                            // Collapse on a long drag, or a shorter but fast downward fling
                            if (dragged > dismissDistance
                                    || (dragged > NativeDesign.dp(context, 30) && velocity > 0.9F)) {
                                collapse.run();
                            } else {
                                panel.animate().translationY(0).setDuration(160).setInterpolator(NativeMotion.EASE).start();
                            }
                            return true;
                        case MotionEvent.ACTION_CANCEL:
                            // A cancelled gesture always springs back and never collapses.
                            panel.animate().translationY(0).setDuration(140).setInterpolator(NativeMotion.EASE).start();
                            return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * The caller owns finished and can share it with other dismiss paths, so a second trigger is
     * ignored.
     */
    static Runnable collapseOf(Dialog dialog, View panel, boolean[] finished) {
        return () -> {
            if (finished[0]) return;
            finished[0] = true;
            // With motion off, the dialog closes at once without sliding.
            if (!NativeMotion.enabled(panel.getContext())) {
                if (dialog.isShowing()) dialog.dismiss();
                return;
            }
            panel.animate().cancel();
            panel.animate()
                    .translationY(panel.getHeight() + NativeDesign.dp(panel.getContext(), 28))
                    .setDuration(170)
                    .setInterpolator(NativeMotion.EASE)
                    .withEndAction(() -> {
                        // The dialog may already have been dismissed elsewhere while the slide was
                        // running.
                        if (dialog.isShowing()) dialog.dismiss();
                    })
                    .start();
        };
    }
}
