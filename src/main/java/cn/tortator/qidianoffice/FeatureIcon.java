/*
 * Draws a decorative square icon for one feature kind on a 64-by-64 grid, which onDraw scales to
 * the view's real size. If AiIconRenderer supports the kind, it draws the whole icon and nothing
 * else runs. Otherwise, kinds listed by floating() get the renderer's base with a layered
 * illustration from detail on top. The remaining kinds get a gradient tile with a white line glyph
 * from the switch. Every step draws with one shared Paint, and calling plain() before drawing
 * sends floating kinds down the tile path instead.
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

import java.util.Arrays;

class FeatureIcon extends View {
    /**
     * Selects the drawing branch by exact, case-sensitive match in floating(), detail and the
     * switch; a kind matched by none of them gets the default page glyph on the tile.
     */
    final String kind;
    final int tint;
    /**
     * Shared by every drawing step; its style, colour, shader and stroke settings carry over from
     * one step to the next, so each step sets what it needs before drawing.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Draws the supported kinds in full and supplies the backdrop for floating kinds through base.
     */
    final AiIconRenderer optical = new AiIconRenderer();
    /**
     * Set only by plain(); when true, floating kinds skip floatingBase and detail and are drawn as
     * a tile with a switch glyph.
     */
    boolean noFloat;

    FeatureIcon(Context context, String kind, int tint) {
        super(context);
        this.kind = kind;
        this.tint = tint;
        // Tells accessibility services to skip this view.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Derived from the kind through AiIconRenderer.tone, not from tint, and looked up again on
     * every call.
     */
    int color() {
        return AiIconRenderer.tone(kind);
    }

    /**
     * Mixes each RGB channel linearly, so amount 0 gives a's colour and 1 gives b's; alpha is
     * dropped and the result is always opaque. The cast truncates: red 200 blended toward white at
     * .18 gives 200*.82+255*.18 = 209.9, stored as 209.
     */
    static int blend(int a, int b, float amount) {
        return Color.rgb(
                (int) (Color.red(a) * (1 - amount) + Color.red(b) * amount),
                (int) (Color.green(a) * (1 - amount) + Color.green(b) * amount),
                (int) (Color.blue(a) * (1 - amount) + Color.blue(b) * amount));
    }

    /**
     * Reads the points as x,y pairs and strokes or fills them with the current paint. The path is
     * left open, so closed outlines such as pen and crown repeat their first point at the end. An
     * odd count throws ArrayIndexOutOfBoundsException.
     */
    void line(Canvas canvas, float... points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
        canvas.drawPath(path, paint);
    }

    /**
     * Returns this so it can be chained onto the constructor.
     */
    FeatureIcon plain() { noFloat = true; return this; }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each of the four exits below calls restore, which keeps this save balanced and undoes
        // the scale.
        canvas.save();
        // Maps the 64-unit grid onto the view: a 48-pixel view gets a factor of .75, so coordinate
        // 64 lands on pixel 48.
        canvas.scale(getWidth() / 64f, getHeight() / 64f);
        if (AiIconRenderer.supports(kind)) { optical.draw(canvas, kind); canvas.restore(); return; }
        boolean floating = floating();
        if (floating && !noFloat) {
            floatingBase(canvas);
            detail(canvas);
            canvas.restore();
            return;
        }
        // White is set before the shader because a shader replaces the paint's RGB while its alpha
        // still applies, so full alpha keeps the gradient opaque.
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(0xFFFFFFFF);
        // Runs diagonally from a lighter tone (18% toward white) through the kind colour to one 8%
        // darker, giving the tile a lit upper-left corner.
        paint.setShader(new LinearGradient(8, 4, 54, 60, new int[]{
                blend(color(), 0xFFFFFFFF, .18f), color(), blend(color(), 0xFF000000, .08f)}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(3, 3, 61, 61, 18, 18, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(.8f);
        // A translucent white rim, inset one unit inside the tile edge.
        paint.setColor(0x65FFFFFF);
        canvas.drawRoundRect(4, 4, 60, 60, 17, 17, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        // A soft highlight centred near the top-left corner that fades to transparent at radius
        // 44.
        paint.setShader(new RadialGradient(18, 8, 44, 0x45FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(5, 5, 59, 59, 16, 16, paint);
        paint.setShader(null);
        // White rounded strokes 2.4 units wide are the glyph style that every switch case relies
        // on.
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.4f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Only non-floating kinds reach detail here, while floating kinds arriving with noFloat
        // skip it and use the switch. Among detail's kinds only "agent" is absent from floating(),
        // so it gets the tile with detail's drawing on top. When detail returns false, the switch
        // draws the glyph.
        if (!floating && detail(canvas)) { canvas.restore(); return; }
        // Several kinds share one glyph; the default case draws a page with text lines in front of
        // a corner bracket.
        switch (kind) {
            case "video":
                canvas.drawRoundRect(16, 23, 48, 46, 5, 5, paint);
                line(canvas, 16, 21, 46, 16, 48, 22, 18, 27);
                line(canvas, 25, 19, 29, 24);
                line(canvas, 36, 17, 40, 22);
                // Switches to fill only after the outlined parts are drawn, so the play triangle
                // comes out solid.
                paint.setStyle(Paint.Style.FILL);
                Path play = new Path();
                play.moveTo(29, 30); play.lineTo(38, 35); play.lineTo(29, 40); play.close();
                canvas.drawPath(play, paint);
                break;
            case "image":
                canvas.drawRoundRect(16, 16, 48, 48, 7, 7, paint);
                canvas.drawCircle(39, 25, 3, paint);
                line(canvas, 18, 42, 28, 30, 37, 40, 43, 35, 48, 41);
                break;
            case "pen":
                line(canvas, 17, 46, 20, 35, 38, 17, 47, 26, 29, 44, 17, 46);
                line(canvas, 21, 35, 29, 43);
                line(canvas, 35, 20, 44, 29);
                break;
            case "mail":
                canvas.drawRoundRect(15, 21, 49, 45, 5, 5, paint);
                line(canvas, 17, 24, 32, 35, 47, 24);
                line(canvas, 17, 43, 27, 34);
                line(canvas, 47, 43, 37, 34);
                break;
            case "chart":
                line(canvas, 16, 17, 16, 47, 49, 47);
                line(canvas, 24, 39, 24, 31);
                line(canvas, 33, 39, 33, 25);
                line(canvas, 42, 39, 42, 18);
                line(canvas, 22, 23, 32, 18, 42, 12);
                break;
            case "crown":
            case "coin":
            case "member":
                line(canvas, 15, 24, 24, 31, 32, 18, 40, 31, 49, 24, 44, 44, 20, 44, 15, 24);
                line(canvas, 22, 49, 42, 49);
                canvas.drawCircle(32, 14, 1.5f, paint);
                break;
            case "robot":
            case "chat":
                canvas.drawRoundRect(15, 19, 49, 43, 8, 8, paint);
                line(canvas, 23, 44, 20, 49, 33, 44);
                paint.setStyle(Paint.Style.FILL);
                // Draws three dots at x = 24, 32 and 40.
                for (int x = 24; x <= 40; x += 8) canvas.drawCircle(x, 31, 1.8f, paint);
                break;
            case "up":
            case "share":
                line(canvas, 15, 30, 49, 16, 38, 49, 30, 35, 15, 30);
                line(canvas, 30, 35, 49, 16);
                line(canvas, 29, 37, 26, 48, 34, 43);
                break;
            case "code":
                line(canvas, 25, 22, 16, 32, 25, 42);
                line(canvas, 39, 22, 48, 32, 39, 42);
                line(canvas, 35, 17, 29, 47);
                break;
            case "mic":
                canvas.drawRoundRect(26, 15, 38, 38, 6, 6, paint);
                // In Android's clockwise angles, 0 to 180 sweeps the lower half, forming the
                // cradle under the capsule.
                canvas.drawArc(20, 22, 44, 44, 0, 180, false, paint);
                line(canvas, 32, 44, 32, 50);
                line(canvas, 26, 50, 38, 50);
                break;
            case "gift":
            case "star":
                canvas.drawRoundRect(17, 29, 47, 49, 3, 3, paint);
                line(canvas, 15, 23, 49, 23, 49, 30, 15, 30, 15, 23);
                line(canvas, 32, 23, 32, 49);
                canvas.drawOval(21, 15, 32, 24, paint);
                canvas.drawOval(32, 15, 43, 24, paint);
                break;
            default:
                canvas.drawRoundRect(21, 15, 47, 46, 4, 4, paint);
                line(canvas, 16, 23, 16, 50, 40, 50);
                line(canvas, 27, 24, 40, 24);
                line(canvas, 27, 31, 40, 31);
                line(canvas, 27, 38, 35, 38);
                break;
        }
        canvas.restore();
    }

    /**
     * Rebuilds the list on each call, which happens once per onDraw, and matches the kind exactly.
     */
    boolean floating() {
        return Arrays.asList("share", "video", "image", "doc", "pen", "storyboard", "account-edit", "profile", "phone", "email",
                "password", "notice", "update", "about", "logout").contains(kind);
    }

    /**
     * Lets the renderer draw the backdrop in this kind's colour.
     */
    void floatingBase(Canvas canvas) { optical.base(canvas, color()); }

    /**
     * Clears the shader first so a gradient left over from the last step does not cover the flat
     * colour.
     */
    void fill(int color) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    /**
     * Also clears the shader and sets round caps and joins, so stroke runs after any gradient step
     * are drawn flat and round.
     */
    void stroke(int color, float width) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Draws a faint shadow offset 1 right and 3 down, then the sheet with a white-to-pale-blue
     * gradient, then an outline at .8 width tinted 65% toward white. The paint is left in stroke
     * mode with that outline colour, so callers set their own style next.
     */
    void paper(Canvas canvas, float x0, float y0, float x1, float y1, float radius) {
        fill(0x25302862);
        canvas.drawRoundRect(x0 + 1, y0 + 3, x1 + 1, y1 + 3, radius, radius, paint);
        fill(0xFFFFFFFF);
        paint.setShader(new LinearGradient(x0, y0, x1, y1, new int[]{0xFFFFFFFF, 0xFFE9EEFF}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(x0, y0, x1, y1, radius, radius, paint);
        paint.setShader(null);
        stroke(blend(color(), 0xFFFFFFFF, .65f), .8f);
        canvas.drawRoundRect(x0, y0, x1, y1, radius, radius, paint);
    }

    /**
     * A four-point star: the tips sit size units from the centre and the curve controls at a
     * quarter of size pinch the sides. With size 4 at (49,13), the tips are (49,9), (53,13),
     * (49,17) and (45,13).
     */
    void sparkle(Canvas canvas, float x, float y, float size) {
        fill(0xFFFFEFBB);
        Path path = new Path();
        path.moveTo(x, y - size);
        path.quadTo(x + size * .25f, y - size * .25f, x + size, y);
        path.quadTo(x + size * .25f, y + size * .25f, x, y + size);
        path.quadTo(x - size * .25f, y + size * .25f, x - size, y);
        path.quadTo(x - size * .25f, y - size * .25f, x, y - size);
        canvas.drawPath(path, paint);
    }

    /**
     * Translates to (x,y) and rotates 36 degrees clockwise, so the pen is drawn in local units
     * from cap at the top to tip below. It draws the shadow, body, white tip, the slit in the kind
     * colour and the cap, in that order. The canvas matrix is restored, but the paint stays in
     * fill mode.
     */
    void nib(Canvas canvas, float x, float y) {
        canvas.save();
        canvas.translate(x, y);
        canvas.rotate(36f);
        fill(0x30303565);
        canvas.drawRoundRect(-3, 0, 5, 26, 2, 2, paint);
        fill(0xFFFFE5A1);
        canvas.drawRoundRect(-4, -1, 3, 20, 2, 2, paint);
        fill(0xFFFFFFFF);
        Path tip = new Path();
        tip.moveTo(-4, 19);
        tip.lineTo(3, 19);
        tip.lineTo(-.5f, 26);
        tip.close();
        canvas.drawPath(tip, paint);
        stroke(color(), 1.1f);
        line(canvas, -.5f, 21, -.5f, 25);
        fill(0xFFFFF5D9);
        canvas.drawRoundRect(-4, 0, 3, 4, 2, 2, paint);
        canvas.restore();
    }

    /**
     * Returns true when it drew the kind and false otherwise, so onDraw can fall back to the
     * switch. Each case sets its own colours through fill and stroke, so the white glyph style set
     * by onDraw does not carry into it.
     */
    boolean detail(Canvas canvas) {
        switch (kind) {
            case "video":
                // Tilts a translucent card 10 degrees back about (30,31); save and restore keep
                // the rotation to this card only.
                canvas.save();
                canvas.rotate(-10f, 30f, 31f);
                fill(0x55FFFFFF);
                canvas.drawRoundRect(12, 16, 44, 43, 5, 5, paint);
                stroke(0xBAFFFFFF, 1f);
                canvas.drawRoundRect(12, 16, 44, 43, 5, 5, paint);
                canvas.restore();
                // The main sheet is drawn unrotated on top of the tilted card.
                paper(canvas, 17, 23, 50, 47, 5);
                fill(0xFF3A405D);
                // A dark clapper bar with three light diagonal stripes across the sheet's top
                // edge.
                canvas.drawRoundRect(17, 18, 50, 27, 3, 3, paint);
                stroke(0xFFF5F0E8, 2.2f);
                line(canvas, 21, 19, 26, 25);
                line(canvas, 31, 19, 36, 25);
                line(canvas, 41, 19, 46, 25);
                fill(color());
                Path play = new Path();
                play.moveTo(29, 31); play.lineTo(39, 36); play.lineTo(29, 42); play.close();
                canvas.drawPath(play, paint);
                sparkle(canvas, 49, 13, 4);
                return true;
            case "image":
                canvas.save();
                canvas.rotate(-12f, 28f, 31f);
                fill(0x60FFFFFF);
                canvas.drawRoundRect(12, 14, 43, 44, 5, 5, paint);
                stroke(0xB0FFFFFF, 1f);
                canvas.drawRoundRect(12, 14, 43, 44, 5, 5, paint);
                canvas.restore();
                paper(canvas, 19, 19, 50, 49, 5);
                fill(blend(color(), 0xFFFFFFFF, .83f));
                canvas.drawRoundRect(22, 22, 47, 43, 3, 3, paint);
                fill(0xFFE9B85D);
                canvas.drawCircle(40, 28, 3, paint);
                // The mountain is a 30% tint, darker than the 83% sky panel, so it stands out
                // against it.
                fill(blend(color(), 0xFFFFFFFF, .30f));
                Path mountain = new Path();
                mountain.moveTo(22, 42); mountain.lineTo(30, 31); mountain.lineTo(37, 38);
                mountain.lineTo(42, 33); mountain.lineTo(47, 40); mountain.lineTo(47, 43); mountain.lineTo(22, 43); mountain.close();
                canvas.drawPath(mountain, paint);
                sparkle(canvas, 49, 15, 5);
                return true;
            case "pen":
                canvas.save();
                // The sheet and its text lines rotate together, and the nib is drawn afterwards,
                // outside that rotation.
                canvas.rotate(-7f, 28f, 31f);
                paper(canvas, 14, 15, 41, 49, 5);
                stroke(blend(color(), 0xFFFFFFFF, .45f), 1.8f);
                line(canvas, 20, 24, 34, 24);
                line(canvas, 20, 31, 30, 31);
                line(canvas, 20, 38, 27, 38);
                canvas.restore();
                nib(canvas, 47, 20);
                sparkle(canvas, 48, 13, 3.5f);
                return true;
            case "storyboard":
                // The sheet is split into four panels by a cross, and the panels hold a dot, two
                // peaks and a play triangle.
                paper(canvas, 13, 15, 51, 47, 5);
                stroke(blend(color(), 0xFFFFFFFF, .50f), 1.2f);
                line(canvas, 16, 29, 48, 29);
                line(canvas, 30, 18, 30, 43);
                fill(blend(color(), 0xFFFFFFFF, .35f));
                canvas.drawCircle(23, 23, 3, paint);
                line(canvas, 34, 25, 38, 20, 46, 25);
                line(canvas, 17, 40, 22, 33, 28, 40);
                fill(color());
                Path sNav = new Path();
                sNav.moveTo(35, 33); sNav.lineTo(44, 37); sNav.lineTo(35, 42); sNav.close();
                canvas.drawPath(sNav, paint);
                return true;
            case "share":
                stroke(blend(color(), 0xFFFFFFFF, .60f), 1f);
                // A thin ellipse drawn behind the paper plane, which covers part of it.
                canvas.drawOval(9, 19, 55, 44, paint);
                fill(0xFFFFFFFF);
                Path airplane = new Path();
                airplane.moveTo(12, 29); airplane.lineTo(49, 14); airplane.lineTo(38, 49);
                airplane.lineTo(29, 36); airplane.close();
                // The shader replaces the white fill colour for the plane body and is cleared
                // straight after.
                paint.setShader(new LinearGradient(14, 20, 44, 47, new int[]{0xFFFFFFFF, 0xFFB9E7FF}, null, Shader.TileMode.CLAMP));
                canvas.drawPath(airplane, paint);
                paint.setShader(null);
                stroke(color(), 1.4f);
                line(canvas, 29, 36, 49, 14);
                fill(0xFF70CDB2);
                canvas.drawCircle(13, 42, 4, paint);
                fill(0xFFB39BEF);
                canvas.drawCircle(50, 34, 3.5f, paint);
                return true;
            case "agent":
                stroke(0x55FFFFFF, 1.2f);
                // The first arc covers -42 to 206 degrees and the second 142 to 290. Together they
                // leave a 28-degree gap at the upper right, and the stretch where they overlap is
                // drawn twice, so it comes out brighter.
                canvas.drawArc(15, 15, 49, 49, -42, 248, false, paint);
                canvas.drawArc(15, 15, 49, 49, 142, 148, false, paint);
                fill(0x2EFFFFFF);
                // A translucent ring of radius 13 shows as a halo around the white disk of radius
                // 11.
                canvas.drawCircle(32, 32, 13, paint);
                fill(0xFFFFFFFF);
                canvas.drawCircle(32, 32, 11, paint);
                fill(blend(color(), 0xFF2A1566, .35f));
                Path core = new Path();
                core.moveTo(29, 26.5f); core.lineTo(38.5f, 32); core.lineTo(29, 37.5f); core.close();
                canvas.drawPath(core, paint);
                fill(0xFFFFD98A);
                canvas.drawCircle(18, 21, 2.8f, paint);
                fill(0xFF7CE8C5);
                canvas.drawCircle(46, 25, 2.4f, paint);
                fill(0xFFCBB6FF);
                canvas.drawCircle(44, 45, 3, paint);
                stroke(0x88FFFFFF, 1.1f);
                // Short lines join each coloured dot to the core.
                line(canvas, 20, 23, 25.5f, 27);
                line(canvas, 43.5f, 27, 38.5f, 29.5f);
                line(canvas, 42, 43, 37, 37.5f);
                sparkle(canvas, 49, 14, 4);
                return true;
            case "doc":
                paper(canvas, 15, 13, 43, 49, 5);
                fill(blend(color(), 0xFFFFFFFF, .72f));
                canvas.drawRoundRect(20, 19, 32, 24, 2, 2, paint);
                stroke(blend(color(), 0xFFFFFFFF, .28f), 1.7f);
                line(canvas, 20, 30, 36, 30);
                line(canvas, 20, 36, 33, 36);
                line(canvas, 20, 42, 28, 42);
                // The nib is placed at the right edge of the sheet, partly overlapping it.
                nib(canvas, 48, 27);
                return true;
            case "account-edit":
                paper(canvas, 12, 17, 46, 46, 6);
                fill(blend(color(), 0xFFFFFFFF, .70f));
                canvas.drawCircle(23, 27, 4, paint);
                canvas.drawRoundRect(17, 33, 29, 40, 3, 3, paint);
                stroke(blend(color(), 0xFFFFFFFF, .25f), 1.8f);
                // Two short text lines beside the avatar, and a nib at the right edge.
                line(canvas, 34, 25, 40, 25); line(canvas, 34, 31, 39, 31); nib(canvas, 49, 28);
                return true;
            case "profile":
                paper(canvas, 15, 14, 49, 49, 7);
                fill(blend(color(), 0xFFFFFFFF, .62f));
                canvas.drawCircle(32, 27, 6, paint);
                canvas.drawRoundRect(22, 36, 42, 44, 5, 5, paint);
                fill(0xFF74CFB2);
                // A green badge at the lower right with a white check mark.
                canvas.drawCircle(47, 46, 7, paint);
                stroke(0xFFFFFFFF, 1.9f);
                line(canvas, 44, 48, 49, 43); line(canvas, 44, 48, 46, 48);
                return true;
            case "phone":
                paper(canvas, 21, 12, 43, 51, 5);
                fill(blend(color(), 0xFFFFFFFF, .80f));
                canvas.drawRoundRect(24, 17, 40, 43, 2, 2, paint);
                stroke(color(), 1.6f);
                line(canvas, 29, 47, 35, 47);
                fill(0xFF6AC8A5);
                // A green badge with a white plus sign.
                canvas.drawCircle(44, 40, 7, paint);
                stroke(0xFFFFFFFF, 1.8f);
                line(canvas, 41, 40, 47, 40); line(canvas, 44, 37, 44, 43);
                return true;
            case "email":
                paper(canvas, 13, 21, 51, 47, 5);
                stroke(blend(color(), 0xFFFFFFFF, .20f), 2);
                line(canvas, 15, 24, 32, 36, 49, 24);
                sparkle(canvas, 46, 16, 4);
                return true;
            case "password":
                // The padlock shackle is stroked before the paper body, so the body covers its
                // lower part.
                stroke(0xFFDBE0FF, 4f);
                canvas.drawRoundRect(23, 13, 41, 36, 9, 9, paint);
                paper(canvas, 17, 27, 47, 49, 6);
                fill(color());
                canvas.drawCircle(32, 36, 3, paint);
                canvas.drawRoundRect(30.8f, 37, 33.2f, 43, 1, 1, paint);
                return true;
            case "notice":
                fill(0x35FFFFFF);
                // A translucent disk behind the bell body.
                canvas.drawCircle(30, 31, 20, paint);
                paper(canvas, 20, 17, 42, 42, 10);
                fill(0xFFFFFFFF);
                // A rim bar wider than the bell, with the clapper dot below it.
                canvas.drawRoundRect(17, 36, 46, 42, 3, 3, paint);
                fill(0xFFE9C878);
                canvas.drawCircle(31, 46, 3, paint);
                fill(0xFFEF8398);
                // The badge is filled first and then outlined in pale pink.
                canvas.drawCircle(44, 18, 6, paint);
                stroke(0xFFFFEEEE, 1);
                canvas.drawCircle(44, 18, 6, paint);
                return true;
            case "update":
                fill(0x35FFFFFF);
                canvas.drawCircle(32, 31, 19, paint);
                stroke(0xFFE4F4FF, 3);
                // The arc starts at -65 degrees and sweeps to 210, and the filled triangle at its
                // start forms the arrowhead.
                canvas.drawArc(15, 14, 49, 48, -65, 275, false, paint);
                fill(0xFFFFFFFF);
                Path updateHead = new Path();
                updateHead.moveTo(47, 11); updateHead.lineTo(50, 25); updateHead.lineTo(36, 20); updateHead.close();
                canvas.drawPath(updateHead, paint);
                stroke(0xFFFFFFFF, 2.6f);
                // A stem with a chevron forms an upward arrow inside the circle.
                line(canvas, 31, 40, 31, 25);
                line(canvas, 25, 31, 31, 25, 37, 31);
                return true;
            case "about":
                paper(canvas, 15, 14, 47, 48, 7);
                fill(blend(color(), 0xFFFFFFFF, .80f));
                canvas.drawCircle(31, 30, 11, paint);
                stroke(color(), 2.6f);
                line(canvas, 31, 29, 31, 38);
                fill(color());
                canvas.drawCircle(31, 23, 1.6f, paint);
                sparkle(canvas, 48, 16, 4);
                return true;
            case "logout":
                paper(canvas, 14, 14, 35, 49, 4);
                fill(blend(color(), 0xFFFFFFFF, .72f));
                canvas.drawRoundRect(18, 17, 32, 46, 2, 2, paint);
                stroke(0xFFFFFFFF, 3);
                // The white exit arrow starts inside the door panel and points right, past the
                // paper's edge.
                line(canvas, 30, 32, 50, 32);
                line(canvas, 43, 25, 50, 32, 43, 39);
                return true;
            default:
                return false;
        }
    }
}
