/*
 * Passes the action of each received broadcast on to AlarmInitService, so the native
 * local-notification setup runs on that service's worker thread instead of inside onReceive.
 */
package com.zennovio.totsukitoka;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 受信したアクションを初期化サービスへ渡します
 */
public class AlarmInitReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("Alarm", "################################ onReceive!!");

		// とりあえず非同期起動
		Intent i = new Intent(context, AlarmInitService.class);
		i.setAction(intent.getAction());
		context.startService(i);
	}
}
