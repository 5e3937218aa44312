/*
 * Shows booking-history rows. In each HistoryLogInfo, trainClassName holds the class name, then
 * booking numbers, separated by "@". getView shortens the class name, lists the booking numbers as
 * HTML, trims the date and colours the class name through TrainColor. setData only swaps the list
 * reference; it does not notify the view.
 */
package com.calretro.busquerysystem.traininfo;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;

public class AdaptorTrainHistoryLog extends BaseAdapter {
	Activity activity;
	public ArrayList<HistoryLogInfo> itemInfo;
	public String mLanguage;

	public AdaptorTrainHistoryLog(Activity a,
			ArrayList<HistoryLogInfo> hlDBlist, String language) {
		this.activity = a;
		// The caller's list is kept as given, so later changes to it show up here.
		itemInfo = hlDBlist;
		mLanguage = language;
	}

	public void setData(ArrayList<HistoryLogInfo> hlDBlist) {
		itemInfo = hlDBlist;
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
		LayoutInflater inflater = activity.getLayoutInflater();
		final ViewHolder holder;
		HistoryLogInfo item = itemInfo.get(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_trainorderlog,
					null);
			holder = new ViewHolder();
			holder.mTrainClassName = (TextView) convertView
					.findViewById(R.id.tvHistryLogTrainClass);
			holder.mTrainId = (TextView) convertView
					.findViewById(R.id.tvHistryLogTrainno);
			holder.mFrom = (TextView) convertView
					.findViewById(R.id.tvHistryLogFromStation);
			holder.mTo = (TextView) convertView
					.findViewById(R.id.tvHistryLogToStation);
			holder.mDate = (TextView) convertView
					.findViewById(R.id.tvHistryLogDate);
			holder.mll = (LinearLayout) convertView
					.findViewById(R.id.llAdaptorHistoryLog);
			holder.mBookingNo = (TextView) convertView
					.findViewById(R.id.tvAdaptorHistoryLogBookingNo);

			holder.item = item;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// E.g. "Name@111@222" gives the class "Name" and two booking numbers.
		String[] temp = item.trainStation.trainClassName.split("@");
		String className = temp[0];
		// Names containing either of the two class strings are reduced to that string; other names
		// are cut to their first two characters, and a shorter name is kept whole.
		if(className.contains("普悠瑪"))
			className = "普悠瑪";
		else if(className.contains("太魯閣"))
			className = "太魯閣";
		else
			if (className.length() >= 2)
				className = className.substring(0, 2);
		// Hidden first, because a recycled view may have shown another row's booking numbers.
		holder.mll.setVisibility(View.GONE);
		// display booking no if exist
		if(temp.length > 1) {
			StringBuilder sb = new StringBuilder();
			for(int i = 1; i < temp.length; i++) {
				// Numbers are separated by <br>, and each gets the label and value in two colours.
				if(i > 1) sb.append("<br>");
				sb.append("<font color=\"#55aabb\">電腦代碼:</font><font color=\"#0000ff\">" + temp[i] + "</font>");
			}
			
			holder.mll.setVisibility(View.VISIBLE);
			holder.mBookingNo.setText(Html.fromHtml(sb.toString()));
		}
		
		
		if (mLanguage.equals("En") && !className.isEmpty()) {
			String enClassName = className;
			holder.mTrainClassName.setText(enClassName);
		} else {
			holder.mTrainClassName.setText(className);
		}
		holder.mTrainId.setText(item.trainStation.trainId);
		holder.mFrom.setText(item.trainStation.startStation);
		holder.mTo.setText(item.trainStation.endStation);
		
		String date = item.date;
		// Drops the first five characters and turns dashes into slashes, so yyyy-MM-dd becomes
		// MM/dd; five characters or fewer show blank.
		if(date.length() > 5) date = date.substring(5).replace("-", "/");
		else date = "";
		holder.mDate.setText(date);

		// set train color
		int color = TrainColor.getTrainColor(className);
		holder.mTrainClassName.setTextColor(color);
		
		return convertView;
	}

	private class ViewHolder {
		TextView mTrainId;
		TextView mTrainClassName;
		TextView mFrom;
		TextView mTo;
		TextView mDate;
		LinearLayout mll;
		TextView mBookingNo;
		HistoryLogInfo item;
	}
}
