/*
 * Maps deal categories, settlement channels, pricing types and a few fixed labels to two-entry
 * {ink, bg} color pairs, read with ink and bg. chip turns a label and one such pair into a rounded
 * badge. Category names outside the preset list are hashed onto the preset pairs, so the same name
 * always gets the same colors.
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 商单字段色彩——返回 int[] {ink, bg}：ink 是文字色，bg 是底色。
 * 未预置的类别按名字哈希落进调色板，保证同名恒同色。
 */
final class DealTone {
    private DealTone() {}

    /**
     * Index 0 is the text color and index 1 the background; every pair here has exactly two
     * entries.
     */
    static int ink(int[] tone) { return tone[0]; }
    static int bg(int[] tone) { return tone[1]; }

    private static final int[] GAME = {-12887077, -1511937};
    private static final int[] FOOD = {-4959478, -4125};
    private static final int[] BEAUTY = {-4319139, -136975};
    private static final int[] HOME = {-15763858, -1837325};
    private static final int[] DIGITAL = {-15831128, -1773062};
    private static final int[] FASHION = {-8510770, -726530};
    private static final int[] PET = {-15368131, -1640725};
    private static final int[] AUTO = {-12102295, -1183242};
    private static final int[] LOCAL = {-6200825, -134441};
    private static final int[] KNOW = {-14856488, -1577473};

    // "其他"和空类别用中性色；其余未预置的类别按名字哈希落进 FALLBACK
    private static final int[] OTHER = {-10854286, -855049};
    /**
     * Holds the same arrays as the preset categories, so an unlisted category always shares its
     * colors with some preset one.
     */
    private static final int[][] FALLBACK = {GAME, FOOD, BEAUTY, HOME, DIGITAL, FASHION, PET, AUTO, LOCAL, KNOW};

    static int[] dealType(String label) {
        // Trimming lets " 小游戏 " match GAME, and null becomes empty and so gets OTHER.
        String name = label == null ? "" : label.trim();
        switch (name) {
            case "小游戏": return GAME;
            case "食品饮料": return FOOD;
            case "美妆个护": return BEAUTY;
            case "家居日用": return HOME;
            case "数码家电": return DIGITAL;
            case "服饰鞋包": return FASHION;
            case "母婴宠物": return PET;
            case "汽车出行": return AUTO;
            case "本地生活": return LOCAL;
            case "知识付费": return KNOW;
            case "其他": return OTHER; // "其他"直接用中性色，不参与哈希
            default:
                if (name.isEmpty()) return OTHER;
                // String.hashCode is deterministic, and the remainder lies between -9 and 9, so
                // abs gives 0–9. For example, a hash of -23 gives -3, then 3, which is HOME.
                return FALLBACK[Math.abs(name.hashCode() % FALLBACK.length)];
        }
    }

    private static final int[] OFFLINE = {-15829872, -1903368};
    private static final int[] XINGTU = {-12168986, -1117953};
    /**
     * Only the exact string "xingtu" gets XINGTU; null and every other value get OFFLINE.
     */
    static int[] settlement(String channel) { return "xingtu".equals(channel) ? XINGTU : OFFLINE; }

    private static final int[] FIXED = {-15827878, -1640721};
    private static final int[] CPM = {-8635667, -791553};
    private static final int[] CPE = {-16553567, -2034946};
    /**
     * Matching is exact and case-sensitive, so "CPM" or null falls through to FIXED.
     */
    static int[] pricing(String pricingType) {
        if ("cpm".equals(pricingType)) return CPM;
        if ("cpe".equals(pricingType)) return CPE;
        return FIXED;
    }

    private static final int[] CAP = {-7710165, -528411};
    private static final int[] CYCLE = {-9735552, -920842};
    private static final int[] SCHEDULE = {-6153041, -333573};
    private static final int[] DEADLINE = {-7630685, -723464};

    /**
     * These return the shared static arrays themselves, so a caller that writes into one would
     * change that color for every later caller.
     */
    static int[] cap() { return CAP; }
    static int[] cycle() { return CYCLE; }
    static int[] schedule() { return SCHEDULE; }
    static int[] deadline() { return DEADLINE; }
    static int[] neutral() { return OTHER; }

    /** 圆角胶囊徽章：用本类别的 ink 做字、bg 做底 */
    static TextView chip(Context ctx, String label, int[] tone, int sp) {
        // The text size comes from sp, while the 8/4 dp padding and the 7 dp corner radius are
        // fixed.
        TextView view = new TextView(ctx);
        view.setText(label);
        NativeDesign.type(view, sp, ink(tone), false);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setPadding(NativeDesign.dp(ctx, 8), NativeDesign.dp(ctx, 4), NativeDesign.dp(ctx, 8), NativeDesign.dp(ctx, 4));
        GradientDrawable radius = new GradientDrawable();
        radius.setColor(bg(tone));
        radius.setCornerRadius(NativeDesign.dp(ctx, 7));
        view.setBackground(radius);
        return view;
    }
}
