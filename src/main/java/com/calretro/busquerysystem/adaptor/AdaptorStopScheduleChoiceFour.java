/*
 * Shows a stop's schedule as rows of four time buttons. The constructor groups the incoming
 * "HH:mm" strings into "@"-joined rows and tags each time with a letter relative to the current
 * clock time. getView splits a row back apart, strips the tag, and colours each button from it.
 * All buttons share the parent's clickArrivalTimeListFour listener.
 */
package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;
import java.util.Date;

public class AdaptorStopScheduleChoiceFour extends BaseAdapter{

	Activity activity;
	Context mContext;
	AdaptorBusStop mParent;
	String mLanguage;
	public ArrayList<String> item;
	
	
	public AdaptorStopScheduleChoiceFour(AdaptorBusStop parent,Activity act,Context con,ArrayList<String> text,String lan){
		activity = act;
		mLanguage = lan;
		mContext = con;
		mParent = parent;
		// Each time gets a suffix: L if it is earlier than now, E for the first time that is not
		// earlier, and G for the rest. With now 08:30 and times 08:00, 08:45, 09:10, 09:40, 10:00,
		// the rows are "08:00L@08:45E@09:10G@09:40G" and "10:00G@_@_@_".
		try{
			//找出現在時間(Current Time)
			Date now = new Date();
			String curTime = String.format("%02d",now.getHours()) + ":" + String.format("%02d",now.getMinutes());
			boolean bFirst = true;
			int count = 0;
			
			item = new ArrayList<String>();
			StringBuilder sb = new StringBuilder();
			for (int i=0;i<text.size();i++){
				// A full row is flushed before the fifth, ninth, and later items are added, so the
				// last row is always left for the code after the loop.
				if (count==4){
					item.add(sb.toString());
					count = 0;
					sb = new StringBuilder();
				}
				if(! sb.toString().isEmpty()){
					sb.append("@");
				}
				String time = text.get(i);
				String color;
				// This is a plain string comparison, so it orders correctly only when the input
				// uses the same zero-padded "HH:mm" form as curTime.
				if (time.compareTo(curTime)<0){
					color = "L";
				} else if(bFirst){
					color = "E";
					bFirst = false;
				} else{
					color = "G";
				}
				sb.append(time + color);
				count++;
			}
			// A short last row is padded with "_" placeholders so that every row splits into
			// exactly four parts.
			if (count>0){
				for(int i=count;i<4;i++){
					sb.append("@_");
				}
				item.add(sb.toString());
			}
		} catch(Exception error){
			
		}
	}

	@Override
	public int getCount() {
		return item.size();
	}

	@Override
	public Object getItem(int position) {
		return item.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewHolder holder;
		
		Button[] btns = new Button[4];
		
		try{
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adaptor_stopschedulechoicefour, null);
				holder = new ViewHolder();
				holder.mBtn1 = (Button) convertView.findViewById(R.id.btnAdaptorStopScheduleChoiceFour1);
				holder.mBtn2 = (Button) convertView.findViewById(R.id.btnAdaptorStopScheduleChoiceFour2);
				holder.mBtn3 = (Button) convertView.findViewById(R.id.btnAdaptorStopScheduleChoiceFour3);
				holder.mBtn4 = (Button) convertView.findViewById(R.id.btnAdaptorStopScheduleChoiceFour4);
				// Listeners are attached only when the view is inflated; reused views keep them.
				holder.mBtn1.setOnClickListener(mParent.clickArrivalTimeListFour);
				holder.mBtn2.setOnClickListener(mParent.clickArrivalTimeListFour);
				holder.mBtn3.setOnClickListener(mParent.clickArrivalTimeListFour);
				holder.mBtn4.setOnClickListener(mParent.clickArrivalTimeListFour);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			String str = item.get(position);

			btns[0] = holder.mBtn1;
			btns[1] = holder.mBtn2;
			btns[2] = holder.mBtn3;
			btns[3] = holder.mBtn4;
			
			//找出現在時間(Current Time)
			Date now = new Date();
			String curTime = String.format("%02d",now.getHours()) + ":" + String.format("%02d",now.getMinutes());
	
			String[] temp = str.split("@");
			if(temp.length==4){
				for(int i=0;i<temp.length;i++){
					// Removing "_" turns a padding slot into an empty string, which becomes a
					// blank button.
					String time = temp[i].replace("_", "");
					if(time.isEmpty()){
						// A blank button gets no text colour, so it keeps whatever colour the
						// reused view last had.
						btns[i].setText("");
					} else{
						// Each entry must be exactly five time characters plus one tag letter, so
						// character 5 is the tag and characters 0 to 4 are the time.
						String color = time.substring(5, 6);						
						time = time.substring(0,5);
						// Earlier times show in white, the next time in bright yellow, and later
						// times in a slightly darker yellow (any tag other than L or E).
						if(color.equals("L")){
							btns[i].setTextColor(Color.parseColor("#ffffff"));
						} else if(color.equals("E")){
							btns[i].setTextColor(Color.parseColor("#ffff00"));
						} else{
							btns[i].setTextColor(Color.parseColor("#eeee00"));
						}
						btns[i].setText(time);	
					}
				}
			}
		}catch(Exception error){
			
		}
		return convertView;
	}
	/**
	 * Holds the four buttons, which getView copies into an array so they can be indexed by slot.
	 */
	private class ViewHolder {
		Button mBtn1;
		Button mBtn2;
		Button mBtn3;
		Button mBtn4;
	}
}
