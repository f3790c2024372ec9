/*
 * Stand-in for the ad SDK's helper that gkor hands on to. Ads are not rebuilt here: each call is
 * only reported to the log under the tag "ads".
 */
package wq.nf.d;

import android.content.Context;
import android.util.Log;

public class b {
    private static final String TAG = "ads";

    public static b a(Context context) {
        Log.i(TAG, "create " + context.getPackageName());
        return new b();
    }

    public void a(String cpKey) {
        Log.i(TAG, "setUp " + cpKey);
    }

    public void b() {
        Log.i(TAG, "b");
    }

    public void a(int numAds, int index) {
        Log.i(TAG, "a " + numAds + " " + index);
    }

    public void a(int index) {
        Log.i(TAG, "a " + index);
    }

    public void a() {
        Log.i(TAG, "a");
    }
}
