/*
 * Shows the account's details in a centred dialog-style window and lets the user change the
 * nickname, phone number, email or password. The `section` field picks the view. Each `render()`
 * call rebuilds the whole window from `account` and `section`: a summary of tappable rows when
 * `section` is empty, otherwise an edit form. Network calls run on the single worker thread, and
 * their results return to the UI thread through `runOnUiThread`. A successful save clears
 * `section` and calls `load()`, which fetches the account again and shows the refreshed summary.
 */
package cn.tortator.qidianoffice;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AccountSettingsActivity extends NativeActivity {
    NativeApi api;
    LinearLayout body;
    /**
     * Starts empty, so the first `render()` shows blank or fallback values until `load()` replaces
     * it.
     */
    JSONObject account = new JSONObject();
    /**
     * An empty string shows the summary; "profile", "phone" and "email" pick their forms, and any
     * other value gets the password title and the password branch on save.
     */
    String section = "";
    /**
     * With one thread, account requests run one at a time in the order they are submitted.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Blocks a second save while one is in flight; it is only read and written on the UI thread.
     */
    boolean busy;
    LinearLayout col(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
    /**
     * `field()` appends to `body`, so it only works after `render()` has created `body`.
     */
    int dp(int v){return NativeDesign.dp(this,v);} void gap(LinearLayout p,int h){p.addView(new View(this),new LinearLayout.LayoutParams(1,dp(h)));} TextView text(String s,int sp,boolean b){TextView v=new TextView(this);v.setText(s);NativeDesign.type(v,sp,0xFF191C1F,b);return v;} EditText input(String hint,boolean pw){EditText e=new EditText(this);e.setHint(hint);e.setSingleLine(true);NativeDesign.input(e);if(pw)e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);return e;} void field(String name,View view){gap(body,18);body.addView(text(name,13,true));gap(body,8);body.addView(view,new LinearLayout.LayoutParams(-1,-2));}
    /**
     * Renders before loading so the window has content at once. The transparent background, dim
     * and centre gravity make the activity look like a dialog, and touching outside does not close
     * it.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b);api=new NativeApi(this);getWindow().setBackgroundDrawable(new ColorDrawable(0));getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);getWindow().setDimAmount(.30f);getWindow().setGravity(Gravity.CENTER);getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);setFinishOnTouchOutside(false);render();load();}
    /**
     * The loading ticket is closed in `finally` on the worker thread, whether or not the request
     * succeeds. On failure, `account` keeps its previous value and only a toast is shown.
     */
    void load(){NativeLoading.Ticket t=NativeLoading.begin(this,"正在加载…");io.execute(()->{try{JSONObject a=api.accountDetails();runOnUiThread(()->{account=a;if(!isDestroyed())render();});}catch(Exception e){runOnUiThread(()->android.widget.Toast.makeText(this,UserMessages.error(e),android.widget.Toast.LENGTH_LONG).show());}finally{if(t!=null)t.close();}});}
    /**
     * Each call replaces the content view and creates a new `body`. The ScrollView caps its height
     * at max(120dp, min(68% of the screen height, visible frame height − 130dp)). For example,
     * with a 2000px screen, a 1200px visible frame and 3px per dp, that is max(360, min(1360,
     * 810)) = 810px, applied as AT_MOST. The window is min(screen width − 36dp, 420dp) wide. The
     * summary branch returns early.
     */
    void render(){LinearLayout root=col();root.setBackground(NativeDesign.surface(this,0xFFFFFFFF,0xFFFAFAFF,26,0xFFFFFFFF));LinearLayout head=new LinearLayout(this);head.setGravity(Gravity.CENTER_VERTICAL);head.setPadding(dp(16),dp(10),dp(16),dp(10));FrameLayout back=new FrameLayout(this);back.setContentDescription("返回");back.setFocusable(true);back.setBackground(NativeDesign.surface(this,0xFFF4F4F4,0xFFF4F4F4,15,0));back.addView(new NativeIcon(this,"back",0xFF191C1F),new FrameLayout.LayoutParams(dp(22),dp(22),Gravity.CENTER));back.setOnClickListener(v->onBackPressed());head.addView(back,new LinearLayout.LayoutParams(dp(44),dp(44)));TextView t=text(section.isEmpty()?"账号信息":section.equals("profile")?"修改昵称":section.equals("phone")?"换绑手机号":section.equals("email")?"换绑邮箱":"修改密码",21,true);t.setGravity(Gravity.CENTER);head.addView(t,new LinearLayout.LayoutParams(0,-2,1));head.addView(new View(this),new LinearLayout.LayoutParams(dp(44),1));NativeMotion.bind(back);root.addView(head);ScrollView scroll=new ScrollView(this){@Override protected void onMeasure(int w,int h){android.graphics.Rect visible=new android.graphics.Rect();AccountSettingsActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);int available=visible.height()>0?visible.height():getResources().getDisplayMetrics().heightPixels;int wanted=Math.max(dp(120),Math.min((int)(getResources().getDisplayMetrics().heightPixels*.68f),available-dp(130)));super.onMeasure(w,MeasureSpec.makeMeasureSpec(wanted,MeasureSpec.AT_MOST));}};scroll.setVerticalScrollBarEnabled(false);body=col();body.setPadding(dp(20),dp(12),dp(20),dp(24));scroll.addView(body);root.addView(scroll,new LinearLayout.LayoutParams(-1,-2));setContentView(root);getWindow().setLayout(Math.min(getResources().getDisplayMetrics().widthPixels-dp(36),dp(420)),-2);if(section.isEmpty()){TextView h=text("账号  "+account.optString("username"),13,false);h.setTextColor(0xFF505A63);body.addView(h);gap(body,22);row("昵称",account.optString("displayName"),"profile");row("手机号",account.optString("phone","未绑定"),"phone");row("邮箱",account.optString("email","未绑定"),"email");row("修改密码","更新登录密码","password");return;}
    // All five inputs are built for every form, but only the ones the section needs are added.
    // When `passwordRequired` is false (it defaults to true if absent), the `password` field
    // instead takes a 6-digit code for the current account.
    EditText primary=input(section.equals("profile")?"请输入昵称":section.equals("phone")?"请输入手机号":"请输入新邮箱",false),password=input(account.optBoolean("passwordRequired",true)?"请输入当前登录密码":"6位验证码",account.optBoolean("passwordRequired",true)),np=input("10—128位新密码",true),cp=input("再次输入新密码",true),code=input("6位验证码",false);code.setInputType(InputType.TYPE_CLASS_NUMBER);code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
    if(section.equals("profile")){primary.setText(account.optString("displayName"));field("昵称",primary);}else{
        // The code goes to the account's `verificationChannel`. The button stays disabled from the
        // tap until a failure or the end of the 60-second countdown. The label shows m/1000+1
        // seconds, so at 59,400 ms left it reads 60秒.
        if(account.optBoolean("passwordRequired",true))field("当前密码",password);else{password.setInputType(InputType.TYPE_CLASS_NUMBER);password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});LinearLayout r=new LinearLayout(this);r.setGravity(Gravity.CENTER_VERTICAL);r.addView(password,new LinearLayout.LayoutParams(0,-2,1));TextView c=NativeDesign.button(this,"获取验证码",false,()->{});LinearLayout.LayoutParams cp2=new LinearLayout.LayoutParams(-2,dp(52));cp2.leftMargin=dp(10);r.addView(c,cp2);field("phone".equals(account.optString("verificationChannel"))?"验证当前手机号":"验证当前邮箱",r);c.setOnClickListener(v->{c.setEnabled(false);io.execute(()->{try{api.currentAccountCode(account.optString("verificationChannel"));runOnUiThread(()->{android.widget.Toast.makeText(this,"验证码已发送",android.widget.Toast.LENGTH_SHORT).show();new CountDownTimer(60_000,1000){public void onTick(long m){if(!isDestroyed())c.setText(m/1000+1+"秒");}public void onFinish(){if(!isDestroyed()){c.setText("获取验证码");c.setEnabled(true);}}}.start();});}catch(Exception e){runOnUiThread(()->{c.setEnabled(true);android.widget.Toast.makeText(this,UserMessages.error(e),android.widget.Toast.LENGTH_LONG).show();});}});});}
        // The phone form is prefilled with the current number; the email form starts empty.
        if(section.equals("password")){field("新密码",np);field("确认密码",cp);}else{if(section.equals("phone")){primary.setInputType(InputType.TYPE_CLASS_PHONE);primary.setText(account.optString("phone"));}else primary.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);field(section.equals("phone")?"手机号":"新邮箱",primary);
        // `target` is read on the UI thread before the task is queued, so the code goes to
        // whatever was typed at the moment of the tap.
        if(section.equals("email")||section.equals("phone")){LinearLayout r=new LinearLayout(this);r.setGravity(Gravity.CENTER_VERTICAL);r.addView(code,new LinearLayout.LayoutParams(0,-2,1));TextView c=NativeDesign.button(this,"获取验证码",false,()->{});LinearLayout.LayoutParams cp2=new LinearLayout.LayoutParams(-2,dp(52));cp2.leftMargin=dp(10);r.addView(c,cp2);field("验证码",r);c.setOnClickListener(v->{c.setEnabled(false);String target=primary.getText().toString().trim();io.execute(()->{try{if(section.equals("phone"))api.bindingSmsCode(target);else api.bindingEmailCode(target);runOnUiThread(()->{android.widget.Toast.makeText(this,"验证码已发送",android.widget.Toast.LENGTH_SHORT).show();new CountDownTimer(60_000,1000){public void onTick(long m){if(!isDestroyed())c.setText(m/1000+1+"秒");}public void onFinish(){if(!isDestroyed()){c.setText("获取验证码");c.setEnabled(true);}}}.start();});}catch(Exception e){runOnUiThread(()->{c.setEnabled(true);android.widget.Toast.makeText(this,UserMessages.error(e),android.widget.Toast.LENGTH_LONG).show();});}});});}}}
        // The request key is `currentPassword` or `currentCode`, matching how the `password` field
        // was shown. `s` captures the section at render time, and JSON errors while building the
        // request are ignored. On success, `busy` is cleared even if the activity is destroyed. On
        // failure, the message appears inline and save is enabled again.
        gap(body,18);TextView error=text("",13,false);error.setTextColor(0xFFBF5878);body.addView(error);TextView save=NativeDesign.button(this,"保存修改",true,()->{});body.addView(save);String s=section;save.setOnClickListener(v->{if(busy)return;JSONObject r=new JSONObject();try{r.put("kind",s).put(account.optBoolean("passwordRequired",true)?"currentPassword":"currentCode",password.getText().toString());if(s.equals("profile"))r.put("displayName",primary.getText().toString().trim());else if(s.equals("phone"))r.put("phone",primary.getText().toString().trim()).put("phoneCode",code.getText().toString());else if(s.equals("email"))r.put("email",primary.getText().toString().trim()).put("emailCode",code.getText().toString());else r.put("password",np.getText().toString()).put("confirmPassword",cp.getText().toString());}catch(Exception ignored){}busy=true;save.setEnabled(false);error.setText("");io.execute(()->{try{api.updateAccount(r);runOnUiThread(()->{busy=false;if(isDestroyed())return;section="";android.widget.Toast.makeText(this,"已保存",android.widget.Toast.LENGTH_SHORT).show();load();});}catch(Exception e){runOnUiThread(()->{busy=false;save.setEnabled(true);error.setText(UserMessages.error(e));});}});});NativeMotion.bind(root);}
    /**
     * The icon falls back to "profile" for unknown keys. An empty value shows 未绑定, which covers
     * present-but-empty fields that `optString`'s default does not catch. Tapping a row sets
     * `section` and rebuilds the window as that form.
     */
    void row(String name,String value,String key){gap(body,10);LinearLayout r=col();r.setPadding(dp(16),dp(14),dp(16),dp(14));NativeDesign.card(r);LinearLayout h=new LinearLayout(this);h.setGravity(Gravity.CENTER_VERTICAL);String icon=key.equals("phone")?"phone":key.equals("email")?"email":key.equals("password")?"password":"profile";h.addView(new FeatureIcon(this,icon,0xFF494FDF),new LinearLayout.LayoutParams(dp(34),dp(34)));TextView t=text(name,15,true);LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,-2,1);tp.leftMargin=dp(10);h.addView(t,tp);h.addView(new NativeIcon(this,"chevron",0xFF9BA3B5),new LinearLayout.LayoutParams(dp(17),dp(17)));r.addView(h);gap(r,7);r.addView(text(value.isEmpty()?"未绑定":value,13,false));r.setOnClickListener(v->{section=key;render();});body.addView(r);}
    /**
     * From a form, back returns to the summary; only from the summary does it close the activity.
     */
    @Override public void onBackPressed(){if(section.isEmpty())finish();else{section="";render();}}
    /**
     * Shuts down the worker so queued account requests do not start after the activity is gone,
     * then calls `NativeLoading.clear` for this activity.
     */
    @Override protected void onDestroy(){io.shutdownNow();NativeLoading.clear(this);super.onDestroy();}
}
