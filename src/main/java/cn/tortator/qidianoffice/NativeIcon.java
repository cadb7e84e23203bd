/*
 * Draws one named line icon by hand, picking its shapes from a fixed set of names, with a generic
 * page outline for any other name. The canvas is scaled so coordinates and stroke width are in
 * 24-unit grid space, and two helpers turn coordinate lists into single lines and open polylines.
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class NativeIcon extends View {
    /**
     * name chooses the shape and tint sets the stroke colour; both are fixed at construction.
     */
    private final String name; private final int tint; private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    /**
     * Accessibility services skip this view, so it carries no description of its own.
     */
    NativeIcon(Context c,String name,int tint){super(c);this.name=name;this.tint=tint;setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}
    // Icons are drawn as strokes on a 24x24 grid scaled to the view size.
    @Override protected void onDraw(Canvas g){super.onDraw(g);g.save();g.scale(getWidth()/24f,getHeight()/24f);paint.setColor(tint);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.65f);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);
        // Because the stroke width of 1.65 is in grid units, line thickness scales with the view.
        // The chart case draws its bars a second time at width 4 to thicken them. In the grid case
        // i runs 0 to 3, so i=3 gives an offset of 11,11 and a square from 14,14 to 21,21. Shapes
        // such as home and star end on their start point because path never closes an outline
        // itself. restore keeps the scale from leaking into later drawing on the same canvas.
        switch(name){case "home":path(g,3,10,12,3,21,10,21,20,15,20,15,14,9,14,9,20,3,20,3,10);break;case "user":g.drawCircle(12,7,4,paint);g.drawArc(3,13,21,29,180,180,false,paint);line(g,3,21,21,21);break;case "chart":line(g,5,20,5,13);line(g,12,20,12,8);line(g,19,20,19,3);paint.setStrokeWidth(4);line(g,5,20,5,13);line(g,12,20,12,8);line(g,19,20,19,3);break;case "mail":g.drawRoundRect(3,5,21,19,2,2,paint);line(g,3,6,12,13);line(g,12,13,21,6);break;case "mic":g.drawRoundRect(9,2,15,15,3,3,paint);g.drawArc(5,6,19,19,0,180,false,paint);line(g,12,19,12,23);break;case "video":g.drawRoundRect(3,4,21,20,3,3,paint);Path p=new Path();p.moveTo(10,8);p.lineTo(16,12);p.lineTo(10,16);p.close();g.drawPath(p,paint);break;case "image":g.drawRoundRect(3,3,21,21,2,2,paint);line(g,3,18,9,11);line(g,9,11,14,16);line(g,14,16,18,12);line(g,18,12,21,16);g.drawCircle(16,7,1,paint);break;case "robot":g.drawRoundRect(3,6,21,21,5,5,paint);line(g,12,2,12,6);g.drawCircle(12,2,1,paint);line(g,8,11,8,14);line(g,16,11,16,14);g.drawArc(8,13,16,18,10,160,false,paint);break;case "back":line(g,19,12,5,12);line(g,11,6,5,12);line(g,11,18,5,12);break;case "arrow":line(g,5,12,19,12);line(g,13,6,19,12);line(g,13,18,19,12);break;case "up":line(g,12,20,12,4);line(g,5,11,12,4);line(g,19,11,12,4);break;case "search":g.drawCircle(10,10,7,paint);line(g,15,15,22,22);break;case "support":g.drawArc(4,3,20,19,180,180,false,paint);g.drawRoundRect(3,10,7,18,2,2,paint);g.drawRoundRect(17,10,21,18,2,2,paint);path(g,19,18,19,21,13,21);g.drawCircle(11,21,1,paint);break;case "bell":g.drawArc(6,3,18,16,180,180,false,paint);line(g,6,9,6,15);line(g,18,9,18,15);line(g,6,15,4,18);line(g,18,15,20,18);line(g,4,18,20,18);line(g,10,22,14,22);break;case "star":path(g,12,2,15,9,22,12,15,15,12,22,9,15,2,12,9,9,12,2);break;case "logout":path(g,10,3,4,3,4,21,10,21);line(g,10,12,21,12);path(g,16,7,21,12,16,17);break;case "close":line(g,6,6,18,18);line(g,18,6,6,18);break;case "check":path(g,5,12,10,17,19,7);break;case "grid":for(int i=0;i<4;i++){int x=(i%2)*11,y=(i/2)*11;g.drawRoundRect(3+x,3+y,10+x,10+y,2.5f,2.5f,paint);}break;case "flow":g.drawRect(9,2,15,7,paint);g.drawRect(2,17,8,22,paint);g.drawRect(16,17,22,22,paint);line(g,12,7,12,12);line(g,5,12,19,12);line(g,5,12,5,17);line(g,19,12,19,17);break;case "trash":line(g,4,6,20,6);line(g,9,3,15,3);path(g,6,6,7,21,17,21,18,6);line(g,10,10,10,17);line(g,14,10,14,17);break;case "pen":path(g,3,21,5,15,17,3,21,7,9,19,3,21);line(g,14,6,18,10);break;case "code":path(g,8,6,2,12,8,18);path(g,16,6,22,12,16,18);line(g,13,3,11,21);break;case "copy":g.drawRoundRect(8,7,21,21,2,2,paint);path(g,16,3,5,3,3,5,3,16);break;case "update":g.drawArc(4,4,20,20,-40,280,false,paint);path(g,20,3,20,9,14,9);break;case "ppt":g.drawRoundRect(4,2,20,22,2,2,paint);line(g,9,17,9,7);path(g,9,7,14,7,16,9,16,11,14,13,9,13);break;case "chevron":path(g,9,5,16,12,9,19);break;default:g.drawRoundRect(5,2,19,22,2,2,paint);line(g,9,8,15,8);line(g,9,12,15,12);line(g,9,16,13,16);break;}g.restore();}
    /**
     * path takes x,y pairs: the first pair starts the path and each later pair adds a straight
     * segment, so it expects an even count of at least two values.
     */
    private void line(Canvas g,float x1,float y1,float x2,float y2){g.drawLine(x1,y1,x2,y2,paint);}private void path(Canvas g,float...p){Path path=new Path();path.moveTo(p[0],p[1]);for(int i=2;i<p.length;i+=2)path.lineTo(p[i],p[i+1]);g.drawPath(path,paint);} }
