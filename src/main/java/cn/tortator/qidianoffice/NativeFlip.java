/*
 * Stacks two views in one frame and swaps between them with a 3D rotation about the vertical axis,
 * where progress 0 shows the front and 1 the back. flip toggles the target and animates apply from
 * the current progress, and detaching jumps straight to the target.
 */
package cn.tortator.qidianoffice;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

final class NativeFlip extends FrameLayout {
    private final View front, back; private boolean reversed; private ValueAnimator animator; private float progress;
    NativeFlip(Context c, View front, View back, int height) { super(c); this.front=front; this.back=back; addView(front,new LayoutParams(-1,-1)); addView(back,new LayoutParams(-1,-1)); setMinimumHeight(height); setCameraDistance(9000*c.getResources().getDisplayMetrics().density); apply(0); }
    /**
     * Starting from the current progress lets a flip pressed mid-animation turn back smoothly;
     * with motion disabled the view jumps to the end state.
     */
    void flip() { if(animator!=null) animator.cancel(); reversed=!reversed; float to=reversed?1:0; if(!NativeMotion.enabled(getContext())) { apply(to); return; } animator=ValueAnimator.ofFloat(progress,to); animator.setDuration(360); animator.setInterpolator(NativeMotion.EASE); animator.addUpdateListener(v-> apply((float)v.getAnimatedValue())); animator.start(); }
    // Past the halfway point the back face is shown and the rotation continues from -90 degrees.
    private void apply(float f){ progress=f; boolean back=f>=0.5f; front.setVisibility(back?View.INVISIBLE:View.VISIBLE); this.back.setVisibility(back?View.VISIBLE:View.INVISIBLE); setRotationY((back?f-1:f)*180); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO); }
    @Override protected void onDetachedFromWindow(){ if(animator!=null) animator.cancel(); apply(reversed?1:0); super.onDetachedFromWindow(); }
}
