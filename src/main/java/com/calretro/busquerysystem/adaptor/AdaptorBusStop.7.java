package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.ToastCompat;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter that also builds and reuses the stop schedule dialog. The builder, content view, title
 * view and list adapter are created once and then updated in place on later calls.
 */
public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {

    public View dialogViewStopArrivalTime;
    public View customTitleStopArrivalTime;
    Dialog dialogStopArrivalTime;
    AlertDialog.Builder builderSingleStopArrivalTime;
    Context mContext;
    Activity activity;
    AdaptorStopScheduleList stopArrivalTimeAdapter;
    AdaptorFareInfoList fareInfoAdapter;
    String stopScheduleDate = "";
    HashMap<String, ArrayList<String>> mAllSchedule = null;
    HashMap<String, String> mDirHasArrivalTime = null;
    HashMap<String, String> mHasCarInfo = null;
    ArrayList<String> mScheduleMsg = null;

    String mStopScheduleDialogArrivalTime;
    String mStopScheduleDialogDirection;
    String mStopScheduleDialogRouteId;
    String mLanguage;

    /**
     * Mode comes from mDirHasArrivalTime for this direction. A value starting with "3" carries a
     * message, "2" means frequency only, and anything else (including null) is a fixed timetable
     * with a date picker.
     */
    public void showStopArrivalTime(String routeId, String direction,
            String arrivalTime, HashMap<String, String> stopArrivalTime,
            ArrayList<String> stopArrivalTimeSeq) {
        // The defaults 1.0 x 0.95 apply whenever the builder already exists. Only a first build in
        // non-full-screen mode switches to 0.99 x 0.9.
        float wScale;
        float hScale;
        try {
            wScale = 1.0f;
            hScale = 0.95f;
            if (this.builderSingleStopArrivalTime == null) {
                LayoutInflater inflater = this.activity.getLayoutInflater();
                this.dialogViewStopArrivalTime = inflater.inflate(
                        R.layout.adaptor_stopschedule, null);
                if(!Config.bFullScreenDialog) {
                    builderSingleStopArrivalTime = new AlertDialog.Builder(mContext);
                    wScale = 0.99F;
                    hScale = 0.9F;
                }
                else {
                    builderSingleStopArrivalTime = new AlertDialog.Builder(mContext,R.style.CustomAlertDialog);
                    Rect displayRectangle = new Rect();
                    Window window = activity.getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                    // Full-screen mode sizes the content to the activity's visible frame, which
                    // excludes the status bar.
                    dialogViewStopArrivalTime.setMinimumWidth((int)(displayRectangle.width() * 1.0f));
                    dialogViewStopArrivalTime.setMinimumHeight((int)(displayRectangle.height() * 1.0f));
                }
                builderSingleStopArrivalTime.setView(dialogViewStopArrivalTime);
                this.customTitleStopArrivalTime = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_stopschedule, null);
            }
            Button btn = (Button) this.customTitleStopArrivalTime.findViewById(R.id.btnStopScheduleDialogDate);
            btn.setText(stopScheduleDate);
            TextView tv3 = (TextView) this.customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleNoSchedule);
            tv3.setText(Translation.translation(mLanguage, "(發車頻率)","(Frequency)"));
            String schType = null;
            String schMsg = null;
            if(mDirHasArrivalTime != null) schType = mDirHasArrivalTime.get(direction);
            // The message drops the leading "3", or the first two characters when they parse to
            // 30-39. For example, "3Night" gives "Night", "34Night" gives "Night", and "345" gives
            // "5". A bare "3" gives an empty message, so the default subtitle is used.
            if(schType != null && schType.startsWith("3")) {
                schMsg = schType.substring(1); //Get the msg
                if(schType.length() > 2) {
                    //Codes 30-39 carry a two-digit prefix before the msg
                    int no = 0;
                    // If the prefix is not numeric, no stays 0 and the one-character strip is
                    // kept.
                    try { no = Integer.parseInt(schType.substring(0, 2)); } catch (Exception e) { }
                    if(no >= 30 && no <= 39)
                        schMsg = schType.substring(2); //Get the msg
                }
                btn.setVisibility(View.GONE);
                tv3.setVisibility(View.GONE);
            } else if(schType != null && schType.equals("2")) { //schType = 2
                btn.setVisibility(View.GONE);
                tv3.setVisibility(View.VISIBLE);
            } else {//Default: scheduletime type
                btn.setVisibility(View.VISIBLE);
                tv3.setVisibility(View.GONE);
                btn.setOnClickListener(clickPickDate);
            }
            Button btn2 = (Button) this.dialogViewStopArrivalTime
                    .findViewById(R.id.btnAdaptorStopScheduleBack);
            btn2.setText(Translation.translation(mLanguage, "返回", "Back"));
            btn2.setOnClickListener(clickBack);

            ListView lv = (ListView) this.dialogViewStopArrivalTime
                    .findViewById(R.id.lvAdaptorStopSchedule);
            boolean bHasDir1Schedule = false;
            // Tells the list adapter whether a direction "1" schedule exists.
            if (mAllSchedule.containsKey("1")) bHasDir1Schedule = true;

            // The first call creates the adapter. Later calls swap its data and notify, so the
            // ListView keeps the same adapter.
            if (this.stopArrivalTimeAdapter == null) {
                this.stopArrivalTimeAdapter = new AdaptorStopScheduleList(this.activity, this.mContext, routeId,
                        direction, bHasDir1Schedule, stopArrivalTime,  stopArrivalTimeSeq, mLanguage, schType);
                lv.setAdapter(this.stopArrivalTimeAdapter);
                lv.setDivider(null);
                lv.setDividerHeight(0);
            } else {
                this.stopArrivalTimeAdapter.setData(routeId, direction,
                    bHasDir1Schedule, stopArrivalTime,  stopArrivalTimeSeq, schType);
                this.stopArrivalTimeAdapter.notifyDataSetChanged();
            }
            int index  = 0;
            // Each refresh scrolls back to the first row.
            try { lv.setSelection(index); } catch(Exception e) { }
            lv.setOnItemClickListener(lvclickChangeDeparture);
            TextView tv2 = (TextView) this.dialogViewStopArrivalTime
                    .findViewById(R.id.tvAdaptorStopScheduleHint);
            tv2.setHint("");
            String defaultMsg = Translation.translation(mLanguage,
                    "點選站名可設定以該站起始的行車時間，點選發車時間可查詢其它發車時刻，注意:各站預計班表是根據過去歷史資料統計平均得到，與實際到站時間會有5-15分鐘的誤差",
                    "Click stop name to set departure and re-estimate travel time. Click departure time for showing other schedule"
            );
            // The override needs exactly two entries (Chinese, English) with a non-empty first
            // entry. The "<attach>" check runs on the translated text, so each language entry
            // needs its own prefix. "<attach>" is 8 characters, so "<attach>Last bus 23:00"
            // appends ",Last bus 23:00" to the default hint.
            if(mScheduleMsg != null && mScheduleMsg.size() == 2 && !mScheduleMsg.get(0).isEmpty()) {
                String newMsg = Translation.translation(mLanguage,
                        mScheduleMsg.get(0), mScheduleMsg.get(1) );
                if(newMsg.startsWith("<attach>"))//If only want to append to the default msg
                    defaultMsg += "," + newMsg.substring(8);
                else //change to this msg only
                    defaultMsg = newMsg;
            }
            tv2.setText(defaultMsg);
            HorizontalScrollView scrollEvent = (HorizontalScrollView) this.dialogViewStopArrivalTime.findViewById(R.id.svAdaptorStopScheduleHint);
            scrollEvent.setVisibility(View.VISIBLE);
            // Called after setText because the scroll duration depends on the final text length.
            showAnimation(tv2);

            TextView tv21 = (TextView) this.dialogViewStopArrivalTime
                    .findViewById(R.id.tvAdaptorStopScheduleName);
            tv21.setText(Translation.translation(mLanguage, "站名", "Stop Name"));
            LinearLayout ll = (LinearLayout) this.dialogViewStopArrivalTime
                    .findViewById(R.id.llAdaptorStopScheduleArrivalTime);
            TextView tv22 = (TextView) this.dialogViewStopArrivalTime
                    .findViewById(R.id.tvAdaptorStopScheduleArrivalTime);
            if(schType != null && schType.startsWith("3")) {
                ll.setVisibility(View.GONE);
            } else if(schType != null && schType.equals("2")) {
                tv22.setText(Translation.translation(mLanguage, "估計抵達", "Arrival"));
            } else {
                tv22.setText(Translation.translation(mLanguage, "抵達時間", "Arrival"));
            }
            tv22 = (TextView) this.dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleTraveltime);
            if(schType != null && schType.startsWith("3")) {
                tv22.setText(Translation.translation(mLanguage, "行車時間", "Travel Time"));
            } else {
                tv22.setText(Translation.translation(mLanguage, "行車時間", "Travel"));
            }
            TextView view = (TextView) this.dialogViewStopArrivalTime
                    .findViewById(R.id.tvAdaptorStopScheduleHint);

            RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
            TextView title = (TextView) this.customTitleStopArrivalTime
                    .findViewById(R.id.tvStopScheduleDialogTitle);
            title.setText(ri.name);
            TextView subTitle = (TextView) this.customTitleStopArrivalTime
                    .findViewById(R.id.tvStopScheduleDialogArrivalTime);
            if(schType != null && schMsg != null && !schMsg.isEmpty())
                subTitle.setText(schMsg);
            else if(schType != null && schType.equals("2"))
                subTitle.setText(Translation.translation(mLanguage, "大約發車時間", "Departure"));
            else
                subTitle.setText(Translation.translation(mLanguage, "選擇發車時間", "Departure"));
            Button edText = (Button) this.customTitleStopArrivalTime
                    .findViewById(R.id.btnStopScheduleDialogArrivalTime);
            // Kept for the click listeners, which read these fields rather than the parameters.
            mStopScheduleDialogArrivalTime = arrivalTime;
            mStopScheduleDialogDirection = direction;
            mStopScheduleDialogRouteId = routeId;
            // Only values containing ':' are treated as a time. Anything else, including null,
            // shows "-".
            if(arrivalTime != null && arrivalTime.contains(":"))
                edText.setText(arrivalTime);
            else
                edText.setText("-");
            if(schType != null && schType.startsWith("3"))
                edText.setVisibility(View.GONE);
            else
                edText.setOnClickListener(clickArrivalTime);
            Button btnGo = (Button) this.customTitleStopArrivalTime
                    .findViewById(R.id.tvStopScheduleDialogGo);
            Button btnBack = (Button) this.customTitleStopArrivalTime
                    .findViewById(R.id.tvStopScheduleDialogBack);
            if(ri != null) {
                String to = "→";
                btnGo.setText(to + ri.destination);
                btnBack.setText(to + ri.departure);
            }
            btnGo.setOnClickListener(clickDirectionGo);
            btnBack.setOnClickListener(clickDirectionBack);
            // The direction buttons are hidden when the other direction has no schedule. An empty
            // mUsedGoBack matches neither test and leaves them visible.
            if(mAllSchedule != null)
                if ((mUsedGoBack.equals("1") && !mAllSchedule.containsKey("0")) ||
                        (mUsedGoBack.equals("0") && !mAllSchedule.containsKey("1"))) {
                    btnGo.setVisibility(View.GONE);
                    btnBack.setVisibility(View.GONE);
                }
            Button btnShowCarInfo = (Button) this.customTitleStopArrivalTime
                    .findViewById(R.id.btnAdapterStopScheduleCarInfo);
            btnShowCarInfo.setText(Translation.translation(mLanguage, "行車記錄","Driving Log"));
            btnShowCarInfo.setVisibility(View.GONE);
            if (mHasCarInfo != null && mHasCarInfo.get(direction) != null &&
                    mHasCarInfo.get(direction).equals("1")) {
                btnShowCarInfo.setOnClickListener(clickShowPlateNum);
                btnShowCarInfo.setVisibility(View.VISIBLE);
            }
            // The current direction is highlighted in yellow. Any other direction value leaves the
            // colours from the previous call, since the views are reused.
            if (direction.equals("0")) {
                btnGo.setTextColor(Color.parseColor("#ffff00"));
                btnBack.setTextColor(Color.parseColor("#ffffff"));
            }
            if (direction.equals("1")) {
                btnGo.setTextColor(Color.parseColor("#ffffff"));
                btnBack.setTextColor(Color.parseColor("#ffff00"));
            }
            // Small text is used for English, the small-font setting, or when the first configured
            // city passes isSupportedGFTSCity.
            if (mLanguage.toLowerCase().contains("en") ||
                Config.bDisplaySmallFont ||
                DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))) {
                btnGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources()
                        .getDimension(R.dimen.abc_text_size_small_material));
                btnBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources()
                        .getDimension(R.dimen.abc_text_size_small_material));
            } else {
                btnGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources()
                        .getDimension(R.dimen.abc_text_size_medium_material));
                btnBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources()
                        .getDimension(R.dimen.abc_text_size_medium_material));
            }
            // The title is reattached every call, but the builder is shown only once. Later
            // updates rely on the views already inside the open dialog.
            builderSingleStopArrivalTime.setCustomTitle(customTitleStopArrivalTime);
            showADS(dialogViewStopArrivalTime);
            // A new dialog is created only when none is held. showMRTFareInfo clears it, so the
            // next call builds everything afresh.
            if (this.dialogStopArrivalTime == null) {
                this.dialogStopArrivalTime = builderSingleStopArrivalTime
                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any setup failure skips the window resize below.
            return;
        }
        // Resizing happens after show(), using display metrics times the scale. For example, 1080
        // x 2000 at 0.99 x 0.9 gives 1069 x 1800. A failure here keeps the default dialog size.
        try {
            // Set Dialog Window Size
            int width = (int) (this.mContext.getResources().getDisplayMetrics().widthPixels * wScale);
            int height = (int) (this.mContext.getResources().getDisplayMetrics().heightPixels * hScale);
            this.dialogStopArrivalTime.getWindow().setLayout(width, height);
        } catch (Exception e) {
        }
    }

    /**
     * Same list dialog without the extra custom-entry row.
     */
    public void showListView(String title, ArrayList<String> stringList, AdapterView.OnItemClickListener clickAction) {
        showListView(title, stringList, clickAction, null, null, null);
    }

    /**
     * Assigned only when a dialog with customMsg is built. Otherwise it keeps the field from an
     * earlier dialog.
     */
    EditText edCustomArrivalTime;
    public void showListView(String title, ArrayList<String> stringList, AdapterView.OnItemClickListener clickAction,
                    String customMsg, String customMsgEn, View.OnClickListener clickBtn) {
        try {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
            AdaptorStopScheduleChoiceOne adapter = new AdaptorStopScheduleChoiceOne(activity, mContext, stringList, mLanguage);
            View dialogView = activity.getLayoutInflater().inflate(R.layout.activity_stopschedulearrivaltimelist, null);
            builderSingle.setView(dialogView);
            ListView lv = (ListView) dialogView.findViewById(R.id.lvStopScheduleArrivalTimeList);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(clickAction);
            // The extra button and text field are shown only when customMsg is non-null.
            // customMsgEn may be null.
            if(customMsg != null) {
                ((LinearLayout)dialogView.findViewById(R.id.llStopScheduleArrivalTimeListExtra)).setVisibility(View.VISIBLE);
                Button btnCustom = (Button) dialogView.findViewById(R.id.btnStopScheduleArrivalTimeListExtra);
                btnCustom.setText(Translation.translation(mLanguage, customMsg, customMsgEn));
                btnCustom.setOnClickListener(clickBtn);
                edCustomArrivalTime = (EditText) dialogView.findViewById(R.id.edStopScheduleArrivalTimeListExtra);
            }

            View customTitle = activity.getLayoutInflater().inflate(
                    R.layout.custom_title_busschedule, null);
            LinearLayout linearLayout = (LinearLayout) customTitle
                    .findViewById(R.id.layoutCustomDialogTitle);
            linearLayout.setBackgroundColor(Config.getTitleColor(mContext));
            TextView tvTitle = (TextView) customTitle
                    .findViewById(R.id.tvCustomTitle);
            tvTitle.setText(title);

            builderSingle.setCustomTitle(customTitle);

            // Both list dialogs store into the same field, so it always refers to the most recent
            // one.
            dialogArrivalTimeList = builderSingle.show();
        } catch (Exception e) {
        }
    }

    Dialog dialogArrivalTimeList;
    /**
     * The choice adapter receives this adaptor, and no item click listener is set on the ListView
     * here.
     */
    public void showArrivalTimeListView(String title, ArrayList<String> stringList, AdapterView.OnItemClickListener clickAction) {
        try {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
            AdaptorStopScheduleChoiceFour adapter = new AdaptorStopScheduleChoiceFour(this, activity, mContext, stringList, mLanguage);
            View dialogView = activity.getLayoutInflater().inflate(R.layout.activity_stopschedulearrivaltimelist, null);
            builderSingle.setView(dialogView);
            ListView lv = (ListView) dialogView.findViewById(R.id.lvStopScheduleArrivalTimeList);
            lv.setAdapter(adapter);
            View customTitle = activity.getLayoutInflater().inflate(
                    R.layout.custom_title_busschedule, null);
            LinearLayout linearLayout = (LinearLayout) customTitle
                    .findViewById(R.id.layoutCustomDialogTitle);
            linearLayout.setBackgroundColor(Config.getTitleColor(mContext));
            TextView tvTitle = (TextView) customTitle
                    .findViewById(R.id.tvCustomTitle);
            tvTitle.setText(title);

            builderSingle.setCustomTitle(customTitle);

            dialogArrivalTimeList = builderSingle.show();
        } catch (Exception e) {
        }
    }

    View.OnClickListener clickPickDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dPicker.show();
        }
    };

    View.OnClickListener clickBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialogStopArrivalTime.dismiss();
        }
    };

    /**
     * Compared against "0" and "1" when deciding whether to hide the direction buttons.
     */
    String mUsedGoBack = "";
    /**
     * "0" is the outbound direction, whose label points to the route destination.
     */
    View.OnClickListener clickDirectionGo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mStopScheduleDialogDirection = "0";
            clickDirectionAction();
        }
    };

    /**
     * "1" is the return direction, whose label points to the route departure.
     */
    View.OnClickListener clickDirectionBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mStopScheduleDialogDirection = "1";
            clickDirectionAction();
        }
    };

    View.OnClickListener clickShowPlateNum = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Loads vehicle info for the route currently shown in the dialog.
                new loadCarInfoTask(mStopScheduleDialogRouteId,null,0).execute();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Handles a direction switch. With no schedule for the chosen direction, only a toast is
     * shown. Type "3" reloads at once. Codes 30-39 first take the earliest listed time as the new
     * arrival time, while other "3" values keep the current one. Types "2" and the default let the
     * user pick a time from the list.
     */
    public void clickDirectionAction() {
        try {
            ArrayList<String> arrivalTimeList = mAllSchedule.get(mStopScheduleDialogDirection);
            if(arrivalTimeList != null && arrivalTimeList.size() > 0) {
                String schType = null;
                if(mDirHasArrivalTime != null)
                    schType = mDirHasArrivalTime.get(mStopScheduleDialogDirection);
                if(schType != null && schType.startsWith("3")) {
                    //Codes 30-39 carry a two-digit prefix before the msg
                    int no = 0;
                    // Strings of two characters or fewer never parse, so no stays 0.
                    if(schType.length() > 2)
                        try { no = Integer.parseInt(schType.substring(0, 2)); } catch (Exception e) { }

                    if(no >= 30 && no <= 39)
                        mStopScheduleDialogArrivalTime = arrivalTimeList.get(0);
                    //Reload the stop schedule
                    new loadStopScheduleTask(mStopScheduleDialogRouteId,mStopScheduleDialogArrivalTime,mStopScheduleDialogDirection).execute();
                } else if(schType != null && schType.equals("2")) {
                    showArrivalTimeListView(Translation.translation(mLanguage, "請選擇假設發車時刻", "Select Near Departure Time"),
                            arrivalTimeList, clickChangeArrivalTime);
                } else {//default: scheduletime type
                    showArrivalTimeListView(Translation.translation(mLanguage, "預訂發車時刻表", "Scheduled Departure Timetable"),
                            arrivalTimeList, clickChangeArrivalTime);
                }

            } else {
                ToastCompat.makeText(this.mContext,
                        Translation.translation(mLanguage, "查無預訂時刻表", "No Schedule for this direction!"),
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The text is forced to a single line so it scrolls horizontally. Duration is 10 s plus 200 ms
     * per character beyond 15, so a 40-character hint runs (40-15)*200+10000 = 15000 ms.
     */
    public void showAnimation(TextView tv) {
        try {
            tv.setSingleLine(true);
            String event = tv.getText().toString();
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.longlefttoright);
            int len = event.length() - 15;
            if(len < 0) len = 0;
            int duration = len * 200 + 10000;//10s plus 200ms per character beyond 15
            animation.setDuration(duration);
            tv.startAnimation(animation);
        } catch (Exception e) {
        }
    }

    /**
     * Clears every cached piece of the schedule dialog so the next showStopArrivalTime rebuilds
     * from scratch. The stop argument is empty for intercity fare cities, "sequence : name" for
     * routes starting with "hkb", and the source name otherwise.
     */
    public void showMRTFareInfo(StopInfo si, String schType) {
        try {
            builderSingleStopArrivalTime = null;
            fareInfoAdapter = null;
            customTitleStopArrivalTime = null;
            dialogViewStopArrivalTime = null;
            dialogStopArrivalTime = null;

            if(Config.isIntercityFareCity(si.routeId))
                new loadMRTFareInfoTask(si.routeId,"",0).execute();
            else
                if(si.routeId.startsWith("hkb"))
                    new loadMRTFareInfoTask(si.routeId,si.sequenceNo + " : " + si.name(),0).execute();
                else
                    new loadMRTFareInfoTask(si.routeId,si.nameSrc(),0).execute();
        } catch(Exception e) {
        }
    }

    /**
     * Linear scan where the first match wins. Returns null when nothing matches or the lookup
     * throws.
     */
    public String findStopNameSrcByStopName(String routeId, String stopName) {
        try {
            ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(routeId);
            for(StopInfo si : siList) {
                if(si.name().equals(stopName))
                    return si.nameSrc();
            }
        } catch(Exception e) {
        }
        return null;
    }

    /**
     * Reverse of findStopNameSrcByStopName, with the same first-match and null rules.
     */
    public String findStopNameByStopNameSrc(String routeId, String stopNameSrc) {
        try {
            ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(routeId);
            for(StopInfo si : siList) {
                if(si.nameSrc().equals(stopNameSrc))
                    return si.name();
            }
        } catch(Exception e) {
        }
        return null;
    }
}
