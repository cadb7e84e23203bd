/*
 * Turns a JSON array of agent records into animated characters in a drawn office and redraws them
 * every frame. setData matches each record to an existing Pet by name, or creates one at a desk,
 * and gives it a target point from its state. onDraw then advances a frame-time clock and eases
 * every pet a fraction of the way toward its target. It draws the room and desks first, then the
 * pets ordered by height, each with bobbing, blinking, a name, a state label and a timed speech
 * bubble. Every draw requests the next animation frame, and the drawing helpers share one Paint
 * whose style each of them sets before use.
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Animated 2D office scene with one pet per agent. */
public class OfficeView extends View {
    /**
     * All drawing uses this 1000 x 640 coordinate space, and onDraw scales X and Y separately to
     * fit the view, so the scene stretches when the aspect ratio differs.
     */
    private static final float DESIGN_WIDTH = 1000f;
    private static final float DESIGN_HEIGHT = 640f;
    /**
     * There are four employee desks, and any employee index above 3 is clamped to the last one, so
     * extra employees share it.
     */
    private static final float[][] DESKS = {
            {190, 300}, {520, 300}, {190, 520}, {520, 520}
    };
    /**
     * These fixed points are the target positions that targetFor returns for each state.
     */
    private static final float[] MANAGER_DESK = {840, 200};
    private static final float[] COFFEE = {860, 520};
    private static final float[] WATER = {930, 560};
    private static final float[] LOUNGE = {740, 580};
    private static final float[] MEAL = {420, 600};
    private static final float[] RESTROOM = {950, 620};

    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * setData replaces the contents of this list and onDraw reads it; the order follows the input
     * array.
     */
    private final List<Pet> pets = new ArrayList<>();
    /**
     * Non-manager pets pick from this palette by the hash of their name, so the same name keeps
     * the same color.
     */
    private final int[] COLORS = {0xFFE7A55C, 0xFF8D9BAC, 0xFFC88743, 0xFF485669, 0xFFB07A5A, 0xFF9BAE8C};
    /**
     * Animation time in milliseconds, summed from clamped frame deltas rather than wall time; it
     * drives bobbing, blinking and arm swing.
     */
    private long clock;
    /**
     * Zero means no frame has been drawn yet.
     */
    private long lastNanos;

    public OfficeView(Context context) {
        super(context);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * A null array is ignored and the current pets are kept; any old pet whose name no longer
     * appears is dropped when the list is replaced.
     */
    public void setData(JSONArray agents) {
        if (agents == null) return;
        List<Pet> next = new ArrayList<>();
        int employees = 0;
        for (int i = 0; i < agents.length(); i++) {
            JSONObject source = agents.optJSONObject(i);
            // Entries that are not objects are skipped and do not advance the employee count.
            if (source == null) continue;
            String name = source.optString("name", "员工");
            String state = source.optString("state", "desk");
            String destination = source.optString("destination", "");
            String said = source.optString("lastSaid", "");
            boolean manager = source.optBoolean("isManager", false);
            Pet pet = null;
            Iterator<Pet> iterator = pets.iterator();
            while (iterator.hasNext()) {
                Pet old = iterator.next();
                // The next.contains check stops one old pet from being reused twice when names
                // repeat, so a second entry with the same name gets its own pet.
                if (old.name.equals(name) && !next.contains(old)) {
                    pet = old;
                    break;
                }
            }
            if (pet == null) {
                pet = new Pet();
                pet.name = name;
                // A random phase between 0 and about 2π keeps the pets from bobbing and blinking
                // in sync.
                pet.phase = (float) (Math.random() * 6.28);
                // The desk index is the number of employees already accepted in this call. For
                // example, the seventh employee gets min(6, 3) = 3, the last desk.
                float[] spawn = manager ? MANAGER_DESK : DESKS[Math.min(employees, DESKS.length - 1)];
                // A new pet starts with its target equal to its spawn point, but the state check
                // below can move it at once: a new pet in state "coffee" differs from the default
                // "desk", so it appears at its desk and walks to COFFEE.
                pet.x = spawn[0];
                pet.y = spawn[1];
                pet.tx = spawn[0];
                pet.ty = spawn[1];
            }
            // This must be set before targetFor runs, because targetFor checks pet.manager first.
            pet.manager = manager;
            // The target is only recomputed when state or destination changes, so an unchanged pet
            // keeps its old desk even if its employee index shifted.
            if (!state.equals(pet.state) || !destination.equals(pet.destination)) {
                pet.state = state;
                pet.destination = destination;
                float[] target = targetFor(pet, employees);
                pet.tx = target[0];
                pet.ty = target[1];
            }
            // An empty message is ignored, and saidAt is only reset when the text changes, so
            // sending the same text again does not bring the bubble back.
            if (said != null && !said.isEmpty() && !said.equals(pet.said)) {
                pet.said = said;
                pet.saidAt = System.currentTimeMillis();
            }
            next.add(pet);
            // Managers do not use a desk index, and the count rises after targeting, so each
            // employee's index is the number of employees before it.
            if (!manager) employees++;
        }
        pets.clear();
        pets.addAll(next);
    }

    /**
     * Managers always go to the manager desk. For "walk" the destination decides, so walk with
     * destination "meal" returns MEAL. Any other state, including "work", "phone" and "desk",
     * falls through to the desk at deskIndex. The returned arrays are the shared constants, which
     * callers only read.
     */
    private float[] targetFor(Pet pet, int deskIndex) {
        if (pet.manager) return MANAGER_DESK;
        String state = pet.state.equals("walk") ? pet.destination : pet.state;
        if (state.equals("coffee")) return COFFEE;
        if (state.equals("water")) return WATER;
        if (state.equals("lounge") || state.equals("loaf")) return LOUNGE;
        if (state.equals("meal")) return MEAL;
        if (state.equals("restroom")) return RESTROOM;
        return DESKS[Math.min(deskIndex, DESKS.length - 1)];
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = System.nanoTime();
        // The first frame assumes 16 ms, and later gaps are capped at 50 ms so a long pause cannot
        // jump the animation; a 200 ms gap still gives dt = 0.05.
        float dt = lastNanos == 0 ? 0.016f : Math.min(0.05f, (now - lastNanos) / 1_000_000_000f);
        lastNanos = now;
        clock += dt * 1000;
        float scaleX = getWidth() / DESIGN_WIDTH;
        float scaleY = getHeight() / DESIGN_HEIGHT;
        canvas.save();
        canvas.scale(scaleX, scaleY);
        drawRoom(canvas);
        // Sorting a copy by y draws lower pets last so they overlap those higher up, and the
        // stored order is left alone. The sort uses positions from before this frame's step.
        List<Pet> sorted = new ArrayList<>(pets);
        Collections.sort(sorted, new Comparator<Pet>() {
            @Override public int compare(Pet a, Pet b) { return Float.compare(a.y, b.y); }
        });
        for (Pet pet : sorted) {
            float dx = pet.tx - pet.x;
            float dy = pet.ty - pet.y;
            // Each frame covers the fraction dt * 3.2 of the remaining distance, which eases the
            // motion out. At dt 0.016 a pet 100 units away moves 5.12; the cap of 1 prevents
            // overshooting.
            float step = Math.min(1f, dt * 3.2f);
            pet.x += dx * step;
            pet.y += dy * step;
            // moving uses the distance from before this frame's step; above 3 design units the pet
            // uses the faster walking bob.
            boolean moving = Math.hypot(dx, dy) > 3;
            drawPet(canvas, pet, moving);
        }
        canvas.restore();
        postInvalidateOnAnimation();
    }

    private void drawRoom(Canvas canvas) {
        // shapePaint is shared with drawPet, so its shader and style are reset here before the
        // fills.
        shapePaint.setShader(null);
        shapePaint.setStyle(Paint.Style.FILL);
        shapePaint.setColor(0xFFFFFDF9);
        // The wall runs from 0 to 190 and the floor fills the rest, with a 6-unit strip drawn over
        // the seam.
        canvas.drawRect(0, 0, DESIGN_WIDTH, 190, shapePaint);
        shapePaint.setColor(0xFFF3E8D6);
        canvas.drawRect(0, 190, DESIGN_WIDTH, DESIGN_HEIGHT, shapePaint);
        shapePaint.setColor(0xFFEADBC4);
        canvas.drawRect(0, 188, DESIGN_WIDTH, 194, shapePaint);
        shapePaint.setColor(0xFFDCEFFF);
        // A window panel with a circle and a row of rectangles inside it; the two stroked white
        // lines below divide it into panes.
        canvas.drawRoundRect(new RectF(60, 30, 380, 165), 10, 10, shapePaint);
        shapePaint.setColor(0xFFFFE9AE);
        canvas.drawCircle(330, 68, 16, shapePaint);
        shapePaint.setColor(0xFFC3DAF0);
        canvas.drawRect(80, 105, 100, 165, shapePaint);
        canvas.drawRect(110, 90, 130, 165, shapePaint);
        canvas.drawRect(140, 115, 170, 165, shapePaint);
        canvas.drawRect(180, 85, 200, 165, shapePaint);
        canvas.drawRect(210, 100, 240, 165, shapePaint);
        canvas.drawRect(250, 120, 280, 165, shapePaint);
        canvas.drawRect(290, 95, 320, 165, shapePaint);
        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setStrokeWidth(5);
        shapePaint.setColor(0xFFFFFFFF);
        canvas.drawLine(220, 30, 220, 165, shapePaint);
        canvas.drawLine(60, 98, 380, 98, shapePaint);
        shapePaint.setStyle(Paint.Style.FILL);
        shapePaint.setColor(0xFFF8F2E8);
        // The floor oval is drawn before the desks so they sit on top of it.
        canvas.drawOval(new RectF(90, 250, 700, 620), shapePaint);
        // Each plant is a pot at its point with three foliage circles above it (smaller y).
        float[][] plants = {{70, 250}, {950, 240}, {620, 600}};
        for (float[] plant : plants) {
            shapePaint.setColor(0xFFE3D0B8);
            canvas.drawRect(plant[0] - 14, plant[1], plant[0] + 14, plant[1] + 26, shapePaint);
            shapePaint.setColor(0xFFA9BD9A);
            canvas.drawCircle(plant[0] - 8, plant[1] - 10, 14, shapePaint);
            canvas.drawCircle(plant[0] + 8, plant[1] - 14, 16, shapePaint);
            shapePaint.setColor(0xFFB9CBAB);
            canvas.drawCircle(plant[0], plant[1] - 26, 14, shapePaint);
        }
        // Desks belong to the room pass, so every pet is drawn over every desk whatever its y.
        for (int i = 0; i < DESKS.length; i++) drawDesk(canvas, DESKS[i][0], DESKS[i][1], false);
        drawDesk(canvas, MANAGER_DESK[0], MANAGER_DESK[1], true);
    }

    /**
     * cx is the desk's center and y its top edge. The shadow, legs and monitor are placed relative
     * to them, and the monitor spans y - 58 to y - 14. The manager flag only changes the two desk
     * colors, and the fill style comes from drawRoom.
     */
    private void drawDesk(Canvas canvas, float cx, float y, boolean manager) {
        shapePaint.setColor(0x14000000);
        canvas.drawOval(new RectF(cx - 80, y + 34, cx + 80, y + 54), shapePaint);
        shapePaint.setColor(manager ? 0xFFD9E8DD : 0xFFF8ECDC);
        canvas.drawRoundRect(new RectF(cx - 78, y - 8, cx + 78, y + 26), 6, 6, shapePaint);
        shapePaint.setColor(manager ? 0xFFC7DCCB : 0xFFEEDCC4);
        canvas.drawRect(cx - 74, y + 26, cx - 64, y + 50, shapePaint);
        canvas.drawRect(cx + 64, y + 26, cx + 74, y + 50, shapePaint);
        shapePaint.setColor(0xFF2B3138);
        canvas.drawRoundRect(new RectF(cx - 26, y - 58, cx + 26, y - 14), 3, 3, shapePaint);
        shapePaint.setColor(0xFF6EE7A8);
        canvas.drawRect(cx - 20, y - 50, cx + 6, y - 46, shapePaint);
        shapePaint.setColor(0xFF4E7D67);
        canvas.drawRect(cx - 20, y - 42, cx + 14, y - 39, shapePaint);
        canvas.drawRect(cx - 20, y - 35, cx + 2, y - 32, shapePaint);
    }

    private void drawPet(Canvas canvas, Pet pet, boolean moving) {
        // The remainder of a negative hash is negative, so abs maps it into 0..5: a hash of -7
        // gives -7 % 6 = -1, which becomes index 1.
        int color = pet.manager ? 0xFFD78F43 : COLORS[Math.abs(pet.name.hashCode() % COLORS.length)];
        // A moving pet bobs 3 units with a period of about 565 ms (2π·90); an idle pet bobs 2
        // units with a period of about 3.8 s.
        float bob = moving ? (float) Math.sin(clock / 90f + pet.phase) * 3 : (float) Math.sin(clock / 600f + pet.phase) * 2;
        float x = pet.x;
        // Only the body uses the bobbed y; the shadow below uses pet.y so it stays on the floor.
        float y = pet.y + bob;
        float r = pet.manager ? 30 : 27;
        shapePaint.setStyle(Paint.Style.FILL);
        shapePaint.setColor(0x18000000);
        canvas.drawOval(new RectF(x - r, pet.y + 26, x + r, pet.y + 40), shapePaint);
        shapePaint.setColor(0xFFE3E9EF);
        canvas.drawRoundRect(new RectF(x - r - 6, y - 40, x + r + 6, y + 10), 14, 14, shapePaint);
        shapePaint.setColor(color);
        canvas.drawRoundRect(new RectF(x - r * 0.8f, y - 26, x + r * 0.8f, y + 22), r * 0.8f, r * 0.8f, shapePaint);
        shapePaint.setColor(0xFFFFF1DB);
        // The ears that follow reuse this head color, because the paint is not changed before
        // them.
        canvas.drawCircle(x, y - 44, r * 0.78f, shapePaint);
        Path leftEar = new Path();
        leftEar.moveTo(x - r * 0.55f, y - 62);
        leftEar.lineTo(x - r * 0.2f, y - 78);
        leftEar.lineTo(x - r * 0.05f, y - 58);
        leftEar.close();
        canvas.drawPath(leftEar, shapePaint);
        Path rightEar = new Path();
        rightEar.moveTo(x + r * 0.55f, y - 62);
        rightEar.lineTo(x + r * 0.2f, y - 78);
        rightEar.lineTo(x + r * 0.05f, y - 58);
        rightEar.close();
        canvas.drawPath(rightEar, shapePaint);
        // Each pet blinks on a 4-second cycle offset by its phase; for the last 0.2 s of the cycle
        // the eyes shrink to 15% of their height.
        float blink = (clock / 1000f + pet.phase) % 4f;
        float eyeHeight = blink > 3.8f ? 0.15f : 1f;
        shapePaint.setColor(0xFF2A2520);
        canvas.drawOval(new RectF(x - 12, y - 50, x - 4, y - 50 + 8 * eyeHeight), shapePaint);
        canvas.drawOval(new RectF(x + 4, y - 50, x + 12, y - 50 + 8 * eyeHeight), shapePaint);
        shapePaint.setColor(0xFFB5685A);
        canvas.drawCircle(x, y - 40, 3, shapePaint);
        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setStrokeWidth(5);
        shapePaint.setStrokeCap(Paint.Cap.ROUND);
        shapePaint.setColor(color);
        // The single arm arc swings ±10 degrees around its -40 degree start.
        float armSwing = (float) Math.sin(clock / 120f + pet.phase) * 10;
        canvas.drawArc(new RectF(x + r * 0.6f, y - 6, x + r * 1.5f, y + 34), -40 + armSwing, 120, false, shapePaint);
        // Fill is restored before the optional manager shapes and the text bubble.
        shapePaint.setStyle(Paint.Style.FILL);
        // Manager pets also get two stroked circles joined by a short line and a filled diamond
        // under the head.
        if (pet.manager) {
            shapePaint.setStyle(Paint.Style.STROKE);
            shapePaint.setStrokeWidth(2);
            shapePaint.setColor(0xFF425E69);
            canvas.drawCircle(x - 8, y - 46, 7, shapePaint);
            canvas.drawCircle(x + 8, y - 46, 7, shapePaint);
            canvas.drawLine(x - 1, y - 46, x + 1, y - 46, shapePaint);
            shapePaint.setStyle(Paint.Style.FILL);
            shapePaint.setColor(0xFF8F3B3B);
            Path tie = new Path();
            tie.moveTo(x, y - 22);
            tie.lineTo(x - 6, y - 6);
            tie.lineTo(x, y + 4);
            tie.lineTo(x + 6, y - 6);
            tie.close();
            canvas.drawPath(tie, shapePaint);
        }
        textPaint.setColor(pet.manager ? 0xFF32775E : 0xFF4A5A50);
        textPaint.setTextSize(17);
        // Fake bold is switched off after the name so the state label and bubble text are drawn in
        // regular weight.
        textPaint.setFakeBoldText(true);
        canvas.drawText(pet.name, x, y + 58, textPaint);
        textPaint.setFakeBoldText(false);
        textPaint.setTextSize(12);
        textPaint.setColor(0xFF8B9C8C);
        canvas.drawText(stateLabel(pet.state), x, y + 76, textPaint);
        // A bubble shows for 9 seconds after saidAt. Text longer than 14 characters is cut to 14
        // with an ellipsis, and the bubble is at least 64 units wide.
        if (pet.said != null && !pet.said.isEmpty() && System.currentTimeMillis() - pet.saidAt < 9000) {
            String text = pet.said.length() > 14 ? pet.said.substring(0, 14) + "…" : pet.said;
            textPaint.setTextSize(13);
            // The width is measured after the size is set to 13 so it matches the drawn text; a
            // 50-unit text gives a 76-unit bubble.
            float width = Math.max(64, textPaint.measureText(text) + 26);
            float left = x - width / 2;
            // The bubble is 34 units tall, starts 118 units above the bobbed y, and has a 10-unit
            // pointer under it toward the pet.
            float top = y - 118;
            shapePaint.setColor(0xEEFFFFFF);
            canvas.drawRoundRect(new RectF(left, top, left + width, top + 34), 10, 10, shapePaint);
            shapePaint.setColor(0xFFFFFFFF);
            Path arrow = new Path();
            arrow.moveTo(x - 7, top + 34);
            arrow.lineTo(x + 7, top + 34);
            arrow.lineTo(x, top + 44);
            arrow.close();
            canvas.drawPath(arrow, shapePaint);
            textPaint.setColor(0xFF2F3A33);
            canvas.drawText(text, x, top + 23, textPaint);
        }
    }

    /**
     * Known states map to fixed labels, any other state is shown as its raw string, and null gives
     * an empty label.
     */
    private String stateLabel(String state) {
        if ("desk".equals(state)) return "工位";
        if ("work".equals(state)) return "干活中";
        if ("walk".equals(state)) return "走动中";
        if ("meal".equals(state)) return "吃饭";
        if ("coffee".equals(state)) return "茶水间";
        if ("water".equals(state)) return "接水";
        if ("loaf".equals(state)) return "摸鱼";
        if ("lounge".equals(state)) return "沙发";
        if ("phone".equals(state)) return "玩手机";
        if ("restroom".equals(state)) return "洗手间";
        return state == null ? "" : state;
    }

    /**
     * A mutable per-agent record. x and y are the drawn position, eased each frame toward tx and
     * ty. setData compares state and destination to decide whether to retarget, phase offsets the
     * animations, and saidAt holds System.currentTimeMillis from when the current message arrived.
     */
    static class Pet {
        String name;
        String state = "desk";
        String destination = "";
        String said = "";
        boolean manager;
        float x;
        float y;
        float tx;
        float ty;
        float phase;
        long saidAt;
    }
}
