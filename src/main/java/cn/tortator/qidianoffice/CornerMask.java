/*
 * Paints the solid-colored area outside a rounded rectangle that fills the view's bounds, so
 * whatever lies beneath appears to have rounded corners; the view is neither clickable nor
 * focusable.
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public class CornerMask extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path hole = new Path();
    private final RectF box = new RectF();
    private final Path cover = new Path();
    private float radius;

    public CornerMask(Context context, int color, float radius) {
        super(context);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        this.radius = radius;
        // Needed so onDraw runs for this plain View.
        setWillNotDraw(false);
        setClickable(false);
        setFocusable(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // A zero or negative radius, or a view not yet laid out, draws nothing.
        if (radius <= 0 || w <= 0 || h <= 0) return;
        box.set(0, 0, w, h);
        hole.reset();
        hole.addRoundRect(box, radius, radius, Path.Direction.CW);
        cover.reset();
        // Even-odd filling leaves the area covered by both the rectangle and the rounded rectangle
        // empty, so only the four corner areas outside the arcs get paint.
        cover.setFillType(Path.FillType.EVEN_ODD);
        cover.addRect(box, Path.Direction.CW);
        cover.addPath(hole);
        canvas.drawPath(cover, paint);
    }
}
