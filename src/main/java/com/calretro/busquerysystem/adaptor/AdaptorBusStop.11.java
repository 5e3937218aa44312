package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.GtfsStopScheduleLookup;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
	Context mContext;
	Activity activity;
	Dialog dialogArrivalTimeList;
	String mLanguage;
	String mGoBack = null;
	HashMap<String, String> mDirHasArrivalTime = null;
	HashMap<String, String> mHasStopSchedule = null;
	ProgressDialog barProgressDialog;
	ArrayList<String> mScheduleMsg = null;
	String stopScheduleDate = "";

	public class ViewHolder {
		TextView mPlatform;

		TextView mStopName;
		TextView mStopNameHead;
		TextView mRouteStopFareSection;
		TextView mStopNo;
		ImageButton mFavorite;
		ImageButton mShowSchedule;
		TextView mArrivalTime;
		TextView mArrivalTimeTvLineMain;
		TextView mArrivalTimeTvLineSub;
		TextView mAdditionalMsg;
		ProgressBar mArrivalTimePb;
		ImageView mArrivalTimeImg;
		TextView mPlateNum;
		ImageButton mRefresh;

		ImageView mArrivalTimeImgLine;
		ImageView mArrivalTimeImgTriangle;
		ImageView mArrivalTimeImgTriangleSrc;

		RelativeLayout mArrivalTimeTvLine;
		RelativeLayout mllLinkedLine;
		RelativeLayout mllArrivalTime;
		LinearLayout mllParentArrivalTime;
		LinearLayout mLlNextBusInfo;
		LinearLayout mAdaptor;
		TextView mTvNextBusInfo1;
		TextView mTvNextBusInfo2;
		StopInfo item;
		boolean bHasMRTFareInfo;
	}

	/**
	 * This task fetches the GTFS stop schedule for one stop in the background, then shows it as
	 * HTML in a dialog titled with the stop name.
	 */
	private class GetStopScheduleTask extends AsyncTask<Void, Void, Boolean> {
		StopInfo mStopInfo;
		String mStopSchedule = "";

		public GetStopScheduleTask(ViewHolder holder) {
			// The stop is read from the holder when the task is built. Rebinding the holder
			// afterwards does not change which stop is queried.
			mStopInfo = holder.item;

		}

		@Override
		protected void onPreExecute() {
			// barProgressDialog is shared by every task in this adapter, and each new task
			// overwrites it. Dismissal therefore checks both null and isShowing.
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(android.graphics.Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The schedule is only looked up when this direction is listed in
				// mHasStopSchedule. Otherwise mStopSchedule stays "" and the dialog opens empty.
				if (mHasStopSchedule != null
						&& mHasStopSchedule.containsKey(mGoBack)) {
					ArrayList<StopInfo> siList = ReadStopInfo
							.getStopInfoByRouteId(mStopInfo.routeId);
					if (siList != null) {
						// lowest sequence number of the return direction
						int minD1Seq = 10000;
						for (StopInfo si : siList) {
							if (si.goBack.equals("1")
									&& si.sequenceNo < minD1Seq)
								minD1Seq = si.sequenceNo;
						}
						int stopSequence = mStopInfo.sequenceNo;
						// Return-direction stops are renumbered relative to the first return stop.
						// For example, with minD1Seq 40, stop 45 becomes 45 - 41 = 4. Outbound
						// sequence numbers pass through unchanged.
						if (mStopInfo.goBack.equals("1"))
							stopSequence = stopSequence - (minD1Seq + 1);

						mStopSchedule = GtfsStopScheduleLookup.getStopSchedule(
								mStopInfo.routeId, mStopInfo.goBack,
								mStopInfo.stopId, stopSequence, minD1Seq,
								Config.pName);
					}
				}
			} catch (Exception e) {
			}

			// This always returns true, and any lookup exception is swallowed. Callers cannot tell
			// failure from an empty schedule.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean bRet) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
				AlertDialog.Builder builderSingle = new AlertDialog.Builder(
						mContext);

				View dialogView = activity.getLayoutInflater().inflate(
						R.layout.adaptor_stopschedulehorizontal, null);
				builderSingle.setView(dialogView);

				TextView tvContent = (TextView) dialogView
						.findViewById(R.id.tvAdaptorStopScheduleContent);
				tvContent.setMovementMethod(LinkMovementMethod.getInstance());

				// show header
				mStopSchedule = mStopSchedule.replace(
						"Timetables",
						Translation.translation(mLanguage, "預訂到站時間表(誤差5-15分鐘)",
								"Stop Schedule(Error 5-15 mins)"));
				tvContent.setText(Html.fromHtml(mStopSchedule));
				View customTitle = activity.getLayoutInflater().inflate(
						R.layout.custom_title_busschedule, null);

				LinearLayout linearLayout = (LinearLayout) customTitle
						.findViewById(R.id.layoutCustomDialogTitle);
				linearLayout.setBackgroundColor(Config
						.getTitleColor(mContext));

				TextView tvTitle = (TextView) customTitle
						.findViewById(R.id.tvCustomTitle);
				tvTitle.setText(mStopInfo.name());
				builderSingle.setCustomTitle(customTitle);

				dialogArrivalTimeList = builderSingle.show();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * This task loads a route's timetable for one direction and builds maps from stop to arrival
	 * time for showStopArrivalTime.
	 */
	private class loadStopScheduleTask extends
			AsyncTask<String, Void, JSONArray> {
		String mDirection;
		String mRouteId;
		String mArrivalTime;

		public loadStopScheduleTask(String routeId, String arrivalTime,
				String direction) {
			mRouteId = routeId;
			mArrivalTime = arrivalTime;
			mDirection = direction;

		}

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(android.graphics.Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected JSONArray doInBackground(String... params) {
			JSONArray jArr = null;
			try {
				String[] routeList = { mRouteId };
				String weekDay = getWeekDay(stopScheduleDate);
				String weekDayIn;

				// A null arrival time is sent as "lastbus".
				if (mArrivalTime == null)
					mArrivalTime = "lastbus";

				weekDayIn = weekDay;
				String schType = null;
				if (mDirHasArrivalTime != null)
					schType = mDirHasArrivalTime.get(mDirection);

				// Schedule type "2" means the schedule is not split by weekday, so "*" matches any
				// day.
				if (schType != null && schType.equals("2"))
					weekDayIn = "*";

				// Routes prefixed "wil" use their own downloader. All others use the GTFS lookup
				// with the dashes removed from the date.
				if (mRouteId.startsWith("wil")) {
					GetWillingtonBusData gb = new GetWillingtonBusData();
					String strFreq = gb.downloadSchedule(mRouteId,
							stopScheduleDate, mArrivalTime, 0);
					jArr = new JSONArray(strFreq);
				} else {
					jArr = GtfsStopScheduleLookup
							.getBusSchedule(
									routeList,
									mArrivalTime,
									weekDayIn,
									stopScheduleDate.replace("-", ""),
									Config.sn);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jArr;
		}

		@Override
		protected void onPostExecute(JSONArray jArray) {
			if (barProgressDialog != null && barProgressDialog.isShowing())
				barProgressDialog.dismiss();
			try {
				HashMap<String, String> stopArrivalTime = new HashMap<String, String>();
				ArrayList<String> stopArrivalTimeSeq = new ArrayList<String>();
				// jArray is null when the download failed. The resulting exception is caught, so
				// showStopArrivalTime is not called.
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jObj = jArray.getJSONObject(i);
					String d = jObj.get("d").toString();
					// An entry with direction "0" carries only messages. mScheduleMsg is replaced
					// with [cm, em], using "" for any missing field.
					if (d.equals("0")) {
						String cmsg = "";
						if (jObj.has("cm"))
							cmsg = jObj.getString("cm");

						String emsg = "";
						if (jObj.has("em"))
							emsg = jObj.getString("em");

						mScheduleMsg = new ArrayList<String>();
						mScheduleMsg.add(cmsg);
						mScheduleMsg.add(emsg);
					}

					if (d.equals(mDirection)) {
						JSONArray jStopTime = jObj.getJSONArray("s");
						for (int j = 0; j < jStopTime.length(); j++) {
							JSONObject jStop = jStopTime.getJSONObject(j);
							try {
								if (DownloadEstimateTime
										.isSupportedGFTSScheduleCity(mRouteId)) {

									String stopTime = jStop.getString("t");
									int seq = jStop.getInt("s");
									String stopName = jStop.getString("n");

									// The sequence is zero-padded to three digits, so 7 becomes
									// "007@@" + name. Key order as strings then follows the
									// sequence, for sequences up to 999.
									String key = String.format("%03d", seq)
											+ "@@" + stopName;
									stopArrivalTime.put(key, stopTime);
									// This skips the stop-id path below. If any of "t", "s" or "n"
									// is missing, the exception falls through to that path
									// instead.
									continue;
								}
							} catch (Exception e) {

							}
							String stopTime = jStop.getString("t");
							if (!jStop.has("i"))
								continue;

							String stopId = jStop.getString("i");
							stopArrivalTimeSeq.add(stopId + "@" + stopTime);
							// A repeated stop id, as on loop routes, is stored under id + "_1". A
							// third occurrence overwrites that "_1" entry. stopArrivalTimeSeq
							// keeps every occurrence in order.
							if (stopArrivalTime.get(stopId) != null)
								stopId += "_1";
							stopArrivalTime.put(stopId, stopTime);
						}
					}
				}
				showStopArrivalTime(mRouteId, mDirection, mArrivalTime,
						stopArrivalTime, stopArrivalTimeSeq);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class loadCarInfoTask extends AsyncTask<String, Void, JSONObject> {
		int mDateIndex;
		String mPlateNum;
		String mRouteId;

		public loadCarInfoTask(String routeId, String plateNum, int dateIndex) {
			mPlateNum = plateNum;
			mRouteId = routeId;
			mDateIndex = dateIndex;
		}

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(android.graphics.Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jObj = null;

			try {
				jObj = GtfsStopScheduleLookup.getCarInfo(mRouteId, mPlateNum,
						mDateIndex, Config.pName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jObj;
		}

		@Override
		protected void onPostExecute(JSONObject jObj) {
			if (barProgressDialog != null && barProgressDialog.isShowing())
				barProgressDialog.dismiss();
			try {
				showCarInfo(mRouteId, jObj, mDateIndex);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class loadPlateNumInfoTask
			extends
			AsyncTask<String, Void, HashMap<String, HashMap<String, ArrayList<String>>>> {
		String mRouteId;
		String mDate;

		public loadPlateNumInfoTask(String routeId, String date) {
			mRouteId = routeId;
			mDate = date;
		}

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(android.graphics.Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected HashMap<String, HashMap<String, ArrayList<String>>> doInBackground(
				String... params) {
			HashMap<String, HashMap<String, ArrayList<String>>> carLog = null;
			try {
				carLog = GtfsStopScheduleLookup.getCarLog(mRouteId, mDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return carLog;
		}

		@Override
		protected void onPostExecute(
				HashMap<String, HashMap<String, ArrayList<String>>> carLog) {
			if (barProgressDialog != null && barProgressDialog.isShowing())
				barProgressDialog.dismiss();
			try {
				showCarLog(mRouteId, carLog);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This task resolves the fare-lookup stop name for the route's city, then fetches MRT fare
	 * info for the row at mPosition.
	 */
	private class loadMRTFareInfoTask extends
			AsyncTask<String, Void, HashMap<String, ArrayList<String>>> {

		int mPosition;
		String mRouteId;
		String mStopName;

		public loadMRTFareInfoTask(String routeId, String stopName,
				int position) {
			mRouteId = routeId;
			mStopName = stopName;
			mPosition = position;
		}

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(android.graphics.Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected HashMap<String, ArrayList<String>> doInBackground(
				String... params) {

			HashMap<String, ArrayList<String>> mrtFareInfo = null;

			try {

				String stopName = mStopName;

				if (!Config.isIntercityFareCity(mRouteId)) {

					if (!mRouteId.startsWith("hkb")) {
						// Other names are split on a space, and only an exactly two-part name is
						// reduced to its second part.
						String temp[] = mStopName.split(" ");
						if (temp.length == 2)
							stopName = temp[1];

					} else {

						// hkb stop names have the form "seq : name". A non-numeric seq throws
						// NumberFormatException, which ends the lookup with null.
						String temp[] = mStopName.split(" : ");
						if (temp.length == 2) {

							stopName = temp[1];
							int seq = Integer.parseInt(temp[0].trim());
							String stopNameSrc = findStopNameSrcBySeq(mRouteId,
									seq);
							if (stopNameSrc != null)
								stopName = stopNameSrc;
						}

					}

				} else {

					// Intercity fare cities look up the source name. The displayed name is used
					// when no source name is found.
					stopName = findStopNameSrcByStopName(mRouteId, stopName);
					if (stopName == null)
						stopName = mStopName;
				}

				// The first three characters of the route id act as the city prefix. A shorter id
				// throws, and the task yields null.
				mrtFareInfo = GtfsStopScheduleLookup.getMRTFare(mRouteId.substring(0, 3), stopName, mRouteId);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Because the return sits in finally, this always returns. The result is null
				// after any exception.
				return mrtFareInfo;
			}
		}

		@Override
		protected void onPostExecute(
				HashMap<String, ArrayList<String>> mrtFareInfo) {

			if (barProgressDialog != null && barProgressDialog.isShowing())
				barProgressDialog.dismiss();
			try {

				showMRTFareInfoDetail(mRouteId, mStopName, mrtFareInfo,
						mPosition);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
