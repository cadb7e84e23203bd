/*
 * Draws a switch whose knob sits at a progress value between 0 and 1, moved either by a
 * NativeMotion.Spring or directly by horizontal drags. setChecked sets the spring target, the
 * spring callback clamps progress and redraws, and onDraw derives the track colour and knob
 * position from progress. A touch ends either as a tap routed through performClick or as a drag
 * that commits whichever side the knob is nearer.
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.Switch;

final class NativeElasticSwitch extends Switch {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    /**
     * down and start hold the touch-down x and the checked state at that moment, so a drag is
     * measured from them. The knob centre travels 20dp (track width minus height) as progress goes
     * from 0 to 1.
     */
    private float progress, down, start; private NativeMotion.Spring spring;
    NativeElasticSwitch(Context c, String text) { super(c); setText(text); setTextSize(14); setTextColor(0xff191c1f); setMinHeight(NativeMotion.dp(c, 56)); spring=new NativeMotion.Spring(this,0, v-> { progress=Math.max(0,Math.min(1,v)); invalidate(); }); }
    /**
     * spring is still null while the superclass constructor runs, hence the check. Before layout
     * the knob snaps instead of animating, so a switch created checked is drawn at the end of the
     * track from its first frame.
     */
    @Override public void setChecked(boolean checked) { super.setChecked(checked); if(spring!=null) { if(isLaidOut()) spring.to(checked?1:0); else spring.snap(progress=checked?1:0); } }
    // Track on the right, label ellipsized to the left of it; the knob widens mid-travel and has a 1dp drop shadow.
    @Override protected void onDraw(Canvas canvas) { float d=getResources().getDisplayMetrics().density, w=50*d,h=30*d,x=getWidth()-w-4*d,y=getHeight()/2f; paint.setStyle(Paint.Style.FILL); paint.setColor(0xff191c1f); paint.setTypeface(NativeDesign.face(getContext(), true)); paint.setTextSize(14*getResources().getDisplayMetrics().scaledDensity); canvas.drawText(TextUtils.ellipsize(getText(), new android.text.TextPaint(paint), Math.max(1,x-16*d), TextUtils.TruncateAt.END).toString(),0,y-(paint.ascent()+paint.descent())/2f,paint); paint.setColor(blend(0xffe5e5ea,0xff494fdf,progress)); canvas.drawRoundRect(x,y-h/2,x+w,y+h/2,h/2,h/2,paint); float stretch=(float)Math.sin(progress*Math.PI)*5*d, cx=x+15*d+progress*(w-h); paint.setColor(0x15000000); canvas.drawRoundRect(cx-12*d-stretch/2,y-12*d+d,cx+12*d+stretch/2,y+12*d+d,12*d,12*d,paint); paint.setColor(Color.WHITE); canvas.drawRoundRect(cx-12*d-stretch/2,y-12*d,cx+12*d+stretch/2,y+12*d,12*d,12*d,paint); }
    /**
     * Interpolates each RGB channel linearly and returns an opaque colour; at t=0.5 the red
     * channel goes from 229 to 229+(73-229)*0.5=151.
     */
    private int blend(int a,int b,float t){return Color.rgb((int)(Color.red(a)+(Color.red(b)-Color.red(a))*t),(int)(Color.green(a)+(Color.green(b)-Color.green(a))*t),(int)(Color.blue(a)+(Color.blue(b)-Color.blue(a))*t));}
    /**
     * Moves under 4dp are ignored; past that each 30dp changes progress by 1, so dragging 18dp
     * from unchecked gives 0.6 and checks the switch on release. Setting spring.x with zero
     * velocity lets a later spring.to start from the dragged spot. A release within 6dp of
     * touch-down counts as a tap.
     */
    @Override public boolean onTouchEvent(MotionEvent e){ if(!isEnabled()) return false; switch(e.getActionMasked()){ case MotionEvent.ACTION_DOWN: down=e.getX(); start=isChecked()?1:0; spring.stop(); getParent().requestDisallowInterceptTouchEvent(true); return true; case MotionEvent.ACTION_MOVE: if(Math.abs(e.getX()-down)>NativeMotion.dp(getContext(),4)) { progress=Math.max(0,Math.min(1,start+(e.getX()-down)/NativeMotion.dp(getContext(),30))); spring.x=progress; spring.velocity=0; invalidate(); } return true; case MotionEvent.ACTION_UP: if(Math.abs(e.getX()-down)<NativeMotion.dp(getContext(),6)) performClick(); else {setChecked(progress>0.5f);NativeMotion.haptic(this,1);} getParent().requestDisallowInterceptTouchEvent(false); return true; case MotionEvent.ACTION_CANCEL: spring.to(isChecked()?1:0); getParent().requestDisallowInterceptTouchEvent(false); return true; } return true; }
    @Override public boolean performClick(){NativeMotion.haptic(this,1);return super.performClick();}
    /**
     * Stops spring callbacks from invalidating a detached view; the knob jumps to its target so it
     * is not left mid-way when the view is attached again.
     */
    @Override protected void onDetachedFromWindow(){spring.snap(spring.target);super.onDetachedFromWindow();}
}
