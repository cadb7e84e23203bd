/*
 * Runs a foreground service that, on a worker thread, reads the inbox every 15 s and hands each
 * payload to ReviewNotifications.deliver while reminders are on and a session exists. start
 * decides whether the service may run, onStartCommand posts the ongoing notice and starts the
 * worker, and onDestroy stops it. Progress timestamps and user-facing error text are written to
 * the "review-reminders" preferences, and every failure path falls back to
 * ReviewNotifications.schedule. The static running flag records whether startForeground succeeded,
 * and it is cleared again in onDestroy.
 */
package cn.tortator.qidianoffice;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import org.json.JSONObject;

public final class MessageGuard extends Service {
	interface InboxSource { JSONObject read(Context context) throws Exception; }
	static final String CHANNEL="message_guard"; static final int ID=532498;
	/**
	 * The inbox reader is a replaceable static; by default it fetches "notifications" through
	 * NativeApi.
	 */
	static volatile boolean running; static volatile InboxSource inboxSource=context->new NativeApi(context).get("notifications");
	private volatile boolean stopped; private Thread worker;

	static void start(Context context){
		// Without a session nothing happens, not even the scheduled fallback.
		if(new NativeApi(context).sessionValue().isEmpty()) return;
		// The scheduled check is renewed on every call with a session, even when the service is
		// already running.
		ReviewNotifications.schedule(context); if(running) return;
		if(!context.getSharedPreferences("review-reminders",MODE_PRIVATE).getBoolean("enabled",true)||!context.getSharedPreferences("review-reminders",MODE_PRIVATE).getBoolean("background",true)) return;
		// From API 33 a denied notification permission stops the service from starting, leaving
		// only the scheduled check.
		if(Build.VERSION.SDK_INT>=33&&context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED) return;
		try{context.startForegroundService(new Intent(context,MessageGuard.class));}
		catch(Exception ignored){context.getSharedPreferences("review-reminders",MODE_PRIVATE).edit().putString("lastBackgroundError","后台连接启动受系统限制，请检查通知和电池设置").apply();ReviewNotifications.schedule(context);}
	}
	static void stop(Context context){context.stopService(new Intent(context,MessageGuard.class));}

	/**
	 * The channel is created on every start command; creating a channel that already exists is
	 * allowed.
	 */
	@Override public int onStartCommand(Intent intent,int flags,int startId){
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(CHANNEL,"后台消息连接",NotificationManager.IMPORTANCE_LOW));
		Intent open=new Intent(this,MainActivity.class);
		PendingIntent openIntent=PendingIntent.getActivity(this,ID,open,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		String brand="灵动AI";
		// The brand name comes from the published config, and any missing or unparsable value
		// keeps the default.
		try{brand=new JSONObject(getSharedPreferences("app-content",MODE_PRIVATE).getString("published","{}")).getJSONObject("config").optString("brand","灵动AI");}catch(Exception ignored){}
		Notification notice=new Notification.Builder(this,CHANNEL).setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(brand+" · 消息提醒已开启").setContentText("后台检查任务、回复和审核消息，可在提醒设置中关闭").setContentIntent(openIntent).setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_SERVICE).build();
		// running becomes true only after startForeground succeeds; on failure the service records
		// a message, falls back to scheduling and returns START_NOT_STICKY so the system does not
		// restart it.
		try{startForeground(ID,notice);running=true;}
		catch(RuntimeException ignored){running=false;getSharedPreferences("review-reminders",MODE_PRIVATE).edit().putString("lastBackgroundError","后台连接启动受系统限制，请检查通知和电池设置").apply();ReviewNotifications.schedule(this);stopSelf();return START_NOT_STICKY;}
		// Only one worker is created per service instance, so repeated start commands reuse it.
		if(worker==null){stopped=false;worker=new Thread(()->{while(!stopped){
			// Turning reminders or background mode off, or losing the session, ends the service
			// from inside the loop.
			try{SharedPreferences p=getSharedPreferences("review-reminders",MODE_PRIVATE);if(!p.getBoolean("enabled",true)||!p.getBoolean("background",true)){stopSelf();return;}
			String session=new NativeApi(this).sessionValue();if(session.isEmpty()){stopSelf();return;}
			// The session is compared before and after the read, so a payload fetched under a
			// login that changed meanwhile is dropped, and the check time is only updated when a
			// payload is delivered.
			p.edit().putLong("lastBackgroundAttempt",System.currentTimeMillis()).apply();JSONObject payload=inboxSource.read(this);if(!stopped&&session.equals(new NativeApi(this).sessionValue())){ReviewNotifications.deliver(this,payload);
			p.edit().putLong("lastBackgroundCheck",System.currentTimeMillis()).remove("lastBackgroundError").apply();}
			}catch(NativeApi.LoginRequired e){getSharedPreferences("review-reminders",MODE_PRIVATE).edit().putString("lastBackgroundError","登录已失效，请重新登录恢复提醒").apply();stopSelf();return;}
			catch(Exception e){getSharedPreferences("review-reminders",MODE_PRIVATE).edit().putString("lastBackgroundError","后台消息暂未同步，网络恢复后自动重试").apply();}
			// The interrupt from onDestroy wakes this sleep and ends the thread.
			try{Thread.sleep(15000L);}catch(InterruptedException e){return;}
		}},"office-message-guard");worker.start();}
		return START_STICKY;
	}
	/**
	 * When the system times out the foreground service, a message is recorded and the scheduled
	 * check takes over.
	 */
	@Override public void onTimeout(int startId,int fgsType){getSharedPreferences("review-reminders",MODE_PRIVATE).edit().putString("lastBackgroundError","系统暂停了后台连接，定时检查仍会补收消息").apply();ReviewNotifications.schedule(this);stopSelf();}
	@Override public void onTaskRemoved(Intent rootIntent){ReviewNotifications.schedule(this);super.onTaskRemoved(rootIntent);}

	/**
	 * Setting stopped together with the interrupt ends the loop whether the worker is sleeping or
	 * in the middle of a read.
	 */
	@Override public void onDestroy(){running=false;stopped=true;if(worker!=null)worker.interrupt();worker=null;stopForeground(STOP_FOREGROUND_REMOVE);super.onDestroy();}
	@Override public IBinder onBind(Intent intent){return null;}
}
