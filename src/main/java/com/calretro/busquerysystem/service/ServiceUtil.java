package com.calretro.busquerysystem.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystem.ArrivalTimeActivity;
import com.calretro.busquerysystem.MainActivity;
import com.calretro.busquerysystem.MainNearStopActivity;
import com.calretro.busquerysystem.RouteInputActivity;
import com.calretro.busquerysystem.RouteStopActivity;
import com.calretro.busquerysystem.ShowDetailInfo;
import com.calretro.busquerysystem.gps.GPSTracker;
import com.calretro.busquerysystem.recentinfo.RecentLanguage;
import com.calretro.busquerysystem.traininfo.TrainActivity;

import java.util.ArrayList;

/**
 * Notifications, action receivers and the shortcut intents shared by the background services.
 */
public class ServiceUtil {

	public static final String CHANNEL_ID = "busqueryservice";

	/**
	 * A bare notification (icon, ticker, time) on the services' channel; callers add the content
	 * view, flags and intents. The channel is made here, so it exists before any notify or cancel.
	 */
	public static Notification getNotification(Context context, NotificationManager notificationManager, CharSequence tickerText, int notifyId, int icon, long when) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		return builder.setSmallIcon(icon).setTicker(tickerText).setWhen(when).build();
	}

	/**
	 * One receiver per action. The broadcasts come only from this app's own PendingIntents.
	 */
	public static NotificationActionReceiver2[] registerReceiver(Context context, String[] actions) {
		NotificationActionReceiver2[] receivers = new NotificationActionReceiver2[actions.length];
		for (int i = 0; i < actions.length; i++) {
			receivers[i] = new NotificationActionReceiver2();
			IntentFilter filter = new IntentFilter(actions[i]);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				context.registerReceiver(receivers[i], filter, Context.RECEIVER_NOT_EXPORTED);
			else
				context.registerReceiver(receivers[i], filter);
		}
		return receivers;
	}

	public static void unRegisterReceiver(Context context, NotificationActionReceiver2[] receivers) {
		if (receivers == null)
			return;
		for (NotificationActionReceiver2 receiver : receivers) {
			if (receiver != null)
				context.unregisterReceiver(receiver);
		}
	}

	/**
	 * TRA or THSR timetable, as the main screen opens it.
	 */
	public static Intent getTrainSeviceIntent(Context context, String language, String trailType) {
		return screenIntent(context, TrainActivity.class, language).putExtra(MainActivity.TRAILTYPE, trailType);
	}

	/**
	 * The nearest-bus query runs on the main screen (its first button), so this opens it.
	 */
	public static Intent getArrivalBusIntent(Context context, String language) {
		return screenIntent(context, MainActivity.class, language);
	}

	/**
	 * The stop map at the device's location and its address, as the main menu's map mode opens it; the
	 * location is the one known when the notification is built.
	 */
	public static Intent getNearStopIntent(Context context, String language) {
		GPSTracker gps = new GPSTracker(context, null);
		gps.stopUsingGPS();
		double lat = gps.getLatitude(), lng = gps.getLongitude();
		return screenIntent(context, MainNearStopActivity.class, language).putExtra(MainActivity.LAGITUDE, lat)
				.putExtra(MainActivity.LOGITUDE, lng).putExtra(MainActivity.ADDRESS, ShowDetailInfo.getAddress(context, language, lat, lng));
	}

	public static Intent getRouteInputIntent(Context context, String language) {
		return screenIntent(context, RouteInputActivity.class, language);
	}

	/** A screen in the given language, started from a service or notification (a new task). */
	private static Intent screenIntent(Context context, Class<?> screen, String language) {
		Intent intent = new Intent(context, screen);
		intent.putExtra(MainActivity.LANGUAGE, language);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * The favourite stops screen, as MainActivity.showFavoriteStop opens it.
	 */
	public static Intent getFavoriteStopIntent(Context context, String language) {
		Intent intent = new Intent(context, ArrivalTimeActivity.class);
		intent.putExtra("StopInfoList", new ArrayList<StopInfo>());
		intent.putExtra("Query", "FAVORITESTOPONLY");
		intent.putExtra("Language", language);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * The route's stop list with the stop selected; busLocation and stopLocationId become the
	 * "BusLocation" and "LocationIcon" extras that RouteStopActivity.onNewIntent reads. Null when
	 * goBack is not a number.
	 */
	public static Intent getRouteStopIntent(Context context, String routeId, String goBack, String stopId, String stopLocationId, String busLocation) {
		try {
			Intent intent = new Intent(context, RouteStopActivity.class);
			intent.putExtra("RouteID", routeId);
			intent.putExtra("GoBack", Integer.parseInt(goBack));
			intent.putExtra("StopID", stopId);
			intent.putExtra("BusLocation", busLocation);
			intent.putExtra("LocationIcon", stopLocationId);
			intent.putExtra("Language", RecentLanguage.readRecentLanguage());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			return intent;
		} catch (Exception ex) {
			return null;
		}
	}
}
