/*
 * Draws a task icon in a 48-unit coordinate space scaled to the view: a gradient rounded square, a
 * tilted translucent sheet, a white frame, a kind-specific mark and a check badge in the corner.
 * "video" gets a play triangle, "image" a sun and hills, and any other kind two text lines; the
 * accent colour separately distinguishes "image" and "bell".
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

/** Drawn icon for task entries, varying by task kind. */
final class TaskGlyph extends View {
    final String kind;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    TaskGlyph(Context c, String kind) {
        super(c);
        this.kind = kind;
        setContentDescription(kind.equals("video") ? "视频任务" :
                kind.equals("image") ? "图片任务" : "任务动态");
    }
    @Override protected void onDraw(Canvas c) {
        c.save();
        // Scales by the smaller side without translating: a 96x120 view gives s = 2, so the
        // 48-unit icon fills 96px and sits at the top-left.
        float s = Math.min(getWidth(), getHeight()) / 48f;
        c.scale(s, s);
        int accent = kind.equals("image") ? 0xff007bc2 :
                kind.equals("bell") ? 0xff00a87e : 0xff494fdf;
        // Diagonal gradient from the accent to a light lavender across the background square.
        p.setShader(new LinearGradient(3, 2, 45, 46, new int[]{accent, 0xffa8afff}, null, Shader.TileMode.CLAMP));
        p.setStyle(Paint.Style.FILL);
        c.drawRoundRect(3, 3, 45, 45, 12, 12, p);
        // The shader is cleared so the following solid colours take effect.
        p.setShader(null);
        // Tilted translucent sheet behind the white frame.
        p.setColor(0x44ffffff);
        c.save(); c.rotate(-10, 24, 24); c.drawRoundRect(9, 11, 36, 36, 5, 5, p); c.restore();
        p.setColor(Color.WHITE); p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.8f); p.setStrokeJoin(Paint.Join.ROUND); p.setStrokeCap(Paint.Cap.ROUND);
        c.drawRoundRect(12, 12, 37, 36, 4, 4, p);
        if (kind.equals("video")) {
            p.setStyle(Paint.Style.FILL);
            Path play = new Path(); play.moveTo(22, 18); play.lineTo(30, 24); play.lineTo(22, 30); play.close();
            c.drawPath(play, p);
            c.drawLine(17, 10, 17, 14, p);
        } else if (kind.equals("image")) {
            c.drawCircle(29, 19, 2, p);
            Path hills = new Path(); hills.moveTo(15, 31); hills.lineTo(22, 23); hills.lineTo(27, 28);
            hills.lineTo(31, 25); hills.lineTo(35, 31); c.drawPath(hills, p);
        } else {
            c.drawLine(18, 21, 31, 21, p); c.drawLine(18, 27, 27, 27, p);
        }
        // Badge: a pale filled circle with an accent-coloured check mark drawn over the frame's
        // lower-right corner.
        p.setColor(0xffeffff9); p.setStyle(Paint.Style.FILL); c.drawCircle(37, 37, 7, p);
        p.setColor(accent); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.5f);
        c.drawLine(34, 37, 36, 39, p); c.drawLine(36, 39, 40, 35, p);
        // Restores the canvas saved before scaling.
        c.restore();
    }
}
