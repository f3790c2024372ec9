package org.cocos2dx.cpp;

import static org.junit.Assert.fail;

import android.util.Log;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as the launcher does and reads what the native stand-in reports. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static ActivityController<AppActivity> start() {
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    /** The native calls reported so far whose line starts with call, each split at its tabs. */
    public static List<String[]> nativeCalls(String call) {
        List<String[]> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cocos2dcpp")) {
            String[] parts = item.msg.split("\t", -1);
            if (parts[0].equals(call) && item.type == Log.INFO) {
                calls.add(parts);
            }
        }
        return calls;
    }

    /** Waits, up to ten seconds, until the native stand-in has had count calls of call. */
    public static List<String[]> awaitNativeCalls(String call, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (nativeCalls(call).size() < count) {
            if (System.currentTimeMillis() > deadline) {
                fail("expected " + count + " of " + call + ", got " + nativeCalls(call).size());
            }
            Thread.sleep(20);
        }
        return nativeCalls(call);
    }
}
