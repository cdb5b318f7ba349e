/*
 * SQLite helper and consent flag for opt-in diagnostic events. Consent is stored in its own
 * private preferences file, apart from the database, and DiagnosticsProvider reads it before each
 * insert. add stamps each event with the current time and the source package and passes kind,
 * category and message through DiagnosticsPolicy. It then inserts the row and prunes old rows on
 * the same connection. count, deleteAll and export serve the plugin's diagnostics screen.
 */
package studio.solrevik.appstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DiagnosticsStore extends SQLiteOpenHelper {
    private static final String DATABASE = "opt-in-diagnostics.db";
    private static final int VERSION = 1;
    private static final String PREFS = "opt_in_diagnostics";
    private static final String CONSENT = "consent";

    public DiagnosticsStore(Context context) {
        super(context, DATABASE, null, VERSION);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "created_at TEXT NOT NULL," +
                "source_package TEXT NOT NULL," +
                "kind TEXT NOT NULL," +
                "category TEXT NOT NULL," +
                "message TEXT NOT NULL)");
        // The created_at index serves the age-based delete in prune.
        db.execSQL("CREATE INDEX events_created_at ON events(created_at)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static boolean consent(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(CONSENT, false);
    }

    public static void setConsent(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(CONSENT, enabled).apply();
    }

    public long add(String sourcePackage, ContentValues requested) {
        ContentValues values = new ContentValues();
        // Instant.toString gives UTC text, and prune compares it with SQLite's datetime('now'),
        // which is also UTC.
        values.put("created_at", Instant.now().toString());
        values.put("source_package", sourcePackage);
        // getAsString gives null for a missing key; DiagnosticsPolicy decides what a null kind,
        // category or message becomes.
        values.put("kind", DiagnosticsPolicy.kind(requested.getAsString("kind")));
        values.put("category", DiagnosticsPolicy.category(requested.getAsString("category")));
        values.put("message", DiagnosticsPolicy.redact(requested.getAsString("message")));
        SQLiteDatabase db = getWritableDatabase();
        // insertOrThrow throws on failure; the exception leaves add, skipping prune, and reaches
        // the provider's caller.
        long id = db.insertOrThrow("events", null, values);
        // Pruning right after the insert counts the new row toward the 1000 cap, so an add never
        // leaves more than 1000 rows.
        prune(db);
        return id;
    }

    public int count() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM events", null)) {
            // COUNT(*) always returns one row; 0 is only a fallback.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * A null where-clause deletes every row; the return value is the number removed.
     */
    public int deleteAll() { return getWritableDatabase().delete("events", null, null); }

    public JSONArray export() {
        JSONArray events = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT created_at,source_package,kind,category,message FROM events ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                events.put(new JSONObject()
                        .put("createdAt", cursor.getString(0))
                        .put("sourcePackage", cursor.getString(1))
                        .put("kind", cursor.getString(2))
                        .put("category", cursor.getString(3))
                        .put("message", cursor.getString(4)));
            }
        } catch (Exception ignored) {
            // On failure the events read so far are returned.
        }
        return events;
    }

    // Keeps events for 14 days and at most the newest 1000.
    private void prune(SQLiteDatabase db) {
        // Any row whose created_at is more than 14 days before now is removed.
        db.execSQL("DELETE FROM events WHERE datetime(created_at) < datetime('now', ?)", new Object[] {"-14 days"});
        // With ids 1..1001 present, the subquery keeps 2..1001 and id 1 is deleted.
        db.execSQL("DELETE FROM events WHERE id NOT IN (SELECT id FROM events ORDER BY id DESC LIMIT ?)", new Object[] {1000});
    }
}
