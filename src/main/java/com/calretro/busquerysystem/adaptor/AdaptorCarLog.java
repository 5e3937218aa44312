/*
 * Lists the buses of a route by plate number, with the times each one was logged in the two
 * directions. The constructor takes a map from plate to a direction-to-times map. It pulls the
 * top-level keys "0" and "1" out as flags for which directions exist, builds a CarLog for every
 * other key and sorts them. getView shows each plate with its times turned into HTML by
 * formatLogTime, and hides a direction's column when that direction's flag was absent.
 */
package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class AdaptorCarLog extends BaseAdapter
{
    Activity activity;
    Context mContext;
    public ArrayList<CarLog> carLogList;
    /**
     * Holds the top-level keys "0" and "1" found in the map; getView shows a direction column only
     * when its key is here.
     */
    public ArrayList<String> dirFlag;
    
	public AdaptorCarLog(Activity p_activity, Context p_context, HashMap<String, HashMap<String, ArrayList<String>>> p_map)
    {
        activity = p_activity;
        mContext = p_context;
        dirFlag  = new ArrayList<String>();
        carLogList    = new ArrayList<AdaptorCarLog.CarLog>();
        // A null map leaves both lists empty, so the list shows no rows.
        if (p_map!=null)
        {
	        // Any exception stops the build silently; rows already added stay, possibly unsorted.
	        try
	        {
	        	ArrayList<String> plateNumList = new ArrayList<String>();
	        	// HashMap key order is unspecified, so rows get their order only from the sort
	        	// below.
	        	plateNumList.addAll(p_map.keySet());
	        	for (String plateNum : plateNumList)
	        	{
	        		if (plateNum.equals("0") || plateNum.equals("1")) //dir flag
	        		{
	        			dirFlag.add(plateNum);
	        		}
	        		else
	        		{
		        		HashMap<String, ArrayList<String>> dirTimeList = p_map.get(plateNum);	        		
		        		CarLog carLog = new CarLog(plateNum, dirTimeList);
		        		carLogList.add(carLog);
		        	}
	        	}
	        	
	        	// Plates with a direction-0 time come first, ordered by it; then plates with only a
	        	// direction-1 time, ordered by it; then the rest by plate. Times compare as strings, so zero-padded
	        	// HH:MM values sort chronologically.
	        	Collections.sort(carLogList, new Comparator<CarLog>()
	        	{
	        	    public int compare(CarLog p1, CarLog p2)
	        	    {
	        	    	 int iReturn = 0;
	        	    	 // An exception inside one comparison is swallowed, and the pair is
	        	    	 // treated as equal.
	        	    	 try
	        	    	 {
							 if (p1.dir0List.size() > 0 && p2.dir0List.size() > 0)
								 iReturn = p1.dir0List.get(0).compareTo(p2.dir0List.get(0));
							 else if (p1.dir0List.size() > 0 || p2.dir0List.size() > 0)
								 iReturn = p1.dir0List.size() > 0 ? -1 : 1;
							 else if (p1.dir1List.size() > 0 && p2.dir1List.size() > 0)
								 iReturn = p1.dir1List.get(0).compareTo(p2.dir1List.get(0));
							 else if (p1.dir1List.size() > 0 || p2.dir1List.size() > 0)
								 iReturn = p1.dir1List.size() > 0 ? -1 : 1;
							 else
								 iReturn = p1.plateNum.compareTo(p2.plateNum);
	        	    	 }catch(Exception e){}
						 return iReturn;
	        	    }
	        	});
	        	
	        }
	        catch(Exception e)
	        {
	        }
        }
    }
    
    public ArrayList<String> getDirectionFlag()
    {
    	return dirFlag;
    }
    
    @Override
    public int getCount()
    {
        return carLogList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return carLogList.get(position);
    }

    /**
     * Puts two times per line, separated by an em space, and breaks only between pairs. For
     * example, [a, b, c] gives a&emsp;b<br>c. An empty list gives "".
     */
    public static String formatLogTime(ArrayList<String> p_timeList)
    {
    	String html = "";
		try
		{
		    StringBuilder sb = new StringBuilder();
		    int count = 0;
		    for (int n=0; n<p_timeList.size(); n++)
		    {
		    	// The em space goes before each time except the first on a line.
		    	if (count > 0)
		    		sb.append("&emsp;");
		    	String sTime = p_timeList.get(n);
		    	String colorStr = "<font color=#55aabb><b>"+sTime+"</b></font>";
		    	sb.append(colorStr);
		    	count += 1;
		    	if (count==2)
		    	{	    		
		    		// No break follows the final pair, so [a, b] gives a&emsp;b with nothing after
		    		// it; count resets only when a break is written.
		    		if (n<p_timeList.size()-1)
		    		{
		    			sb.append("<br>");
		    			count = 0;
		    		}
		    	}
		    }
	 	    html = sb.toString();
	    }catch(Exception e){}
	    return html;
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
            v = inflater.inflate(R.layout.adaptor_platenumlist, null);
            holder = new ViewHolder();
            holder.mPlateNum   = (TextView) v.findViewById(R.id.tvAdaptorPlateNumListPlateNum);
            holder.mDirGo      = (TextView) v.findViewById(R.id.tvAdaptorPlateNumListGo);
            holder.mDirBack    = (TextView) v.findViewById(R.id.tvAdaptorPlateNumListBack);
            v.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) v.getTag();
        }
        try
		{
        	// An exception here leaves the recycled view showing whatever it held before.
        	CarLog ci  = carLogList.get(position);
	        holder.mPlateNum.setText(ci.plateNum);
			holder.mDirGo.setVisibility(View.VISIBLE);
			holder.mDirGo.setVisibility(View.VISIBLE);
			if (!dirFlag.contains("0"))
				holder.mDirGo.setVisibility(View.GONE);
			if (!dirFlag.contains("1"))
				holder.mDirBack.setVisibility(View.GONE);
	        // Html.fromHtml renders the font, bold and line-break tags built by formatLogTime.
	        holder.mDirGo.setText(Html.fromHtml(formatLogTime(ci.dir0List)));
	        holder.mDirBack.setText(Html.fromHtml(formatLogTime(ci.dir1List)));
        }catch(Exception e){}
        return v;
    }

    private class ViewHolder
    {
        TextView mPlateNum, mDirGo, mDirBack;
    }
    
    public class CarLog
    {
    	String plateNum;
    	ArrayList<String> dir0List, dir1List;
    	public CarLog(String p_plateNum, HashMap<String, ArrayList<String>> p_map)
    	{
    		plateNum = p_plateNum;    		
    		// Missing directions become empty lists, so the comparator and formatLogTime can call
    		// size() without null checks.
    		dir0List = p_map.get("0");
    		if (dir0List==null)
    			dir0List = new ArrayList<String>();
    		dir1List = p_map.get("1");
    		if (dir1List==null)
    			dir1List = new ArrayList<String>();
    	}
    }
}
