/*
 * Shared test set-up: start builds AppActivity and records any uncaught exception. nativeCalls
 * reads native calls from INFO lines under the cocos2dcpp tag, each split into tab-separated
 * fields. awaitNativeCalls first joins the photo helpers' background threads and fails on any
 * recorded crash, so tests can check calls from asynchronous work.
 */
package org.cocos2dx.cpp;

import android.util.Log;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as the launcher does and reads what the native stand-in reports. */
public final class AppTestSupport {
    /**
     * Filled by the default handler installed in start and cleared at each start, so it only holds
     * crashes since the last start.
     */
    private static final List<Throwable> crashes = new ArrayList<>();

    private AppTestSupport() {
    }

    public static ActivityController<AppActivity> start() {
        crashes.clear();
        // Without this handler, an exception on a background thread would leave no trace in the
        // test; awaitNativeCalls rethrows the first one.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    /** The native calls reported so far whose line starts with call, each split at its tabs. */
    public static List<String[]> nativeCalls(String call) {
        List<String[]> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cocos2dcpp")) {
            // The limit of -1 keeps trailing empty fields. A call whose last argument is empty,
            // such as a missing exData, still yields a final "" field.
            String[] parts = item.msg.split("\t", -1);
            if (parts[0].equals(call) && item.type == Log.INFO) {
                calls.add(parts);
            }
        }
        return calls;
    }

    /** Waits until the photo reader's and writer's threads have ended, fails if one crashed, and returns the calls of call. */
    public static List<String[]> awaitNativeCalls(String call) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Each matching thread is joined for at most ten seconds. A thread still running after
            // that is not reported, and its calls may be missing from the result.
            if (thread.getName().matches("(group|thumbnail|load|trimming|save|delete)Thread")) {
                try {
                    thread.join(10_000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        if (!crashes.isEmpty()) {
            throw new AssertionError("a background thread crashed", crashes.get(0));
        }
        return nativeCalls(call);
    }
}
