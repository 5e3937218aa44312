/*
 * Parses a tagged multi-line text into headed entries and shows each entry as one list row.
 * setData splits the text on newlines and builds NearbyDetailInfo objects in input order, adding
 * each to itemInfo. getView renders an entry's title and its two detail texts as HTML, with
 * clickable links. It hides the second detail block when that block is empty and colours the row
 * by header type. The constructor fills itemInfo, and a later setData call appends to the list
 * instead of replacing it.
 */
package com.calretro.busquerysystem.nearby;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;

public class AdaptorNearbyDetail extends BaseAdapter{
		
		Activity activity;
		
		public class NearbyDetailInfo{
			/**
			 * detail1 and detail2 start empty so that setData's isEmpty check can tell whether a
			 * newline separator is needed before the next line.
			 */
			String type,title, detail1 = "", detail2 = "";
			public NearbyDetailInfo(String title, String type){
				this.title = title;
				this.type = type;
			}
		}
		

		/**
		 * Holds the entries in input order; getCount, getItem and getView all index into this
		 * list.
		 */
		public ArrayList<NearbyDetailInfo> itemInfo = new ArrayList<AdaptorNearbyDetail.NearbyDetailInfo>();
		
		public AdaptorNearbyDetail(Activity activity, String ref){
			this.activity = activity;
			
			setData(ref);
			
		}
		
		// [H1]/[H2] lines start a new entry, [D1]/[D2] lines are appended to its details
		public void setData(String ref){
			String[]temp = ref.split("\n");
			NearbyDetailInfo ndi = null;
			for(int i = 0 ; i < temp.length; i ++){
				// Blank lines, such as those produced by consecutive newlines, are skipped, and
				// lines without a known tag are ignored.
				if(!temp[i].isEmpty()){
					if(temp[i].startsWith("[H1]")){
						// The previous entry is stored only when the next header arrives, so all
						// of its detail lines have been collected by then.
						if(ndi != null){
							itemInfo.add(ndi);
						}
						// replace removes every occurrence of the tag in the line, not only the
						// leading one.
						temp[i] = temp[i].replace("[H1]", "");
						ndi = new NearbyDetailInfo(temp[i], "H1");
					}else if(temp[i].startsWith("[H2]")){
						if(ndi != null){
							itemInfo.add(ndi);
						}
						temp[i] = temp[i].replace("[H2]", "");
						ndi = new NearbyDetailInfo(temp[i], "H2");
					}else if(temp[i].startsWith("[D1]")){
						temp[i] = temp[i].replace("[D1]", "");
						// Example: the lines "[D1]a" then "[D1]b" give detail1 "a\nb", because the
						// separator is added only before the second and later lines.
						if(!ndi.detail1.isEmpty())
							ndi.detail1 += "\n";
						ndi.detail1 += temp[i];
					}else if(temp[i].startsWith("[D2]")){
						temp[i] = temp[i].replace("[D2]", "");
						if(!ndi.detail2.isEmpty())
							ndi.detail2 += "\n";
						ndi.detail2 += temp[i];
					}
				}
			}
			
			// The last entry has no header after it, so it is added here; if no header line
			// occurred, nothing is added.
			if(ndi != null)
				itemInfo.add(ndi);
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
			// The row id is simply the position.
			return position;
		}
		
		private class ViewHolder{
			TextView mTitle, mDetail1, mDetail2;
			LinearLayout mLayoutDetail2, mLayoutDetailInfo;
			ImageView mGoogle;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = activity.getLayoutInflater();
			ViewHolder holder;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.adaptor_nearbydetail, null);
				
				holder = new ViewHolder();
				holder.mTitle = (TextView)convertView.findViewById(R.id.tvAdaptorNearbyDetailInfoTitle);
				holder.mDetail1 = (TextView)convertView.findViewById(R.id.tvAdaptorNearbyDetailInfoDetail1);
				holder.mDetail2 = (TextView)convertView.findViewById(R.id.tvAdaptorNearbyDetailInfoDetail2);
				
				holder.mLayoutDetail2 = (LinearLayout)convertView.findViewById(R.id.layoutNearbyDetailInfoDetail2);
				holder.mLayoutDetailInfo = (LinearLayout)convertView.findViewById(R.id.layoutAdaptorNearbyDetailInfo);
				holder.mGoogle = (ImageView)convertView.findViewById(R.id.imgPowerByGoogle);
				// The holder is cached as the view's tag so that recycled rows skip the
				// findViewById lookups.
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			NearbyDetailInfo item = itemInfo.get(position);
			holder.mTitle.setText(Html.fromHtml(item.title));
			holder.mDetail1.setText(Html.fromHtml(item.detail1));
			holder.mDetail2.setText(Html.fromHtml(item.detail2));
			// LinkMovementMethod makes anchors in the HTML detail text respond to taps.
			holder.mDetail1.setMovementMethod(LinkMovementMethod.getInstance());
			holder.mDetail2.setMovementMethod(LinkMovementMethod.getInstance());
			holder.mDetail1.setLinkTextColor(Color.parseColor("#dddddd"));
			holder.mDetail2.setLinkTextColor(Color.parseColor("#dddddd"));
			
			// Both branches set visibility because a recycled row keeps the state of the item it
			// showed before.
			if(item.detail2.isEmpty()){
				holder.mLayoutDetail2.setVisibility(View.GONE);
			}else{
				holder.mLayoutDetail2.setVisibility(View.VISIBLE);
			}
			
			
			// H1 rows get the darker background and no imgPowerByGoogle image, while every other
			// type shows that image.
			if(item.type.equals("H1")){
				holder.mLayoutDetailInfo.setBackgroundColor(Color.parseColor("#55aabb"));
				holder.mGoogle.setVisibility(View.GONE);
			}else{
				holder.mLayoutDetailInfo.setBackgroundColor(Color.parseColor("#66bbcc"));
				holder.mGoogle.setVisibility(View.VISIBLE);	
			}
			
			return convertView;
		}

	}
