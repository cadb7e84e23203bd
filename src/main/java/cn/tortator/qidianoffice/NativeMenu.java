/*
 * Draws a three-stroke menu icon that morphs into an X as a spring moves its progress from 0 to 1.
 * opened() sets the spring's target and the accessibility label, the spring's callback stores each
 * value and redraws, and onDraw turns the value into stroke ends.
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class NativeMenu extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final NativeMotion.Spring spring;
    private float progress;

    NativeMenu(Context context) {
        super(context);
        setContentDescription("功能菜单");
        spring = new NativeMotion.Spring(this, 0, value -> {
            progress = value;
            invalidate();
        });
    }

    void opened(boolean open) {
        setContentDescription(open ? "关闭功能菜单" : "功能菜单");
        spring.to(open ? 1 : 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clamped because the spring is underdamped and can overshoot past 0 or 1.
        float old = Math.max(0, Math.min(1, progress));
        canvas.save();
        // Draws in a 24 by 24 unit box: shifting by 12 dp from the centre and then scaling by
        // density places that box in the middle at dp size.
        canvas.translate(getWidth() / 2f - 12 * getResources().getDisplayMetrics().density,
                getHeight() / 2f - 12 * getResources().getDisplayMetrics().density);
        canvas.scale(getResources().getDisplayMetrics().density, getResources().getDisplayMetrics().density);
        p.setColor(0xff3f4765);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.9f);
        p.setStrokeCap(Paint.Cap.ROUND);
        Path path = new Path();
        // At 1 the top stroke's left end drops from y 6 to 18 and the bottom's rises from 18 to 6,
        // so they cross at (12, 12), while the middle shrinks 7 units from each side to nothing.
        float drop = 12 * old;
        path.moveTo(5, 6 + drop);
        path.lineTo(19, 6);
        float first = 7 * old;
        path.moveTo(5 + first, 12);
        path.lineTo(19 - first, 12);
        path.moveTo(5, 18 - drop);
        path.lineTo(19, 18);
        canvas.drawPath(path, p);
        canvas.restore();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the pending frame callback so the spring stops driving a view that has left the
        // window, and jumps to the target so the icon is not left mid-way when attached again.
        spring.snap(spring.target);
        super.onDetachedFromWindow();
    }
}
