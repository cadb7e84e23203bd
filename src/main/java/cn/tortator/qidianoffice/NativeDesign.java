/*
 * Builds and styles the Android views used across the app's screens: a shared colour palette, a
 * lazily loaded typeface pair, and factory methods that return wired buttons, chips, text fields,
 * spinners, cards and a transient bottom notice. Most factories share surface() for a diagonal
 * two-colour rounded background and type() for text size, colour and weight. type() in turn relies
 * on face(), which fills two static typeface fields on its first call and reuses them afterwards.
 * Interactive views forward clicks to a caller-supplied Runnable and are passed to
 * NativeMotion.bind. Three Drawable subclasses at the end paint the feature-card accent, the
 * closed spinner field with its arrow, and the check mark beside the selected dropdown row.
 */
package cn.tortator.qidianoffice;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/** Form controls, typography details, and interaction ornaments. */
final class NativeDesign {
    /**
     * Shared palette as ARGB ints with a full-alpha top byte, reused by the factories and
     * drawables below.
     */
    static final int INK = 0xFF191C1F;
    static final int TEAL = 0xFF00A87E;
    static final int ACCENT = 0xFF494FDF;
    static final int MUTED = 0xFF505A63;
    static final int LINE = 0xFFE2E2E7;
    static final int SURFACE = 0xFFFFFFFF;
    static final int CANVAS = 0xFFF4F6FB;
    /**
     * Both typefaces stay null until face() first runs, which sets them together.
     */
    static Typeface regular;
    static Typeface semibold;

    // Transient bottom notice that fades out after a short delay.
    static void notice(Activity a, String message) {
        // Returns without drawing for a finishing or destroyed activity and for a null or empty
        // message, so nothing is attached to a window that is going away.
        if (a.isFinishing() || a.isDestroyed() || message == null || message.isEmpty()) return;
        // The cast requires the window's content frame to be a FrameLayout; Gravity.BOTTOM in the
        // layout params below depends on it.
        FrameLayout root = (FrameLayout) a.findViewById(android.R.id.content);
        if (root == null) return;
        // The tag keeps at most one notice on screen: a new call removes the previous one at once
        // instead of stacking.
        View old = root.findViewWithTag("bottom-notice");
        if (old != null) root.removeView(old);
        TextView notice = new TextView(a);
        notice.setTag("bottom-notice");
        notice.setText(message);
        type(notice, 14, 0xFFFFFFFF, true);
        notice.setMaxLines(3);
        notice.setGravity(Gravity.CENTER_VERTICAL);
        notice.setPadding(dp(a, 18), dp(a, 14), dp(a, 18), dp(a, 14));
        notice.setBackground(surface(a, 0xFF25282E, INK, 14, 0));
        notice.setElevation(dp(a, 8));
        android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        // The 90dp bottom margin lifts the notice above the lower edge of the content area.
        lp.setMargins(dp(a, 20), 0, dp(a, 20), dp(a, 90));
        root.addView(notice, lp);
        // The notice starts transparent and 10dp lower, then slides up and fades in over 180 ms.
        notice.setAlpha(0f);
        notice.setTranslationY(dp(a, 10));
        notice.animate().alpha(1f).translationY(0).setDuration(180).start();
        notice.postDelayed(() -> {
            // The parent check skips the fade when a later notice has already removed this one.
            // The end action detaches the view once the 160 ms fade finishes.
            if (notice.getParent() == root) notice.animate().alpha(0f).translationY(dp(a, 6))
                    .setDuration(160).withEndAction(() -> root.removeView(notice)).start();
        }, 2800);
    }

    /**
     * Rounds the string form of value half-up to a whole number and prints it without an exponent.
     * For example, 12.5 gives "13", and 1200.0 gives "1200": stripTrailingZeros yields 1.2E+3,
     * which toPlainString expands back. Null becomes the text "null", so it returns "0" like any
     * other non-numeric input.
     */
    static String points(Object value) {
        try {
            return new BigDecimal(String.valueOf(value))
                    .setScale(0, RoundingMode.HALF_UP)
                    .stripTrailingZeros().toPlainString();
        } catch (Exception ignored) { return "0"; }
    }

    /**
     * Every size in this class goes through here, so all layout measurements are converted by
     * NativeMotion.dp.
     */
    static int dp(Context c, float v) { return NativeMotion.dp(c, v); }

    /**
     * The gradient runs top-left to bottom-right from c1 to c2. The radius is capped at 16dp, so
     * requests of 20, 22 or 25 all render as 16dp corners. A stroke colour of 0 means no border;
     * any other value draws a border of about 0.65dp, never thinner than 1px.
     */
    static GradientDrawable surface(Context c, int c1, int c2, int radius, int stroke) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{c1, c2});
        d.setCornerRadius(dp(c, Math.min(radius, 16)));
        if (stroke != 0) d.setStroke(Math.max(1, dp(c, 0.65f)), stroke);
        return d;
    }

    /**
     * Synchronized so concurrent first calls load the font only once. It finds the bundled font
     * resource by name. On API 28 and later it builds explicit weight 400 and 600 instances; below
     * that it uses the family unchanged plus a synthetic bold. If the lookup or load throws, both
     * fields fall back to the platform sans-serif faces.
     */
    static synchronized Typeface face(Context c, boolean bold) {
        if (regular == null) {
            try {
                int id = c.getResources().getIdentifier("office_family", "font",
                        c.getPackageName());
                Typeface family = c.getResources().getFont(id);
                // Explicit 400/600 weight instances of the bundled family where supported.
                regular = Build.VERSION.SDK_INT >= 28
                        ? Typeface.create(family, 400, false) : family;
                semibold = Build.VERSION.SDK_INT >= 28
                        ? Typeface.create(regular, 600, false) : Typeface.create(regular, Typeface.BOLD);
            } catch (Exception ignored) {
                regular = Typeface.create("sans-serif", Typeface.NORMAL);
                semibold = Typeface.create("sans-serif-medium", Typeface.NORMAL);
            }
        }
        return bold ? semibold : regular;
    }

    /**
     * The size is in sp, the default unit of setTextSize. On API 28 and later, title-weight text
     * of 20sp or more gets a fresh 600 instance on each call; all other cases use the cached face
     * chosen by titleWeight.
     */
    static void type(TextView tv, int size, int color, boolean titleWeight) {
        Context c = tv.getContext();
        tv.setTextSize(size); tv.setTextColor(color);
        // Headings of 20sp and up use a 600 instance of the regular face.
        tv.setTypeface(titleWeight && size >= 20 && Build.VERSION.SDK_INT >= 28
                ? Typeface.create(face(c, false), 600, false) : face(c, titleWeight));
        // Without the extra font padding, the padding that callers set is the real distance from
        // the edge to the glyphs.
        tv.setIncludeFontPadding(false);
        tv.setFontFeatureSettings("kern");
        // Text of 20sp and up is tightened by 0.018em; smaller text keeps the default spacing.
        tv.setLetterSpacing(size >= 20 ? -0.018f : 0);
    }

    /**
     * Matches fixed prefixes, and one exact label, to choose red styling in button(). A null text
     * throws NullPointerException.
     */
    static boolean destructive(String text) {
        return text.startsWith("确认删除") || text.equals("退出登录")
                || text.startsWith("移除") || text.startsWith("删除")
                || text.startsWith("辞退") || text.startsWith("取消任务")
                || text.startsWith("不通过") || text.startsWith("退回")
                || text.startsWith("取消预约");
    }

    /**
     * Both label and fill depend on primary and on destructive(text). Primary buttons get white
     * text on an accent or red fill; secondary buttons get ink or red text on a light fill.
     */
    static TextView button(Context c, String text, boolean primary, Runnable click) {
        TextView b = new TextView(c); b.setText(text);
        boolean destructive = destructive(text);
        int label = primary ? 0xFFFFFFFF
                : destructive ? 0xFFB42343 : INK;
        type(b, 15, label, true);
        // ColorStateList takes the first matching state set, so the disabled entry must come
        // before the empty default set.
        b.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{primary ? 0xFFFAFAFC : 0xFF96969D, label}));
        b.setGravity(Gravity.CENTER); b.setMinHeight(dp(c, 48));
        b.setPadding(dp(c, 18), dp(c, 12), dp(c, 18), dp(c, 12));
        // Allow two lines so long labels wrap instead of clipping.
        b.setMaxLines(2);
        b.setEllipsize(TextUtils.TruncateAt.END);
        b.setLineSpacing(dp(c, 2), 1f);
        // StateListDrawable also takes the first match: a button that is both disabled and focused
        // shows the disabled look, and the empty set is the fallback.
        StateListDrawable background =
                new StateListDrawable();
        background.addState(new int[]{-android.R.attr.state_enabled},
                surface(c, primary ? 0xFFC4C6F4 : 0xFFF0F0F3,
                        primary ? 0xFFC4C6F4 : 0xFFF0F0F3, 25, 0));
        background.addState(new int[]{android.R.attr.state_focused},
                surface(c, primary ? 0xFF3A40C4 : 0xFFF1F3FF,
                        primary ? 0xFF3A40C4 : 0xFFF1F3FF, 25, ACCENT));
        // The resting fill has four variants, one for each combination of primary and destructive,
        // each with its own border. The requested radius of 25 is capped to 16dp by surface().
        background.addState(new int[0],
                surface(c, primary
                        ? (destructive ? 0xFFC24C68 : 0xFF5A60E8)
                        : (destructive ? 0xFFFFF2F5 : 0xFFFFFFFF),
                        primary
                        ? (destructive ? 0xFFAA3454 : ACCENT)
                        : (destructive ? 0xFFFFF2F5 : 0xFFFAFBFF),
                        25, primary
                        ? (destructive ? 0xFFCA6681 : 0xFF6C72ED)
                        : (destructive ? 0xFFFFD9E3 : LINE)));
        b.setBackground(background);
        b.setFocusable(true);
        b.setOnClickListener(v -> click.run());
        // Clearing elevation and the state animator means the button never casts a shadow or
        // raises itself when pressed.
        b.setElevation(0f); b.setStateListAnimator(null);
        NativeMotion.bind(b); return b;
    }

    /**
     * A 44dp square back control with a faint accent ripple over a translucent white rounded
     * surface and a centred 23dp back icon. The null mask clips the ripple to the content layer.
     */
    static FrameLayout back(Context c, Runnable click) {
        FrameLayout b = new FrameLayout(c);
        b.setContentDescription("返回"); b.setFocusable(true);
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(c, 44), dp(c, 44)));
        b.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x18494FDF),
                surface(c, 0xC9FFFFFF, 0xB8FFFFFF, 15, 0), null));
        b.addView(new NativeIcon(c, "back", INK),
                new FrameLayout.LayoutParams(dp(c, 23), dp(c, 23), Gravity.CENTER));
        b.setOnClickListener(v -> click.run()); NativeMotion.bind(b); return b;
    }

    /**
     * A near-white diagonal gradient with a light grey border; the requested radius of 22 is
     * capped to 16dp by surface().
     */
    static void card(View v) {
        // Cards stay flat, without elevation.
        v.setBackground(surface(v.getContext(), 0xFFFFFFFF, 0xFFFDFDFF, 22, 0xFFECECF0));
        v.setElevation(0);
    }

    /**
     * Replaces any existing background with a FeatureSurface tinted by accent and forces elevation
     * to zero, like card().
     */
    static void featureCard(View v, int accent) {
        Context c = v.getContext();
        v.setBackground(new FeatureSurface(c, accent));
        v.setElevation(0);
    }

    /**
     * Styles long text with wide padding, 7dp extra line spacing times 1.03, 15sp size and a flat
     * white rounded background. Typeface and colour are left as they were.
     */
    static void reading(TextView tv) {
        Context c = tv.getContext();
        tv.setPadding(dp(c, 20), dp(c, 22), dp(c, 20), dp(c, 22));
        tv.setLineSpacing(dp(c, 7), 1.03f); tv.setTextSize(15f);
        tv.setBackground(surface(c, 0xFFFFFFFF, 0xFFFFFFFF, 20, 0));
    }

    /**
     * Lets a multi-line editor scroll inside a scrolling parent. While the editor can still scroll
     * in the drag direction, it asks the parent not to intercept; at either edge it hands the
     * gesture back.
     */
    static void scrollableEditor(EditText editor) {
        // Multi-line text with sentence capitalisation.
        editor.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editor.setHorizontallyScrolling(false);
        editor.setVerticalScrollBarEnabled(true);
        editor.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        editor.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        editor.setOnTouchListener(new View.OnTouchListener() {
            // Per-listener gesture state: Y at ACTION_DOWN, Y of the previous event, and whether
            // movement has passed the touch slop.
            float down, last; boolean dragging;
            @Override public boolean onTouch(View view, MotionEvent event) {
                ViewParent parent = view.getParent();
                if (parent == null) return false;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        down = last = event.getY(); dragging = false;
                        // Only claim the gesture when the editor can actually scroll.
                        parent.requestDisallowInterceptTouchEvent(
                                editor.canScrollVertically(-1) || editor.canScrollVertically(1));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // delta is positive when the finger moves up. For example, last 300 and y
                        // 280 give delta 20, which checks canScrollVertically(1), scrolling toward
                        // the end.
                        float y = event.getY(), delta = last - y; last = y;
                        // dragging latches true once total travel from the down point exceeds the
                        // system touch slop, and stays true until the next ACTION_DOWN.
                        if (Math.abs(y - down) > ViewConfiguration.get(view.getContext()).getScaledTouchSlop())
                            dragging = true;
                        if (dragging && delta != 0)
                            parent.requestDisallowInterceptTouchEvent(editor.canScrollVertically(delta > 0 ? 1 : -1));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        parent.requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Returning false keeps the EditText's own touch handling for cursor placement,
                // selection and scrolling.
                return false;
            }
        });
    }

    /**
     * label serves as both the content description and the tooltip, and the 44dp minimum width and
     * height set the touch target.
     */
    static FrameLayout attachmentRemove(Context c, String label, Runnable click) {
        FrameLayout b = new FrameLayout(c);
        b.setContentDescription(label);
        b.setTooltipText(label);
        b.setFocusable(true);
        b.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        b.setMinimumWidth(dp(c, 44));
        b.setMinimumHeight(dp(c, 44));
        // A 28dp glyph centered inside a 44dp touch target.
        FrameLayout glyph = new FrameLayout(c);
        // A 13dp radius on a 28dp square gives a near-circular badge with a faint translucent
        // white border.
        glyph.setBackground(surface(c, 0xFAFFFFFF, 0xF2F6F6FA, 13, 0x30FFFFFF));
        glyph.setElevation(dp(c, 2));
        // The enclosing button is the single accessible remove action; the
        // decorative circle is hidden from accessibility.
        glyph.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        b.addView(glyph, new FrameLayout.LayoutParams(
                dp(c, 28), dp(c, 28), Gravity.CENTER));
        glyph.addView(new NativeIcon(c, "close", 0xFF626878),
                new FrameLayout.LayoutParams(dp(c, 14), dp(c, 14), Gravity.CENTER));
        b.setOnClickListener(v -> click.run());
        NativeMotion.bind(b);
        return b;
    }

    /**
     * Applies the standard field look: regular 15sp ink text, a 54dp minimum height, backgrounds
     * per state, a focus elevation animation and a cursor-following text watcher.
     */
    static void input(EditText e) {
        Context c = e.getContext();
        type(e, 15, INK, false);
        e.setHintTextColor(0xFF707783);
        e.setMinimumHeight(dp(c, 54)); e.setPadding(dp(c, 16), dp(c, 15), dp(c, 16), dp(c, 15));
        e.setLineSpacing(dp(c, 3), 1f);
        StateListDrawable background =
                new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_focused},
                surface(c, 0xFFFFFFFF, 0xFFFFFFFF, 18, ACCENT));
        // Because focused is tested first, a field that is both disabled and focused shows the
        // focused border.
        background.addState(new int[]{-android.R.attr.state_enabled},
                surface(c, 0xFFF0F1F5, 0xFFF0F1F5, 18, 0xFFE7E9F0));
        background.addState(new int[0],
                surface(c, 0xFFFAFBFE, 0xFFF6F7FB, 18, LINE));
        // The focused state is listed first so it wins over the resting border.
        e.setBackground(background);
        e.setHighlightColor(0x33494FDF);
        // When NativeMotion.enabled(c) is false, both durations are 0, so the 1dp elevation change
        // happens instantly instead of animating.
        StateListAnimator focusElevation =
                new StateListAnimator();
        // Raise the field slightly while it has focus.
        focusElevation.addState(new int[]{android.R.attr.state_focused},
                ObjectAnimator.ofFloat(e, "elevation", dp(c, 1f))
                        .setDuration(NativeMotion.enabled(c) ? 180 : 0));
        focusElevation.addState(new int[0],
                ObjectAnimator.ofFloat(e, "elevation", 0f)
                        .setDuration(NativeMotion.enabled(c) ? 180 : 0));
        e.setStateListAnimator(focusElevation);
        // Re-pin the insertion point after text changes.
        e.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Posting runs keepCursorVisible after the current text change finishes
                // dispatching. Changes made while the field is unfocused, such as setText from
                // code, skip it.
                if (e.hasFocus()) e.post(() -> NativeActivity.keepCursorVisible(e));
            }
        });
        // Accent-coloured 2dp text cursor.
        if (Build.VERSION.SDK_INT >= 29) {
            GradientDrawable cursor = surface(c, ACCENT, ACCENT, 1, 0);
            cursor.setSize(dp(c, 2), dp(c, 22));
            e.setTextCursorDrawable(cursor);
        }
    }

    /**
     * A pill toggle: active chips get accent text with a pale accent fill and border; inactive
     * ones get muted text on white with the LINE border. setSelected mirrors active so the view's
     * selected state matches the styling.
     */
    static TextView chip(Context c, String text, boolean active, Runnable click) {
        TextView t = new TextView(c); type(t, 12, active ? ACCENT : MUTED, true);
        t.setText(text); t.setGravity(Gravity.CENTER); t.setMinHeight(dp(c, 40));
        t.setPadding(dp(c, 14), dp(c, 10), dp(c, 14), dp(c, 10));
        t.setBackground(surface(c, active ? 0xFFEDEEFE : SURFACE, active ? 0xFFEDEEFE : SURFACE,
                20, active ? 0xFFC9CCF8 : LINE));
        t.setOnClickListener(v -> click.run()); t.setSelected(active);
        t.setFocusable(true);
        NativeMotion.bind(t); return t;
    }

    /**
     * A dropdown spinner whose closed view and popup rows are built anew on every adapter call,
     * ignoring convertView.
     */
    static Spinner spinner(Context c, List<String> values, int selected) {
        Spinner s = new Spinner(c, Spinner.MODE_DROPDOWN);
        s.setMinimumHeight(dp(c, 54)); s.setPadding(0, 0, 0, 0);
        s.setBackground(new SelectorSurface(c));
        s.setPopupBackgroundDrawable(surface(c, SURFACE, 0xFFFAFAFF, 18, LINE));
        s.setDropDownVerticalOffset(dp(c, 58));
        s.setAdapter(new ArrayAdapter<String>(c, android.R.layout.simple_spinner_item, values) {
            // The closed view (menu false) is a single line, with 44dp right padding that keeps
            // text clear of the arrow SelectorSurface draws 25dp from the right edge. Popup rows
            // wrap to three lines. The row at the current selection gets a pale fill, accent text
            // and a trailing Mark.
            private TextView item(int position, boolean menu) {
                TextView tv = new TextView(c);
                type(tv, 14, INK, false);
                tv.setText(getItem(position)); tv.setGravity(Gravity.CENTER_VERTICAL);
                if (menu) {
                    tv.setSingleLine(false); tv.setMaxLines(3);
                    tv.setLineSpacing(dp(c, 3), 1f);
                } else tv.setSingleLine();
                tv.setEllipsize(TextUtils.TruncateAt.END);
                tv.setMinHeight(dp(c, 54));
                tv.setPadding(dp(c, 16), dp(c, 14),
                        dp(c, menu ? 16 : 44), dp(c, 14));
                if (menu) {
                    boolean active = position == s.getSelectedItemPosition();
                    // Colour 0 is fully transparent, so unselected rows show the popup background.
                    tv.setBackground(surface(c, active ? 0xFFEDEEFE : 0,
                            active ? 0xFFEDEEFE : 0, 11, 0));
                    tv.setTextColor(active ? ACCENT : INK);
                    if (active) tv.setCompoundDrawablesWithIntrinsicBounds(
                            null, null, new Mark(c), null);
                }
                return tv;
            }
            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                return item(position, false);
            }
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                return item(position, true);
            }
        });
        // Clamps selected into the list's range. With 3 values, 7 selects 2 and -1 selects 0. With
        // an empty list, min gives -1 and max lifts it to 0.
        s.setSelection(Math.max(0, Math.min(selected, values.size() - 1))); return s;
    }

    static void alert(Activity activity, String title, String body, String primary,
                      Runnable action, String secondary) {
        // Passes all arguments through unchanged to NativeNotice.show.
        NativeNotice.show(activity, title, body, primary, action, secondary);
    }

    /** Low-chroma full-card accent derived from the module color. */
    static final class FeatureSurface extends GradientDrawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final float density;
        final int tint;

        FeatureSurface(Context context, int accent) {
            // The base gradient runs from SURFACE to FeatureIcon.blend of the accent and SURFACE
            // at 0.96; the border uses a 0.83 blend. The corner radius is 12 * density, not dp(),
            // so surface()'s 16dp cap does not apply.
            super(Orientation.TL_BR, new int[]{SURFACE, FeatureIcon.blend(accent, SURFACE, 0.96f)});
            density = context.getResources().getDisplayMetrics().density;
            tint = accent;
            setCornerRadius(12 * density);
            setStroke(Math.max(1, (int) (0.65f * density)), FeatureIcon.blend(accent, SURFACE, 0.83f));
        }

        /**
         * Paints over the base gradient, clipped to the same 12dp rounded outline. On top go a
         * soft radial accent glow from the top-right corner and a 2dp accent line along the top,
         * inset 15dp and fading left to right. Last comes a thin white inner highlight.
         */
        @Override public void draw(Canvas canvas) {
            super.draw(canvas);
            Rect bounds = getBounds();
            RectF rect = new RectF(bounds);
            Path clip = new Path();
            clip.addRoundRect(rect, 12 * density, 12 * density,
                    Path.Direction.CW);
            canvas.save(); canvas.clipPath(clip);
            // The glow radius is 95% of the shorter side, at least 1px because RadialGradient
            // rejects a radius of zero or less. For example, 300×120 bounds give 114.
            float halo = Math.max(1, Math.min(bounds.width(), bounds.height()) * 0.95f);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new RadialGradient(
                    bounds.right, bounds.top, halo,
                    new int[]{(tint & 0x00FFFFFF) | 0x19000000, 0x00FFFFFF},
                    null, Shader.TileMode.CLAMP));
            canvas.drawRect(rect, paint); paint.setShader(null);
            float inset = 15 * density;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setShader(new LinearGradient(
                    bounds.left + inset, bounds.top, bounds.right - inset, bounds.top,
                    new int[]{(tint & 0x00FFFFFF) | 0x77000000,
                            (tint & 0x00FFFFFF) | 0x16000000},
                    null, Shader.TileMode.CLAMP));
            canvas.drawLine(bounds.left + inset, bounds.top + 1.5f * density,
                    bounds.right - inset, bounds.top + 1.5f * density, paint);
            paint.setShader(null); paint.setStrokeWidth(0.7f * density);
            paint.setColor(0xCFFFFFFF);
            // Insetting by 1dp with an 11dp radius keeps the highlight concentric with the 12dp
            // outline.
            rect.inset(density, density);
            canvas.drawRoundRect(rect, 11 * density, 11 * density, paint);
            // Restoring removes the rounded clip before the caller continues drawing.
            canvas.restore();
        }
    }

    /**
     * Closed-spinner background: a pale rounded field with 10dp corners and a 1dp LINE border. The
     * half-dp inset keeps the stroke inside the bounds. A muted downward chevron, 8dp wide and 4dp
     * tall, is centred 25dp from the right edge.
     */
    private static final class SelectorSurface extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final float density;

        SelectorSurface(Context context) {
            density = context.getResources().getDisplayMetrics().density;
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            RectF rect = new RectF(bounds.left + density * 0.5f,
                    bounds.top + density * 0.5f,
                    bounds.right - density * 0.5f,
                    bounds.bottom - density * 0.5f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFAFAFC);
            canvas.drawRoundRect(rect, density * 10f, density * 10f, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(LINE);
            canvas.drawRoundRect(rect, density * 10f, density * 10f, paint);

            paint.setColor(MUTED);
            paint.setStrokeWidth(1.6f * density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            float center = bounds.right - 25 * density;
            float middle = bounds.exactCenterY();
            Path arrow = new Path();
            arrow.moveTo(center - 4 * density, middle - 2 * density);
            arrow.lineTo(center, middle + 2 * density);
            arrow.lineTo(center + 4 * density, middle - 2 * density);
            canvas.drawPath(arrow, paint);
        }

        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    /**
     * A check mark in accent colour, drawn from the top-left of its bounds within a 20dp box. Its
     * intrinsic size sets its space as the selected row's trailing compound drawable.
     */
    private static final class Mark extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final float density;

        Mark(Context context) {
            density = context.getResources().getDisplayMetrics().density;
        }

        @Override public void draw(Canvas canvas) {
            paint.setColor(ACCENT);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f * density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            Path check = new Path();
            float x = getBounds().left, y = getBounds().top;
            check.moveTo(x + 4 * density, y + 10 * density);
            check.lineTo(x + 8 * density, y + 14 * density);
            check.lineTo(x + 16 * density, y + 6 * density);
            canvas.drawPath(check, paint);
        }

        @Override public int getIntrinsicWidth() { return (int) (20 * density); }
        @Override public int getIntrinsicHeight() { return (int) (20 * density); }
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
