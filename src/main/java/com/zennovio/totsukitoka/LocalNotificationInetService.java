/*
 * Shows a local notification by reusing GcmIntentService's notification code, driven only by the
 * locKey extra of the incoming intent.
 */
package com.zennovio.totsukitoka;

import android.content.Intent;

/**
 * ローカル通知をサービスから表示します。通知の中身は GCM の通知と同じです
 */
public class LocalNotificationInetService extends GcmIntentService {

    public LocalNotificationInetService() {
        super(LocalNotificationInetService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        sendNotification(intent.getStringExtra("locKey"));
    }
}
