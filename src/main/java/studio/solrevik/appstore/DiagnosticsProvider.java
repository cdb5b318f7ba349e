/*
 * Content provider through which a fixed set of packages append diagnostic events. insert accepts
 * only the events URI and does nothing while consent is off. It works out the caller's package
 * from the Binder uid, rejects packages outside the allow-list, then passes the values to
 * DiagnosticsStore. It returns a URI that ends in the new row id. Query, update and delete always
 * throw SecurityException, so outside callers can only add events.
 */
package studio.solrevik.appstore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;

public final class DiagnosticsProvider extends ContentProvider {
    public static final String AUTHORITY = "studio.solrevik.appstore.diagnostics";
    public static final Uri EVENTS_URI = Uri.parse("content://" + AUTHORITY + "/events");
    private static final int EVENTS = 1;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Packages allowed to insert; the store records the matched one as each event's source.
     */
    private static final Set<String> ALLOWED_PACKAGES = Set.of(
            "studio.solrevik.scribetasks",
            "studio.solrevik.scribeinventory",
            "studio.solrevik.companion",
            "studio.solrevik.appstore"
    );
    private DiagnosticsStore store;

    static {
        MATCHER.addURI(AUTHORITY, "events", EVENTS);
    }

    // One store, made once, so that all inserts share its connection.
    @Override public boolean onCreate() { store = new DiagnosticsStore(getContext()); return true; }

    @Nullable
    @Override public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // The URI is checked before consent, so an unknown URI fails even when diagnostics are
        // off.
        if (MATCHER.match(uri) != EVENTS) throw new IllegalArgumentException("Unknown diagnostics URI");
        if (getContext() == null || !DiagnosticsStore.consent(getContext())) {
            // Without consent nothing is written.
            return null;
        }
        // A caller that has no listed package gets an unmatched value back and fails the
        // allow-list check below.
        String caller = callingPackage();
        if (!ALLOWED_PACKAGES.contains(caller)) {
            throw new SecurityException("Package is not a diagnostics participant");
        }
        // Missing values become an empty set, so each field reaches DiagnosticsStore.add as null.
        long id = store.add(caller, values == null ? new ContentValues() : values);
        return Uri.withAppendedPath(EVENTS_URI, Long.toString(id));
    }

    private String callingPackage() {
        if (getContext() == null) return "";
        PackageManager pm = getContext().getPackageManager();
        // A uid can hold several packages; the loop returns the first listed one that is in the
        // allow-list.
        String[] packages = pm.getPackagesForUid(Binder.getCallingUid());
        if (packages == null) return "";
        for (String packageName : packages) {
            if (ALLOWED_PACKAGES.contains(packageName)) return packageName;
        }
        return "";
    }

    @Nullable @Override public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        throw new SecurityException("Diagnostics are readable only through the local consent UI");
    }

    @Override public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new SecurityException("Diagnostics events are append-only");
    }

    @Override public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new SecurityException("Diagnostics are deleted only through the local consent UI");
    }

    /**
     * The same single-item type is returned for every URI, including ones that insert would
     * reject.
     */
    @Override public String getType(@NonNull Uri uri) { return "vnd.android.cursor.item/vnd.itsz.diagnostic"; }
}
