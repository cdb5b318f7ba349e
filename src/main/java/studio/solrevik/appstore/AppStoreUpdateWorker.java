/*
 * Runs periodic background update checks through WorkManager and keeps their schedule in
 * UpdateEngine's preferences. setSchedule limits the interval to 1 to 168 hours and saves it. It
 * then either cancels the unique work or enqueues one periodic request that needs a network
 * connection. restoreSchedule replays the saved setting. Each run calls
 * UpdateEngine.checkAndDownload, and any exception asks WorkManager to retry.
 */
package studio.solrevik.appstore;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public class AppStoreUpdateWorker extends Worker {
    /**
     * The single unique-work name used for both cancel and enqueue, so at most one periodic
     * request for this worker exists at a time.
     */
    static final String WORK_NAME = "itsz-app-store-update-check";

    public AppStoreUpdateWorker(@NonNull Context context, @NonNull WorkerParameters params) { super(context, params); }

    @NonNull
    @Override public Result doWork() {
        try {
            UpdateEngine.checkAndDownload(getApplicationContext());
            return Result.success();
        } catch (Exception ignored) {
            // Retry makes WorkManager run this work again after its backoff delay instead of
            // waiting for the next period.
            return Result.retry();
        }
    }

    static void setSchedule(Context context, boolean enabled, int hours) {
        // Limits the interval to 1..168 hours, e.g. 0 becomes 1, 500 becomes 168, and 24 stays 24.
        int safeHours = Math.max(1, Math.min(168, hours));
        // Saved before scheduling, including a disabled state, so that restoreSchedule and
        // getState read what was last chosen.
        UpdateEngine.preferences(context).edit().putBoolean("schedule_enabled", enabled).putInt("schedule_hours", safeHours).apply();
        WorkManager manager = WorkManager.getInstance(context);
        if (!enabled) {
            manager.cancelUniqueWork(WORK_NAME);
            return;
        }
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(AppStoreUpdateWorker.class, safeHours, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build();
        // UPDATE changes the existing request's interval and constraints in place rather than
        // cancelling it and adding a new one.
        manager.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    static void restoreSchedule(Context context) {
        boolean enabled = UpdateEngine.preferences(context).getBoolean("schedule_enabled", false);
        int hours = UpdateEngine.preferences(context).getInt("schedule_hours", 24);
        // A disabled schedule is left as it is here; nothing is cancelled.
        if (enabled) setSchedule(context, true, hours);
    }
}
