/*
 * Draws an animated membership orb on the canvas, scaled from a 128-unit design square to the
 * view's size, with more rings and crystals for higher tiers. onDraw paints the layers back to
 * front from the seconds elapsed since construction, then posts this Runnable about 33 ms later.
 * run re-checks visibility and invalidates, which calls onDraw again and keeps the loop going. The
 * scheduled flag is shared by onDraw, run, the scroll listener and the visibility callbacks, so at
 * most one frame is pending. Each path that stops drawing clears the flag, so a later invalidate
 * can restart the loop.
 */
package cn.tortator.qidianoffice;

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
import android.widget.FrameLayout;

final class MemberAuraView extends FrameLayout implements Runnable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect visible = new Rect();
    /**
     * Runs on scrolls in the window: if the view is back on screen, invalidating restarts the
     * frame loop that run stopped while it was hidden; otherwise the pending frame is cancelled
     * and the flag cleared.
     */
    private final ViewTreeObserver.OnScrollChangedListener viewportChanged = () -> {
        if (isShown() && getGlobalVisibleRect(visible)) invalidate();
        else { removeCallbacks(this); scheduled = false; }
    };
    /**
     * True while a frame post is queued, so repeated onDraw calls cannot stack several posts.
     */
    private boolean scheduled;

    /**
     * Animation time t is measured from this uptime, so each instance starts its motion at phase
     * zero.
     */
    private final long origin;
    private final int tier;


    MemberAuraView(Context context, int level) {
      super(context);
      origin = SystemClock.uptimeMillis();
      // Clamped to 0..4; drawing only distinguishes 0, 1 and 2 or more, so levels 3 and 4 render
      // like 2.
      tier = Math.max(0, Math.min(level, 4));
      // A FrameLayout skips onDraw by default; without this the orb would never paint.
      setWillNotDraw(false);
      setContentDescription((tier == 0 ? "基础会员" : tier == 1 ? "增强会员" : "高级会员") + "动态光球");
    }

    /**
     * fill and stroke clear the shader first, so a gradient left by an earlier layer cannot leak
     * into a plain-colour shape.
     */
    private void fill(int color) { paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(color); }
    private void stroke(int color, float width) { paint.setShader(null); paint.setStyle(Paint.Style.STROKE); paint.setColor(color); paint.setStrokeWidth(width); paint.setStrokeCap(Paint.Cap.ROUND); }
    private int tint() { return tier >= 2 ? 0xfff3c872 : (tier >= 1 ? 0xff9fb7ff : 0xffc1caff); }

    /**
     * Draws a diamond centred at (cx, cy), 2*size tall and 1.3*size wide, gradient-filled through
     * the tier tint, outlined and split by a faint vertical spine; save and restore keep the
     * rotation local.
     */
    private void crystal(Canvas canvas, float cx, float cy, float size, float angle) {
      canvas.save();
      canvas.translate(cx, cy);
      canvas.rotate(angle);
      Path shape = new Path();
      shape.moveTo(0, -size); shape.lineTo(size * .65f, 0); shape.lineTo(0, size); shape.lineTo(-size * .65f, 0); shape.close();
      // Opaque white paint colour lets the shader's own alphas through unmodified.
      fill(0xffffffff);
      paint.setShader(new LinearGradient(-size, -size, size, size, new int[]{0xffffffff, tint(), 0xff9a8fe8}, null, Shader.TileMode.CLAMP));
      canvas.drawPath(shape, paint); paint.setShader(null);
      stroke(0xcaffffff, .8f); canvas.drawPath(shape, paint);
      stroke(0x75ffffff, .7f); canvas.drawLine(0, -size, 0, size, paint);
      canvas.restore();
    }

    /**
     * Draws half of one elliptical ring; called with front false before the sphere and true after
     * it, so the back half sits behind the sphere and the front half crosses over it.
     */
    private void orbit(Canvas canvas, float t, int ring, boolean front) {
      canvas.save();
      // Tilt per ring: ring 0 at -25 degrees, ring 1 at 34, ring 2 at 93.
      canvas.rotate(ring * 59 - 25);
      float radiusX = 43f;
      float radiusY = 17f + ring * 4f;
      // Masking with 0x00ffffff keeps the tint's RGB and ORing in a new alpha byte; the same
      // pattern makes every translucent tint colour here.
      stroke(ring == 0 ? 0xaaffffff : (tint() & 0x00ffffff) | 0xa0000000, 1.3f);
      // In Android's y-down coordinates, 0 to 180 degrees sweeps the lower half and 180 to 360 the
      // upper half.
      canvas.drawArc(-radiusX, -radiusY, radiusX, radiusY, front ? 0 : 180, 180, false, paint);
      if (front) {
        // Bead angle in radians: outer rings run faster (0.50, 0.62, 0.74 rad/s) and start 2 rad
        // further on, so the beads are spread apart.
        float fraction = t * (0.50f + ring * 0.12f) + ring * 2f;
        float x = (float) Math.cos(fraction) * radiusX;
        float y = (float) Math.sin(fraction) * radiusY;
        fill(0xffffffff); canvas.drawCircle(x, y, 2.4f, paint);
      }
      canvas.restore();
    }

    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      boolean moving = NativeMotion.enabled(getContext());
      // With motion disabled t is frozen at 1 second, giving one static frame and no rescheduling
      // below.
      float t = moving ? (SystemClock.uptimeMillis() - origin) / 1000f : 1.0f;
      canvas.save();
      canvas.translate(getWidth() * .5f, getHeight() * .5f);
      // Fits the 128-unit design square to the smaller side: a 124x132 px view gives scale 124/128
      // ≈ 0.97.
      float scale = Math.min(getWidth(), getHeight()) / 128f; canvas.scale(scale, scale);

      fill(0xffffffff);
      paint.setShader(new RadialGradient(0, 0, 50f, new int[]{(tint() & 0x00ffffff) | 0x55000000, 0x00ffffff}, null, Shader.TileMode.CLAMP));
      canvas.drawCircle(0, 0, 50f, paint); paint.setShader(null);
      // The halo and the shadow ellipse are drawn before the bob translation, so they stay still
      // while the orb floats.
      fill(0x180e153b); canvas.drawOval(-29, 32, 30, 39, paint);

      // Vertical float of ±2 units with a period of about 5 seconds (2π/1.25).
      canvas.translate(0, moving ? (float) Math.sin(t * 1.25f) * 2f : 0);
      // One ring for tier 0, two for tier 1, three for tier 2 and above.
      int rings = tier >= 2 ? 3 : (tier >= 1 ? 2 : 1);
      for (int ring = 0; ring < rings; ring++) orbit(canvas, t, ring, false);

      fill(0xffffffff);
      paint.setShader(new RadialGradient(-13, -17, 58, new int[]{0xffffffff, 0xffd9efff, tint(), tier >= 2 ? 0xffb08246 : 0xff777ed0}, new float[]{0f, .28f, .66f, 1f}, Shader.TileMode.CLAMP));
      canvas.drawCircle(0, 0, 29f, paint); paint.setShader(null);
      stroke(0xefffffff, 1f); canvas.drawCircle(0, 0, 28.7f, paint);
      stroke((tint() & 0x00ffffff) | 0xa0000000, 2f); canvas.drawArc(-26, -26, 26, 26, 25, 120, false, paint);
      fill(0xffffffff);
      paint.setShader(new RadialGradient(-10, -12, 24, new int[]{0x99ffffff, 0x00ffffff}, null, Shader.TileMode.CLAMP));
      canvas.drawCircle(-5, -5, 24, paint); paint.setShader(null);

      canvas.save(); canvas.rotate(-30 + (float) Math.sin(t * .8f) * 4f); fill(0xbaffffff);
      canvas.drawOval(-19, -22, 9, -14, paint); canvas.restore();

      // This layer turns at 9 degrees per second; the thin arc inside adds a further 18 degrees
      // per second.
      canvas.save(); canvas.rotate(t * 9f);
      Path petal = new Path(); petal.moveTo(-12, -15); petal.cubicTo(15, -19, -15, 17, 12, 15);
      stroke(0x9effffff, 4); canvas.drawPath(petal, paint);
      stroke(0x80ffffff, 1); canvas.drawArc(-19, -19, 19, 19, t * 18f, 110, false, paint);
      canvas.restore();

      canvas.save(); canvas.rotate((float) Math.sin(t * .4f) * 10f);
      // Six triangles at 60-degree steps reaching an 18 by 22 ellipse, alternating bright and dim
      // top colour stops.
      for (int shard = 0; shard < 6; shard++) {
        double a1 = shard * Math.PI / 3, a2 = (shard + 1) * Math.PI / 3;
        Path facet = new Path(); facet.moveTo(0, 2);
        facet.lineTo((float) Math.cos(a1) * 18f, (float) Math.sin(a1) * 22f);
        facet.lineTo((float) Math.cos(a2) * 18f, (float) Math.sin(a2) * 22f); facet.close();
        fill(0xffffffff);
        paint.setShader(new LinearGradient(-18, -22, 18, 22, new int[]{shard % 2 == 0 ? 0x99ffffff : 0x22ffffff, (tint() & 0x00ffffff) | 0x66000000, 0x11ffffff}, null, Shader.TileMode.CLAMP));
        canvas.drawPath(facet, paint); paint.setShader(null);
      }
      stroke(0x99ffffff, .7f);
      Path cage = new Path(); cage.moveTo(0, -22); cage.lineTo(18, -11); cage.lineTo(18, 11);
      cage.lineTo(0, 24); cage.lineTo(-18, 11); cage.lineTo(-18, -11); cage.close();
      canvas.drawPath(cage, paint); canvas.restore();
      // Front ring halves go over the sphere, followed by the tier-dependent crystals.
      for (int ring = 0; ring < rings; ring++) orbit(canvas, t, ring, true);
      crystal(canvas, 31, -27, 7, t * 14f);
      if (tier >= 2) {
        // Tier 2 and above adds a crystal travelling a 43 by 34 ellipse at 0.7 rad/s, with a
        // 24-degree arc drawn just before its current angle.
        float angle = t * .7f, x = (float) Math.cos(angle) * 43f, y = (float) Math.sin(angle) * 34f;
        stroke(0x66ffe7aa, 2); canvas.drawArc(-43, -34, 43, 34, (float) Math.toDegrees(angle) - 24, 24, false, paint);
        crystal(canvas, x, y, 4, t * 30f);
      }
      if (tier >= 1) crystal(canvas, -34, 16, 5, -t * 18f);
      if (tier >= 2) {
        crystal(canvas, 19, 33, 5, t * 21f);
        stroke(0x88ffe2a2, 1); canvas.drawArc(-46, -46, 46, 46, t * 16f, 80, false, paint);
      }
      canvas.restore();
      // Queues the next frame about 33 ms out (roughly 30 fps) only while animating and actually
      // on screen.
      if (moving && !scheduled && isAttachedToWindow() && getWindowVisibility() == View.VISIBLE && isShown() && getGlobalVisibleRect(visible)) {
        scheduled = true; postDelayed(this, 33);
      }
    }

    @Override public void run() {
      // Cleared first so the draw triggered below can queue the next frame; if the view is hidden
      // the loop just ends until a visibility or scroll callback invalidates.
      scheduled = false;
      if (isAttachedToWindow() && getWindowVisibility() == View.VISIBLE && isShown() && getGlobalVisibleRect(visible)) invalidate();
    }

    @Override protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      getViewTreeObserver().addOnScrollChangedListener(viewportChanged);
      invalidate();
    }

    @Override public void onVisibilityAggregated(boolean visible) {
      super.onVisibilityAggregated(visible);
      // Hiding cancels the queued frame; becoming visible invalidates so onDraw restarts the loop.
      if (visible) invalidate(); else { removeCallbacks(this); scheduled = false; }
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
      super.onWindowVisibilityChanged(visibility);
      if (visibility == View.VISIBLE) invalidate(); else { removeCallbacks(this); scheduled = false; }
    }

    @Override protected void onDetachedFromWindow() {
      // Calling a dead observer throws, so the listener is removed only from a live one.
      if (getViewTreeObserver().isAlive()) getViewTreeObserver().removeOnScrollChangedListener(viewportChanged);
      removeCallbacks(this); scheduled = false; super.onDetachedFromWindow();
    }
  }
