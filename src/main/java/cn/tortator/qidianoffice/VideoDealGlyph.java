/*
 * Draws a white play triangle and a gold coin badge bearing a yen sign, with each shape placed as
 * a fraction of the view size so it scales with its bounds.
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Play triangle with a yen badge in the lower right corner. */
final class VideoDealGlyph extends View {
    /**
     * Shared by every shape, so each drawing step sets its own style and colour before use.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused across draws and reset each time, so onDraw allocates no new Path.
     */
    private final Path play = new Path();

    VideoDealGlyph(Context c) {
        super(c);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        // For a 100 by 100 view the triangle runs from (30,27) to a tip at (63,46) and back to
        // (30,65).
        float left = w * .30f, top = h * .27f, right = w * .63f, bottom = h * .65f;
        play.reset();
        play.moveTo(left, top);
        play.lineTo(right, (top + bottom) / 2f);
        play.lineTo(left, bottom);
        play.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        c.drawPath(play, paint);

        // The radius follows the width only. At 100 by 100 the coin sits at (73,73) with radius 19
        // and reaches 92 on each axis. In a 100 by 50 view it would extend past the bottom edge.
        float cx = w * .73f, cy = h * .73f, r = w * .19f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFD166);
        c.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        // The inner ring sits at 78% of the radius; its stroke scales with width but never drops
        // below one pixel.
        paint.setStrokeWidth(Math.max(1f, w * .035f));
        paint.setColor(0x66FFFFFF);
        c.drawCircle(cx, cy, r * .78f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF4A3A06);
        paint.setTextSize(r * 1.25f);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(NativeDesign.face(getContext(), true));
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the glyph is centred vertically on cy.
        c.drawText("¥", cx, cy - (paint.descent() + paint.ascent()) / 2f, paint);
    }
}
