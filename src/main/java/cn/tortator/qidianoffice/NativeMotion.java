/*
 * Motion helpers for the UI: press feedback for clickable views, snapshot page transitions,
 * particle bursts, staggered entrances and a frame-driven spring. The animating helpers check
 * enabled() directly or through Spring, so system animator settings or the "reduce" preference
 * make them skip or jump to the final state. Spring feeds each frame's value to an Update
 * callback, which bind, select and the menu icon use to set scale or progress. page needs two
 * steps: call it before the content changes to take the snapshot, then run the returned Runnable
 * after.
 */
package cn.tortator.qidianoffice;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Choreographer;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.util.WeakHashMap;

final class NativeMotion {
    static final int BLUE = 0xff494fdf;
    static final Interpolator EASE = new PathInterpolator(.2f, 0, .15f, 1);
    /**
     * Lets bind run again on the same tree without stacking listeners; weak keys let dropped views
     * be collected.
     */
    private static final WeakHashMap<View, Boolean> bound = new WeakHashMap<>();

    static boolean enabled(Context c) {
        return android.animation.ValueAnimator.areAnimatorsEnabled() &&
                !c.getSharedPreferences("motion", Context.MODE_PRIVATE).getBoolean("reduce", false);
    }

    static int strength(Context c) {
        return c.getSharedPreferences("motion", Context.MODE_PRIVATE).getInt("strength", 65);
    }

    static int dp(Context c, float value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    static void haptic(View view, int strength) {
        SharedPreferences preferences = view.getContext().getSharedPreferences("motion", Context.MODE_PRIVATE);
        if (!preferences.getBoolean("haptics", true) || strength(view.getContext()) == 0) return;
        // The parameter is the event level, not the preference: above 1 it gives CONFIRM on API 30
        // and later, 0 gives CLOCK_TICK, and anything else, including level 2 before API 30, gives
        // VIRTUAL_KEY.
        int feedback = strength > 1 && Build.VERSION.SDK_INT >= 30 ? HapticFeedbackConstants.CONFIRM :
                strength == 0 ? HapticFeedbackConstants.CLOCK_TICK : HapticFeedbackConstants.VIRTUAL_KEY;
        view.performHapticFeedback(feedback);
    }

    static void bind(final View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited first, so a non-clickable container still gets its clickable
            // descendants bound.
            for (int i = 0; i < group.getChildCount(); i++) bind(group.getChildAt(i));
        }
        if (!view.hasOnClickListeners() || view instanceof EditText || view instanceof CompoundButton ||
                bound.containsKey(view)) return;
        bound.put(view, Boolean.TRUE);
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(-1);
        mask.setCornerRadius(dp(view.getContext(), 20));
        final RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(0x20494fdf),
                view.getForeground() == null ? null : view.getBackground(), mask);
        if (view.getForeground() == null) view.setForeground(ripple);
        else view.setBackground(ripple);
        final Spring spring = new Spring(view, 1f, scale -> {
            view.setScaleX(scale);
            view.setScaleY(scale);
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
            }

            public void onViewDetachedFromWindow(View v) {
                spring.stop();
                view.setScaleX(1);
                view.setScaleY(1);
            }
        });
        view.setOnTouchListener((v, event) -> {
            if (!view.isEnabled()) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    ripple.setHotspot(event.getX(), event.getY());
                    // Ripple alpha grows with strength: at 65, 12 + 19.5 truncates to 31, about 12
                    // percent; with motion off it is transparent.
                    ripple.setColor(ColorStateList.valueOf(enabled(view.getContext()) ?
                            ((int) (12 + strength(view.getContext()) * .30f) << 24) | 0x494fdf : 0));
                    if (enabled(view.getContext()))
                        spring.to(1 - (.016f + strength(view.getContext()) * .024f / 100), 0, null);
                    else return false;
                    break;
                case MotionEvent.ACTION_UP:
                    // Release springs back with a 0.65 kick toward 1; without motion the scale
                    // snaps.
                    if (enabled(view.getContext())) spring.to(1, .65f, null);
                    else spring.snap(1);
                    // Only while still pressed, so lifting after sliding off the view stays
                    // silent.
                    if (view.isPressed()) haptic(view, 0);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    spring.to(1, 0, null);
                    break;
                case MotionEvent.ACTION_MOVE:
                    ripple.setHotspot(event.getX(), event.getY());
                    break;
            }
            // Always false, so the view's own click and pressed-state handling still run.
            return false;
        });
    }

    static Runnable page(final FrameLayout host, final ScrollView scroll, final int direction) {
        // A no-op when motion is off or the host has no size yet, since no bitmap can be made.
        if (!enabled(host.getContext()) || host.getWidth() == 0 || host.getHeight() == 0)
            return () -> {
            };
        // Drops every child after the first, clearing snapshot layers from an earlier call still
        // fading.
        for (int i = host.getChildCount() - 1; i > 0; i--) host.removeViewAt(i);
        final Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(host.getWidth(), host.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Shifting by the scroll offset captures the region on screen rather than the top of
            // the content.
            canvas.translate(-scroll.getScrollX(), -scroll.getScrollY());
            scroll.draw(canvas);
        } catch (OutOfMemoryError e) {
            return () -> {
            };
        }
        final ImageView layer = new ImageView(host.getContext());
        layer.setImageBitmap(bitmap);
        layer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        layer.setScaleType(ImageView.ScaleType.FIT_XY);
        host.addView(layer, new FrameLayout.LayoutParams(-1, -1));
        scroll.animate().cancel();
        // The real content stays hidden and pushed 14 dp in the given direction until the Runnable
        // runs.
        scroll.setAlpha(0);
        scroll.setTranslationX(dp(host.getContext(), direction * 14));
        // New content slides in over 240 ms while the snapshot fades and drifts 10 dp the other
        // way over 200 ms, then is removed and its bitmap recycled.
        return () -> {
            scroll.animate().alpha(1).translationX(0).setDuration(240).setInterpolator(EASE).start();
            layer.animate().alpha(0).translationX(dp(host.getContext(), -direction * 10)).setDuration(200)
                    .setInterpolator(EASE).withEndAction(() -> {
                host.removeView(layer);
                layer.setImageDrawable(null);
                bitmap.recycle();
            }).start();
        };
    }

    static void success(final View root, int level) {
        haptic(root, level);
        if (!enabled(root.getContext()) || strength(root.getContext()) < 10) return;
        // Count scales with level and strength: at 65 the factor is 0.4 + 0.39 = 0.79, so level 2
        // gives round(6.32) = 6 and level 1 gives round(3.16) = 3, never below 2.
        int count = Math.max(2, Math.round((level > 1 ? 8 : 4) * (.4f + strength(root.getContext()) * .6f / 100)));
        float density = root.getResources().getDisplayMetrics().density;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Centre is at mid-width and a quarter of the height, at most 180 dp down; at strength 65
        // the level 2 radius is 44 × 0.8425 ≈ 37 dp.
        final float cx = root.getWidth() * .5f, cy = Math.min(root.getHeight() * .25f, 180 * density),
                distance = (level > 1 ? 44 : 25) * density * (.55f + strength(root.getContext()) * .45f / 100);
        final float[] phase = {0};
        final Drawable particles = new Drawable() {
            public void draw(Canvas canvas) {
                float v = phase[0];
                for (int i = 0; i < count; i++) {
                    double a = i * (Math.PI * 2) / count - Math.PI / 2;
                    paint.setColor(new int[]{BLUE, 0xffffcf66, 0xffb58ae8}[i % 3]);
                    paint.setAlpha((int) (210 * (1 - v)));
                    // As phase goes 0 to 1, each dot moves from 18 to 118 percent of the radius,
                    // sinks by 20 dp times v², fades from alpha 210 to 0 and shrinks from 2.4 to
                    // 0.96 dp.
                    float d = distance * (.18f + v);
                    canvas.drawCircle(cx + (float) Math.cos(a) * d,
                            cy + (float) Math.sin(a) * d + 20 * density * v * v,
                            Math.max(0, 2.4f * density * (1 - v * .6f)), paint);
                }
            }

            public void setAlpha(int alpha) {
            }

            public void setColorFilter(ColorFilter colorFilter) {
            }

            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
        particles.setBounds(0, 0, root.getWidth(), root.getHeight());
        // The overlay draws above all content without taking part in layout.
        root.getOverlay().add(particles);
        ValueAnimator p = ValueAnimator.ofFloat(0, 1);
        p.setDuration(level > 1 ? 480 : 340);
        p.setInterpolator(new DecelerateInterpolator());
        p.addUpdateListener(a -> {
            phase[0] = (float) a.getAnimatedValue();
            particles.invalidateSelf();
        });
        p.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                root.getOverlay().remove(particles);
            }
        });
        p.start();
    }

    static void arrive(View view, int delay) {
        if (!enabled(view.getContext())) return;
        view.animate().cancel();
        view.setAlpha(0);
        view.setTranslationY(dp(view.getContext(), 7));
        view.animate().alpha(1).translationY(0).setStartDelay(Math.min(delay, 140)).setDuration(240)
                .setInterpolator(EASE).withEndAction(() -> {
            view.setAlpha(1);
            view.setTranslationY(0);
        }).start();
    }

    static void reveal(ViewGroup group) {
        // Only visible children taller than 10 dp count, at most six, with delays 0, 24 … 120 ms;
        // rank advances only for those, so skipped children leave no gap.
        int rank = 0;
        for (int i = 0; i < group.getChildCount() && rank < 6; i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && child.getHeight() > dp(child.getContext(), 10))
                arrive(child, 24 * rank++);
        }
    }

    static void select(final View view) {
        if (!enabled(view.getContext())) return;
        view.setScaleX(.96f);
        view.setScaleY(.96f);
        final Spring spring = new Spring(view, .96f, value -> {
            view.setScaleX(value);
            view.setScaleY(value);
        });
        final View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
            }

            // Stopping clears the spring's end callback, so the listener removes itself here
            // instead.
            public void onViewDetachedFromWindow(View v) {
                spring.stop();
                view.removeOnAttachStateChangeListener(this);
            }
        };
        view.addOnAttachStateChangeListener(listener);
        spring.to(1, .45f, () -> view.removeOnAttachStateChangeListener(listener));
    }

    /**
     * Damped spring stepped once per display frame; stiffness 440 and damping 31 give a damping
     * ratio of 31 / (2√440) ≈ 0.74, so it overshoots slightly before settling.
     */
    static final class Spring implements Choreographer.FrameCallback {
        private final View owner;
        private final Update update;
        float x, target, velocity;
        private Runnable end;
        private boolean running;
        private long last;

        Spring(View owner, float start, Update update) {
            this.owner = owner;
            x = target = start;
            this.update = update;
        }

        /**
         * Keeps the current velocity, so a reversal mid-flight turns smoothly.
         */
        void to(float value) {
            to(value, velocity, null);
        }

        void to(float value, float initialVelocity, Runnable next) {
            target = value;
            velocity = initialVelocity;
            // Replaces any pending end callback without running it.
            end = next;
            if (!enabled(owner.getContext())) {
                stop();
                x = value;
                velocity = 0;
                update.set(value);
                if (next != null) next.run();
                return;
            }
            // If frames are already posted, only the target changes and the loop picks it up.
            if (!running) {
                running = true;
                last = 0;
                Choreographer.getInstance().postFrameCallback(this);
            }
        }

        void snap(float value) {
            stop();
            target = x = value;
            velocity = 0;
            update.set(value);
        }

        void stop() {
            running = false;
            last = 0;
            end = null;
            Choreographer.getInstance().removeFrameCallback(this);
        }

        public void doFrame(long frameTimeNanos) {
            if (!running) return;
            // Motion turned off mid-flight: jumps to the target but still runs the saved callback,
            // which snap clears.
            if (!enabled(owner.getContext())) {
                Runnable callback = end;
                snap(target);
                if (callback != null) callback.run();
                return;
            }
            // A detached owner also jumps to the target, but its end callback is dropped.
            if (!owner.isAttachedToWindow()) {
                snap(target);
                return;
            }
            // The first frame has no previous time, so it assumes 1/60 s; a long pause advances at
            // most 32 ms.
            float dt = last == 0 ? .016666668f : Math.min(.032f, (frameTimeNanos - last) / 1_000_000_000f);
            last = frameTimeNanos;
            float stiffness = 440f, damping = 31f, step = dt / 4;
            // Four semi-implicit Euler substeps, velocity before position; at 60 fps each is about
            // 4.2 ms.
            for (int i = 0; i < 4; i++) {
                velocity += (-stiffness * (x - target) - damping * velocity) * step;
                x += velocity * step;
            }
            update.set(x);
            // Settled within 0.0007 of the target and below 0.008 per second; running is cleared
            // before the callback, so the callback may start a new animation.
            if (Math.abs(x - target) < .0007 && Math.abs(velocity) < .008) {
                x = target;
                velocity = 0;
                update.set(x);
                running = false;
                Runnable callback = end;
                end = null;
                if (callback != null) callback.run();
            } else Choreographer.getInstance().postFrameCallback(this);
        }
    }

    interface Update {
        void set(float value);
    }
}
