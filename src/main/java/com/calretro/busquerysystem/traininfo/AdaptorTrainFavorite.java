/*
 * Lists saved train favourites and lets the user delete them. The constructor parses each stored
 * string into a FavoriteTrainInfo. getView binds the rows, tags each delete button with its row's
 * item and records that item's position. The click handler uses the item to remove the entry from
 * storage through FavoriteTrain.remove and from the list. The first row is drawn as a dark-red
 * header that shows the type text in place of the delete button.
 */
package com.calretro.busquerysystem.traininfo;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquerysystem.recentinfo.FavoriteTrain;
import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;

public class AdaptorTrainFavorite extends BaseAdapter {
	Activity activity;
	ArrayList<FavoriteTrainInfo> mFavoriteTrain; 
	String mLanguage;
	String mTrailType;
	String mAddText;
	
	public class FavoriteTrainInfo {
		public String type;
		public String typeText;
		public String start;
		public String end;
		/**
		 * Set on every bind in getView; deletion uses it as the list index.
		 */
		public int position;
		
		public FavoriteTrainInfo(String s, String e, String t, String tt) {
			start = s;
			end = e;
			type = t;
			typeText = tt;
		}
	}

	public AdaptorTrainFavorite(Activity a, String trainType, ArrayList<String> favoriteTrain, String addText, String language) {
		mAddText = addText;
		mTrailType = trainType;
		activity = a;
		mLanguage = language;
		
		mFavoriteTrain = new ArrayList<FavoriteTrainInfo>();

		String[] temp, temp2;
		FavoriteTrainInfo ft;
		// Format start@end@type$typeText, where "-" stands for empty in the first three fields;
		// e.g. "A@B@X$Y" gives start A, end B, type X, text Y. An entry needs at least three
		// @-parts and a $ in the third, or indexing throws.
		for(String s : favoriteTrain) {
			temp = s.split("@");
			if(temp[0].equals("-")) temp[0] = "";
			if(temp[1].equals("-")) temp[1] = "";
			if(temp[2].equals("-")) temp[2] = "";
			
			// Equal start and end become a one-station favourite with a blank end.
			if(temp[0].equals(temp[1]))	temp[1] = "";
			
			// Limit -1 keeps a trailing empty part, so "X$" gives an empty typeText instead of a
			// one-element array.
			temp2 = temp[2].split("\\$", -1);
			ft = new FavoriteTrainInfo(temp[0], temp[1], temp2[0], temp2[1]);
			mFavoriteTrain.add(ft);
		}		
	}

	@Override
	public int getCount() {
		return mFavoriteTrain.size();
	}

	@Override
	public FavoriteTrainInfo getItem(int position) {
		return mFavoriteTrain.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		final ViewHolder holder;
		FavoriteTrainInfo item = mFavoriteTrain.get(position);
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_trainfavorite, null);
			holder = new ViewHolder();
			holder.mStart = (TextView) convertView.findViewById(R.id.tvAdaptorTrainFavoriteStart);
			holder.mEnd = (TextView) convertView.findViewById(R.id.tvAdaptorTrainFavoriteEnd);
			holder.mType = (TextView) convertView.findViewById(R.id.tvAdaptorTrainFavoriteType);
			holder.mLLDetail = (LinearLayout) convertView.findViewById(R.id.llTrainFavoriteDetail);
			holder.mLLDelete =(LinearLayout) convertView.findViewById(R.id.llTrainFavoriteDelete);
			holder.mTvDelete = (TextView) convertView.findViewById(R.id.tvAdaptorTrainFavoriteDelete); 
			holder.mDelete = (ImageButton) convertView.findViewById(R.id.imgBtnTrainFavoriteDelete);
			// Added once per inflated view; it reads the item from the tag when clicked, so it
			// stays correct after the view is recycled for another row.
			holder.mDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					FavoriteTrainInfo trainInfo = (FavoriteTrainInfo) v.getTag();
					if(trainInfo != null) {
						String end = trainInfo.end;
						// Rebuilds the storage key, restoring a blank end to start: train type T,
						// start A, type X gives "T|A@A@X".
						if(trainInfo.end.isEmpty()) {
							end = trainInfo.start;
						}
						String key = mTrailType + "|" + trainInfo.start + "@" + end + "@" + trainInfo.type;
						FavoriteTrain.remove(key, mLanguage);
						// Removes by the position recorded at bind time; notifyDataSetChanged then
						// rebinds the rows, which renumbers the remaining positions.
						mFavoriteTrain.remove(trainInfo.position);
						notifyDataSetChanged();
					}
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Every row except the last shows the detail layout.
		if(position < mFavoriteTrain.size()-1) {
			holder.mLLDetail.setVisibility(View.VISIBLE);
		}
		
		// Row 0 gets header styling; the else branch resets each of these properties, because a
		// recycled header view would otherwise keep its red.
		if(position == 0) {
			holder.mStart.setBackgroundColor(Color.parseColor("#b22222"));
			holder.mEnd.setBackgroundColor(Color.parseColor("#b22222"));
			holder.mType.setBackgroundColor(Color.parseColor("#b22222"));
			holder.mStart.setTextColor(Color.parseColor("#ffffff"));
			holder.mEnd.setTextColor(Color.parseColor("#ffffff"));
			holder.mType.setTextColor(Color.parseColor("#ffffff"));
			holder.mDelete.setBackgroundColor(Color.parseColor("#b22222"));
			holder.mDelete.setVisibility(View.GONE);
			holder.mTvDelete.setVisibility(View.VISIBLE);
			holder.mLLDelete.setBackgroundColor(Color.parseColor("#b22222"));
			holder.mTvDelete.setText(item.type);
		}
		else {
			holder.mStart.setBackgroundColor(Color.parseColor("#ffffff"));
			holder.mEnd.setBackgroundColor(Color.parseColor("#ffffff"));
			holder.mType.setBackgroundColor(Color.parseColor("#ffffff"));
			holder.mStart.setTextColor(Color.parseColor("#55aabb"));
			holder.mEnd.setTextColor(Color.parseColor("#55aabb"));
			holder.mType.setTextColor(Color.parseColor("#55aabb"));
			holder.mDelete.setBackgroundColor(Color.parseColor("#ffffff"));
			holder.mDelete.setVisibility(View.VISIBLE);
			holder.mTvDelete.setVisibility(View.GONE);
			holder.mLLDelete.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		
		holder.mStart.setText(item.start);
		holder.mEnd.setText(item.end);
		holder.mType.setText(item.typeText);		
		// The tag and position are refreshed on every bind, so a delete always acts on the item
		// now shown.
		holder.mDelete.setTag(item);
		item.position = position;
		return convertView;
	}
	
	private class ViewHolder {
		TextView mStart;
		TextView mEnd;
		TextView mType;
		TextView mTvDelete;
		ImageButton mDelete;
		LinearLayout mLLDetail;
		LinearLayout mLLDelete;
	}
}
