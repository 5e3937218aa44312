/*
 * Dispatches each broadcast by its action string: it stops or restarts the tracker, bus arrival,
 * car tracking or favourite stop service, removes one entry or a whole store behind those
 * notifications, and cancels the matching notifications. An action that matches no branch is
 * ignored.
 */
package com.calretro.busquerysystem.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calretro.busquerysystem.recentinfo.BusArrivalTimeStop;
import com.calretro.busquerysystem.recentinfo.CarTracking;

/**
 * Receives the services' notification buttons and their 30 s restart alarms. The action names are
 * the services' statics, package-qualified by their setActionName().
 */
public class NotificationActionReceiver2 extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Without this return, the equals calls below would throw on a null action.
		if (action == null)
			return;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (action.equals(BusTrackerService.ACTION_STOPSERVICE)) {
			context.stopService(new Intent(context, BusTrackerService.class));

		} else if (action.equals(BusArrivalNotification.ACTION_CALCELSTOP)) {
			// One stop: drop it from the store and its notification; the service then rereads the
			// store and stops itself when nothing is left.
			BusArrivalTimeStop.remove(intent.getStringExtra("StopID") + ":" + intent.getStringExtra("RouteID"));
			// The notification id comes as an extra; if it is missing, id 0 is cancelled.
			nm.cancel(intent.getIntExtra(BusArrivalNotification.CANCELSTOP, 0));
			BusArrivalNotification.startService(context);

		} else if (action.equals(BusArrivalNotification.ACTION_CANCELALL)) {
			// Stored values are "minutes:index".
			for (String value : BusArrivalTimeStop.readBusArrivalStop().values()) {
				try {
					// Id is startNotificationID plus the index after the colon: "5:2" cancels
					// startNotificationID + 2. A value with no colon or a non-numeric index is
					// skipped by the catch.
					nm.cancel(BusArrivalNotification.startNotificationID + Integer.parseInt(value.split(":")[1]));
				} catch (Exception ex) {}
			}
			// Deleted only after the loop, which reads the stored values.
			BusArrivalTimeStop.deleteSettingFile();
			context.stopService(new Intent(context, BusArrivalNotification.class));

		} else if (action.equals(BusArrivalNotification.ACTION_SOUND)) {
			// Flips the shared sound flag, then rebuilds the head notification after the flip and
			// posts it under the ongoing id; a null result posts nothing.
			BusArrivalNotification.bSoundEffect = !BusArrivalNotification.bSoundEffect;
			Notification notification = BusArrivalNotification.prepareNotificationHead(context, nm);
			if (notification != null)
				nm.notify(BusArrivalNotification.ONGOING_NOTIFICATION_ID, notification);

		} else if (action.equals(BusArrivalNotification.ACTION_STARTBUSARRIVALSERVICE)) {
			BusArrivalNotification.startService(context);

		} else if (action.equals(CarTrackingNotification.ACTION_CANCELCARTRACKING)) {
			// "RouteID" holds the full store key.
			CarTracking.remove(intent.getStringExtra("RouteID"));
			// As above, a missing id extra cancels id 0.
			nm.cancel(intent.getIntExtra(CarTrackingNotification.CANCELCARTRACKING, 0));
			CarTrackingNotification.startService(context);

		} else if (action.equals(CarTrackingNotification.ACTION_CANCELALLCARTRACKING)) {
			// Stored values are the index alone.
			for (String value : CarTracking.readBusArrivalStop().values()) {
				try {
					// A value of "3" cancels startNotificationID + 3; non-numeric values are
					// skipped.
					nm.cancel(CarTrackingNotification.startNotificationID + Integer.parseInt(value));
				} catch (Exception ex) {}
			}
			// Deleted after the loop, which reads the stored values.
			CarTracking.deleteSettingFile();
			context.stopService(new Intent(context, CarTrackingNotification.class));

		} else if (action.equals(CarTrackingNotification.ACTION_STARTCARTRACKINGSERVICE)) {
			CarTrackingNotification.startService(context);

		} else if (action.equals(FavoriteStopService.ACTION_CANCELFAVORITESTOP)) {
			context.stopService(new Intent(context, FavoriteStopService.class));

		} else if (action.equals(FavoriteStopService.ACTION_STARTFAVORITESTOPSERVICE)) {
			FavoriteStopService.startService(context);
		}
	}
}
