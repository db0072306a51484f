/*
 * On each repeat of the alarm, posts a notification for every scheduled entry whose due time
 * passed since the previous repeat; tapping it opens the app's launch activity.
 */
package com.syreza.glowinvader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired every "period" ms by the alarm that Plugin.scheduleLocalNotiFinish sets. Entry i falls due
 * "time_i" ms after "start"; each entry that fell due within the last period is posted with id i.
 */
public class LocalPushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		long period = intent.getLongExtra("period", 0);
		long start = intent.getLongExtra("start", 0);
		// A missing extra reads as 0, so a count of 0 posts nothing and a period of 0 leaves the
		// window empty.
		long count = intent.getLongExtra("count", 0);
		long now = System.currentTimeMillis();
		NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		for (int i=0; i<count; i++) {
			long due = start + intent.getLongExtra("time_" + i, 0);
			// The window is (now - period, now], so each entry posts on exactly one repeat. For
			// example, with period 60000 and start 90000 ms ago, offsets 0, 60000 and 120000 fall
			// due 90 s ago, 30 s ago and 30 s ahead, so only entry 1 posts.
			if (now - period < due && due <= now) {
				Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				Notification noti = new Notification.Builder(context)
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(intent.getStringExtra("msg_" + i))
					.setSmallIcon(R.drawable.icon)
					.setContentIntent(PendingIntent.getActivity(context, i, launch, PendingIntent.FLAG_UPDATE_CURRENT))
					.setAutoCancel(true)
					.build();
				// Both the notification id and the PendingIntent request code are i, so a later
				// post for the same index replaces only its own notification.
				mgr.notify(i, noti);
			}
		}
	}
}
