/*
 * Builds the stop list for one train from a JSON timetable and shows it in a ListView, either as a
 * portrait list or as a landscape table that starts with a header row. setData reads the StopTimes
 * of the first JSON object and turns each stop into a TrainnoStation. It marks each stop as
 * passed, latest reached or upcoming by comparing the clock, moved back by that station's delay,
 * with the scheduled arrival. The same pass finds the boarding and alighting rows and builds the
 * travel-time text. getView colours rows from arrivalType, startStationIndex and endStationIndex,
 * so setData must run before the list is drawn.
 */
package com.calretro.busquerysystem.traininfo;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdaptorAlertDialogTrainnoSchedule extends BaseAdapter {
	Activity activity;
	/**
	 * Minutes of delay keyed by station id; a missing key is read as no delay.
	 */
	public HashMap<String, Integer> delayTime;
	public String currentStation;
	public String endStation;
	public int startStationIndex;
	public int endStationIndex;
	int travelTime = 0;
	String sTravelTime = "";
	String mLanguage;
	/**
	 * Rows in display order; in landscape, index 0 is the header row, so each stop's row index is
	 * its StopTimes index plus one.
	 */
	public ArrayList<TrainnoStation> itemInfo;
	boolean bLandScape;

	public AdaptorAlertDialogTrainnoSchedule(Activity a, JSONArray jArray,
			String curStation, String endStation,
			HashMap<String, Integer> delayTime, String language,
			boolean landscape) {

		this.activity = a;
		mLanguage = language;
		this.currentStation = curStation;
		this.endStation = endStation;
		this.delayTime = delayTime;
		bLandScape = landscape;
		setData(jArray, language);
	}

	public void setData(JSONArray jArrRoot, String language) {

		// A fresh list on every call, so rows are never appended to an earlier timetable.
		itemInfo = new ArrayList<AdaptorAlertDialogTrainnoSchedule.TrainnoStation>();

		try {
			// Only the first element's StopTimes is read; any JSON error jumps to the outer catch
			// and keeps the rows added so far.
			JSONArray jArr = jArrRoot.getJSONObject(0)
					.getJSONArray("StopTimes");

			String stationName;
			// Index into jArr, not itemInfo, of the latest stop the train has reached; -1 while
			// none has.
			int startStationTowardIndex = -1;
			

			// The header row holds labels in every field; its delay field is not "0", so getView
			// shows that label as plain text.
			if (bLandScape) {
				// for table column header
				TrainnoStation headerStation = new TrainnoStation(
						Translation.translation(mLanguage, "站名", "Name"),
						Translation.translation(mLanguage, "開車", "Depart"),
						Translation.translation(mLanguage, "抵達", "Arrive"),
						Translation.translation(mLanguage, "延遲", "Delay"));
				itemInfo.add(headerStation);
			}
			
			String preArrivalTime = "";
			// A train whose last arrival is earlier than its first runs past midnight.
			String lastArrivalTime = "";
			boolean bAcrossDay = false;
			if (jArr.length() > 0) {
				lastArrivalTime = jArr.getJSONObject(jArr.length() - 1).getString("ArrivalTime");
				// Zero-padded HH:mm strings sort like times, so a last arrival of "00:40" against
				// a first of "22:10" marks an overnight run.
				bAcrossDay = lastArrivalTime.compareTo(jArr.getJSONObject(0).getString("ArrivalTime")) < 0;
			}
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = jArr.getJSONObject(i);
				// Any language other than exactly "Zh_tw" gets the English station name.
				if (language.equals("Zh_tw")) {
					stationName = jObj.getJSONObject("StationName").getString(
							"Zh_tw");
				} else {
					stationName = jObj.getJSONObject("StationName").getString(
							"En");
				}
				// An unknown name gives an empty id, which finds no delay.
				String stationId = GetTRAInfo.getTrainStationId(stationName);
				if (stationId == null)
					stationId = "";
				
				// E.g. at 10:07 with a 5-minute delay this gives "10:02": a stop scheduled for
				// "10:00" counts as reached, while "10:05" does not.
				String currentDelayTime = getCurrentDelayedTime(stationId);
				// For a train running past midnight, a time up to its last arrival is on the next
				// day, so it is shifted like the stops, e.g. "00:30" becomes "24:30".
				if (bAcrossDay && currentDelayTime.compareTo(lastArrivalTime) <= 0)
					currentDelayTime = diffHHMM(currentDelayTime, 1440);
				int iDelayTime = 0;
				// Unboxing a missing key throws NullPointerException; catching it leaves the delay
				// at 0.
				try {
					iDelayTime = delayTime.get(stationId);
				} catch (Exception e) {
				}

				String departureTime = jObj.getString("DepartureTime");
				String arrivalTime = jObj.getString("ArrivalTime");
				// The row is built before the shift below, so it shows the timetable's own arrival
				// time.
				TrainnoStation ts = new TrainnoStation(stationName,
						departureTime, arrivalTime, iDelayTime + "");
				
				// caculate across next day
				if(!preArrivalTime.isEmpty() && arrivalTime.compareTo(preArrivalTime) < 0) {
					// An arrival earlier than the previous stop's means midnight was crossed.
					// Adding 1440 minutes keeps the strings ordered, e.g. "00:15" becomes "24:15".
					// The current time is shifted the same way after midnight, so shifted stops
					// can be counted as reached.
					arrivalTime = diffHHMM(arrivalTime, 1440);
				}
				
				// for next toward station
				if(currentDelayTime.compareTo(arrivalTime) >= 0) {
					startStationTowardIndex = i; 
				}
				
				itemInfo.add(ts);
				// The shifted value is kept, so every later stop of the next day is also compared
				// with a time past 24:00 and shifted: "00:50" after "24:15" becomes "24:50".
				preArrivalTime = arrivalTime;
			}
			
			// These defaults keep getView's range start..end empty when neither name matches
			// (-1..-2); if only the end matches, rows 0 through it fall in the range.
			startStationIndex = -1; 
			endStationIndex = -2; 
			// The header row pushes every stop down one row; without this, the reached marker
			// would sit one row too early.
			if(bLandScape && startStationTowardIndex != -1) 
				startStationTowardIndex += 1;
			
			String startTime = "";
			String endTime = "";
			
			for(int i = 0; i < itemInfo.size(); i++) {
				TrainnoStation item = itemInfo.get(i);
				// With no stop reached (-1), every row, the header included, becomes 1.
				if(i < startStationTowardIndex)
					item.arrivalType = -1;
				else if(i == startStationTowardIndex)
					item.arrivalType = 0;
				else
					item.arrivalType = 1;

				// The else-if means that when currentStation equals endStation, only the start is
				// set; if a name repeats, its last row wins.
				if(item.station.equals(currentStation)) {
					startStationIndex = i; 
					startTime = item.departureTime; 
				}
				else if(item.station.equals(endStation)) {
					endStationIndex = i; 
					endTime = item.arrivalTime; 
				}
			}

			try {
				if (startTime.isEmpty() || endTime.isEmpty()) {
				} else {
					// The difference wraps past midnight: "23:40" to "00:25" gives 25 - 1420 =
					// -1395, plus 1440 = 45.
					travelTime = diffHHMM(startTime, endTime);
					// E.g. 95 minutes gives "1h35m"; a zero part is left out, so 45 gives
					// "23:40-00:25 (45m)".
					int hh = travelTime / 60;
					int mm = travelTime % 60;
					if (hh != 0)
						sTravelTime += hh
								+ Translation.translation(mLanguage, "時", "h");
					if (mm != 0)
						sTravelTime += mm
								+ Translation.translation(mLanguage, "分", "m");
					sTravelTime = startTime + "-" + endTime + " (" + sTravelTime
							+ ")";
				}
			} catch (Exception e) {
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * "08:05" gives 485; input that does not split into two integers gives 0.
	 */
	public static int hhmmToMinute(String hhmm) {
		int result = 0;
		try {
			String[] temp = hhmm.split(":");
			int hourMinutes = Integer.parseInt(temp[0]) * 60;
			result = Integer.parseInt(temp[1]) + hourMinutes;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Hours do not wrap at 24: "00:15" plus 1440 gives "24:15", which sorts after "23:59".
	 */
	public static String diffHHMM(String hhmm, int diff) {
		String s = "00:00";
		try {
			int istart = hhmmToMinute(hhmm);
			int iend = istart+diff;
			int hour = iend/60;
			int minute = iend - hour*60;
			s = String.format("%02d:%02d", hour, minute);
		} catch (Exception e) {
		}
		return s;
	}
	
	/**
	 * Minutes from start to end, adding a day when end is earlier; equal times give 0.
	 */
	public static int diffHHMM(String startHHMM, String endHHMM) {
		int result = 0;
		try {
			int istart = hhmmToMinute(startHHMM);
			int iend = hhmmToMinute(endHHMM);

			result = iend - istart;
			if(result < 0) result += 24*60;
		} catch (Exception e) {
		}
		return result;
	}

	
	public String getTravelTime() {
		return sTravelTime;
	}

	public String getCurrentDelayedTime(String stationId) {
		// Date.getHours and getMinutes read the default time zone, matching the timetable's local
		// HH:mm strings.
		Calendar date = Calendar.getInstance();
		long t = date.getTimeInMillis();
		int iDelayTime = 0;
		try {
			iDelayTime = delayTime.get(stationId);
		} catch (Exception e) {
		}
		Date ad = new Date(t - iDelayTime * (60 * 1000));
		String time = String.format("%02d", ad.getHours()) + ":"
				+ String.format("%02d", ad.getMinutes());

		return time;
	}


	@Override
	public int getCount() {
		return itemInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return itemInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Views are recycled through ViewHolder, so each branch below sets every colour and visibility
	 * it touches; otherwise a reused row would keep the previous row's look.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		final ViewHolder holder;

		if (convertView == null) {
			if(bLandScape)
				convertView = inflater.inflate(
						R.layout.adaptor_trainnoschedulehorizontal, null);
			else
				convertView = inflater.inflate(R.layout.adaptor_trainnoschedule,
						null);
			holder = new ViewHolder();
			holder.mStation = (TextView) convertView
					.findViewById(R.id.tvAdaptorTraingNoScheduleStation);
			holder.mTime = (TextView) convertView
					.findViewById(R.id.tvAdaptorTrainnoScheduleTime);
			holder.mArrivalTime = (TextView) convertView
					.findViewById(R.id.tvAdaptorTrainnoArrivalTime);
			holder.mDelayTime = (TextView) convertView
					.findViewById(R.id.tvAdaptorTrainnoDelayTime);
			holder.mArrivalType = (TextView) convertView
					.findViewById(R.id.tvAdaptorTrainnoScheduleVerticalLine);
			// The row container and the fare-section label are only looked up in the landscape
			// layout, and only used when bLandScape is true.
			if(bLandScape) {
				holder.mAdaptor = (LinearLayout) convertView.findViewById(R.id.LinearLayoutTrainno);
				holder.mTrainnoFareSection = (TextView) convertView.findViewById(R.id.tvAdaptorTrainnoHorizontalFareSection);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// setting value

		final TrainnoStation item = itemInfo.get(position);
		holder.mStation.setText(item.station);
		holder.mTime.setText(item.departureTime);
		holder.mArrivalTime.setText(item.arrivalTime);

		if(bLandScape) {
			String txtColor = "#5555ff";
			// Landscape position 0 is the header row, drawn in blue.
			if(position > 0) txtColor = "#000000"; 
			holder.mStation.setTextColor(Color.parseColor(txtColor));
			holder.mTime.setTextColor(Color.parseColor(txtColor));
			holder.mArrivalTime.setTextColor(Color.parseColor(txtColor));
			holder.mDelayTime.setTextColor(Color.parseColor(txtColor));
		}
		// change background color for current station and end station
		if(!bLandScape) {
			if (item.station.equals(currentStation)) {
				holder.mStation.setBackgroundColor(Color.parseColor("#ffff00"));
				holder.mTime.setBackgroundColor(Color.parseColor("#ffff00"));
				holder.mArrivalTime
						.setBackgroundColor(Color.parseColor("#ffff00"));
			} else if (item.station.equals(endStation)) {
				holder.mStation.setBackgroundColor(Color.parseColor("#00ffff"));
				holder.mTime.setBackgroundColor(Color.parseColor("#00ffff"));
				holder.mArrivalTime
						.setBackgroundColor(Color.parseColor("#00ffff"));
			} else {
				holder.mStation.setBackgroundColor(Color.parseColor("#ffffff"));
				holder.mTime.setBackgroundColor(Color.parseColor("#ffffff"));
				holder.mArrivalTime
						.setBackgroundColor(Color.parseColor("#ffffff"));
			}
		}
		// set arrival type color
		if(bLandScape) {
			Drawable background = activity.getResources().getDrawable(R.drawable.circlebackgroundplatformempty);
			// In landscape, only the latest reached stop (0) gets the train icon; passed and
			// upcoming stops both get an empty circle.
			if (item.arrivalType == 0) {			
				background = activity.getResources().getDrawable(R.drawable.train64);
			}
			holder.mArrivalType.setBackground(background);
		}
		else {
			// In portrait, passed and latest reached stops are both filled, and upcoming ones are
			// empty.
			if (item.arrivalType == -1) {
				holder.mArrivalType
						.setBackground(activity
								.getResources()
								.getDrawable(R.drawable.circlebackgroundplatformfill));
			} else if (item.arrivalType == 0) {
				holder.mArrivalType
						.setBackground(activity
								.getResources()
								.getDrawable(R.drawable.circlebackgroundplatformfill));
			} else {
				holder.mArrivalType.setBackground(activity.getResources()
						.getDrawable(R.drawable.circlebackgroundplatformempty));
			}
		}
		
		if(!bLandScape) {
			if (item.iDelayTime.equals("0")) {
				holder.mDelayTime.setTextColor(Color.parseColor("#000000"));
				holder.mDelayTime.setBackgroundColor(Color.parseColor("#ffffff"));
				holder.mDelayTime.setText("");
			} else {
				holder.mDelayTime.setTextColor(Color.parseColor("#ffffff"));
				holder.mDelayTime.setBackgroundColor(Color.parseColor("#5555ff"));
				holder.mDelayTime.setText(item.iDelayTime
						+ Translation.translation(mLanguage, "分", "m"));
			}
		}
		else {
			if (item.iDelayTime.equals("0")) {
				holder.mDelayTime.setTextColor(Color.parseColor("#000000"));
				holder.mDelayTime.setText("");
			} else {
				// The landscape header reaches this branch because its delay field holds a label;
				// at position 0 it keeps the header colour and gets no unit.
				if(position > 0)
					holder.mDelayTime.setTextColor(Color.parseColor("#ff5555"));
				String sDelay = item.iDelayTime;
				if(position > 0) sDelay += Translation.translation(mLanguage, "分", "m");
				holder.mDelayTime.setText(sDelay);
			}
		}
		
		if(bLandScape) {
			// Hidden first, because a recycled view may have shown it.
			holder.mTrainnoFareSection.setVisibility(View.GONE);
			// Rows from boarding through alighting are shaded; the end row carries the section
			// label, whose English text is empty.
			if(position >= startStationIndex && position <= endStationIndex) { 
				holder.mAdaptor.setBackgroundColor(Color.parseColor("#eeeeff"));
				
				// display section message
				if(position == endStationIndex) {
					holder.mTrainnoFareSection.setVisibility(View.VISIBLE);
					holder.mTrainnoFareSection.setText(Translation.translation(mLanguage, "搭車區間", ""));
				}
			}
			else 
				holder.mAdaptor.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		return convertView;
	}

	private class ViewHolder {
		TextView mStation;
		TextView mTime;
		TextView mArrivalTime;
		TextView mArrivalType;
		TextView mDelayTime;
		LinearLayout mAdaptor;
		TextView mTrainnoFareSection;
	}

	/**
	 * One row; iDelayTime holds minutes as text, or a column label in the header row.
	 */
	public class TrainnoStation {
		public String station;
		public String departureTime;
		public String arrivalTime;
		public String iDelayTime;
		public int arrivalType = 1; // <0 departited, 0 upcoming stop, >0 will
									// arrive

		public TrainnoStation(String station, String departureTime,
				String arrivalTime, String sDelayTime) {
			this.station = station;
			this.departureTime = departureTime;
			this.arrivalTime = arrivalTime;
			this.iDelayTime = sDelayTime;
		}
	}
}
