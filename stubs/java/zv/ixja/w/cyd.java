/*
 * Stand-in for the third-party library that the application hands its context to in
 * attachBaseContext. That library can't be had here: this only reports the call to the log.
 */
package zv.ixja.w;

import android.content.Context;
import android.util.Log;

public class cyd {
    public static void oek(Context context) {
        Log.i("cyd", "oek " + context.getPackageName());
    }
}
