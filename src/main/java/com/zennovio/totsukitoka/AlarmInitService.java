package com.zennovio.totsukitoka;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * ローカル通知の初期化をネイティブ側へ要求します
 */
public class AlarmInitService extends IntentService {
    static {
        // This runs when the class is first used, so the native method below is bound before any
        // intent is handled.
        System.loadLibrary("cocos2dcpp");
    }

    /**
     * Creates an IntentService. Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public AlarmInitService(String name) {
        super(name);
    }

    /**
     * The system creates the service through this no-argument constructor.
     */
    public AlarmInitService() {
        super(AlarmInitService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // If the native binding is missing, the error is only logged and not rethrown.
        try {
            Log.d("Alarm", "################################ onHandleIntent!!");
    
            requestInitLocalNotification();
        }
        catch (UnsatisfiedLinkError e) {
            Log.d("Alarm", "################################ UnsatisfiedLinkErrro!!");
        }
    }
    
    public static native void requestInitLocalNotification();
}
