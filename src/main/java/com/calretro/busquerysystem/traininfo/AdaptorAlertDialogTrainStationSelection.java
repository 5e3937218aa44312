/*
 * Backs a station-picker list in a dialog. With a null group it shows the map's keys except OTHER,
 * sorted by String order, and drops the first two characters of each label unless the type is IND.
 * With a group it shows the list stored under that group unchanged. The row at selectedIndex is
 * drawn with a red gradient and white text, and every other row is white with black text.
 */
package com.calretro.busquerysystem.traininfo;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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

public class AdaptorAlertDialogTrainStationSelection extends BaseAdapter {

	private class ViewHolder {
		TextView mStation;
	}

	Activity activity;
	/**
	 * In group mode this holds the map's own list object, so changes to one show in the other.
	 */
	public ArrayList<String> itemInfo;
	/**
	 * 0 for the sorted key list and 1 for one group's stations; getView trims labels only for 0.
	 */
	public int itemType;
	/**
	 * -1 means no row is highlighted, and setData does not reset it.
	 */
	public int selectedIndex = -1;
	public String mTraType;
	
	public AdaptorAlertDialogTrainStationSelection(Activity activity,
			HashMap<String, ArrayList<String>> trainStationInfo,
			String group, String traType) {
		this.activity = activity;
		setData(trainStationInfo, group, traType);
	}
	
	public void setData(HashMap<String, ArrayList<String>> trainInfoList, String group, String traType) {
		mTraType = traType;
		itemInfo = new ArrayList<String>();
		
		if ( group == null ) {
			itemType = 0;
			itemInfo.addAll(trainInfoList.keySet());
			itemInfo.remove("OTHER");
			//sort the key
			Collections.sort(itemInfo, new Comparator<String>() {
				@Override
				public int compare(String string, String string2) {
					return string.compareTo(string2);
				}
			});
		} else {
			itemType = 1;
			ArrayList<String> list = trainInfoList.get(group);
			// An unknown group leaves the empty new list, so getCount returns 0.
			if (list != null)
				itemInfo = list;
		}
		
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
	
	public void setSelectedIndex ( int index ) {
		selectedIndex = index;
	}
	
	public void setSelectedStation ( String station ) {
		int index = -1;
		// An unknown station leaves the previous selection unchanged, and with duplicates the
		// first match wins.
		if ((index = itemInfo.indexOf(station)) >= 0) {
			selectedIndex = index;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		LayoutInflater inflater = activity.getLayoutInflater();
		// Rows are recycled, and the holder is stored as the view's tag so later calls skip
		// findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_trainstationselectiontext, null);
			holder = new ViewHolder();
			
			holder.mStation = (TextView) convertView.findViewById(R.id.tvAdaptorTrainStationSelectionText);
			
			convertView.setTag(holder);
		} else{
			holder = (ViewHolder) convertView.getTag();
		}

		String name = itemInfo.get(position);
		if ( itemType == 0 ) {
			if ( !mTraType.equals("IND") ) {
				// For example a key "01Taipei" shows as "Taipei"; a key shorter than two
				// characters makes substring throw.
				name = name.substring(2);
			}
		}
		holder.mStation.setText(name);
		// Both branches set background and text colour so a recycled row never keeps another row's
		// highlight.
		if (position == selectedIndex) {
			Drawable gradientBackground = activity.getResources().getDrawable(R.drawable.gradientbuttonred);
			holder.mStation.setBackground(gradientBackground);
			holder.mStation.setTextColor(Color.parseColor("#ffffff"));
		} else {
			holder.mStation.setBackgroundColor(Color.parseColor("#ffffff"));
			holder.mStation.setTextColor(Color.parseColor("#000000"));
		}

		return convertView;
	}
}
