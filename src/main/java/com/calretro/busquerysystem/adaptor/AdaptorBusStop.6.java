package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.BaseAdapter;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.StopArrivalTime;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.GetPermission;
import com.calretro.busquerysystem.RouteStopActivity;
import com.calretro.busquerysystem.ShowDetailInfo;
import com.calretro.busquerysystem.ShowOneStopActivity;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystem.image.IconGenerator;
import com.calretro.busquerysystem.nearby.NearbyActivity;
import com.calretro.busquerysystem.nearby.NearbyTypes;
import com.calretro.busquerysystem.recentinfo.BusArrivalTimeStop;
import com.calretro.busquerysystem.service.BusArrivalNotification;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
    Context mContext;
    Activity activity;
    String mLanguage;
    HashMap<String, ArrayList<String>> mAllSchedule = null;
    String stopScheduleDate = "";
    public int mMinutes;
    String mUsedGoBack = "";
    Dialog dialogStopArrivalTime;
    public View customTitleStopArrivalTime;
    public View dialogViewStopArrivalTime;
    AdaptorStopScheduleList stopArrivalTimeAdapter;
    AlertDialog.Builder builderSingleStopArrivalTime;
    DatePickerDialog dPicker;
    StopInfo mClickedStopInfo;

    public void showMarkerInfo(GoogleMap map, ArrayList<StopInfo> siList, int markIndex, int minD1Base) {
        try {
            // Clears earlier markers so that calling this again redraws the map instead of
            // stacking markers.
            map.clear();
            double lat = 0, log = 0;
            try {
                RouteStopActivity rsa = (RouteStopActivity) activity;
                LatLng latLng = rsa.getCurrentLocation();
                if (latLng != null) {
                    lat = latLng.latitude;
                    log = latLng.longitude;
                }
            } catch (Exception e) {
            }
            // Runs one pass past the end of siList; that extra pass adds the current-location
            // marker. If the activity is not a RouteStopActivity or has no location, that marker
            // sits at latitude 0, longitude 0.
            for (int i = 0; i < siList.size() + 1; i++) {
                MarkerOptions mOptions = new MarkerOptions();
                if (i == siList.size()) {
                    String name = Translation.translation(mLanguage, "目前位置", "Current Location");
                    mOptions.position(new LatLng(lat, log));
                    mOptions.snippet(name);
                    IconGenerator ig = new IconGenerator(mContext);
                    ig.setImageType(R.drawable.markerhere48);
                    ig.setBackground(null);
                    ig.setTextColor(Color.parseColor("#0000aa"));
                    ig.setTextSize(10);
                    ig.setContentPadding(2, 0, 2, 0);
                    mOptions.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon(name)));
                    map.addMarker(mOptions);
                } else {
                    StopInfo si = siList.get(i);
                    mOptions.position(new LatLng(si.lat(), si.log()));
                    mOptions.snippet(si.name());
                    IconGenerator ig = new IconGenerator(mContext);
                    // Only the stop whose sequence number equals markIndex gets the larger style.
                    if (si.sequenceNo == markIndex) {
                        ig.setStyle(3);
                        ig.setTextSize(10);
                    } else {
                        ig.setStyle(5);
                        ig.setTextSize(9);
                    }
                    ig.setContentPadding(2, 0, 2, 0);
                    int seq = si.sequenceNo;
                    if (si.goBack.equals("1")) {
                        // Stops with goBack "1" are renumbered from minD1Base, so the first one
                        // shows as [1]. With minD1Base 30, sequence 32 shows as [3].
                        seq = seq - minD1Base + 1;
                    }
                    mOptions.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon("[" + seq + "] " + si.name())));
                    mOptions.title(si.name());
                    map.addMarker(mOptions);
                }
            }
        } catch (Exception e) {
        }
    }

    public void setArrivalTimeNotification(int minutes) {
        try {
            // Stored first so that setArrivalTimeNotificationInside can read it when it runs
            // later.
            mMinutes = minutes;
            GetPermission gp = new GetPermission();
            // Continues only when the check returns true. Otherwise nothing is registered here.
            if (gp.showDisplayOverOtherAppAlertMessage(mContext, activity, mLanguage, 101)) {
                setArrivalTimeNotificationInside();
            }
        } catch (Exception e) {
        }
    }

    public void setArrivalTimeNotificationInside() {
        try {
            StopInfo si = mClickedStopInfo;
            // The key is "stopId:routeId" and the value is the minutes as text. It needs
            // mClickedStopInfo to be set; if it is null, the exception is swallowed and no service
            // starts.
            BusArrivalTimeStop.add(si.stopId + ":" + si.routeId, "" + mMinutes);
            BusArrivalNotification.startService(mContext);
            showArrivalServiceAlertMessage("公車到站時間提醒資訊已顯示在螢幕上方狀態列 即使關閉APP 您仍可隨時檢視公車動態\n注意:使用此功能會在背景偵測公車動態,所以會多耗一些電力,請在不需此功能時,點選全部取消來關閉本項背景服務", "Bus arrival information are shown on notification tool bar. The arrival time is dynamically updated even if APP is closed.\nNote: Using this function will dynamically detect bus status in background, so it will consume more power. Please turn off this function when you don't need this background service.");
        } catch (Exception e) {

        }
    }

    public void showOneStop(StopInfo stopInfo) {
        try {
            String routeId = stopInfo.routeId;
            double radius = 250;// meters to find transfer stop
            String showTransferRoute = "1";
            // Routes with these prefixes search for transfer stops within 500 m instead of 250 m.
            if (routeId.startsWith("tmr") || routeId.startsWith("kmr") || routeId.startsWith("tam")) {
                radius = 500;// meters to find transfer stop
                showTransferRoute = "1";
            }
            String name = stopInfo.name();
            String stopLocationId = stopInfo.stopLocationId;
            ArrayList<StopInfo> newStopInfoList = Util.getTransferStopInfo(stopInfo.lat(), stopInfo.log(), radius);
            // When no stop lies within the radius, the activity is not opened.
            if ((newStopInfoList == null) || (newStopInfoList.isEmpty())) return;
            double latStop = stopInfo.lat();
            double logStop = stopInfo.log();
            Intent intent = new Intent(mContext, ShowOneStopActivity.class);
            intent.putExtra("StopInfoList", newStopInfoList);
            if (showTransferRoute != null) {
                intent.putExtra("ShowTransferRoute", showTransferRoute);
            } else {
                intent.putExtra("RouteID", stopLocationId);
            }
            intent.putExtra("Radius", radius);
            intent.putExtra("StopName", new String[]{Translation.translation("目前位置"), name});
            // Index 0 pairs with the current-location name and holds 0. Index 1 is the stop,
            // matching StopName.
            intent.putExtra("Lagitude", new double[]{0, latStop});
            intent.putExtra("Logitude", new double[]{0, logStop});
            intent.putExtra("Language", mLanguage);

            mContext.startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void showNearbySight(StopInfo stopInfo) {
        Intent intent = new Intent(mContext, NearbyActivity.class);
        intent.putExtra("lagitude", stopInfo.lat());
        intent.putExtra("logitude", stopInfo.log());
        intent.putExtra("Title", stopInfo.name());
        intent.putExtra("Language", mLanguage);
        intent.putExtra("query", NearbyTypes.AllTypeName[0]);
        mContext.startActivity(intent);
    }

    public String formatStopArrivalTime(ArrayList<StopArrivalTime> stopArrivalTimeList, String routeId) {
        StringBuilder sb = new StringBuilder();
        for (StopArrivalTime sat : stopArrivalTimeList) {
            // The separator goes before every entry but the first. An empty list returns "".
            if (!sb.toString().isEmpty()) sb.append("<br>");
            String timeString = ShowDetailInfo.convertEstimateTime(sat.arrivalTime, routeId);
            String platform = sat.platform;
            if ((platform != null) && (platform.equals("null"))) platform = "";
            String desc = "<b><font color=\"#0000aa\"> " + timeString + "</font></b>, <b><font color=\"#55aabb\">"
                    + sat.lineName + "</font></b> to " + sat.destination;
            sb.append(desc);
        }
        return sb.toString();
    }

    public String getToday() {
        Date now = new Date();
        // Date.getYear counts from 1900 and getMonth starts at 0, hence the offsets. The result is
        // zero-padded "yyyy-MM-dd".
        String date = String.format("%04d", now.getYear() + 1900) + "-" + String.format("%02d", now.getMonth() + 1) + "-" + String.format("%02d", now.getDate());
        return date;
    }

    public String getWeekDay(String date) {
        int weekDay = 0;
        try {
            Date inputDate = new SimpleDateFormat("yyyy-MM-dd").parse(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(inputDate);
            // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday). When weeks start on Sunday this becomes
            // 0 to 6, otherwise it stays 1 to 7. A date that fails to parse gives "0".
            boolean isFirstSunday = (calendar.getFirstDayOfWeek() == Calendar.SUNDAY);
            weekDay = calendar.get(Calendar.DAY_OF_WEEK);
            if (isFirstSunday) {
                weekDay = weekDay - 1;
            }
        } catch (Exception e) {
        }
        return weekDay + "";
    }

    public void showAllSchedule(StopInfo si, String usedGoBack) {
        try {
            mUsedGoBack = usedGoBack;
            String arrivalTime = si.platform;
            // platform holds the time only when it looks like "HH:mm" (five characters with a
            // colon). Otherwise the next scheduled time for this direction is used.
            if ((arrivalTime == null) || (!arrivalTime.contains(":")) || (arrivalTime.length() != 5)) {
                ArrayList<String> arrivalTimeList = mAllSchedule.get(usedGoBack);
                if (arrivalTimeList != null) {
                    Date now = new Date();
                    String curTime = String.format("%02d", now.getHours()) + ":" + String.format("%02d", now.getMinutes());
                    for (String at : arrivalTimeList) {
                        // A plain string comparison orders the times correctly because both sides
                        // are zero-padded "HH:mm". The first entry at or after the current time
                        // wins.
                        if (at.compareTo(curTime) >= 0) {
                            arrivalTime = at;
                            break;
                        }
                    }
                }
                // If every scheduled time is already past, the day's last entry is used. If the
                // list is missing or empty, arrivalTime keeps its unusable value.
                if ((arrivalTime == null) || (!arrivalTime.contains(":")) || (arrivalTime.length() != 5)) {
                    if ((arrivalTimeList != null) && (arrivalTimeList.size() > 0)) {
                        arrivalTime = arrivalTimeList.get(arrivalTimeList.size() - 1);
                    }
                }
            }
            // Uses the same "yyyy-MM-dd" form that getWeekDay parses.
            stopScheduleDate = getToday();

            Calendar calendar = Calendar.getInstance();
            // Starts the picker at today. Calendar.MONTH is zero-based, as DatePickerDialog
            // expects.
            dPicker = new DatePickerDialog(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK,
                    datePickerListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            // Cleared before the load starts, so no dialog, view or adapter from an earlier call
            // stays in these fields.
            builderSingleStopArrivalTime = null;
            stopArrivalTimeAdapter = null;
            customTitleStopArrivalTime = null;
            dialogViewStopArrivalTime = null;
            dialogStopArrivalTime = null;
            new loadStopScheduleTask(si.routeId, arrivalTime, usedGoBack).execute();
        } catch (Exception e) {
        }
    }

}
