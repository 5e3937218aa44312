/*
 * Shows a single instruction row with two messages and a hint, choosing the layout from the first
 * city id in Config and the language. A layout is picked only when a row is inflated. Its original
 * hint is kept in the ViewHolder so that, for GTFS-supported cities, later calls can fill
 * $departure and $destination from the first and last entries of ReadBusInfoDB.stopLocationList.
 */
package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;

public class AdaptorDirectionInstruction extends BaseAdapter{

	Activity activity;
	public String msg, msg2;
	public String mLanguage;
    private class ViewHolder{
    	TextView mMsg;
    	TextView mMsg2;
    	/**
    	 * The inflated layout's hint, saved before any setHint call, so each refresh starts again
    	 * from the text that still has its placeholders.
    	 */
    	CharSequence mHint;
    }
    
	public AdaptorDirectionInstruction(Activity activity, String msg,String msg2, String language){
		this.activity = activity;
		this.msg = msg;
		this.msg2= msg2;
		mLanguage=language;
	}


	@Override
	public int getCount() {
		// There is always one row, and getItem returns msg whatever the position.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return msg;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		LayoutInflater inflater = activity.getLayoutInflater();
		if (convertView==null){
			// A GTFS-supported city is checked before the hkb city, and a null or empty city list
			// falls through to the default layout.
			if (Config.cityId != null && Config.cityId.size() > 0 && DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))){
				if(mLanguage.equals("En"))
					convertView = inflater.inflate(R.layout.adaptor_direction_instructiongtfsen, null);
				else
					convertView = inflater.inflate(R.layout.adaptor_direction_instructiongtfs, null);
			}else{
				if(Config.cityId!=null && Config.cityId.size()>0 && Config.cityId.get(0).equals("hkb"))
					if(mLanguage.equals("En"))
						convertView = inflater.inflate(R.layout.adaptor_direction_instructionhkben, null);
					else
						convertView = inflater.inflate(R.layout.adaptor_direction_instructionhkb, null);
				else if(mLanguage.equals("En"))
					convertView = inflater.inflate(R.layout.adaptor_direction_instructionen, null);
				else
					convertView = inflater.inflate(R.layout.adaptor_direction_instruction, null);
			}
			
			holder = new ViewHolder();
			holder.mMsg = (TextView) convertView.findViewById(R.id.tvAdaptorDirectionInstructionMsg);
			holder.mMsg2 = (TextView) convertView.findViewById(R.id.tvAdaptorDirectionInstructionMsg2);
			holder.mHint = ((TextView) convertView.findViewById(R.id.tvAdaptorDirectionInstructionHint)).getHint();
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.mMsg.setText(msg);
		holder.mMsg2.setText(msg2);
        TextView hint = (TextView) convertView.findViewById(R.id.tvAdaptorDirectionInstructionHint);
		// Placeholders are replaced only when stopLocationList is non-empty; otherwise, or if
		// anything throws, the shown hint stays as it is.
		if (Config.cityId != null && Config.cityId.size() > 0 && DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))){
			try {
				String hintStr = holder.mHint.toString();
		        ArrayList<StopLocation> slList = ReadBusInfoDB.stopLocationList;
				if(slList.size() > 0){
					String dept = slList.get(0).name;
					String dest = slList.get(slList.size() -1).name;
					hintStr = hintStr.replace("$departure", dept).replace("$destination", dest);
					hint.setHint(hintStr);
				}
			} catch (Exception e) {
			}
		}else{
	        // Other cities show the translated form of the view's current hint.
	        hint.setHint(Translation.translation(hint.getHint().toString()));
		}
		return convertView;
	}

}
