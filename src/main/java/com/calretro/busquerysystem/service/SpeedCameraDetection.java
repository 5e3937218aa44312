package com.calretro.busquerysystem.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystem.gps.GPSTracker;
import com.calretro.busquerysystemtch.R;

/**
 * Runs while speed camera detection is on (SpeedCameraDetectionAPI starts and stops it). Every
 * CHECKPERIOD ms it takes one location fix and, when the nearest camera of the list the enable
 * task loaded (NearbyAPI.speedCameraCache) is within WARNDISTANCE metres, warns once per camera by
 * notification and speech.
 */
public class SpeedCameraDetection extends Service implements ICallbackService {

	public static final int ONGOING_NOTIFICATION_ID = 99996;
	public static final long CHECKPERIOD = 10000;
	public static final double WARNDISTANCE = 500;
	/**
	 * Set by DBResource from the configured city; picks the speech language.
	 */
	public static String cityCode = "";
	static boolean bOnOff = false;

	Handler handler;
	GPSTracker gps = null;
	TTS tts = null;
	String lastWarnedPlaceId = null;

	public static boolean getOnOff() {
		return bOnOff;
	}

	// GPSTracker needs a Looper thread, so the fixes are asked for on the main thread.
	Runnable checkLocation = new Runnable() {
		@Override
		public void run() {
			gps = new GPSTracker(getApplicationContext(), SpeedCameraDetection.this);
			handler.postDelayed(checkLocation, CHECKPERIOD);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		bOnOff = true;
		tts = new TTS(getApplicationContext(), null, cityCode);
		handler = new Handler(Looper.getMainLooper());
		handler.post(checkLocation);
	}

	boolean isEnglish() {
		return cityCode != null && (cityCode.equals("nyc") || cityCode.equals("lon") || cityCode.equals("cta"));
	}

	@Override
	public void onLocationChange(Location location) {
		if (location == null)
			return;
		NearbyInfo camera = new NearbyAPI("Zh_tw", cityCode).findNearestSpeedCamera(location.getLatitude(), location.getLongitude());
		if (camera == null)
			return;
		double distance = GPSDistance.GetDistance(location.getLatitude(), location.getLongitude(), camera.lat, camera.log);
		if (distance > WARNDISTANCE) {
			// Left the camera behind: it warns again on the next approach.
			if (camera.placeId.equals(lastWarnedPlaceId))
				lastWarnedPlaceId = null;
			return;
		}
		if (camera.placeId.equals(lastWarnedPlaceId))
			return;
		lastWarnedPlaceId = camera.placeId;

		String title;
		if (isEnglish())
			title = "Speed camera in " + (int) distance + " m";
		else
			title = "前方" + (int) distance + "公尺有測速照相機";
		String content = camera.name + " " + camera.address;

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = ServiceUtil.getNotification(getApplicationContext(), nm, title, ONGOING_NOTIFICATION_ID, R.drawable.ic_launcher, System.currentTimeMillis());
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification_title);
		contentView.setTextViewText(R.id.tvNotificationTitle, title);
		contentView.setTextViewText(R.id.tvNotificationContent, content);
		contentView.setViewVisibility(R.id.tvNotificationNote, View.GONE);
		contentView.setImageViewResource(R.id.ivNotificationIcon, R.drawable.alarm48);
		contentView.setViewVisibility(R.id.imgBtnNotificationSound, View.GONE);
		contentView.setViewVisibility(R.id.imgBtnNotificationDelete, View.GONE);
		notification.contentView = contentView;
		nm.notify(ONGOING_NOTIFICATION_ID, notification);

		tts.speak(title);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		bOnOff = false;
		handler.removeCallbacks(checkLocation);
		if (gps != null)
			gps.stopUsingGPS();
		tts.shutDown();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ONGOING_NOTIFICATION_ID);
		super.onDestroy();
	}
}
