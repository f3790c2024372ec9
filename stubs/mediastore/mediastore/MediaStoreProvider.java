/*
 * Stand-in for the phone's media store (the device's "media" content provider), which Robolectric
 * does not have. One SQLite table of files; queries on external images and files, insert, delete,
 * and the image file of images/media/ID. Tests register it under the authority "media".
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    private static final int IMAGES = 1;
    private static final int IMAGE_ID = 2;
    private static final int FILES = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "external/images/media", IMAGES);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/images/media/#", IMAGE_ID);
        // Only external-volume paths match, so any other uri, the internal volume included, throws
        // IllegalArgumentException from where.
        MATCHER.addURI(MediaStore.AUTHORITY, "external/file", FILES);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The table is in memory, so its rows go with the provider; the device keeps them on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                + " date_added INTEGER, datetaken INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
                + " media_type INTEGER, mime_type TEXT)");
        return true;
    }

    /** The selection of the rows that uri names, with its arguments, for the query, update and delete. */
    private static String where(Uri uri, String selection) {
        switch (MATCHER.match(uri)) {
            case IMAGES:
                return DatabaseUtils.concatenateWhere("media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, selection);
            case IMAGE_ID:
                return DatabaseUtils.concatenateWhere("_id = ?", selection);
            case FILES:
                return selection;
            default:
                throw new IllegalArgumentException("unknown uri " + uri);
        }
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (MATCHER.match(uri) == IMAGE_ID) {
            String[] id = {uri.getLastPathSegment()};
            return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
        }
        return selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Not strict: the selection is put in brackets as it is, as the device's provider does.
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        return builder.query(db, projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The uri is not read: the row goes in as given, media_type included, and an images uri
        // always comes back.
        long id = db.insertOrThrow("files", null, values);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // List uris give null here; the device's provider returns their dir type.
        if (MATCHER.match(uri) != IMAGE_ID) {
            return null;
        }
        return DatabaseUtils.stringForQuery(db, "SELECT mime_type FROM files WHERE _id = ?", new String[] {uri.getLastPathSegment()});
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[] {"_data"}, null, null, null)) {
            if (MATCHER.match(uri) != IMAGE_ID || !cursor.moveToFirst()) {
                throw new FileNotFoundException("no image at " + uri);
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
