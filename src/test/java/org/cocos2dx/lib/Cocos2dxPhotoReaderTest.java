/*
 * Checks three static parts of Cocos2dxPhotoReader: EXIF orientation to rotation angle, the
 * displayed photo date, and the bitmap sample size chosen against a display size.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;

import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxPhotoReaderTest {

    @Test
    public void exifOrientationsTurnClockwiseAndOthersStay() {
        assertEquals(90, Cocos2dxPhotoReader.getRotate("6"));
        // The value is still found inside a longer string, so "Orientation: 3" gives 180.
        assertEquals(180, Cocos2dxPhotoReader.getRotate("Orientation: 3"));
        assertEquals(270, Cocos2dxPhotoReader.getRotate("8"));
        // Orientations other than 6, 3 and 8 give no rotation, including the mirrored value 2, and
        // null gives 0.
        assertEquals(0, Cocos2dxPhotoReader.getRotate("2"));
        assertEquals(0, Cocos2dxPhotoReader.getRotate(null));
    }

    @Test
    public void photoDatePrefersExifThenDateAddedInSeconds() {
        assertEquals("2020-05-06", Cocos2dxPhotoReader.getPhotoDate("2020:05:06 07:08:09", "0"));
        long seconds = 1_700_000_000L;
        // With no EXIF date, the second argument is taken as seconds and multiplied by 1000 before
        // being formatted in the local time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000)), Cocos2dxPhotoReader.getPhotoDate(null, "" + seconds));
        // A date-added value that is not a number comes back unchanged.
        assertEquals("soon", Cocos2dxPhotoReader.getPhotoDate(null, "soon"));
        // An EXIF date not in colon form gives an empty string, not the date-added fallback.
        assertEquals("", Cocos2dxPhotoReader.getPhotoDate("2020-05-06", "0"));
    }

    @Test
    public void sampleSizeFollowsTheShortSideAgainstTheDisplay() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // A 4000x3000 photo against 1080x1920 expects 2. Turned to 3000x4000 it expects 3, so the
        // result depends on orientation and not only on pixel count.
        assertEquals(2, Cocos2dxPhotoReader.calculateInSampleSize(options, 1080, 1920));
        options.outWidth = 3000;
        options.outHeight = 4000;
        assertEquals(3, Cocos2dxPhotoReader.calculateInSampleSize(options, 1080, 1920));
        options.outWidth = 1000;
        // A photo 1000 wide against a 1080-wide display is not reduced, giving 1.
        assertEquals(1, Cocos2dxPhotoReader.calculateInSampleSize(options, 1080, 4000));
    }
}
