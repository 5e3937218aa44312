/*
 * Turns a JSON object of nearby rail stations into list rows, one for each transit key present, in
 * the fixed order tra, thsr, tmr, tam, kmr. Each station's "info" string splits on "^" into fields
 * used throughout: 0 is the type key, 1 the stop id, 2 the Chinese name, 3 the English name, 4 and
 * 5 the latitude and longitude. getView tags both buttons with the row's TrainStationInfo, so the
 * two shared click listeners find the station from the view. The timetable button opens a rail or
 * route stop screen, and the direction button opens a map route from the source coordinates.
 */
package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystem.LocationRouteActivity;
import com.calretro.busquerysystem.RouteStopActivity;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystem.traininfo.TrainActivity;
import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

public class AdaptorTrainTransferType extends BaseAdapter
{	
	/**
	 * Row data: the station JSON, its label text, and whether the timetable button shows; the
	 * constructor always passes true for the flag.
	 */
	public class TrainStationInfo{
		public JSONObject jStationInfo;
		String showText;
		boolean bShowSchedule;
		
		public TrainStationInfo(JSONObject jStationInfo, String showText, boolean bShowSchedule) {
			super();
			this.jStationInfo = jStationInfo;
			this.showText = showText;
			this.bShowSchedule = bShowSchedule;
		}
		
		
	}
	
	private class ViewHolder
	{
		Button mBtnDirectionPlan;
		Button mBtnTimetable;
		TextView mText;
	}
	
	Activity activity;
	Context mContext;
	String mLanguage;
	
	public ArrayList<TrainStationInfo> stationInfoList;
	double mSrcLat; //底層的地點 來源的緯度
	double mSrcLon; //底層的地點 來源的經度

	
	public AdaptorTrainTransferType(Activity activity, Context context, String language, JSONObject jStationInfo, final double srcLat, final double srcLon) {
		super();
		this.activity = activity;
		mLanguage = language;
		mContext = context;
		mSrcLat = srcLat;
		mSrcLon = srcLon;
		
		stationInfoList = new ArrayList<TrainStationInfo>();
		try{
			// Five parallel arrays indexed by i, so they must keep the same length and order as
			// key.
			String[] key = new String[]{"tra", "thsr", "tmr", "tam", "kmr"};
			String[] keyStrChinese = new String[]{"到台鐵" ,"到高鐵", "到台北捷運", "到桃園捷運", "到高雄捷運"};
			String[] keyStrEnglish = new String[]{"To Taiwan Rail" ,"To High Speed Rail", "To TpeMRT", "To TaoMRT", "To KaoMRT"};
			String[] keyStrEndChinese = new String[]{"站","站","站","站","站"};
			String[] keyStrEndEnglish = new String[]{" Station"," Station"," Station"," Station"," Station"};
			
			for (int i=0; i<key.length ;i++){
				if (jStationInfo.has(key[i])){
					JSONObject jObj = jStationInfo.getJSONObject(key[i]);
					String[] temp = jObj.getString("info").split("\\^");
					
					// Any language string containing "en", ignoring case, selects English. In
					// Chinese the "站" suffix is dropped when the name already ends with it, so
					// "台北站" is not shown as "台北站站".
					if (!mLanguage.toLowerCase().contains("en")){
						if (temp[2].endsWith("站")){
							keyStrEndChinese[i] = "";	
						}
					}
					
					String text;
					if (!mLanguage.toLowerCase().contains("en"))
						text = keyStrChinese[i] + "\n" + temp[2] + keyStrEndChinese[i];
					else
						text = keyStrEnglish[i] + "\n" + temp[3] + keyStrEndEnglish[i];

					
					// The distance line is added only when "distance" reads as an int; otherwise
					// the exception is caught and the label stays without it.
					try{
						String tmp2 = "(" + jObj.getInt("distance") + Translation.translation(mLanguage, "公尺", "m") + ")";
						text += "\n" + tmp2;
					}catch(Exception e){
					}
					// Always true, so every row shows the timetable button.
					boolean bDBT = true;
					stationInfoList.add(new TrainStationInfo(jObj, text, bDBT));
				}
			}
		}catch(Exception e){
		}
	}

	@Override
	public int getCount() {
		return stationInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return stationInfoList.get(position);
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
			convertView = inflater.inflate(R.layout.adaptor_traintransfertype, null);
			holder = new ViewHolder();
			holder.mText = (TextView) convertView.findViewById(R.id.tvAdaptorTrainTransferText);
			holder.mBtnTimetable = (Button) convertView.findViewById(R.id.btnTrainTransferShowTimetable);
			holder.mBtnDirectionPlan = (Button) convertView.findViewById(R.id.btnTrainTransferDirectionPlan);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Listeners, texts and tags are set on every bind because a recycled view may hold another
		// row's station.
		holder.mBtnTimetable.setText(Translation.translation(mLanguage, "時刻表", "Timetable"));
		holder.mBtnTimetable.setOnClickListener(clickBtnTimetable);
		
		holder.mBtnDirectionPlan.setText(Translation.translation(mLanguage, "路線規劃", "Direction"));
		holder.mBtnDirectionPlan.setOnClickListener(clickBtnDirectionPlan);
		
		TrainStationInfo item = stationInfoList.get(position);
		holder.mText.setText(item.showText);
		holder.mBtnTimetable.setTag(item);
		holder.mBtnDirectionPlan.setTag(item);
		
		if (item.bShowSchedule){
			holder.mBtnTimetable.setVisibility(View.VISIBLE);
		}else{
			holder.mBtnTimetable.setVisibility(View.GONE);
		}
		
		// English labels use the small text size, other languages the medium one.
		if (mLanguage.toLowerCase().contains("en")){
			holder.mBtnDirectionPlan.setTextSize(TypedValue.COMPLEX_UNIT_PX , mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
			holder.mBtnTimetable.setTextSize(TypedValue.COMPLEX_UNIT_PX , mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
			holder.mText.setTextSize(TypedValue.COMPLEX_UNIT_PX , mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
		}else{
			holder.mBtnDirectionPlan.setTextSize(TypedValue.COMPLEX_UNIT_PX , mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
			holder.mBtnTimetable.setTextSize(TypedValue.COMPLEX_UNIT_PX , mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
			holder.mText.setTextSize(TypedValue.COMPLEX_UNIT_PX , mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
		}
		
		return convertView;
	}
	
	/**
	 * tra and thsr open TrainActivity with the rail type, coordinates and the station name in the
	 * current language. tmr, tam and kmr scan every route id with that prefix and open the route
	 * stop screen for the first route whose stops contain the stop id; set iteration order decides
	 * which route that is. Other types do nothing, and any exception is swallowed.
	 */
	View.OnClickListener clickBtnTimetable = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try{
				TrainStationInfo item = (TrainStationInfo) v.getTag();
				
				String[] temp = item.jStationInfo.getString("info").split("\\^");
				double targetLat = Double.parseDouble(temp[4]);
				double targetLon = Double.parseDouble(temp[5]);
				
				if (temp[0].equals("tra") || temp[0].equals("thsr")){
					Intent i = new Intent(mContext, TrainActivity.class);
					i.putExtra("TRAILTYPE", temp[0].equals("tra") ? "TRA" : "THSR");
					i.putExtra("Language", mLanguage);
					i.putExtra("lagitude", targetLat);
					i.putExtra("logitude", targetLon);
					i.putExtra("DedicateStation", Translation.translation(mLanguage, temp[2], temp[3]));
					
					i.putExtra(TrainActivity.TRAINTRANSFER, "1");
					mContext.startActivity(i);
				}
				
				if (temp[0].equals("tmr") || temp[0].equals("tam") || temp[0].equals("kmr")){
					String stopId = temp[1];
					
					HashSet<String> allRids = ReadBusInfoDB.allRouteIdList;
					for (String rid : allRids){
						if (rid.startsWith(temp[0])){
							ArrayList<StopInfo> otrainInfo = ReadStopInfo.getStopInfoByRouteId(rid);
							boolean bFound = false;
							for (StopInfo si : otrainInfo){
								if (si.stopId.equals(stopId)){
									showRouteStopActivity(mContext, rid, stopId, targetLat, targetLon, -1);
									bFound = true;
									break;
								}
							}
							if (bFound) break;
						}
					}
				}
				
			} catch (Exception e) {
			}
		}
	};
	
	/**
	 * Reads the station from the button tag and passes its type key and JSON on.
	 */
	View.OnClickListener clickBtnDirectionPlan = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try{
				TrainStationInfo item = (TrainStationInfo) v.getTag();
				JSONObject jObj2 = item.jStationInfo;
				String[] temp = jObj2.getString("info").split("\\^");
				showTrainTransferRoute(temp[0], jObj2);
			}catch(Exception e){
			}
		}
	};
	
	/**
	 * Sends "lat,lon" strings for the source and the station's fields 4 and 5 to the map route
	 * launcher; a null object does nothing and parse errors are swallowed.
	 */
	public void showTrainTransferRoute(String mTargetType, JSONObject jObj2){
		if (jObj2 != null){
			try{
				String[] temp = jObj2.getString("info").split("\\^");
				double targetLat = Double.parseDouble(temp[4]);
				double targetLon = Double.parseDouble(temp[5]);
				LocationRouteActivity.showGoogleLocationRouteUseGoogleMapAppDepartDest(mContext, mSrcLat + "," + mSrcLon, targetLat + "," + targetLon);
			}
			catch(Exception e){
			}
		}
	}
	
	/**
	 * A goBack of -1 leaves out the GoBack extra and a null stopID leaves out StopID; the mContext
	 * parameter shadows the field.
	 */
	public void showRouteStopActivity(Context mContext, String routeName, String stopID, double targetLat, double targetLon, int goBack)
	{
		Intent i = new Intent(mContext, RouteStopActivity.class);
		if (goBack != -1)
			i.putExtra("GoBack", goBack);
		i.putExtra("RouteID", routeName);
		if (stopID != null)
			i.putExtra("StopID", stopID);
		i.putExtra("Lagitude", targetLat);
		i.putExtra("Logitude", targetLon);
		i.putExtra("Language", mLanguage);
		mContext.startActivity(i);
	}
}
