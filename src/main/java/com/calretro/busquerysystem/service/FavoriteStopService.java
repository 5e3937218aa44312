/*
 * Keeps a foreground service alive that shows one ongoing notification per saved favorite stop,
 * with route name, direction, stop name and the estimated arrival. Each start command reloads
 * configuration, turns the stored "stopId:routeId" favorites into StopEvent records sorted by
 * route name, posts their notifications, queues the stops for estimate downloads and starts two
 * timers. The timers only post to main-thread handlers: one refreshes every Config.RefreshTime
 * seconds, the other ticks each second and refreshes while downloads are incomplete or once after
 * a reset. A screen-on receiver and a repeating 30-second alarm broadcast are set up in onCreate,
 * and onDestroy undoes all of it.
 */
package com.calretro.busquerysystem.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.RemoteViews;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.CityGroups;
import com.calretro.busquery.util.HMAC_SHA1;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.DBResource;
import com.calretro.busquerysystem.ShowDetailInfo;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystem.recentinfo.FavoriteStop;
import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class FavoriteStopService extends Service {
	/**
	 * ID of the foreground summary notification; also the request code of its cancel
	 * PendingIntent. Per-stop notifications use IDs from 101 upward instead.
	 */
	public static final int ONGOING_NOTIFICATION_ID = 99998;

	/**
	 * Runs on the Timer's own thread, so it only posts a message and leaves the refresh to
	 * refreshHandler on the service's main thread.
	 */
	public class timerRefresh extends TimerTask {
		@Override
		public void run() {
			refreshHandler.obtainMessage(1).sendToTarget();
		}
	}

	/**
	 * Same pattern as timerRefresh, but for the one-second tick handled by refreshMsgHandler.
	 */
	public class timerUpdateMsg extends TimerTask {
		@Override
		public void run() {
			refreshMsgHandler.obtainMessage(1).sendToTarget();
		}
	}

	/**
	 * Seconds left until the next periodic refresh: reset to Config.RefreshTime by each periodic
	 * refresh and decremented once per second, never below zero.
	 */
	int refreshTimer;

	Timer timer1;
	Timer timer2;

	/**
	 * When true, the next one-second tick refreshes even if downloads are complete and then clears
	 * the flag; set again by timer setup and by screen-on.
	 */
	boolean bFirstTime = true;

	/**
	 * StopInfo objects matched from the favorites, in match order; the same objects are refreshed,
	 * queued for download and read by notificationMsg.
	 */
	public ArrayList<StopInfo> notifyStopInfoList = new ArrayList<StopInfo>();
	public String mLanguage = "Zh_tw";

	/**
	 * First per-stop notification ID; the n-th matched favorite gets 100 + n.
	 */
	int startNotifyID = 100 + 1;

	PowerManager.WakeLock wakeLock = null;

	BroadcastReceiver receiver = null;
	/**
	 * Receivers for the cancel and alarm actions, registered in onCreate and unregistered in
	 * onDestroy.
	 */
	NotificationActionReceiver2[] receiverCancel = null;
	NotificationActionReceiver2[] receiverAlarm = null;

	// Alaram Intent ID
	public static int ALARMINTENTID = 88555;
	// if user click the favorite then cancel all notification
	public static String ACTION_CANCELFAVORITESTOP = "CANCELALLFAVORITE2";
	// start favoritestop service broadcast action
	public static String ACTION_STARTFAVORITESTOPSERVICE = "STARTFAVORITESTOPSERVICE";

	/**
	 * Non-null only while the repeating alarm is scheduled; cancelAlarmManager relies on this.
	 */
	AlarmManager alarmManager = null;

	public ArrayList<StopEvent> stopEventList = new ArrayList<StopEvent>();
	/**
	 * IDs posted so far, used to cancel leftovers when the favorite list shrinks.
	 */
	HashSet<Integer> notifyIDList = new HashSet<Integer>();

	/**
	 * Pairs a favorite key of the form "stopId:routeId" with its matched StopInfo and its
	 * notification ID.
	 */
	public class StopEvent {
		public String stopIdRouteId;
		public String routeId;
		public String stopId;
		public int notifyID;
		public StopInfo stopInfo;

		public StopEvent(String stopIdRouteId, StopInfo stopInfo, int notifyID) {
			// For example "1234:567" gives stopId "1234" and routeId "567"; a key that does not
			// split into exactly two parts leaves every field null.
			String temp[] = stopIdRouteId.split(":");
			if (temp.length == 2) {
				this.stopIdRouteId = stopIdRouteId;
				this.routeId = temp[1];
				this.stopId = temp[0];
				this.notifyID = notifyID;
				this.stopInfo = stopInfo;
			}
		}
	}

	/**
	 * Synchronized with sendNotifyListNotification, so notifications are never posted from
	 * half-rebuilt lists. With no favorites it stops the service and its timers and returns early.
	 */
	public synchronized void favoriteStopToStopEvent() {
		stopEventList.clear();
		notifyStopInfoList.clear();
		try {
			HashMap<String, String> busStop = FavoriteStop.readFavoriteStop();
			if (busStop.size() == 0) {
				System.out.println("No remaining stopIdRouteId ");
				this.stopSelf();
				this.cancelTimer();
				return;
			}

			// IDs are handed out only to favorites whose stop is found, so afterwards notifyID is
			// one past the last ID used. Three favorites with one missing stop get 101 and 102,
			// and notifyID ends at 103.
			int notifyID = startNotifyID;
			for (String stopIdRouteId : busStop.keySet()) {
				String temp[] = stopIdRouteId.split(":");
				if (temp.length == 2) {
					ArrayList<StopInfo> siList = ReadStopInfo
							.getStopInfoByRouteId(temp[1]);
					if (siList != null) {
						StopInfo selectedStopInfo = null;
						// Linear search of the route's stops; the first stop with a matching ID
						// wins.
						for (int i = 0; i < siList.size(); i++) {
							StopInfo si = siList.get(i);
							if (si.stopId.equals(temp[0])) {
								selectedStopInfo = si;
								break;
							}
						}
						if (selectedStopInfo != null) {
							this.notifyStopInfoList.add(selectedStopInfo);
							this.stopEventList.add(new StopEvent(stopIdRouteId,
									selectedStopInfo, notifyID));
							notifyID++;
						}
					}
				}
			}
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Cancels notifications left from an earlier, longer list: with notifyID at 103, any
			// posted ID of 103 or more is cancelled and forgotten. Removing through the iterator
			// avoids a concurrent modification error.
			for (Iterator<Integer> it = notifyIDList.iterator(); it.hasNext();) {
				int id = it.next();
				if (id >= notifyID) {
					nm.cancel(id);
					it.remove();
				}
			}
		} catch (Exception e) {
			// On failure the lists stay partly filled and are not sorted.
			e.printStackTrace();
			return;
		}

		// Sort stop event list based on routeId (route name)
		try {
			// Orders by route name in descending order when both routes are known, otherwise by
			// routeId ascending. Sorting changes only the posting order, since IDs were fixed
			// before it; comparator exceptions are swallowed.
			Collections.sort(this.stopEventList, new Comparator<StopEvent>() {
				@Override
				public int compare(StopEvent stopEvent1, StopEvent stopEvent2) {
					RouteInfo ri1 = ReadBusInfoDB
							.getRouteInfo(stopEvent1.routeId);
					RouteInfo ri2 = ReadBusInfoDB
							.getRouteInfo(stopEvent2.routeId);
					if (ri1 == null || ri2 == null) {
						return stopEvent1.routeId.compareTo(stopEvent2.routeId);
					} else {
						return ri2.name.compareTo(ri1.name);
					}
				}
			});
		} catch (Exception e) {

		}
	}

	/**
	 * Posting with an existing ID replaces that stop's notification in place instead of adding a
	 * new one.
	 */
	public synchronized void sendNotifyListNotification() {
		for (StopEvent se : stopEventList) {
			System.out.println("Send notification: " + se.stopIdRouteId);
			notificationMsg(se.notifyID, se.routeId, se.stopInfo);
		}
	}

	public static void startService(Context context) {
		Intent intent = new Intent(context, FavoriteStopService.class);
		context.startService(intent);
	}

	/**
	 * Only screen-on does anything: it forces the next tick's refresh flag and refreshes at once.
	 * Registration failures are ignored.
	 */
	public void onScreenOn() {
		try {
			IntentFilter intentFilter = new IntentFilter(
					Intent.ACTION_SCREEN_ON);
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					} else if (intent.getAction().equals(
							Intent.ACTION_SCREEN_ON)) {
						System.out.println("Screen on favorite stop");
						bFirstTime = true;
						refresh();
					}
				}
			};
			registerReceiver(receiver, intentFilter);
		} catch (Exception e) {
		}
	}

	/**
	 * The action names are static, so once prefixed with the package name every later intent and
	 * receiver in this process uses the prefixed form. onCreate calls this before building any of
	 * them.
	 */
	public void setActionName() {
		try {
			ACTION_CANCELFAVORITESTOP = getPackageName() + ".CANCELALLFAVORITE2";
			ACTION_STARTFAVORITESTOPSERVICE = getPackageName() + ".STARTFAVORITESTOPSERVICE";
		} catch (Exception e) {
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		try {
			setActionName();

			// A partial lock keeps the CPU running without keeping the screen on. The lock is
			// held until onDestroy, and failures here are ignored.
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"favoritestopservice");
			wakeLock.acquire();
		} catch (Exception e) {
		}

		super.onCreate();

		// The same setup is repeated in handleCommand.
		HMAC_SHA1.init();
		Config.enableAPI(false);
		DBResource.readConfig(getApplicationContext(), false);
		mLanguage = DBResource
				.getLanguageAndSetTranslationEncoding(getApplicationContext());

		String appName = DBResource.getAppName(getApplicationContext(),
				mLanguage);
		String title = "公車何車來常用站牌";
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = ServiceUtil.getNotification(
				getApplicationContext(), mNotificationManager, title,
				ONGOING_NOTIFICATION_ID, R.drawable.ic_launcher,
				System.currentTimeMillis() * 2);
		// Receivers for both actions go through ServiceUtil and are kept so onDestroy can
		// unregister them.
		receiverCancel = ServiceUtil.registerReceiver(
				getApplicationContext(),
				new String[] { FavoriteStopService.ACTION_CANCELFAVORITESTOP });
		receiverAlarm = ServiceUtil
				.registerReceiver(
						getApplicationContext(),
						new String[] { FavoriteStopService.ACTION_STARTFAVORITESTOPSERVICE });

		RemoteViews notification_view = new RemoteViews(this.getPackageName(),
				R.layout.custom_notification_title);
		notification_view.setTextViewText(
				R.id.tvNotificationTitle,
				Translation.translation(mLanguage, "常用站牌到站時間",
						"Favorite Stop Arrival Time"));
		notification_view.setTextViewText(R.id.tvNotificationContent, appName);

		notification_view.setTextViewText(R.id.tvNotificationNote,
				Translation.translation(mLanguage, "取消顯示", "Stop showing"));

		notification_view.setImageViewResource(R.id.ivNotificationIcon,
				R.drawable.favorite48);
		notification.contentView = notification_view;

		// Plain assignment replaces any flags ServiceUtil set on this notification.
		notification.flags = Notification.FLAG_HIGH_PRIORITY;

		Intent intentCancel = new Intent(
				 FavoriteStopService.ACTION_CANCELFAVORITESTOP);
		intentCancel.setAction(FavoriteStopService.ACTION_CANCELFAVORITESTOP);
		intentCancel.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code. Both the
		// delete button and the note text send the same cancel broadcast.
		PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(this,
				ONGOING_NOTIFICATION_ID, intentCancel,
				PendingIntent.FLAG_CANCEL_CURRENT);
		notification_view.setOnClickPendingIntent(R.id.imgBtnNotificationDelete, pendingIntentCancel);
		notification_view.setOnClickPendingIntent(R.id.tvNotificationNote, pendingIntentCancel);

		notification_view.setViewVisibility(R.id.imgBtnNotificationSound, View.GONE);

		// Must follow the view setup, because the notification is shown as it stands at this call.
		startForeground(ONGOING_NOTIFICATION_ID, notification);

		onScreenOn();

		setAlaramManager();
	}

	/**
	 * Also resets the countdown; nulling the timers lets setupRefreshTimer create fresh ones.
	 */
	public void cancelTimer() {
		refreshTimer = Config.RefreshTime;
		try {
			if (timer1 != null) {
				timer1.cancel();
				timer1.purge();
			}
			if (timer2 != null) {
				timer2.cancel();
				timer2.purge();
			}
			timer1 = null;
			timer2 = null;
		} catch (Exception e) {

		}
	}

	/**
	 * Timers are created only when absent, so repeated start commands do not stack them. With
	 * RefreshTime 30 the periodic refresh fires at 30 s, 60 s and so on, and the tick starts after
	 * 1 s and then repeats each second.
	 */
	public void setupRefreshTimer() {
		bFirstTime = true;
		refreshTimer = Config.RefreshTime;
		if (timer1 == null) {
			timer1 = new Timer();
			timer1.schedule(new timerRefresh(), refreshTimer * 1000,
					refreshTimer * 1000);
		}
		if (timer2 == null) {
			timer2 = new Timer();
			timer2.schedule(new timerUpdateMsg(), 1000, 1000);
		}
	}

	/**
	 * For the listed cities completion is checked only for the favorites' stops, otherwise through
	 * the global flag. While it is incomplete this refreshes every second. An empty cityId list
	 * throws, and that is caught.
	 */
	public Handler refreshMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (refreshTimer > 0) {
					refreshTimer--;
				}
				if (CityGroups.isLOSGroupCity(Config.cityId.get(0))
						|| Config.cityId.get(0).equals("ptl")
						|| Config.cityId.get(0).equals("sin")
						|| CityGroups.isNYCGroupCity(Config.cityId.get(0))
						|| Config.cityId.get(0).equals("bru")
						|| DownloadEstimateTime
								.isCTAGroupCity(Config.cityId.get(0))
						|| DownloadEstimateTime
								.isOCTGroupCity(Config.cityId.get(0))
						|| Config.cityId.get(0).equals("bar")
						|| Config.cityId.get(0).equals("ire")
						|| Config.cityId.get(0).equals("wil")) {
					if (!Config.getDownloadComplete(notifyStopInfoList)) {
						refresh();
					} else if (bFirstTime) {
						refresh();
						bFirstTime = false;
					}
				} else {
					if (!Config.getDownloadComplete()) {
						refresh();
					} else if (bFirstTime) {
						refresh();
						bFirstTime = false;
					}
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * The periodic refresh also restarts the countdown used by the one-second tick.
	 */
	public Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refresh();

			refreshTimer = Config.RefreshTime;
		}
	};

	/**
	 * Recomputes arrival times, queues fresh downloads, then reposts every notification; with no
	 * stops it only reposts the current (empty) event list.
	 */
	public void refresh() {
		if (notifyStopInfoList.size() > 0) {
			Util.refreshArrivalTime(notifyStopInfoList);
			addRouteIdToDownloadEstimateTimeQueue(notifyStopInfoList);
		}

		sendNotifyListNotification();
	}

	public void addRouteIdToDownloadEstimateTimeQueue(
			ArrayList<StopInfo> stopInfoList) {
		try {

			// The "rom" city queues by stop location, all others by route; failures are ignored.
			if (Config.cityId.get(0).equals("rom")) {
				Config.downloadEstimateTime
						.addStopLocationIdToQueue(stopInfoList);
			} else {
				Config.downloadEstimateTime.addRouteIdToQueue(stopInfoList);
			}
		} catch (Exception ex) {

		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
	}

	/**
	 * Reinitializes the bus database when it is uninitialized or has no routes, then builds
	 * events, posts them, queues downloads and finally starts the timers, in that order.
	 */
	public void handleCommand() {
		try {
			System.out.println("handlecommand is called");
			HMAC_SHA1.init();
			Config.enableAPI(false);
			DBResource.readConfig(getApplicationContext(), false);
			mLanguage = DBResource
					.getLanguageAndSetTranslationEncoding(getApplicationContext());
			// If Bus Info DB is not initialized
			if (ReadBusInfoDB.bInitialized == false
					|| ReadBusInfoDB.allRouteIdList.size() == 0) {
				System.out.println("Rea-initializ DBResource");
				DBResource.initialAll(getApplicationContext(), mLanguage);
			}

			favoriteStopToStopEvent();
			sendNotifyListNotification();
			addRouteIdToDownloadEstimateTimeQueue(notifyStopInfoList);

			setupRefreshTimer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* Called when startService() method is called); */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand();
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Releases the partial wake lock taken in onCreate, then the receivers, alarm, timers and
		// notifications.
		try {
			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
		} catch (Exception e) {
		}

		try {
			if (receiver != null) {
				unregisterReceiver(receiver);
				receiver = null;
			}
			ServiceUtil.unRegisterReceiver(getApplicationContext(), receiverCancel);
			receiverCancel = null;
			ServiceUtil.unRegisterReceiver(getApplicationContext(), receiverAlarm);
			receiverAlarm = null;
		} catch (Exception e) {
		}

		cancelAlarmManager();
		cancelTimer();
		// Clears the fixed range 101 to 110, independent of notifyIDList.
		clearAllNotification();

		stopForeground(true);

		System.out.println("FavoriteStopServer Server is destroyed!!!");

		super.onDestroy();
	}

	/**
	 * Builds and posts one stop's notification; if the route is unknown nothing is posted and the
	 * ID is not recorded.
	 */
	public void notificationMsg(int notifyID, final String routeId,
			StopInfo stopInfo) {
		try {
			// If Bus Info DB is not initialized
			if (ReadBusInfoDB.bInitialized == false
					|| ReadBusInfoDB.allRouteIdList.size() == 0) {
				DBResource.readConfig(getApplicationContext(), false);
				mLanguage = DBResource
						.getLanguageAndSetTranslationEncoding(getApplicationContext());
				System.out.println("Rea-initializ DBResource");
				DBResource.initialAll(getApplicationContext(), mLanguage);
			}

			RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
			if (ri != null) {
				String title = ri.name;
				String estimateTimeNote = ShowDetailInfo
						.convertEstimateTime(stopInfo.estimateTime,
								stopInfo.routeId);
				// An estimate of -98 with a platform text shows that text. For the GTFS, CTA and
				// OCT groups only the first five characters before "@@" are kept, so "12:34 pm@@x"
				// shows "12:34".
				if ((DownloadEstimateTime
						.isSupportedGFTSCity(stopInfo.routeId)
						|| DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId)
						|| DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId))
						&& stopInfo.estimateTime == -98
						&& stopInfo.platform != null) {
					estimateTimeNote = stopInfo.platform.split("@@")[0]
							.substring(0, 5);
				} else if (stopInfo.estimateTime == -98
						&& stopInfo.platform != null) {
					estimateTimeNote = stopInfo.platform;
				}

				String directionNote = ShowDetailInfo
						.getRouteDestinationFinal(stopInfo);
				title = title + " " + directionNote;
				String stopName = stopInfo.name();

				String stopNote = estimateTimeNote;
				int icon = R.drawable.favorite48;
				// Offsets each stop's timestamp by 200 ms per ID: 101 gives now + 20,200 ms and
				// 102 gives now + 20,400 ms.
				long when = System.currentTimeMillis() + notifyID * 200;
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Notification notification = ServiceUtil.getNotification(
						getApplicationContext(), mNotificationManager, title,
						notifyID, icon, when);
				RemoteViews notification_view = new RemoteViews(
						this.getPackageName(),
						R.layout.custom_notification_favoritestop);
				notification_view.setTextViewText(R.id.tvNotificationTitle,
						stopNote);
				// For "hkb" the arrival line is hidden.
				if (Config.cityId != null && Config.cityId.size() > 0
						&& Config.cityId.get(0).equals("hkb")) {
					notification_view.setViewVisibility(R.id.tvNotificationTitle,
							View.GONE);
				}
				notification_view.setTextViewText(R.id.tvNotificationContent,
						title);
				notification_view.setTextViewText(R.id.tvNotificationStopName,
						stopName);
				notification.contentView = notification_view;

				Intent intentRouteStop = ServiceUtil.getRouteStopIntent(
						getApplicationContext(), routeId, stopInfo.goBack,
						stopInfo.stopId, stopInfo.stopLocationId, "1");

				if (intentRouteStop != null) {
					// Using notifyID as request code keeps a separate PendingIntent per stop, and
					// FLAG_UPDATE_CURRENT refreshes its extras. With no intent, tapping does
					// nothing.
					PendingIntent pIntent = PendingIntent.getActivity(
							getApplicationContext(),
							/* The request code */
							notifyID, intentRouteStop,
							PendingIntent.FLAG_UPDATE_CURRENT);
					notification.contentIntent = pIntent;
				}

				// Keeps the notification from being removed by the user's clear-all.
				notification.flags |= Notification.FLAG_NO_CLEAR;

				mNotificationManager.notify(notifyID, notification);
				notifyIDList.add(notifyID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void clearAllNotification() {
		try {
			// Covers ten IDs from startNotifyID; a failure on one ID does not stop the rest.
			for (int notifyIdLocal = startNotifyID; notifyIdLocal < startNotifyID + 10; notifyIdLocal++) {
				try {
					NotificationManager notificationManager = (NotificationManager) getApplicationContext()
							.getSystemService(NOTIFICATION_SERVICE);
					ServiceUtil.getNotification(getApplicationContext(),
							notificationManager, "", notifyIdLocal,
							R.drawable.ic_launcher,
							System.currentTimeMillis());
					notificationManager.cancel(notifyIdLocal);
					System.out.println("Remove notifyID-favorite:"
							+ notifyIdLocal);

				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}

	public PendingIntent getAlarmPendingIntent() {
		Intent intent = new Intent(
				FavoriteStopService.ACTION_STARTFAVORITESTOPSERVICE);
		intent.setAction(FavoriteStopService.ACTION_STARTFAVORITESTOPSERVICE);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// The same request code and action on every call let cancelAlarmManager build an intent
		// that matches the scheduled one.
		PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(),
				FavoriteStopService.ALARMINTENTID, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		return pi;
	}

	public void setAlaramManager() {

		System.out
				.println("Start AlarmManager AlARMINTENTID:" + ALARMINTENTID);
		PendingIntent alarmPendingIntent = getAlarmPendingIntent();

		alarmManager = (AlarmManager) this
				.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires right away and then every 30 seconds, waking the device if it is
		// asleep.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis(), 30 * 1000, alarmPendingIntent);
	}

	public void cancelAlarmManager() {
		// Does nothing unless setAlaramManager ran since the last cancel.
		if (alarmManager != null) {
			PendingIntent pi = getAlarmPendingIntent();
			alarmManager.cancel(pi);
			System.out.println("AlarmManager is canceled");
			alarmManager = null;
		}
	}
}
