/*
 * Checks that the application built by Robolectric is TotsukitokaApplication and that getTracker
 * creates its Tracker once and returns it after that.
 */
package com.zennovio.totsukitoka;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TotsukitokaApplicationTest {

    @Test
    public void getTrackerBuildsOneTrackerAndKeepsIt() {
        TotsukitokaApplication app = (TotsukitokaApplication) RuntimeEnvironment.getApplication();
        Tracker tracker = app.getTracker();
        assertNotNull(tracker);
        // assertSame compares identity, so a second call that built a new Tracker would fail.
        assertSame(tracker, app.getTracker());
    }
}
