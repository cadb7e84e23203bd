/*
 * Draws a decorative 220-unit illustration scaled to the view's size: a glowing sphere with a
 * tilted ring, a four-point sparkle, three small media tiles and an orbiting dot, all bobbing on a
 * 12-second cycle. A repeating animator runs only while the view is attached, window-visible,
 * shown and at least partly on screen. Each of its updates invalidates the view, so onDraw
 * recomputes the frame from the uptime clock. Attach, visibility aggregation and scroll changes
 * start the loop through animateIfVisible, while leaving the screen, hiding or detaching cancel it
 * through stop.
 */
package cn.tortator.qidianoffice;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;

final class NativeCreativeArt extends View {

    /**
     * Shared by every drawing step. Its shader, style, color and stroke settings carry over from
     * one step to the next, so each step resets the ones it depends on.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect viewport = new Rect();
    /**
     * Runs on every scroll in the view tree. getLocalVisibleRect returns false once no part of the
     * view is on screen, so scrolling it away cancels the loop and scrolling it back restarts it.
     */
    private final ViewTreeObserver.OnScrollChangedListener viewportChanged = () -> {
        if (getLocalVisibleRect(viewport)) animateIfVisible();
        else stop();
    };
    /**
     * Non-null exactly while a loop is running. animateIfVisible uses it as the guard against
     * starting a second animator.
     */
    private ValueAnimator orbit;
    private float phase;

    NativeCreativeArt(Context context) {
        super(context);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Every condition must hold before an animator is created. Returning early when orbit is
     * already set makes the repeated calls from the attach, visibility and scroll callbacks
     * harmless.
     */
    private void animateIfVisible() {
        if (!isAttachedToWindow() || getWindowVisibility() != VISIBLE || !isShown()
                || !getLocalVisibleRect(viewport) || !NativeMotion.enabled(getContext())
                || orbit != null) return;
        // Rises by one over 12000 ms and repeats forever, so one repetition lasts exactly as long
        // as the cycle used in onDraw.
        orbit = ValueAnimator.ofFloat(phase, phase + 1f);
        orbit.setDuration(12000);
        orbit.setInterpolator(new LinearInterpolator());
        orbit.setRepeatCount(ValueAnimator.INFINITE);
        orbit.addUpdateListener(animation -> {
            // Checked on every frame, so turning motion off mid-loop cancels the animator and
            // resets phase. The invalidate below still requests one last redraw, which onDraw
            // renders at offset zero.
            if (!NativeMotion.enabled(getContext())) {
                stop();
                phase = 0f;
            } else {
                // Keeps phase in [0, 1): for example, an animated value of 1.2 becomes 0.2.
                phase = (float) animation.getAnimatedValue() % 1f;
            }
            // This redraw request is what advances the picture, because onDraw derives each frame
            // from the uptime clock.
            invalidate();
        });
        orbit.start();
    }

    /**
     * Cancels and clears the animator so that a later animateIfVisible can create a fresh one.
     * Does nothing when no loop is running.
     */
    private void stop() {
        if (orbit != null) {
            orbit.cancel();
            orbit = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Added here and removed on detach, so the listener only receives events while the view is
        // attached.
        getViewTreeObserver().addOnScrollChangedListener(viewportChanged);
        // Deferred to a later message on the UI thread, so the visibility checks run after the
        // current attach call has returned.
        post(this::animateIfVisible);
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        if (isVisible) animateIfVisible();
        else stop();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing a listener from an observer that is no longer alive throws, hence the check.
        if (getViewTreeObserver().isAlive()) {
            getViewTreeObserver().removeOnScrollChangedListener(viewportChanged);
        }
        stop();
        super.onDetachedFromWindow();
    }

    /**
     * Strokes an open polyline from a flat list of x,y pairs. For example, 16,29,23,21 moves to
     * (16,29) and draws a line to (23,21). The list needs an even count of at least two values.
     */
    private void line(Canvas canvas, float... points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int index = 2; index < points.length; index += 2) {
            path.lineTo(points[index], points[index + 1]);
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Draws one 56x44 tile at (x, y), turned by rotate degrees about (28, 23). Type 0 draws a
     * frame with a zigzag and a dot, type 1 a frame with a filled triangle, and any other value
     * three lines. save and restore keep the transform local to the tile.
     */
    private void media(Canvas canvas, float x, float y, float rotate, int type) {
        canvas.save();
        canvas.translate(x, y);
        canvas.rotate(rotate, 28f, 23f);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        // A faint rounded rectangle shifted 1 unit right and 5 units down acts as a soft shadow
        // beneath the tile.
        paint.setColor(0x086A4D89);
        canvas.drawRoundRect(1f, 5f, 58f, 49f, 13f, 13f, paint);
        paint.setShader(new LinearGradient(0f, 0f, 56f, 46f, 0xFFFFFFFF, 0xE9F5F3FF, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(0f, 0f, 56f, 44f, 12f, 12f, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRoundRect(.5f, .5f, 55.5f, 43.5f, 12f, 12f, paint);
        paint.setStrokeWidth(2f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(type == 0 ? 0xFF8D73DF : type == 1 ? 0xFFDC4C88 : 0xFF5F9BDF);
        if (type == 0) {
            canvas.drawRoundRect(14f, 11f, 42f, 33f, 5f, 5f, paint);
            line(canvas, 16f, 29f, 23f, 21f, 30f, 28f, 35f, 23f, 40f, 28f);
            // Fill is switched on only after the frame and zigzag are stroked, so only the dot is
            // filled.
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(35f, 17f, 2f, paint);
        } else if (type == 1) {
            canvas.drawRoundRect(14f, 11f, 42f, 33f, 5f, 5f, paint);
            Path triangle = new Path();
            triangle.moveTo(25f, 17f);
            triangle.lineTo(33f, 22f);
            triangle.lineTo(25f, 27f);
            triangle.close();
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(triangle, paint);
        } else {
            line(canvas, 17f, 14f, 38f, 14f);
            line(canvas, 17f, 22f, 34f, 22f);
            line(canvas, 17f, 30f, 29f, 30f);
        }
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Maps the 220x220 design space onto the view and stretches it if the view isn't square.
        // For example, a 440x330 view scales by 2 horizontally and 1.5 vertically.
        canvas.scale(getWidth() / 220f, getHeight() / 220f);
        // Gives the position within the 12-second cycle. At 3000 ms of uptime the offset is 0.25,
        // the angle is pi/2, and floatY reaches its peak of 3, so everything drawn after the
        // translate moves 3 units. When motion is disabled, the scene is frozen at offset zero.
        float offset = NativeMotion.enabled(getContext())
                ? (SystemClock.uptimeMillis() % 12000) / 12000f : 0f;
        float angle = offset * (float) Math.PI * 2f;
        float floatY = (float) Math.sin(angle) * 3f;
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new RadialGradient(114f, 114f, 94f, 0x45DACDFB, 0x00DACDFB,
                Shader.TileMode.CLAMP));
        // The halo and the floor shadow are drawn before the translate, so they stay still while
        // the sphere bobs.
        canvas.drawCircle(114f, 114f, 94f, paint);
        paint.setShader(null);
        paint.setColor(0x0B6D548E);
        canvas.drawOval(48f, 177f, 183f, 195f, paint);
        canvas.translate(0f, floatY);

        // The full tilted ring is drawn before the sphere so that the sphere covers its middle.
        // The front half is redrawn over the sphere further down.
        canvas.save();
        canvas.rotate(-18f, 114f, 119f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.4f);
        paint.setColor(0xB8FFFFFF);
        canvas.drawOval(10f, 87f, 216f, 150f, paint);
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new RadialGradient(92f, 83f, 94f, new int[]{0xFFFFFFFF, 0xFFDEF5FF,
                0xFFBBB2F6, 0xFF8B79DF}, new float[]{0f, .29f, .64f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(115f, 115f, 59f, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f);
        paint.setColor(0xE8FFFFFF);
        canvas.drawCircle(115f, 115f, 58.4f, paint);

        paint.setStrokeWidth(2.4f);
        paint.setColor(0xFFFFFFFF);
        paint.setShader(new LinearGradient(60f, 60f, 166f, 170f, new int[]{0xAFFFFFFF, 0x00FFFFFF,
                0x6866CBFF}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(115f, 115f, 56.7f, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x70FFFFFF);
        canvas.save();
        // The highlight rocks up to 3 degrees either way, in step with the bob.
        canvas.rotate(-30f + (float) Math.sin(angle) * 3f, 94f, 81f);
        canvas.drawOval(76f, 69f, 112f, 80f, paint);
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new RadialGradient(94f, 84f, 30f, 0xDDFFFFFF, 0x00FFFFFF,
                Shader.TileMode.CLAMP));
        canvas.drawCircle(94f, 84f, 30f, paint);
        paint.setShader(null);
        // Four cubic curves joining the top (115,84), right (141,115), bottom (115,146) and left
        // (89,115) points form a four-pointed sparkle centred on the sphere.
        Path star = new Path();
        star.moveTo(115f, 84f);
        star.cubicTo(121f, 105f, 126f, 109f, 141f, 115f);
        star.cubicTo(126f, 120f, 121f, 126f, 115f, 146f);
        star.cubicTo(109f, 126f, 104f, 120f, 89f, 115f);
        star.cubicTo(104f, 109f, 109f, 105f, 115f, 84f);
        paint.setColor(0xFFFFFFFF);
        canvas.drawPath(star, paint);
        // Redrawing the 0 to 180 degree half of the same rotated oval over the sphere puts that
        // part of the ring in front of it.
        canvas.save();
        canvas.rotate(-18f, 114f, 119f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f);
        paint.setColor(0xFAFFFFFF);
        canvas.drawArc(10f, 87f, 216f, 150f, 0f, 180f, false, paint);
        canvas.restore();
        // Each tile bobs by 2 units with a different phase shift (0.8, 2 and 4 radians), so the
        // tiles move out of step. The first tile also rocks 1 degree around its base tilt of 9
        // degrees.
        media(canvas, 145f, 39f + (float) Math.sin(angle + 0.8) * 2f, 9f
                + (float) Math.sin(angle), 0);
        media(canvas, 33f, 144f + (float) Math.sin(angle + 2f) * 2f, -8f, 1);
        media(canvas, 23f, 47f + (float) Math.sin(angle + 4f) * 2f, -10f, 2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF79CCE8);
        // The dot travels an ellipse with radii 89 by 31 around (113,118) once per cycle. At angle
        // pi/2 it sits at (113,149).
        canvas.drawCircle(113f + (float) Math.cos(angle) * 89f, 118f
                + (float) Math.sin(angle) * 31f, 4f, paint);
        paint.setColor(0xFFDCA2D1);
        canvas.drawCircle(185f, 165f, 3.5f, paint);
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(185f, 165f, 1.2f, paint);
        // Matches the save at the top of onDraw, undoing the scale and the float translation.
        canvas.restore();
    }

}
