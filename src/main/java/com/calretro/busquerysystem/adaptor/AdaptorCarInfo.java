/*
 * Builds the list rows for one bus's run along a route and computes travel times from a chosen
 * stop. The constructor turns a JSON array of stop passes into CarInfo rows. It matches each pass
 * against the route's stop data from ReadStopInfo and gives consecutive rows with the same
 * direction the same 0/1 color. reCalculateTravelTime then fills travelTimeMin for rows from the
 * selected one to the end of its color run, using getTravelTime and convertToMinute. getView draws
 * each row, showing a travel time only where one was set and picking the background by color.
 */
package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdaptorCarInfo extends BaseAdapter
{
	Activity activity;
    Context mContext;
    String mLanguage;
    
    /**
     * Rows in display order; getView and reCalculateTravelTime both index into it, and callers may
     * read it directly.
     */
    public ArrayList<CarInfo> carInfoList = null;

    public AdaptorCarInfo(Activity p_activity, Context p_context, String p_routeId
    		            , JSONArray p_jArrCar, String p_language)
    {
    	activity = p_activity;
    	mLanguage = p_language;
        mContext = p_context;
        carInfoList = new ArrayList<AdaptorCarInfo.CarInfo>();      
        // Any exception ends the loop silently; rows added before it stay in the list.
        try
        {
        	ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(p_routeId);
        	HashSet<String> existSchedule = new HashSet<String>();
        	// Starts at a value no direction string equals, so the first matched row flips color
        	// from 0 to 1; for example, directions 0, 0, 1 give colors 1, 1, 0.
        	String preDirection = "-1";
        	int color = 0;
        	for (int i=0; i<p_jArrCar.length(); i++)
        	{
        		JSONObject jStop = p_jArrCar.getJSONObject(i);
        		String stopId    = jStop.getString("id");
        		String seq       = jStop.getString("s");
        		String time      = jStop.getString("t");
        		String direction = jStop.getString("d");
        		// Sequence plus time identifies one pass, so a repeat of the same pair is skipped.
        		String key = seq + time;
        		if (!existSchedule.contains(key))
        		{
        			// JSON stop ids are prefixed with the first three characters of the route id
        			// to match the route's stop data; a route id shorter than three characters
        			// throws here and leaves the list empty.
        			StopInfo si = findStopInfo(siList, direction, p_routeId.substring(0,3) +stopId);
        			// Passes whose stop is not in the route's data are dropped and leave
        			// preDirection and the seen keys unchanged.
        			if (si!=null)
        			{
        				if (!preDirection.equals(direction))
        				{   
        					color = 1 - color;
        				}        			
	        			CarInfo ci = new CarInfo(""+si.sequenceNo, si.name(), time, color);
	        			carInfoList.add(ci);
	        			existSchedule.add(key);
	        			preDirection = direction;
        			}
        		}
        	}        	
        }catch(Exception e){}
    }

    /**
     * Parses "HH:MM" into minutes past midnight, for example "08:15" gives 8*60+15 = 495; input
     * that does not split into exactly two parts, or has non-numeric parts, gives -1.
     */
    public int convertToMinute(String p_hhmm)
    {
    	int iMinute = -1;
    	try
    	{
	    	String temp[] = p_hhmm.split(":");
	    	if (temp.length!=2)
	    	{
	    		iMinute = -1;
	    	}
	    	else
	    	{
	    		int hour   = Integer.parseInt(temp[0]);
	    		int minute = Integer.parseInt(temp[1]);
	    		iMinute = hour*60 + minute;
	    	}
    	}catch(Exception e){e.printStackTrace();}
    	return iMinute;    	
    }
    
    /**
     * Returns the time elapsed from p_preTime to p_curTime as hours and minutes, with unit text
     * from Translation for mLanguage and the hour part left out when it is zero; it returns "-" if
     * either time fails to parse.
     */
    public String getTravelTime(String p_preTime, String p_curTime)
    {
    	String s = "-";
    	try
    	{    		
    		int startMinute = convertToMinute(p_preTime);
    		int endMinute   = convertToMinute(p_curTime);
    		if (startMinute!=-1 && endMinute!=-1)
    		{
    			// An earlier end time is taken as the next day, so "23:50" to "00:10" gives
    			// 10+1440-1430 = 20 minutes.
    			if (startMinute>endMinute)
    			{
    				endMinute = endMinute + 24*60; //next day 
    			}
    			int iMin = endMinute - startMinute;
    			// For example, 65 minutes gives hour 1 and min 5.
    			int hour = iMin/60;
    			int min  = iMin - hour*60;
    			StringBuilder sb = new StringBuilder();
    			if (hour>0)
    				sb.append(hour+ Translation.translation(mLanguage, "時", "h"));
    			sb.append(min+ Translation.translation(mLanguage, "分", "m"));
    			s = sb.toString();
    		}
    		else
    		{
    			s = "-";
    		}
    	}catch(Exception e){}
    	return s;
    }
    
    int mCurSel = 0;
    /**
     * Fills travel times from the selected row onward until the color, and so the direction,
     * changes; every other row is reset to "-". The selected row gets 0 minutes, which is not "-",
     * so it displays too. With a negative index startColor stays -1, so the first row breaks the
     * loop and all rows stay "-".
     */
    public void reCalculateTravelTime(int p_curSel)
    {
    	try
    	{    		    		
    		mCurSel = p_curSel;
    		String firstStopTime = "";
    		int startColor = -1;
    		for (int i=0; i<carInfoList.size(); i++)
    			carInfoList.get(i).travelTimeMin = "-";
    		
    		
    		for (int i=0; i<carInfoList.size(); i++)
    		{
    			CarInfo sci = carInfoList.get(i);
    			if (i==p_curSel)
    			{
    				firstStopTime = sci.arrivalName;
    				startColor    = sci.color;
    			}
    			if (i>=p_curSel)
    			{
    				if (startColor != sci.color)
    					break;
	    			sci.travelTimeMin = getTravelTime(firstStopTime, sci.arrivalName);
    			}    			
    		}   		    		
    	}catch(Exception e){}    	
    }
    
    /**
     * Returns the first stop whose goBack equals the direction and whose stopId, up to the first
     * underscore, equals p_stopId; returns null when the list is null or nothing matches.
     */
    public StopInfo findStopInfo(ArrayList<StopInfo> p_siList, String p_gb, String p_stopId)
    {
    	if (p_siList!=null)
    	{
    		for (StopInfo si : p_siList)
    		{
    			if (si.goBack.equals(p_gb) &&
    				si.stopId.split("_")[0].equals(p_stopId))
    			{
    				return si;
    			}
    		}
    	}
    	return null;
    }
    
    @Override
    public int getCount()
    {
        return carInfoList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return carInfoList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        ViewHolder holder;
 
        LayoutInflater inflater = activity.getLayoutInflater();
        if (v == null)
        {                     
            v = inflater.inflate(R.layout.adaptor_carinfo, null);
            holder = new ViewHolder();           
            holder.mSeq  = (TextView) v.findViewById(R.id.tvAdaptorCarInfoSeq);         
            holder.mStopName   = (TextView) v.findViewById(R.id.tvAdaptorCarInfoStopName);
            holder.mArrivalTime  = (TextView) v.findViewById(R.id.tvAdaptorCarInfoArrivalTime);
            holder.mTravelTime = (TextView) v.findViewById(R.id.tvAdaptorCarInfoTravelTime);
            holder.mLl = (LinearLayout) v.findViewById(R.id.llAdaptorCarInfo);           
            v.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) v.getTag();
        }
        CarInfo ci = carInfoList.get(position);
        holder.mSeq.setText(ci.seq);           
        holder.mStopName.setText(ci.stopName);
        holder.mArrivalTime.setText(ci.arrivalName);
        // Hidden first because a recycled view may still show the previous row's travel time.
        holder.mTravelTime.setVisibility(View.GONE);
        if (!ci.travelTimeMin.equals("-"))
        {
        	holder.mTravelTime.setTextColor(Color.parseColor("#ffff00"));
        	holder.mTravelTime.setVisibility(View.VISIBLE);
        	holder.mTravelTime.setText(ci.travelTimeMin);
        }
        
        // Color 0 gets the blue background and color 1 the purple one, so each direction run
        // stands out from the next.
        if (ci.color==0)
        	holder.mLl.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonbluenogap));
        else
        	holder.mLl.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonpurplenogap));
        return v;
    }

    private class ViewHolder
    {
        TextView mSeq, mStopName, mArrivalTime, mTravelTime;
        LinearLayout mLl;
    }
    
    public class CarInfo
    {
    	/**
    	 * arrivalName holds the arrival time as HH:MM text, which is the input to getTravelTime; a
    	 * travelTimeMin of "-" means there is nothing to show.
    	 */
    	String seq, stopName, arrivalName, travelTimeMin;
    	int color;
    	public CarInfo(String p_seq, String p_stopName, String p_arrivalTime, int p_color)
    	{
    		seq         = p_seq;
    		stopName    = p_stopName;
    		arrivalName = p_arrivalTime;
    		color       = p_color;
    		travelTimeMin = "-";
    	}
    }
    
}
