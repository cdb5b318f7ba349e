/*
 * Checks, under Robolectric, how diagnostic events from other apps enter through
 * DiagnosticsProvider, how DiagnosticsStore keeps and prunes them, and how the plugin's consent,
 * export and delete calls act on them. Each test starts with the provider installed and the
 * calling uid mapped to packages by siblingApp. Plugin calls go through AppStoreStart.launch and
 * call, as the web page would make them. The last test traces DiagnosticsPolicy's field rules
 * directly.
 */
package studio.solrevik.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    /**
     * A calling uid the tests share: it owns an unlisted and a listed package, while SIBLING + 1
     * owns only the unlisted one.
     */
    private static final int SIBLING = 10123;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /** The provider as Android creates it, and a listed sibling app as the caller. */
    @Before
    public void siblingApp() {
        Robolectric.setupContentProvider(DiagnosticsProvider.class, DiagnosticsProvider.AUTHORITY);
        // With two packages on one uid, the stored source package shows that the provider picks
        // out the listed one.
        shadowOf(context.getPackageManager()).setPackagesForUid(SIBLING, "com.example.other", "studio.solrevik.scribetasks");
        shadowOf(context.getPackageManager()).setPackagesForUid(SIBLING + 1, "com.example.other");
        ShadowBinder.setCallingUid(SIBLING);
    }

    /**
     * Inserts as a client app would; the returned Uri is null when the event is not stored, as
     * when consent is off.
     */
    private Uri send(String kind, String category, String message) {
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        values.put("category", category);
        values.put("message", message);
        return resolver.insert(DiagnosticsProvider.EVENTS_URI, values);
    }

    @Test
    public void consentGatesIntakeAndEventsArePassedThroughThePolicy() throws Exception {
        MainActivity activity = AppStoreStart.launch();
        JSONObject on = AppStoreStart.call(activity, "setDiagnosticsConsent", "{\"enabled\":true}").getJSONObject("data");
        assertTrue(on.getBoolean("enabled"));
        // The unknown kind becomes info and the empty category becomes general; the address and
        // the eight-digit run in the message are masked before storing.
        assertNotNull(send("Mystery", "", "Mail ana@example.com about order 12345678"));
        JSONObject event = new DiagnosticsStore(context).export().getJSONObject(0);
        assertEquals("studio.solrevik.scribetasks", event.getString("sourcePackage"));
        assertEquals("info", event.getString("kind"));
        assertEquals("general", event.getString("category"));
        assertEquals("Mail [email] about order [number]", event.getString("message"));
        JSONObject diagnostics = AppStoreStart.call(activity, "getState", "{}").getJSONObject("data").getJSONObject("diagnostics");
        assertTrue(diagnostics.getBoolean("consent"));
        assertEquals(1, diagnostics.getInt("count"));

        JSONObject off = AppStoreStart.call(activity, "setDiagnosticsConsent", "{\"enabled\":false}").getJSONObject("data");
        assertFalse(off.getBoolean("enabled"));
        // Turning consent off keeps what is already stored, so the count is still 1.
        assertEquals(1, off.getInt("count"));
        ShadowBinder.setCallingUid(SIBLING + 1);
        // Without consent, even the unlisted uid gets null back instead of a SecurityException,
        // and nothing is added.
        assertNull(send("error", "ui", "no consent"));
        assertEquals(1, new DiagnosticsStore(context).count());
    }

    @Test
    public void providerRefusesUnlistedCallersReadsChangesAndUnknownUris() {
        DiagnosticsStore.setConsent(context, true);
        Uri events = DiagnosticsProvider.EVENTS_URI;
        // Even the listed caller may not read, change or delete events; only insert is open to it.
        assertThrows(SecurityException.class, () -> resolver.query(events, null, null, null, null));
        assertThrows(SecurityException.class, () -> resolver.update(events, new ContentValues(), null, null));
        assertThrows(SecurityException.class, () -> resolver.delete(events, null, null));
        // A deeper path under the events Uri is rejected as unknown rather than treated as an
        // insert.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(Uri.withAppendedPath(events, "x/y"), new ContentValues()));
        ShadowBinder.setCallingUid(SIBLING + 1);
        assertThrows(SecurityException.class, () -> send("info", "ui", "unlisted"));
        assertEquals(0, new DiagnosticsStore(context).count());
    }

    @Test
    public void pruningKeepsFourteenDaysAndTheNewestThousand() throws Exception {
        DiagnosticsStore store = new DiagnosticsStore(context);
        // Rows go straight into the events table so their created_at can be set in the past,
        // bypassing the policy and the consent gate.
        SQLiteDatabase db = store.getWritableDatabase();
        String insert = "INSERT INTO events(created_at,source_package,kind,category,message) VALUES(?,'p','info','general',?)";
        db.execSQL(insert, new Object[] {Instant.now().minus(Duration.ofDays(15)).toString(), "old"});
        db.execSQL(insert, new Object[] {Instant.now().minus(Duration.ofDays(13)).toString(), "recent"});
        // add prunes as it stores: the 15-day-old row goes, the 13-day-old one stays, and the
        // empty event counts too, giving 2.
        store.add("p", new ContentValues());
        assertEquals("recent", store.export().getJSONObject(0).getString("message"));
        assertEquals(2, store.count());
        for (int index = 0; index < 1000; index++) db.execSQL(insert, new Object[] {Instant.now().toString(), "bulk"});
        // The 1003 rows are cut back to the newest 1000, so the export, which lists oldest first,
        // now starts with a bulk row.
        store.add("p", new ContentValues());
        assertEquals(1000, store.count());
        assertEquals("bulk", store.export().getJSONObject(0).getString("message"));
    }

    @Test
    public void exportSharesTheFileAndDeleteEmptiesTheStore() throws Exception {
        MainActivity activity = AppStoreStart.launch();
        DiagnosticsStore.setConsent(context, true);
        send("error", "sync", "first");
        send("crash", "sync", "second");
        assertEquals(2, AppStoreStart.call(activity, "exportDiagnostics", "{}").getJSONObject("data").getInt("count"));
        File file = new File(context.getCacheDir(), "diagnostics/itsz-diagnostics.json");
        JSONObject document = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The file records its schema, the 14-day retention and that upload is off, with events in
        // insertion order.
        assertEquals(1, document.getInt("schemaVersion"));
        assertEquals(14, document.getInt("retentionDays"));
        assertFalse(document.getBoolean("uploadEnabled"));
        JSONArray events = document.getJSONArray("events");
        assertEquals("first", events.getJSONObject(0).getString("message"));
        assertEquals("second", events.getJSONObject(1).getString("message"));
        // Sharing goes through a chooser; the wrapped intent carries the file as a FileProvider
        // content Uri with a temporary read grant.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("studio.solrevik.appstore.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("itsz-diagnostics.json"));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // deleted reports the removed rows, and the store is empty afterwards.
        assertEquals(2, AppStoreStart.call(activity, "deleteDiagnostics", "{}").getJSONObject("data").getInt("deleted"));
        assertEquals(0, new DiagnosticsStore(context).count());
    }

    @Test
    public void policyRules() {
        assertEquals("crash", DiagnosticsPolicy.kind(" Crash "));
        assertEquals("info", DiagnosticsPolicy.kind(null));
        // Trimmed and lowercased to ui/main-view_2.x, then the slash is dropped.
        assertEquals("uimain-view_2.x", DiagnosticsPolicy.category(" UI/Main-View_2.x "));
        assertEquals(40, DiagnosticsPolicy.category("a".repeat(45)).length());
        // Every character is removed, and an empty category falls back to general.
        assertEquals("general", DiagnosticsPolicy.category("!!"));
        assertEquals("", DiagnosticsPolicy.redact(null));
        // Five digits stay; six or more become [number].
        assertEquals("12345 [number]", DiagnosticsPolicy.redact("12345 123456"));
        assertEquals(500, DiagnosticsPolicy.redact("x".repeat(600)).length());
    }
}
