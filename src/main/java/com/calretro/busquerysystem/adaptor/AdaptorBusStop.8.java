package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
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
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.ToastCompat;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {

	Activity activity;

	public ArrayList<StopInfo> stopInfoList;

	public View dialogViewStopArrivalTime;
	AlertDialog.Builder builderSingleStopArrivalTime;
	Dialog dialogStopArrivalTime;
	public View customTitleStopArrivalTime;

	/**
	 * Raw schedule text, with an optional "@@" source link appended.
	 */
	String mHkSchedule = null;
	/**
	 * Maps a direction ("0"/"1") to its schedule type code.
	 */
	HashMap<String, String> mDirHasArrivalTime = null;

	ArrayList<String> mFareInfoSrcList = null;
	AdaptorFareInfoList fareInfoAdapter;
	String mFareInfoDialogRouteId;
	String mFareInfoDialogStopName;

	Context mContext;
	String mLanguage;

	/**
	 * Dismisses whichever dialog was last stored in dialogStopArrivalTime. Both the fare dialog
	 * and the bus schedule dialog write that field.
	 */
	View.OnClickListener clickBack = new View.OnClickListener() {
		public void onClick(View v) {
			dialogStopArrivalTime.dismiss();
		}
	};

	/**
	 * Returns nameSrc of the first stop with this sequence number. It returns null when there is
	 * no match or the lookup throws.
	 */
	public String findStopNameSrcBySeq(String routeId, int seq){
		try{
			ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(routeId);
			for(StopInfo si : siList){
				if(si.sequenceNo == seq){
					return si.nameSrc();
				}
			}
		}catch(Exception e){
		}
		return null;
	}

	/**
	 * Builds the fare dialog once and then reuses its builder, views and adapter. Later calls only
	 * refill the existing views, so the layout picked on the first call stays for all later ones.
	 */
	public void showMRTFareInfoDetail(String routeId, String stopName, HashMap<String, ArrayList<String>> mrtFareInfo, int position) {
		// These defaults (full width, 95% height) apply unless this call creates the builder in
		// non-fullscreen mode.
		float wScale = 1.0f;
		float hScale = 0.95f;

		ArrayList<String> headerInfo = null;

		try {
			headerInfo = mrtFareInfo.get("header");
			if (builderSingleStopArrivalTime == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				// The four-column layout is chosen only when the header has exactly four entries.
				// This choice is made only while the builder is still null.
				if (headerInfo != null && headerInfo.size() == 4) {
					dialogViewStopArrivalTime = inflater.inflate(R.layout.adaptor_fareinfof1f2f3f4, null);
				} else {
					dialogViewStopArrivalTime = inflater.inflate(R.layout.adaptor_fareinfo, null);
				}

				if (!Config.bFullScreenDialog) {
					builderSingleStopArrivalTime = new AlertDialog.Builder(mContext);
	                wScale = 0.99f;
	               	hScale = 0.90f;
				} else {
					builderSingleStopArrivalTime = new AlertDialog.Builder(mContext, R.style.CustomAlertDialog);
					Rect displayRectangle = new Rect();
					Window window = activity.getWindow();
					window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
					dialogViewStopArrivalTime.setMinimumWidth((int)(displayRectangle.width() * 1.0f));
					dialogViewStopArrivalTime.setMinimumHeight((int)(displayRectangle.height() * 1.0f));
				}

				builderSingleStopArrivalTime.setView(dialogViewStopArrivalTime);
				customTitleStopArrivalTime = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_mrtfareinfo, null);
			}

			Button btn2 = (Button)dialogViewStopArrivalTime.findViewById(R.id.btnAdaptorFareInfoBack);
			btn2.setText(Translation.translation(mLanguage, "返回", "Back"));
			btn2.setOnClickListener(clickBack);

			ListView lv = (ListView) dialogViewStopArrivalTime.findViewById(R.id.lvAdaptorFareInfo);
			if (fareInfoAdapter == null) {
				fareInfoAdapter = new AdaptorFareInfoList(activity, mContext, routeId, mrtFareInfo, mLanguage);
				lv.setAdapter(fareInfoAdapter);
			} else {
				fareInfoAdapter.setData(routeId, mrtFareInfo);
				fareInfoAdapter.notifyDataSetChanged();
					lv.setSelection(position);
			}
			lv.setOnItemClickListener(lvclickChangeFareInfoSrc);

			TextView tv2 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoHint);
			tv2.setHint("");

			String defaultMsg = Translation.translation(mLanguage, "點選入口站名或終點路線可查詢其它捷運票價資訊", "Click Departure or Destination to show other fare information.");

			if (routeId.startsWith("hkb")) {
				defaultMsg = Translation.translation(mLanguage, "點擊車站名稱可查詢該站上車的票價", "Click on stop name to show other fare information.");
			} else if (Config.isIntercityFareCity(routeId)) {
				defaultMsg = Translation.translation(mLanguage, "點擊車站名稱可查詢該站上車的票價", "Click on stop name to show other fare information.");
			}
			tv2.setText(defaultMsg);

			HorizontalScrollView scrollEvent = (HorizontalScrollView)dialogViewStopArrivalTime.findViewById(R.id.svAdaptorFareInfoHint);
			scrollEvent.setVisibility(View.VISIBLE);
			showAnimation(tv2);

			TextView tv21 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoTravelTime);
			if (routeId.startsWith("hkb")) {
				tv21.setText(Translation.translation(mLanguage, "站序", "Seq"));
			} else {
				tv21.setText(Translation.translation(mLanguage, "費時", "Time"));
			}
			LinearLayout ll = (LinearLayout)dialogViewStopArrivalTime.findViewById(R.id.llAdaptorFareInfoTravelTime);
			// The travel-time column is hidden when a header is given, or when a non-hkb route has
			// no travel times. For hkb it holds the stop sequence instead.
			if ((headerInfo != null && headerInfo.size() > 0) || (!routeId.startsWith("hkb") && fareInfoAdapter != null && !fareInfoAdapter.hasTravelTime())) {
				ll.setVisibility(View.GONE);
			}

			TextView tv22 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoName);
			tv22.setText(Translation.translation(mLanguage, "出口站名", "Stop Name"));

			if (Config.isIntercityFareCity(routeId)) {
				tv22.setText(Translation.translation(mLanguage, "下車站名", "Get Off Stop"));

				if (headerInfo != null && headerInfo.size() == 4) {
					TextView tv23 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
					tv23.setText(headerInfo.get(0));
					TextView tv24 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
					tv24.setText(headerInfo.get(1));
					TextView tv25 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
					tv25.setText(headerInfo.get(2));
					TextView tv26 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF4);
					tv26.setText(headerInfo.get(3));
				} else if (headerInfo != null && headerInfo.size() == 3) {
					TextView tv23 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
					tv23.setText(headerInfo.get(0));
					TextView tv24 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
					tv24.setText(headerInfo.get(1));
					TextView tv25 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
					tv25.setText(headerInfo.get(2));
				} else if (headerInfo != null && headerInfo.size() == 2) {
					TextView tv23 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
					tv23.setText(headerInfo.get(0));
					TextView tv24 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
					tv24.setVisibility(View.INVISIBLE);
					TextView tv25 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
					tv25.setText(headerInfo.get(1));
				} else {
					TextView tv23 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
					tv23.setText(Translation.translation(mLanguage, "票種", "Type"));
					TextView tv24 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
					tv24.setVisibility(View.INVISIBLE);
					// tv22 now points at F3. The name column keeps the "Get Off Stop" text set
					// earlier.
					tv22 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
					tv22.setText(Translation.translation(mLanguage, "票價", "Price"));
				}
			} else if (routeId.startsWith("hkb")) {
				tv22.setText(Translation.translation(mLanguage, "下車站名", "Get Off Stop"));

				TextView tv23 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
				tv23.setText(Translation.translation(mLanguage, "票價", "Fare"));
				TextView tv24 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
				tv24.setVisibility(View.GONE);
				TextView tv25 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
				tv25.setVisibility(View.GONE);
			} else{
				// A routeId shorter than three characters throws here, and the outer catch then
				// returns without showing the dialog.
				if (routeId.substring(0, 3).equals("tam") || routeId.substring(0, 3).equals("kmr")) {
					TextView tv23 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
					tv23.setText(Translation.translation(mLanguage, "票種", "Type"));
					TextView tv24 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
					tv24.setText(Translation.translation(mLanguage, "類別", "Class"));
					TextView tv25 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
					tv25.setText(Translation.translation(mLanguage, "票價", "Price"));
				} else {
					TextView tv23 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
					tv23.setText(Translation.translation(mLanguage, "單程票", "Single"));
					TextView tv24 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
					tv24.setText(Translation.translation(mLanguage, "悠遊/IC卡", "IC Card"));
					TextView tv25 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
					tv25.setText(Translation.translation(mLanguage, "優惠票", "Discount"));
				}
			}

			RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);

			// ri can be null here, so the title gets its own try. On failure the "MRT Fares"
			// default set just above remains.
			try {
				TextView title = (TextView)customTitleStopArrivalTime.findViewById(R.id.tvFareInfoDialogTitle);
				title.setText(Translation.translation(mLanguage, "捷運票價表", "MRT Fares"));

				if (Config.isIntercityFareCity(routeId)) {
					title.setText(Translation.translation(mLanguage, ri.name + " 票價表", ri.name + " Bus Fares"));
				} else if (routeId.startsWith("hkb")) {
					title.setText(Translation.translation(mLanguage, "巴士票價表", "Bus Fares"));
				}
			} catch (Exception e) {

			}


			TextView subTitle = (TextView)customTitleStopArrivalTime.findViewById(R.id.tvFareInfoDialogDeparture);
			subTitle.setText(Translation.translation(mLanguage, "入口站名", "Departure"));

			if (Config.isIntercityFareCity(routeId)) {
				subTitle.setText(Translation.translation(mLanguage, "選擇票價起始站名", "Fare Start"));
			} else if (routeId.startsWith("hkb")) {
				subTitle.setText(Translation.translation(mLanguage, "選擇上車車站", "GetOn"));
			}

			TextView subTitle1 = (TextView)customTitleStopArrivalTime.findViewById(R.id.tvFareInfoDialogDstRoute);
			subTitle1.setText(Translation.translation(mLanguage, "終點路線", "DestRoute"));

			Button edText = (Button)customTitleStopArrivalTime.findViewById(R.id.edFareInfoDialogDeparture);
			ArrayList<String> srcList = mrtFareInfo.get("srclist");
			// A call without a non-empty "srclist" keeps the source list from an earlier call.
			if(srcList != null && srcList.size() > 0){
				mFareInfoSrcList = srcList;
			}

			// An empty stopName falls back to the first source entry. Its looked-up display name
			// is used if found, otherwise the raw source name.
			if(stopName.isEmpty() && mFareInfoSrcList != null && mFareInfoSrcList.size() > 0){
				stopName = findStopNameByStopNameSrc(routeId, mFareInfoSrcList.get(0));
				if(stopName == null) stopName = mFareInfoSrcList.get(0);
			}

			mFareInfoDialogStopName = stopName;
			mFareInfoDialogRouteId = routeId;

			// Keeps only the second part, and only when the split gives exactly two parts. Non-hkb
			// names split on a space ("A B" gives "B"), hkb names on " : ". Intercity routes keep
			// the full name.
			if (!Config.isIntercityFareCity(routeId)) {
				if (!routeId.startsWith("hkb")) {
					String [] temp = stopName.split(" ");
					if(temp.length == 2){
						stopName = temp[1];
					}
				}	else {
					String [] temp = stopName.split(" : ");
					if(temp.length == 2){
						stopName = temp[1];
					}
				}
			}
			edText.setText(stopName);
			edText.setOnClickListener(clickFareInfoStopName);

			Button edText1 = (Button)customTitleStopArrivalTime.findViewById(R.id.edFareInfoDialogDstRoute);

			if (routeId.startsWith("hkb") || Config.isIntercityFareCity(routeId)) {
				LinearLayout llDstRoute = (LinearLayout)customTitleStopArrivalTime.findViewById(R.id.llFareInfoDialogDstRoute);
				llDstRoute.setVisibility(View.GONE);
			}

			// Unlike the title block, a null ri here throws to the outer catch, and the dialog is
			// not shown.
			String [] temp = ri.nameSrc.split(" ");
			String routeName = ri.nameSrc;
			if(temp.length == 2){
				routeName = temp[1];
			}
			edText1.setText(routeName);
			edText1.setOnClickListener(clickFareInfoDstRoute);

			builderSingleStopArrivalTime.setCustomTitle(customTitleStopArrivalTime);

			showADS(dialogViewStopArrivalTime);

			// Shows the dialog only the first time. Later calls update the views of the dialog
			// that is already showing.
			if (dialogStopArrivalTime == null) {
				dialogStopArrivalTime = builderSingleStopArrivalTime.show();
			}

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Sized after show() in its own try, so a sizing failure leaves the dialog open. For
		// example, 1080 px times 0.99 gives 1069 px wide.
		try {
			int width = (int)(mContext.getResources().getDisplayMetrics().widthPixels * wScale);
			int height = (int)(mContext.getResources().getDisplayMetrics().heightPixels * hScale);
			dialogStopArrivalTime.getWindow().setLayout(width, height);
		} catch (Exception e) {
		}
	}

	/**
	 * If the stop's direction has no entry, the other direction is tried: "0" maps to "1", and any
	 * other value maps to "0". A toast is shown only when neither has one.
	 */
	public void viewSchedule(StopInfo stopInfo) {
		try {
			if (mDirHasArrivalTime == null) {
				return;
			}

			String usedGoBack = stopInfo.goBack;

			if (!mDirHasArrivalTime.containsKey(usedGoBack)) {
				if (usedGoBack.equals("0")) {
					usedGoBack = "1";
				} else {
					usedGoBack = "0";
				}
				if (!mDirHasArrivalTime.containsKey(usedGoBack)) {
					ToastCompat.makeText(mContext, Translation.translation(mLanguage, "查無預訂時刻表及行車時間相關資訊", "Can't find schedule or travel time info."), Toast.LENGTH_SHORT).show();
					return;
				}
			}

			boolean bHasMRTFareInfo = false;

			String schType = mDirHasArrivalTime.get(usedGoBack);

			// Type "5" shows the Hong Kong schedule, "4" shows the fare table, and anything else
			// shows the full schedule.
			if (schType.equals("5")) {
				showHongkongBusSchedule();
			} else {
				if (schType.equals("4")) {
					bHasMRTFareInfo = true;
				}

				if (bHasMRTFareInfo) {
					showMRTFareInfo(stopInfo, schType);
				} else {
					showAllSchedule(stopInfo, usedGoBack);
				}
			}
		} catch (Exception e) {
		}
	}

	public void showADS(View view) {
		try {
			// Ads load only when the resource flag is "1" and Config.SHOWADS is set. Otherwise the
			// ad view is removed from the layout.
			if (mContext.getResources().getString(R.string.showads).equals("1") && Config.SHOWADS) {
				AdView mAdView = (AdView)view.findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);
			} else {
				AdView mAdView = (AdView)view.findViewById(R.id.adView);
				mAdView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showHongkongBusSchedule() {
		try {
			if (mHkSchedule == null || mHkSchedule.isEmpty()) {
				ToastCompat.makeText(mContext, Translation.translation(mLanguage, "查無服務時間訊息", "No schedule info available"), Toast.LENGTH_SHORT).show();
				return;
			}

			// The route is taken from the first stop, so the schedule applies to the whole list.
			if (stopInfoList == null || stopInfoList.size() == 0) {
				return;
			}

			RouteInfo ri = ReadBusInfoDB.getRouteInfo(stopInfoList.get(0).routeId);

			showBusSchedule(ri, mHkSchedule);

		} catch (Exception e) {
		}
	}

	public void showBusSchedule(RouteInfo ri, String schedule) {
		try {
			// The schedule HTML and its source link are separated by "@@"
			String [] temp = schedule.split("@@");

			String link = "";

			// Without "@@" the whole string is the schedule and no source line is added. A link of
			// "null" means none, and a relative path gets the wiki host prefixed.
			if (temp.length > 1) {
				schedule = temp[0];

				link = temp[1];
				if (link.equals("null")) {
					link = "";
				} else if (!link.startsWith("http")) {
					link = "http://hkbus.wikia.com" + link;
				}
			}

			StringBuilder sb = new StringBuilder();
			InputStream cs = activity.getResources().openRawResource(activity.getResources().getIdentifier("hkbus", "raw", activity.getPackageName()));
			String [] css = FileUtil.readLine(cs);

			// A missing stylesheet still yields a valid, empty style block.
			if (css == null) {
				css = new String[] { "" };
			}

			sb.append("<!DOCTYPE html><html><head><style>");
			for (int i = 0; i < css.length; i++) {
				sb.append(css[i]);
			}
			sb.append("</style></head><body>");

			sb.append(schedule);

			if (!link.isEmpty()) {
				sb.append("<br>資料來源: <a href=\"" + link + "\">香港巴士大典(" + link + ")</a><br>授權: <a href=\"http://www.wikia.com/Licensing\">CC-BY-SA</a>");
			}

			sb.append("</body></html>");

			AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);

			LayoutInflater inflater = activity.getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.adaptor_busschedule, null);

			builderSingle.setView(dialogView);

			Button btn2 = (Button)dialogView.findViewById(R.id.btnAdaptorSchduleBack);
			btn2.setText(Translation.translation("返回"));
			btn2.setOnClickListener(clickBack);

			EditText et = (EditText)dialogView.findViewById(R.id.edAdaptorScheduleUrl);
			et.setVisibility(View.GONE);

			WebView wv = (WebView)dialogView.findViewById(R.id.wvAdaptorSchedule);
			// The charset in the MIME type lets the Chinese text render correctly.
			wv.loadData(sb.toString(), "text/html; charset=utf-8", "utf-8");

			View customTitle = activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
			LinearLayout linearLayout = (LinearLayout)customTitle.findViewById(R.id.layoutCustomDialogTitle);
			linearLayout.setBackgroundColor(Color.parseColor("#55aabb"));
			TextView title = (TextView)customTitle.findViewById(R.id.tvCustomTitle);
			title.setText(ri.companyName + ri.name + "號線" + Translation.translation(mLanguage, "發車時刻表", "Service Schedule"));
			builderSingle.setCustomTitle(customTitle);

			// Overwrites the shared dialog field so that clickBack dismisses this schedule dialog.
			dialogStopArrivalTime = builderSingle.show();

			// Full screen width and 95% of the height.
			int width = (int)(activity.getResources().getDisplayMetrics().widthPixels * 1.0);
			int height = (int)(activity.getResources().getDisplayMetrics().heightPixels * 0.95);

			dialogStopArrivalTime.getWindow().setLayout(width, height);
		} catch (Exception e) {
		}
	}

}
