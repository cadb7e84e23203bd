/*
 * Presents app content in a dialog that runs in one of two modes chosen at construction. The
 * payment mode is a bottom sheet at 89% of the screen height with a dimmed backdrop, a drag handle
 * and a close button. The other mode is a full-window page with a back button and a stack of
 * earlier pages. Every page goes through setPage, which saves the outgoing page to history in
 * full-window mode and then calls installPage; onBackPressed pops that history. In payment mode a
 * spring sets the sheet's vertical offset as a fraction of its height, and the entry slide, handle
 * drag and dismiss all share that spring.
 */
package cn.tortator.qidianoffice;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayDeque;

final class NativeSheet extends Dialog {
    private final boolean payment;
    private final FrameLayout outer;
    private final LinearLayout sheet;
    private final TextView heading;
    private final ScrollView scroll;
    /**
     * Spring position is a fraction of the sheet height, where 0 is fully open and 1 is fully
     * below. Its update callback moves the sheet only in payment mode, and once a close has
     * started it finishes the close when the value reaches 1.
     */
    private final NativeMotion.Spring spring;
    /**
     * Mirrors the cancelable flag, because onBackPressed below never calls the superclass and has
     * to check this itself.
     */
    private boolean allowBack = true;
    /**
     * Set once a close begins. It blocks re-entry into dismiss and stops layout changes and the
     * delayed entry hand-off from moving the sheet.
     */
    private boolean closing;
    /**
     * Raw screen Y of the finger at ACTION_DOWN. During a drag the sheet sits at start plus the
     * finger's travel from here.
     */
    private float down;
    /**
     * Sheet translation captured at ACTION_DOWN, the base that the drag distance is added to.
     */
    private float start;
    private VelocityTracker velocity;
    /**
     * Opening slide for payment mode. A handle touch, dismiss, closeNow and onStop each cancel it
     * so it does not fight the spring.
     */
    private ValueAnimator entry;
    /**
     * Earlier pages of full-window mode, most recent first; payment mode never pushes here.
     */
    private final ArrayDeque<PageState> history = new ArrayDeque<>();
    /**
     * Current page content and footer, saved into history when another page replaces them.
     */
    private LinearLayout pageContent;
    private View pageFooter;
    private LinearLayout footerHost;

    NativeSheet(Activity activity, String title, LinearLayout content) {
        this(activity, title, content, false);
    }

    NativeSheet(Activity activity, String title, LinearLayout content, boolean payment) {
        // Payment mode uses the framed dialog theme, while the full-window page uses a
        // no-action-bar theme so it can cover the window.
        super(activity, payment
                ? android.R.style.Theme_Material_Light_Dialog
                : android.R.style.Theme_Material_Light_NoActionBar);
        this.payment = payment;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        outer = new FrameLayout(activity);
        sheet = new LinearLayout(activity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        if (payment) {
            // The translucent layer sits 12dp inside each side and the sheet starts 7dp lower, so
            // a narrow rim of it shows above the sheet's rounded top.
            outer.setPadding(dp(5), dp(10), dp(5), 0);
            View shadow = new View(activity);
            shadow.setBackground(NativeDesign.surface(activity, 0x99FFFFFF, 0x99FFFFFF, 30, 0));
            FrameLayout.LayoutParams shadowParams = new FrameLayout.LayoutParams(-1, -1);
            shadowParams.setMargins(dp(12), 0, dp(12), 0);
            outer.addView(shadow, shadowParams);
            GradientDrawable paper = NativeDesign.surface(activity, 0xFFFFFFFF, 0xFFFAFAFF, 0, 0);
            // The radii array lists x/y pairs from top-left clockwise, so only the two top corners
            // are rounded and the bottom stays square against the screen edge.
            paper.setCornerRadii(new float[]{dp(30), dp(30), dp(30), dp(30), 0, 0, 0, 0});
            sheet.setBackground(paper);
            sheet.setElevation(dp(5));
        } else {
            sheet.setBackground(new NativeBackdrop());
            sheet.setElevation(0);
        }
        FrameLayout.LayoutParams sheetParams = new FrameLayout.LayoutParams(-1, -1);
        sheetParams.topMargin = payment ? dp(7) : 0;
        outer.addView(sheet, sheetParams);

        FrameLayout handle = new FrameLayout(activity);
        if (payment) {
            View grip = new View(activity);
            grip.setBackground(NativeDesign.surface(activity, 0xFFD0D6E1, 0xFFD0D6E1, 3, 0));
            handle.addView(grip, new FrameLayout.LayoutParams(dp(32), dp(4), Gravity.CENTER));
            handle.setContentDescription("拖动支付面板");
            // Drags are read only from this 28dp strip; the content below scrolls normally.
            sheet.addView(handle, new LinearLayout.LayoutParams(-1, dp(28)));
        }

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(payment ? 23 : 16), dp(payment ? 4 : 10), dp(payment ? 20 : 16), dp(payment ? 18 : 10));
        if (!payment) {
            Back back = new Back(activity);
            back.setOnClickListener(view -> onBackPressed());
            header.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        }
        heading = new TextView(activity);
        NativeDesign.type(heading, payment ? 19 : 18, 0xFF191C1F, true);
        heading.setMaxLines(2);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        heading.setGravity(payment ? Gravity.LEFT : Gravity.CENTER);
        header.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        if (payment) {
            TextView close = NativeDesign.button(activity, "关闭", false, this::dismiss);
            close.setTextSize(12);
            close.setMinHeight(dp(36));
            close.setPadding(dp(13), dp(9), dp(13), dp(9));
            header.addView(close);
        } else {
            // An empty 44dp spacer balances the back button so the centered title sits at the true
            // middle.
            header.addView(new View(activity), new LinearLayout.LayoutParams(dp(44), dp(44)));
        }
        sheet.addView(header);

        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        // Zero height with weight 1 lets the scroll take all space between the header and any
        // footer that setFooter appends later.
        sheet.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(outer);
        // Maps the spring value to translationY as a fraction of the current height. For example,
        // 0.28 on a 2000px sheet is 560px.
        spring = new NativeMotion.Spring(sheet, 0, value -> {
            if (this.payment) {
                sheet.setTranslationY(sheet.getHeight() * value);
                if (closing && value >= 1f) closeNow();
            }
        });
        if (payment) {
            // When the sheet height changes, for example when the keyboard resizes the window, the
            // offset is re-derived from spring.x so the same fraction stays visible. This is
            // skipped while closing or while the entry slide controls the translation.
            sheet.addOnLayoutChangeListener((view, left, top, right, bottom,
                                             oldLeft, oldTop, oldRight, oldBottom) -> {
                int height = bottom - top;
                if (height != oldBottom - oldTop && !closing
                        && (entry == null || !entry.isRunning())) {
                    sheet.setTranslationY(spring.x * height);
                }
            });
        }
        // Runs after heading and scroll exist, since setPage reads the heading text and the scroll
        // position.
        setPage(title, content);
        setCancelable(true);
        // Tapping outside closes only the payment sheet, because the full-window page fills the
        // window.
        setCanceledOnTouchOutside(payment);

        if (payment) {
            handle.setOnClickListener(view -> {
                NativeMotion.haptic(handle, 0);
                // A tap toggles between fully open (0) and a partly lowered rest at 0.28 of the
                // height, using the spring's current target to choose.
                spring.to(spring.target > .1f ? 0f : .28f);
            });
            handle.setOnTouchListener((view, event) -> {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Grabbing the handle stops the entry slide and the spring, so the finger
                        // alone sets the offset until release.
                        if (entry != null) entry.cancel();
                        spring.stop();
                        down = event.getRawY();
                        start = sheet.getTranslationY();
                        velocity = VelocityTracker.obtain();
                        velocity.addMovement(event);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (velocity != null) velocity.addMovement(event);
                        float y = start + event.getRawY() - down;
                        // Dragging above the open position is damped: pulling 100px up moves the
                        // sheet only sqrt(100)*1.4 = 14px.
                        if (y < 0) y = -(float) Math.sqrt(-y) * 1.4f;
                        sheet.setTranslationY(y);
                        return true;
                    case MotionEvent.ACTION_UP:
                        float yVelocity = 0;
                        if (velocity != null) {
                            velocity.addMovement(event);
                            velocity.computeCurrentVelocity(1000);
                            yVelocity = velocity.getYVelocity();
                            velocity.recycle();
                            velocity = null;
                        }
                        // Release position as a fraction of height; the max guards against
                        // dividing by zero before the first layout.
                        float value = sheet.getTranslationY()
                                / Math.max(1, sheet.getHeight());
                        // Movement under 4dp counts as a tap. The spring is synced to the current
                        // offset, and the click toggle runs instead of a settle.
                        if (Math.abs(event.getRawY() - down) < dp(4)) {
                            spring.x = value;
                            handle.performClick();
                            return true;
                        }
                        // The sheet is dismissed when more than 55% is below the top, or on a
                        // downward fling over 1300px/s once past 17%. Otherwise it settles at 0.28
                        // if past 12%, or fully open if not. On a 2000px sheet released at 300px
                        // (0.15) at 1500px/s, neither dismiss test passes and it settles at 0.28.
                        if (value > .55f || (yVelocity > 1300 && value > .17f)) {
                            spring.x = value;
                            dismiss();
                        } else {
                            spring.x = value;
                            spring.to(value > .12f ? .28f : 0f,
                                    yVelocity / Math.max(1, sheet.getHeight()), null);
                            NativeMotion.haptic(handle, 0);
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        if (velocity != null) {
                            velocity.recycle();
                            velocity = null;
                        }
                        // A cancelled gesture sends the sheet back toward fully open from wherever
                        // it was left.
                        spring.x = sheet.getTranslationY()
                                / Math.max(1, sheet.getHeight());
                        spring.to(0f);
                        return true;
                }
                return false;
            });
        }
    }

    private int dp(float value) {
        return NativeMotion.dp(getContext(), value);
    }

    boolean isPayment() {
        return payment;
    }

    /**
     * Replaces the bar below the scroll area. The host is created on first use and appended last
     * to the sheet, so it sits under the scroll. A footer still attached elsewhere is detached
     * first, because a view can have only one parent. Passing null empties and hides the host.
     */
    void setFooter(View footer) {
        pageFooter = footer;
        if (footerHost == null) {
            footerHost = new LinearLayout(getContext());
            footerHost.setOrientation(LinearLayout.VERTICAL);
            sheet.addView(footerHost);
        }
        footerHost.removeAllViews();
        if (footer != null) {
            if (footer.getParent() instanceof ViewGroup)
                ((ViewGroup) footer.getParent()).removeView(footer);
            footerHost.setPadding(dp(20), dp(12), dp(20), dp(18));
            footerHost.setBackground(NativeDesign.surface(getContext(), 0xFAFFFFFF,
                    0xFFFAFBFF, 0, 0));
            footerHost.addView(footer);
            NativeMotion.bind(footer);
            footerHost.setVisibility(View.VISIBLE);
        } else {
            footerHost.setPadding(0, 0, 0, 0);
            footerHost.setVisibility(View.GONE);
        }
    }

    void setPage(String title, LinearLayout content) {
        // A call with the same title counts as a refresh: it keeps the scroll offset and adds no
        // history entry. A new title in full-window mode pushes the outgoing page with its footer
        // and scroll offset, so back can restore it.
        boolean refresh = title.contentEquals(heading.getText());
        int keep = refresh ? scroll.getScrollY() : 0;
        if (!payment && !refresh && pageContent != null) {
            history.push(new PageState(heading.getText().toString(), pageContent,
                    pageFooter, scroll.getScrollY()));
        }
        installPage(title, content, keep);
    }

    /**
     * Clears the footer before swapping content, so any footer must be set after this call;
     * onBackPressed depends on that order to restore a saved footer.
     */
    private void installPage(String title, LinearLayout content, int keep) {
        setFooter(null);
        heading.setText(title);
        pageContent = content;
        content.setPadding(dp(payment ? 24 : 20), dp(payment ? 6 : 18),
                dp(payment ? 24 : 20), dp(28));
        scroll.removeAllViews();
        if (content.getParent() instanceof ViewGroup)
            ((ViewGroup) content.getParent()).removeView(content);
        scroll.addView(content);
        NativeMotion.bind(content);
        // Posted so the scroll runs after the new content is laid out; until then the scroll range
        // would clamp keep.
        scroll.post(() -> scroll.scrollTo(0, keep));
        // The slide-in plays only for full-window page changes while the dialog is already
        // showing, not for the first page set in the constructor.
        if (isShowing() && !payment && NativeMotion.enabled(getContext())) {
            content.setAlpha(.65f);
            content.setTranslationX(dp(10));
            content.animate().alpha(1f).translationX(0)
                    .setDuration(180)
                    .setInterpolator(NativeMotion.EASE).start();
        }
    }

    @Override
    public void setCancelable(boolean cancelable) {
        allowBack = cancelable;
        super.setCancelable(cancelable);
    }

    @Override
    public void onBackPressed() {
        // In payment mode or with empty history this closes the dialog. Otherwise the previous
        // page returns with its scroll offset, and its footer is reapplied after installPage has
        // cleared it.
        if (!allowBack) return;
        if (payment || history.isEmpty()) dismiss();
        else {
            PageState previous = history.pop();
            installPage(previous.title, previous.content, previous.position);
            setFooter(previous.footer);
        }
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (window != null) {
            // Payment mode gets a transparent window with a 28% dim behind it. The page gets an
            // opaque light background, no dim, and no translucent bars, so it can colour the bars
            // itself.
            window.setBackgroundDrawable(new ColorDrawable(payment ? 0 : 0xFFF8F6F9));
            window.setDimAmount(payment ? .28f : 0f);
            if (payment) window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            else window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setGravity(payment ? Gravity.BOTTOM : Gravity.FILL);
            // The payment window is bottom-anchored at 89% of the display height, for example
            // 1913px on a 2150px display.
            window.setLayout(-1, payment ? (int) (getContext().getResources()
                    .getDisplayMetrics().heightPixels * 0.89f) : -1);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Window animations are turned off because the sheet runs its own entry animation
            // after showing.
            window.setWindowAnimations(0);
            if (!payment) {
                window.setStatusBarColor(0xFFF4F4F4);
                window.setNavigationBarColor(0xFFFFFFFF);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                NativeActivity.installInsets(window, outer);
            }
        }
        // Posted so the sheet has a measured height before the entry slide multiplies by it.
        sheet.post(() -> {
            if (!isShowing()) return;
            if (!payment) {
                if (NativeMotion.enabled(getContext())) {
                    sheet.setAlpha(.75f);
                    sheet.setTranslationX(dp(16));
                    sheet.animate().alpha(1).translationX(0)
                            .setDuration(210)
                            .setInterpolator(NativeMotion.EASE).start();
                }
                return;
            }
            // With motion disabled, the spring snaps straight to the open position.
            if (!NativeMotion.enabled(getContext())) {
                spring.snap(0);
                return;
            }
            // The entry slides from fully below (1) to 0.08 of the height in 190ms. 45ms after it
            // ends, the spring takes over from 0.08 and settles at 0.
            entry = ValueAnimator.ofFloat(1f, .08f);
            entry.setDuration(190);
            entry.setInterpolator(NativeMotion.EASE);
            entry.addUpdateListener(animator -> sheet.setTranslationY(
                    (float) animator.getAnimatedValue() * sheet.getHeight()));
            entry.addListener(new AnimatorListenerAdapter() {
                // Android calls onAnimationEnd after onAnimationCancel as well, so this flag stops
                // a cancelled entry from handing off to the spring.
                private boolean cancelled;

                @Override
                public void onAnimationCancel(Animator animator) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (!cancelled) sheet.postDelayed(() -> {
                        if (isShowing() && !closing) {
                            spring.x = .08f;
                            spring.to(0f, 0f, null);
                        }
                    }, 45);
                }
            });
            entry.start();
        });
    }

    @Override
    public void dismiss() {
        // Ignored once closing or already hidden, so a second tap or swipe during the exit does
        // nothing.
        if (closing || !isShowing()) return;
        if (payment && NativeMotion.enabled(getContext())) {
            closing = true;
            if (entry != null) entry.cancel();
            spring.x = sheet.getTranslationY() / Math.max(1, sheet.getHeight());
            // For an animated close, the spring starts from the current offset and heads to 1.05
            // with an initial push of 2.3. closeNow is passed in to run at the end, and the update
            // callback also calls it once the value reaches 1.
            spring.to(1.05f, 2.3f, this::closeNow);
        } else {
            closeNow();
        }
    }

    /**
     * Stops every animation source and clears page history before the real dismiss, so nothing
     * moves the sheet after the window is gone.
     */
    void closeNow() {
        closing = true;
        sheet.animate().cancel();
        if (entry != null) entry.cancel();
        spring.stop();
        history.clear();
        super.dismiss();
    }

    @Override
    protected void onStop() {
        // Cancels animations and releases a drag's VelocityTracker, in case the dialog stops
        // mid-gesture and ACTION_UP never arrives.
        sheet.animate().cancel();
        if (entry != null) entry.cancel();
        spring.stop();
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
        super.onStop();
    }

    /**
     * Round back button drawn as a chevron; the sheet wires its clicks to onBackPressed.
     */
    private static final class Back extends View {
        private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);

        Back(Context context) {
            super(context);
            setContentDescription("返回");
            setFocusable(true);
            setBackground(NativeDesign.surface(context, 0xBFFFFFFF, 0xBFFFFFFF, 16, 0));
            NativeMotion.bind(this);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float density = getResources().getDisplayMetrics().density;
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            backPaint.setColor(0xFF191C1F);
            backPaint.setStyle(Paint.Style.STROKE);
            backPaint.setStrokeWidth(2f * density);
            backPaint.setStrokeCap(Paint.Cap.ROUND);
            backPaint.setStrokeJoin(Paint.Join.ROUND);
            Path arrow = new Path();
            // The chevron points left: from 3dp right and 7dp above centre, to 4dp left of centre,
            // then to 3dp right and 7dp below.
            arrow.moveTo(cx + 3f * density, cy - 7f * density);
            arrow.lineTo(cx - 4f * density, cy);
            arrow.lineTo(cx + 3f * density, cy + 7f * density);
            canvas.drawPath(arrow, backPaint);
        }
    }

    /**
     * Snapshot of a full-window page kept in history: title, content view, footer and scroll
     * offset.
     */
    private static final class PageState {
        String title;
        LinearLayout content;
        View footer;
        int position;

        PageState(String title, LinearLayout content, View footer, int position) {
            this.title = title;
            this.content = content;
            this.footer = footer;
            this.position = position;
        }
    }
}
