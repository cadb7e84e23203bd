/*
 * Runs the periodic reminder check on a background thread, fetching notifications and passing them
 * to ReviewNotifications.deliver when a session value exists.
 */
package cn.tortator.qidianoffice;

import android.app.job.JobParameters;
import android.app.job.JobService;

import org.json.JSONObject;

public class ReviewReminderJob extends JobService {
    private volatile boolean cancelled;
    private Thread worker;

    @Override
    public boolean onStartJob(JobParameters params) {
        cancelled = false;
        worker = new Thread(() -> {
            try {
                NativeApi api = new NativeApi(this);
                if (api.sessionValue().isEmpty()) return;
                JSONObject response = api.get("notifications");
                if (!cancelled) ReviewNotifications.deliver(this, response);
            } catch (Exception ignored) {
            } finally {
                // After a stop, jobFinished is skipped, since onStopJob returning true already
                // asks the system to reschedule.
                if (!cancelled) jobFinished(params, false);
            }
        }, "review-reminders");
        worker.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        cancelled = true;
        if (worker != null) worker.interrupt();
        return true;
    }
}
