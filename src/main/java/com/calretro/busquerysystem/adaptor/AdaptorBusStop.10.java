package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquery.prepareData.StopArrivalTime;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.RouteStopActivity;
import com.calretro.busquerysystem.ToastCompat;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystem.recentinfo.RecentMode;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List adapter for a route's stops. It downloads a stop schedule or arrival estimate per row and
 * shows it under the row. It also fetches the departure timetable shown in the schedule dialog.
 */
public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
	/**
	 * Shown in place of a realtime line when a stop's platform text is empty.
	 */
	public static String noEnRoute =  "No current prediction";
	public static String noOtherRoute =  "No other prediction";
	Activity activity;
	Context mContext;
	HashMap<String, ArrayList<String>> mAllSchedule = null;
	HashMap<String, String> mDirHasArrivalTime = null;
	HashMap<String, String> mHasStopSchedule = null;
	ProgressDialog barProgressDialog;
	String mStopScheduleDialogDirection;
	String mStopScheduleDialogRouteId;
	String mGoBack = null;
	String stopScheduleDate = "";
	String mLanguage;
	HashMap<String,String> fullStopSchedule = new HashMap<String,String>();

	/**
	 * Fetches the departure timetable for mStopScheduleDialogRouteId on stopScheduleDate. It then
	 * opens the list for mStopScheduleDialogDirection.
	 */
	private class DownloadAllScheduleTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			// The dialog gets a transparent background and the progress_bar layout. onPostExecute
			// dismisses it before it reads the result.
			barProgressDialog = ProgressDialog.show(mContext,
					null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(0));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected String doInBackground(Void... params) {
			String strFreq = "";
			try {
				String weekday = getWeekDay(stopScheduleDate);		
				// Route ids starting with "wil" take their schedule from GetWillingtonBusData. All
				// others go through the server request below.
				if(mStopScheduleDialogRouteId.startsWith("wil")){
					GetWillingtonBusData gb = new GetWillingtonBusData();
					strFreq = gb.downloadSchedule(mStopScheduleDialogRouteId,stopScheduleDate,"",1);
				}else{
					String testdb =""; 
					if (RecentMode.isTestingMode())
						testdb="&testdb=1";
					// The date is sent without hyphens, and testdb is added only in testing mode.
					String param = Cc.dec(Cc.getSvr()+"cgi-binzz*getBusFrequency2.pl?routeid=" + URLEncoder.encode(mStopScheduleDialogRouteId)+"&weekday="+weekday+"&date="+stopScheduleDate.replace("-", "")+"&version=2.0"+testdb);
					strFreq = Cc.downloadHostMonsterInfo(param);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return strFreq;
		}

		@Override
		protected void onPostExecute(String strFreq) {
			if (barProgressDialog != null) {
				if (barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			}

			// An empty result fails the JSON parse below and lands in the catch. In that case
			// neither the list nor the toast is shown.
			if (strFreq != null) {
				try {
					// Both maps are rebuilt on every download, so results from an earlier route or
					// date are dropped.
					mAllSchedule = new HashMap<String, ArrayList<String>> ();
					mDirHasArrivalTime = new HashMap<String,String> ();
					JSONArray jArr = new JSONArray(strFreq);
					for (int i = 0; i < jArr.length(); i++) {
						JSONObject jObj = jArr.getJSONObject(i);
						String direction = jObj.get("d").toString();
						
						if (jObj.has("a")) {
							JSONArray jAs = jObj.getJSONArray("a");
							ArrayList<String> schedule = new ArrayList<String> ();
							for (int j = 0; j < jAs.length(); j++)
								schedule.add(jAs.getString(j));
							mAllSchedule.put(direction, schedule);
						}
						
						if (jObj.has("h")) {
							// Only positive "h" values are kept, stored as strings. A value of "2"
							// picks the "Select Near Departure Time" title below.
							int nArrivalTime = jObj.getInt("h");
							if (nArrivalTime > 0)
								mDirHasArrivalTime.put(direction,nArrivalTime+"");
						}
					}
					
					ArrayList<String> arrivalTimeList = mAllSchedule.get(mStopScheduleDialogDirection);

					if (arrivalTimeList != null && arrivalTimeList.size() > 0) {
						String schType = mDirHasArrivalTime.get(mStopScheduleDialogDirection);
						if (schType != null && schType.equals("2")) {
							showArrivalTimeListView(Translation.translation(mLanguage, "請選擇假設發車時刻", "Select Near Departure Time"), arrivalTimeList, clickChangeArrivalTime);
						}else{
							showArrivalTimeListView(Translation.translation(mLanguage, "預訂發車時刻表", "Scheduled Departure Timetable"), arrivalTimeList, clickChangeArrivalTime);
						}

					} else {
						ToastCompat.makeText(mContext, Translation.translation(mLanguage, "查無預訂時刻表", "No Schedule for this selection!"), Toast.LENGTH_LONG).show();
						// With no timetable, the stop arrival view still opens, using "-" and an
						// empty map and list.
						showStopArrivalTime(mStopScheduleDialogRouteId, mStopScheduleDialogDirection,"-", new HashMap<String,String>(),  new ArrayList<String> ());
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Loads either a stop schedule or realtime estimates for one row's stop, then fills that row's
	 * extra message.
	 */
	private class DownloadNYCBusEstimateTime extends
			AsyncTask<Void, Void, Boolean> {
		ArrayList<StopArrivalTime> mStopArrivalTime;
		ViewHolder mHolder;
		StopInfo mStopInfo;
		String mRouteIdStopLocationId;
		String mGFTSStopSchedule = "";
		String mStopSchedule = "";
		int mGetScheduleType;
		
		/**
		 * The stop and its queue id are taken from the holder when the task is built. A row that
		 * is recycled later does not change them.
		 */
		public DownloadNYCBusEstimateTime(ViewHolder holder, int getScheduleType) {
			mStopInfo = holder.item;
			mRouteIdStopLocationId = DownloadEstimateTime
					.downloadQueueId(holder.item);
			mHolder = holder;
			mGetScheduleType = getScheduleType;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Branch order sets priority: a stop schedule for mGoBack first, then GTFS cities,
			// then the route-id prefix checks.
			if (mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack) ){
				try {
					ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(mStopInfo.routeId);
					if(siList != null){
						// 10000 is a sentinel. If no stop on the route has goBack "1", it stays
						// 10000.
						int minD1Seq =10000;
						for(StopInfo si:siList){
							if(si.goBack.equals("1")){
								if(si.sequenceNo<minD1Seq)
									minD1Seq = si.sequenceNo;
							}
						}
						int stopSequence = mStopInfo.sequenceNo;	
						if(mStopInfo.goBack.equals("1"))
							stopSequence = mStopInfo.sequenceNo-(minD1Seq+1);		
						mStopSchedule = Cc.getStopSchedule(mStopInfo.routeId,mStopInfo.goBack,mStopInfo.stopId,stopSequence,minD1Seq,Config.pName);
					}
				}catch (Exception ex) { 
				}
			}else if (DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.stopLocationId)){
				int stopSequence = mStopInfo.sequenceNo;
				mGFTSStopSchedule = Cc.getGTFSStopSchedule(mStopInfo.routeId,mStopInfo.goBack,mStopInfo.stopLocationId,stopSequence);
			}else if (mRouteIdStopLocationId.startsWith("lon")) { //London
				mStopArrivalTime = null;
				if (Config.busArrivalZipFile != null && Config.busArrivalZipFile.size()>0){
					DownloadEstimateTime gnb = new DownloadEstimateTime();
					mStopArrivalTime = gnb.downloadLondonStopArrivalTime(mStopInfo.stopId,Config.busArrivalZipFile.get(0)+"stoparrival");
				}
			} else if (mRouteIdStopLocationId.startsWith("nyc")) { //NYC
				Pd.downloadEstimateTimeNYCRouteId(mRouteIdStopLocationId);
				
				int stopSequence = mStopInfo.sequenceNo;
				mGFTSStopSchedule = Cc.getGTFSStopSchedule(mStopInfo.routeId,mStopInfo.goBack,mStopInfo.stopLocationId,stopSequence);
			} else if (mRouteIdStopLocationId.startsWith("wdc")) {
				Pd.downloadEstimateTimeWDCRouteId(mRouteIdStopLocationId);
				
				int stopSequence = mStopInfo.sequenceNo;
				mGFTSStopSchedule = Cc.getGTFSStopSchedule(mStopInfo.routeId,mStopInfo.goBack,mStopInfo.stopLocationId,stopSequence);
			} else if (mRouteIdStopLocationId.startsWith("wdt")) { //WDT
				Pd.downloadEstimateTimeWDTRouteId(mRouteIdStopLocationId);
				
				int stopSequence = mStopInfo.sequenceNo;
				mGFTSStopSchedule = Cc.getGTFSStopSchedule(mStopInfo.routeId,mStopInfo.goBack,mStopInfo.stopLocationId,stopSequence);
			} else if (mRouteIdStopLocationId.startsWith("lot")) { // London Tube
				Pd.getLondonTubeData(mRouteIdStopLocationId);
			} else if (mRouteIdStopLocationId.startsWith("ctaL")) { // CTA Train
				Pd
						.downloadEstimateTimeCTALTrainRouteId(mRouteIdStopLocationId);
			} else if (mRouteIdStopLocationId.startsWith("syd")) {
				Pd.downloadEstimateTimeSydRouteId(mRouteIdStopLocationId);
				// The syd, cta, oct, dub/iri and tou branches build the schedule with this
				// adapter's own getGTFSStopSchedule and the requested schedule type.
				mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId,mStopInfo,mGetScheduleType);

			} else if (mRouteIdStopLocationId.startsWith("cta")) {
				Pd.downloadEstimateTimeCTARouteId(mRouteIdStopLocationId);
				mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId,mStopInfo,mGetScheduleType);

			} else if (mRouteIdStopLocationId.startsWith("oct")) { // OCT
				Pd.downloadEstimateTimeOCTRouteId(mRouteIdStopLocationId);
				mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId,mStopInfo,mGetScheduleType);

			} else if (mRouteIdStopLocationId.startsWith("dub")
					|| mRouteIdStopLocationId.startsWith("iri")) {
				Pd.downloadEstimateTimeDUBRouteId(mRouteIdStopLocationId);
				mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId,mStopInfo,mGetScheduleType);

			} else if (mRouteIdStopLocationId.startsWith("tou")) {
				Pd.downloadEstimateTimeTOURouteId(mRouteIdStopLocationId);
				mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId,mStopInfo,mGetScheduleType);

			} else if (mRouteIdStopLocationId.startsWith("bar")) {
				Pd.downloadEstimateTimeBarRouteId(mRouteIdStopLocationId);	
				int stopSequence = mStopInfo.sequenceNo;		
				mGFTSStopSchedule = "";
			} else if (mRouteIdStopLocationId.startsWith("bru")) {
				Pd.downloadEstimateTimeBruRouteId(mRouteIdStopLocationId);
				int stopSequence = mStopInfo.sequenceNo;	
				mGFTSStopSchedule = Cc.getGTFSStopSchedule(mStopInfo.routeId,mStopInfo.goBack,mStopInfo.stopLocationId,stopSequence);

			} else if (mRouteIdStopLocationId.startsWith("ire")) {
				Pd.downloadEstimateTimeIRERouteId(mRouteIdStopLocationId);

			} else if (mRouteIdStopLocationId.startsWith("wil")) {
				GetWillingtonBusData gnb = new GetWillingtonBusData();
				gnb.downloadEstimateTime(mRouteIdStopLocationId,null,null);
			}

			// The result is always true, and onPostExecute does not read it.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean bRet) {
			String timeTable = "";
			// The "<br>" puts the timetable on its own line after the realtime text. The same
			// string is cached per stopId.
			if(mGFTSStopSchedule != null && !mGFTSStopSchedule.isEmpty()){
				timeTable = "<br>"+mGFTSStopSchedule;
				fullStopSchedule.put(mStopInfo.stopId, timeTable);
			}

			// && binds tighter than ||. The stop-schedule test is one operand, and the GTFS-city
			// and "lon" tests are the others.
			if (mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack) || DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.routeId)||mStopInfo.routeId.startsWith("lon")){	
				mHolder.mArrivalTimePb.setVisibility(View.GONE);
				mHolder.mPlateNum.setVisibility(View.GONE);
				Drawable d2 = activity.getResources().getDrawable(R.drawable.collapse);
				mHolder.mArrivalTimeImg.setBackground(d2);
				mHolder.mAdditionalMsg.setVisibility(View.VISIBLE);
				if (mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)){
					mHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
					try {
						if(mStopSchedule != null && !mStopSchedule.isEmpty()){		
							mStopSchedule = mStopSchedule.replace("Timetables", Translation.translation(mLanguage,"預訂到站時間表(誤差5-15分鐘)","Stop Schedule(Error 5-15 mins)"));
							mHolder.mAdditionalMsg.setText(Html
									.fromHtml(mStopSchedule));
							// In every branch, nameEng becomes "2" followed by the text shown, or
							// "2" alone when there is nothing to show.
							mHolder.item.nameEng="2"+mStopSchedule;
						} else {
							mHolder.item.nameEng="2";
							mHolder.mAdditionalMsg.setText(Translation.translation(mLanguage, "<無本站預訂班表>", "<No Stop Schedule>"));
						}
					} catch (Exception ex) { }
				}else if (DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.routeId)){
					mHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
					if(mGFTSStopSchedule != null && !mGFTSStopSchedule.isEmpty()){		
						mHolder.mAdditionalMsg.setText(Html
								.fromHtml(mGFTSStopSchedule));
						mHolder.item.nameEng="2"+mGFTSStopSchedule;
					} else {
						mHolder.item.nameEng="2";
						mHolder.mAdditionalMsg.setText(noOtherRoute);
					}
				}else if (mStopArrivalTime != null && mStopArrivalTime.size() != 0) {
					String stopArrivalTimeString = formatStopArrivalTime(mStopArrivalTime,mStopInfo.routeId);
					mHolder.mAdditionalMsg.setText(Html.fromHtml(stopArrivalTimeString));
					mHolder.item.nameEng="2"+stopArrivalTimeString;
				} else {
					mHolder.item.nameEng="2";
					mHolder.mAdditionalMsg.setText(noOtherRoute);
				}
			} else {
				mHolder.mPlateNum.setVisibility(View.GONE);
				mHolder.mArrivalTimePb.setVisibility(View.GONE);
				mHolder.mArrivalTime.setVisibility(View.VISIBLE);
				mHolder.mArrivalTime.setText("▲");
				Drawable d2 = activity.getResources().getDrawable(R.drawable.scheduleclose);
				mHolder.mArrivalTimeImg.setBackground(d2);
				// The arrival-time image stays hidden for routes that use linked-line arrivals.
				if(!RouteStopActivity.bUsedLinkedLineArrival(mHolder.item.routeId))
					mHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
				mHolder.mArrivalTime.setVisibility(View.GONE);
				
				ArrayList<StopInfo> siList = new ArrayList<StopInfo>();
				siList.add(mStopInfo);
				// Refreshes the estimate for just this one stop before its platform text is read
				// below.
				Util.refreshArrivalTime(siList);
				
				mHolder.mAdditionalMsg.setVisibility(View.VISIBLE);
				
				mHolder.mFavorite.setVisibility(View.VISIBLE);
				if (DownloadEstimateTime.isOCTGroupCity(mStopInfo.routeId))
					mHolder.mShowSchedule.setVisibility(View.VISIBLE);
					
				if (mStopInfo.routeId.startsWith("bru") || mStopInfo.routeId.startsWith("wil") ||
						mStopInfo.routeId.startsWith("ire")||
						DownloadEstimateTime.isCTAGroupCity(mStopInfo.routeId)
						|| DownloadEstimateTime.isOCTGroupCity(mStopInfo.routeId)
						|| mStopInfo.routeId.startsWith("bar")||Pd.isNYCGroupCity(mStopInfo.routeId)) {
					String realtime = "<font color=#ff0000><u><b>Realtime</b></u></font><br>";
					if(mStopInfo.routeId.startsWith("bar"))
						realtime = "<font color=#ff0000><u><b>Next Arrival</b></u></font><br>";
				
					if (mStopInfo.platform != null && !mStopInfo.platform.isEmpty()) {	
						// This case shows the text after the first "@@" in platform, so platform
						// must contain that separator here.
						if(mStopInfo.estimateTime==-98&&mStopInfo.platform!=null && (DownloadEstimateTime.isCTAGroupCity(mStopInfo.routeId) 
								|| DownloadEstimateTime.isOCTGroupCity(mStopInfo.routeId))){
							mHolder.mAdditionalMsg.setText(Html
									.fromHtml(realtime+mStopInfo.platform.split("@@")[1]+timeTable));
						}else {
							// For "wil" and "ire" routes, only the part before the first "@@" is
							// shown.
							if(mStopInfo.routeId.startsWith("wil") || mStopInfo.routeId.startsWith("ire")){
								mHolder.mAdditionalMsg.setText(Html
										.fromHtml(realtime+mStopInfo.platform.split("@@")[0]+timeTable));
							}else{
								mHolder.mAdditionalMsg.setText(Html
										.fromHtml(realtime+mStopInfo.platform+timeTable));
							}
						}
					} else {
						mHolder.mAdditionalMsg.setText(Html
								.fromHtml(realtime+noEnRoute+timeTable));
					}
				} else if (mStopInfo.routeId.startsWith("lot") || mStopInfo.routeId.startsWith("ctaL")) {
					if (mStopInfo.platform != null && !mStopInfo.platform.isEmpty())
						mHolder.mAdditionalMsg.setText(Html
								.fromHtml(mStopInfo.platform));
					else
						mHolder.mAdditionalMsg.setText(noEnRoute);
				} else {
					if (mStopInfo.platform != null && !mStopInfo.platform.isEmpty()) {						
						// Drops the three-character city prefix and "MTA_", then splits on dots.
						// For example, "nycMTA_A.B" becomes ["A","B"], and "B" is shown. With a
						// single piece, that piece is shown.
						String[] temp = mStopInfo.stopLocationId.substring(3).replace("MTA_","").split("\\.");
						if(temp.length>=2)
							mHolder.mAdditionalMsg.setText(temp[1] + "\n"+ mStopInfo.platform);
						else if(temp.length>0)	
							mHolder.mAdditionalMsg.setText(temp[temp.length -1]+ "\n"+ mStopInfo.platform);
					} else {
						String[] temp = mStopInfo.stopLocationId.substring(3).replace("MTA_","").split("\\.");
						if(temp.length>=2)
							mHolder.mAdditionalMsg.setText(temp[1] + "\n"+noEnRoute);
						else if(temp.length>0)	
							mHolder.mAdditionalMsg.setText(temp[temp.length -1]+ "\n"+noEnRoute);					
					}
				}
				
				// The row is marked and its queue id is queued again, so estimates keep
				// downloading after this first display.
				mHolder.item.nameEng="2";
				HashSet<String> hId = new HashSet<String>();
				hId.add(mRouteIdStopLocationId);	
				Config.downloadEstimateTime.addRouteIdToQueue(hId);
			}
		}
	}
}
