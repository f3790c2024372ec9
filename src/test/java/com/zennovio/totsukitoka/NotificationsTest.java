/*
 * Robolectric tests that push GCM, local-notification and boot broadcasts through the app's
 * receivers and services and check the results. Each test sends a broadcast, lets the main looper
 * run so the receiver starts a service, then runs that service's onHandleIntent by hand.
 * Afterwards it checks the posted notifications, the latest wake lock and the native calls that
 * AppTestSupport records. startApp runs before every test and sets the application and
 * notification manager that the helpers and assertions read.
 */
package com.zennovio.totsukitoka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.AppTestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Application app;
    private NotificationManager notifications;

    @Before
    public void startApp() {
        AppTestSupport.start();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Sends the broadcast as the system would and returns the intent of the service that its receiver started. */
    private Intent deliver(Intent broadcast, Class<?> serviceClass) {
        // The permission argument is null, so any receiver registered for the intent gets it.
        app.sendOrderedBroadcast(broadcast, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Each call takes the next queued start, so repeated deliveries in one test each read
        // their own service intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), started.getComponent().getClassName());
        return started;
    }

    private void deliverGcm(Intent broadcast) {
        Intent started = deliver(broadcast, GcmIntentService.class);
        // The service is created and onHandleIntent is called directly on the test thread, so its
        // work has finished before the assertions run.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
    }

    private Intent gcmMessage(String messageType, String locKey) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // A null type leaves message_type unset, which is the case the first test takes as an
        // ordinary message.
        if (messageType != null) {
            intent.putExtra("message_type", messageType);
        }
        // The non-ASCII exData checks that the text reaches native unchanged.
        return intent.putExtra("locKey", locKey).putExtra("notificationFlag", "2").putExtra("exData", "データ");
    }

    @Test
    public void gcmMessageReachesNativeAndPostsANotificationThatOpensTheApp() {
        deliverGcm(gcmMessage(null, "app_name"));

        // Each recorded call is the method name followed by locKey, notificationFlag and exData,
        // in that order.
        assertArrayEquals(new String[] {"GcmIntentService.callReceiveNotification", "app_name", "2", "データ"},
                AppTestSupport.nativeCalls("GcmIntentService.callReceiveNotification").get(0));
        assertEquals(1, notifications.getActiveNotifications().length);
        Notification notification = notifications.getActiveNotifications()[0].getNotification();
        assertEquals(GcmIntentService.NOTIFICATION_ID, notifications.getActiveNotifications()[0].getId());
        String label = app.getString(R.string.app_name);
        ShadowNotification shadow = shadowOf(notification);
        assertEquals(label, shadow.getContentTitle());
        assertEquals(label, shadow.getContentText());
        assertEquals(label, shadow.getBigText());
        // Equality means auto-cancel is the only flag set.
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags);
        assertEquals(AppActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The wake lock taken for the message must be released once handling ends.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // A second message with type "gcm" still leaves one notification, because it is posted
        // under the same NOTIFICATION_ID and replaces the first.
        deliverGcm(gcmMessage("gcm", "app_name"));
        assertEquals(1, notifications.getActiveNotifications().length);
    }

    @Test
    public void errorsDeletionsAndEmptyKeysPostNothing() {
        deliverGcm(gcmMessage("send_error", "app_name"));
        deliverGcm(gcmMessage("deleted_messages", "app_name"));
        // The send_error and deleted_messages types never reach native.
        assertTrue(AppTestSupport.nativeCalls("GcmIntentService.callReceiveNotification").isEmpty());

        // An empty locKey still reaches native, giving one recorded call, but posts no
        // notification.
        deliverGcm(gcmMessage(null, ""));
        assertEquals(1, AppTestSupport.nativeCalls("GcmIntentService.callReceiveNotification").size());
        assertEquals(0, notifications.getActiveNotifications().length);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void messageWithMissingFieldsAndAnUnknownKeyReachesNativeAndPostsNothing() {
        deliverGcm(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("locKey", "no_such_string").putExtra("notificationFlag", "high"));

        // The missing exData arrives as "" and the non-numeric flag "high" as "0", and the unknown
        // string key posts nothing.
        assertArrayEquals(new String[] {"GcmIntentService.callReceiveNotification", "no_such_string", "0", ""},
                AppTestSupport.nativeCalls("GcmIntentService.callReceiveNotification").get(0));
        assertEquals(0, notifications.getActiveNotifications().length);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void localNotificationIsPostedFromItsExtras() {
        // The explicit intent goes to LocalNotificationReceiver, which must start
        // LocalNotificationInetService.
        Intent started = deliver(new Intent(app, LocalNotificationReceiver.class).putExtra("locKey", "app_name"), LocalNotificationInetService.class);
        Robolectric.buildService(LocalNotificationInetService.class, started).create().get().onHandleIntent(started);
        assertEquals(app.getString(R.string.app_name),
                shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentText());
    }

    @Test
    public void bootAsksNativeToSetLocalNotificationsUpAgain() {
        Intent started = deliver(new Intent(Intent.ACTION_BOOT_COMPLETED), AlarmInitService.class);
        Robolectric.buildService(AlarmInitService.class, started).create().get().onHandleIntent(started);
        // A boot broadcast results in exactly one native request.
        assertEquals(1, AppTestSupport.nativeCalls("AlarmInitService.requestInitLocalNotification").size());
    }
}
