/*
 * Builds a tappable membership and account card from a membership JSON object and a user JSON
 * object, with colours, title, orb and animated foreground chosen by the paid tier. paidTier
 * derives the tier, title turns it into a label, and update removes and rebuilds every child view,
 * so it can be called again when either object changes. The Motion drawable set as foreground
 * paints a sheen, tier ornaments and a running border segment, and drives its own frame loop
 * through postDelayed. update stops the old Motion before replacing it.
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class MemberIdentityCard extends FrameLayout{
    final Runnable open;
    int tier;
    /**
     * One row per tier 0..3: two background colours, then the primary and secondary text colours.
     */
    static final int[][] COLORS = {
            {0xfff4f4f4,0xffe9ebef,0xff191c1f,0xff505a63},
            {0xff686ddd,0xff474dc2,0xffffffff,0xffd5d7ff},
            {0xff363b80,0xff1e2559,0xffe1e8ff,0xffc5d0ff},
            {0xff24272b,0xff0a0a0a,0xffe9d39a,0xffc9bd97}
    };
    MemberIdentityCard(Context c,JSONObject m,JSONObject user,Runnable open){
      super(c);this.open=open;update(m,user);
      setOnClickListener(v->open.run());setFocusable(true);NativeMotion.bind(this);
    }
    LinearLayout column(){LinearLayout l=new LinearLayout(getContext());
      l.setOrientation(LinearLayout.VERTICAL);return l;}
    int dp(float value){return NativeDesign.dp(getContext(),value);}
    TextView text(String value,int sp,int color,boolean bold){TextView t=new TextView(getContext());
      t.setText(value);NativeDesign.type(t,sp,color,bold);return t;}
    /**
     * A null object, a past or missing expiry (optLong gives 0) or a missing plan all give tier 0.
     * Otherwise membershipLevel wins, defaulting by plan length (365 days gives 3, 90 gives 2, 30
     * gives 1), and the result is clamped to 1..3, so a level of 7 still yields 3.
     */
    static int paidTier(JSONObject m){
      if(m==null||m.optLong("expiresAt")<=System.currentTimeMillis())return 0;
      JSONObject plan=m.optJSONObject("plan");if(plan==null)return 0;
      int fallback=plan.optInt("days")>=300?3:(plan.optInt("days")>=80?2:1);
      return Math.max(1,Math.min(3,plan.optInt("membershipLevel",fallback)));
    }
    static String title(JSONObject m){
      int tier=paidTier(m);if(tier==0)return "开通会员";
      // levels is indexed from zero, hence tier-1; built-in names cover a missing array or entry.
      JSONArray tiers=m.optJSONArray("levels");JSONObject entry=tiers==null?null:tiers.optJSONObject(tier-1);
      return entry==null?new String[]{"基础会员","增强会员","高级会员"}[tier-1]:entry.optString("name");
    }
    void update(JSONObject m,JSONObject user){
      tier=paidTier(m);int[] c=COLORS[tier];
      removeAllViews();
      setBackground(NativeDesign.surface(getContext(),c[0],c[1],24,0));
      setTag("paid-identity-"+tier);
      setContentDescription(title(m)+"账号卡片");
      // The old Motion still holds an attach listener and maybe a queued frame on this view;
      // stopping it keeps it from invalidating the card after being replaced.
      if(getForeground() instanceof Motion)((Motion)getForeground()).stop();
      setForeground(tier>0?new Motion(this,tier):null);
      LinearLayout body=column();body.setPadding(dp(18),dp(14),dp(18),dp(16));
      addView(body,new LayoutParams(-1,-2));
      LinearLayout top=new LinearLayout(getContext());top.setGravity(Gravity.CENTER_VERTICAL);
      // Card tier 1, 2 and 3 map to orb level 0, 1 and 3, so unpaid and tier 1 cards share the
      // basic orb, tier 2 gets two rings and tier 3 the fullest orb.
      MemberAuraView scene=new MemberAuraView(getContext(),tier>0?new int[]{0,0,1,3}[tier]:0);
      top.addView(scene,tier>0?new LinearLayout.LayoutParams(dp(66),dp(62)):new LinearLayout.LayoutParams(dp(60),dp(62)));
      LinearLayout head=column();head.addView(text(title(m),22,c[2],true));
      JSONObject plan=m==null?null:m.optJSONObject("plan");
      // m cannot be null when tier > 0, because paidTier returns 0 for null.
      TextView detail=text(tier>0?new SimpleDateFormat("yyyy.MM.dd",Locale.CHINA)
          .format(new Date(m.optLong("expiresAt")))+" 到期":
          (user==null?"登录后查看会员权益":"专属创作权益，等你开启"),12,c[3],false);
      detail.setPadding(0,dp(5),0,0);head.addView(detail);
      LinearLayout.LayoutParams headParams=new LinearLayout.LayoutParams(0,-2,1);headParams.leftMargin=dp(10);
      top.addView(head,headParams);
      top.addView(new NativeIcon(getContext(),"chevron",c[3]),new LinearLayout.LayoutParams(dp(18),dp(18)));
      top.setOnClickListener(v->{if(open!=null)open.run();});
      body.addView(top);
      View line=new View(getContext());line.setBackgroundColor((c[3]&0x00ffffff)|0x22000000);
      LinearLayout.LayoutParams lineParams=new LinearLayout.LayoutParams(-1,dp(1));
      lineParams.setMargins(0,dp(10),0,dp(12));
      body.addView(line,lineParams);
      LinearLayout account=new LinearLayout(getContext());account.setGravity(Gravity.CENTER_VERTICAL);
      String name=user==null?"访":user.optString("displayName","创作者");
      // Takes the first code point, not the first char, so a name that starts with a surrogate
      // pair is not split; an empty name falls back to a fixed glyph.
      TextView avatar=text(name.isEmpty()?"灵":new String(Character.toChars(name.codePointAt(0))),16,c[2],true);
      avatar.setGravity(Gravity.CENTER);
      avatar.setBackground(NativeDesign.surface(getContext(),tier>0?0x24ffffff:0xffffffff,tier>0?0x12ffffff:0xfff1f3fe,18,tier>0?0x44ffffff:0xffe3e7f3));
      account.addView(avatar,new LinearLayout.LayoutParams(dp(36),dp(36)));
      LinearLayout nameBox=column();
      nameBox.addView(text(user==null?"点击登录":user.optString("displayName","我的账号"),17,c[2],true));
      String username=user==null?"":user.optString("username");
      // An empty username or one with the sys: prefix is not shown; only a plain signed-in label
      // appears.
      TextView accountLine=text(user==null?"登录后同步创作成果":
          (username.isEmpty()||username.startsWith("sys:")?"已登录":"账号："+username),12,c[3],false);
      accountLine.setPadding(0,dp(4),0,0);nameBox.addView(accountLine);
      LinearLayout.LayoutParams nameParams=new LinearLayout.LayoutParams(0,-2,1);
      nameParams.leftMargin=dp(12);account.addView(nameBox,nameParams);
      // Only a signed-out card makes the account row itself tappable; the card-level click applies
      // in both cases.
      if(user==null)account.setOnClickListener(v->{if(open!=null)open.run();});
      body.addView(account);
      NativeMotion.bind(body);
    }
    /**
     * Foreground drawable drawn over the card relative to its bounds, sizing details in dp through
     * the display density.
     */
    static final class Motion extends Drawable implements Runnable,View.OnAttachStateChangeListener{
      final View host;final int tier;final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
      final Rect visible=new Rect();final long start=SystemClock.uptimeMillis();boolean queued;
      Motion(View host,int tier){this.host=host;this.tier=tier;host.addOnAttachStateChangeListener(this);}
      /**
       * Alpha and colour filters are ignored; drawing uses the fixed colours below.
       */
      @Override public void setAlpha(int alpha){}@Override public void setColorFilter(ColorFilter f){}
      @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
      @Override public void draw(Canvas canvas){
        Rect bounds=getBounds();if(bounds.isEmpty())return;
        float s=host.getResources().getDisplayMetrics().density,width=bounds.width(),height=bounds.height();
        // Frozen at 1.2 s when motion is disabled, giving one static frame and no reschedule.
        float t=NativeMotion.enabled(host.getContext())?(SystemClock.uptimeMillis()-start)/1000f:1.2f;
        canvas.save();canvas.translate(bounds.left,bounds.top);
        // Rounded rectangle inset 1 dp with 12 dp corners; it clips every layer and is also the
        // path the border segment runs along.
        Path clip=new Path();clip.addRoundRect(new RectF(s,s,width-s,height-s),12*s,12*s,Path.Direction.CW);
        canvas.clipPath(clip);
        // The sheen sweeps from -0.4w to 1.4w every 5 s for tier 3 or 6 s otherwise: for width 300
        // at t = 3 s over 6 s the phase is 0.5, so x = 270 - 120 = 150.
        float duration=tier==3?5f:6f,x=((t/duration)%1f)*(width*1.8f)-width*.4f;
        paint.setShader(new LinearGradient(x-30*s,0,x+45*s,height,
            new int[]{0x00ffffff,tier==3?0x33ffe9af:0x38ffffff,0x00ffffff},null,Shader.TileMode.CLAMP));
        canvas.drawRect(0,0,width,height,paint);paint.setShader(null);
        // Tier 2 ornament: two arcs near the top-right corner, tilted -20 degrees, the second 8 dp
        // wider on each side and 100 degrees ahead, both turning at 25 degrees per second.
        if(tier==2){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(s);paint.setColor(0x88c293ff);
          canvas.save();canvas.rotate(-20,width*.9f,height*.2f);
          for(int ring=0;ring<2;ring++){float r=ring*8*s;canvas.drawArc(new RectF(width*.70f-r,-height*.25f,
              width*1.20f+r,height*.65f),t*25f+ring*100,240,false,paint);}
          canvas.restore();
        }
        // Tier 3 particles: eight dots rise from bottom to top as p goes from 0 to 1, each offset
        // by 0.127 of a cycle, in columns at 80, 88 and 96 percent of the width; alpha is 45 at
        // the ends and 85 midway.
        if(tier==3)for(int i=0;i<8;i++){float p=(t*.13f+i*.127f)%1f;
          paint.setStyle(Paint.Style.FILL);paint.setColor(0xffffd484);
          paint.setAlpha((int)(45+Math.sin(p*Math.PI)*40));
          canvas.drawCircle(width*(.80f+(i%3)*.08f),height*(1f-p),(.8f+(i%2)*.5f)*s,paint);
        }
        paint.setAlpha(255);paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f*s);paint.setColor(tier==3?0xffdfb76c:
            (tier==2?0xffb58ce7:0xfff5a5ca));
        // The segment is 13 percent of the perimeter long, and its head goes round the clip path
        // every 4 s for tier 3 or 6 s otherwise.
        PathMeasure measure=new PathMeasure(clip,false);float total=measure.getLength();
        float progress=((t/(tier==3?4f:6f))%1f)*total,size=total*.13f;
        Path segment=new Path();measure.getSegment(Math.max(0,progress-size),progress,segment,true);
        // Near the path start the missing tail comes from the path end: with total 1000, size 130
        // and progress 50, pieces 0..50 and 920..1000 together give the full 130.
        if(progress<size)measure.getSegment(progress+total-size,total,segment,true);
        canvas.drawPath(segment,paint);
        paint.setStyle(Paint.Style.FILL);
        // The phase (t/5)%1 repeats every 5 seconds; the rectangle is inset 4 dp inside the card.
        MemberPanelMotion.comet(canvas,host,new RectF(4*s,4*s,width-4*s,height-4*s),9*s,(t/5f)%1f,
            tier==3?0xffffe4a0:0xffc8d8ff);
        canvas.restore();
        // queued allows one pending post at a time, and only while the host is attached, its
        // window visible and part of it on screen.
        if(NativeMotion.enabled(host.getContext())&&!queued&&host.isAttachedToWindow()&&
            host.getWindowVisibility()==View.VISIBLE&&host.getGlobalVisibleRect(visible)){
          queued=true;host.postDelayed(this,33);
        }
      }
      /**
       * Clears queued so the redraw it triggers can schedule again; if the host is detached or off
       * screen the loop ends until an attach or another invalidate restarts it.
       */
      @Override public void run(){queued=false;if(!host.isAttachedToWindow()||
          host.getWindowVisibility()!=View.VISIBLE||!host.getGlobalVisibleRect(visible))return;host.invalidate();}
      /**
       * Call before discarding the drawable; otherwise its attach listener stays registered on the
       * host.
       */
      void stop(){host.removeCallbacks(this);host.removeOnAttachStateChangeListener(this);queued=false;}
      /**
       * Re-attaching invalidates to restart the loop; detaching cancels the pending frame.
       */
      @Override public void onViewAttachedToWindow(View view){host.invalidate();}
      @Override public void onViewDetachedFromWindow(View view){host.removeCallbacks(this);queued=false;}
    }
  }
