package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.ToastCompat;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystem.recentinfo.CarTracking;
import com.calretro.busquerysystem.recentinfo.RecentArrivalServiceAlert;
import com.calretro.busquerysystem.recentinfo.RecentCarTrackingServiceAlert;
import com.calretro.busquerysystem.recentinfo.RecentXiaoMiServiceAlert;
import com.calretro.busquerysystem.service.CarTrackingNotification;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback{

    AdaptorCarInfo carInfoArrivalTimeAdapter;
    int mCarInfoDateIndex = 0; // 0:today other:yesterday
    public String mClickedPlateNumRouteId;
    public ArrayList<String> mClickedPlateNumList;
    public String mClickedPlateNum = "";

    public Dialog dialogXiaoMi;
    public Dialog dialogPlateNum;
    Dialog dialogPlateNumList;

    Dialog dialog;

    String mLanguage;
    Activity activity;
    Context mContext;

    View.OnClickListener clickCarInfoTracking = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            carTracking(mClickedPlateNumRouteId, mClickedPlateNum);
        }
    };

    /**
     * Returns an empty list for a null array. If reading any entry throws, the entries read so far
     * are returned as they are, unsorted, because the sort is skipped.
     */
    public ArrayList<String> getPlateNumList(JSONArray jArr)
    {
        ArrayList<String> plateNumList = new ArrayList<>();
        if (jArr == null)
            return plateNumList;
        try {
            for (int i = 0; i < jArr.length(); i++)
                plateNumList.add(jArr.getString(i));

            // sort plate numbers alphabetically
            Collections.sort(plateNumList, new Comparator<String>() {
                @Override
                public int compare(String arg0, String arg1) {
                    // String.compareTo orders by character code, not by numeric value, so "10"
                    // comes before "9" and "ABC-100" before "ABC-99".
                    return arg0.compareTo(arg1);
                }
            });
        }
        catch (Exception e)
        {

        }
        return plateNumList;
    }

    /**
     * The object must have "p" (plate number), "car" (rows for the list) and "l" (other plate
     * numbers). If any key is missing, the JSONException is swallowed and no dialog appears. A
     * null object gives only a toast.
     */
    public void showCarInfo(final String RouteId,final JSONObject jObj, final int dateIndex)
    {
        try {

            // This is set before the null check, so the date index changes even when no data is
            // shown.
            mCarInfoDateIndex = dateIndex;
            if (jObj == null) {
                ToastCompat
                        .makeText(
                                mContext,
                                Translation.translation(mLanguage, "查無行車記錄資料", "History driving information unavailable"),
                                Toast.LENGTH_SHORT).show();
                return;
            }

            final String plateNum = jObj.getString("p");
            final JSONArray jArray = jObj.getJSONArray("car");

            // The route id is stored before "l" is read. A missing "l" therefore leaves a new
            // route id next to the previous plate list.
            mClickedPlateNumRouteId = RouteId;
            mClickedPlateNumList = getPlateNumList(jObj.getJSONArray("l"));

            carInfoArrivalTimeAdapter = new AdaptorCarInfo(activity,mContext, RouteId, jArray,mLanguage);
            AlertDialog.Builder builderSingle;
            // Sets the window size as a share of the display. Full screen uses 100% by 95%,
            // otherwise 99% by 90%. For a 1080x2340 display, the non-full-screen size is
            // 1069x2106.
            float wScale = 1.0f, hScale=0.95f;
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.activity_stopschedulearrivaltimelist, null);
            if (!Config.bFullScreenDialog) {
                builderSingle = new AlertDialog.Builder(mContext);
                wScale = 0.99f;
                hScale = 0.90f;
            }
            else
            {
                builderSingle = new AlertDialog.Builder(mContext, R.style.CustomAlertDialog);
                Rect displayRectangle = new Rect();
                Window window = activity.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                // The minimum size comes from the visible frame, which leaves out the system bars.
                // The final size is still set by setLayout after show().
                dialogView.setMinimumWidth((int)(displayRectangle.width() * 1f));
                dialogView.setMinimumHeight((int)(displayRectangle.height() * 1f));
            }

            builderSingle.setView(dialogView);

            Button btn = (Button) dialogView.findViewById(R.id.btnStopScheduleArrivalTimeListBtn);
            btn.setVisibility(View.VISIBLE);
            btn.setText(Translation.translation(mLanguage, "上下車到站提醒", "Bus location notification"));
            btn.setOnClickListener(clickGetOffNotification);

            ListView lv = (ListView) dialogView.findViewById(R.id.lvStopScheduleArrivalTimeList);
            lv.setAdapter(carInfoArrivalTimeAdapter);
            lv.setOnItemClickListener(lvclickCarInfoItem);
            lv.setDividerHeight(0);
            lv.setDivider(null);
            try {
                // Selecting the last row opens the list scrolled to the most recent entry. It is
                // skipped on an empty adapter, where the index would be -1.
                if (carInfoArrivalTimeAdapter.getCount() > 0)
                    lv.setSelection(carInfoArrivalTimeAdapter.getCount() - 1);
            }
            catch (Exception e){}

            View customTitle = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_carinfo, null);
            LinearLayout linearLayout = (LinearLayout) customTitle.findViewById(R.id.layoutCustomDialogTitle);
            linearLayout.setBackgroundColor(Config.getTitleColor(mContext));

            // Title
            TextView tvTitle = (TextView) customTitle.findViewById(R.id.tvCarInfoDialogTitle);
            String title;
            if(dateIndex == 0)
                title = Translation.translation(mLanguage, "今日行車記錄", "Driving Log Today");
            else
                title = Translation.translation(mLanguage, "昨日行車記錄", "Driving Log Yesterday");
            tvTitle.setText(title);

            // Choose other plate num
            TextView subTitle = (TextView) customTitle.findViewById(R.id.tvCarInfoDialogPlateNum);
            subTitle.setText(Translation.translation(mLanguage, "選擇其它車牌號碼", "Select Other CarNo"));
            Button btnPlateNum = (Button) customTitle.findViewById(R.id.btnCarInfoDialogPlateNum);
            btnPlateNum.setText(plateNum);
            // The tracking button and the get-on/off notification read this field, so it must hold
            // the plate shown in this dialog.
            mClickedPlateNum = plateNum;
            btnPlateNum.setOnClickListener(clickPlateNumList);

            // Choose date
            subTitle = (TextView) customTitle.findViewById(R.id.tvCarInfoDialogChooseDate);
            subTitle.setText(Translation.translation(mLanguage, "日期", "Date"));
            Button btnDate = (Button) customTitle.findViewById(R.id.btnCarInfoDialogDate);
            if(dateIndex == 0)
                btnDate.setText(Translation.translation(mLanguage, "今日", "Today"));
            else
                btnDate.setText(Translation.translation(mLanguage, "昨日", "Yesterday"));
            btnDate.setOnClickListener(clickCarInfoDateList);

            // Tracking
            Button btnTracking = (Button) customTitle.findViewById(R.id.btnCarInfoDialogTracking);
            btnTracking.setText(Translation.translation(mLanguage, "追蹤", "Track"));
            btnTracking.setOnClickListener(clickCarInfoTracking);

            builderSingle.setCustomTitle(customTitle);
            // Failures in the ad view or the hint are swallowed here so the dialog is still shown.
            try {
                LinearLayout llAdview = (LinearLayout) dialogView.findViewById(R.id.llAdView);
                llAdview.setVisibility(View.VISIBLE);
                showADS(dialogView);
                showDrivingLogHint();
            }
            catch(Exception e){}
            // setLayout is applied after show() so the size takes effect on the window that is
            // actually displayed.
            dialogPlateNum = builderSingle.show();

            int displayWidth = (int)(activity.getResources().getDisplayMetrics().widthPixels * wScale);
            int displayHeight = (int)(activity.getResources().getDisplayMetrics().heightPixels * hScale);

            dialogPlateNum.getWindow().setLayout(displayWidth, displayHeight);
            try {
                // The previous dialog is dismissed only after the new one is up. This avoids a gap
                // where neither is visible.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

            } catch (Exception e) {
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * The dialog cannot be cancelled, so only the button closes it. Unlike the other two alerts,
     * it does not check a stored flag before showing. Any such check has to happen before the
     * call.
     */
    public void showArrivalServiceAlertXiaoMiHint(String MsgTw, String MsgEn)
    {
        try {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
            final LayoutInflater inflater = activity.getLayoutInflater();
            builderSingle.setCancelable(false);
            builderSingle.create();

            final View dialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
            builderSingle.setView(dialogView);

            TextView textView = (TextView) dialogView.findViewById(R.id.tvAdaptorConfirmText);
            textView.setText(Translation.translation(mLanguage,MsgTw,MsgEn));
            CheckBox cb = (CheckBox)dialogView.findViewById(R.id.cbAdaptorConfigm);
            cb.setText(Translation.translation(mLanguage,"下次不再顯示","Never show again"));
            Button btn = (Button)dialogView.findViewById(R.id.btnAdaptorConfirm);
            btn.setText(Translation.translation(mLanguage,"我瞭解了","I understand that"));
            btn.setTag(cb);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    Button btn = (Button)arg0;
                    CheckBox cb = (CheckBox)btn.getTag();
                    if (cb.isChecked()) {
                        // remember not to show again
                        RecentXiaoMiServiceAlert.writeRecentLanguage("1");
                    }
                    // dialogXiaoMi holds whichever confirm dialog was shown last, and all three
                    // alert methods assign it.
                    dialogXiaoMi.dismiss();
                    onDisplayPopupPermission();
                }
            });

            // create and set custom title
            View customTitle = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
            TextView tvTitle = (TextView) customTitle.findViewById(R.id.tvCustomDialogTitleMain);
            tvTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
            builderSingle.setCustomTitle(customTitle);


            dialogXiaoMi = builderSingle.show();

        } catch (Exception e) {
        }
    }

    public void showArrivalServiceAlertMessage(String MsgTw, String MsgEn)
    {
        try {
            // Any non-null stored value suppresses the alert. The button writes "1" when "Never
            // show again" is ticked.
            String NoteMsg = RecentArrivalServiceAlert.readRecentLanguage();
            if (NoteMsg != null)
                return;

            AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
            final LayoutInflater inflater = activity.getLayoutInflater();
            builderSingle.setCancelable(false);
            builderSingle.create();

            final View dialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
            builderSingle.setView(dialogView);

            TextView textView = (TextView) dialogView.findViewById(R.id.tvAdaptorConfirmText);
            textView.setText(Translation.translation(mLanguage,MsgTw,MsgEn));
            CheckBox cb = (CheckBox)dialogView.findViewById(R.id.cbAdaptorConfigm);
            cb.setText(Translation.translation(mLanguage,"下次不再顯示","Never show again"));
            Button btn = (Button)dialogView.findViewById(R.id.btnAdaptorConfirm);
            btn.setText(Translation.translation(mLanguage,"我瞭解了","I understand that"));
            btn.setTag(cb);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    Button btn = (Button)arg0;
                    CheckBox cb = (CheckBox)btn.getTag();
                    if (cb.isChecked()) {
                        // remember not to show again
                        RecentArrivalServiceAlert.writeRecentLanguage("1");
                    }
                    dialogXiaoMi.dismiss();
                }
            });

            // create and set custom title
            View customTitle = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
            TextView tvTitle = (TextView) customTitle.findViewById(R.id.tvCustomDialogTitleMain);
            tvTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
            builderSingle.setCustomTitle(customTitle);

            // This shares the field with the other two confirm dialogs. If two are opened in turn,
            // each button dismisses the one stored last.
            dialogXiaoMi = builderSingle.show();

        } catch (Exception e) {
        }
    }

    /**
     * If the alert was confirmed before, tracking is shown at once with a toast. Otherwise it is
     * shown only after the button is pressed. Either way showCarTracking runs once per call.
     */
    public void showCarTrackingServiceAlertMessage(String MsgTw, String MsgEn)
    {
        try {
            String NoteMsg = RecentCarTrackingServiceAlert.readRecentLanguage();
            if (NoteMsg != null) {
                ToastCompat
                        .makeText(
                                mContext,
                                Translation.translation(mLanguage, "加入車輛追蹤狀態列", "Add car tracking to notification toolbar"),
                                Toast.LENGTH_SHORT).show();
                // alert already confirmed, show tracking directly
                CarTrackingNotification.showCarTracking(activity, mContext, mClickedPlateNumRouteId, mClickedPlateNum);
                return;
            }

            AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
            final LayoutInflater inflater = activity.getLayoutInflater();
            builderSingle.setCancelable(false);
            builderSingle.create();

            final View dialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
            builderSingle.setView(dialogView);

            TextView textView = (TextView) dialogView.findViewById(R.id.tvAdaptorConfirmText);
            textView.setText(Translation.translation(mLanguage, MsgTw, MsgEn));
            CheckBox cb = (CheckBox) dialogView.findViewById(R.id.cbAdaptorConfigm);
            cb.setText(Translation.translation(mLanguage, "下次不再顯示", "Never show again"));
            Button btn = (Button) dialogView.findViewById(R.id.btnAdaptorConfirm);
            btn.setText(Translation.translation(mLanguage, "我瞭解了", "I understand that"));
            btn.setTag(cb);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    Button btn = (Button) arg0;
                    CheckBox cb = (CheckBox) btn.getTag();
                    if (cb.isChecked()) {
                        // remember not to show again
                        RecentCarTrackingServiceAlert.writeRecentLanguage("1");
                    }
                    dialogXiaoMi.dismiss();
                    // Uses the route and plate stored when the car info dialog was opened, not
                    // values captured when this dialog was built.
                    CarTrackingNotification.showCarTracking(activity, mContext, mClickedPlateNumRouteId, mClickedPlateNum);
                }
            });

            // create and set custom title
            View customTitle = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
            TextView tvTitle = (TextView) customTitle.findViewById(R.id.tvCustomDialogTitleMain);
            tvTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
            builderSingle.setCustomTitle(customTitle);

            dialogXiaoMi = builderSingle.show();

        } catch (Exception e) {
        }
    }

    /**
     * The tracking entry is added and the service started before the alert. Tracking is therefore
     * active even while the alert is still waiting for confirmation.
     */
    public void carTracking(final String RouteId, final String PlateNum)
    {
        // Add tracking
        CarTracking.add(RouteId, PlateNum);

        // Start service for car tracking
        CarTrackingNotification.startService(mContext);

        // Alert car tracking service
        showCarTrackingServiceAlertMessage(
                "公車定位資訊已顯示在螢幕上方狀態列 即使關閉APP 您仍可隨時檢視公車定位資訊及設定上下車提醒\n注意:使用此功能會在背景偵測公車動態,所以會多耗一些電力,請在不需此功能時,點選全部取消來關閉本項背景服務",
                "Car tracking information are shown on notification tool bar. Car position is dynamically updated even if APP is closed.\nNote: Using this function will dynamically detect bus status in background, so it will consume more power. Please turn off this function when you don't need this background service."
        );
    }

    /**
     * Uses the route and plate last stored by showCarInfo. Both are empty or null if that dialog
     * was never opened.
     */
    public void getOnOffNotification()
    {
        BusPositionNotification bpn = new BusPositionNotification();
        bpn.setupBusPositionNotification(activity,mContext, mLanguage, mClickedPlateNumRouteId, mClickedPlateNum);
    }

    public void showCarInfoHint()
    {
        try {
            // Show hint at most twice
            if (Config.nShowedCarInfoHint < 2) {
                Toast toast = ToastCompat.makeText(mContext, Translation.translation(mLanguage, "點選車牌可查看車輛動態資訊", "Click car no to see dynamic car location info"),
                        Toast.LENGTH_SHORT);
                toast.show();
                Config.nShowedCarInfoHint++;
            }
        }
        catch (Exception e)
        {
        }
    }

    public void showDrivingLogHint()
    {
        try {
            // Show hint at most twice
            if (Config.nShowDrivingLogHint < 2) {
                Toast toast = ToastCompat.makeText(mContext, Translation.translation(mLanguage, "點選站名可看大約行車時間", "Click on stop name to show traveltime"),
                        Toast.LENGTH_SHORT);
                toast.show();
                Config.nShowDrivingLogHint++;
            }
        }
        catch (Exception e)
        {
        }
    }


    /**
     * The map comes from the caller and is passed to AdaptorCarLog unchanged. The direction flags
     * read back from that adapter decide which column headers appear.
     */
    public void showCarLog(String RouteId, HashMap<String, HashMap<String, ArrayList<String>>> CarLog)
    {
        try {


            android.app.AlertDialog.Builder builderSingle = new android.app.AlertDialog.Builder(mContext);

            final AdaptorCarLog adapter = new AdaptorCarLog(activity, mContext, CarLog);

            LayoutInflater inflater = activity.getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.activity_chooseplatenum, null);

            // set adapter
            builderSingle.setView(dialogView);
            ListView lv = (ListView) dialogView.findViewById(R.id.lvCarLogPlateNumList);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(clickCarLogItem);

            // display or hide buttons
            ArrayList<String> dirFlag = adapter.getDirectionFlag();

            TextView tv = (TextView) dialogView.findViewById(R.id.tvCarLogPlateNumPlateNum);
            tv.setText(Translation.translation(mLanguage, "車牌", "Car No"));

            TextView tv1 = (TextView) dialogView.findViewById(R.id.tvCarLogPlateNumGo);
            tv1.setText(Translation.translation(mLanguage, "去程", "Go"));
            // "0" marks the outbound direction. The header is hidden when no entry has it, and
            // this also happens for an empty log.
            if (!dirFlag.contains("0"))
                tv1.setVisibility(View.GONE);

            TextView tv2 = (TextView) dialogView.findViewById(R.id.tvCarLogPlateNumBack);
            tv2.setText(Translation.translation(mLanguage, "返程", "Back"));
            // "1" marks the return direction and is hidden the same way.
            if (!dirFlag.contains("1"))
                tv2.setVisibility(View.GONE);

            // create and set custom title
            View customTitle = activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
            LinearLayout linearLayout = (LinearLayout) customTitle.findViewById(R.id.layoutCustomDialogTitle);
            linearLayout.setBackgroundColor(Config.getTitleColor(mContext));

            // title
            TextView tvTitle = (TextView) customTitle.findViewById(R.id.tvCustomTitle);
            tvTitle.setText(Translation.translation(mLanguage, "選擇接近發車時間的車牌", "Select Car No"));

            builderSingle.setCustomTitle(customTitle);

            dialogPlateNumList = builderSingle.show();

        }
        catch (Exception e)
        {

        }
    }


}
