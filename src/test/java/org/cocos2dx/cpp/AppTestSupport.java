package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;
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

    /** Waits until every handler thread has run all that was posted to it, and returns the calls of call. */
    public static List<String[]> awaitNativeCalls(String call) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.isAlive()) {
                Looper looper = ((HandlerThread) thread).getLooper();
                if (looper != null && looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
        }
        return nativeCalls(call);
    }
}
