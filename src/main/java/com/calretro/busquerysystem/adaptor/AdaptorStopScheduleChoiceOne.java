/*
 * Backs a list of plain text rows from a string list. Each row is a padded 18sp TextView in the
 * font chosen for the given language, and a recycled row is refilled with new text only.
 */
package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystem.FontFace;

import java.util.ArrayList;

/**
 * Shows one string a row; getItem returns that string.
 */
public class AdaptorStopScheduleChoiceOne extends BaseAdapter{

	Activity activity;
	Context mContext;
	String mLanguage;
	/**
	 * Rows read this list live, so after it changes the adapter must be told the data changed.
	 */
	public ArrayList<String> item;

	public AdaptorStopScheduleChoiceOne(Activity act,Context con,ArrayList<String> text,String lan){
		activity = act;
		mContext = con;
		item = text;
		mLanguage = lan;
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
		// This adapter has a single row type, so any recycled view is one of its own TextViews.
		// Padding, size and font are set only when a view is first made.
		TextView tv = (TextView) convertView;
		if (tv == null) {
			tv = new TextView(mContext);
			// 12dp is converted to pixels for the screen density, for example 36px at density 3.
			int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, mContext.getResources().getDisplayMetrics());
			tv.setPadding(pad, pad, pad, pad);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			FontFace.setFont(mLanguage, mContext, tv);
		}
		tv.setText(item.get(position));
		return tv;
	}
}
