/*
 * Lists StopLocation entries, showing each stop's name and a street address found by reverse
 * geocoding its coordinates. getView calls getAddress on every bind, so each row shown or scrolled
 * into view makes a Geocoder lookup on the calling thread. The address language follows the
 * language code passed to the constructor.
 */
package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquerysystemtch.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AdaptorSimilarStop extends BaseAdapter{
	
	Activity activity;
	Context mContext;
	String mLanguage;
	ArrayList<StopLocation> mSlList;
	
	public AdaptorSimilarStop(Activity act,Context con,String lan,ArrayList<StopLocation> item){
		activity = act;
		mSlList = item;
		mContext = con;
		mLanguage = lan;
	}
	/**
	 * Returns the first address line for the coordinates with its first run of digits removed, or
	 * an empty string when there is no result or the lookup throws.
	 */
	public String getAddress(double lat,double lon){
		String returnAddress = "";
		try{
			Geocoder gc;
			// Only the exact code "En" selects English; any other value, including a different
			// case, uses Traditional Chinese.
			if(mLanguage.equals("En")){
				gc = new Geocoder(mContext, Locale.ENGLISH);
			} else{
				gc = new Geocoder(mContext, Locale.TRADITIONAL_CHINESE);
			}
			try {  
				List<Address> lstAddress = gc.getFromLocation(lat, lon, 1);  
				if (lstAddress != null && lstAddress.size()>0) { //如果address不是空的話
					//只取第一行地址, 並去掉其中第一段數字
					returnAddress = lstAddress.get(0).getAddressLine(0);
					// The regex matches from the first digit to the end of the line and keeps only
					// what follows the digits. For example, "Taipei 100 Zhongshan Rd" becomes
					// "Taipei  Zhongshan Rd", and "12 Main St" becomes " Main St".
					returnAddress = returnAddress.replaceAll("(\\d+)(.*)", "$2");
				} 
			} catch (IOException e) {  
				e.printStackTrace();
			}
		} catch(Exception error){
			
		}
		return returnAddress;
	}
	@Override
	public int getCount() {
		return mSlList.size();
	}
	@Override
	public Object getItem(int position) {
		return mSlList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_similarstoppanel, null);
			holder = new ViewHolder();
			holder.mText = (TextView) convertView.findViewById(R.id.tvAdaptorMainSimilarStopStopName);
			holder.mAddress = (TextView) convertView.findViewById(R.id.tvAdaptorMainSimilarStopAddress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		StopLocation sl = mSlList.get(position);
		holder.mText.setText(sl.name);
		
		// The lookup runs again for every bind, including reused rows, because no result is
		// cached.
		String address = getAddress(sl.lat,sl.lon);
		holder.mAddress.setText(address);
		
		return convertView;
	}
	private class ViewHolder {
		TextView mText;
		TextView mAddress;
	}
}
