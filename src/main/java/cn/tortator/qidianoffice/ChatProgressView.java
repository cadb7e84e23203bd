/*
 * Shows a chat progress indicator: a title, three animated dots and the last two lines of a
 * progress log. bind drives it, setting the text, the visibility and whether the dots animate.
 * Attach and detach restart or stop the animation to match the last bind. Dots runs an endless
 * animator only while it is attached, shown and NativeMotion.enabled allows it, and otherwise
 * draws static dots.
 */
package cn.tortator.qidianoffice;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

final class ChatProgressView extends LinearLayout {
  /**
   * lastLines caches the shown text to skip redundant setText calls; active is kept so a reattach
   * resumes the right state.
   */
  final TextView title,lineOne,lineTwo;final Dots dots;private String lastLines="";private boolean active;
  /**
   * The view starts GONE and appears only once bind is called with active true.
   */
  ChatProgressView(Context c){super(c);setOrientation(VERTICAL);LinearLayout top=new LinearLayout(c);top.setGravity(Gravity.CENTER_VERTICAL);title=new TextView(c);NativeDesign.type(title,13,0xff746380,true);top.addView(title);dots=new Dots(c);LayoutParams dp=new LayoutParams(dp(32),dp(20));dp.leftMargin=dp(7);top.addView(dots,dp);addView(top);lineOne=logLine(c);lineTwo=logLine(c);LayoutParams l1=new LayoutParams(-1,-2);l1.topMargin=dp(7);addView(lineOne,l1);addView(lineTwo,new LayoutParams(-1,-2));setPadding(0,0,0,dp(8));setVisibility(GONE);}private TextView logLine(Context c){TextView t=new TextView(c);NativeDesign.type(t,12,0xff94899d,false);t.setSingleLine();t.setEllipsize(TextUtils.TruncateAt.END);t.setMinHeight(dp(20));return t;}private int dp(int v){return NativeMotion.dp(getContext(),v);}
  /**
   * Shows the newest two entries: for ["a","b","c"] one is "b" and two is "c"; for a single entry
   * one is that entry and two stays empty.
   */
  void bind(boolean active,boolean continuing,JSONArray lines){this.active=active;title.setText(continuing?"正在回复":"正在思考中");String one="",two="";if(lines!=null&&lines.length()>0){one=lines.optString(Math.max(0,lines.length()-2));two=lines.length()>1?lines.optString(lines.length()-1):"";}
    // The newline-joined signature changes whenever either line does, so a change to the second
    // line alone still updates.
    if(one.isEmpty())one="正在等待回复";String signature=one+"\n"+two;if(!signature.equals(lastLines)){lineOne.setText(one);lineTwo.setText(two);lastLines=signature;}
    // Visibility is set before dots.running, because running checks isShown.
    setContentDescription(title.getText()+"，"+one+(two.isEmpty()?"":"，"+two));setVisibility(active?VISIBLE:GONE);dots.running(active);}@Override protected void onAttachedToWindow(){super.onAttachedToWindow();dots.running(active);}@Override protected void onDetachedFromWindow(){dots.running(false);super.onDetachedFromWindow();}
  /**
   * p is final and set only after the View superclass constructor returns, so the null check skips
   * calls made during construction.
   */
  static final class Dots extends View{final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);float phase;ValueAnimator animator;boolean enabled;Dots(Context c){super(c);setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}@Override protected void onAttachedToWindow(){super.onAttachedToWindow();running(enabled);}@Override protected void onDetachedFromWindow(){if(animator!=null){animator.cancel();animator=null;}super.onDetachedFromWindow();}@Override protected void onVisibilityChanged(View v,int visibility){super.onVisibilityChanged(v,visibility);if(p!=null)running(enabled);}
    /**
     * An animator that is already running is kept, so repeated binds do not stack animators;
     * stopping resets phase to 0 so the dots rest in the same place.
     */
    void running(boolean value){enabled=value;if(value&&isAttachedToWindow()&&isShown()&&NativeMotion.enabled(getContext())){if(animator!=null&&animator.isRunning())return;animator=ValueAnimator.ofFloat(0,1);animator.setDuration(1200);animator.setRepeatCount(ValueAnimator.INFINITE);animator.addUpdateListener(a->{phase=(Float)a.getAnimatedValue();invalidate();});animator.start();}else{if(animator!=null){animator.cancel();animator=null;}phase=0;invalidate();}}
    /**
     * Each dot lags the previous by 0.17 of a cycle; as pulse goes from 0 to 1, alpha rises from
     * 80 to 230, the radius grows from 2.2 to 2.55 dp, and the dot rises 2 dp to the centre line.
     * With motion off, pulse stays at 0.5.
     */
    @Override protected void onDraw(Canvas canvas){float density=getResources().getDisplayMetrics().density;p.setColor(0xff494fdf);for(int i=0;i<3;i++){float pulse=NativeMotion.enabled(getContext())?(float)(.5+.5*Math.sin((phase-i*.17)*Math.PI*2)):.5f;p.setAlpha((int)(80+150*pulse));canvas.drawCircle((5+i*10)*density,getHeight()/2f+2*(1f-pulse)*density,(2.2f+.35f*pulse)*density,p);}}}
}
