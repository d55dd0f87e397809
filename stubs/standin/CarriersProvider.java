// Stand-in for Android's APN table (content://telephony/carriers), which Robolectric lacks: not
// the telephony provider, a small provider over an in-memory SQLite table with the columns,
// selections and preferred APN (carriers/preferapn) that ApnManager uses. A test registers it
// under the authority "telephony".
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CarriersProvider extends ContentProvider {

    private SQLiteDatabase db;
    private long preferredId = -1;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, numeric TEXT,"
                + " mcc TEXT, mnc TEXT, apn TEXT, proxy TEXT, port TEXT, type TEXT, current TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("preferapn".equals(uri.getLastPathSegment())) {
            return db.query("carriers", projection, "_id = ?", new String[] {String.valueOf(preferredId)}, null, null, null);
        }
        if (!"carriers".equals(uri.getLastPathSegment())) {
            return db.query("carriers", projection, "_id = ?", new String[] {uri.getLastPathSegment()}, null, null, null);
        }
        return db.query("carriers", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("carriers", null, values)));
    }

    /** Only the preferred APN is updated, by its apn_id. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update, whatever its URI or selection, only sets the preferred APN from apn_id.
        // Android's provider instead writes the values into the matching carriers rows.
        long id = values.getAsLong("apn_id");
        Cursor row = db.query("carriers", null, "_id = ?", new String[] {String.valueOf(id)}, null, null, null);
        int count = row.getCount();
        row.close();
        if (count > 0) {
            preferredId = id;
        }
        return count;
    }

    /** ApnManager deletes no APN. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Android's provider deletes the matching rows; here any delete throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
