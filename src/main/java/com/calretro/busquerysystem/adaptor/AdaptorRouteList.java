/*
 * Shows one row per distinct route, built from a list of StopInfo and sorted by route name. Each
 * row has the route name in bold and the destination from ShowDetailInfo. It also shows a city
 * label taken from the route id: the text after the prefix for some prefixes, or a lookup of the
 * first three characters in Config for others. The destination's text size follows
 * Config.bDisplaySmallFont.
 */
package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.CityGroups;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.ShowDetailInfo;
import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class AdaptorRouteList extends BaseAdapter{
	
	public ArrayList<StopInfo> stopInfoList;
	Context mContext;
	Activity activity;
	String mLanguage;
	public AdaptorRouteList(Context c, Activity a, ArrayList<StopInfo> stopInfoList, String language) {
		
		mContext = c;
		activity = a;
		mLanguage = language;
		setData(stopInfoList);
	}
	
	/**
	 * Keeps the first StopInfo seen for each routeId, in input order, and then sorts by
	 * routeName(). For example, stops on routes A, B, A give two rows. The adapter holds its own
	 * list, so changes to the caller's list are not seen until setData runs again.
	 */
	public void setData(ArrayList<StopInfo> in) {
		
		this.stopInfoList = new ArrayList<StopInfo>();
		HashSet<String> routeIdList = new HashSet<String>();
		for (StopInfo si : in) {
			if (routeIdList.contains(si.routeId)) continue;
			routeIdList.add(si.routeId);
			this.stopInfoList.add(si);
		}
		// String.compareTo orders by character, so a route named "10" sorts before "9".
		Collections.sort(this.stopInfoList, new Comparator<StopInfo>(){
			public int compare(StopInfo s1, StopInfo s2) {
				return s1.routeName().compareTo(s2.routeName());
			}
		});
	}
	
	public int getCount() {
		return stopInfoList.size();
	}
	public Object getItem(int itemIndex) {
		return stopInfoList.get(itemIndex);
	}
	public long getItemId(int itemId) {
		return itemId;
	}
	public View getView(int currentposition, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewHolder holder = null;

		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_routelist, null);
			
			holder = new ViewHolder();
			
			holder.mRouteName = (TextView) convertView.findViewById(R.id.tvAdaptorRouteListRouteName);
			holder.mDestination  = (TextView) convertView.findViewById(R.id.tvAdaptorRouteListDestination);
			holder.mCityName = (TextView) convertView.findViewById(R.id.tvAdaptorRouteListCity);
			
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		StopInfo item = stopInfoList.get(currentposition);
		
		
		holder.mRouteName.setTypeface(holder.mRouteName.getTypeface(), Typeface.BOLD);
		holder.mRouteName.setText(item.routeName());
		holder.mDestination.setText(ShowDetailInfo.getRouteDestination(item.routeId));
		// Cleared before the branches because rows are recycled; ids that match no branch end with
		// an empty label.
		holder.mCityName.setText("");
		
		if (item.routeId.startsWith("ire") || item.routeId.startsWith("wil")) {
			// city name is taken from the route id after the prefix, up to '@'
			String cityName = item.routeId.substring(3).split("@")[0];
			holder.mCityName.setText(cityName);
			
		} else if (item.routeId.length()>3 && 
				!item.routeId.startsWith("ttc") && !item.routeId.startsWith("smr")&& 
				!item.routeId.startsWith("lon") && !item.routeId.startsWith("lot") && !item.routeId.startsWith("ptl") &&
				!item.routeId.startsWith("sin") && !CityGroups.isNYCGroupCity(item.routeId) && !DownloadEstimateTime.isCTAGroupCity(item.routeId) && 
				!DownloadEstimateTime.isOCTGroupCity(item.routeId) && !item.routeId.startsWith("bar")) {
			String cityId = item.routeId.substring(0,3);
			// Config.cityId and Config.cityName are read as parallel lists, so the name for a city
			// is at the same index as its id.
			int index = Config.cityId.indexOf(cityId);
			
			if (index >= 0) {
				// English shows the three-character id itself; any other language shows the name
				// at the matching index.
				if (mLanguage.equals("En")) {
					holder.mCityName.setText(cityId);
				} else {
					holder.mCityName.setText(Config.cityName.get(index));
				}
				
			} else {
				holder.mCityName.setText("");
			}

		}
		
		// The size is set on every bind so that recycled rows pick up the current setting.
		// getDimension returns pixels, which is why COMPLEX_UNIT_PX is used.
		if (Config.bDisplaySmallFont) {
			holder.mDestination.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().
					getDimension(R.dimen.abc_text_size_small_material));
		} else {
			holder.mDestination.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().
					getDimension(R.dimen.abc_text_size_medium_material));
		}
		
		return convertView;
	}
	private class ViewHolder {
		TextView mRouteName;
		TextView mDestination, mCityName;
	}
}
