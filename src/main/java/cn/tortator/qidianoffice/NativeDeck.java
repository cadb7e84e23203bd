/*
 * Shows a stack of up to three cards built by a CardFactory, where the front card can be swiped
 * left or right to cycle through count items. rebuild recreates the whole stack from the current
 * index. The back cards are shrunk, lowered, hidden from accessibility and disabled, so only the
 * front card responds. Horizontal drags are taken from the children, move the front card, and on
 * release either call next or spring the card back. The animating flag swallows touches and blocks
 * next during a fly-out, and detaching cancels motion and restores the card.
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

final class NativeDeck extends FrameLayout {

    interface CardFactory {
        /**
         * Called with an item position in 0..count-1 each time the stack is rebuilt.
         */
        View card(int index);
    }

    private final int count;
    private final CardFactory factory;
    /**
     * The front card, which touch handling, next and detach all act on.
     */
    private View top;
    /**
     * Item shown on the front card, kept in 0..count-1 by the wrap-around arithmetic in next.
     */
    private int index;
    private float downX;
    private float downY;
    private boolean dragging;
    private boolean animating;
    private NativeMotion.Spring spring;

    NativeDeck(Context context, int count, CardFactory factory) {
        super(context);
        this.count = count;
        this.factory = factory;
        setClipChildren(false);
        setClipToPadding(false);
        setPadding(0, 0, 0, NativeMotion.dp(context, 13));
        setContentDescription("AI 助手卡片，左右滑动切换");
        rebuild();
    }

    /**
     * Disables the card and, recursively, every descendant, so controls inside a back card don't
     * respond.
     */
    private void disable(View view) {
        view.setEnabled(false);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) disable(group.getChildAt(i));
        }
    }

    /**
     * Adds cards from back to front, so the last one added (offset 0) draws on top. With count 5
     * and index 3, items 0, 4 and then 3 are added. Each step back shrinks the card by 3.5% in
     * width and 2.5% in height and lowers it 7 dp, so the third card sits at 0.93 by 0.95 and 14
     * dp down.
     */
    private void rebuild() {
        removeAllViews();
        int visible = Math.min(3, count);
        for (int offset = visible - 1; offset >= 0; offset--) {
            View card = factory.card((index + offset) % count);
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.bottomMargin = NativeMotion.dp(getContext(), 13);
            addView(card, params);
            card.setScaleX(1f - offset * .035f);
            card.setScaleY(1f - offset * .025f);
            card.setTranslationY(NativeMotion.dp(getContext(), offset * 7));
            if (offset > 0) {
                card.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                disable(card);
            } else {
                top = card;
                top.setElevation(NativeMotion.dp(getContext(), 3));
            }
        }
        NativeMotion.bind(top);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While a fly-out runs, the deck claims every gesture so the children never receive it.
        if (animating) return true;
        if (count < 2) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - downX;
            // Takes the gesture only after more than 12 dp of horizontal travel that also exceeds
            // the vertical travel, which leaves vertical drags to the parent. Once the gesture is
            // taken, the parent is told not to intercept the rest of it.
            if (Math.abs(dx) > NativeMotion.dp(getContext(), 12)
                    && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (animating) return true;
        if (top == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - downX;
                // The card follows the finger at 88% of its travel and tilts with it. For example,
                // a 100 px drag on a 400 px deck moves the card 88 px and turns it 2.25 degrees.
                top.setTranslationX(dx * .88f);
                top.setRotation(dx / Math.max(1, getWidth()) * 9f);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                getParent().requestDisallowInterceptTouchEvent(false);
                float dx = event.getX() - downX;
                // Only a lifted finger past 22% of the width counts as a swipe, which on a 400 px
                // deck means more than 88 px. A leftward swipe advances and a rightward one goes
                // back. A cancel always springs the card back.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && count > 1
                        && Math.abs(dx) > getWidth() * .22f) {
                    next(dx < 0 ? 1 : -1);
                } else {
                    View moving = top;
                    // The spring works in fractions of the width. A card at 200 px on a 400 px
                    // deck starts at 0.5 and settles at 0, and the rotation follows at 9 degrees
                    // per full width.
                    spring = new NativeMotion.Spring(moving, moving.getTranslationX()
                            / Math.max(1, getWidth()), value -> {
                        moving.setTranslationX(value * getWidth());
                        moving.setRotation(value * 9f);
                    });
                    spring.to(0f);
                }
                dragging = false;
                return true;
            }
            default:
                return true;
        }
    }

    /**
     * Moves the front item by direction and wraps around: from index 0 with count 5, a direction
     * of -1 gives 4. Ignored when there are fewer than two cards or another move is still running.
     */
    void next(int direction) {
        if (count < 2 || animating) return;
        // Stops any spring-back first, so it can't keep moving the card that is about to fly out.
        if (spring != null) spring.stop();
        animating = true;
        NativeMotion.haptic(this, 1);
        if (!NativeMotion.enabled(getContext())) {
            index = (index + direction + count) % count;
            rebuild();
            animating = false;
            return;
        }
        // Flies the card off to the side opposite direction, 115% of the width away, rotating it
        // 12 degrees and fading it over 230 ms. The index changes and the stack is rebuilt only at
        // the end, and then the new front card fades up from 0.9 to full opacity.
        top.animate().translationX(-direction * getWidth() * 1.15f)
                .rotation(-direction * 12f).alpha(0f).setDuration(230)
                .setInterpolator(NativeMotion.EASE).withEndAction(() -> {
                    index = (index + direction + count) % count;
                    rebuild();
                    top.setAlpha(.90f);
                    top.animate().alpha(1f).setDuration(100).start();
                    animating = false;
                }).start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A cancelled fly-out doesn't run its end action. The card's position and the animating
        // flag are therefore restored here, or the deck would keep swallowing touches after being
        // re-attached.
        if (spring != null) spring.stop();
        if (top != null) top.animate().cancel();
        if (animating && top != null) {
            top.setTranslationX(0f);
            top.setRotation(0f);
            top.setAlpha(1f);
            animating = false;
        }
        super.onDetachedFromWindow();
    }

}
