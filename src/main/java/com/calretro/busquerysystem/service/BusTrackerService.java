/*
 * Runs a sticky foreground Android service whose ongoing notification holds shortcut buttons for
 * train, high-speed rail, arriving bus, nearby stop, route input and favorite stop screens, plus a
 * stop button sent as a broadcast. The static start helpers set serviceType before starting the
 * service, and onCreate reads it to hide the buttons that don't fit that mode. Both onCreate and
 * onStartCommand reload config and language, and rebuild the database when its static route data
 * is missing. The stop action name is built from the package name before the receiver is
 * registered, and onDestroy unregisters it.
 */
package com.calretro.busquerysystem.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.util.HMAC_SHA1;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.DBResource;
import com.calretro.busquerysystemtch.R;

public class BusTrackerService extends Service
{
	/**
	 * Serves as both the foreground notification id and the request code of the stop broadcast's
	 * PendingIntent.
	 */
	public final static int ONGOING_NOTIFICATION_ID = 88888;
	/**
	 * setActionName replaces this default with a package-prefixed name before the receiver and the
	 * stop intent use it.
	 */
	public static String ACTION_STOPSERVICE = "STOPBUSTRACKERSERVICE2";
	/**
	 * Mode flag, 0 for bus and 1 for train; it is read only in onCreate, so calling a start helper
	 * on a running service leaves the buttons unchanged.
	 */
	public static int serviceType = 0;
	NotificationActionReceiver2[] receiverCancel = null;
	public String mLanguage = "Zh_tw";

	public static void startService(Context context){
		serviceType = 0;
	    Intent intent = new Intent(context, BusTrackerService.class);
	    context.startService(intent);
	}
	
	public static void startServiceTrain(Context context){
		serviceType = 1;
	    Intent intent = new Intent(context, BusTrackerService.class);
	    context.startService(intent);
	}
	
	/**
	 * If getPackageName throws, the exception is swallowed and the default action name stays.
	 */
	public void setActionName(){
		try{
			ACTION_STOPSERVICE = getPackageName() + ".STOPBUSTRACKERSERVICE2";
		} catch (Exception ex) {};
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		String appName = "";
		// One exception here skips every later step in the block, leaving mLanguage at its default
		// and appName empty, so the notification title is blank.
		try{
			setActionName();
			//Initial encryption module
			HMAC_SHA1.init();
			Config.enableAPI(false);
			DBResource.readConfig(getApplicationContext(), false);
			mLanguage = DBResource.getLanguageAndSetTranslationEncoding(getApplicationContext());
			appName = DBResource.getAppName(getApplicationContext(), mLanguage);
		} catch (Exception ex) {};
		
		// Rebuilds when the static data was never loaded or holds no routes, as after a sticky
		// restart in a fresh process.
		if(!ReadBusInfoDB.bInitialized || ReadBusInfoDB.allRouteIdList.size() == 0){
			System.out.println("Rea-initializ DBResource");
			DBResource.initialAll(getApplicationContext(), mLanguage);
		}
		
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification notification = ServiceUtil.getNotification(getApplicationContext(), 
				mNotificationManager, "公車何車來服務", ONGOING_NOTIFICATION_ID, R.drawable.ic_launcher, 2*System.currentTimeMillis());
		 
		receiverCancel = ServiceUtil.registerReceiver(getApplicationContext(), new String[]{ACTION_STOPSERVICE});
		 
		 RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification_bustracker);
		 contentView.setTextViewText(R.id.tvNotificationTitle, appName ); 
         
		 notification.contentView= contentView;
		 // Plain assignment replaces any flags that getNotification had already set.
		 notification.flags = 128; 
		 
		  // Define the Intent for the first button
		 Intent intentTra = ServiceUtil.getTrainSeviceIntent(getApplicationContext(), mLanguage, "TRA");
		 // Request codes 1 to 6 are distinct so the six activity PendingIntents are not merged
		 // into one, which FLAG_UPDATE_CURRENT would otherwise overwrite.
		 PendingIntent pIntentTra = 
					PendingIntent.getActivity(getApplicationContext(), 1, intentTra, PendingIntent.FLAG_UPDATE_CURRENT);
		 contentView.setOnClickPendingIntent(R.id.imgBtnNotificationTrain, pIntentTra);
		 
		 // Define the Intent for the 2nd button
		 Intent intentThsr = ServiceUtil.getTrainSeviceIntent(getApplicationContext(), mLanguage, "THSR");
		 PendingIntent pIntentThsr = 
					PendingIntent.getActivity(getApplicationContext(), 2, intentThsr, PendingIntent.FLAG_UPDATE_CURRENT);
		 contentView.setOnClickPendingIntent(R.id.imgBtnNotificationThsr, pIntentThsr);
		 
		 // Define the Intent for the 3rd button
		 Intent intentArrivalBus = ServiceUtil.getArrivalBusIntent(getApplicationContext(), mLanguage);
		 PendingIntent pIntentArrivalBus = 
					PendingIntent.getActivity(getApplicationContext(), 3, intentArrivalBus, PendingIntent.FLAG_UPDATE_CURRENT);
		 contentView.setOnClickPendingIntent(R.id.imgBtnNotificationArrivalBus, pIntentArrivalBus);
		 
		 // Define the Intent for the 4th button
		 Intent intentNearStop = ServiceUtil.getNearStopIntent(getApplicationContext(), mLanguage);
		 PendingIntent pIntentNearStop = 
					PendingIntent.getActivity(getApplicationContext(), 4, intentNearStop, PendingIntent.FLAG_UPDATE_CURRENT);
		 contentView.setOnClickPendingIntent(R.id.imgBtnNotificationNearStop, pIntentNearStop);
		 
		 // Define the Intent for the 5th button
		 Intent intentRouteInput = ServiceUtil.getRouteInputIntent(getApplicationContext(), mLanguage);
		 PendingIntent pIntentRouteInput = 
					PendingIntent.getActivity(getApplicationContext(), 5, intentRouteInput, PendingIntent.FLAG_UPDATE_CURRENT);
		 contentView.setOnClickPendingIntent(R.id.imgBtnNotificationRouteInput, pIntentRouteInput);
		 
		 // Define the Intent for the 6th button
		 Intent intentFavoriteStop = ServiceUtil.getFavoriteStopIntent(getApplicationContext(), mLanguage);
		 PendingIntent pIntentFavoriteStop = 
					PendingIntent.getActivity(getApplicationContext(), 6, intentFavoriteStop, PendingIntent.FLAG_UPDATE_CURRENT);
		 contentView.setOnClickPendingIntent(R.id.imgBtnNotificationFavoriteStop, pIntentFavoriteStop);
		 
		 // With type 0 the visible buttons are arriving bus, nearby stop, route input and favorite
		 // stop; with type 1 they are train, high-speed rail and route input; any other value
		 // hides nothing.
		 if(serviceType == 0){
			 contentView.setViewVisibility(R.id.imgBtnNotificationTrain, View.GONE);
			 contentView.setViewVisibility(R.id.imgBtnNotificationThsr, View.GONE);
		 }
		 else if(serviceType == 1){
			 contentView.setViewVisibility(R.id.imgBtnNotificationArrivalBus, View.GONE);
			 contentView.setViewVisibility(R.id.imgBtnNotificationNearStop, View.GONE);
			 contentView.setViewVisibility(R.id.imgBtnNotificationFavoriteStop, View.GONE);
		 }
		 
		  	 // Define the Intent for the 7th button cancel
		 Intent intentCancel = new Intent(ACTION_STOPSERVICE);
		 intentCancel.setAction(ACTION_STOPSERVICE);
		 intentCancel.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 // FLAG_CANCEL_CURRENT discards an earlier stop PendingIntent with the same id before
		 // creating this one.
		 PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(this, ONGOING_NOTIFICATION_ID, intentCancel, PendingIntent.FLAG_CANCEL_CURRENT);
		 contentView.setOnClickPendingIntent(R.id.imgBtnNotificationDelete, pendingIntentCancel);
		 
		 // Called last so the shown notification already carries the finished layout and all click
		 // handlers.
		 startForeground(ONGOING_NOTIFICATION_ID, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}
	
	/**
	 * Repeats the init from onCreate without touching the notification; the outer catch logs a
	 * failure from initialAll instead of letting it escape.
	 */
	public void handleCommand(){
		try{
            System.out.println("handlecommand is called");
            try{
	            //Initial encryption module
	            HMAC_SHA1.init();
	            Config.enableAPI(false);
	            DBResource.readConfig(getApplicationContext(), false); 
	            mLanguage = DBResource.getLanguageAndSetTranslationEncoding(getApplicationContext());
            } catch (Exception ex) {}
            
            if(!ReadBusInfoDB.bInitialized || ReadBusInfoDB.allRouteIdList.size() == 0){
            	System.out.println("Rea-initializ DBResource");
				DBResource.initialAll(getApplicationContext(), mLanguage);
			}
        } catch(Exception ex) {
        	ex.printStackTrace();
        }
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // Runs on every start request, including a sticky restart where the intent may be null;
        // handleCommand never reads the intent.
        handleCommand();
        super.onStartCommand(intent, flag, startId);
        // START_STICKY asks the system to recreate the service after its process is killed.
        return Service.START_STICKY;
    }
	
	@Override
	public void onDestroy() {
		System.out.println("BusTracker Service is destroyed!!!");
		try{
			// The null check and reset keep a second onDestroy from unregistering the same
			// receivers twice.
			if(receiverCancel != null){
				ServiceUtil.unRegisterReceiver(getApplicationContext(), receiverCancel);
				receiverCancel = null;
			}
		} catch (Exception ex) {}
	    // Passing true also removes the ongoing notification.
	    stopForeground(true);
	    super.onDestroy();
	 }
}
