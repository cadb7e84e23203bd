/*
 * Renders a continuously animated 3D office with OpenGL ES 2.0, where each agent in a JSON array
 * becomes a small round creature that walks between desks and named spots. setData may be called
 * from any thread: setItems parses into Info records and hands them over under a lock, and the
 * render thread applies them at the start of the next frame. Each frame moves every pet toward its
 * target, then draws the room and pets from one shared cube mesh and one sphere mesh through a
 * single shader program.
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;

import org.json.JSONArray;
import org.json.JSONObject;

/** 起点办公室：OpenGL ES 2.0 3D 办公室。 */
public class Office3DView extends GLSurfaceView {
    private final Renderer3D renderer;
    /**
     * The ES 2 client version must be set before setRenderer; continuous rendering keeps walking
     * and bobbing animated even when no new data arrives.
     */
    public Office3DView(Context c){super(c);setEGLContextClientVersion(2);renderer=new Renderer3D();setRenderer(renderer);setRenderMode(RENDERMODE_CONTINUOUSLY);}
    /**
     * A null array is ignored, so the current pets stay as they are.
     */
    public void setData(JSONArray agents){renderer.setItems(agents);}

    static class Info{String name,state,dest;boolean manager;}
    /**
     * x,z is the current floor position and tx,tz the target; desk indexes DESKS, or is 99 for a
     * manager; phase offsets the bobbing so pets don't move in sync.
     */
    static class Pet3D{String name;int desk;boolean manager;float x,z,tx,tz,phase,r,g,b;String state="desk",dest="";}

    static class Renderer3D implements GLSurfaceView.Renderer{
        /**
         * Floor x,z centers of the four worker desks; new non-manager pets take them round-robin,
         * so a fifth worker shares desk 0.
         */
        private static final float[][] DESKS={{-2.7f,-1.7f},{1.1f,-1.7f},{-2.7f,1.7f},{1.1f,1.7f}};
        /**
         * P is the projection, V the view and VP their product; M and MVP are per-draw scratch
         * arrays, touched only on the render thread.
         */
        private final float[] P=new float[16],V=new float[16],VP=new float[16],M=new float[16],MVP=new float[16],tmp=new float[16];
        /**
         * pending and hasPending are guarded by lock; pets is read and written only on the render
         * thread. deskSeq grows with each new worker and is never reset.
         */
        private int program,aPos,aNormal,uMVP,uModel,uColor;private Mesh cube,sphere;private final List<Pet3D> pets=new ArrayList<>();private final List<Info> pending=new ArrayList<>();private final Object lock=new Object();private boolean hasPending=false;private long lastNanos=0;private int deskSeq=0;

        /**
         * Entries that are not objects are skipped and missing fields take defaults. The list is
         * built outside the lock and then replaces pending wholesale, so if several updates arrive
         * between frames only the last is applied.
         */
        void setItems(JSONArray arr){if(arr==null)return;List<Info> list=new ArrayList<>();for(int i=0;i<arr.length();i++){JSONObject o=arr.optJSONObject(i);if(o==null)continue;Info x=new Info();x.name=o.optString("name","员工");x.state=o.optString("state","desk");x.dest=o.optString("destination","");x.manager=o.optBoolean("isManager",false);list.add(x);}synchronized(lock){pending.clear();pending.addAll(list);hasPending=true;}}

        /**
         * Shaders and meshes are created here because they need a live GL context; the sphere has
         * 14×20 cells, two triangles each, giving 1680 vertices.
         */
        @Override public void onSurfaceCreated(javax.microedition.khronos.opengles.GL10 gl, EGLConfig config){GLES20.glClearColor(.955f,.945f,.925f,1);GLES20.glEnable(GLES20.GL_DEPTH_TEST);program=buildProgram(VS,FS);aPos=GLES20.glGetAttribLocation(program,"aPos");aNormal=GLES20.glGetAttribLocation(program,"aNormal");uMVP=GLES20.glGetUniformLocation(program,"uMVP");uModel=GLES20.glGetUniformLocation(program,"uModel");uColor=GLES20.glGetUniformLocation(program,"uColor");cube=buildCube();sphere=buildSphere(14,20);}
        /**
         * A zero height would divide by zero, so the ratio falls back to 1; vertical field of view
         * is 42°, near plane .5, far plane 60.
         */
        @Override public void onSurfaceChanged(javax.microedition.khronos.opengles.GL10 gl,int w,int h){GLES20.glViewport(0,0,w,h);float ratio=h==0?1f:(float)w/h;Matrix.perspectiveM(P,0,42f,ratio,.5f,60f);}
        /**
         * dt is capped at 0.05 s so a stalled frame doesn't jump pets forward; the first frame
         * assumes about 16 ms.
         */
        @Override public void onDrawFrame(javax.microedition.khronos.opengles.GL10 gl){long now=System.nanoTime();float dt=lastNanos==0?.016f:Math.min(.05f,(now-lastNanos)/1_000_000_000f);lastNanos=now;synchronized(lock){if(hasPending){applyPending();hasPending=false;}}
            // Pets move in a straight line at 1.6 units per second and stop within .01 of the
            // target; with dt .05 the step is .08.
            for(Pet3D p:pets){float dx=p.tx-p.x,dz=p.tz-p.z,dist=(float)Math.hypot(dx,dz);if(dist>.01f){float step=Math.min(dist,1.6f*dt);p.x+=dx/dist*step;p.z+=dz/dist*step;}}
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT|GLES20.GL_DEPTH_BUFFER_BIT);GLES20.glUseProgram(program);
            // The camera is fixed at (7.2, 6.2, 9.4) looking at (0, 1.1, 0); VP must be computed
            // before any draw because drawMesh multiplies by it.
            Matrix.setLookAtM(V,0,7.2f,6.2f,9.4f,0,1.1f,0,0,1,0);Matrix.multiplyMM(VP,0,P,0,V,0);drawRoom();for(Pet3D p:pets)drawPet(p,dt);GLES20.glDisableVertexAttribArray(aPos);GLES20.glDisableVertexAttribArray(aNormal);
        }
        /**
         * Pets are matched by name, and pets absent from a new list are kept. A new pet appears at
         * its desk without walking, then walks if its state differs from "desk". The color index
         * for a manager is 99+3=102, and 102%6=0. The target is recomputed only when state or
         * destination changes.
         */
        private void applyPending(){for(Info it:pending){Pet3D found=null;for(Pet3D p:pets)if(p.name.equals(it.name)){found=p;break;}if(found==null){found=new Pet3D();found.name=it.name;found.manager=it.manager;found.desk=found.manager?99:(deskSeq++%DESKS.length);found.phase=(float)(Math.random()*6.28);float[] c=colorFor(found.desk+(found.manager?3:0));found.r=c[0];found.g=c[1];found.b=c[2];float[] t=targetFor(found.manager,"desk","",found.desk);found.x=t[0];found.z=t[1];found.tx=t[0];found.tz=t[1];pets.add(found);}found.manager=it.manager;if(!it.state.equals(found.state)||!it.dest.equals(found.dest)){found.state=it.state;found.dest=it.dest;float[] t=targetFor(found.manager,found.state,found.dest,found.desk);found.tx=t[0];found.tz=t[1];}}}
        /**
         * A manager always goes to the extra desk drawn at (3.7, -2.7). For "walk" the destination
         * picks the spot, and unknown names fall back to the pet's desk; the DESKS row itself is
         * returned and is only read.
         */
        private float[] targetFor(boolean manager,String state,String dest,int desk){if(manager)return new float[]{3.7f,-2.7f};String s="walk".equals(state)?dest:state;if("coffee".equals(s))return new float[]{3.5f,2.4f};if("water".equals(s))return new float[]{4.2f,.6f};if("lounge".equals(s)||"loaf".equals(s))return new float[]{2.3f,3.2f};if("meal".equals(s))return new float[]{-3.2f,3.0f};if("restroom".equals(s))return new float[]{4.2f,3.6f};return (desk>=0&&desk<DESKS.length)?DESKS[desk]:new float[]{0,0};}
        private float[] colorFor(int i){switch(i%6){case 0:return new float[]{.91f,.62f,.35f};case 1:return new float[]{.55f,.61f,.68f};case 2:return new float[]{.76f,.53f,.3f};case 3:return new float[]{.3f,.36f,.42f};case 4:return new float[]{.68f,.48f,.36f};default:return new float[]{.6f,.68f,.55f};}}
        /**
         * Floor, two walls, a framed window, a rug, the four worker desks, the manager desk, and
         * two boxes beside the coffee spot at (3.5, 2.4).
         */
        private void drawRoom(){box(0,-.1f,0,10,.2f,8,.95f,.9f,.82f);box(0,2,-4.05f,10,4,.15f,.99f,.98f,.96f);box(-5.05f,2,0,.15f,4,8,.97f,.96f,.93f);box(-1.2f,2.3f,-3.9f,2.9f,1.5f,.06f,.7f,.86f,.98f);box(-1.2f,2.3f,-3.86f,.08f,1.5f,.04f,1,1,1);box(-1.2f,2.3f,-3.86f,2.9f,.06f,.04f,1,1,1);box(0,.01f,.6f,4.6f,.02f,3.4f,.96f,.92f,.86f);for(float[] d:DESKS)drawDesk(d[0],d[1]);drawDesk(3.7f,-2.7f);box(4.3f,.5f,2.4f,.5f,1,.5f,.78f,.82f,.75f);box(3.5f,.35f,2.4f,.9f,.06f,.9f,.72f,.6f,.45f);}
        /**
         * The screen sits .04 in front of the monitor frame (z-.21 against z-.25) so it shows on
         * the front side.
         */
        private void drawDesk(float x,float z){box(x,.74f,z,1.9f,.09f,1,.94f,.85f,.72f);box(x-.8f,.36f,z,.09f,.72f,.85f,.85f,.75f,.6f);box(x+.8f,.36f,z,.09f,.72f,.85f,.85f,.75f,.6f);box(x,1.05f,z-.25f,.72f,.46f,.06f,.16f,.19f,.22f);box(x,1.05f,z-.21f,.6f,.36f,.01f,.26f,.5f,.38f);}
        /**
         * bob is a sine of period 2π×0.4 s ≈ 2.5 s with amplitude .02, added to every part. Eyes
         * and nose lie at +z, so pets face +z; managers add two dark boxes over the eyes and a red
         * strip below the head.
         */
        private void drawPet(Pet3D p,float dt){float bob=(float)Math.sin(System.nanoTime()/4E8+p.phase)*.02f;float x=p.x,z=p.z;sphereAt(x,.55f+bob,z,.62f,.72f,.55f,p.r,p.g,p.b);sphereAt(x,1.08f+bob,z,.46f,.50f,.46f,.97f,.90f,.80f);sphereAt(x-.30f,1.42f+bob,z,.18f,.24f,.16f,p.r,p.g,p.b);sphereAt(x+.30f,1.42f+bob,z,.18f,.24f,.16f,p.r,p.g,p.b);sphereAt(x-.15f,1.16f+bob,z+.40f,.10f,.11f,.08f,1,1,1);sphereAt(x+.15f,1.16f+bob,z+.40f,.10f,.11f,.08f,1,1,1);sphereAt(x-.15f,1.16f+bob,z+.47f,.05f,.06f,.04f,.13f,.12f,.11f);sphereAt(x+.15f,1.16f+bob,z+.47f,.05f,.06f,.04f,.13f,.12f,.11f);sphereAt(x,1.04f+bob,z+.44f,.06f,.05f,.05f,.55f,.30f,.28f);sphereAt(x,.58f+bob,z-.55f,.14f,.14f,.30f,p.r,p.g,p.b);if(p.manager){box(x-.11f,1.19f+bob,z+.44f,.17f,.10f,.04f,.15f,.15f,.16f);box(x+.11f,1.19f+bob,z+.44f,.17f,.10f,.04f,.15f,.15f,.16f);box(x,.72f+bob,z+.38f,.10f,.22f,.04f,.55f,.22f,.22f);}}
        /**
         * Translating before scaling scales the unit cube about its center, so x,y,z is the center
         * and sx,sy,sz are full sizes.
         */
        private void box(float x,float y,float z,float sx,float sy,float sz,float r,float g,float b){Matrix.setIdentityM(M,0);Matrix.translateM(M,0,x,y,z);Matrix.scaleM(M,0,sx,sy,sz);drawMesh(cube,M,r,g,b);}
        /**
         * The sphere has radius 1, so sx,sy,sz are radii along each axis.
         */
        private void sphereAt(float x,float y,float z,float sx,float sy,float sz,float r,float g,float b){Matrix.setIdentityM(M,0);Matrix.translateM(M,0,x,y,z);Matrix.scaleM(M,0,sx,sy,sz);drawMesh(sphere,M,r,g,b);}
        /**
         * Vertex data comes from client-side buffers on every draw; uModel is passed separately so
         * the shader can turn normals into world space.
         */
        private void drawMesh(Mesh mm,float[] model,float r,float g,float b){Matrix.multiplyMM(MVP,0,VP,0,model,0);GLES20.glUniformMatrix4fv(uMVP,1,false,MVP,0);GLES20.glUniformMatrix4fv(uModel,1,false,model,0);GLES20.glUniform3f(uColor,r,g,b);GLES20.glEnableVertexAttribArray(aPos);GLES20.glEnableVertexAttribArray(aNormal);GLES20.glVertexAttribPointer(aPos,3,GLES20.GL_FLOAT,false,0,mm.pos);GLES20.glVertexAttribPointer(aNormal,3,GLES20.GL_FLOAT,false,0,mm.norm);GLES20.glDrawArrays(GLES20.GL_TRIANGLES,0,mm.count);}
        /**
         * Each of the six faces of a unit cube centered at the origin is split into two triangles,
         * giving 36 vertices.
         */
        private static Mesh buildCube(){List<Float> p=new ArrayList<>(),n=new ArrayList<>();float s=.5f;quad(p,n,-s,-s,s,s,-s,s,s,s,s,-s,s,s,0,0,1);quad(p,n,s,-s,-s,-s,-s,-s,-s,s,-s,s,s,-s,0,0,-1);quad(p,n,-s,-s,-s,-s,-s,s,-s,s,s,-s,s,-s,-1,0,0);quad(p,n,s,-s,s,s,-s,-s,s,s,-s,s,s,s,1,0,0);quad(p,n,-s,s,s,s,s,s,s,s,-s,-s,s,-s,0,1,0);quad(p,n,-s,-s,-s,s,-s,-s,s,-s,s,-s,-s,s,0,-1,0);return new Mesh(p,n);}    
        /**
         * A quad ABCD becomes triangles ABC and ACD sharing one flat normal.
         */
        private static void quad(List<Float> p,List<Float> n,float ax,float ay,float az,float bx,float by,float bz,float cx,float cy,float cz,float dx,float dy,float dz,float nx,float ny,float nz){add(p,n,ax,ay,az,nx,ny,nz);add(p,n,bx,by,bz,nx,ny,nz);add(p,n,cx,cy,cz,nx,ny,nz);add(p,n,ax,ay,az,nx,ny,nz);add(p,n,cx,cy,cz,nx,ny,nz);add(p,n,dx,dy,dz,nx,ny,nz);}private static void add(List<Float> p,List<Float> n,float x,float y,float z,float nx,float ny,float nz){p.add(x);p.add(y);p.add(z);n.add(nx);n.add(ny);n.add(nz);}
        /**
         * a runs from pole 0 to π down the sphere and b from 0 to 2π around it; each cell becomes
         * two triangles.
         */
        private static Mesh buildSphere(int stacks,int slices){List<Float> p=new ArrayList<>(),n=new ArrayList<>();for(int i=0;i<stacks;i++){float a1=i*3.1415927f/stacks,a2=(i+1)*3.1415927f/stacks;for(int j=0;j<slices;j++){float b1=(float)(Math.PI*2*j/slices),b2=(float)(Math.PI*2*(j+1)/slices);float[] v1=sph(a1,b1),v2=sph(a2,b1),v3=sph(a2,b2),v4=sph(a1,b2);tri(p,n,v1,v2,v3);tri(p,n,v1,v3,v4);}}return new Mesh(p,n);}    
        /**
         * This gives a point on the unit sphere with y up, which is also its outward normal, as
         * tri relies on.
         */
        private static float[] sph(float a,float b){return new float[]{(float)(Math.sin(a)*Math.cos(b)),(float)Math.cos(a),(float)(Math.sin(a)*Math.sin(b))};}
        private static void tri(List<Float> p,List<Float> n,float[] a,float[] b,float[] c){add(p,n,a[0],a[1],a[2],a[0],a[1],a[2]);add(p,n,b[0],b[1],b[2],b[0],b[1],b[2]);add(p,n,c[0],c[1],c[2],c[0],c[1],c[2]);}    
        private static int buildProgram(String vs,String fs){int v=compile(GLES20.GL_VERTEX_SHADER,vs),f=compile(GLES20.GL_FRAGMENT_SHADER,fs);int p=GLES20.glCreateProgram();GLES20.glAttachShader(p,v);GLES20.glAttachShader(p,f);GLES20.glLinkProgram(p);return p;}private static int compile(int type,String src){int sh=GLES20.glCreateShader(type);GLES20.glShaderSource(sh,src);GLES20.glCompileShader(sh);return sh;}
        /**
         * Light is a fixed direction with ambient .52 plus .58 times the Lambert term, so fully
         * lit faces reach 1.1× the color before clamping.
         */
        private static final String VS="attribute vec3 aPos; attribute vec3 aNormal;uniform mat4 uMVP; uniform mat4 uModel;varying vec3 vN;void main(){ vN = mat3(uModel) * aNormal; gl_Position = uMVP * vec4(aPos,1.0); }";private static final String FS="precision mediump float; varying vec3 vN; uniform vec3 uColor;void main(){ float d = max(dot(normalize(vN), normalize(vec3(0.45,0.9,0.55))),0.0);gl_FragColor = vec4(uColor * (0.52 + 0.58*d), 1.0); }";
    }
    /**
     * glVertexAttribPointer with client arrays needs direct, native-order buffers; position is
     * reset to 0 after put so reading starts at the first vertex.
     */
    static class Mesh{final FloatBuffer pos,norm;final int count;Mesh(List<Float> p,List<Float> n){count=p.size()/3;pos=buf(p);norm=buf(n);}static FloatBuffer buf(List<Float> l){float[] a=new float[l.size()];for(int i=0;i<a.length;i++)a[i]=l.get(i);FloatBuffer fb=ByteBuffer.allocateDirect(a.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();fb.put(a);((Buffer)fb).position(0);return fb;}}
}
