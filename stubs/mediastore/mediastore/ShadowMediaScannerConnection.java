/*
 * Stand-in for the phone's media scanner, which Robolectric does not have (its own shadow never
 * calls the listener). A scanned file that exists becomes a row of the media store stand-in, its
 * folder the album; a path whose file is gone loses its row. Registered in robolectric.properties.
 */
package mediastore;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        ContentResolver resolver = context.getContentResolver();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Each path is handled synchronously, so the callback fires before scanFile returns, where
        // the device's scanner reports later from another thread.
        for (int i = 0; i < paths.length; i++) {
            File file = new File(paths[i]);
            Uri uri = null;
            try (Cursor cursor = resolver.query(images, new String[] {"_id"}, "_data = ?", new String[] {paths[i]}, null)) {
                if (cursor.moveToFirst()) {
                    uri = ContentUris.withAppendedId(images, cursor.getLong(0));
                }
            }
            if (!file.exists()) {
                if (uri != null) {
                    resolver.delete(uri, null, null);
                    uri = null;
                }
            } else {
                File folder = file.getParentFile();
                String name = file.getName();
                ContentValues values = new ContentValues();
                values.put("_data", paths[i]);
                values.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
                values.put("date_added", System.currentTimeMillis() / 1000);
                // Taken from the file's modified time, where the device's scanner prefers the
                // photo's own metadata.
                values.put("datetaken", file.lastModified());
                values.put("bucket_id", folder.getAbsolutePath().toLowerCase().hashCode());
                values.put("bucket_display_name", folder.getName());
                // Every file is stored as an image, and its mime type falls back to image/jpeg
                // whatever its extension.
                values.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                values.put("mime_type", mimeTypes != null && i < mimeTypes.length ? mimeTypes[i] : "image/jpeg");
                if (uri != null) {
                    resolver.update(uri, values, null, null);
                } else {
                    uri = resolver.insert(images, values);
                }
            }
            if (callback != null) {
                callback.onScanCompleted(paths[i], uri);
            }
        }
    }
}
