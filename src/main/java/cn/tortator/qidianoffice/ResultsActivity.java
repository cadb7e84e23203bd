/*
 * Shows the signed-in user's generated works (video, image, script and chat) as a filterable list
 * of cards, with a detail sheet and delete. Each page is fetched from four backend endpoints on a
 * single background executor, merged on the UI thread into records, deduplicated, sorted newest
 * first, and then drawn by render. render rebuilds the whole screen from records, filter,
 * loadFailed and hasMore, so any change to these must be followed by render. Opening detail may
 * fetch the full record first, and a confirmed delete calls load again to reload from page zero.
 */
package cn.tortator.qidianoffice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network calls run only on io, and records and the view fields are touched only on the UI thread.
 */
public final class ResultsActivity extends NativeActivity {
    NativeApi api;
    /**
     * Either "all" or one of the four kinds, matched against each record's resultKind tag; it
     * starts from the "kind" intent extra.
     */
    String filter = "all";
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * The merged list across all kinds, which keeps growing as further pages are appended.
     */
    final ArrayList<JSONObject> records = new ArrayList<>();
    LinearLayout body;
    NativeSheet detailSheet;
    /**
     * True when none of the four endpoints answered, which picks the empty-state wording.
     */
    boolean loadFailed;
    /**
     * Set when any one kind returned a full page, so the "load more" button is shown.
     */
    boolean hasMore;
    int pageIndex;
    LinearLayout col(){LinearLayout y=new LinearLayout(this); y.setOrientation(LinearLayout.VERTICAL); return y;}
    int dp(int v){return NativeDesign.dp(this,v);} void gap(LinearLayout p,int h){p.addView(new android.view.View(this), new LinearLayout.LayoutParams(1,dp(h)));}
    TextView text(String s,int sp,boolean b){TextView t=new TextView(this); NativeDesign.type(t,sp,-15131617,b); t.setText(s); return t;}

    /**
     * A missing "kind" extra falls back to "all", so the filter.equals calls in render never see
     * null.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b); api=new NativeApi(this); filter=getIntent().getStringExtra("kind"); if(filter==null) filter="all"; getWindow().setStatusBarColor(-723724); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); load();}
    /**
     * Maps a backend status to its display label; both running and submitting show as in progress,
     * and unknown or empty statuses get the generic history label.
     */
    String label(String s){switch(s){case "done":return "已完成";case "running":case "submitting":return "生成中";case "queued":return "排队中";case "failed":return "生成失败";case "cancelled":return "已取消";case "awaiting_review":return "待审核";case "awaiting_source":return "待补充素材";case "uncertain":return "待核实";default:return "历史记录";}}
    /**
     * Anything that is not image, video or script is shown as chat.
     */
    String name(String kind){
        if(kind.equals("image")) return "图片";
        if(kind.equals("video")) return "视频";
        if(kind.equals("script")) return "剧本";
        return "对话";
    }

    /**
     * Resets paging and replaces records rather than appending to them.
     */
    void load(){
        pageIndex=0;
        loadPage(false);
    }

    void loadPage(boolean append){
        // The page number is captured before the task is queued, so a later change to pageIndex
        // cannot alter this request.
        final int target=pageIndex;
        NativeLoading.Ticket t=NativeLoading.begin(this,"正在加载作品…");
        io.execute(()->{
            ArrayList<JSONObject> items=new ArrayList<>();
            String[] kinds={"video","image","script","chat"};
            int ok=0;
            boolean more=false;
            for(String kind:kinds){
                // Scripts and chats live under their own endpoints; video and image use
                // "<kind>/jobs". remove rebuilds the same mapping.
                String path=kind.equals("script")?"production/jobs":kind.equals("chat")?"local-ai/chats":kind+"/jobs";
                try{
                    JSONObject r=api.get(path+"?page="+target);
                    ok++;
                    JSONArray a=r.optJSONArray(kind.equals("chat")?"chats":"jobs");
                    // A page of 50 or more items from any single kind counts as "more". For
                    // example, 50 videos plus 10 images gives hasMore true.
                    if(a!=null&&a.length()>=50) more=true;
                    // Tags each item with its kind, which render, detail, show, remove and the
                    // dedupe check all depend on.
                    if(a!=null)for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i); if(o!=null){o.put("resultKind",kind); items.add(o);}}
                }catch(Exception e){}
            }
            // A failing endpoint is skipped silently, so the load counts as failed only when all
            // four failed; with ok at 1 the partial results are still shown.
            boolean failed=ok==0;
            boolean next=more;
            runOnUiThread(()->{
                if(isDestroyed()) return;
                loadFailed=failed;
                hasMore=next;
                // The dedupe check compares against records only, so duplicates within one
                // response are kept.
                if(!append) records.clear();
                // skip entries already present with the same id and kind
                for(JSONObject item:items){
                    boolean exists=false;
                    for(JSONObject old:records)
                        if(old.optString("id").equals(item.optString("id"))&&old.optString("resultKind").equals(item.optString("resultKind")))
                            exists=true;
                    if(!exists) records.add(item);
                }
                // Newest first, using createdAt, then created_at, then 0. An item with neither
                // field sorts to the end.
                records.sort((a,c)->Long.compare(c.optLong("createdAt",c.optLong("created_at")),a.optLong("createdAt",a.optLong("created_at"))));
                render();
            });
            // The loading ticket is closed on the worker thread once the UI work has been posted,
            // whether or not any call succeeded.
            if(t!=null)t.close();
        });
    }

    /**
     * Builds a fresh view tree each time and replaces the content view, so body points at the
     * newest list container.
     */
    void render(){
        LinearLayout root=col(); root.setBackground(new NativeBackdrop());
        LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(16),dp(10),dp(16),dp(10));
        top.addView(NativeDesign.back(this,this::finish));
        TextView title=text("我的作品",21,true); title.setPadding(dp(14),0,0,0);
        top.addView(title,new LinearLayout.LayoutParams(0,-2,1));
        top.addView(CreativeUI.action(this,"刷新",this::load));
        root.addView(top);
        HorizontalScrollView tabScroll=new HorizontalScrollView(this); tabScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabs=new LinearLayout(this); tabs.setPadding(dp(16),dp(6),dp(16),dp(12));
        for(String k:new String[]{"all","video","image","script","chat"}){
            // Tapping a tab only changes the filter and redraws from records; no new fetch is
            // made.
            tabs.addView(NativeDesign.chip(this,k.equals("all")?"全部":name(k),filter.equals(k),()->{filter=k;render();}));
            tabs.addView(new android.view.View(this),new LinearLayout.LayoutParams(dp(8),1));
        }
        tabScroll.addView(tabs); root.addView(tabScroll);
        ScrollView scroll=new ScrollView(this); body=col(); body.setPadding(dp(18),dp(10),dp(18),dp(30)); scroll.addView(body);
        root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        int shown=0;
        for(JSONObject j:records){
            String kind=j.optString("resultKind");
            if(!filter.equals("all")&&!filter.equals(kind))continue; shown++;
            LinearLayout item=col(); item.setPadding(dp(18),dp(18),dp(18),dp(18)); NativeDesign.card(item);
            // The title falls back from title, then prompt, then input.brief, to "<kind>作品" when
            // there is no input object, or to a generic label when input has no brief.
            TextView p=text(j.optString("title",j.optString("prompt",j.optJSONObject("input")==null?name(kind)+"作品":j.optJSONObject("input").optString("brief","创作记录"))),16,true); p.setMaxLines(2); p.setEllipsize(TextUtils.TruncateAt.END); p.setLineSpacing(dp(4),1);
            LinearLayout titleRow=new LinearLayout(this); titleRow.setGravity(Gravity.TOP);
            String icon=kind.equals("video")?"video":kind.equals("image")?"image":kind.equals("chat")?"robot":"doc";
            titleRow.addView(new FeatureIcon(this,icon,-11972641),new LinearLayout.LayoutParams(dp(36),dp(36)));
            LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(0,-2,1); pp.leftMargin=dp(12); titleRow.addView(p,pp); item.addView(titleRow); gap(item,12);
            LinearLayout meta=new LinearLayout(this); meta.setGravity(Gravity.CENTER_VERTICAL);
            TextView type=CreativeUI.badge(this,name(kind)+" · "+label(j.optString("status","")));
            // Only failed and done get custom colours; every other status keeps the default badge
            // style.
            if("failed".equals(j.optString("status"))){type.setTextColor(-5488548);type.setBackground(NativeDesign.surface(this,-4110,-4110,8,0));}
            else if("done".equals(j.optString("status"))){type.setTextColor(-15821199);type.setBackground(NativeDesign.surface(this,-1378062,-1378062,8,0));}
            meta.addView(type);
            TextView time=text(DateFormat.format("MM-dd HH:mm",j.optLong("createdAt",j.optLong("created_at"))).toString(),11,false); time.setTextColor(-11511197); time.setGravity(Gravity.END); meta.addView(time,new LinearLayout.LayoutParams(0,-2,1));
            item.addView(meta); gap(item,14);
            LinearLayout actions=new LinearLayout(this);
            actions.addView(NativeDesign.button(this,"查看成果",false,()->detail(j)),new LinearLayout.LayoutParams(0,-2,1));
            actions.addView(new android.view.View(this),new LinearLayout.LayoutParams(dp(10),1));
            actions.addView(NativeDesign.button(this,"删除",false,()->remove(j)),new LinearLayout.LayoutParams(0,-2,1));
            item.addView(actions); body.addView(item); gap(body,12);
        }
        // The empty state also appears when records exist but none match the current tab.
        if(shown==0) body.addView(CreativeUI.empty(this,"image",loadFailed?"作品暂时未能加载":"还没有作品",loadFailed?"点击右上角刷新重试":"完成创作后，可以在这里查看成果"));
        if(hasMore){
            gap(body,12);
            // Appends the next page; pageIndex goes back to 0 on refresh or after a delete.
            body.addView(NativeDesign.button(this,"加载更多作品",false,()->{
                pageIndex++;
                loadPage(true);
            }));
        }
        setContentView(root); NativeMotion.bind(root);
    }
    /**
     * Image and video records already carry their media, so they open straight away; script and
     * chat records need a second request for the full job or chat.
     */
    void detail(JSONObject job){
        String k=job.optString("resultKind");
        if(k.equals("image")||k.equals("video")){ show(job); return; }
        NativeLoading.Ticket t=NativeLoading.begin(this,"正在读取成果…");
        // The response wraps the record in "job" or "chat"; it is tagged again with resultKind
        // because show branches on it.
        io.execute(()->{try{JSONObject r=api.get((k.equals("script")?"production/jobs/":"local-ai/chats/")+job.optString("id"));JSONObject full=r.getJSONObject(k.equals("script")?"job":"chat");full.put("resultKind",k); runOnUiThread(()->{if(!isDestroyed())show(full);});}catch(Exception e){runOnUiThread(()->Toast.makeText(this,UserMessages.error(e),Toast.LENGTH_LONG).show());}finally{if(t!=null)t.close();}});
    }
    /**
     * Scripts render their artifacts; chats render the transcript with user and assistant
     * prefixes; other kinds show the prompt text.
     */
    void show(JSONObject job){
        LinearLayout p=col(); String k=job.optString("resultKind"); String text=job.optString("prompt");
        if(k.equals("script"))p.addView(CreationResultView.build(this,job.optJSONObject("artifacts")));
        else if(k.equals("chat")){StringBuilder sb=new StringBuilder();JSONArray a=job.optJSONArray("messages");if(a!=null)for(int i=0;i<a.length();i++){JSONObject m=a.optJSONObject(i);if(m!=null)sb.append(m.optString("role").equals("user")?"我：":"DeepSeek：").append(m.optString("text")).append("\n\n");}text=sb.toString();}
        if(!k.equals("script")){TextView t=text(text,15,false);t.setTextIsSelectable(true);p.addView(t);}
        String media=job.optString("mediaUrl");
        if(!media.isEmpty()){
            // A relative media path is first made absolute against the app's host, so the host
            // check below accepts it.
            if(media.startsWith("/"))media="https://studio.example"+media;
            // only media served from the app's own host is displayed
            if(media.startsWith("https://studio.example/")){gap(p,16);
                // Video streams through the VideoView. An image is downloaded and decoded on io,
                // and a null decode is reported as an error toast.
                if(k.equals("video")){VideoView v=new VideoView(this);p.addView(v,new LinearLayout.LayoutParams(-1,dp(230)));v.setMediaController(new MediaController(this));v.setVideoURI(Uri.parse(media));}
                else if(k.equals("image")){ImageView i=new ImageView(this);i.setAdjustViewBounds(true);p.addView(i,new LinearLayout.LayoutParams(-1,-2));String src=media;io.execute(()->{try(InputStream in=new URL(src).openStream()){Bitmap bmp=BitmapFactory.decodeStream(in);if(bmp==null)throw new java.io.IOException("image decode failed");runOnUiThread(()->i.setImageBitmap(bmp));}catch(Exception e){runOnUiThread(()->{if(!isDestroyed())Toast.makeText(this,UserMessages.error(e),Toast.LENGTH_LONG).show();});}});}
            }
        }
        // The sheet is kept in detailSheet so a delete started from it can dismiss it.
        gap(p,18); p.addView(NativeDesign.button(this,"删除这份作品",false,()->remove(job))); detailSheet=new NativeSheet(this,"创作成果",p); detailSheet.show();
    }
    void remove(JSONObject j){
        // Deletes only after confirmation, then dismisses any open sheet and calls load to refresh
        // from page zero.
        NativeUpdateNotice.show(this,"删除作品","确认删除这份作品？已完成任务的消耗积分不会因删除退回。","删除",()->{NativeLoading.Ticket t=NativeLoading.begin(this,"正在删除…");io.execute(()->{try{String k=j.optString("resultKind");String path=k.equals("script")?"production/jobs":k.equals("chat")?"local-ai/chats":k+"/jobs";api.delete(path+"/"+j.optString("id"));runOnUiThread(()->{if(!isDestroyed()){if(detailSheet!=null)detailSheet.dismiss();Toast.makeText(this,"作品已删除",Toast.LENGTH_SHORT).show();load();}});}catch(Exception e){runOnUiThread(()->Toast.makeText(this,UserMessages.error(e),Toast.LENGTH_LONG).show());}finally{if(t!=null)t.close();}});},"取消");
    }
    /**
     * shutdownNow interrupts pending background work; the isDestroyed checks in the posted
     * callbacks guard against results arriving late.
     */
    @Override protected void onDestroy(){io.shutdownNow();NativeLoading.clear(this);super.onDestroy();}
}
