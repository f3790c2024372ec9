/*
 * Receives GCM broadcasts and hands each one, extras intact, to GcmIntentService under a wake
 * lock, then marks the ordered broadcast as handled.
 */
package com.zennovio.totsukitoka;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * GCM のメッセージを受け取り、スリープさせずに GcmIntentService へ渡します
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The wake lock taken here is released by GcmIntentService through completeWakefulIntent.
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		// The received intent itself is retargeted, so the service sees the original extras.
		startWakefulService(context, intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
	}
}
