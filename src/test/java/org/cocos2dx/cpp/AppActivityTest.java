/*
 * Starts AppActivity as the launcher would and checks three things: that it stays open, that
 * Cocos2dxHelper holds it, and that the text view helper adds views to the activity's frame
 * layout. It also checks that calls from that helper are recorded as native call log lines.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.zennovio.totsukitoka.TotsukitokaApplication;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxTextView;
import org.cocos2dx.lib.Cocos2dxTextViewHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startsWithHelpersOnItsFrameLayoutAndTheNativeLibrary() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TotsukitokaApplication);
        // The single cyd line is already logged before any activity is built, so it comes from
        // application start-up.
        assertEquals(1, ShadowLog.getLogsForTag("cyd").size());

        ActivityController<AppActivity> controller = AppTestSupport.start();
        AppActivity activity = controller.get();
        assertFalse(activity.isFinishing());
        assertEquals(activity, Cocos2dxHelper.getActivity());
        FrameLayout layout = (FrameLayout) activity.findViewById(android.R.id.content);
        // The first child of the content view is the frame layout that AppActivity gave its
        // helpers.
        FrameLayout frame = (FrameLayout) layout.getChildAt(0);

        // the text view helper was created on that frame layout, and its native calls reach the log
        int tag = Cocos2dxTextViewHelper.createTextView();
        assertTrue(frame.getChildAt(0) instanceof Cocos2dxTextView);
        Cocos2dxTextViewHelper.setText(tag, "abc".getBytes());
        // Field 2 of a didChange line is the text length: three characters of "abc" give "3".
        assertEquals("3", AppTestSupport.nativeCalls("Cocos2dxTextViewHelper.didChange").get(0)[2]);
    }
}
