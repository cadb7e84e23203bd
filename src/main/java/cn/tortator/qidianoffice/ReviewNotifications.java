/*
 * Turns the server's notification list into system notifications and keeps them in step with it.
 * schedule registers ReviewReminderJob to run periodically, and each run passes its fetched
 * response to deliver. deliver posts one notification per new unread item, cancels ones no longer
 * pending, and keeps a grouped summary. A per-account set of delivered ids in the review-reminders
 * preferences stops repeats across runs, and that file's enabled flag gates both scheduling and
 * delivery. reviewTarget picks the screen a notification opens, and stop undoes scheduling and
 * clears posted notifications.
 */
package cn.tortator.qidianoffice;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReviewNotifications {
    static final String CHANNEL = "handoff_reviews";
    static final int JOB = 5325;

    /**
     * Maps a status to a section code: for example "storyboard_draft" gives "02" and "done" gives
     * "04", while any unmatched status, including an empty one, gives an empty string.
     */
    static String reviewSection(String status) {
        if (status.equals("awaiting_script_review") || status.equals("script_generating")) return "01";
        if (status.startsWith("storyboard_") || status.equals("awaiting_storyboard_review")) return "02";
        if (status.equals("images_generating") || status.equals("awaiting_images_review")) return "03";
        if (status.startsWith("video_") || status.equals("videos_generating") || status.equals("awaiting_video_setup") ||
                status.equals("awaiting_video_prompt_review") || status.equals("awaiting_video_review") || status.equals("done")) return "04";
        return "";
    }

    /**
     * Returns null for an empty ref or for a kind outside creative, production, deal and profile,
     * and deliver then opens MainActivity instead; deal and profile ignore the ref but still need
     * it non-empty.
     */
    static Intent reviewTarget(Context context, JSONObject item) {
        String kind = item.optString("kind");
        String ref = item.optString("ref");
        if (ref.isEmpty()) return null;
        Intent intent = new Intent(context, CreativeFlowActivity.class).putExtra("reviewCurrent", true);
        if (kind.equals("creative")) return intent.putExtra("flowId", ref).putExtra("section", reviewSection(item.optString("status")));
        if (kind.equals("production")) return new Intent(context, ScriptChatActivity.class).putExtra("jobId", ref).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (kind.equals("deal")) return new Intent(context, MyDealsActivity.class);
        if (kind.equals("profile")) return new Intent(context, CreatorProfileActivity.class);
        return null;
    }

    /**
     * Does nothing when reminders are off (the flag defaults to on) or a job with this id is
     * already pending, so repeated calls keep the existing schedule; otherwise it asks for a run
     * about every 15 minutes with a 5-minute flex, on any network, kept across reboots.
     */
    static void schedule(Context context) {
        if (!context.getSharedPreferences("review-reminders", Context.MODE_PRIVATE).getBoolean("enabled", true)) return;
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler.getPendingJob(JOB) != null) return;
        JobInfo job = new JobInfo.Builder(JOB, new ComponentName(context, ReviewReminderJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(15 * 60_000L, 5 * 60_000L)
                .build();
        scheduler.schedule(job);
    }

    /**
     * Cancels the periodic job and removes every notification this app has posted, not only review
     * ones.
     */
    static void stop(Context context) {
        MessageGuard.stop(context);
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    private static void channel(NotificationManager manager, String id, String name) {
        manager.createNotificationChannel(new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * Synchronized so two runs cannot interleave the read-modify-write of the delivered set. It
     * returns before posting or recording anything when reminders are off, permission is missing
     * on API 33 and later, notifications are disabled, the account id is empty or items is absent.
     */
    static synchronized void deliver(Context context, JSONObject response) {
        if (!context.getSharedPreferences("review-reminders", Context.MODE_PRIVATE).getBoolean("enabled", true)) return;
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // All four channels are created on each call, so the getNotificationChannel lookup below
        // finds whichever one is chosen.
        channel(manager, CHANNEL, "成果交接审核");
        channel(manager, "task_updates", "任务开始与结束");
        channel(manager, "activity_updates", "负责人回复与分发消息");
        channel(manager, "deal_updates", "商单报名结果");
        if (!manager.areNotificationsEnabled()) return;
        String accountId = response.optString("accountId", "");
        if (accountId.isEmpty()) return;
        SharedPreferences preferences = context.getSharedPreferences("review-reminders", Context.MODE_PRIVATE);
        // Notice ids already shown for this account, so each one is posted only once.
        String key = "delivered-" + accountId;
        // Copied because the set returned by getStringSet must not be modified in place.
        Set<String> delivered = new HashSet<>(preferences.getStringSet(key, new HashSet<>()));
        // Ids of every item still waiting, whether delivered before or not; they drive the cancel
        // sweep, the summary count and pruning.
        Set<String> pendingKeys = new HashSet<>();
        int posted = 0;
        int systemVisible = 0;
        JSONArray items = response.optJSONArray("items");
        if (items == null) return;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            String noticeId = item.optString("id");
            // Stable per-notice id, kept above the summary id 532499.
            int id = 532500 + (noticeId.hashCode() & 0xfffff);
            // The notify flag defaults to pending; an item not to be notified, or already read,
            // has its notification removed.
            if (!item.optBoolean("notify", item.optBoolean("pending")) || item.optBoolean("read")) {
                manager.cancel(id);
                continue;
            }
            pendingKeys.add(noticeId);
            // Shown on an earlier run: it stays in pendingKeys so its notification survives the
            // sweep, but it is not posted again.
            if (delivered.contains(noticeId)) continue;
            String kind = item.optString("kind");
            // For example, kind "support" goes to activity_updates, while "creative" and any
            // unlisted kind go to the review channel.
            String channel = kind.equals("task") ? "task_updates" : kind.equals("deal") ? "deal_updates" :
                    kind.equals("profile") || kind.equals("support") || kind.equals("manager") || kind.equals("distribution") ? "activity_updates" : CHANNEL;
            // With the channel blocked, the item is not marked delivered, so it can post on a
            // later run once the channel is turned back on.
            if (manager.getNotificationChannel(channel).getImportance() == NotificationManager.IMPORTANCE_NONE) continue;
            systemVisible++;
            delivered.add(noticeId);
            // At most 30 notices are posted per call; any further new ones are still marked
            // delivered and counted in systemVisible.
            if (posted++ >= 30) continue;
            Intent target = reviewTarget(context, item);
                    if (target == null) {
                        target = new Intent(context, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                .putExtra("reviewNotice", noticeId);
                    }
                    target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Using the per-notice id as request code keeps each notice's PendingIntent
                    // separate instead of replacing another's extras.
                    PendingIntent sourceIntent = PendingIntent.getActivity(
                            context, id, target, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    android.os.Bundle extras = new android.os.Bundle();
                    extras.putString("officeNoticeId", noticeId);
                    extras.putString("officeAccountId", accountId);
                    Notification.Builder builder = new Notification.Builder(context, channel);
                    manager.notify(id, builder
                            .setSmallIcon(android.R.drawable.ic_dialog_info)
                            .setContentTitle(item.optBoolean("pending") ? "有一份成果等你审核" : item.optString("title"))
                            .setContentText(item.optString(item.optBoolean("pending") ? "title" : "summary"))
                            .setContentIntent(sourceIntent)
                            .setAutoCancel(true)
                            .setVisibility(Notification.VISIBILITY_PRIVATE)
                            .setCategory(item.optBoolean("pending") ? Notification.CATEGORY_REMINDER : Notification.CATEGORY_STATUS)
                            .setGroup("office_activity")
                            .setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
                            .addExtras(extras)
                            .build());
        }
        // The extras set above let this sweep cancel only this account's notices that are no
        // longer pending; the summary has no notice id and is skipped.
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            android.os.Bundle extras = active.getNotification().extras;
            String noticeId = extras.getString("officeNoticeId", "");
            if (!accountId.equals(extras.getString("officeAccountId", ""))) continue;
            if (!noticeId.isEmpty() && !pendingKeys.contains(noticeId)) manager.cancel(active.getId());
        }
        // The summary appears only with two or more pending items, counting earlier ones; its text
        // depends on whether this call found any new visible item.
        if (pendingKeys.size() > 1) {
            int summaryId = 532499;
            PendingIntent inbox = PendingIntent.getActivity(
                    context, summaryId,
                    new Intent(context, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra("reviewNotice", "inbox"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            manager.notify(summaryId, new Notification.Builder(context, "task_updates")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle("AI 办公室 · " + pendingKeys.size() + "条未读消息")
                    .setContentText(systemVisible > 0 ? "有新任务动态，点击查看全部" : "点击查看任务、回复和审核消息")
                    .setContentIntent(inbox)
                    .setGroup("office_activity")
                    .setGroupSummary(true)
                    .setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .build());
        } else {
            manager.cancel(532499);
        }
        // Pruned only past 1000 entries, down to ids still pending.
        if (delivered.size() > 1000) delivered.retainAll(pendingKeys);
        preferences.edit().putStringSet(key, delivered).apply();
    }
}
