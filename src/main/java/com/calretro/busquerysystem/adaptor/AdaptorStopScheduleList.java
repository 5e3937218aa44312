/*
 * Builds the rows of a route's stop schedule and binds each row to a list item view. setData fills
 * itemInfo in one of three ways: a route id starting with "wil" goes to the two-argument setData,
 * which parses "id@time" strings; GTFS schedule routes sort the stopSchedule keys of form
 * "seq@@name"; other routes walk the route's stops from ReadStopInfo and look up each time by stop
 * id. Each row's travel time is measured from a reference row, mCurSel, which is the first stop
 * that has a time, and reCalculateTravelTime can later move that reference. getView reads
 * itemInfo, mCurSel, mRouteId and mSchType to fill and highlight each row.
 */
package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public class AdaptorStopScheduleList extends BaseAdapter
{
	/**
	 * One schedule row: on the GTFS path stop holds "seq.name" and stopId is empty, arrivalTime is
	 * "hh:mm" or the no-info text, and travelTimeMin is already formatted text.
	 */
	public class StopScheduleInfo{
		public String stop;
		public String stopId;
		public String arrivalTime;
		public String travelTimeMin;
		public StopScheduleInfo(String stop, String stopId, String arrivalTime, String travelTimeMin) {
			super();
			this.stop = stop;
			this.stopId = stopId;
			this.arrivalTime = arrivalTime;
			this.travelTimeMin = travelTimeMin;
		}
	}
	/**
	 * Cached child views, stored as the row view's tag so a recycled row skips the findViewById
	 * calls.
	 */
	private class ViewHolder
	{
		TextView mSeq;
		TextView mStation;
		TextView mStopId;
		TextView mTime;
		TextView mArrivalTime;
		LinearLayout mLayout;
		LinearLayout mLayoutArrivalTime;
		LinearLayout mLayoutSeq;
		TextView mVerticalLineCircle;
	}
	
	public ArrayList<StopScheduleInfo> itemInfo;
	Activity activity;
	/**
	 * Index of the reference row, which is highlighted in getView and is the start point for every
	 * travel time.
	 */
	int mCurSel = 0;
	Context mContext;
	String mLanguage;
	/**
	 * A value starting with "3" hides the arrival time column in every row.
	 */
	String mSchType = "";
	String mRouteId = ""; 

	public AdaptorStopScheduleList(Activity activity, Context context, String rid, String busGoBack, boolean bHasDir1Schedule, HashMap<String, String> stopSchedule, ArrayList<String> stopArrivalTimeList, String language, String schType) {
		super();
		this.activity = activity;
		mContext = context;
		mLanguage = language;
		mRouteId = rid;
		setData(rid, busGoBack, bHasDir1Schedule, stopSchedule, stopArrivalTimeList, schType);
	}
	
	/**
	 * Minutes since midnight, e.g. "07:45" gives 7*60+45 = 465; anything that does not split into
	 * exactly two parts gives -1, and a non-numeric part or a null input throws, is caught, and
	 * also leaves -1.
	 */
	public int convertToMinute(String hhmm){
		int iMinute = -1;
		try{
			String[] temp = hhmm.split(":");
			if (temp.length != 2) return -1;
			
			int hh = Integer.parseInt(temp[0]);
			int mm = Integer.parseInt(temp[1]);
			
			iMinute = hh * 60 + mm;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return iMinute;
	}

	/**
	 * Get the time difference between two times.
	 * @param startHHMM hour format is hh:mm
	 * @param endHHMM hour format is hh:mm
	 * @return travel time text, or "-" when either time is invalid
	 */
	public String getTravelTime(String startHHMM, String endHHMM){
		String s = "-";
		
		try{
			int startMinute = convertToMinute(startHHMM);
			int endMinute = convertToMinute(endHHMM);
			
			// The empty reference time and the no-info placeholder have no colon, so rows before
			// the first timed stop, and rows without data, show "-".
			if (startMinute == -1 || endMinute == -1) return "-";
			
			if (startMinute > endMinute){
				endMinute += 24*60; // end time is on the next day
			}
			
			// e.g. 07:45 to 10:00 gives 600-465 = 135, so 2 hours and 15, "2h15m"; 23:50 to 00:10
			// becomes 10+1440-1430 = 20, "20m".
			int iMin = endMinute - startMinute;
			int hours = iMin / 60;
			iMin -= hours * 60;
			StringBuilder sb = new StringBuilder();
			if (hours > 0){
				sb.append(hours + Translation.translation(mLanguage, "時", "h"));
			}
			sb.append(iMin + Translation.translation(mLanguage, "分", "m"));
			s = sb.toString();
		}catch(Exception e){
			s = "-";
		}
		
		return s;
	}
	
	/**
	 * Moves the reference row: rows before curSel get "-", later rows are measured from its
	 * arrival time, and the reference row itself gets "0m" because firstStopTime is set earlier in
	 * the same pass. A curSel that is negative or past the end leaves every row at "-".
	 */
	public void reCalculateTravelTime(int curSel){
		mCurSel = curSel;
		String firstStopTime = "";
		
		for (int i=0; i< itemInfo.size(); i++){
			StopScheduleInfo sci = itemInfo.get(i);
			
			if (i == curSel){
				firstStopTime = sci.arrivalTime;
			}
			if (i < curSel){
				sci.travelTimeMin = "-";
			}
			if (i >= curSel){
				sci.travelTimeMin = getTravelTime(firstStopTime, sci.arrivalTime);
			}
		}
	}
	
	public void setData(String rid, String busGoBack, boolean bHasDir1Schedule, HashMap<String,String> stopSchedule, ArrayList<String> stopArrivalTimeSeq, String schType){
		try{
			// Reset because each path below sets the reference row again.
			mCurSel = 0;
			mSchType = schType;
			if (rid.startsWith("wil")){
				setData(rid, stopArrivalTimeSeq);
			}
			else{
				// Loaded before the GTFS branch, so it is ready if that branch throws and falls
				// through.
				ArrayList<StopInfo> stopInfo = ReadStopInfo.getStopInfoByRouteId(rid);
				itemInfo = new ArrayList<StopScheduleInfo>();
				String curStopTime;
				
				// Rows follow string order of the keys, so "10@@A" sorts before "2@@B". If
				// anything in this block throws, control falls through to the stop walk below,
				// which appends to the same itemInfo.
				if (DownloadEstimateTime.isSupportedGFTSScheduleCity(rid)){
					try{
						ArrayList<String> key = new ArrayList<String>();
						for (String k : stopSchedule.keySet()){
							key.add(k);
						}
						Collections.sort(key, new Comparator<String>(){
							@Override
							public int compare(String arg0, String arg1) {
								return arg0.compareTo(arg1);
							}
						});
						String firstStopTime = "";
						int count = 0;
						for (String k : key){
							String v = stopSchedule.get(k);
							String[] args = k.split("@@");
							int stopSeq = Integer.parseInt(args[0]);
							String stopName = args[1];
							
							// The first key with a time becomes the reference; earlier keys get
							// "-" since firstStopTime is still empty.
							if (v != null && count == 0){
								firstStopTime = v;
								mCurSel = itemInfo.size();
								count++;
							}
							String travelTimeMin = getTravelTime(firstStopTime, v);
							itemInfo.add(new StopScheduleInfo(stopSeq+"."+stopName,"",v, travelTimeMin));
						}
						return;
					}catch(Exception e){
					}
				}
				
				int count = 0;
				int nStop = 0;
				String firstStopTime = "";
				HashSet<String> usedStopId = new HashSet<String>();
				for (StopInfo si : stopInfo){
					curStopTime = null;
					// With a direction-1 schedule only stops of the requested direction are kept;
					// without one, stops of both directions are listed.
					if (!si.goBack.equals(busGoBack) && bHasDir1Schedule) continue;
					
					// Drops the first three characters and everything from the first "_", e.g.
					// "abc123_2" gives "123".
					String stopId = si.stopId.substring(3).split("_")[0];
					
					// A stop id met again, as when a route passes a stop twice, reads the "_1"
					// key; the first visit reads the plain id and falls back to "_1" when that is
					// missing.
					if (usedStopId.contains(stopId)){
						curStopTime = stopSchedule.get(stopId + "_1");
					}else{
						curStopTime = stopSchedule.get(stopId);
						usedStopId.add(stopId);
					}
					
					if (curStopTime == null) 
						curStopTime = stopSchedule.get(stopId + "_1");
					
					// nStop equals the row's index in itemInfo, since it grows by one for each
					// added row.
					if (curStopTime != null && count == 0){
						firstStopTime = curStopTime;
						mCurSel = nStop;
						count++;
					}
					// Applied after the reference check, so the placeholder can never become the
					// reference time.
					if (curStopTime == null){
						curStopTime = Translation.translation(mLanguage, "無資料", "NoInfo");
					}

					
					String travelTimeMin = getTravelTime(firstStopTime, curStopTime);
					
					
					itemInfo.add(new StopScheduleInfo(si.name(), si.stopId, curStopTime, travelTimeMin));
					nStop++;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Each entry is "localId@hh:mm", and the full stop id is the first three characters of rid
	 * plus localId. The first entry is always the reference. An entry without "@" throws, is
	 * caught, and leaves the rows added so far.
	 */
	public void setData(String rid, ArrayList<String> stopArrivalTimeSeq){
		try{
			itemInfo = new ArrayList<StopScheduleInfo>();
			
			int count = 0;
			int nStop = 0;
			String firstStopTime = "";
			for (String st : stopArrivalTimeSeq){
				String[] temp = st.split("@");
				
				String stopId = rid.substring(0, 3) + temp[0];
				String curStopTime = temp[1];
				
				if (count == 0){
					firstStopTime = curStopTime;
					mCurSel = nStop;
					count++;
				}
				
				String travelTimeMin = getTravelTime(firstStopTime, curStopTime);
				String stopName = ReadBusInfoDB.getStopLocationIdName(stopId);
				if (stopName == null){
					itemInfo.add(new StopScheduleInfo("-", stopId, curStopTime, travelTimeMin));
				}
				else{
					itemInfo.add(new StopScheduleInfo(stopName, stopId, curStopTime, travelTimeMin));
				}
				
				nStop++;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Linear search for the first row with this stop id; -1 when none matches or itemInfo is null,
	 * because the exception is caught. GTFS rows have an empty stopId.
	 */
	public int findStopIdIndex(String stopIdIn){
		try{
			for (int i=0; i< itemInfo.size(); i++){
				StopScheduleInfo ssi = itemInfo.get(i);
				
				if (ssi.stopId.equals(stopIdIn)){
					return i;
				}
			}
		}catch(Exception e){
		}
		return -1;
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		LayoutInflater inflater = activity.getLayoutInflater();
		
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.adaptor_stopschedulelistview, null);
			holder = new ViewHolder();
			holder.mLayoutArrivalTime = (LinearLayout) convertView.findViewById(R.id.llAdaptorStopScheduleListArrivalTime);
			holder.mStation = (TextView) convertView.findViewById(R.id.tvAdaptorStopScheduleListStation);
			holder.mStopId = (TextView) convertView.findViewById(R.id.tvAdaptorStopScheduleListStopId);
			holder.mTime = (TextView) convertView.findViewById(R.id.tvAdaptorStopScheduleListTraveltime);
			holder.mArrivalTime = (TextView) convertView.findViewById(R.id.tvAdaptorStopScheduleListArrivalTime);
			holder.mSeq = (TextView) convertView.findViewById(R.id.tvAdaptorStopScheduleListSeq);
			holder.mVerticalLineCircle = (TextView) convertView.findViewById(R.id.tvAdaptorStopScheduleVerticalLine);
			holder.mLayout = (LinearLayout) convertView.findViewById(R.id.llAdaptorStopScheduleList);
			holder.mLayoutSeq = (LinearLayout) convertView.findViewById(R.id.llAdaptorStopScheduleListSeq);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		// GTFS routes use the small text size and hide the sequence column.
		if (DownloadEstimateTime.isSupportedGFTSScheduleCity(mRouteId)){
			// GTFS schedules use smaller text and hide the sequence column
			holder.mSeq.setTextSize(TypedValue.COMPLEX_UNIT_PX , mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
			holder.mStation.setTextSize(TypedValue.COMPLEX_UNIT_PX , mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
			holder.mArrivalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX , mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
			holder.mTime.setTextSize(TypedValue.COMPLEX_UNIT_PX , mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
			holder.mLayoutSeq.setVisibility(View.GONE);
		}
		
		StopScheduleInfo item = itemInfo.get(position);
		
		holder.mSeq.setText("" + (position + 1));
		// The sequence number is shown in the vertical-line circle, so this column stays hidden.
		holder.mSeq.setVisibility(View.GONE);
		String stopName = item.stop;
		
		if (DownloadEstimateTime.isSupportedGFTSScheduleCity(mRouteId)){
			// Splits "seq.name" at the first dot: the circle gets the sequence and the station
			// text gets the trimmed name; index must be above 0 for a split.
			int index = item.stop.indexOf(".");
			if (index > 0){
				stopName = item.stop.substring(index+1).trim();
				
				String seq = item.stop.substring(0, index);
				holder.mVerticalLineCircle.setText(seq);
			}
		}else{
			holder.mVerticalLineCircle.setText("" + (position + 1));
		}	
		holder.mStation.setText(stopName);
		holder.mStopId.setVisibility(View.GONE);
		
		try{
			// Stop ids from "wil" routes are shown without their three-character prefix.
			if (item.stopId.startsWith("wil")){
				holder.mStopId.setVisibility(View.VISIBLE);
				holder.mStopId.setText(item.stopId.substring(3));
				holder.mStopId.setTextColor(Color.parseColor("#55aabb"));
			}
		}catch(Exception e){
		}
		
		if (mSchType.startsWith("3")){
			holder.mLayoutArrivalTime.setVisibility(View.GONE);
		}
		else{
			holder.mLayoutArrivalTime.setVisibility(View.VISIBLE);
		}
		holder.mArrivalTime.setText(item.arrivalTime);
		
		String travelTime = item.travelTimeMin;
		
		holder.mTime.setText(travelTime);
		
		// The non-highlighted branch resets the background because a recycled view may still carry
		// the highlight.
		if (position == mCurSel){
			holder.mLayout.setBackgroundColor(Color.parseColor("#92edf4"));
		}
		else{
			holder.mLayout.setBackground(activity.getResources().getDrawable(R.drawable.border_rectangle_white));
		}
		
		return convertView;
	}

}
