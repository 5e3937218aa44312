/*
 * Runs an Android foreground service that watches saved stop and route pairs and raises an alarm
 * when a bus estimate falls within each pair's threshold in minutes. handleCommand reads the
 * stored entries through BusArrivalTimeStop into parallel StopInfo and StopEvent lists, posts one
 * notification per stop, queues estimate downloads and starts two timers. The timers post to
 * Handlers, and those Handlers call refresh. refresh rebuilds the lists, updates arrival times,
 * shows an overlay dialog with sound for each stop that is due, deletes that stop from storage,
 * and stops the service once none remain. A screen-on receiver and a 30-second repeating alarm
 * broadcast add further triggers. onDestroy undoes the wake lock, receivers, alarm, timers and
 * notifications.
 */
package com.calretro.busquerysystem.service;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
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
import com.calretro.busquerysystem.recentinfo.BusArrivalTimeStop;
import com.calretro.busquerysystemtch.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class BusArrivalNotification extends Service {
	/**
	 * Receivers returned by ServiceUtil for the cancel-stop, cancel-all and sound actions; they
	 * are kept so onDestroy can unregister them.
	 */
	NotificationActionReceiver2[] receiverCancel = null;
	NotificationActionReceiver2[] receiverAlarm = null;
	/**
	 * ID of the ongoing foreground notification, also used as the request code of its cancel and
	 * sound PendingIntents; per-stop notification IDs are offset from startNotificationID instead.
	 */
	public static final int ONGOING_NOTIFICATION_ID = 99999;
	public static final int startNotificationID = 59999;
	public static final String CANCELSTOP = "CANCELSTOP";
	public static final String CANCELSALL = "CANCELALL";
	public static final String SOUND = "SOUND";
	/**
	 * These defaults are replaced in setActionName with package-prefixed names before onCreate
	 * registers receivers or builds PendingIntents from them.
	 */
	public static String ACTION_CANCELALL = "CANCELALL2";
	public static String ACTION_SOUND = "SOUND2";
	public static String ACTION_CALCELSTOP = "CANCEL2";
	
	/**
	 * Static so the static prepareNotificationHead can read it; the value "En" selects English in
	 * the alert dialog title.
	 */
	public static String mLanguage = "Zh_tw";
	public static String appName = "";
	Timer timer1;
	Timer timer2;
	/**
	 * Countdown in seconds, reset to Config.RefreshTime after each scheduled refresh and
	 * decremented once per second by refreshMsgHandler.
	 */
	int refreshTimer;
	/**
	 * Static flag that decides whether an alert plays the alarm ringtone and which sound icon the
	 * ongoing notification shows.
	 */
	public static boolean bSoundEffect = true;
	/**
	 * Lets refreshMsgHandler run one extra refresh after downloads are complete; set again by
	 * setupRefreshTimer and by the screen-on receiver.
	 */
	boolean bFirstTime = true;
	/**
	 * Rebuilt together with stopEventList from the same StopInfo objects, but showBusArrivalAlert
	 * prunes only stopEventList, so the two can differ until the next rebuild.
	 */
	public ArrayList<StopInfo> notifyStopInfoList = new ArrayList<StopInfo>();
	/**
	 * Players started by alerts; stopMusic stops, releases and clears them all.
	 */
	public ArrayList<MediaPlayer> mRingToneList = new ArrayList<MediaPlayer>();
	/**
	 * One watched stop, built from a key of the form "stopId:routeId"; for example "1234:56" gives
	 * stopId "1234" and routeId "56". A key that does not split into exactly two parts leaves
	 * every field at its default (null or 0).
	 */
	public class StopEvent{
		public boolean soundFlag = false;
		public String stopIdRouteId;
		public String routeId;
		public String stopId;
		public int notifyID;
		public int notifyTime;
		public StopInfo stopInfo;
		public StopEvent(String StopIdRouteId,StopInfo stopInfo,int notifyID,int notifyTime){
			
			String temp[] = StopIdRouteId.split(":");
			if(temp.length==2){
				this.stopIdRouteId = StopIdRouteId;
				this.routeId = temp[1];
				this.stopId = temp[0];
				this.notifyID = notifyID;
				this.notifyTime = notifyTime;
				this.stopInfo = stopInfo;
			}
		}
	}
	/**
	 * Full wake lock that also wakes the device; acquired in onCreate and released in onDestroy.
	 */
	PowerManager.WakeLock wakeLock = null;
	BroadcastReceiver receiver = null;
	public static String ACTION_STARTBUSARRIVALSERVICE = "STARTBUSARRIVALSERVICE";
	AlarmManager alarmManager = null;
	/**
	 * Fixed request code, so getAlarmPendingIntent builds a matching PendingIntent each time and
	 * cancelAlarmManager can cancel the one that setAlaramManager scheduled.
	 */
	public static int ALARMINTENTID = 88888;
	public ArrayList<StopEvent> stopEventList = new ArrayList<StopEvent>();
	/**
	 * Rebuilds both lists from storage. Each stored value has the form "notifyTime:index"; for
	 * example "5:3" gives a 5-minute threshold and notification ID 59999+3=60002. A stop that
	 * cannot be found on its route is skipped without being removed. An empty store stops the
	 * service. Any exception ends the rebuild and leaves the lists partly filled.
	 */
	public synchronized void arrivalStopToStopEvent(){
		stopEventList.clear();
		notifyStopInfoList.clear();
		try{
			HashMap<String,String> notifyMap = BusArrivalTimeStop.readBusArrivalStop();
			if( notifyMap.size()==0 ){
				System.out.println("No remaining stopIdRouteId ");
				// The timers are cancelled as well, because otherwise they would keep posting
				// refreshes.
				stopSelf();
				cancelTimer();
			}else{
				for(String stopIdRouteId:notifyMap.keySet()){
					String temp2[] = notifyMap.get(stopIdRouteId).split(":");
					if(temp2.length==2){
						String sNotifyTime = temp2[0];
						// 99999 marks a threshold that failed to parse, and such an entry is
						// deleted from storage.
						int notifyTime = 99999;
						try{
							notifyTime = Integer.parseInt(sNotifyTime);
						}catch(Exception ex){}
						if(notifyTime==99999){
							BusArrivalTimeStop.remove(stopIdRouteId);
							continue;
						}
						// This parse has no local catch, so a malformed index jumps to the outer
						// catch and skips every remaining entry.
						int notifyID = Integer.parseInt(temp2[1])+startNotificationID;
						
						String temp[] = stopIdRouteId.split(":");
						if(temp.length==2){
							ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(temp[1]);
							if(siList!=null){
								StopInfo si=null;
								// Linear search for the stop on its route; si is reset to null on
								// each miss, so it is non-null only when a match is found.
								for(int i=0;i<siList.size();i++){
									si = siList.get(i);
									if(si.stopId.equals(temp[0])){
										break;
									}else{
										si = null;
									}
								}
								if(si!=null){
									notifyStopInfoList.add(si);
									StopEvent se = new StopEvent(stopIdRouteId, si, notifyID, notifyTime);
									stopEventList.add(se);
								}
							}
						}
					}
				}
						
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	public synchronized void sendNotifyListNotification(){
		for(StopEvent se:stopEventList){
			System.out.println("Send notification: "+se.stopIdRouteId);
			notificationMsg(se.notifyID,se.notifyTime, se.routeId, se.stopInfo);
		}
	}
	public static void startService(Context context){
		Intent intent = new Intent(context,BusArrivalNotification.class);
		context.startService(intent);
	}
	/**
	 * Registers a receiver that ignores screen-off; on screen-on it arms bFirstTime and refreshes
	 * at once, so the estimates are current when the user looks.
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

					} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
						System.out.println("Screen on bus arrival");
						bFirstTime = true;
						refresh();
					}
					
				}
			};
			registerReceiver(receiver, intentFilter);
		} catch (Exception ex) {
		}
	}
	/**
	 * Prefixes each action with the package name; for example "CANCELALL2" becomes
	 * "<package>.CANCELALL2". These statics must be set before any receiver or PendingIntent reads
	 * them.
	 */
	public void setActionName(){
		try {
			ACTION_CANCELALL = getPackageName() + "." + "CANCELALL2";
			ACTION_SOUND = getPackageName() + "." + "SOUND2";
			ACTION_CALCELSTOP = getPackageName() + "." + "CANCEL2";
			ACTION_STARTBUSARRIVALSERVICE = getPackageName()+"."+"STARTBUSARRIVALSERVICE";
		}catch(Exception ex){
			
		}
	}
	/**
	 * Order matters: the action names come first, then the wake lock, then the language and
	 * appName that prepareNotificationHead reads, then the receivers, the foreground notification,
	 * the screen receiver and the alarm. If the header notification is null, startForeground is
	 * skipped.
	 */
	@Override
	public void onCreate() {
		
		try {
			setActionName();
			PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = mPowerManager.newWakeLock(
					PowerManager.FULL_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP
							| PowerManager.ON_AFTER_RELEASE,
					"busarrivaltimenotification");

			wakeLock.acquire();
		} catch (Exception ex) {

		}
		super.onCreate();
		try {
			HMAC_SHA1.init();
			Config.enableAPI(false);
			DBResource.readConfig(getApplicationContext(), false);
			mLanguage = DBResource
					.getLanguageAndSetTranslationEncoding(getApplicationContext());
			appName = DBResource.getAppName(getApplicationContext(),
					mLanguage);
		} catch (Exception ex) {

		}
		// All three notification-button actions share one receiver array.
		receiverCancel = ServiceUtil.registerReceiver(getApplicationContext(), new String[]{ACTION_CALCELSTOP,ACTION_CANCELALL,ACTION_SOUND});
		receiverAlarm = ServiceUtil.registerReceiver(getApplicationContext(), 
				new String[]{ACTION_STARTBUSARRIVALSERVICE});
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = prepareNotificationHead(getApplicationContext(),notificationManager);
		if(notification!=null){
			startForeground(ONGOING_NOTIFICATION_ID, notification);
		}
		onScreenOn();
		setAlaramManager();
	}
	
	/**
	 * Builds the ongoing header notification with a custom layout: the delete button and the note
	 * text send the cancel-all broadcast, and the sound button sends the sound broadcast. Both
	 * PendingIntents use the same request code but different actions, so they stay distinct. On
	 * any exception, the notification is returned as far as it was built, or null.
	 */
	public static Notification prepareNotificationHead(Context context, NotificationManager notificationManager){
		Notification notification=null;
		try{
		String strTicker = "公車何車來 到站提醒";
		CharSequence tickerText = strTicker;
		
		notification = ServiceUtil.getNotification(context,notificationManager, tickerText, ONGOING_NOTIFICATION_ID, R.drawable.ic_launcher, System.currentTimeMillis()*2);
		
		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				R.layout.custom_notification_title);
		contentView.setTextViewText(R.id.tvNotificationTitle,
				Translation.translation(mLanguage, "到站提醒服務執行中",
						"Bus arrival notification in service"));
		contentView.setTextViewText(R.id.tvNotificationContent, appName);
		contentView
				.setTextViewText(R.id.tvNotificationNote, Translation.translation(mLanguage, "全部取消", "Cancel All"));
		contentView.setImageViewResource(R.id.ivNotificationIcon, R.drawable.bus56);
		notification.contentView = contentView;
		// Plain assignment, which replaces any flags already set on the notification that
		// ServiceUtil returned.
		notification.flags = Notification.FLAG_HIGH_PRIORITY;
		Intent intentCancel = new Intent(ACTION_CANCELALL);
		intentCancel.setAction(ACTION_CANCELALL);
		intentCancel.putExtra(CANCELSTOP, ONGOING_NOTIFICATION_ID);
		intentCancel.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(context,
				ONGOING_NOTIFICATION_ID, intentCancel,
				PendingIntent.FLAG_CANCEL_CURRENT);
		Intent intentSound = new Intent(ACTION_SOUND);
		intentSound.setAction(ACTION_SOUND);
		intentSound.putExtra(SOUND, ONGOING_NOTIFICATION_ID);
		intentSound.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pendingIntentSound = PendingIntent.getBroadcast(context,
				ONGOING_NOTIFICATION_ID, intentSound,
				PendingIntent.FLAG_CANCEL_CURRENT);
		// The icon shows bSoundEffect as it is at build time; it only changes when this method is
		// called again.
		if (bSoundEffect) {
			contentView.setImageViewResource(R.id.imgBtnNotificationSound,
					R.drawable.sound48);
		} else {
			contentView.setImageViewResource(R.id.imgBtnNotificationSound,
					R.drawable.soundmute48);
		}
		contentView.setOnClickPendingIntent(
				R.id.imgBtnNotificationDelete, pendingIntentCancel);
		contentView.setOnClickPendingIntent(R.id.tvNotificationNote,
				pendingIntentCancel);
		contentView.setOnClickPendingIntent(
				R.id.imgBtnNotificationSound, pendingIntentSound);
		}catch(Exception ex){
	
		}
		return notification;
	}
	

	/**
	 * Resets the countdown, then cancels and nulls both timers so that the next setupRefreshTimer
	 * creates fresh ones.
	 */
	public void cancelTimer(){
		refreshTimer = Config.RefreshTime;
		try{
			if(timer1!=null){
				timer1.cancel();
				timer1.purge();
			}
			if(timer2!=null){
				timer2.cancel();
				timer2.purge();
			}
			timer1=null;
			timer2=null;
		}catch(Exception ex){}
	}
	/**
	 * Creates a timer only when its field is null, so repeated start commands do not stack timers.
	 * timer1 fires every Config.RefreshTime seconds (for example 30 gives a 30000 ms delay and
	 * period), and timer2 fires every second.
	 */
	public synchronized void setupRefreshTimer(){
		bFirstTime = true;
		refreshTimer = Config.RefreshTime;
		if(timer1==null){
			timer1 = new Timer();
			timer1.schedule(new timerRefresh(), refreshTimer*1000,refreshTimer*1000);
		}
		if(timer2==null){
			timer2 = new Timer();
			timer2.schedule(new timerUpdateMsg(), 1000,1000);
		}
	}
	/**
	 * Runs on the Timer thread; posting to the Handler moves refresh onto the thread that created
	 * the service.
	 */
	public class timerRefresh extends TimerTask {
		@Override
		public void run() {
			refreshHandler.obtainMessage(1).sendToTarget();
		}
	}
	/**
	 * Alerts run before the emptiness check, so stops that fire in this pass already count as
	 * removed. If none remain, the ongoing notification is cancelled and the service stops;
	 * otherwise the remaining stop notifications are posted again with the new estimates.
	 */
	public void refresh(){
		arrivalStopToStopEvent();
		if(notifyStopInfoList.size()>0){
			Util.refreshArrivalTime(notifyStopInfoList);
			addRouteIdToDownloadEstimateTimeQueue(notifyStopInfoList);
		}
		showBusArrivalAlert();
		if(stopEventList.size()==0){
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(ONGOING_NOTIFICATION_ID);
			stopSelf();
			cancelTimer();
		}else{
			sendNotifyListNotification();
		}
		
	}
	
	public Handler refreshHandler = new Handler(){
		public void handleMessage(Message msg){
			refresh();
			// Restarts the countdown after each scheduled refresh.
			refreshTimer = Config.RefreshTime;
		}
	};

	// Ticks every second; refreshes until the estimate download is complete, and once more after each restart
	public Handler refreshMsgHandler = new Handler(){
		// Config.cityId.get(0) throws on an empty city list; the catch swallows that, and the tick
		// then does nothing.
		public void handleMessage(Message msg){
			try{
				if(refreshTimer>0){
					refreshTimer--;
				}
				// These cities track download completion per stop list
				if(!CityGroups.isLOSGroupCity(Config.cityId.get(0)) && !Config.cityId.get(0).equals("ptl")
						&& !Config.cityId.get(0).equals("sin") && !CityGroups.isNYCGroupCity(Config.cityId.get(0))
						&& !Config.cityId.get(0).equals("bru")
						&& !DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0))
						&& !DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0))
						&& !Config.cityId.get(0).equals("bar") && !Config.cityId.get(0).equals("ire")
						&& !Config.cityId.get(0).equals("wil")){
					if(!Config.getDownloadComplete()){
						refresh();
					}else if(bFirstTime){
						refresh();
						bFirstTime = false;
					}
				}else if(!Config.getDownloadComplete(notifyStopInfoList)){
					refresh();
				}else if(bFirstTime){
					refresh();
					bFirstTime = false;
				}
			}catch(Exception ex){
				
			}
		}
	};

	/**
	 * For each event it finds the minutes to arrival. When estimateTime is -98, platform is read
	 * as a clock time by timeDiff. Other negative values are skipped. Otherwise the value is
	 * seconds divided by 60, so 330 gives 5. An event fires when the minutes are at or below
	 * notifyTime. An event whose route info is missing stays in the list and is checked again on
	 * the next refresh.
	 */
	private synchronized void showBusArrivalAlert() {
		try{	
			for(int i=0;i<stopEventList.size();i++){	
				StopEvent se = stopEventList.get(i);
				StopInfo si = se.stopInfo;
				int iEstimate = -1;
				if(si.estimateTime==-98){
					iEstimate = timeDiff(si.platform);
				}else{
					if(si.estimateTime<0){
						continue;
					}else{
						iEstimate = si.estimateTime/60;
					}
				}
				// For example, with notifyTime 5, an estimate of 4 or 5 minutes fires; timeDiff
				// returns 9999 when the time cannot be parsed, so such a stop does not fire.
				if ( iEstimate<= se.notifyTime) {

					// Built on the service context; the window type set below is what lets it
					// appear without an activity.
					AlertDialog.Builder alert = new AlertDialog.Builder(BusArrivalNotification.this);
					String appName = DBResource.getAppName(getApplicationContext(), mLanguage);
					String titlePositive = "";
					if (mLanguage.equals("En")){
						alert.setTitle(appName+" Bus Arrival Notification");
						titlePositive = "OK";
					}else{
						alert.setTitle(appName+"到站提醒");
						titlePositive = Translation.translation("確定");
					}
					RouteInfo ri = ReadBusInfoDB.getRouteInfo(si.routeId);
					if (ri != null) {
						Date now = new Date();
						String time = "";
						String currentTimeNote = Translation.translation(mLanguage,"目前時間","Current Time");
						try {
							time = String.format("%02d", now.getHours()) + ":"
									+ String.format("%02d", now.getMinutes());
						} catch (Exception ex) {

						}
						
						
						String preMsg = "";
						String postMsg = "";
					
						// The arrival wording is added only for a real countdown, not for a
						// negative status code.
						if (si.estimateTime >= 0) {
							preMsg = Translation.translation(mLanguage,"",
									"Arrives in ");
							postMsg = Translation.translation(mLanguage," 後到站","");
						}
						String estimateTimeNote = ShowDetailInfo
								.convertEstimateTimeService(si.estimateTime,
										si.routeId);
						// For the -98 case the raw platform text replaces the formatted estimate.
						if (si.estimateTime == -98) {
							if (si.platform != null) {
								estimateTimeNote = si.platform;
							}
						}
						String destination = ri.name;
						
						String directionNote = ShowDetailInfo.getRouteDestinationFinal(si);
						destination += " "+directionNote;
						String msg = "";
						
						msg += si.name() + " " + preMsg + estimateTimeNote;
					
						msg += postMsg + "\n\n("+currentTimeNote + " " + time + ")";
						// Final layout: the route and direction, a blank line, the stop and
						// estimate, then the current time in parentheses.
						msg = destination + "\n\n" + msg;
						
						alert.setMessage(msg);
						// OK stops every ringtone that is playing, not only the one for this
						// dialog.
						alert.setPositiveButton(titlePositive, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								try {
									stopMusic();
								} catch (Exception ex) {
	
								}
								dialog.dismiss();
							}
						});
						try {
							alert.setCancelable(false);
							AlertDialog alertDialog = alert.create();
							int LAYOUT_FLAG;
							// Uses the overlay type on Android O and later and the system-alert
							// type before that. If the window cannot be added, BadTokenException
							// is caught and no dialog appears, but the stop is still removed
							// below.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY; // Dialog
																									// on
																									// top
																									// of
																									// everything
							} else {
								LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
							}
							alertDialog.getWindow().setType(LAYOUT_FLAG);
							alertDialog.getWindow().addFlags(
									WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
											| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
											| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

							alertDialog.setCanceledOnTouchOutside(false);
							alertDialog.setCancelable(false);
							alertDialog.show();
							android.view.WindowManager.LayoutParams lp = alertDialog
									.getWindow().getAttributes();
							lp.dimAmount = 1.0f; // Dim level. 0.0 - no dim, 1.0
													// - completely opaque
							alertDialog.getWindow().setAttributes(lp);
							alertDialog.getWindow().addFlags(
									WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
						} catch (WindowManager.BadTokenException e) {
							e.printStackTrace();
						} catch (Exception ex) {
	
						}
	
						try{
						if (bSoundEffect) {
							// stopMusic runs first, so only the newest alert sounds;
							// MediaPlayer.create returns null when the ringtone cannot be opened.
							Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
							stopMusic();
							//closes the existing opened stream
							mRingTone = MediaPlayer.create(
									getApplicationContext(), notification);
							if(mRingTone!=null){
								
								mRingTone.start();
								mRingToneList.add(mRingTone);
								
							}
						}
						}catch(Exception ex){
							
						}
						// Deletes the stored entry so that the next arrivalStopToStopEvent does
						// not rebuild this stop, then cancels its notification.
						BusArrivalTimeStop.remove(si.stopId+":"+si.routeId);
						stopEventList.remove(i);
						NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.cancel(se.notifyID);
						// Steps back after the removal so that the element that moved into slot i
						// is not skipped.
						i--;
					}
				}
			}	
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * An exception partway through the loop skips the clear, and the players already handled stay
	 * in the list.
	 */
	public void stopMusic(){
		try{
			for(MediaPlayer mp:mRingToneList){
				
				mp.stop();
				mp.release();
			}
			mRingToneList.clear();
		}catch(Exception ex){
				
		}
	}
	

	public MediaPlayer mRingTone;
	/**
	 * The city "rom" queues by stop location and every other city queues by route; failures are
	 * swallowed.
	 */
	public synchronized void addRouteIdToDownloadEstimateTimeQueue(ArrayList<StopInfo> stopInfoList){
		try{
			if(Config.cityId.get(0).equals("rom")){
				Config.downloadEstimateTime.addStopLocationIdToQueue(stopInfoList);
			}else{
				Config.downloadEstimateTime.addRouteIdToQueue(stopInfoList);
			}
		}catch(Exception ex){
			
		}
	}
	@Override
	public IBinder onBind(Intent arg0) {

		return null;
	}
	/**
	 * Runs on every start command. It reloads config and language, and rebuilds the DB when it is
	 * not initialized or has no routes. With nothing to watch, it removes the header notification
	 * and stops the service. Otherwise it posts the stop notifications, queues downloads and
	 * starts the timers.
	 */
	public void handleCommand(){
		try{
			System.out.println("handlecommand is called");
			try{
				HMAC_SHA1.init();
				Config.enableAPI(false);
				DBResource.readConfig(getApplicationContext(),false);
				mLanguage = DBResource.getLanguageAndSetTranslationEncoding(getApplicationContext());
				
			}catch(Exception ex){
				
			}
			if ((ReadBusInfoDB.bInitialized == false || ReadBusInfoDB.allRouteIdList.size() == 0)) {
				System.out.println("Rea-initializ DBResource");
				DBResource.initialAll(getApplicationContext(), mLanguage);
			}
			arrivalStopToStopEvent();
			if(notifyStopInfoList.size()==0){
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				ServiceUtil.getNotification(getApplicationContext(), notificationManager, "", ONGOING_NOTIFICATION_ID, 
						R.drawable.ic_launcher, System.currentTimeMillis());
				notificationManager.cancel(ONGOING_NOTIFICATION_ID);
				stopSelf();
				cancelTimer();
				System.out.println("Service Stoped");
			}else{
				sendNotifyListNotification();
				addRouteIdToDownloadEstimateTimeQueue(notifyStopInfoList);
				setupRefreshTimer();
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	@Override
	public void onStart(Intent intent, int startId) {

		super.onStart(intent, startId);
	
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed; handleCommand then
	 * rebuilds everything from storage.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		handleCommand();
		
		super.onStartCommand(intent, flags, startId);
		return START_STICKY;
	}
	

	
	/**
	 * Tear-down mirrors onCreate. clearAllNotification cancels notifications only for entries
	 * still in storage, since fired stops were cancelled when they fired. stopForeground(true)
	 * removes the header notification.
	 */
	@Override
	public void onDestroy() {
		
		try{
			if(wakeLock!=null){
				wakeLock.release();
				wakeLock = null;
			}
		}catch(Exception ex){
			
		}
		try {
			if (receiver != null){
				unregisterReceiver(receiver);
				receiver = null;
			}
			ServiceUtil.unRegisterReceiver(getApplicationContext(), receiverCancel);
			receiverCancel = null;
			ServiceUtil.unRegisterReceiver(getApplicationContext(), receiverAlarm);
			receiverAlarm = null;
			
		} catch (Exception ex) {

		}
		cancelAlarmManager();
		cancelTimer();
		clearAllNotification();
		stopForeground(true);
		
		System.out.println("BusArrivalNotification Server is destroyed!!!");
		super.onDestroy();

	}

	/**
	 * Posts the one-second tick to refreshMsgHandler on the service's thread.
	 */
	public class timerUpdateMsg extends TimerTask {
		@Override
		public void run() {
			refreshMsgHandler.obtainMessage(1).sendToTarget();
		}
	}

	/**
	 * Posts or replaces the notification for one stop under notifyID. It rebuilds the DB first
	 * when needed, and posts nothing if the route is unknown. Exceptions are printed and
	 * swallowed.
	 */
	public void notificationMsg(int notifyID,int notifyTime,String routeId, StopInfo stopInfo) {
		try {
				
				if ((ReadBusInfoDB.bInitialized == false || ReadBusInfoDB.allRouteIdList.size() == 0)) {
					DBResource.readConfig(getApplicationContext(),false);
					mLanguage = DBResource.getLanguageAndSetTranslationEncoding(getApplicationContext());
					System.out.println("Rea-initializ DBResource");
					DBResource.initialAll(getApplicationContext(), mLanguage);
				}
				
			
				RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
				if (ri != null) {
					String title = ri.name;
					String estimateTimeNote = ShowDetailInfo
							.convertEstimateTimeService(
									stopInfo.estimateTime,
									stopInfo.routeId);
					// For the -98 case the notification shows the platform text in place of a
					// countdown.
					if (stopInfo.estimateTime == -98) {
				
							estimateTimeNote = stopInfo.platform;
							timeDiff(stopInfo.platform);
							
					
					}
					String directionNote = ShowDetailInfo.getRouteDestinationFinal(stopInfo);
					title += " "+directionNote;
					String stopNote = "";
					String stopName = stopInfo.name();
					String postMsg = "";
					stopNote += " " + estimateTimeNote+postMsg;
					
					int icon = R.drawable.alarm48;
					CharSequence tickerText = "公車何時來到站提醒";
					// The offset scales with the ID; for example notifyID 60002 adds 60002*200 =
					// 12000400 ms.
					long when = System.currentTimeMillis()+notifyID*200;
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					Notification notification = ServiceUtil.getNotification(getApplicationContext(), mNotificationManager, tickerText, notifyID, icon, when);
					RemoteViews contentView = new RemoteViews(getPackageName(),
							R.layout.custom_notification);

					contentView.setTextViewText(R.id.tvNotificationTitle,
							stopNote);

	
					contentView
							.setTextViewText(R.id.tvNotificationContent, title);
					contentView.setTextViewText(R.id.tvNotificationStopName, stopName);
					contentView.setViewVisibility(R.id.tvNotificationNote, View.GONE);
					contentView.setViewVisibility(R.id.tvNotificationCarNo, View.GONE);
				
				    contentView.setImageViewResource(R.id.imgBtnNotificationHintIcon, R.drawable.busroute56);
				
				    contentView.setViewVisibility(R.id.tvNotificationAlarm, View.VISIBLE);
				    contentView.setViewVisibility(R.id.ivNotificationAlarm, View.VISIBLE);
				    // For example, notifyTime 5 in English gives "<5min".
				    String alarmNote = "<"+notifyTime+Translation.translation(mLanguage,"分鐘","min");
				    contentView.setTextViewText(R.id.tvNotificationAlarm, alarmNote);
				    notification.contentView = contentView;
					// When a route-stop intent is available, tapping the notification or its hint
					// icon opens it; the request code notifyID keeps each stop's PendingIntent
					// separate.
					Intent intentRouteStop = ServiceUtil.getRouteStopIntent(getApplicationContext(),routeId, 
							stopInfo.goBack, stopInfo.stopId,stopInfo.stopLocationId,"1");

					PendingIntent pIntent = null;
					if (intentRouteStop != null) {

						pIntent = PendingIntent.getActivity(
								getApplicationContext(), notifyID, intentRouteStop, PendingIntent.FLAG_UPDATE_CURRENT);
						notification.contentIntent = pIntent;
						
						contentView.setOnClickPendingIntent(
								R.id.imgBtnNotificationHintIcon, pIntent);
					}
					
					// Carries the notification ID, route and stop to the cancel receiver; the
					// per-stop request code, together with FLAG_CANCEL_CURRENT, keeps each stop's
					// cancel intent separate and current.
					Intent intentCancel = new Intent(ACTION_CALCELSTOP);
					intentCancel.setAction(ACTION_CALCELSTOP);
					intentCancel.putExtra(CANCELSTOP, notifyID);
					intentCancel.putExtra("RouteID", routeId);
					intentCancel.putExtra("StopID", stopInfo.stopId);
					intentCancel.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					PendingIntent pendingIntentCancel = PendingIntent
							.getBroadcast(getApplicationContext(), notifyID, intentCancel,
									PendingIntent.FLAG_CANCEL_CURRENT);
							
					contentView.setOnClickPendingIntent(
							R.id.imgBtnNotificationDelete, pendingIntentCancel);
					contentView.setViewVisibility(R.id.ivNotificationIcon, View.GONE);

					// Clear-all does not dismiss the notification; it goes away only through
					// cancel, when the alert fires or a cancel action runs.
					notification.flags |= Notification.FLAG_NO_CLEAR;
					

					System.out.println("Send Notify ID: " + notifyID);
					mNotificationManager.notify(notifyID, notification);
				}
		

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Cancels the per-stop notification of every stored entry, using the same "index +
	 * startNotificationID" rule as arrivalStopToStopEvent; a malformed index silently ends the
	 * loop.
	 */
	public void clearAllNotification() {
		try {
			
			HashMap<String, String> busStops = BusArrivalTimeStop
					.readBusArrivalStop();
			for (String key : busStops.keySet()) {
				String temp[] = busStops.get(key).split(":");
				if (temp.length == 2) {
					int notifyIdLocal = Integer.parseInt(temp[1]) + startNotificationID;
					
					NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
					ServiceUtil.getNotification(getApplicationContext(), notificationManager, "", notifyIdLocal, 
							R.drawable.ic_launcher, System.currentTimeMillis());
					notificationManager.cancel(notifyIdLocal);
				
					System.out.println("Remove notifyID:" + notifyIdLocal);
					
					
				}
			}
		} catch (Exception ex) {

		}
	}
	/**
	 * Whole minutes, truncated toward zero; for example 90 seconds gives 1 and -90 seconds gives
	 * -1.
	 */
	public static int timeDiff(Date d2, Date d1) {
		long minute = (d2.getTime() - d1.getTime()) / 1000/60;

		return (int) minute;
	}


	/**
	 * Compares an "HH:mm" bus time with the current minute, both on today's date, so only the
	 * clock times matter. A negative result wraps to the next day; for example, now 23:50 and a
	 * bus at 00:05 give -1425 + 1440 = 15. It returns 9999 when parsing fails.
	 */
	public int timeDiff(String busTime) {
		Date now = new Date();
		int timetoArrival = 9999;
		try {
			String today = String.format("%04d", now.getYear() + 1900) + "/"
					+ String.format("%02d", now.getMonth() + 1) + "/"
					+ String.format("%02d", now.getDate());
			String curTime = String.format("%02d", now.getHours()) + ":"
					+ String.format("%02d", now.getMinutes());
			SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
			Date d1 = format.parse(today + " " + curTime+":00");
	
			Date d2 = format.parse(today + " " + busTime+":00");

			timetoArrival = timeDiff(d2, d1);
			if (timetoArrival < 0) {
				timetoArrival+= 24*60;
			}

		} catch (Exception ex) {

		}
		return timetoArrival;
	}
	/**
	 * The same action and request code every time, so the intent built for cancelling matches the
	 * one that was scheduled.
	 */
	public PendingIntent getAlarmPendingIntent(){
		Intent intent = new Intent(ACTION_STARTBUSARRIVALSERVICE);
		intent.setAction(ACTION_STARTBUSARRIVALSERVICE);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return PendingIntent.getBroadcast(getApplicationContext(), ALARMINTENTID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
	/**
	 * Fires now and then about every 30000 ms (30 s), waking the device; on newer Android versions
	 * repeating alarms may be delivered inexactly.
	 */
	public void setAlaramManager(){
		PendingIntent alarmPendingIntent = getAlarmPendingIntent();
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis(), 30000, alarmPendingIntent);
		
	}
	/**
	 * Cancels only if an alarm was set here, and nulls the manager so that a second call does
	 * nothing.
	 */
	public void cancelAlarmManager(){
		if(alarmManager!=null){
			PendingIntent pi = getAlarmPendingIntent();
			alarmManager.cancel(pi);
			alarmManager = null;
		}
		
	}
}
