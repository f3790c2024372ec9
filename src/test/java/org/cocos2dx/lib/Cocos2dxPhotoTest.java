/*
 * Runs Cocos2dxPhotoReader and Cocos2dxPhotoWriter against a media store filled with three scanned
 * JPEGs in two albums. Trip holds one photo with EXIF orientation 6; Home holds two without EXIF,
 * with different file times. Each reader or writer call works on a background thread and reports
 * back as native call lines, read through AppTestSupport.awaitNativeCalls. Those lines accumulate,
 * so later assertions index past earlier calls.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.Environment;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.AppTestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import mediastore.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxPhotoTest {
    /**
     * Every successful reader result, whether album, thumbnail or loaded photo, is reported under
     * this one call name.
     */
    private static final String CALLBACK = "Cocos2dxPhotoReader.callback";
    private AppActivity activity;
    private File upright, older, newer;
    private int reader;

    /** A 400x300 JPEG, dated as the file's time, scanned into the media store as a device would. */
    private File photo(String album, String name, long time, String orientation) throws IOException {
        // Photos go under the public Pictures folder, and the album folder name becomes the album
        // name the reader reports.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), album);
        folder.mkdirs();
        File file = new File(folder, name);
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // EXIF is written after the JPEG so it edits the saved file; only photos given an
        // orientation also get the fixed EXIF date.
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.setAttribute(ExifInterface.TAG_DATETIME, "2020:05:06 07:08:09");
            exif.saveAttributes();
        }
        file.setLastModified(time);
        // The scan adds the file to the media store, which is where the reader finds it; a file
        // left unscanned would not be listed.
        MediaScannerConnection.scanFile(activity, new String[] {file.getPath()}, null, null);
        return file;
    }

    private String idOf(File file) {
        String uri = Cocos2dxPhotoWriter.getContentPath(file.getPath());
        // The media id is the last segment of the content URI that the writer resolves from the
        // file path.
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    @Before
    public void makeAlbums() throws IOException {
        // The activity is started first because photo uses it as the context for scanning.
        activity = AppTestSupport.start().get();
        // The media provider is registered before any photo is scanned, so the scans have a store
        // to land in.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        upright = photo("Trip", "turned.jpg", 1_500_000_000_000L, "6");
        older = photo("Home", "older.jpg", 1_600_000_000_000L, null);
        newer = photo("Home", "newer.jpg", 1_700_000_000_000L, null);
        // Reader handles are taken after the photos exist; every call below is made on this one
        // handle.
        reader = Cocos2dxPhotoReader.createReader();
    }

    @Test
    public void groupsAndThumbnailsComeNewestFirst() {
        Cocos2dxPhotoReader.groups(reader);
        List<String[]> albums = AppTestSupport.awaitNativeCalls(CALLBACK);
        // Fields 4 to 8 of an album line are the name, two size fields, the album id and the photo
        // count. Home comes first and Trip second.
        assertEquals(2, albums.size());
        assertArrayEquals(new String[] {"Home", "157", "157", "2"}, new String[] {albums.get(0)[4], albums.get(0)[5], albums.get(0)[6], albums.get(0)[8]});
        assertArrayEquals(new String[] {"Trip", "157", "157", "1"}, new String[] {albums.get(1)[4], albums.get(1)[5], albums.get(1)[6], albums.get(1)[8]});
        // The album id is the String hash of the folder's lowercased absolute path, which is also
        // the form a test can rebuild.
        assertEquals(String.valueOf(upright.getParentFile().getAbsolutePath().toLowerCase().hashCode()), albums.get(1)[7]);

        Cocos2dxPhotoReader.thumbnails(reader, albums.get(0)[7]);
        AppTestSupport.awaitNativeCalls(CALLBACK);
        Cocos2dxPhotoReader.thumbnails(reader, albums.get(1)[7]);
        // Two album lines came first, so the three thumbnail lines are indexes 2 to 4. Home's two
        // photos come newer first, then Trip's one.
        List<String[]> photos = AppTestSupport.awaitNativeCalls(CALLBACK).subList(2, 5);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Photos without EXIF expect today's date, not their file times, while the turned photo
        // shows its EXIF date.
        assertArrayEquals(new String[] {"newer", idOf(newer), today}, new String[] {photos.get(0)[4], photos.get(0)[7], photos.get(0)[8]});
        assertArrayEquals(new String[] {"older", idOf(older), today}, new String[] {photos.get(1)[4], photos.get(1)[7], photos.get(1)[8]});
        assertArrayEquals(new String[] {"turned", "2020-05-06"}, new String[] {photos.get(2)[4], photos.get(2)[8]});

        Cocos2dxPhotoReader.thumbnails(reader, albums.get(0)[7]);
        // Asking for Home's thumbnails again adds no line; the total stays at 2 albums plus 3
        // photos.
        assertEquals(5, AppTestSupport.awaitNativeCalls(CALLBACK).size());
    }

    @Test
    public void aPhotoWhoseFileIsGoneAndAnEmptyAlbumSendNothing() {
        // The Trip id is computed before the file is deleted, since it depends only on the folder
        // path.
        String trip = String.valueOf(upright.getParentFile().getAbsolutePath().toLowerCase().hashCode());
        assertTrue(upright.delete());
        Cocos2dxPhotoReader.groups(reader);
        Cocos2dxPhotoReader.thumbnails(reader, trip);
        Cocos2dxPhotoReader.thumbnails(reader, "0");
        List<String[]> calls = AppTestSupport.awaitNativeCalls(CALLBACK);
        // With its only file gone, Trip is left out of the albums, and neither its id nor the
        // unknown id "0" yields a thumbnail. Only Home remains.
        assertEquals(1, calls.size());
        assertEquals("Home", calls.get(0)[4]);
    }

    @Test
    public void loadTurnsThePhotoUpright() {
        Cocos2dxPhotoReader.load(reader, "not a number");
        // A non-numeric id produces no result line and one errorCallback line instead.
        assertTrue(AppTestSupport.awaitNativeCalls(CALLBACK).isEmpty());
        assertEquals(1, AppTestSupport.nativeCalls("Cocos2dxPhotoReader.errorCallback").size());

        Cocos2dxPhotoReader.load(reader, idOf(upright));
        String[] loaded = AppTestSupport.awaitNativeCalls(CALLBACK).get(0);
        assertEquals("turned", loaded[4]);
        // The 400x300 source with orientation 6 is turned a quarter turn, so field 6 must exceed
        // field 5.
        assertTrue(Float.parseFloat(loaded[6]) > Float.parseFloat(loaded[5]));
        assertEquals(loaded[2], loaded[3]);
    }

    @Test
    public void trimmingCropsTheRectOfTheZoomedView() {
        // preTrimming decodes at half size here (200x150): a 100x75 view at zoom 2 maps 1:1 onto it
        Cocos2dxPhotoReader.preTrimming(reader, idOf(newer), 100, 75, 2, 10, 20, 50, 40);
        // Fields 4 and 5 of a trimCallback line are the crop width and height.
        String[] crop = AppTestSupport.awaitNativeCalls("Cocos2dxPhotoReader.trimCallback").get(0);
        assertArrayEquals(new String[] {"50", "40"}, new String[] {crop[4], crop[5]});

        // trimming decodes at full size, scaled by 0.7 on a small heap: either way the view maps 1:2
        float scale = Cocos2dxPhotoReader.getHeapSize() < 128 ? 0.7f : 1f;
        Cocos2dxPhotoReader.trimming(reader, idOf(newer), 200 * scale, 150 * scale, 1, 10, 20, 50, 40);
        crop = AppTestSupport.awaitNativeCalls("Cocos2dxPhotoReader.trimCallback").get(1);
        assertArrayEquals(new String[] {"100", "80"}, new String[] {crop[4], crop[5]});

        // A rect at 500, 500 lies outside the decoded image at either scale. Both calls report
        // through trimErrorCallback, so exactly two error lines appear.
        Cocos2dxPhotoReader.preTrimming(reader, idOf(newer), 100, 75, 2, 500, 500, 50, 40);
        Cocos2dxPhotoReader.trimming(reader, idOf(newer), 200 * scale, 150 * scale, 1, 500, 500, 50, 40);
        assertEquals(2, AppTestSupport.awaitNativeCalls("Cocos2dxPhotoReader.trimErrorCallback").size());
    }

    @Test
    public void savedCopyIsScannedAndDeletedAgain() throws IOException {
        int writer = Cocos2dxPhotoWriter.createWriter();
        // A path with no file behind it produces neither a callback nor an errorCallback.
        Cocos2dxPhotoWriter.save(writer, new File(older.getParentFile(), "gone.jpg").getPath(), 400, 300);
        assertTrue(AppTestSupport.awaitNativeCalls("Cocos2dxPhotoWriter.callback").isEmpty());
        assertTrue(AppTestSupport.nativeCalls("Cocos2dxPhotoWriter.errorCallback").isEmpty());

        File notes = new File(older.getParentFile(), "notes.txt");
        Files.write(notes.toPath(), "not an image".getBytes());
        // A file that exists but is not an image produces exactly one errorCallback line.
        Cocos2dxPhotoWriter.save(writer, notes.getPath(), 400, 300);
        assertTrue(AppTestSupport.awaitNativeCalls("Cocos2dxPhotoWriter.callback").isEmpty());
        assertEquals(1, AppTestSupport.nativeCalls("Cocos2dxPhotoWriter.errorCallback").size());

        Cocos2dxPhotoWriter.save(writer, older.getPath(), 400, 300);
        // Field 2 is the saved copy's file path and field 3 is its media content URI.
        String[] saved = AppTestSupport.awaitNativeCalls("Cocos2dxPhotoWriter.callback").get(0);
        File copy = new File(saved[2]);
        // The copy is written into the writer's own store folder, not next to the source.
        assertEquals(new File(Cocos2dxPhotoWriter.getAppStoreDir()), copy.getParentFile());
        assertTrue(copy.getName().endsWith(".jpg") && copy.length() > 0);
        assertEquals(Cocos2dxPhotoWriter.getContentPath(copy.getPath()), saved[3]);
        assertTrue(saved[3].startsWith("content://media/external/images/media/"));

        Cocos2dxPhotoWriter.del(writer, saved[3]);
        AppTestSupport.awaitNativeCalls("Cocos2dxPhotoWriter.callback");
        assertFalse(copy.exists());
        // After deletion the file is gone and the media store no longer maps its path, so
        // getContentPath gives an empty string.
        assertEquals("", Cocos2dxPhotoWriter.getContentPath(copy.getPath()));

        Cocos2dxPhotoWriter.del(writer, saved[3]);
        // Deleting the same URI again must not crash its thread; awaitNativeCalls would rethrow
        // any exception caught by the handler.
        AppTestSupport.awaitNativeCalls("Cocos2dxPhotoWriter.callback");
    }
}
