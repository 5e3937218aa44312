/*
 * Builds a list adapter with one row per position from 0 up to the count given by
 * RecentFontSize.getNType(). Each row shows either a drawable or a translated text label, both
 * taken from RecentFontSize.getDemoPhoto2 for that position. The row at selectedIndex gets a
 * gradient background and all other rows get white. A row is hidden when the first configured city
 * does not support its position. setIndex only stores the new index, so the highlight moves only
 * when rows are next bound.
 */
package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystem.recentinfo.RecentFontSize;
import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;

public class AdaptorRouteDemo2 extends BaseAdapter{
	
	int selectedIndex = 0;
	public ArrayList<String> itemInfo = new ArrayList<String>();
	
	Activity activity;
	Context context;
	String mLanguage;
	public AdaptorRouteDemo2(Activity a, Context c, String language) {
		activity = a;
		context = c;
		mLanguage = language;
		// Integer division maps the stored font index to a row, e.g. font index 7 highlights row
		// 2.
		selectedIndex = RecentFontSize.getFontIndex() / 3;
		setData();
	}
	
	/**
	 * Appends without clearing itemInfo, so each call adds another nType entries. An exception
	 * part-way through keeps the rows already added.
	 */
	public void setData() {
		try {
			int nType = RecentFontSize.getNType();
	  
			for (int i=0;i<nType;i++) {
					// Items are only position strings; getView builds each row's content from its
					// position, not from the item.
					itemInfo.add(i + "");
			}
		} catch (Exception e) {
		}
	}
	
	public void setIndex(int index) {
		this.selectedIndex = index;
	}
	
	public int getIndex() {
		return this.selectedIndex;
	}
	
	public int getCount() {
		return itemInfo.size();
	}
	public Object getItem(int itemIndex) {
		return itemInfo.get(itemIndex);
	}
	public long getItemId(int itemId) {
		return itemId;
	}
	public View getView(int currentposition, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		LayoutInflater inflater = activity.getLayoutInflater();

		try {
			
		if (convertView == null) {
			
			convertView = inflater.inflate(R.layout.adaptor_routedemo, null);
		
			holder = new ViewHolder();
			holder.mImage = (ImageView) convertView.findViewById(R.id.ivRouteDemo);
			holder.mText = (TextView) convertView.findViewById(R.id.tvRouteDemo);
			holder.mLayoutImage = (RelativeLayout) convertView.findViewById(R.id.llRouteDemo);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		

			holder.mText.setVisibility(View.GONE);
			holder.mImage.setVisibility(View.VISIBLE);
				// A non-negative value is used as a drawable resource id; a negative value carries
				// the number used in the text label.
				Integer image = RecentFontSize.getDemoPhoto2(mLanguage, currentposition);
				if (image < 0) {
					// a negative value marks a special edition, shown as text instead of an image
					holder.mText.setVisibility(View.VISIBLE);
					holder.mImage.setVisibility(View.GONE);
					// For example, -2 becomes 2, and that number is appended to both the
					// translation key and the English fallback.
					image = image * -1;
					holder.mText.setText(Translation.translation(mLanguage, "\u7279\u5225\u7248"+image, "SpecialEdition " + image));
				} else {
					holder.mText.setVisibility(View.GONE);
					holder.mImage.setVisibility(View.VISIBLE);
					Drawable d = activity.getResources().getDrawable(image);
					holder.mImage.setImageDrawable(d);
				}
		if (currentposition == selectedIndex) {
			Drawable d = activity.getResources().getDrawable(R.drawable.gradientbuttonpurple);
			holder.mLayoutImage.setBackground(d);
		} else {
			holder.mLayoutImage.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		
		// Visibility is set only when a city list exists; otherwise a recycled row keeps whatever
		// visibility it had before.
		if (Config.cityId != null && Config.cityId.size() > 0) {
			if (!RecentFontSize.isSupportedCity(Config.cityId.get(0), currentposition))
				holder.mLayoutImage.setVisibility(View.GONE);
			else
				holder.mLayoutImage.setVisibility(View.VISIBLE);

		} 
		
		} catch (Exception e) {
		}
		return convertView;
	}
	private class ViewHolder {
		ImageView mImage;
		TextView mText;
		RelativeLayout mLayoutImage;
	}
}
