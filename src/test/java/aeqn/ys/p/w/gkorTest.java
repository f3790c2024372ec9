/*
 * Runs the same four gkor calls before and after two gkor.sc calls and compares the INFO lines
 * logged under the ads tag. None may appear before the sc calls, and afterwards the list must
 * match exactly and in order.
 */
package aeqn.ys.p.w;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class gkorTest {

    private static List<String> adCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ads")) {
            // Only INFO lines count, so other log levels under the same tag cannot break the
            // comparison.
            if (item.type == Log.INFO) {
                calls.add(item.msg);
            }
        }
        return calls;
    }

    @Test
    public void handsCallsOnOnlyAfterTheFirstSetUp() {
        gkor.aw();
        gkor.tc(3, 1);
        gkor.lz(2);
        gkor.cb();
        assertEquals(0, adCalls().size());

        gkor.sc(RuntimeEnvironment.getApplication(), "key-1");
        gkor.sc(RuntimeEnvironment.getApplication(), "key-2");
        gkor.aw();
        gkor.tc(3, 1);
        gkor.lz(2);
        gkor.cb();
        // The list expects one create line and one setUp line carrying key-1, so the second sc
        // call with key-2 must log nothing. The remaining lines follow the call order.
        assertEquals(List.of("create com.zennovio.totsukitoka", "setUp key-1", "b", "a 3 1", "a 2", "a"), adCalls());
    }
}
