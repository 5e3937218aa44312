/*
 * Turns train timetable JSON into a list of TrainStation rows sorted by departure time and renders
 * each row for a list view. One constructor parses a two-station query through setDataTwoStation,
 * keeping only trains whose class name contains one of the pipe-separated filters when filters are
 * given; the other parses a single-station timetable through setData and attaches per-train delay
 * minutes. Afterwards updateSeatStatus, setSeatInfo and updateTicketInfo patch seat, note and
 * price fields on the rows already built, and the list must be refreshed to show them. getView
 * picks an up or down layout by direction, dims trains whose departure has passed, and shows the
 * price, seat and delay lines only when they hold data.
 */
package com.calretro.busquerysystem.traininfo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdaptorTrainStation extends BaseAdapter {
	/**
	 * Rebuilt from scratch by each setData call; getNearNowTrainIndex and getView read it by
	 * position.
	 */
	public ArrayList<TrainStation> itemInfo;
	public String scheduleDate;
	public TrainActivity trainActivity;
	Activity activity;
	/**
	 * Train number to delay in minutes; read only by setData, and null when the two-station
	 * constructor is used.
	 */
	public HashMap<String, Integer> delayInfo;
	public String mLanguage;
	public String mTrailType = "";
	/**
	 * Class-name filters for setDataTwoStation; an empty list means no filtering.
	 */
	public ArrayList<String> specifiedTrainClassName;
	/**
	 * Indexed by the numbers in the non-TRA seat status strings read by updateSeatStatus, so only
	 * 0 to 2 are valid.
	 */
	public static String[] SeatStatusText = { "尚有座位", "座位有限", "已無座位"};
	public AdaptorTrainStation(Activity activity, String scheduleDate, JSONArray jArray, int two, String trailType, String trainClassName, String language)
	{
		this.activity =  activity;
		// The cast means this adapter can only be built by a TrainActivity; any other activity
		// throws ClassCastException.
		trainActivity = (TrainActivity)activity;
		this.scheduleDate = scheduleDate;
		this.mTrailType = trailType;
		// Must run before setDataTwoStation, which reads this list. A filter of "A|B" becomes two
		// entries; split takes a regex, hence the escaped pipe.
		if(!trainClassName.isEmpty())
			specifiedTrainClassName = new ArrayList<String>(Arrays.asList(trainClassName.split("\\|")));
		else
			specifiedTrainClassName = new ArrayList<String>();
		setDataTwoStation(jArray, trailType, language);
	}
	
	public AdaptorTrainStation(Activity activity, String scheduleDate, JSONArray jArray, String trailType, String language,HashMap<String, Integer> delayInfo)
	{
		this.activity =  activity;
		trainActivity = (TrainActivity)activity;
		this.scheduleDate = scheduleDate;
		this.mTrailType = trailType;
		// Assigned before setData because setData looks up each train's delay in it.
		this.delayInfo = delayInfo;
		setData(jArray, trailType, language);
	}
	
	public void setData(JSONArray jArr, String trailType, String language)
	{
		this.mLanguage = language;
		this.itemInfo = new ArrayList<TrainStation>();
		
		// One try around the whole loop: a malformed entry stops parsing there, the rows already
		// added are kept, and the list is still sorted below.
		try{
			for(int i=0;i<jArr.length();i++)
			{
				JSONObject jObj = jArr.getJSONObject(i);
				String startStation = jObj.getString("StartingStationName"); 
				// Station names are translated only for "En", while notes below use NoteEng for
				// any language other than "Zh_tw".
				if(language.equals("En"))
					startStation = GetTRAInfo.getStationTranslation(startStation);
				String endStation = jObj.getString("EndingStationName");
				if(language.equals("En"))
					endStation = GetTRAInfo.getStationTranslation(endStation);
				String trainNo = jObj.getString("TrainNo");
				String className = "";
				try{
					className = jObj.getJSONObject("TrainClassificationName").getString("Zh_tw");
				}catch(Exception ex){}
				String note = "";
				if(language.equals("Zh_tw"))
				{
					try{
						note = jObj.getString("Note");
					}catch(Exception ex){}
				}else{
					try{
						note = jObj.getString("NoteEng");
					}catch(Exception ex){}
				}
				String departureTime = jObj.getString("DepartureTime");
				int direction = jObj.getInt("Direction");
				// For THSR the direction is flipped, 0 becoming 1 and 1 becoming 0, which decides
				// the up or down layout in getView.
				if(trailType.equals("THSR"))
					direction = 1 - direction;
				int iDelay = 0;
				
				// A train missing from delayInfo yields null, whose unboxing throws and is caught,
				// so its delay stays 0.
				try{
					if(delayInfo!=null)
						iDelay = delayInfo.get(trainNo);
				}catch(Exception ex){}
				
				int line = 0;
				
				try{
					line = jObj.getInt("Line");
				}catch(Exception ex){}
				
 				TrainStation ts = new TrainStation(startStation, endStation, trainNo, className, direction, line,  departureTime,"",note, iDelay);
				
				itemInfo.add(ts);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// Departure times are compared as text, which orders them correctly only when all are
		// written in the same zero-padded form, for example "08:05" before "10:00".
		Collections.sort(itemInfo,new Comparator<TrainStation>(){
			@Override
			public int compare(TrainStation arg0, TrainStation arg1) {
				return arg0.departureTime.compareTo(arg1.departureTime);
			}
			
		});
	}
	
	public void setDataTwoStation(JSONArray jArr, String trailType, String language)
	{
		this.mLanguage = language;
		this.itemInfo = new ArrayList<TrainStation>();
		
		try{
			for(int i=0;i<jArr.length();i++)
			{
				JSONObject jObj = jArr.getJSONObject(i);
				String startStation;
				if(language.equals("Zh_tw"))
				startStation = jObj.getJSONObject("OriginStopTime").getJSONObject("StationName").getString("Zh_tw");
				else
					startStation = jObj.getJSONObject("OriginStopTime").getJSONObject("StationName").getString("En");
				String endStation;
				if(language.equals("Zh_tw"))				
					endStation = jObj.getJSONObject("DestinationStopTime").getJSONObject("StationName").getString("Zh_tw");
				else
					endStation = jObj.getJSONObject("DestinationStopTime").getJSONObject("StationName").getString("En");				
				String trainNo = jObj.getJSONObject("DailyTrainInfo").getString("TrainNo");
				String className = "";
				String classId="";				
				try{
					classId = jObj.getJSONObject("DailyTrainInfo").getString("TrainClassificationID");
				}catch(Exception ex){}
				
				// Falls back to TrainTypeID when no classification ID is given; a train with
				// neither ID gets an empty class name and skips the filter entirely.
				if(classId.isEmpty())
				{
					try{
						classId = jObj.getJSONObject("DailyTrainInfo").getString("TrainTypeID");
					}catch(Exception ex){}
				}
				
				if(!classId.isEmpty())
				{
					className = GetTRAInfo.getTrainClassName(classId);
					if(className==null)
						className = "";
					// Substring match: a train is kept when its class name contains any one
					// filter, otherwise continue drops it before a row is made.
					if(specifiedTrainClassName.size() > 0)
					{
						boolean bFound = false;
						for(int z=0;z<specifiedTrainClassName.size();z++)
						{
							if(className.contains(specifiedTrainClassName.get(z)))
							{
								bFound = true;
								break;
							}
						}
						if(!bFound)
							continue;
					}
				}
				String departureTime = jObj.getJSONObject("OriginStopTime").getString("DepartureTime");
				String ariTime = jObj.getJSONObject("DestinationStopTime").getString("ArrivalTime");
				int direction = jObj.getJSONObject("DailyTrainInfo").getInt("Direction");
				if(trailType.equals("THSR"))
					direction = 1 - direction;
				String note = "";
				if(language.equals("Zh_tw"))
				{
					try{
						note = jObj.getJSONObject("DailyTrainInfo").getJSONObject("Note").getString("Zh_tw");
					}catch(Exception ex){}	
				}
				else
				{
					try{
						note = jObj.getJSONObject("DailyTrainInfo").getJSONObject("Note").getString("En");
					}catch(Exception ex){}	
					
				}
				int line = 0;
				try{
					line = jObj.getJSONObject("DailyTrainInfo").getInt("Line");
				}catch(Exception ex){}
					
				TrainStation ts = new TrainStation(startStation, endStation, trainNo, className, direction, line,  departureTime, ariTime, note, 0);				
				itemInfo.add(ts);
			}
			// When nothing matched, a single placeholder row carries the message in departureTime
			// and "xxx" as note; getView hides that note and widens the time field because the
			// start station is empty.
			if(itemInfo.size()==0)
			{
				
				TrainStation ts;
				if(language.equals("Zh_tw"))
					ts = new TrainStation("","","","",0,0,"查無車次","","xxx",0);
				else
					ts = new TrainStation("","","","",0,0,"No available train","","xxx",0);
				itemInfo.add(ts);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		Collections.sort(itemInfo,new Comparator<TrainStation>(){
			@Override
			public int compare(TrainStation arg0, TrainStation arg1) {
				return arg0.departureTime.compareTo(arg1.departureTime);
			}
			
		});
	}
	
	/**
	 * Stores the raw seat string on each row whose train number is a key; rows without an entry
	 * keep their earlier seat value.
	 */
	public void setSeatInfo(HashMap<String,String> seatInfo)
	{
		try{
			
			for(int i=0;i<itemInfo.size();i++)
			{
				String seat = seatInfo.get(itemInfo.get(i).trainId);
				if(seat!=null)
				{
					itemInfo.get(i).seat = seat;
				}
			}			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Gives the first row whose schedule date plus departure time sorts at or after nowTime, or
	 * the list size when every train has left. With departures 08:00 and 09:30 and nowTime at
	 * 09:00 on the same date the result is 1; nowTime must use the same "date time" text layout as
	 * scheduleDate.
	 */
	public int getNearNowTrainIndex(String nowTime)
	{
		
		Calendar cal = Calendar.getInstance();		
		int selectIndex = this.itemInfo.size();
		for(int i=0;i<this.itemInfo.size();i++)
		{
			String compareTime = this.scheduleDate + " " + this.itemInfo.get(i).departureTime;
			if(compareTime.compareTo(nowTime) >= 0)
			{
				selectIndex = i;
				break;
			}
		}
		
		return selectIndex;
	}

	public void updateSeatStatus(String trailType, HashMap<String,String> seatStatusInfo)
	{
		try{
			// TRA status strings go as they are into the seat line; every other rail type encodes
			// two seat-class indexes that are written into the note.
			if(trailType.toLowerCase().equals("tra"))
			{
				setSeatInfo(seatStatusInfo);
			}
			else{
				for(int i=0;i<itemInfo.size();i++)
				{
					TrainStation ts = itemInfo.get(i);
					String trainId = ts.trainId;
					StringBuilder newStatus = new StringBuilder();
					if(trainId!=null)
					{
						String tmpStatus = seatStatusInfo.get(trainId);
						if(tmpStatus!=null)
						{
							// Expected as "standard@business", each an index into SeatStatusText,
							// with a negative value leaving that class out; "0@2" gives the
							// standard line with entry 0 and, after a newline, the business line
							// with entry 2.
							String[] temp = tmpStatus.split("@");
							if(temp.length==2)
							{
								// A non-number or an index above 2 throws, and the outer catch
								// silently stops updating the remaining rows.
								int standard_index = Integer.parseInt(temp[0]);
								int business_index = Integer.parseInt(temp[1]);
								if(standard_index >= 0)
									newStatus.append(Translation.translation("標準車廂")+":"+Translation.translation(SeatStatusText[standard_index]));
								if(!newStatus.toString().isEmpty())
									newStatus.append("\n");
								if(business_index >= 0)
									newStatus.append(Translation.translation("商務車廂")+":"+Translation.translation(SeatStatusText[business_index]));									
							}									
						}
					}
					// The note is replaced only when some status was built, so rows without seat
					// data keep their timetable note.
					if(!newStatus.toString().isEmpty())
						ts.note = newStatus.toString();
				}
				
			}
		}
		catch(Exception ex){}
	}
	
	public void updateTicketInfo(JSONArray jTicketInfo)
	{
		try{			
			for(int i=0;i<itemInfo.size();i++)
			{
				TrainStation ts = itemInfo.get(i);
				// The price is looked up by train class name in the fare JSON, so trains of the
				// same class share a price; an empty result leaves any earlier price in place.
				String ticketInfo = TrainActivity.getNormalPrice(jTicketInfo, mTrailType, ts.trainClassName, false);
				if(ticketInfo!=null && !ticketInfo.isEmpty())
					ts.price = ticketInfo;
			}
		}catch(Exception ex){}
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
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater	inflater = activity.getLayoutInflater();	
		TrainStation item = itemInfo.get(position);
		// Up and down trains use different layouts, so a view of the other direction is not reused
		if(convertView!=null)
		{
			ViewHolder tmpHolder = (ViewHolder)convertView.getTag();
			// The holder's item is set only when the view is inflated, so its direction records
			// which layout the view holds.
			if(tmpHolder.item.direction != item.direction)						
				convertView = null;
		}
		ViewHolder holder;
		if (convertView == null)
		{
			if(item.direction == 0)
				convertView = inflater.inflate(R.layout.adaptor_trainstationinfo, null);
			else
				convertView = inflater.inflate(R.layout.adaptor_trainstationinfodown, null);
			
			holder = new ViewHolder();
			if(item.direction==0)
			{
				holder.mTrainClassName = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationClassName);
				holder.mTrainId = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationClassId);
				holder.mDestination = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationDestination);
				holder.mTime = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationTime);
				holder.mNote = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationNote);
				holder.mPrice = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationPrice);
				holder.mSeat = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationSeat);
				holder.mDelay = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationDelay);
				
			}else{
				holder.mTrainClassName = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationClassNameDown);
				holder.mTrainId = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationClassIdDown);
				holder.mDestination = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationDestinationDown);
				holder.mTime = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationTimeDown);
				holder.mNote = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationNoteDown);
				holder.mPrice = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationPriceDown);
				holder.mSeat = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationSeatDown);
				holder.mDelay = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationDelayDown);
				
			}
			holder.item = item;
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		String className = item.trainClassName;
		
		// Class names are cut to their first two characters, except the two listed names, which
		// are kept whole; the shortened name also picks the text colour below.
		if(className.contains("普悠瑪"))
			className = "普悠瑪";
		else if(className.contains("太魯閣"))
			className = "太魯閣";
		else if(className.length() >= 2)
			className = className.substring(0, 2);
		holder.mTrainClassName.setVisibility(View.VISIBLE);
		holder.mTrainId.setVisibility(View.VISIBLE);
		holder.mDestination.setVisibility(View.VISIBLE);
		holder.mTime.setVisibility(View.VISIBLE);
		if(item.note.equals("")||item.note.equals("xxx"))
			holder.mNote.setVisibility(View.GONE);
		else
			holder.mNote.setVisibility(View.VISIBLE);
		if(mLanguage.equals("En")&&!className.isEmpty())
		{
			// English labels come from a lookup keyed by "EN" plus the shortened Chinese name.
			String newName = TrainActivity.translation("EN"+className);
			holder.mTrainClassName.setText(newName);
		}
		else				
			holder.mTrainClassName.setText(className);
		
		holder.mTrainId.setText(item.trainId);
		holder.mDestination.setText(item.startStation+" - "+item.endStation);
		String sTime = item.departureTime;
		if(!item.arrivalTime.isEmpty())
			sTime += "-" + item.arrivalTime;
		// Only the no-train placeholder has an empty start station; the wider time field gives its
		// message room.
		if(item.startStation.isEmpty())
			holder.mTime.setWidth(600);
		holder.mTime.setText(sTime);
		
		String strLine = "";
		
		// Line values 1 and 2 put a route prefix before the note; 0 or any other value adds
		// nothing.
		if(item.line != 0)
		{
			if(item.line==1)
			{
				strLine = Translation.translation(mLanguage, "(山)","(Mountain)");
			}
			else if(item.line==2)
			{
				strLine = Translation.translation(mLanguage, "(海)","(Sea)");
			}
		}
		
		holder.mNote.setText(strLine+item.note);
		
		int color = TrainColor.getTrainColor(className);
		holder.mTrainClassName.setTextColor(color);		
		
		Calendar cal = Calendar.getInstance();		
		// Now as "yyyy-MM-dd HH:mm"; the comparison below is textual, so it works only when
		// scheduleDate uses the same year-month-day form.
		String sNow = cal.get(Calendar.YEAR) + "-" + String.format("%02d",(cal.get(Calendar.MONTH)+1)) + "-" + String.format("%02d",cal.get(Calendar.DAY_OF_MONTH)) + " " 
							+ String.format("%02d",(cal.get(Calendar.HOUR_OF_DAY))) + ":" + String.format("%02d",cal.get(Calendar.MINUTE));
		String compareTime = scheduleDate + " " + item.departureTime;
		// Trains that have already departed are dimmed
		if(compareTime.compareTo(sNow) < 0)
		{			
			// Alpha is set in both branches because a recycled view keeps the value from its last
			// row.
			convertView.setAlpha((float)0.4);
		}else{			
			convertView.setAlpha((float)1);
		}

		if(item.price!=null && !item.price.isEmpty())		
			holder.mPrice.setText(item.price);
		else
			holder.mPrice.setText("");
		
		// Seat and delay lines are hidden first and shown only with data, so a recycled view never
		// shows another train's values.
		holder.mSeat.setVisibility(View.GONE);
		
		if(item.seat!=null && !item.seat.isEmpty())		
		{
			holder.mSeat.setVisibility(View.VISIBLE);
			holder.mSeat.setText(Translation.translation(mLanguage,"剩餘座位:","Seats:")+item.seat);
		}
		
		holder.mDelay.setVisibility(View.GONE);
		if(item.iDelay!=0)
		{
			holder.mDelay.setVisibility(View.VISIBLE);
			holder.mDelay.setText(Translation.translation(mLanguage,"延遲", "Delay ")+item.iDelay+Translation.translation(mLanguage,"分","m"));
		}
		
		return convertView;
	}
	
	/**
	 * Cached text views of one inflated row, plus the row item it was first built for.
	 */
	private class ViewHolder{
		TextView mTrainClassName;
		TextView mTrainId;
		TextView mDestination;
		TextView mTime;
		TextView mNote;
		TextView mPrice;
		TextView mSeat;
		TextView mDelay;
		TrainStation item;
	}

}
