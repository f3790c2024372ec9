/*
 * Forwards every extra of the received broadcast, unchanged, to LocalNotificationInetService,
 * which does the showing; this receiver does no other work.
 */
package com.zennovio.totsukitoka;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ローカルのノーティフィケーションを受け取るためのクラス
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// サービスで表示
		Intent i = new Intent(context, LocalNotificationInetService.class);
		i.putExtras(intent.getExtras());
        context.startService(i);
	}
}
