/*
 * Finds, fetches and checks update packages for other installed apps and keeps the result in one
 * private SharedPreferences file. checkAndDownload reads the catalog URL from the Capacitor plugin
 * configuration. For each catalog app installed at a lower version code, it has downloadAndVerify
 * write the package into the cache and compare its SHA-256 with the catalog's. The ready updates
 * are saved only after every such package passes, so any failure leaves the earlier saved state in
 * place.
 */
package studio.solrevik.appstore;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.CapConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the store's catalog, downloads and verifies update packages into the cache, and keeps the
 * preferences that hold the schedule and the ready updates.
 */
final class UpdateEngine {
    private UpdateEngine() {}

    /**
     * Every caller gets the same private preferences file by name; the tests also keep the
     * schedule_enabled and schedule_hours keys here.
     */
    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("itsz_app_store", Context.MODE_PRIVATE);
    }

    /** The installed version code, or -1 when the package is not installed. */
    static long installedVersionCode(Context context, String packageId) {
        // PackageInfoCompat reads the long version code on every API level; an unknown package
        // throws NameNotFoundException, which becomes the -1 that checkAndDownload treats as not
        // installed.
        try {
            return PackageInfoCompat.getLongVersionCode(context.getPackageManager().getPackageInfo(packageId, 0));
        } catch (PackageManager.NameNotFoundException notInstalled) {
            return -1;
        }
    }

    /**
     * Downloads every catalog app that is installed at a lower version code and saves those
     * entries as the ready updates; on any failure it throws and the saved state stays.
     */
    static JSONObject checkAndDownload(Context context) throws Exception {
        String catalogUrl = CapConfig.loadDefault(context).getPluginConfiguration("ItszAppStore").getString("catalogUrl");
        JSONArray apps;
        try (InputStream input = new URL(catalogUrl).openStream()) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            copy(input, text);
            apps = new JSONObject(text.toString(StandardCharsets.UTF_8.name())).getJSONArray("apps");
        }
        JSONArray updates = new JSONArray();
        for (int index = 0; index < apps.length(); index++) {
            JSONObject app = apps.getJSONObject(index);
            String packageId = app.getString("packageId");
            long versionCode = app.getLong("versionCode");
            long installed = installedVersionCode(context, packageId);
            // Skips apps that are absent or already current: catalog 4 against installed 3
            // downloads, while 5 against 5 or a missing package (-1) does not.
            if (installed < 0 || installed >= versionCode) continue;
            downloadAndVerify(context, app.getString("url"), app.getString("sha256"), packageId, versionCode);
            updates.put(app);
        }
        JSONObject state = new JSONObject().put("checkedAt", Instant.now().toString()).put("updates", updates);
        // apply updates memory at once and writes to disk in the background; it is reached only
        // when the loop finished without throwing.
        preferences(context).edit().putString("ready_updates", state.toString()).apply();
        return state;
    }

    /** Returns cache/updates/packageId-versionCode.apk, downloaded unless it already has the SHA-256. */
    static File downloadAndVerify(Context context, String url, String sha256, String packageId, long versionCode) throws Exception {
        File folder = new File(context.getCacheDir(), "updates");
        if (!folder.exists() && !folder.mkdirs()) throw new IllegalStateException("Could not create updates folder.");
        File file = new File(folder, packageId + "-" + versionCode + ".apk");
        // A file already holding the expected hash is reused without network access; the
        // comparison ignores case, while sha256 produces lowercase.
        if (file.exists() && sha256.equalsIgnoreCase(sha256(file))) return file;
        // Passing false truncates any earlier partial or wrong file before writing.
        try (InputStream input = new URL(url).openStream(); OutputStream output = new FileOutputStream(file, false)) {
            copy(input, output);
        }
        // A bad download is removed, so the next call finds no file and fetches again.
        if (!sha256.equalsIgnoreCase(sha256(file))) {
            file.delete();
            throw new SecurityException("SHA-256 mismatch for " + packageId + " " + versionCode + ".");
        }
        return file;
    }

    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) > 0; ) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so a digest is always 64 characters.
        for (byte value : digest.digest()) hex.append(String.format("%02x", value));
        return hex.toString();
    }

    private static void copy(InputStream input, OutputStream output) throws Exception {
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) > 0; ) output.write(buffer, 0, read);
    }
}
