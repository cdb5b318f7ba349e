/*
 * Capacitor plugin that gives the web layer app-store state, update scheduling, update checks, APK
 * installs and the diagnostics consent screen. checkUpdates and installPackage hand their work to
 * one background thread, so those calls run one at a time in order. The other methods run on the
 * thread the bridge calls them on. State comes from UpdateEngine's preferences (ready updates and
 * schedule) and from one DiagnosticsStore created in load, which must run before any diagnostics
 * method. Exported and downloaded files are shared with other apps through this package's
 * FileProvider, with a read grant.
 */
package studio.solrevik.appstore;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "ItszAppStore")
public class ItszAppStorePlugin extends Plugin {
    private static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * With one thread, a second install or check waits until the current one finishes.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private DiagnosticsStore diagnostics;

    // One store, made when the bridge loads the plugin, so that all calls share its connection.
    @Override
    public void load() {
        diagnostics = new DiagnosticsStore(getContext());
    }

    @PluginMethod
    public void getState(PluginCall call) {
        JSObject result = new JSObject();
        JSArray installed = new JSArray();
        // If the packages argument is missing, the installed list comes back empty.
        JSArray packages = call.getArray("packages", new JSArray());
        for (int index = 0; index < packages.length(); index++) {
            String packageId = packages.optString(index, "").trim();
            long versionCode = UpdateEngine.installedVersionCode(getContext(), packageId);
            JSObject item = new JSObject();
            item.put("packageId", packageId);
            // A negative version code from UpdateEngine is reported as not installed.
            item.put("installed", versionCode >= 0);
            item.put("versionCode", versionCode);
            installed.put(item);
        }
        // The ready_updates text is JSON saved by UpdateEngine; the "{}" default gives an empty
        // update list and an empty checkedAt.
        String readyText = UpdateEngine.preferences(getContext()).getString("ready_updates", "{}");
        try {
            JSONObject ready = new JSONObject(readyText);
            result.put("readyUpdates", ready.optJSONArray("updates") == null ? new JSONArray() : ready.optJSONArray("updates"));
            result.put("lastCheckedAt", ready.optString("checkedAt", ""));
        } catch (Exception exception) {
            result.put("readyUpdates", new JSONArray());
            result.put("lastCheckedAt", "");
        }
        result.put("installed", installed);
        result.put("scheduleEnabled", UpdateEngine.preferences(getContext()).getBoolean("schedule_enabled", false));
        result.put("scheduleHours", UpdateEngine.preferences(getContext()).getInt("schedule_hours", 24));
        result.put("packageId", getContext().getPackageName());
        result.put("versionCode", UpdateEngine.installedVersionCode(getContext(), getContext().getPackageName()));
        JSObject diagnosticsState = new JSObject();
        diagnosticsState.put("consent", DiagnosticsStore.consent(getContext()));
        diagnosticsState.put("count", diagnostics.count());
        // These limits repeat the 14 days and 1000 rows in DiagnosticsStore.prune and have to be
        // changed along with it.
        diagnosticsState.put("retentionDays", 14);
        diagnosticsState.put("maxEvents", 1000);
        // Events leave the device only through the export share sheet.
        diagnosticsState.put("uploadEnabled", false);
        result.put("diagnostics", diagnosticsState);
        call.resolve(result);
    }

    @PluginMethod
    public void setDiagnosticsConsent(PluginCall call) {
        // Boolean.TRUE.equals treats a null or missing flag as false.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        DiagnosticsStore.setConsent(getContext(), enabled);
        JSObject result = new JSObject();
        result.put("ok", true);
        result.put("enabled", enabled);
        result.put("count", diagnostics.count());
        call.resolve(result);
    }

    @PluginMethod
    public void deleteDiagnostics(PluginCall call) {
        // Deletion does not depend on consent; it clears every stored event either way.
        int deleted = diagnostics.deleteAll();
        JSObject result = new JSObject();
        result.put("ok", true);
        result.put("deleted", deleted);
        call.resolve(result);
    }

    @PluginMethod
    public void exportDiagnostics(PluginCall call) {
        try {
            JSONObject document = new JSONObject()
                    .put("schemaVersion", 1)
                    .put("exportedAt", Instant.now().toString())
                    .put("retentionDays", 14)
                    .put("uploadEnabled", false)
                    .put("events", diagnostics.export());
            File folder = new File(getContext().getCacheDir(), "diagnostics");
            // An existing folder is fine; it only fails when the folder is missing and cannot be
            // created.
            if (!folder.exists() && !folder.mkdirs()) throw new IllegalStateException("Could not create diagnostics export folder.");
            File file = new File(folder, "itsz-diagnostics.json");
            // false means overwrite, so each export replaces the previous file.
            try (FileOutputStream output = new FileOutputStream(file, false)) {
                output.write(document.toString(2).getBytes(StandardCharsets.UTF_8));
            }
            // The authority must match this package's FileProvider, and the file must lie under a
            // path it exposes; otherwise getUriForFile throws and the call is rejected.
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
            Intent share = new Intent(Intent.ACTION_SEND)
                    .setType("application/json")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(Intent.createChooser(share, "Export ITSZ diagnostics"));
            JSObject result = new JSObject();
            result.put("ok", true);
            result.put("count", diagnostics.count());
            call.resolve(result);
        } catch (Exception error) {
            // A null exception message is replaced by a fixed text so reject always gets one.
            call.reject(error.getMessage() == null ? "Diagnostics export failed." : error.getMessage(), error);
        }
    }

    @PluginMethod
    public void setSchedule(PluginCall call) {
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        // Limits are applied in AppStoreUpdateWorker.setSchedule, not here.
        int hours = call.getInt("intervalHours", 24);
        AppStoreUpdateWorker.setSchedule(getContext(), enabled, hours);
        JSObject result = new JSObject();
        result.put("ok", true);
        result.put("enabled", enabled);
        // Repeats the worker's 1..168 limit so the reply shows the stored value, e.g. 0 is
        // reported as 1; keep both in step.
        result.put("intervalHours", Math.max(1, Math.min(168, hours)));
        call.resolve(result);
    }

    @PluginMethod
    public void checkUpdates(PluginCall call) {
        // The network check runs on the executor, and the call is resolved or rejected from that
        // thread.
        executor.execute(() -> {
            try {
                JSONObject state = UpdateEngine.checkAndDownload(getContext());
                JSObject result = new JSObject();
                result.put("ok", true);
                result.put("checkedAt", state.optString("checkedAt", ""));
                // If the state holds no updates array, optJSONArray returns null and that null is
                // placed in the result.
                result.put("updates", state.optJSONArray("updates"));
                call.resolve(result);
            } catch (Exception error) {
                call.reject(error.getMessage() == null ? "Update check failed." : error.getMessage(), error);
            }
        });
    }

    @PluginMethod
    public void installPackage(PluginCall call) {
        String url = String.valueOf(call.getString("url", "")).trim();
        String sha256 = String.valueOf(call.getString("sha256", "")).trim();
        String packageId = String.valueOf(call.getString("packageId", "")).trim();
        // getLong returns the default for a whole number that JSON read as an Integer.
        long versionCode = call.getData().optLong("versionCode", 0L);
        // From Android 8 the app needs its own permission to install packages, so it opens that
        // settings page and rejects the call; the user then taps install again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            settings.setData(Uri.parse("package:" + getContext().getPackageName()));
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(settings);
            call.reject("Enable Install unknown apps for ITSZ App Store, then tap install again.");
            return;
        }
        executor.execute(() -> {
            try {
                // UpdateEngine downloads the APK using the url, expected SHA-256, package id and
                // version code; any exception it throws rejects the call before the installer
                // opens.
                File apk = UpdateEngine.downloadAndVerify(getContext(), url, sha256, packageId, versionCode);
                Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apk);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, APK_MIME);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                // The installer is started on the UI thread, and the call resolves right after
                // that is queued, so ok means the installer was asked to open, not that the
                // install finished.
                getActivity().runOnUiThread(() -> getActivity().startActivity(intent));
                JSObject result = new JSObject();
                result.put("ok", true);
                result.put("packageId", packageId);
                call.resolve(result);
            } catch (Exception error) {
                call.reject(error.getMessage() == null ? "Install failed." : error.getMessage(), error);
            }
        });
    }
}
