/*
 * Checks that starting MainActivity registers the ItszAppStore plugin and recreates the periodic
 * update job only when the saved preferences have the schedule switched on.
 */
package studio.solrevik.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the unique work by the worker's name; get blocks until WorkManager answers.
     */
    private List<WorkInfo> scheduled() throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(AppStoreUpdateWorker.WORK_NAME).get();
    }

    @Test
    public void launchRegistersThePluginAndRestoresAnEnabledSchedule() throws Exception {
        // commit writes synchronously, so the activity sees the schedule when it starts.
        UpdateEngine.preferences(context).edit().putBoolean("schedule_enabled", true).putInt("schedule_hours", 6).commit();
        MainActivity activity = AppStoreStart.launch();
        assertNotNull(activity.getBridge().getPlugin("ItszAppStore"));
        List<WorkInfo> jobs = scheduled();
        assertEquals(1, jobs.size());
        assertEquals(WorkInfo.State.ENQUEUED, jobs.get(0).getState());
        // The saved six hours becomes the job's repeat interval.
        assertEquals(TimeUnit.HOURS.toMillis(6), jobs.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
    }

    @Test
    public void launchSchedulesNothingWhenTheSavedScheduleIsOff() throws Exception {
        UpdateEngine.preferences(context).edit().putBoolean("schedule_enabled", false).putInt("schedule_hours", 6).commit();
        AppStoreStart.launch();
        // An off schedule with hours set still enqueues nothing.
        assertTrue(scheduled().isEmpty());
    }
}
