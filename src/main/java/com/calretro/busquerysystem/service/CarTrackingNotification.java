/*
 * Tracks chosen buses for the user. It keeps an ongoing foreground notification and one
 * notification per tracked bus showing its distance to a stop, and it raises an overlay alert with
 * an alarm sound when a bus comes within a set distance of a chosen stop. Each refresh pass runs
 * timerRefresh on a worker thread: carTrackingToCarEvent rebuilds carEventList from the entries
 * stored by CarTracking, refreshBusLocationInfo and fillCarEvent attach live positions, and then a
 * message to refreshHandler runs refresh, which shows the alerts and the notifications. Passes are
 * started by each start command, a Timer, the screen turning on, and a repeating 30-second alarm
 * broadcast. carEventList and lastCarLocation are shared across these threads, which is why the
 * methods that touch them are synchronized.
 */
package com.calretro.busquerysystem.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.MrtNearestStationLookup;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.HMAC_SHA1;
import com.calretro.busquerysystem.BasicMapDemoActivity;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.DBResource;
import com.calretro.busquerysystem.ShowDetailInfo;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystem.recentinfo.CarTracking;
import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Started service with no binding. onCreate must run before the refresh paths, because it sets the
 * package-prefixed action names and registers the receivers.
 */
public class CarTrackingNotification extends Service {
    /**
     * Base for per-bus notification IDs. Each ID is this value plus the number stored for the
     * entry, so a stored value of "5" gives ID 305.
     */
    public static final int startNotificationID = 300;

    /**
     * Used as the foreground notification ID and as the request code of the "cancel all" broadcast
     * PendingIntent.
     */
    public static final int ONGOING_NOTIFICATION_ID = 99997;
    /**
     * Receivers returned by ServiceUtil.registerReceiver for the two cancel actions. They are
     * passed back to ServiceUtil.unRegisterReceiver in onDestroy.
     */
    public NotificationActionReceiver2[] receiverCancel = null;
    public NotificationActionReceiver2[] receiverStartTracking = null;
    /**
     * Request code of the alarm broadcast. getAlarmPendingIntent reuses it, so setting and
     * cancelling the alarm refer to the same PendingIntent.
     */
    public int ALARMINTENTID = 88300;
    public static final String CANCELALLCARTRACKING = "CANCELALLCARTRACKING";
    public static final String CANCELCARTRACKING = "CANCELCARTRACKING";
    /**
     * These defaults are overwritten by setActionName with names prefixed by the package. Anything
     * that builds or registers these actions before that call sees the unprefixed value.
     */
    public static String ACTION_CANCELALLCARTRACKING = "CANCELALLCARTRACKING2";
    public static String ACTION_CANCELCARTRACKING = "CANCELCARTRACKING2";
    public static String ACTION_STARTCARTRACKINGSERVICE = "STARTCARTRACKINGSERVICE";
    /**
     * Static so the static prepareNotificationHead can read it. It is reloaded in onCreate,
     * handleCommand and notificationMsg. Only the exact value "En" switches the alert dialog to
     * English.
     */
    public static String mLanguage = "Zh_tw"; //["Zh_tw" or "En"]
    public static String appName = "";
    public ArrayList<StopInfo> notifyStopInfoList = new ArrayList<StopInfo>();

    /**
     * When false, showBusGetOffAlert still shows the dialog but plays no ringtone.
     */
    public static boolean bSoundEffect = true;
    public MediaPlayer mRingTone;
    /**
     * Every player started by an alert. stopMusic stops, releases and forgets all of them, so no
     * player is left running after the OK button is pressed.
     */
    public ArrayList<MediaPlayer> mRingToneList = new ArrayList<MediaPlayer>();

    /**
     * Shared between showCarTrackingTask's onPreExecute and onPostExecute. It is dismissed only if
     * it is still showing.
     */
    ProgressDialog barProgressDialog;

    BroadcastReceiver receiver = null;
    /**
     * Non-null only while the repeating alarm is set. cancelAlarmManager uses this to skip
     * cancelling when nothing was scheduled.
     */
    public AlarmManager alarmManager = null;

    public static void startService(Context context) {
        Intent intent = new Intent(context, CarTrackingNotification.class);
        context.startService(intent);
    }

    /**
     * Runs off the main thread: it reloads the tracked events and bus positions, then posts
     * message 1 so that notifications and dialogs are built through refreshHandler.
     */
    public class timerRefresh extends TimerTask {

        /**
         * Steps run in order: events must be rebuilt before positions are filled, and the UI work
         * is handed to the handler rather than done on this thread.
         */
        public void run() {
            carTrackingToCarEvent();
            refreshBusLocationInfo();
            refreshHandler.obtainMessage(1).sendToTarget();
        }

    }

    /**
     * Null whenever no refresh timer is scheduled. cancelTimer resets it and setupRefreshTimer
     * relies on that to schedule at most one.
     */
    Timer timer1;

    /**
     * Created while the service object is built, so it is bound to the looper of the thread that
     * built it, which is the main thread. Any message it receives, whatever its what value,
     * triggers a full refresh.
     */
    public Handler refreshHandler = new Handler() {
        public void handleMessage(Message msg) {
            refresh();
        }
    };

    /**
     * One tracked bus. Some fields are parsed from the stored key, and the rest (stopInfo through
     * azimuth) are filled by fillCarEvent on each pass.
     */
    public class CarEvent {
        public String routeIdPlateNum;
        public String routeId;
        public String plateNum;
        public String notificationStopName;
        public double notificationLat;
        public double notificationLog;
        /**
         * Kept as text and shown as "<" plus this value in the bus notification. The numeric
         * trigger is notificationDistance.
         */
        public String alarmDistance;
        /**
         * Alert threshold in the same unit as distance. showBusGetOffAlert fires when distance is
         * at or below it.
         */
        public int notificationDistance;
        public int notifyID;

        /**
         * Stays null until fillCarEvent finds the bus. The alert path and the map intent both skip
         * an event while it is null.
         */
        public StopInfo stopInfo = null;
        public double lat;
        public double log;
        /**
         * Distance to the nearest or next stop, or to the alarm stop for alarm events.
         * notificationMsg shows it rounded to whole units.
         */
        public double distance = 0;
        public String speed = "";
        public String azimuth = "";

        /**
         * Splits the key on ':'. Two parts are route and plate, for plain tracking, for example
         * "R1:ABC" gives routeId "R1" and plateNum "ABC". Seven parts add an alarm stop. For any
         * other count, routeId and plateNum stay null and notificationStopName stays "".
         */
        public CarEvent(String routeIdPlateNum, int notifyID) {
            this.notificationStopName = "";
            this.notificationDistance = 0;
            this.alarmDistance = "";

            String[] temp = routeIdPlateNum.split(":");
            if (temp.length == 2) {
                this.routeIdPlateNum = routeIdPlateNum;
                this.routeId = temp[0];
                this.plateNum = temp[1];
                this.notifyID = notifyID;
                // Null marks plain tracking with no alarm. fillCarEvent, showBusGetOffAlert and
                // notificationMsg all branch on this.
                this.notificationStopName = null;
            } else if (temp.length == 7) {
                //[0]RouteID: [1]CarNO: [2]StopName: [3]mLat: [4]mLog: [5]AlarmDistance: [6]NotificationDistance
                this.routeIdPlateNum = routeIdPlateNum;
                this.routeId = temp[0];
                this.plateNum = temp[1];
                this.notificationStopName = temp[2];
                // A malformed number throws out of the constructor. In carTrackingToCarEvent that
                // is caught outside the loop, so entries not yet processed are skipped for that
                // pass.
                this.notificationLat = Double.parseDouble(temp[3]);
                this.notificationLog = Double.parseDouble(temp[4]);
                this.alarmDistance = temp[5];
                this.notificationDistance = Integer.parseInt(temp[6]);
                this.notifyID = notifyID;
            }
        }


    }

    /**
     * Rebuilt from storage on every pass, so changes made to CarTracking elsewhere show up at the
     * next refresh.
     */
    public ArrayList<CarEvent> carEventList = new ArrayList<CarEvent>();


    /**
     * Builds carEventList from the stored map. Each key becomes a CarEvent, and the stored value
     * sets its notification ID. Entries with a null value, or a key that is not 2 or 7
     * colon-separated parts, are dropped.
     */
    public synchronized void carTrackingToCarEvent() {
        this.carEventList.clear();
        try {

            HashMap<String, String> carInfo = CarTracking.readBusArrivalStop();

            // No stored entries means nothing to track. The service stops itself and its timer,
            // and the list stays empty, so a later refresh also removes the ongoing notification.
            if (carInfo.size() == 0) {
                System.out.println("No remaining carInfo ");
                this.stopSelf();
                cancelTimer();

            } else {
                Iterator it = carInfo.keySet().iterator();
                while (it.hasNext()) {
                    String routeIdPlateNum = (String) it.next();
                    String temp2 = carInfo.get(routeIdPlateNum);
                    if (temp2 != null) {
                        // For example, a stored value of "3" gives notifyID 303. A value that is
                        // not a number throws and ends the loop for this pass.
                        int notifyID = startNotificationID + Integer.parseInt(temp2);
                        String[] temp = routeIdPlateNum.split(":");
                        if (temp.length == 2 || temp.length == 7) {
                            this.carEventList.add(new CarEvent(routeIdPlateNum, notifyID));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Posts or updates one notification per current event. It is synchronized with the methods
     * that rebuild and trim carEventList.
     */
    public synchronized void sendNotifyListNotification() {
        Iterator itr = carEventList.iterator();
        while (itr.hasNext()) {
            CarEvent ce = (CarEvent) itr.next();
            System.out.println("Send notification: " + ce.routeIdPlateNum);
            notificationMsg(ce);
        }
    }

    /**
     * Registers a receiver for both screen broadcasts. Only screen-on starts an immediate refresh
     * pass. A registration failure is ignored silently.
     */
    public void onScreenOn() {
        try {

            //屏幕亮屏广播
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            //屏幕灭屏广播
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

            receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        // Nothing to do when the screen turns off
                    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                        System.out.println("Screen on cartracking");
                        // A separate thread because timerRefresh.run fetches bus positions. Its
                        // result still reaches the UI through refreshHandler.
                        new Thread(new timerRefresh()).start();
                    }
                }
            };

            registerReceiver(receiver, intentFilter);

        } catch (Exception ex) {
        }
    }

    /**
     * Prefixes the action names with the package name. They are static, so every instance and the
     * static notification builder share the new values.
     */
    public void setActionName() {
        try {
            ACTION_CANCELALLCARTRACKING = this.getPackageName() + ".CANCELALLCARTRACKING" + "2";
            ACTION_CANCELCARTRACKING = this.getPackageName() + ".CANCELCARTRACKING" + "2";
            ACTION_STARTCARTRACKINGSERVICE = this.getPackageName() + ".STARTCARTRACKINGSERVICE";
        } catch (Exception exd) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Must come before the receivers are registered and the foreground notification is
            // built, because both read the action name fields.
            setActionName();

            HMAC_SHA1.init();
            Config.enableAPI(false);
            DBResource.readConfig(this.getApplicationContext(), false);
            mLanguage = DBResource.getLanguageAndSetTranslationEncoding(this.getApplicationContext());
            appName = DBResource.getAppName(this.getApplicationContext(), mLanguage);

        } catch (Exception ex) {
        }

        // Registration is done through ServiceUtil. The handling of these actions is defined
        // there.
        this.receiverCancel = ServiceUtil.registerReceiver(this.getApplicationContext(), new String[]{ACTION_CANCELALLCARTRACKING, ACTION_CANCELCARTRACKING});

        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notificationHead = prepareNotificationHead(this.getApplicationContext(), mNotificationManager);

        // startForeground is skipped when building the notification failed, in which case
        // prepareNotificationHead returns null.
        if (notificationHead != null) {
            startForeground(ONGOING_NOTIFICATION_ID, notificationHead);
        }

        // Screen-on refreshes, the receiver for the start action and the 30-second alarm are all
        // set up once per service instance here.
        onScreenOn();

        this.receiverStartTracking = ServiceUtil.registerReceiver(this.getApplicationContext(), new String[]{ACTION_STARTCARTRACKINGSERVICE});

        setAlaramManager();

    }

    /**
     * Builds the ongoing notification with a custom layout. Its delete button and "Cancel All"
     * text both send ACTION_CANCELALLCARTRACKING. It returns null if ServiceUtil.getNotification
     * throws or returns null, and may return a partly configured notification if a later step
     * throws.
     */
    public static Notification prepareNotificationHead(Context gContext, NotificationManager mNotificationManager) {
        Notification notification = null;
        try {
            notification = ServiceUtil.getNotification(gContext, mNotificationManager, "\u516c\u8eca\u4f55\u8eca\u4f86\u8eca\u8f1b\u8ffd\u8e2a", ONGOING_NOTIFICATION_ID, R.drawable.ic_launcher, System.currentTimeMillis() * 2);
            RemoteViews contentView = new RemoteViews(gContext.getPackageName(), R.layout.custom_notification_title);
            contentView.setTextViewText(R.id.tvNotificationTitle, Translation.translation(mLanguage, "公車追蹤定位服務執行中", "Bus Tracking notification in service"));
            contentView.setTextViewText(R.id.tvNotificationContent, appName);
            contentView.setTextViewText(R.id.tvNotificationNote, Translation.translation(mLanguage, "全部取消", "Cancel All"));
            contentView.setImageViewResource(R.id.ivNotificationIcon, R.drawable.car56);
            notification.contentView = contentView;
            // Plain assignment replaces any flags ServiceUtil.getNotification set, unlike the
            // per-bus notifications, which OR in their flag.
            notification.flags = Notification.FLAG_HIGH_PRIORITY;

            Intent intentCancel = new Intent(ACTION_CANCELALLCARTRACKING);
            intentCancel.setAction(ACTION_CANCELALLCARTRACKING);
            intentCancel.putExtra(CANCELCARTRACKING, ONGOING_NOTIFICATION_ID);
            intentCancel.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code, so
            // the extras are always the current ones.
            PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(gContext, ONGOING_NOTIFICATION_ID, intentCancel,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            contentView.setOnClickPendingIntent(R.id.imgBtnNotificationDelete, pendingIntentCancel);
            contentView.setOnClickPendingIntent(R.id.tvNotificationNote, pendingIntentCancel);
            contentView.setViewVisibility(R.id.imgBtnNotificationSound, View.GONE);

        } catch (Exception ex) {
        }
        return notification;
    }

    /**
     * Linear scan for the stop closest to the bus among stops whose goBack text equals the bus
     * direction as a string. It returns null when the list is empty or no stop has that direction,
     * and on any exception.
     */
    public StopInfo findNearestStopInfo(ArrayList<StopInfo> siList, BusLocationInfo bl) {
        StopInfo siOut = null;

        try {
            double minDistance = 999999999;
            for (StopInfo si : siList) {
                if (si.goBack.equals(bl.direction + "")) {
                    double dist = GPSDistance.GetDistance(si.lat(), si.log(), bl.lat, bl.log);

                    if (dist < minDistance) {
                        minDistance = dist;
                        siOut = si;
                    }

                }

            }
        } catch (Exception ex) {
        }
        return siOut;
    }

    /**
     * Returns the stop in the same direction whose sequenceNo is one higher. For example, sequence
     * 7 gives 8. At the last stop, or on error, it returns curStop itself.
     */
    public StopInfo findNextStop(ArrayList<StopInfo> siList, StopInfo curStop) {
        StopInfo si;
        try {
            for (int i = 0; i < siList.size(); i++) {
                si = siList.get(i);
                if (si.goBack.equals(curStop.goBack) && si.sequenceNo == (curStop.sequenceNo + 1)) {
                    return si;
                }
            }
        } catch (Exception ex) {
        }
        return curStop;
    }


    /**
     * Gathers positions for every event in carEventList. An exception at any event ends the pass,
     * so later events keep their old or empty position data.
     */
    public synchronized void refreshBusLocationInfo() {
        try {

            HashMap<String, ArrayList<BusLocationInfo>> blMap = new HashMap<String, ArrayList<BusLocationInfo>>();

            for (CarEvent ce : this.carEventList) {
                // One MrtNearestStationLookup.getBusLocation call per route per pass. A null result is stored as null,
                // so the next event on that route fetches again.
                ArrayList<BusLocationInfo> biList = blMap.get(ce.routeId);
                if (biList == null) {
                    biList = MrtNearestStationLookup.getBusLocation(ce.routeId);
                    blMap.put(ce.routeId, biList);
                }

                if (biList != null) {
                    fillCarEvent(ce, biList);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Last position seen per plate, kept across passes. It is keyed by plate only, so the same
     * plate on two tracked routes shares one entry.
     */
    public HashMap<String, String> lastCarLocation = new HashMap<String, String>();    //[plateNum: lat:log]

    /**
     * Finds the bus with the event's plate, picks its nearest stop, and if the bus was nearer that
     * stop last time, treats it as past the stop and moves on to the next one. For example, 40
     * before and 60 now gives the next stop. If the plate is absent, or no stop matches its
     * direction, the event is left unchanged.
     */
    public void fillCarEvent(CarEvent ce, ArrayList<BusLocationInfo> biList) {
        try {

            ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(ce.routeId);
            if (siList != null) {
                for (BusLocationInfo bi : biList) {
                    if (bi.plateNum.equals(ce.plateNum)) {
                        StopInfo si = findNearestStopInfo(siList, bi);
                        double distance = GPSDistance.GetDistance(si.lat(), si.log(), bi.lat, bi.log);

                        if (lastCarLocation.containsKey(ce.plateNum)) {
                            String[] temp = lastCarLocation.get(ce.plateNum).split(":");
                            double lastLat = Double.parseDouble(temp[0]);
                            double lastLog = Double.parseDouble(temp[1]);
                            double lastDistance = GPSDistance.GetDistance(si.lat(), si.log(), lastLat, lastLog);
                            if (lastDistance < distance) {
                                //Bus has go to next stops
                                si = findNextStop(siList, si);

                                distance = GPSDistance.GetDistance(si.lat(), si.log(), bi.lat, bi.log);
                            }

                        }

                        // Alarm events measure straight to the chosen stop's coordinates. The stop
                        // found above is still kept in stopInfo for labels.
                        if (ce.notificationStopName != null) {
                            //Redo the distence
                            distance = GPSDistance.GetDistance(ce.notificationLat, ce.notificationLog, bi.lat, bi.log);
                        }

                        ce.stopInfo = si;
                        ce.distance = distance;
                        ce.lat = bi.lat;
                        ce.log = bi.log;
                        ce.speed = bi.speed;
                        ce.azimuth = bi.azimuth;

                        // Stored after the comparison so the next pass compares against this
                        // position.
                        lastCarLocation.put(ce.plateNum, ce.lat + ":" + ce.log);
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Also sets timer1 to null when it was already null, which keeps setupRefreshTimer's null
     * check valid after any cancel.
     */
    public void cancelTimer() {
        try {
            if (this.timer1 != null) {
                this.timer1.cancel();
                this.timer1.purge();
            }
            this.timer1 = null;
        } catch (Exception ex) {
        }
    }

    public void setupRefreshTimer() {
        if (this.timer1 == null) {
            this.timer1 = new Timer();
            // First pass after 10 seconds, then every 20 seconds. Each pass runs on the timer's
            // own thread.
            this.timer1.schedule(new timerRefresh(), 10000, 20000);
        }
    }

    /**
     * Runs on the handler's thread. Alerts go first because showBusGetOffAlert removes triggered
     * events, so those get no updated notification, and the list can become empty here, which
     * stops the service.
     */
    public void refresh() {
        showBusGetOffAlert();

        if (this.carEventList.size() == 0) {
            //沒有車輛資訊需要顯示
            this.cancelTimer();
            // Cancels the ongoing notification before stopSelf, since the list is empty and
            // nothing remains to display.
            NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(CarTrackingNotification.ONGOING_NOTIFICATION_ID);
            this.stopSelf();

        } else {
            sendNotifyListNotification();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on every start command, including the repeating alarm path if it leads back here. It
     * reloads config and language, reinitialises the database if it is empty, starts one immediate
     * pass, and ensures the timer exists.
     */
    public void handleCommand() {
        try {

            System.out.println("handlecommand is called");


            try {
                HMAC_SHA1.init();
                Config.enableAPI(false);
                DBResource.readConfig(this.getApplicationContext(), false);
                mLanguage = DBResource.getLanguageAndSetTranslationEncoding(this.getApplicationContext());
            } catch (Exception exd1) {
            }


            // Re-initialize DBResource
            if (ReadBusInfoDB.bInitialized == false || ReadBusInfoDB.allRouteIdList.size() == 0) {
                System.out.println("Rea-initializ DBResource");
                DBResource.initialAll(this.getApplicationContext(), mLanguage);
            }

            new Thread(new timerRefresh()).start();

            setupRefreshTimer();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {

        // handleCommand starts its own worker thread, so this returns without waiting for network
        // work.
        handleCommand();

        super.onStartCommand(intent, flag, startId);
        //代表Service被 kill後，還是會被重新實例化，但是不會接收到arguments
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
                receiver = null;
            }

            ServiceUtil.unRegisterReceiver(this.getApplicationContext(), receiverCancel);
            receiverCancel = null;

            ServiceUtil.unRegisterReceiver(this.getApplicationContext(), receiverStartTracking);
            receiverStartTracking = null;
        } catch (Exception e) {
        }

        cancelAlarmManager();

        cancelTimer();

        // Works from the stored entries, not carEventList, so it covers buses not yet loaded into
        // the list.
        clearAllNotification();

        // The true argument also removes the ongoing notification posted by startForeground.
        stopForeground(true);

        System.out.println("CarTrackingNotification Server is destroyed!!!");

        super.onDestroy();
    }

    /*
     *
     * If CurrentDistance <= Alarm Distance, ALERT "上下車提醒"
     * */
    synchronized private void showBusGetOffAlert() {
        try {


            for (int i = 0; i < this.carEventList.size(); i++) {

                CarEvent ce = this.carEventList.get(i);

                if (ce.notificationStopName != null && ce.stopInfo != null) {
                    // Triggers when distance <= notificationDistance. Events whose bus has not
                    // been located yet are skipped.
                    if (!(ce.distance > ce.notificationDistance)) {

                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        String appName = DBResource.getAppName(this.getApplicationContext(), mLanguage);
                        String titlePositive = "";

                        // Only "En" gives the English title and button. Any other value uses the
                        // Chinese text.
                        if (mLanguage.equals("En")) {
                            alert.setTitle(appName + " Bus Arrival Notification");
                            titlePositive = "OK";
                        } else {
                            alert.setTitle(appName + "上下車提醒");
                            titlePositive = Translation.translation("確定");
                        }

                        RouteInfo ri = ReadBusInfoDB.getRouteInfo(ce.routeId);
                        if (ri != null) {
                            Date now = new Date();
                            String time = "";
                            String currentTimeNote = Translation.translation(mLanguage, "目前時間", "Current Time");

                            try {
                                // Formats the current time as HH:mm, so 9:05 becomes "09:05". If
                                // formatting fails, time stays empty.
                                time = String.format("%02d", Integer.valueOf(now.getHours())) + ":" + String.format("%02d", Integer.valueOf(now.getMinutes()));
                            } catch (Exception timeException) {
                            }

                            String preMsg = Translation.translation(mLanguage, "距離", "Distance to ");
                            String postMsg = Translation.translation(mLanguage, "", "");

                            String subTitle = ri.name + " " + ShowDetailInfo.getRouteDestinationFinal(ce.stopInfo);
                            // Distance is printed unrounded here, unlike the rounded value in
                            // notificationMsg.
                            String msg = preMsg + " " + ce.notificationStopName + " " + ce.distance + Translation.translation(mLanguage, "公尺", "m");
                            msg = msg + postMsg + "\n" + "\n" + "(" + currentTimeNote + " " + time + ")";

                            msg = subTitle + "\n" + "\n" + msg;

                            alert.setMessage(msg);

                            // Pressing OK stops every ringtone started by any alert before
                            // dismissing this dialog.
                            alert.setPositiveButton(titlePositive, new android.content.DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try {
                                        stopMusic();
                                    } catch (Exception ex) {
                                    }

                                    dialog.dismiss();
                                }
                            });

                            alert.setCancelable(false);

                            try {
                                AlertDialog alertDialog = alert.create();

                                int LAYOUT_FLAG;
                                // The dialog belongs to a service, not an activity window, so it
                                // needs an overlay window type. API 26 and above uses
                                // TYPE_APPLICATION_OVERLAY, older versions use TYPE_SYSTEM_ALERT.
                                // A refused window surfaces as BadTokenException, which is caught.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                                } else {
                                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                                }

                                alertDialog.getWindow().setType(LAYOUT_FLAG);

                                alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                );

                                alertDialog.setCanceledOnTouchOutside(false);
                                alertDialog.setCancelable(false);
                                alertDialog.show();

                                // Dim and blur are applied after show, once the window attributes
                                // exist.
                                WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
                                lp.dimAmount = 1.0f;
                                alertDialog.getWindow().setAttributes(lp);
                                alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

                            } catch (android.view.WindowManager.BadTokenException e) {
                                e.printStackTrace();
                            } catch (Exception ex) {
                            }

                            try {
                                if (bSoundEffect) {
                                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                                    // Stops all earlier alarm sounds first, so only the newest
                                    // alert is ringing.
                                    stopMusic();
                                    this.mRingTone = MediaPlayer.create(this.getApplicationContext(), notification);
                                    if (this.mRingTone != null) {
                                        this.mRingTone.start();
                                        this.mRingToneList.add(this.mRingTone);
                                    }
                                }

                            } catch (Exception ex) {
                            }


                            // Removed from storage so the next carTrackingToCarEvent does not
                            // recreate it, then removed from the list and its notification
                            // cancelled.
                            CarTracking.remove(ce.routeIdPlateNum);

                            this.carEventList.remove(i);
                            NotificationManager notificationManager = (NotificationManager) this.getApplicationContext()
                                    .getSystemService(Context.NOTIFICATION_SERVICE);

                            ServiceUtil.getNotification(this.getApplicationContext(), notificationManager, "", ce.notifyID, R.drawable.ic_launcher, System.currentTimeMillis());

                            notificationManager.cancel(ce.notifyID);

                            // The removal shifted later events down by one, so the same index is
                            // checked again.
                            i--;
                        }
                    }
                }
            }


        } catch (Exception alertException) {
            alertException.printStackTrace();
        }
    }


    /**
     * Each player is stopped and released, then the list is cleared. An exception partway leaves
     * the list uncleared.
     */
    public void stopMusic() {
        try {

            for (MediaPlayer mp : this.mRingToneList) {
                mp.stop();
                mp.release();
            }
            mRingToneList.clear();

        } catch (Exception ex) {
        }
    }

    /**
     * Builds the per-bus notification. The title line holds the distance, the content holds the
     * route name and direction, and the stop line holds the alarm or nearest stop name. An event
     * with no stopInfo gets a "no car information" text and an empty distance. Events whose route
     * is not found get no notification.
     */
    public void notificationMsg(CarEvent ce) {
        try {

            // Re-initialize DBResource
            if (ReadBusInfoDB.bInitialized == false || ReadBusInfoDB.allRouteIdList.size() == 0) {
                DBResource.readConfig(this.getApplicationContext(), false);
                mLanguage = DBResource.getLanguageAndSetTranslationEncoding(this.getApplicationContext());

                System.out.println("Rea-initializ DBResource");
                DBResource.initialAll(this.getApplicationContext(), mLanguage);
            }


            StopInfo stopInfo = ce.stopInfo;
            String routeId = ce.routeId;


            RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
            if (ri != null) {
                int notifyID = ce.notifyID;

                String title = ri.name;
                // Rounds to whole units, so 123.6 becomes "124".
                String estimateTimeNote = String.format("%.0f", ce.distance);
                String meter = "";
                String stopNote;
                if (stopInfo != null) {
                    String directionNote = ShowDetailInfo.getRouteDestinationFinal(stopInfo);
                    title = title + " " + directionNote;
                    String stopName = "";
                    if (ce.notificationStopName != null) {
                        stopName = ce.notificationStopName;
                    } else {
                        stopName = stopInfo.name();
                    }

                    String preMsg = Translation.translation(mLanguage, "距離", "To ") + stopName;
                    meter = estimateTimeNote + Translation.translation(mLanguage, "公尺", " m");

                    stopNote = preMsg;
                } else {
                    stopNote = Translation.translation(mLanguage, "目前查無此車輛的定位資訊", "No car information right now");
                }

                int icon = R.drawable.car56;
                // Offsets the timestamp per ID, for example ID 305 adds 61000 ms, giving each bus
                // notification a distinct time.
                long when = System.currentTimeMillis() + (notifyID * 200);

                NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = ServiceUtil.getNotification(this.getApplicationContext(), mNotificationManager, "公車定位", notifyID, icon, when);

                RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
                contentView.setTextViewText(R.id.tvNotificationTitle, meter);
                contentView.setTextViewText(R.id.tvNotificationContent, title);
                contentView.setTextViewText(R.id.tvNotificationStopName, stopNote);
                contentView.setTextViewText(R.id.tvNotificationCarNo, ce.plateNum);
                contentView.setViewVisibility(R.id.tvNotificationCarNo, View.VISIBLE);
                contentView.setViewVisibility(R.id.tvNotificationNote, View.GONE);
                contentView.setViewVisibility(R.id.imgBtnNotificationHintIcon, View.VISIBLE);
                contentView.setImageViewResource(R.id.imgBtnNotificationHintIcon, R.drawable.busmap48);

                if (ce.notificationStopName != null) {
                    contentView.setViewVisibility(R.id.tvNotificationAlarm, View.VISIBLE);
                    contentView.setViewVisibility(R.id.ivNotificationAlarm, View.VISIBLE);
                    // Only alarm events show the alarm icon and the "<" plus alarmDistance label.
                    contentView.setTextViewText(R.id.tvNotificationAlarm, "<" + ce.alarmDistance);
                }
                notification.contentView = contentView;


                Intent intentBusLocationMap = getBusLocationMapIntent(this.getApplicationContext(), ce);
                if (intentBusLocationMap != null) {
                    // The request code is notifyID, so each bus keeps its own PendingIntent.
                    // FLAG_UPDATE_CURRENT refreshes its extras with the newest position on every
                    // pass.
                    PendingIntent pIntent = PendingIntent.getActivity(this.getApplicationContext(), notifyID, intentBusLocationMap, PendingIntent.FLAG_UPDATE_CURRENT);
                    notification.contentIntent = pIntent;

                    contentView.setOnClickPendingIntent(R.id.imgBtnNotificationHintIcon, notification.contentIntent);
                }


                // The cancel broadcast carries notifyID, the full stored key under "RouteID" and
                // the plate under "StopID". The request code notifyID keeps each bus's cancel
                // intent separate.
                Intent intentCancel = new Intent(ACTION_CANCELCARTRACKING);
                intentCancel.setAction(ACTION_CANCELCARTRACKING);
                intentCancel.putExtra(CANCELCARTRACKING, notifyID);
                intentCancel.putExtra("RouteID", ce.routeIdPlateNum);
                intentCancel.putExtra("StopID", ce.plateNum);
                intentCancel.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(this.getApplicationContext(), notifyID, intentCancel,
                        PendingIntent.FLAG_CANCEL_CURRENT);

                contentView.setOnClickPendingIntent(R.id.imgBtnNotificationDelete, pendingIntentCancel);


                contentView.setViewVisibility(R.id.ivNotificationIcon, View.GONE);

                // FLAG_NO_CLEAR is ORed in so a swipe does not remove the notification. The delete
                // button is the way to remove it.
                notification.flags |= Notification.FLAG_NO_CLEAR;

                mNotificationManager.notify(notifyID, notification);


            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancels the notification for each stored entry, using the same startNotificationID plus
     * value rule as carTrackingToCarEvent. A non-numeric value ends the loop silently.
     */
    public void clearAllNotification() {
        try {

            HashMap<String, String> busStops = CarTracking.readBusArrivalStop();
            Iterator it = busStops.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                String value = busStops.get(key);
                int notifyIdLocal = startNotificationID + Integer.parseInt(value);

                NotificationManager notificationManager = (NotificationManager) this.getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                ServiceUtil.getNotification(this.getApplicationContext(), notificationManager, "", notifyIdLocal, R.drawable.ic_launcher, System.currentTimeMillis());
                notificationManager.cancel(notifyIdLocal);

                System.out.println("Remove notifyID-carTracking:" + notifyIdLocal);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the map intent for one bus. It returns null when the bus has no stopInfo, or when any
     * step throws, for example when the route is not found.
     */
    public Intent getBusLocationMapIntent(Context context, CarEvent ce) {
        Intent intentResult = null;

        try {
            String routeId = ce.routeId;

            StopInfo stopInfo = ce.stopInfo;

            if (stopInfo != null) {


                // Keeps only the stops in the bus's direction, in list order. Their names get a
                // 1-based index, so the first becomes "[1] name".
                ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
                ArrayList<StopInfo> stopInfoListFilter = new ArrayList<StopInfo>();
                for (StopInfo si : stopInfoList) {
                    if (si.goBack.equals(stopInfo.goBack)) {
                        stopInfoListFilter.add(si);
                    }
                }

                ArrayList<BusLocationInfo> busLocationInfoListFilter = new ArrayList<BusLocationInfo>();
                // A single-bus list for the map. The direction is parsed from the stop's goBack
                // text.
                busLocationInfoListFilter.add(new BusLocationInfo(ce.plateNum, ce.lat, ce.log, Integer.parseInt(stopInfo.goBack), ce.speed, ce.azimuth));


                String stopName[] = new String[stopInfoListFilter.size()];
                double lagitudes[] = new double[stopInfoListFilter.size()];
                double logitudes[] = new double[stopInfoListFilter.size()];
                String[] stopId = new String[stopInfoListFilter.size()];


                for (int ii = 0; ii < stopInfoListFilter.size(); ii++) {
                    stopName[ii] = "[" + (ii + 1) + "] " + stopInfoListFilter.get(ii).name();
                    lagitudes[ii] = stopInfoListFilter.get(ii).lat();
                    logitudes[ii] = stopInfoListFilter.get(ii).log();
                    stopId[ii] = stopInfoListFilter.get(ii).stopId;
                }


                Intent intent = new Intent(context, BasicMapDemoActivity.class);


                RouteInfo rInfo = ReadBusInfoDB.getRouteInfo(routeId);


                String routeName = rInfo.name;

                String busdirection = "";
                String temp = "";
                // goBack "0" is labelled with the route's destination, and any other value with
                // its departure. An empty name adds no direction text.
                if (stopInfo.goBack.equals("0")) {
                    //go stop id is zero
                    temp = rInfo.destination;
                } else {
                    temp = rInfo.departure;
                }

                if (!temp.isEmpty()) {
                    busdirection = " " + Translation.translation("往") + " " + temp + " ";
                }
                String subTitle = Translation.translation(mLanguage, "公車位置", "Car Position");
                if (rInfo != null) {
                    intent.putExtra("Title", routeName + busdirection + subTitle);
                } else {
                    intent.putExtra("Title", routeName + subTitle);
                }
                intent.putExtra("StopName", stopName);
                intent.putExtra("Lagitude", lagitudes);
                intent.putExtra("Logitude", logitudes);

                intent.putExtra("Language", mLanguage);
                intent.putExtra("FocusLagitude", ce.lat);
                intent.putExtra("FocusLogitude", ce.log);

                intent.putExtra("DetailMarker", true);
                intent.putExtra("BusTracking", ce.plateNum);
                intent.putExtra("KeepSnippet", true);

                intent.putExtra("StopID", stopId);
                intent.putExtra("RouteID", routeId);

                intent.putExtra("ShowInstruction", Translation.translation(mLanguage, "點選站牌可設定上下車提醒", "Click on stop name to set bus location notification"));

                intent.putExtra("BusLocation", busLocationInfoListFilter);
                intentResult = intent;
            }
        } catch (Exception ex) {
        }
        return intentResult;
    }


    /**
     * Rebuilds the same broadcast with the same request code each time, so setAlaramManager and
     * cancelAlarmManager address the same alarm.
     */
    public PendingIntent getAlarmPendingIntent() {
        Intent intent = new Intent(ACTION_STARTCARTRACKINGSERVICE);
        intent.setAction(ACTION_STARTCARTRACKINGSERVICE);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getBroadcast(this.getApplicationContext(), ALARMINTENTID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }


    public void setAlaramManager() {


        PendingIntent pi = getAlarmPendingIntent();

        alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP fires even while the device sleeps. The first broadcast is due immediately,
        // then every 30000 ms.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 30000L, pi);


    }

    /**
     * Nulls the field afterwards so a second call does nothing.
     */
    public void cancelAlarmManager() {

        if (alarmManager != null) {
            PendingIntent pi = getAlarmPendingIntent();
            alarmManager.cancel(pi);
            alarmManager = null;
        }

    }


    /**
     * Opens the map for one bus without a running service. The instance is created with new, and
     * this path only uses the passed context, static fields and lastCarLocation of that fresh
     * instance.
     */
    public static void showCarTracking(Activity activity, Context context, String routeId, String plateNum) {

        try {
            CarTrackingNotification ctn = new CarTrackingNotification();
            ctn.showCarTrackingIn(activity, context, routeId, plateNum);

        } catch (Exception ex) {

        }
    }

    public void showCarTrackingIn(Activity activity, Context context, String routeId, String plateNum) {

        try {
            new showCarTrackingTask(activity, context, routeId, plateNum).execute();

        } catch (Exception ex) {

        }
    }

    /**
     * Any exception is swallowed, so on failure no map opens and nothing is shown to the user.
     */
    public void showCarTrackingInside(Activity activity, Context context, CarEvent ce) {
        try {

            Intent pIntent = getBusLocationMapIntent(context, ce);

            activity.startActivity(pIntent);


        } catch (Exception ex) {

        }
    }

    /**
     * Fetches positions off the main thread while a progress dialog is shown, then opens the map
     * on the main thread.
     */
    private class showCarTrackingTask extends AsyncTask<String, Void, CarEvent> {

        CarEvent ce;
        Context mContext;
        Activity mActivity;

        public showCarTrackingTask(Activity activity, Context context, String routeId, String plateNum) {
            this.mContext = context;
            this.mActivity = activity;


            // ID 0 because this path posts no notification.
            this.ce = new CarEvent(routeId + ":" + plateNum, 0);


        }

        @Override
        protected void onPreExecute() {
            // Indeterminate dialog with a transparent background and a custom layout in place of
            // the standard text.
            barProgressDialog = ProgressDialog.show(mContext, null, null, true);
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            barProgressDialog.setContentView(R.layout.progress_bar);

        }

        @Override
        protected CarEvent doInBackground(String... params) {
            CarEvent ce = null;
            try {
                // A null list makes fillCarEvent's loop throw inside its own try, so the event is
                // returned without stopInfo and the map intent becomes null.
                ArrayList<BusLocationInfo> biList = MrtNearestStationLookup.getBusLocation(this.ce.routeId);
                // Runs off the main thread because MrtNearestStationLookup.getBusLocation is fetched here.
                fillCarEvent(this.ce, biList);
                ce = this.ce;

            } catch (Exception ex) {
                ex.printStackTrace();
                ce = null;
            }

            return ce;
        }

        @Override
        protected void onPostExecute(CarEvent ce) {

            // Dismissed before the map is launched, whether or not the lookup succeeded.
            if (barProgressDialog != null) {
                if (barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }
            }

            try {
                showCarTrackingInside(this.mActivity, this.mContext, ce);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


}
