/*
 * Draws an animated decorative cover, all sized from the view height: a gradient backdrop, two
 * drifting glows, twinkling dots, an outlined oval, three tilted chat-style bubbles, bouncing
 * dots, two pulsing sparks and a vignette. onSizeChanged builds the shaders that onDraw reuses,
 * and onDraw derives every moving value from the seconds elapsed since construction. Animation is
 * a self-rescheduling loop: onDraw posts run after 24 ms, run invalidates, and the next onDraw
 * posts again. The scheduled flag keeps onDraw from posting while a frame is already pending. The
 * scroll listener and the attach and detach hooks stop or restart that loop as the view leaves or
 * re-enters the screen or window.
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

final class InspirationHeroArt extends View implements Runnable {
    /**
     * Shared by every solid and shader draw, so each shader draw sets the shader back to null
     * before later solid-colour draws reuse the paint.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final Path path = new Path();
    private final Rect visible = new Rect();
    /**
     * Time zero for the animation clock used in onDraw.
     */
    private final long origin = SystemClock.uptimeMillis();
    private final ViewTreeObserver.OnScrollChangedListener viewportChanged = () -> {
        // When hidden or fully scrolled off screen, the pending frame is cancelled and the flag
        // cleared so a later onDraw may schedule again; when visible, invalidating lets onDraw
        // restart the loop.
        if (!isShown() || !getGlobalVisibleRect(visible)) {
            removeCallbacks(this);
            scheduled = false;
        } else {
            invalidate();
        }
    };
    private Shader background;
    private Shader tealGlow;
    private Shader violetGlow;
    private Shader vignette;
    private float width;
    private float height;
    private float scale;
    /**
     * True while a run callback is posted and has not yet fired.
     */
    private boolean scheduled;

    InspirationHeroArt(Context context) {
        super(context);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeJoin(Paint.Join.ROUND);
        setContentDescription("灵感对话动画封面");
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        width = w;
        height = h;
        // With a zero size the shaders stay null, and onDraw returns early on the same check.
        if (width <= 0 || height <= 0) return;
        // Geometry is written for a 208-unit-high layout, e.g. a 416 px tall view gives scale 2
        // and doubles every offset and radius.
        scale = height / 208f;
        background = new LinearGradient(0, 0, width, height, new int[]{0xff0a1c22, 0xff123037, 0xff101f3a}, new float[]{0f, .55f, 1f}, Shader.TileMode.CLAMP);
        // Both glows are centred on the origin, so drawGlow moves the canvas instead of building
        // new shaders each frame.
        tealGlow = new RadialGradient(0, 0, 112f * scale, new int[]{0x6b2fbfae, 0x262fbfae, 0x002fbfae}, new float[]{0f, .55f, 1f}, Shader.TileMode.CLAMP);
        violetGlow = new RadialGradient(0, 0, 92f * scale, new int[]{0x5c6a4fd0, 0x1f6a4fd0, 0x006a4fd0}, new float[]{0f, .55f, 1f}, Shader.TileMode.CLAMP);
        // Transparent in the middle and darkening toward the edges, reaching full edge colour at
        // 0.8 of the larger side.
        vignette = new RadialGradient(width * .62f, height * .48f, Math.max(width, height) * .8f, new int[]{0x00000000, 0x1f000000, 0x66040d12}, new float[]{0f, .6f, 1f}, Shader.TileMode.CLAMP);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (width <= 0 || height <= 0) return;
        boolean motion = NativeMotion.enabled(getContext());
        // With motion disabled, t is fixed at 1.4 s, giving a still frame, and the scheduling
        // check at the end of onDraw never posts.
        float t = motion ? (SystemClock.uptimeMillis() - origin) / 1000f : 1.4f;
        fill.setShader(background);
        canvas.drawRect(0, 0, width, height, fill);

        // Each glow circles its anchor by up to 14 and 10 design units, using different
        // frequencies on x and y so the path does not repeat quickly.
        drawGlow(canvas, tealGlow, width * .7f + (float) Math.sin(t * .21f) * 14f * scale,
                height * .34f + (float) Math.cos(t * .17f) * 10f * scale, 112f * scale);
        drawGlow(canvas, violetGlow, width * .86f + (float) Math.cos(t * .19f) * 10f * scale,
                height * .72f + (float) Math.sin(t * .23f) * 9f * scale, 92f * scale);

        for (int i = 0; i < 14; i++) {
            // Fixed scattered positions, e.g. i=1 sits 97% across and 53% down, while i=2 wraps to
            // 94% across and 6% down.
            float x = width * (((i * 97) % 100) / 100f);
            float y = height * (((i * 53) % 100) / 100f);
            // Alpha swings between 30 and 76, and each dot is offset 0.9 rad from the previous one
            // so they twinkle out of step.
            int alpha = (int) (30 + 46 * (.5 + .5 * Math.sin(t * 1.25f + i * .9f)));
            fill.setShader(null);
            fill.setColor((alpha << 24) | 0xcfeee9);
            // Radius cycles through 0.9, 1.3 and 1.7 design units by i % 3.
            canvas.drawCircle(x, y, (.9f + (i % 3) * .4f) * scale, fill);
        }

        float focusX = width * .66f, focusY = height * .5f;
        line.setStrokeWidth(1f * scale);
        line.setColor(0x28d8fff4);
        canvas.drawOval(focusX - 84f * scale, focusY - 74f * scale, focusX + 96f * scale, focusY + 80f * scale, line);

        // Bubbles step upward with opacity rising from .55 to 1; the index picks each bubble's
        // tilt, accent colour and text lines.
        bubble(canvas, focusX + 6f * scale, focusY + 10f * scale, 88f * scale, 30f * scale, t, 1, .55f);
        bubble(canvas, focusX - 16f * scale, focusY - 26f * scale, 76f * scale, 26f * scale, t, 2, .78f);
        bubble(canvas, focusX + 18f * scale, focusY - 58f * scale, 62f * scale, 22f * scale, t, 3, 1f);
        for (int d = 0; d < 3; d++) {
            // Negative sine values are clamped to zero, so each dot rises only during half its
            // cycle and rests otherwise; the 0.7 rad offsets make the three dots ripple.
            float lift = motion ? (float) Math.max(0, Math.sin(t * 2.4f + d * .7f)) * 2.2f * scale : 0f;
            fill.setColor(0xff6fe3c9);
            canvas.drawCircle(focusX - 2f * scale + d * 9 * scale, focusY + 34f * scale - lift, 2.2f * scale, fill);
        }

        spark(canvas, width * .6f, height * .22f, 7f * scale, t * .5f);
        spark(canvas, width * .93f, height * .44f, 5f * scale, t * .4f + 1.2f);
        // Drawn last so the vignette darkens everything beneath it.
        fill.setShader(vignette);
        canvas.drawRect(0, 0, width, height, fill);
        fill.setShader(null);
        // Posts the next frame only when motion is on, no frame is pending, and the view is
        // attached, visible and at least partly on screen.
        if (motion && !scheduled && isAttachedToWindow() && getWindowVisibility() == VISIBLE
                && isShown() && getGlobalVisibleRect(visible)) { scheduled = true; postDelayed(this, 24); }
    }

    private void drawGlow(Canvas canvas, Shader shader, float x, float y, float radius) {
        // The canvas is moved to the glow centre because the shader gradient is anchored at the
        // origin.
        canvas.save(); canvas.translate(x, y); fill.setShader(shader); canvas.drawCircle(0, 0, radius, fill);
        fill.setShader(null); canvas.restore();
    }

    /**
     * Draws in local coordinates with the origin at the bubble's top-left; save and restore keep
     * the translate and rotate from leaking into later draws. Alphas scale by opacity, e.g. 31 ×
     * .55 gives 17.
     */
    private void bubble(Canvas canvas, float x, float y, float w, float h, float t, int index, float opacity) {
        float wave = (float) Math.sin(t * .9f + index * 1.3f) * 2.4f * scale;
        canvas.save();
        canvas.translate(x, y + wave);
        // Tilt is -2.4° for index 2, 2° for index 3 and -1° otherwise.
        canvas.rotate(index == 2 ? -2.4f : index == 3 ? 2f : -1f);
        box.set(0, 0, w, h);
        fill.setColor(((int) (31 * opacity) << 24) | 0xffffff);
        canvas.drawRoundRect(box, h * .34f, h * .34f, fill);
        fill.setColor(((int) (20 * opacity) << 24) | 0xffffff);
        canvas.drawRoundRect(0, 1.4f * scale, w, h, h * .34f, h * .34f, fill);
        line.setStrokeWidth(.9f * scale); line.setColor(((int) (61 * opacity) << 24) | 0xd8fff4);
        canvas.drawRoundRect(box, h * .34f, h * .34f, line);

        // Avatar dot, with index 3 using a different accent colour from the other bubbles.
        fill.setColor(((int) (140 * opacity) << 24) | (index == 3 ? 0x7ce8c5 : 0x9a86f0));
        canvas.drawCircle(h * .52f, h * .5f, h * .2f, fill);
        fill.setColor(((int) (217 * opacity) << 24) | 0xffffff);
        canvas.drawCircle(h * .52f, h * .5f, h * .075f, fill);
        fill.setColor(((int) (112 * opacity) << 24) | 0xffffff);
        // Text lines run to 72% of the width, or 58% for index 2, which also gets no second line.
        canvas.drawRoundRect(h * .86f, h * .32f, w * (index == 2 ? .58f : .72f), h * .42f, 1.4f * scale, 1.4f * scale, fill);
        if (index != 2) {
            fill.setColor(((int) (56 * opacity) << 24) | 0xffffff);
            canvas.drawRoundRect(h * .86f, h * .56f, w * (index == 3 ? .6f : .78f), h * .66f, 1.3f * scale, 1.3f * scale, fill);
        }
        canvas.restore();
    }

    /**
     * Four-point star whose tips pulse between 0.44 and 1.0 of size, while the quadratic control
     * points at 0.18 × size pinch the sides inward.
     */
    private void spark(Canvas canvas, float x, float y, float size, float offset) {
        float pulse = (float) Math.sin(offset) * .28f + .72f;
        fill.setColor(0x99fff6d8);
        path.reset();
        path.moveTo(x, y - size * pulse);
        path.quadTo(x + size * .18f, y - size * .18f, x + size * pulse, y);
        path.quadTo(x + size * .18f, y + size * .18f, x, y + size * pulse);
        path.quadTo(x - size * .18f, y + size * .18f, x - size * pulse, y);
        path.quadTo(x - size * .18f, y - size * .18f, x, y - size * pulse);
        canvas.drawPath(path, fill);
    }

    @Override public void run() {
        // Cleared before anything else so the next onDraw may post again; if the view is no longer
        // shown, the loop stops until the scroll listener or attach invalidates.
        scheduled = false;
        if (isAttachedToWindow() && getWindowVisibility() == VISIBLE && isShown()) invalidate();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets scrolling pause or resume the loop, and the invalidate starts the first frame.
        getViewTreeObserver().addOnScrollChangedListener(viewportChanged);
        invalidate();
    }

    @Override protected void onDetachedFromWindow() {
        // Removes the listener and any pending frame so nothing runs while detached; clearing the
        // flag lets a later attach restart the loop.
        getViewTreeObserver().removeOnScrollChangedListener(viewportChanged);
        removeCallbacks(this);
        scheduled = false;
        super.onDetachedFromWindow();
    }
}
