/*
 * Draws a square badge for a platform id, scaled from a 48-unit grid to the view size. A fixed
 * chain of id comparisons picks the background color and then the white glyph drawn over it. Ids
 * other than the five checked get the last background color and the default glyph. One Paint is
 * reused, and its text and stroke settings carry over between draws.
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class PlatformIcon extends View {
    /**
     * The id chooses both the color and the glyph; "channels" has its own glyph but shares the
     * default background.
     */
    final String id;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    PlatformIcon(Context context, String id) {
        super(context);
        this.id = id;
        // The icon is marked as unimportant for accessibility, so screen readers skip it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        // Non-square views stretch the 48-unit drawing, because X and Y are scaled independently.
        canvas.save(); canvas.scale(getWidth() / 48f, getHeight() / 48f);
        paint.setStyle(Paint.Style.FILL); paint.setColor(id.equals("douyin") ? 0xFF16161B : id.equals("xiaohongshu") ? 0xFFFF2548 : id.equals("bilibili") ? 0xFF00A4DD : 0xFFFF8C21);
        // The glyph color defaults to white; only the three-color branch and the default branch
        // change it.
        canvas.drawRoundRect(1, 1, 47, 47, 12, 12, paint); paint.setColor(0xFFFFFFFF);
        if (id.equals("douyin")) {
            int[] colors = {0xFF23EFF4, 0xFFFF3158, 0xFFFFFFFF};
            // The first two passes are offset by about 1.5 and 1 units in opposite directions and
            // the white pass is centered, so the colored copies show as fringes behind it; each
            // pass restores the translation.
            for (int i = 0; i < 3; i++) { paint.setColor(colors[i]); float dx = i == 0 ? -1.5f : (i == 1 ? 1.5f : 0); float dy = i == 0 ? -1f : (i == 1 ? 1f : 0); canvas.save(); canvas.translate(dx, dy); canvas.drawCircle(19, 32, 6, paint); canvas.drawRect(22, 11, 27, 32, paint); Path hook = new Path(); hook.moveTo(25, 11); hook.cubicTo(25, 17, 29, 20, 35, 20); hook.lineTo(35, 25); hook.cubicTo(29, 25, 25, 22, 23, 18); hook.close(); canvas.drawPath(hook, paint); canvas.restore(); }
        } else if (id.equals("xiaohongshu")) {
            // The typeface, text size and alignment stay on this paint after the draw.
            paint.setTypeface(NativeDesign.face(getContext(), true)); paint.setTextSize(12); paint.setTextAlign(Paint.Align.CENTER); canvas.drawText("小红书", 24, 29, paint);
        } else if (id.equals("bilibili")) {
            // Stroke style, width and cap stay on the paint; the next onDraw resets the style to
            // fill but not the width or cap.
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.6f); paint.setStrokeCap(Paint.Cap.ROUND); canvas.drawRoundRect(10, 16, 38, 36, 5, 5, paint); canvas.drawLine(16, 10, 22, 16, paint); canvas.drawLine(32, 10, 26, 16, paint); canvas.drawLine(18, 23, 18, 27, paint); canvas.drawLine(30, 23, 30, 27, paint); canvas.drawLine(20, 32, 28, 32, paint);
        } else if (id.equals("channels")) {
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(5); canvas.drawArc(10, 12, 33, 31, 50, 290, false, paint); canvas.drawArc(17, 22, 38, 38, 220, 290, false, paint);
        } else {
            // The last circle is drawn in the badge's background color so it reads as a hole in
            // the white body.
            canvas.drawRoundRect(10, 19, 33, 36, 5, 5, paint); canvas.drawCircle(16, 13, 5, paint); canvas.drawCircle(29, 13, 5, paint); Path lens = new Path(); lens.moveTo(32, 24); lens.lineTo(41, 19); lens.lineTo(41, 36); lens.lineTo(32, 31); lens.close(); canvas.drawPath(lens, paint); paint.setColor(0xFFFF8C21); canvas.drawCircle(21, 27, 5, paint);
        }
        // This restore undoes the scale applied at the start of onDraw.
        canvas.restore();
    }
}
