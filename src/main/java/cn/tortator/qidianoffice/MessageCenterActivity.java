/*
 * Shows the account's notifications as a tabbed, date-grouped list of swipeable cards, starting
 * from the cached copy and then refreshing from the "notifications" endpoint right away and every
 * five seconds while the screen is resumed. Every network call runs on one background thread and
 * hands its result back through runOnUiThread, where the destroyed flag stops work after teardown.
 * The whole view tree is rebuilt by render from the shared data object, the tab, the page limit
 * and the expanded and deleted id sets. Redraws that arrive while the user scrolls or swipes are
 * held in renderDeferred and run once interaction settles. Deletes and read marks change the local
 * data first and then post to the server.
 */
package cn.tortator.qidianoffice;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessageCenterActivity extends NativeActivity {
    /**
     * tab is the selected filter, 0 to 3, in the order of the chip names built in render; root,
     * list and scroller are replaced on every render.
     */
    NativeApi api; private int tab; private LinearLayout root, list; private ScrollView scroller;
    /**
     * busy stops a second fetch from starting while one is running; loadFailed is set by a failed
     * fetch and cleared by the next one that succeeds.
     */
    private boolean busy, active, destroyed, loadFailed;
    /**
     * openedRow is the one swipe row currently slid open; render clears it along with swipeRows,
     * since those rows are discarded.
     */
    final ArrayList<NoticeSwipeRow> swipeRows = new ArrayList<>(); NoticeSwipeRow openedRow;
    /**
     * deletingIds holds deletes still waiting on the server and blocks polling meanwhile;
     * deletedIds hides items for the rest of this screen's life, even if a later fetch still
     * returns them.
     */
    final Set<String> deletingIds = new HashSet<>(); final Set<String> deletedIds = new HashSet<>();
    boolean scrolling, renderDeferred;
    /**
     * A single thread runs fetches, deletes and read marks one at a time, in the order they were
     * queued.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper()); private JSONObject data = new JSONObject();
    /**
     * lastTab lets render keep the scroll position only when the tab has not changed; limit caps
     * the cards drawn and grows in steps of 30.
     */
    private int lastTab=-1, limit=30; private final Set<String> expanded = new HashSet<>();
    /**
     * The poll reposts itself only while active, and onPause removes it, so polling stops in the
     * background and restarts from onResume.
     */
    private final Runnable poll = new Runnable() { @Override public void run() { if (active) { load(); handler.postDelayed(this, 5000L); } } };
    /**
     * Posted 180 ms after the last scroll change; it draws a deferred update unless a swipe row is
     * still being dragged.
     */
    final Runnable scrollSettled = () -> { scrolling = false; if (renderDeferred && !interacting() && !destroyed) render(); };
    LinearLayout col() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    int dp(float value) { return NativeDesign.dp(this, value); }
    void gap(LinearLayout parent, int height) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height))); }
    TextView text(String value, int size, int color, boolean bold) { TextView view = new TextView(this); NativeDesign.type(view, size, color, bold); view.setText(value); return view; }
    /**
     * Cached data is drawn at once, so the blocking loading indicator appears only when there is
     * no cache to show.
     */
    @Override public void onCreate(Bundle s) { super.onCreate(s); api = new NativeApi(this); getWindow().setStatusBarColor(0xffffffff); getWindow().setNavigationBarColor(0xfff5f6fa); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR); JSONObject cached = api.cached("notifications"); if (cached != null) data = cached; load(cached == null); render(); }
    /**
     * destroyed is set first so queued UI callbacks return early, and shutdownNow interrupts any
     * request still running.
     */
    @Override protected void onDestroy() { destroyed = true; NativeLoading.clear(this); handler.removeCallbacksAndMessages(null); io.shutdownNow(); super.onDestroy(); }
    @Override protected void onPause() { active = false; handler.removeCallbacks(poll); super.onPause(); }
    @Override protected void onResume() { super.onResume(); active = true; handler.postDelayed(poll, 5000L); }
    void load() { load(false); }
    /**
     * Skipped while a load is running or any delete is pending, so a fetch cannot bring back items
     * that are being removed. Items are compared by their serialized JSON text, so only a change
     * in the items array redraws, besides a reply after a failure or while no item shows, whose
     * syncing or error text must go; if the user is scrolling or swiping, the redraw waits
     * for renderDeferred. On failure the error screen is drawn only when the current data has no
     * accountId; otherwise the old list stays up. The ticket is closed on the worker thread once
     * the request finishes, whether it worked or not.
     */
    void load(boolean showLoading) { if (busy || !deletingIds.isEmpty()) return; busy = true; NativeLoading.Ticket ticket = showLoading ? NativeLoading.begin(this, "正在加载消息…") : null; io.execute(() -> { try { JSONObject next = api.get("notifications"); runOnUiThread(() -> { busy=false; if (destroyed) return; boolean unchanged=String.valueOf(data.optJSONArray("items")).equals(String.valueOf(next.optJSONArray("items"))); boolean wasFailed=loadFailed; data=next; loadFailed=false; if (!unchanged || wasFailed || list==null || list.getChildCount()<2) { if (interacting()) renderDeferred=true; else render(); } }); } catch (Exception e) { runOnUiThread(() -> { busy=false; loadFailed=true; if (!destroyed&&!data.has("accountId")) render(); }); } finally { if (ticket != null) ticket.close(); } }); }
    /**
     * Returns "" for a missing or unparseable timestamp; a valid one gives 11 characters, and
     * messageCard keeps the last five, the HH:mm part.
     */
    String stamp(String raw) { try { return DateTimeFormatter.ofPattern("MM-dd HH:mm").format(Instant.parse(raw).atZone(ZoneId.systemDefault())); } catch (Exception e) { return ""; } }
    /**
     * Items of kind "manager" are never listed, and locally deleted ids stay hidden whatever the
     * server sends.
     */
    boolean visibleNotice(JSONObject item) { return item != null && !"manager".equals(item.optString("kind")) && !deletedIds.contains(item.optString("id")); }
    /**
     * && binds tighter than ||, so each tab has its own test; the unread tab also keeps expanded
     * items, so a card that expanding marks read does not vanish from that tab.
     */
    boolean matchesFilter(JSONObject item) { return tab==0||tab==1&&(!item.optBoolean("read")||expanded.contains(item.optString("id")))||tab==2&&item.optBoolean("pending")||tab==3&&"support".equals(item.optString("kind")); }
    /**
     * Order matters: a support reply wins over everything, and a pending flag wins over the kind,
     * so a pending video item is labelled 内容审核, not 视频创作.
     */
    String category(JSONObject item) { String kind=item.optString("kind"); if ("support".equals(kind)) return "客服回复"; if (item.optBoolean("pending")) return "内容审核"; if ("video".equals(kind)) return "视频创作"; if ("image".equals(kind)) return "图片创作"; if ("creative".equals(kind)||"production".equals(kind)) return "创作动态"; if ("deal".equals(kind)) return "商单通知"; return "平台通知"; }
    /**
     * Failure is checked before pending, so a pending item whose title contains 失败 is drawn in the
     * failure colour.
     */
    int noticeColor(JSONObject item) { if ("support".equals(item.optString("kind"))) return 0xff317f9c; if ("failed".equals(item.optString("status"))||item.optString("title").contains("失败")||item.optString("title").contains("未完成")) return 0xffb24b65; if (item.optBoolean("pending")) return 0xff9c7135; if ("done".equals(item.optString("status"))) return 0xff23876f; return 0xff494fdf; }
    /**
     * Unparseable timestamps fall under one 历史消息 group; headers follow item order, so the same
     * label can appear twice if items are not sorted by time.
     */
    String dayLabel(String raw) { try { LocalDate day=Instant.parse(raw).atZone(ZoneId.systemDefault()).toLocalDate(), today=LocalDate.now(); if (day.equals(today)) return "今天"; if (day.equals(today.minusDays(1))) return "昨天"; return day.format(DateTimeFormatter.ofPattern("M月d日")); } catch(Exception e) { return "历史消息"; } }
    /**
     * The item is marked read and redrawn before any navigation; a pending deal only shows an
     * alert and leaves the user on this screen.
     */
    void openNotice(JSONObject item) { mark(item); render(); if ("deal".equals(item.optString("kind"))&&"pending".equals(item.optString("status"))) { NativeDesign.alert(this,item.optString("title"),item.optString("summary")+"\n\n审核结果出来后会在右上角通知你。","知道了",null,null); return; }
        // A target from ReviewNotifications takes precedence over the support and main-screen
        // fallbacks below.
        Intent review=ReviewNotifications.reviewTarget(this,item); if (review!=null){startActivity(review);return;}
        // Other notices hand their id to the existing MainActivity, reusing it through CLEAR_TOP
        // and SINGLE_TOP, and this screen closes.
        if ("support".equals(item.optString("kind"))) { startActivity(new Intent(this, SupportActivity.class)); } else { startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("reviewNotice", item.optString("id"))); finish(); } }
    /**
     * The unread count skips hidden items, so deleted or manager notices never enable the mark-all
     * action.
     */
    void render() { swipeRows.clear();openedRow=null;renderDeferred=false; int scroll=scroller!=null&&lastTab==tab?scroller.getScrollY():0; lastTab=tab; JSONArray source=data.optJSONArray("items"); int unread=0; for(int i=0;source!=null&&i<source.length();i++){JSONObject item=source.optJSONObject(i);if(visibleNotice(item)&&!item.optBoolean("read"))unread++;} root=col(); root.setBackgroundColor(0xfff4f6fb);
        // With zero unread the mark-all action is disabled and dimmed to 45% opacity.
        LinearLayout head=new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL); head.setPadding(dp(16),dp(10),dp(16),dp(10)); View b=NativeDesign.back(this,this::finish); head.addView(b,new LinearLayout.LayoutParams(dp(44),dp(44))); TextView title=text("消息中心",19,0xff191c1f,true); title.setPadding(dp(12),0,0,0); head.addView(title,new LinearLayout.LayoutParams(0,-2,1)); TextView mark=CreativeUI.action(this,"全部已读",()->mark(null)); mark.setEnabled(unread>0); mark.setAlpha(unread>0?1:.45f); head.addView(mark); root.addView(head); TextView status=text(unread>0?unread+" 条未读消息":"消息已全部读完",12,0xff505a63,false); status.setPadding(dp(20),dp(2),dp(20),dp(14)); root.addView(status);
        // Tapping the current tab does nothing; switching tabs resets limit to 30 and, through
        // lastTab, scrolls back to the top.
        LinearLayout tabs=new LinearLayout(this); tabs.setGravity(Gravity.CENTER_VERTICAL); String[] names={"全部","未读","待审核","客服"}; for(int i=0;i<names.length;i++){int index=i;TextView tabView=NativeDesign.chip(this,names[i],tab==i,()->{if(tab==index)return;tab=index;limit=30;render();}); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(42),1);if(i>0)lp.leftMargin=dp(7);tabs.addView(tabView,lp);} LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(-1,-2);tp.setMargins(dp(16),0,dp(16),dp(8));root.addView(tabs,tp);
        // Each scroll change cancels and reposts scrollSettled, so scrolling counts as finished
        // only after 180 ms with no movement.
        scroller=new ScrollView(this); scroller.setFillViewport(true); scroller.setVerticalScrollBarEnabled(false); list=col(); list.setPadding(dp(16),dp(8),dp(16),dp(28)); scroller.addView(list); root.addView(scroller,new LinearLayout.LayoutParams(-1,0,1)); scroller.setOnScrollChangeListener((v,x,y,oldX,oldY)->{scrolling=true;handler.removeCallbacks(scrollSettled);handler.postDelayed(scrollSettled,180L);}); int shown=0; String lastDay="";
        // shown keeps counting past limit so the load-more button can be decided; with 45 matches
        // and limit 30, 30 cards are drawn, shown ends at 45 and the button appears.
        for(int i=0;source!=null&&i<source.length();i++){JSONObject item=source.optJSONObject(i);if(!visibleNotice(item)||!matchesFilter(item))continue;shown++;if(shown>limit)continue;String day=dayLabel(item.optString("createdAt"));if(!day.equals(lastDay)){TextView d=text(day,12,0xff505a63,true);d.setPadding(dp(3),dp(12),0,dp(12));list.addView(d);lastDay=day;}
            // The row's tag is the item id, which confirmRemove, animateRemoval and remove use to
            // find it; opening one row closes any other, and a row settling runs a deferred
            // redraw.
            View cardView = messageCard(item); NoticeSwipeRow row=new NoticeSwipeRow(this,cardView, new NoticeSwipeRow.Events(){public void opening(NoticeSwipeRow selected){if(openedRow!=null&&openedRow!=selected)openedRow.close();openedRow=selected;}public void settled(NoticeSwipeRow selected){if(openedRow==selected&&!selected.opened)openedRow=null;if(renderDeferred&&!interacting())render();}public void delete(){confirmRemove(item);}});row.setTag(item.optString("id"));swipeRows.add(row);list.addView(row);gap(list,12);}
        // The empty text checks a running fetch first, then a failure, then the tab, so a first
        // load reads as syncing rather than empty.
        if(shown==0){String emptyTitle=busy?"正在同步消息":loadFailed?"消息暂时未能加载":tab==1?"未读消息已处理完":tab==2?"暂时没有待审核内容":tab==3?"暂时没有客服消息":"暂时没有新消息";String emptyDetail=loadFailed?"正在自动重试":"";list.addView(CreativeUI.empty(this,tab==3?"notice":"doc",emptyTitle,emptyDetail));}
        // Each tap adds 30 more cards and redraws; the scroll position is kept because the tab is
        // unchanged.
        if(shown>limit)list.addView(NativeDesign.button(this,"加载更多消息",false,()->{limit+=30;render();}));
        // scrollTo is posted so it runs after the new list has been laid out; an earlier call
        // would be clamped to the empty view's height.
        setContentView(root);int restored=scroll;scroller.post(()->scroller.scrollTo(0,restored));NativeMotion.bind(root); }
    /**
     * The icon tint keeps the accent's RGB with alpha 0x14, so 0xff494fdf becomes 0x14494fdf. The
     * expand toggle appears for summaries over 60 characters or with a line break; expanding also
     * marks the item read, collapsing does not.
     */
    View messageCard(JSONObject item) { int accent=noticeColor(item); boolean read=item.optBoolean("read"); boolean showSummary=expanded.contains(item.optString("id")); LinearLayout card=col(); card.setPadding(dp(16),dp(16),dp(16),dp(10)); card.setBackground(NativeDesign.surface(this,0xffffffff,0xfffdfdff,16,read?0xffe9ecf2:0xffdfe2f6)); LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); String icon="support".equals(item.optString("kind"))?"support":"video".equals(item.optString("kind"))?"video":"image".equals(item.optString("kind"))?"image":"bell"; FrameLayout iconBox=new FrameLayout(this); int tint=(0x14000000|(accent&0x00ffffff)); iconBox.setBackground(NativeDesign.surface(this,tint,tint,11,0)); iconBox.addView(new NativeIcon(this,icon,accent),new FrameLayout.LayoutParams(dp(19),dp(19),Gravity.CENTER)); top.addView(iconBox,new LinearLayout.LayoutParams(dp(36),dp(36))); TextView cat=text(category(item),12,accent,true); cat.setPadding(dp(10),0,dp(6),0); top.addView(cat,new LinearLayout.LayoutParams(0,-2,1)); String stamp=stamp(item.optString("createdAt")); top.addView(text(stamp.length()>5?stamp.substring(stamp.length()-5):stamp,11,0xff8991a2,false)); if(!read){View dot=new View(this);GradientDrawable ring=new GradientDrawable();ring.setShape(GradientDrawable.OVAL);ring.setColor(0xff494fdf);dot.setBackground(ring);dot.setContentDescription("未读消息");LinearLayout.LayoutParams dp=new LinearLayout.LayoutParams(dp(6),dp(6));dp.leftMargin=dp(8);top.addView(dot,dp);} card.addView(top); gap(card,12); TextView title=text(item.optString("title"),16,0xff191c1f,true);title.setMaxLines(2);title.setEllipsize(TextUtils.TruncateAt.END);title.setLineSpacing(dp(3),1); card.addView(title); String summary=item.optString("summary"); if(!summary.isEmpty()){gap(card,8);TextView body=text(summary,13,0xff505a63,false);body.setLineSpacing(dp(5),1);if(!showSummary){body.setMaxLines(2);body.setEllipsize(TextUtils.TruncateAt.END);}card.addView(body);} gap(card,12); LinearLayout bottom=new LinearLayout(this); bottom.setGravity(Gravity.CENTER_VERTICAL); if(summary.length()>60||summary.contains("\n")){TextView toggle=text(showSummary?"收起内容":"展开内容",12,0xff798196,false);toggle.setMinHeight(dp(44));toggle.setGravity(Gravity.CENTER_VERTICAL);toggle.setOnClickListener(v->{if(showSummary)expanded.remove(item.optString("id"));else{expanded.add(item.optString("id"));mark(item);}render();});bottom.addView(toggle,new LinearLayout.LayoutParams(0,dp(44),1));}else bottom.addView(new View(this),new LinearLayout.LayoutParams(0,1,1)); bottom.addView(CreativeUI.action(this,item.optBoolean("pending")?"去审核":"查看详情",()->openNotice(item)),new LinearLayout.LayoutParams(-2,dp(42))); card.addView(bottom); card.setOnClickListener(v->openNotice(item)); return card; }
    /**
     * True while scrolling has not settled or any row reports a gesture in progress; load and
     * scrollSettled use this to hold redraws.
     */
    boolean interacting(){if(scrolling)return true;for(NoticeSwipeRow row:swipeRows)if(row.interacting())return true;return false;}
    /**
     * Creation-type kinds get a warning that the linked result is deleted too; when the dialog is
     * dismissed, the matching row gets failed() unless that id is being deleted.
     */
    void confirmRemove(JSONObject item){String id=item.optString("id");NativeNotice.show(this,"确认删除",Arrays.asList("production","creative","image","video").contains(item.optString("kind"))?"删除后，这条消息及对应的创作成果将一并删除，无法恢复。":"确定删除这条消息吗？","确认删除",()->remove(item),"取消").setOnDismissListener(d->{for(NoticeSwipeRow row:swipeRows)if(id.equals(row.getTag())&&!deletingIds.contains(id))row.failed();});}
    /**
     * done always runs exactly once: at once if motion is off or no row has this id, otherwise
     * after a 200 ms fade and slide plus a 220 ms height collapse.
     */
    void animateRemoval(String id, Runnable done){for(NoticeSwipeRow row:swipeRows){if(id.equals(row.getTag())){if(!NativeMotion.enabled(this)){done.run();return;}row.animate().alpha(0).translationX(-dp(36)).scaleX(.97f).scaleY(.97f).setDuration(200L).withEndAction(()->{ValueAnimator collapse=ValueAnimator.ofInt(row.getHeight(),0);collapse.setDuration(220L);collapse.setInterpolator(new DecelerateInterpolator());collapse.addUpdateListener(v->{ViewGroup.LayoutParams lp=row.getLayoutParams();lp.height=(Integer)v.getAnimatedValue();row.setLayoutParams(lp);});collapse.addListener(new AnimatorListenerAdapter(){public void onAnimationEnd(Animator a){done.run();}});collapse.start();}).start();return;}}done.run();}
    /**
     * Empty, in-flight or already deleted ids are ignored. On success, every local item whose id
     * starts with a returned prefix is hidden as well, and items and unread are rebuilt from what
     * is left, then cached and delivered before the row animates out. On failure the row gets
     * failed() and an error notice shows.
     */
    void remove(JSONObject item){String id=item.optString("id");if(id.isEmpty()||deletingIds.contains(id)||deletedIds.contains(id))return;deletingIds.add(id);io.execute(()->{try{JSONObject body=new JSONObject().put("ids",new JSONArray().put(id)).put("deleteCreation",true);JSONObject result=api.post("notifications/delete",body);api.clearDeletedCreations(result);runOnUiThread(()->{deletingIds.remove(id);if(destroyed)return;deletedIds.add(id);JSONArray prefixes=result.optJSONArray("deletedPrefixes");JSONArray source=data.optJSONArray("items");if(prefixes!=null&&source!=null)for(int i=0;i<source.length();i++)for(int j=0;j<prefixes.length();j++){JSONObject entry=source.optJSONObject(i);if(entry!=null&&entry.optString("id").startsWith(prefixes.optString(j)))deletedIds.add(entry.optString("id"));}expanded.remove(id);JSONArray old=data.optJSONArray("items"),kept=new JSONArray();int unread=0;if(old!=null)for(int i=0;i<old.length();i++){JSONObject entry=old.optJSONObject(i);if(entry!=null&&!deletedIds.contains(entry.optString("id"))){kept.put(entry);if(!entry.optBoolean("read"))unread++;}}try{data.put("items",kept).put("unread",unread);}catch(Exception ignored){}api.cacheNotifications(data);ReviewNotifications.deliver(this,data);animateRemoval(id,()->{render();NativeDesign.notice(this,"已删除");});});}catch(Exception e){runOnUiThread(()->{deletingIds.remove(id);if(destroyed)return;for(NoticeSwipeRow row:swipeRows)if(id.equals(row.getTag()))row.failed();NativeDesign.notice(this,UserMessages.error(e));});}});}
    /**
     * One item is flagged locally and the caller redraws; null flags every item and redraws here.
     * If the post fails, a fresh load replaces the local read flags, since the fetched items then
     * differ.
     */
    void mark(JSONObject item) { JSONArray ids=new JSONArray(); if(item!=null){ids.put(item.optString("id"));try{item.put("read",true);}catch(Exception ignored){}} else { JSONArray source=data.optJSONArray("items"); if(source!=null)for(int i=0;i<source.length();i++){JSONObject one=source.optJSONObject(i);if(one!=null){ids.put(one.optString("id"));try{one.put("read",true);}catch(Exception ignored){}}} render(); } io.execute(()->{try{JSONObject body=new JSONObject();body.put("ids",ids);api.post("notifications/read",body);}catch(Exception e){runOnUiThread(()->{if(!destroyed)load();});}}); }
}
