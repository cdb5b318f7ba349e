/*
 * Drives the update flow end to end against a local HTTP server that answers the catalog URL and
 * every package URL. Three catalog apps cover each case: one installed below its catalog version,
 * one installed at it and one not installed, so only the first should download. Tests make plugin
 * calls for checking, installing and scheduling, and call UpdateEngine directly to test the cache.
 * WorkManager's test driver runs the scheduled worker.
 */
package studio.solrevik.appstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    private static final String TASKS = "studio.solrevik.scribetasks";
    private static final byte[] PACKAGE = "stand-in package".getBytes(StandardCharsets.UTF_8);
    private final Context context = RuntimeEnvironment.getApplication();
    private String sha256;
    private String catalog;
    private HttpServer server;

    /** Serves the catalog and the package at the shipped catalogUrl's address. */
    @Before
    public void serveCatalog() throws Exception {
        // Lowercase hex padded to 64 digits, the same form UpdateEngine computes, so a leading
        // zero byte still matches.
        sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(PACKAGE)));
        // Every app shares the one hash, since the server returns the same bytes for every package
        // URL.
        catalog = catalog(app(TASKS, 4, sha256), app("studio.solrevik.companion", 5, sha256), app("studio.solrevik.scribeinventory", 2, sha256));
        install(TASKS, 3);
        install("studio.solrevik.companion", 5);
        // The fixed port must be the one in the configured catalogUrl; a backlog of 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .json get the catalog field, read on each request, so a test can
            // swap the catalog between calls.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".json") ? catalog.getBytes(StandardCharsets.UTF_8) : PACKAGE;
            // The length is given up front, so the body is sent with a fixed Content-Length rather
            // than chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() { server.stop(0); }

    private void install(String packageId, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageId;
        info.setLongVersionCode(versionCode);
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private static String app(String packageId, long versionCode, String sha256) throws Exception {
        return new JSONObject().put("packageId", packageId).put("versionCode", versionCode)
                .put("url", "http://127.0.0.1:8765/" + packageId + ".apk").put("sha256", sha256).toString();
    }

    private static String catalog(String... apps) { return "{\"apps\":[" + String.join(",", apps) + "]}"; }

    /**
     * Null while nothing has been saved.
     */
    private String saved() { return UpdateEngine.preferences(context).getString("ready_updates", null); }

    @Test
    public void checkUpdatesDownloadsOnlyNewerInstalledAppsAndAWrongHashRejects() throws Exception {
        MainActivity activity = AppStoreStart.launch();
        JSONObject reply = AppStoreStart.call(activity, "checkUpdates", "{}");
        JSONArray updates = reply.getJSONObject("data").getJSONArray("updates");
        // Only the app installed at 3 with catalog 4 qualifies; the one at 5 and the uninstalled
        // one are skipped.
        assertEquals(1, updates.length());
        assertEquals(TASKS, updates.getJSONObject(0).getString("packageId"));
        assertArrayEquals(PACKAGE, Files.readAllBytes(new File(context.getCacheDir(), "updates/" + TASKS + "-4.apk").toPath()));
        assertEquals(updates.toString(), new JSONObject(saved()).getJSONArray("updates").toString());

        JSONObject state = AppStoreStart.call(activity, "getState", "{\"packages\":[\"" + TASKS + "\",\"studio.solrevik.scribeinventory\"]}").getJSONObject("data");
        // installed follows the order of the requested packages; the uninstalled one reports
        // installed false.
        assertEquals(3, state.getJSONArray("installed").getJSONObject(0).getLong("versionCode"));
        assertFalse(state.getJSONArray("installed").getJSONObject(1).getBoolean("installed"));
        assertEquals(TASKS, state.getJSONArray("readyUpdates").getJSONObject(0).getString("packageId"));
        assertEquals(reply.getJSONObject("data").getString("checkedAt"), state.getString("lastCheckedAt"));

        String before = saved();
        // The new catalog asks for version 5 with the hash's first two hex digits set to zero; the
        // failed check must leave the saved state untouched and remove the downloaded file.
        catalog = catalog(app(TASKS, 5, "00" + sha256.substring(2)));
        assertFalse(AppStoreStart.call(activity, "checkUpdates", "{}").getBoolean("success"));
        assertEquals(before, saved());
        assertFalse(new File(context.getCacheDir(), "updates/" + TASKS + "-5.apk").exists());
    }

    @Test
    public void downloadKeepsAVerifiedFileAndTakesTheHashInAnyCase() throws Exception {
        // An uppercase hash is accepted; after the server stops, the second call can only succeed
        // by reusing the verified file.
        File first = UpdateEngine.downloadAndVerify(context, "http://127.0.0.1:8765/p.apk", sha256.toUpperCase(), TASKS, 4);
        server.stop(0);
        assertEquals(first, UpdateEngine.downloadAndVerify(context, "http://127.0.0.1:8765/p.apk", sha256, TASKS, 4));
    }

    @Test
    public void installPackageNeedsTheGrantThenOpensTheInstaller() throws Exception {
        MainActivity activity = AppStoreStart.launch();
        String options = app(TASKS, 4, sha256);
        // Without the unknown-sources grant, the call fails and sends the user to that setting for
        // this app.
        assertFalse(AppStoreStart.call(activity, "installPackage", options).getBoolean("success"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:studio.solrevik.appstore", settings.getDataString());

        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        // With the grant, the installer opens on a FileProvider Uri for the cached TASKS-4.apk,
        // which the installer can read through the grant flag.
        assertTrue(AppStoreStart.call(activity, "installPackage", options).getBoolean("success"));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("studio.solrevik.appstore.fileprovider", installer.getData().getAuthority());
        assertTrue(installer.getData().getPath().endsWith(TASKS + "-4.apk"));
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private List<WorkInfo> jobs() throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(AppStoreUpdateWorker.WORK_NAME).get();
    }

    @Test
    public void setScheduleClampsSavesAndCancels() throws Exception {
        MainActivity activity = AppStoreStart.launch();
        // 500 hours is clamped to 168, and the single unique job repeats at that interval.
        JSONObject reply = AppStoreStart.call(activity, "setSchedule", "{\"enabled\":true,\"intervalHours\":500}");
        assertEquals(168, reply.getJSONObject("data").getInt("intervalHours"));
        assertEquals(1, jobs().size());
        assertEquals(TimeUnit.HOURS.toMillis(168), jobs().get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        JSONObject state = AppStoreStart.call(activity, "getState", "{}").getJSONObject("data");
        assertTrue(state.getBoolean("scheduleEnabled"));
        assertEquals(168, state.getInt("scheduleHours"));

        AppStoreStart.call(activity, "setSchedule", "{\"enabled\":false}");
        assertEquals(WorkInfo.State.CANCELLED, jobs().get(0).getState());
        // The default of true makes this pass only if false was actually stored.
        assertFalse(UpdateEngine.preferences(context).getBoolean("schedule_enabled", true));
    }

    /** Enables the schedule and lets WorkManager's test driver run the periodic check once. */
    private WorkInfo runPeriodicCheck() throws Exception {
        AppStoreStart.call(AppStoreStart.launch(), "setSchedule", "{\"enabled\":true,\"intervalHours\":24}");
        WorkInfo job = jobs().get(0);
        // Meeting the constraints and the period delay makes the synchronous executor run the
        // worker at once.
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(job.getId());
        WorkManagerTestInitHelper.getTestDriver(context).setPeriodDelayMet(job.getId());
        // Read again, since the WorkInfo fetched before the run is a snapshot.
        return jobs().get(0);
    }

    @Test
    public void periodicCheckSucceedsAndSavesReadyUpdates() throws Exception {
        // A successful run leaves the attempt count at 0 and saves the catalog's one ready update.
        assertEquals(0, runPeriodicCheck().getRunAttemptCount());
        assertEquals(TASKS, new JSONObject(saved()).getJSONArray("updates").getJSONObject(0).getString("packageId"));
    }

    @Test
    public void periodicCheckRetriesWhenTheCatalogDoesNotAnswer() throws Exception {
        server.stop(0);
        // With no catalog the run is retried, so the attempt count is 1, and nothing is saved.
        assertEquals(1, runPeriodicCheck().getRunAttemptCount());
        assertNull(saved());
    }
}
