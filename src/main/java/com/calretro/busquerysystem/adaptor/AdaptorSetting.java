/*
 * Backs a settings list in which each entry is a "main@detail" string shown as two text lines.
 * Rows are inflated once and reused through a ViewHolder stored in the view's tag. For fixed
 * positions, getView replaces the stored detail with the current value read from the Recent* and
 * FontFace helpers, and may add a ⚡ mark to the title. So the meaning of each row depends on the
 * order of the list the caller passes in. Entries that start with "<hidden>" keep their slot but
 * show nothing.
 */
package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.FontFace;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystem.recentinfo.NewMenuItem;
import com.calretro.busquerysystem.recentinfo.RecentAutoHorizontal;
import com.calretro.busquerysystem.recentinfo.RecentDisplayUnit;
import com.calretro.busquerysystem.recentinfo.RecentFontSize;
import com.calretro.busquerysystem.recentinfo.RecentRouteColor;
import com.calretro.busquerysystem.recentinfo.RecentShowFavoriteStopOnMain;
import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;

public class AdaptorSetting extends BaseAdapter {
	
	Activity activity;
	Context mContext;
	String mLanguage;
	public ArrayList<String> text;
	/**
	 * Keeps the caller's list itself rather than a copy, and text is public, so entries changed
	 * later appear on the next getView.
	 */
	public AdaptorSetting(Context con,Activity act,ArrayList<String> item,String lan) {
		activity = act;
		mContext = con;
		text = item;
		mLanguage = lan;
	}
	@Override
	public int getCount() {
		return text.size();
	}
	@Override
	public Object getItem(int position) {
		return text.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewHolder holder;
		
		
		// The first bind inflates the layout and caches both TextViews in a holder; reused rows
		// skip the findViewById lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_setting, null);
			holder = new ViewHolder();
			holder.mTextMain = (TextView) convertView.findViewById(R.id.tvAdaptorSettingMain);
			holder.mTextDetail = (TextView) convertView.findViewById(R.id.tvAdaptorSettingDetail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String str = text.get(position);
		// A hidden entry still takes a row in the list, but both TextViews are set to GONE so it
		// shows nothing.
		if(str.startsWith("<hidden>")){
			holder.mTextDetail.setVisibility(View.GONE);
			holder.mTextMain.setVisibility(View.GONE);	
		} else{
			holder.mTextDetail.setVisibility(View.VISIBLE);
			holder.mTextMain.setVisibility(View.VISIBLE);
			// Only entries that split into exactly two parts are filled in; for example,
			// "Title@Detail" gives temp[0]="Title" and temp[1]="Detail". Other entries leave the
			// reused TextViews as they were.
			String[] temp = str.split("@");
			if(temp.length==2){
				// The ⚡ mark goes on row 1 when Config.getDBStatus() is true, and on row 5 when
				// NewMenuItem's saved list contains DISPLAYFONT. Every other row shows the plain
				// title.
				if (position==1 && Config.getDBStatus()){
					holder.mTextMain.setText(temp[0] + "⚡");
				} else if (position==5){
					ArrayList<String> temp2 = NewMenuItem.readFile();
					if (temp2.contains(NewMenuItem.DISPLAYFONT)){
						holder.mTextMain.setText(temp[0] + "⚡");
					} else{
						holder.mTextMain.setText(temp[0]);
					}
				}
				else{
					holder.mTextMain.setText(temp[0]);
				}
				// Rows 3 to 8 ignore temp[1] and show the live setting state, so the stored detail
				// text is used only for the other positions.
				if (position==3){
					String temp3 = RecentFontSize.getFontDesc(mLanguage);
					holder.mTextDetail.setText(temp3);
				} else if (position==4){
					String temp3 = RecentDisplayUnit.readRecentLanguage();
					// A missing value (null) counts as meter, the default, so the row offers
					// switching to miles.
					if(temp3==null || temp3.equals("meter")){
						holder.mTextDetail.setText(Translation.translation(mLanguage, "目前以公尺為單位→變更為以英哩為單位", "Change from Meter → Mile"));
					} else{
						holder.mTextDetail.setText(Translation.translation(mLanguage, "目前以英哩為單位→變更為以公尺為單位", "Change from Mile → Meter"));
					}
				} else if (position==5){
					String temp3 = FontFace.getCurrentFont(mLanguage);
					holder.mTextDetail.setText(temp3 + ":" + Translation.translation(mLanguage, "12345abcdeABCDE測試字型", "1234567890abcdeABCDE"));
				} else if (position==6){
					String temp3 = RecentRouteColor.readRecentLanguage();
					// Null counts as the colorful default.
					if(temp3==null || temp3.equals("colorful")){
						holder.mTextDetail.setText(Translation.translation(mLanguage, "目前為彩色→變更為黑白", "Change from Colorful → Black/White"));
					} else{
						holder.mTextDetail.setText(Translation.translation(mLanguage, "目前為黑白→變更為彩色", "Change from Black/White → Colorful"));
					}
				} else if (position==7){
					String temp3 = RecentShowFavoriteStopOnMain.readRecentLanguage();
					// Null or "0" means the favourite stop is not shown on the main screen.
					if(temp3==null || temp3.equals("0")){
						holder.mTextDetail.setText(Translation.translation(mLanguage, "不顯示", "No"));
					} else{
						holder.mTextDetail.setText(Translation.translation(mLanguage, "顯示", "Yes"));
					}
				} else if (position==8){
					String temp3 = RecentAutoHorizontal.readRecentMode();
					// Here null or "1" means allowed, so the default is opposite to row 7's.
					if(temp3==null || temp3.equals("1")){
						holder.mTextDetail.setText(Translation.translation(mLanguage, "允許", "Yes"));
					} else{
						holder.mTextDetail.setText(Translation.translation(mLanguage, "不允許", "No"));
					}
				}
				else{
					holder.mTextDetail.setText(temp[1]);
				}
				// The font is set on every bind, after the text, because reused views would
				// otherwise keep the last row's typeface.
				FontFace.setFont(mLanguage, mContext, holder.mTextMain);
				FontFace.setFont(mLanguage, mContext, holder.mTextDetail);
			}
		}
		
		return convertView;
	}
	private class ViewHolder {
		TextView mTextMain;
		TextView mTextDetail;
	}
}
