/*
 * An opaque drawable that fills its bounds with a pale three-stop linear gradient running
 * diagonally from the left of the top edge to the bottom-right corner.
 */
package cn.tortator.qidianoffice;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class NativeBackdrop extends Drawable {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    @Override public void draw(Canvas canvas) {
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xfff4f6fb);
        Rect r = getBounds();
        p.setShader(new LinearGradient(0, r.top, r.right, r.bottom, new int[]{0xfff1f4ff,
                0xfff6f7fb, 0xfff4f5fb}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(r, p);
        // The shader is cleared after drawing, so the paint holds no gradient between calls.
        p.setShader(null);
    }
    private void glow(Canvas c, float x, float y, float radius, int color) {
        p.setShader(new RadialGradient(x, y, radius, color, 0x00ffffff, Shader.TileMode.CLAMP));
        c.drawCircle(x, y, radius, p);
    }
    /**
     * Always reports itself opaque, and calls to set alpha or a color filter have no effect.
     */
    @Override public int getOpacity() { return android.graphics.PixelFormat.OPAQUE; }
    @Override public void setAlpha(int a) {}
    @Override public void setColorFilter(ColorFilter c) {}
}
