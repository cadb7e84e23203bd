/*
 * Draws a named feature icon onto a Canvas in a fixed coordinate space of about 64 units. tone
 * picks an accent colour, base paints the shared glossy tile in that colour, and draw adds the
 * glyph for the name on top. Every shape goes through the one shared paint, and fill, stroke and
 * panel reset its style, colour and shader before each use. supports lists the names that get a
 * glyph; any other name still gets a tone and the plain tile.
 */
package cn.tortator.qidianoffice;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import java.util.Arrays;

final class AiIconRenderer {
  /**
   * Shared by every helper; its state after any call reflects only the last shape drawn.
   */
  final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
 /**
  * Aliases share a colour, e.g. "email", "mail" and "chart" all give 0xff008d79; names not listed
  * fall to the default.
  */
 static int tone(String n){switch(n){case"doc":case"pen":return 0xff6350dc;case"chat":case"robot":case"agent":return 0xff6350e9;case"email":case"mail":case"chart":return 0xff008d79;case"video":return 0xffd96b18;case"image":return 0xffcf3694;case"update":case"code":return 0xff4974df;case"share":case"up":return 0xff087fc9;case"storyboard":return 0xff008b8d;case"member":case"coin":case"crown":return 0xffb77e18;case"profile":case"account-edit":case"phone":return 0xff357ce1;case"notice":case"bell":return 0xffbc7a16;case"logout":return 0xffbd527d;default:return 0xff7552d7;}}
  /**
   * Exact, case-sensitive match against the ten names that have a glyph case in draw.
   */
  static boolean supports(String n){return Arrays.asList("agent","robot","chat","video","image","storyboard","share","up","doc","pen").contains(n);}
  /**
   * The shader is cleared so that a gradient left by panel or base cannot override the plain
   * colour.
   */
  void fill(int c){paint.setShader(null);paint.setStyle(Paint.Style.FILL);paint.setColor(c);}void stroke(int c,float w){paint.setShader(null);paint.setStyle(Paint.Style.STROKE);paint.setColor(c);paint.setStrokeWidth(w);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);}
  /**
   * line takes flattened x,y pairs and needs an even count of at least two; panel calls fill first
   * only to force FILL style, then paints a diagonal gradient from s at top-left to e at
   * bottom-right; spark builds a four-point star of radius s whose control points at 0.24 s pull
   * its edges inward.
   */
  void line(Canvas c,float...p){Path q=new Path();q.moveTo(p[0],p[1]);for(int i=2;i<p.length;i+=2)q.lineTo(p[i],p[i+1]);c.drawPath(q,paint);}void panel(Canvas c,float l,float t,float r,float b,float rad,int s,int e){fill(s);paint.setShader(new LinearGradient(l,t,r,b,s,e,Shader.TileMode.CLAMP));c.drawRoundRect(l,t,r,b,rad,rad,paint);paint.setShader(null);}void spark(Canvas c,float x,float y,float s,int clr){fill(clr);Path q=new Path();q.moveTo(x,y-s);q.quadTo(x+.24f*s,y-.24f*s,x+s,y);q.quadTo(x+.24f*s,y+.24f*s,x,y+s);q.quadTo(x-.24f*s,y+.24f*s,x-s,y);q.quadTo(x-.24f*s,y-.24f*s,x,y-s);c.drawPath(q,paint);}
  /**
   * Layers run back to front: a soft shadow oval, a darker copy of the tile pushed down to y 60 as
   * its depth edge, the main face, a radial highlight from (11,4), then a rim stroked on a
   * half-unit inset so it sits inside the face.
   */
  void base(Canvas c,int t){fill(0x100f1f53);c.drawOval(10,55,54,62,paint);panel(c,4,7,60,60,13,FeatureIcon.blend(t,0xff101f48,.20f),FeatureIcon.blend(t,0xff101f48,.48f));panel(c,4,3,60,56,13,FeatureIcon.blend(t,0xffffffff,.14f),t);fill(0xffffffff);paint.setShader(new RadialGradient(11,4,54,0x68c5f9ff,0x00ffffff,Shader.TileMode.CLAMP));c.drawRoundRect(4,3,60,56,13,13,paint);paint.setShader(null);stroke(0x8fffffff,.85f);c.drawRoundRect(4.5f,3.5f,59.5f,55.5f,12.5f,12.5f,paint);stroke(0x25ffffff,.8f);line(c,13,10,29,10);line(c,52,36,52,45,46,45);}
  /**
   * base is drawn first so the glyph covers it; "agent", "robot" and "chat" fall into the same
   * robot head. The switch has no default, so an unsupported name leaves just the tile.
   */
  void draw(Canvas c,String n){int t=tone(n);base(c,t);switch(n){case"agent":case"robot":case"chat":stroke(0x85d4faff,1.1f);c.drawOval(12,15,52,46,paint);c.drawArc(19,10,45,51,32,285,false,paint);panel(c,19,20,45,42,8,0xff2c3265,0xff151d44);stroke(0xb5d8faff,1);c.drawRoundRect(19,20,45,42,8,8,paint);stroke(0xff82ffff,2.5f);line(c,26,28,26,32);line(c,38,28,38,32);stroke(0xffb9efff,1.5f);c.drawArc(28,30,36,36,20,140,false,paint);fill(0xff8bffdc);c.drawCircle(14,24,2.8f,paint);fill(0xffffdc91);c.drawCircle(47,43,2.8f,paint);spark(c,49,14,4,0xffe4faff);break;
// The rotation about (18,23) tilts only the clapper strip and its three stripes at x 22, 32 and
// 42; restore undoes it before the play triangle.
case"video":{panel(c,13,18,46,43,5,0x72ffffff,0x20ffffff);stroke(0x70ffffff,1);c.drawRoundRect(13,18,46,43,5,5,paint);panel(c,18,23,51,46,5,0xff203658,0xff111d38);stroke(0xffe5f7ff,1.5f);c.drawRoundRect(18,23,51,46,5,5,paint);c.save();c.rotate(-10,18,23);panel(c,18,16,51,24,2,0xffeff9ff,0xffcce3f7);stroke(0xff354d6d,2);for(int i=22;i<48;i+=10)line(c,i,17,i+4,22);c.restore();fill(0xff8cf5ff);Path q=new Path();q.moveTo(30,29);q.lineTo(40,35);q.lineTo(30,41);q.close();c.drawPath(q,paint);spark(c,49,12,3.5f,0xffffefb4);break;}
// The back card is tilted alone, and the mountain path closes along y 42, the bottom edge of the
// inner picture panel.
case"image":{c.save();c.rotate(-11,28,30);panel(c,12,15,44,43,4,0x99ffe1fc,0x36ffffff);c.restore();panel(c,19,19,51,46,5,0xffedfcff,0xffcce5fc);panel(c,22,22,48,42,3,0xff415bba,0xff7e62d7);fill(0xffffde9e);c.drawCircle(40,27,3.5f,paint);fill(0xff8df1e2);Path p=new Path();p.moveTo(22,41);p.lineTo(30,30);p.lineTo(37,38);p.lineTo(43,32);p.lineTo(48,39);p.lineTo(48,42);p.lineTo(22,42);p.close();c.drawPath(p,paint);spark(c,49,13,4.5f,0xffffd5ed);break;}
// Connector lines are drawn before the four panels so the panels hide their ends.
case"storyboard":{stroke(0xffa8f5ec,1.3f);line(c,20,29,20,35,44,35,44,40);line(c,32,20,40,20);panel(c,12,15,30,29,3,0xffecffff,0xffbce9f1);panel(c,35,15,52,29,3,0xffc6eeff,0xffa2d6fc);panel(c,12,35,30,49,3,0xffdce9ff,0xffbccefa);panel(c,35,35,52,49,3,0xffeaffee,0xffb9efd5);stroke(0xff397ca0,1.4f);line(c,16,25,20,21,26,25);line(c,16,44,22,39,26,43);fill(0xff3d68a9);Path q=new Path();q.moveTo(41,19);q.lineTo(47,22);q.lineTo(41,26);q.close();c.drawPath(q,paint);stroke(0xff14866f,1.5f);line(c,40,40,47,40);line(c,40,44,45,44);break;}
// Spokes are drawn before the nodes and the centre panel, so they seem to run from behind both.
case"share":case"up":stroke(0x99d9faff,1.5f);line(c,31,29,17,18);line(c,33,29,49,18);line(c,32,33,19,46);line(c,34,33,49,46);fill(0xffa1ffe4);c.drawCircle(16,17,5,paint);fill(0xffffd99f);c.drawCircle(49,17,5,paint);fill(0xffdbccff);c.drawCircle(18,47,5,paint);fill(0xffbaeaff);c.drawCircle(49,47,5,paint);panel(c,22,22,43,42,6,0xffe5faff,0xffb7d8ff);stroke(0xff2470ac,1.8f);line(c,27,33,32,27,37,33);line(c,32,27,32,37);break;
// The pen tip is rotated 35 degrees about (44,34) together with its body; as the last case it
// needs no break.
case"doc":case"pen":{panel(c,13,15,39,45,4,0x7bd7e7ff,0x24ffffff);panel(c,18,12,45,46,4,0xfff7fcff,0xffd7e4ff);stroke(0xff6475cd,1.8f);line(c,24,21,37,21);line(c,24,27,37,27);line(c,24,33,32,33);line(c,24,39,29,39);c.save();c.rotate(35,44,34);panel(c,41,21,47,45,2,0xff9cfff0,0xff39c8df);fill(0xffffecd1);Path q=new Path();q.moveTo(41,44);q.lineTo(47,44);q.lineTo(44,50);q.close();c.drawPath(q,paint);c.restore();spark(c,50,13,3.7f,0xffe6e3ff);}}}
}
