/*
 * Shows at most one non-cancelable loading dialog per activity, shared by any number of
 * overlapping requests. Each begin returns a Ticket whose id is added to the activity's State;
 * closing a ticket removes that id, and the dialog is dismissed and the State dropped once no ids
 * remain. Opening is posted to the main thread after 120ms, or at once for beginNow, so work that
 * closes its ticket first never shows it. begin must be called on the UI thread, while close and
 * clear hop there by posting.
 */
package cn.tortator.qidianoffice;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.WeakHashMap;

final class NativeLoading {
    static final class Ticket implements AutoCloseable {
        final long id; final Activity activity; boolean closed;
        Ticket(Activity activity,long id){this.activity=activity;this.id=id;}
        /**
         * Closing twice has no effect. When other requests remain, the label shows the message of
         * the most recently added one, the last entry in insertion order.
         */
        @Override public void close() { if(Looper.myLooper()!=Looper.getMainLooper()){MAIN.post(this::close);return;} if(closed)return; closed=true; State state=STATES.get(activity); if(state==null)return; state.requests.remove(id); if(state.requests.isEmpty()) clear(activity); else state.label.setText(new ArrayList<>(state.requests.values()).get(state.requests.size()-1)); }
        void dismiss(){ close(); }
    }
    private static final Handler MAIN=new Handler(Looper.getMainLooper());
    private static final WeakHashMap<Activity,State> STATES=new WeakHashMap<>();
    /**
     * Counter for ticket ids, only advanced inside begin on the main thread; the first ticket gets
     * 1.
     */
    private static long sequence;
    /**
     * The label keeps exactly two lines so the panel does not change height when the text changes.
     * The open task gives up if this State was replaced or cleared, no requests remain, or the
     * activity is finishing or destroyed; a BadTokenException from show clears the State. The
     * width is set only after show.
     */
    private static final class State { final Activity owner; final Dialog dialog; final TextView label; final LinkedHashMap<Long, String> requests=new LinkedHashMap<>(); final Runnable open; State(Activity activity){ owner=activity; dialog=new Dialog(activity); dialog.requestWindowFeature(1); dialog.setCancelable(false); dialog.setCanceledOnTouchOutside(false); LinearLayout panel=new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL); panel.setGravity(Gravity.CENTER); panel.setPadding(dp(activity,25),dp(activity,24),dp(activity,25),dp(activity,22)); panel.setBackground(null); ProgressBar bar=new ProgressBar(activity); bar.setIndeterminateTintList(ColorStateList.valueOf(0xff494fdf)); bar.setContentDescription("正在加载"); panel.addView(bar,new LinearLayout.LayoutParams(dp(activity,40),dp(activity,40))); label=new TextView(activity); NativeDesign.type(label,12,0xff191c1f,false); label.setGravity(Gravity.CENTER); label.setMaxLines(2); label.setMinLines(2); LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(-1,-2); tp.topMargin=dp(activity,15); panel.addView(label,tp); dialog.setContentView(panel); Window w=dialog.getWindow(); if(w!=null){w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); WindowManager.LayoutParams p=w.getAttributes(); p.dimAmount=0f; p.gravity=Gravity.CENTER; w.setAttributes(p); w.setWindowAnimations(0);} open=()->{ if(STATES.get(owner)!=this||requests.isEmpty()||owner.isFinishing()||owner.isDestroyed()) return; try{ dialog.show(); dialog.getWindow().setLayout(dp(owner,162),-2); }catch(WindowManager.BadTokenException ignored){ clear(owner); } }; } }
    // The dialog opens only after a short delay, so quick operations finish without flashing it; beginNow shows it at once.
    private static int dp(Activity a,int v){return NativeDesign.dp(a,v);} static Ticket begin(Activity a,String msg){return begin(a,msg,false);} static Ticket beginNow(Activity a,String msg){return begin(a,msg,true);} private static Ticket begin(Activity a,String msg,boolean now){ if(Looper.myLooper()!=Looper.getMainLooper()) throw new IllegalStateException("Loading must begin on the UI thread"); Ticket ticket=new Ticket(a,++sequence); if(a.isFinishing()||a.isDestroyed()){ticket.closed=true;return ticket;} State state=STATES.get(a); if(state==null){state=new State(a);STATES.put(a,state);MAIN.postDelayed(state.open,now?0:120);} state.requests.put(ticket.id,"正在加载"); state.label.setText("正在加载"); if(now&&!state.dialog.isShowing()){MAIN.removeCallbacks(state.open);MAIN.post(state.open);} return ticket;} static void clear(Activity a){ if(Looper.myLooper()!=Looper.getMainLooper()){MAIN.post(()->clear(a));return;} State state=STATES.remove(a); if(state==null)return; MAIN.removeCallbacks(state.open); state.requests.clear(); if(state.dialog.isShowing()) state.dialog.dismiss(); } static int pending(Activity a){State s=STATES.get(a);return s==null?0:s.requests.size();} static boolean visible(Activity a){State s=STATES.get(a);return s!=null&&s.dialog.isShowing();}
    /**
     * Runs work synchronously under a ticket and closes it on the decor view's next animation
     * frame; if work throws, the ticket is closed before the exception is rethrown, so the dialog
     * is not left open.
     */
    static void transition(Activity activity,Runnable work){Ticket ticket=begin(activity,"正在加载…");try{work.run();activity.getWindow().getDecorView().postOnAnimation(ticket::close);}catch(RuntimeException e){ticket.close();throw e;}}
}
