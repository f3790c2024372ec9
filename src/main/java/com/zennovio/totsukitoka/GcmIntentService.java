/*
 * Handles GCM deliveries on an IntentService worker thread. Only ordinary messages with extras do
 * anything: their locKey, notificationFlag and exData go to native code, and locKey alone picks a
 * string resource that is shown as a notification opening AppActivity. Send-error and deleted
 * types are accepted and dropped. The wakeful start is completed in finally for every intent.
 */
package com.zennovio.totsukitoka;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.cocos2dx.cpp.AppActivity;

/**
 * GCM 通知を受信するクラス、および通知を行う
 */
public class GcmIntentService extends IntentService {

    /**
     * Every notification is posted with this one id, so a newer message replaces the one still
     * shown instead of adding another.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;

    private static final String TAG = "GcmIntentService";

    public GcmIntentService() {
        super(GcmIntentService.class.getName());
    }

    /**
     * Creates an IntentService. Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public GcmIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

            // ここでGCMからのメッセージなのか判断する
            String messageType = gcm.getMessageType(intent);

            // Intents with no extras skip all handling but still reach the finally block.
            if (!extras.isEmpty()) {
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    // 送信エラー
                }
                else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    // 削除通知
                }
                else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    // A missing field arrives as an empty string.
                    final String locKey = extras.getString("locKey", "");
                    // notificationFlag is 0 when it is missing or not a decimal integer string.
                    int notificationFlag = 0;
                    try {
                        notificationFlag = Integer.parseInt(extras.getString("notificationFlag"));
                    } catch (NumberFormatException e) {
                    }
                    final String exData = extras.getString("exData", "");

                    try {
                        // A link failure is swallowed so that the notification below is still
                        // posted when the native library is not loaded in this process.
                        callReceiveNotification (locKey, notificationFlag, exData);
                    } catch (UnsatisfiedLinkError e) {
                    }

                    sendNotification (locKey);
                }
            }
        } finally {
            // スリープ解除のモノを完了する
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    void sendNotification (String locKey) {
        // A null or empty locKey posts nothing, for example a message that carries no locKey
        // extra.
        if (locKey != null && locKey.length() > 0) {
            mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            Intent i = new Intent(this, AppActivity.class);
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK is needed to start an activity from a service context; together with the
            // launcher action and category and CLEAR_TOP, tapping brings the app forward the way
            // the launcher would.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // contents on each message.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

            // locKey must name a string resource in this package. Its text becomes both the title
            // line body and the expanded text. Nothing is posted for a locKey that names none.
            int resid = getResources().getIdentifier(locKey, "string", getPackageName());
            if (resid == 0) {
                return;
            }
            Resources res = getResources();
            String autoMessage = res.getString(resid);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(res.getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(autoMessage))
                        .setContentText(autoMessage);

            Notification notification = builder.build();
            // No delay, then 200 ms of vibration.
            notification.vibrate = new long[]{0, 200};
            // This assignment replaces any flags the builder set, and auto-cancel removes the
            // notification once it is tapped.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    public static native void callReceiveNotification (String locKey, int notificationFlag, String exData);
}
