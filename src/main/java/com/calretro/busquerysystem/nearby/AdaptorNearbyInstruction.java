/*
 * Shows one list row with two instruction messages. The layout is picked by language when the row
 * is inflated. Each message's TextView is hidden when its text is empty. The layout's two hint
 * texts are passed through Translation.translation every time the row is drawn.
 */
package com.calretro.busquerysystem.nearby;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystemtch.R;

public class AdaptorNearbyInstruction extends BaseAdapter{
		
		Activity activity;
		
		public String msg,mLanguage,msg2;

		public AdaptorNearbyInstruction(Activity activity, String instruction, String instruction2, String language)
		{
			this.activity = activity;
			msg = instruction;
			msg2 = instruction2;
			mLanguage = language;
		}
			
		
		@Override
		public int getCount() {
			// There is always a single row, and getItem returns the first message.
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
		
		private class ViewHolder{
			TextView mMsg, mMsg2;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = activity.getLayoutInflater();
			ViewHolder holder;
			if(convertView == null){
				// Only the exact string "En" picks the English layout; any other value, including
				// "en", uses the default layout.
				if(mLanguage.equals("En"))
					convertView = inflater.inflate(R.layout.adaptor_nearby_instructionen, null);
				else
					convertView = inflater.inflate(R.layout.adaptor_nearby_instruction, null);
				
				holder = new ViewHolder();
				holder.mMsg = (TextView)convertView.findViewById(R.id.tvAdaptorNearbyInstructionMsg);
				holder.mMsg2 = (TextView)convertView.findViewById(R.id.tvAdaptorNearbyInstructionMsg2);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
						
			holder.mMsg.setText(msg);
			holder.mMsg2.setText(msg2);
			
			// Visibility is set in both branches so that a recycled view does not keep a stale
			// GONE state.
			if(msg.isEmpty()){
				holder.mMsg.setVisibility(View.GONE);
			}else{
				holder.mMsg.setVisibility(View.VISIBLE);
			}
			
			if(msg2.isEmpty()){
				holder.mMsg2.setVisibility(View.GONE);
			}else{
				holder.mMsg2.setVisibility(View.VISIBLE);
			}

			// The hint is read back from the view before translating; on a recycled view this is
			// the text that an earlier call already translated.
			TextView tv = (TextView)convertView.findViewById(R.id.tvAdaptorNearbyInstructionHint);
			tv.setHint(Translation.translation(tv.getHint().toString()));
			
			tv = (TextView)convertView.findViewById(R.id.tvAdaptorNearbyInstructionHint2);
			tv.setHint(Translation.translation(tv.getHint().toString()));
			
			return convertView;
		}

	}
