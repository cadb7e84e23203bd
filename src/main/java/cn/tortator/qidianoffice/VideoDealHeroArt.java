/*
 * Paints an animated hero illustration of a tilted phone, income cards, falling coins and drifting
 * dust over gradient glows, all sized from a unit equal to one 208th of the view height.
 * onSizeChanged builds the gradients and the dust layout once per size, and onDraw composes the
 * layers back to front using a time in seconds since construction. While motion is enabled and the
 * view is visible, onDraw posts the view itself as a Runnable after 20 ms and run invalidates,
 * forming a redraw loop guarded by the scheduled flag. A scroll listener registered while attached
 * redraws when the view is on screen and cancels the pending post when it is not.
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * The shaders and dust arrays stay null until onSizeChanged sees a positive size, which is why
 * onDraw returns early on a zero size. The three paints, box and path are scratch objects shared
 * by every draw helper, so each helper sets its own shader, color and stroke width before drawing
 * and clears shaders afterwards. The glow, body and screen shaders are centred on the origin, so
 * drawing translates the canvas to place them. scheduled is true only while a post of run is
 * pending, which keeps onDraw from queueing a second one.
 */
final class VideoDealHeroArt extends View implements Runnable{ private float viewWidth,viewHeight,unit; private Shader background,warmGlow,coolGlow,sweep,
vignette,bodyShader,screenShader; private float[] dustX,dustY,dustR,dustPhase; private boolean scheduled; private final Paint fill=new Paint(Paint.ANTI_ALIAS_FLAG
),line=new Paint(Paint.ANTI_ALIAS_FLAG),glyph=new Paint(Paint.ANTI_ALIAS_FLAG); private final RectF box=new RectF(); private final Path
path=new Path(); private final Rect visible=new Rect(); private final long origin=SystemClock.uptimeMillis(); private final ViewTreeObserver.
OnScrollChangedListener viewportChanged=()->{if(isShown()&&getGlobalVisibleRect(visible)) invalidate(); else {removeCallbacks(this); scheduled
=false;}}; VideoDealHeroArt(Context context){super(context); line.setStyle(Paint.Style.STROKE); line.setStrokeCap(Paint.Cap.ROUND); line.setStrokeJoin(
Paint.Join.ROUND); glyph.setStyle(Paint.Style.FILL); setContentDescription("视频变现动画封面");} @Override protected void onSizeChanged(int w,int h,int oldw,int oldh){super.
onSizeChanged(w,h,oldw,oldh); viewWidth=w; viewHeight=h; if(viewWidth<=0||viewHeight<=0) return; unit=viewHeight/208f; background=new LinearGradient(0,0,viewWidth
,viewHeight,new int[]{0xFF120A2C,0xFF251257,0xFF152A63},new float[]{0,.52f,1},Shader.TileMode.CLAMP); warmGlow=new RadialGradient(0,0,118*unit,new int[]{
0x8C4A2FA8,0x3D2A1566,0x2A1566},new float[]{0,.5f,1},Shader.TileMode.CLAMP); coolGlow=new RadialGradient(0,0,96*unit,new int[]{0x5C2FC8D8,0x1F1B6F8A,0x1B6F8A},
new float[]{0,.55f,1},Shader.TileMode.CLAMP); sweep=new LinearGradient(-90*unit,0,90*unit,0,new int[]{0x00ffffff,0x1fffffff,0x00ffffff},new float[]{0,.5f,
1},Shader.TileMode.CLAMP); vignette=new RadialGradient(viewWidth*.58f,viewHeight*.48f,Math.max(viewWidth,viewHeight)*.82f,new int[]{0x00000000,
0x22000000,0x6E07030F},new float[]{0,.62f,1},Shader.TileMode.CLAMP); bodyShader=new LinearGradient(-52*unit,-96*unit,52*unit,96*unit,new int[]
{0xFF6046BD,0xFF9A7CF0,0xFF3B2A86},null,Shader.TileMode.CLAMP); screenShader=new LinearGradient(-48*unit,-90*unit,48*unit,90*unit,new int[]
{0xFF2C1550,0xFF5A2A72,0xFF1F1C48},null,Shader.TileMode.CLAMP); dustX=new float[18]; dustY=new float[18]; dustR=new float[18]; dustPhase=new float[18];
/* stable pseudo-random dust layout in [0,1) */ for(
int i=0;i<dustX.length;i++){dustX[i]=(float)(((Math.sin(i*12.9898)*43758.5453)%1+1)%1); dustY[i]=(float)(((Math.sin(i*78.233)*24634.6345)%1+1)%1); dustR[i]
=.8f+(i%4)*.45f; dustPhase[i]=i*.7f;}} @Override protected void onDraw(Canvas canvas){super.onDraw(canvas); if(viewWidth<=0||viewHeight<=0) return;
// Without motion, time is pinned at 1.6 s, so every frame matches and no redraw is posted at the
// end. The sweep band moves 26 px per second along a travel of the width plus 260 units, starting
// 120 units to the left. For example, a 360×208 view (unit 1) gives a travel of 620, and at time
// 10 sweepX = 260 − 120 = 140. Dust alpha stays between 44 and 84 as the sine term runs from 0 to
// 1.
boolean motion=NativeMotion.enabled(getContext()); float time=motion?(SystemClock.uptimeMillis()-origin)/1000f:1.6f; float focusX=viewWidth*.73f,
focusY=viewHeight*.5f; fill.setShader(background); canvas.drawRect(0,0,viewWidth,viewHeight,fill); drawGlow(canvas,warmGlow,focusX-34*unit+
(float)Math.sin(time*.23f)*16*unit,focusY-20*unit+(float)Math.cos(time*.19f)*12*unit); drawGlow(canvas,coolGlow,focusX+62*unit+(float)Math.cos(
time*.16f)*12*unit,focusY+52*unit+(float)Math.sin(time*.21f)*8*unit); canvas.save(); canvas.clipRect(0,0,viewWidth,viewHeight); canvas.rotate(
-17f,viewWidth*.5f,viewHeight*.5f); float stripeTravel=viewWidth+260*unit; float sweepX=((time*26)%stripeTravel)-120*unit
; fill.setShader(sweep); canvas.drawRect(sweepX,-viewHeight,sweepX+180*unit,viewHeight*2,fill); fill.setShader(null); canvas.restore(); for(int item=0;
item<dustX.length;item++){float dustXPos=dustX[item]*viewWidth+(float)Math.sin(time*.35f+dustPhase[item])*6*unit; float dustYPos=dustY[item]
*viewHeight+(float)Math.cos(time*.28f+dustPhase[item]*1.3f)*5*unit; int alpha=(int)(44+(Math.sin(time*1.1f+dustPhase[item]*2)*.5+.5)*40); fill.
setShader(null); fill.setColor((alpha<<24)|0x00DED9FF); canvas.drawCircle(dustXPos,dustYPos,dustR[item]*unit,fill);} fill.setColor(0x3D07030F); canvas
.drawOval(focusX-62*unit,focusY+96*unit,focusX+62*unit,focusY+116*unit,fill); drawPhone(canvas,focusX,focusY,time,motion); float upcardPulse=(
float)Math.sin(time*.45f)*5*unit; incomeCard(canvas,focusX-108*unit+upcardPulse,focusY-44*unit+(float)Math.cos(time*.38f)*6*unit,46*unit,time*.5f
,0xFF7CE8C5); float downcardPulse=(float)Math.cos(time*.34f)*5*unit; incomeCard(canvas,focusX+66*unit+downcardPulse,focusY+58*unit+(float)Math
.sin(time*.41f)*5*unit,38*unit,1.7f+time*.42f,0xFFFFD98A); coin(canvas,focusX-92*unit,focusY+74*unit,126*unit,15*unit,time*.28f,0,0xFFE8B45A); coin(canvas
,focusX+84*unit,focusY+80*unit,112*unit,12*unit,.45f+time*.22f,1,0xFFF0C470); coin(canvas,focusX+108*unit,focusY-46*unit,46*unit,9*unit,time*.34f
+.2f,2,0xFFFFD98A); coin(canvas,focusX-42*unit,focusY-78*unit,36*unit,7*unit,.7f+time*.31f,3,0xFFE0B060); fill.setShader(vignette); canvas.drawRect(
0,0,viewWidth,viewHeight,fill); fill.setShader(null); if(motion&&!scheduled&&isAttachedToWindow()&&getWindowVisibility()==VISIBLE&&isShown()&&
getGlobalVisibleRect(visible)){scheduled=true; postDelayed(this,20);}} private void drawGlow(Canvas canvas,Shader shader,float x,float y){canvas.
save(); canvas.translate(x,y); fill.setShader(shader); canvas.drawCircle(0,0,118*unit,fill); fill.setShader(null); canvas.restore();}private
static float ease(float value){value=Math.max(0,Math.min(1,value)); return value*value*(3-2*value);} private void drawPhone(Canvas canvas,float centerX,
float centerY,float time,boolean motion){float width=52*unit,height=96*unit,radius=14*unit; float vertical=motion?
(float)Math.sin(time*.95f)*4*unit+(float)Math.sin(time*1.9f+.8f)*1.4f*unit:0; float tilt=-7+(motion?(float)Math.sin(time*.52f)*1.8f:0);
// width and height are half-extents, so the phone body spans 104 by 192 units around the
// translated centre. The translate and rotate stay in effect until the matching restore at the end
// of this method.
canvas.save(); canvas.translate(centerX,centerY+vertical); canvas.rotate(tilt); box.set(-width,-height,width,height); fill.setShader(bodyShader);
// The outline reuses the body's box and radius. The box is then shrunk by 4 units sideways and 6
// units vertically for the screen, with the corner radius cut by 5 units so its curve sits inside
// the frame. The inner save clips later screen content to this box, and its restore comes just
// before the notch is drawn.
canvas.drawRoundRect(box,radius,radius,fill); fill.setShader(null); line.setStrokeWidth(1.3f*unit); line.setColor(0xA8CDBBFF); canvas.drawRoundRect(
box,radius,radius,line); box.set(-width+4*unit,-height+6*unit,width-4*unit,height-6*unit); fill.setShader(screenShader); canvas.drawRoundRect(box,
radius-5*unit,radius-5*unit,fill); fill.setShader(null); canvas.save(); canvas.clipRect(box); fill.setShader(new RadialGradient(-4*unit,-26*unit,
52*unit,new int[]{0x8A63D8FF,0x1F63D8FF,0x0063D8FF},new float[]{0,.55f,1},Shader.TileMode.CLAMP)); canvas.drawCircle(-4*unit,-26*unit,52*unit,
fill); fill.setShader(null); glyph.setColor(0x66ffffff); canvas.drawRoundRect(-width+16*unit,-height+16*unit,-width+40*unit,-height+19*unit,
1.5f*unit,1.5f*unit,glyph); canvas.drawCircle(width-22*unit,-height+17*unit,2.2f*unit,glyph); float pulse=motion
?((float)Math.sin(time*1.55f)*.5f+.5f):.55f; glyph.setColor((int)(46+36*pulse)<<24|0xffffff); canvas.drawCircle(0,-20*unit,22*unit+6*unit*pulse,
glyph); glyph.setColor(0xF2FFFFFF); canvas.drawCircle(0,-20*unit,17*unit,glyph); glyph.setColor(0xFF3A2A86); path.reset(); path.moveTo(-5.2f*unit,
-26*unit); path.lineTo(8*unit,-20*unit); path.lineTo(-5.2f*unit,-14*unit); path.close(); canvas.drawPath(path,glyph); glyph.setColor(0x55ffffff);
// The two text-like strips, the three circle icons spaced 20 units apart and the four level bars
// follow. Without motion each bar is 4 + 12×0.6 = 11.2 units tall; with motion a bar ranges from 4
// + 12×0.1 = 5.2 to 16 units. All bars are bottom-aligned at y = 62 units.
canvas.drawRoundRect(-width+12*unit,34*unit,width-26*unit,39*unit,2*unit,2*unit,glyph); glyph.setColor(0x38FFFFFF); canvas.drawRoundRect(-width+
12*unit,43*unit,width-34*unit,46*unit,1.5f*unit,1.5f*unit,glyph); for(int row=0;row<3;row++){float y=16*unit+row*20*unit; glyph
.setColor(0x2effffff); canvas.drawCircle(width-15*unit,y,8*unit,glyph); glyph.setColor(0xD9FFFFFF); canvas.drawCircle(width-15*unit,y,3.1f*
unit,glyph);} for(int bar=0;bar<4;bar++){float barHeight=(4+12*(motion?(.55f+.45f*(float)Math.sin(time*2.1f+bar*.8f)):.6f))*unit; fill.setColor(
0xB8FFFFFF); canvas.drawRoundRect(-width+14*unit+bar*5*unit,62*unit-barHeight,-width+17*unit+bar*5*unit,62*unit,1.5f*unit,1.5f*unit,fill);}
// pulse is reused for the progress fill fraction: 0.5 when static, otherwise 0.34 to 0.68 of the
// track. The track is width×2 − 24 units long, so with the phone's 52-unit half width it is 80
// units and a fraction of 0.5 fills 40. The first restore drops the screen clip so the notch can
// sit on the frame; the second undoes the phone's translate and rotate.
glyph.setColor(0x3DFFFFFF); canvas.drawRoundRect(-width+12*unit,78*unit,width-12*unit,81*unit,1.5f*unit,1.5f*unit,glyph); pulse=motion?(.34f
+.34f*((float)Math.sin(time*.62f)*.5f+.5f)):.5f; glyph.setColor(0xFFFFD98A); canvas.drawRoundRect(-width+12*unit,78*unit,-width+12*unit+(width*2-
24*unit)*pulse,81*unit,1.5f*unit,1.5f*unit,glyph); canvas.restore(); glyph.setColor(0x66140B2E); canvas.drawRoundRect(-15*unit,-height+2*unit,15
*unit,-height+4.5f*unit,2*unit,2*unit,glyph); canvas.restore();} private void incomeCard(Canvas canvas,float x,float y,float width,float time,int accent
){float height=width*.58f; canvas.save(); canvas.translate(x,y); canvas.rotate(-6+(float)Math.sin(time*.8f)*1.6f); box.set(0,0,width,height); fill
.setColor(0x30FFFFFF); canvas.drawRoundRect(box,width*.18f,width*.18f,fill); fill.setColor(0x1AFFFFFF); canvas.drawRoundRect(0,
1.5f*unit,width,height,width*.18f,width*.18f,fill); line.setStrokeWidth(unit); line.setColor(0x5cffffff); canvas.drawRoundRect(box,width*.18f,
width*.18f,line); glyph.setColor(accent); canvas.drawCircle(width*.24f,height*.42f,width*.12f,glyph); glyph.setColor(0xFF3A2A86); glyph.setTextSize(
width*.16f); glyph.setTextAlign(Paint.Align.CENTER); canvas.drawText("¥",width*.24f,height*.47f,glyph); glyph.setTextAlign(Paint.Align.LEFT)
; glyph.setColor(0x9effffff); canvas.drawRoundRect(width*.42f,height*.30f,width*.8f,height*.37f,1.2f*unit,1.2f*unit,glyph); glyph.setColor(
0x5cffffff); canvas.drawRoundRect(width*.42f,height*.47f,width*.66f,height*.53f,1.1f*unit,1.1f*unit,glyph); line.setStrokeWidth(1.8f*unit); line.
setColor(accent); path.reset(); path.moveTo(height,height*.78f); path.lineTo(width*.72f,height*.66f); path.lineTo(width*.82f,height*.72f);
// The second path is a small chevron at the end of the trend line. The text alignment was set back
// to LEFT above because glyph is shared with the other helpers. The restore undoes this card's
// translate and rotate, so the next card or coin starts from the untransformed canvas.
canvas.drawPath(path,line); path.reset(); path.moveTo(width*.78f,height*.62f); path.lineTo(width*.84f,height*.7f); path.lineTo(width*.74f,height*
.73f);canvas.drawPath(path,line); canvas.restore();} private void coin(Canvas canvas,float x,float bottom,float drop,float radius,float phase,float
seed,int color){float progress=phase%1; float centerY=bottom-ease(progress)*drop; if(centerY<-40*unit||centerY>viewHeight+40*unit) return;
// Alpha follows sin(progress·π)×255, so a coin fades in, peaks at progress 0.5 and fades out; at
// progress 0.005 it is about 4, and the coin is skipped. ease gives a smoothstep rise, so at
// progress 0.5 the coin sits half of drop above bottom. Coins more than 40 units outside the view
// are culled above. The x scale between 0.55 and 1, driven by the cosine of the phase, makes the
// coin appear to turn, and seed offsets the sway so the four coins move out of step.
int visible=(int)(Math.sin(progress*Math.PI)*255); if(visible<=6) return; float orbitX=x+(float)Math.sin(progress*Math.PI*2+
seed)*10*unit; canvas.save(); canvas.translate(orbitX,centerY); canvas.rotate((float)Math.sin(progress*Math.PI*2+seed)*16); canvas.scale(.55f+Math
.abs((float)Math.cos(phase*Math.PI*2))*.45f,1); glyph.setColor((visible<<24)|(color&0xFFFFFF)); canvas.drawCircle(0,0,radius,glyph); glyph
.setColor((Math.min(255,visible+14)<<24)|0x00F4D79A); canvas.drawCircle(0,0,radius*.74f,glyph); line.setStrokeWidth(Math.max(1.2f,radius*.14f)
); line.setColor((visible<<24)|0x008a5a10); path.reset(); path.moveTo(-radius*.3f,-radius*.38f); path.lineTo(0,-radius*.04f); path.lineTo(
radius*.3f,-radius*.38f); path.moveTo(0,-radius*.04f); path.lineTo(0,radius*.38f); path.moveTo(-radius*.28f,radius*.04f); path.lineTo(
radius*.28f,radius*.04f); path.moveTo(-radius*.28f,radius*.2f); path.lineTo(radius*.28f,radius*.2f); canvas.drawPath(path,line); canvas.restore(
);} @Override public void run(){scheduled=false; if(isAttachedToWindow()&&getWindowVisibility()==VISIBLE&&isShown()) invalidate();} @Override
protected void onAttachedToWindow(){super.onAttachedToWindow(); getViewTreeObserver().addOnScrollChangedListener(viewportChanged); invalidate();}
/**
 * Detaching unregisters the scroll listener and drops any pending run, so no invalidation is
 * triggered for a detached view.
 */
@Override protected void onDetachedFromWindow(){getViewTreeObserver().removeOnScrollChangedListener(viewportChanged); removeCallbacks(this);
// Clearing scheduled here matters because a removed run never resets it itself. Left true, onDraw
// would never post again after the view is reattached.
scheduled=false; super.onDetachedFromWindow();}}
