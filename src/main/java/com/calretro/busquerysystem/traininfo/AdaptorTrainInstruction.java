/*
 * Supplies a list with exactly one row that shows two message lines and a hint, all fixed when the
 * adapter is built. getView inflates the row layout once, caches its three text views in a
 * ViewHolder tag, and on every call refills them from the public fields, so changing those fields
 * shows the next time the list redraws.
 */
package com.calretro.busquerysystem.traininfo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystemtch.R;

public class AdaptorTrainInstruction extends BaseAdapter {
	
	public String msg;
	public String mHint;
	public String msg2;
	Activity activity;
	
	public AdaptorTrainInstruction(Activity activity, String msg1, String msg2, String hint)
	{
		this.activity = activity;
		this.msg = msg1;
		this.msg2 = msg2;
		this.mHint = hint;
		
	}
	
	@Override
	public int getCount() {
		// One row whatever the messages hold; getItem returns msg for it.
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
		LayoutInflater inflater = activity.getLayoutInflater();		
		ViewHolder holder;
		if (convertView == null) {			
			convertView = inflater.inflate(R.layout.adaptor_train_instruction, null);
			holder = new ViewHolder();			
			holder.mMsg = (TextView) convertView.findViewById(R.id.tvAdaptorTrainInstructionMsg);
			holder.mMsg2 = (TextView) convertView.findViewById(R.id.tvAdaptorTrainInstructionMsg2);
			holder.mHint = (TextView) convertView.findViewById(R.id.tvAdaptorTrainInstructionHint);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}		
		// Clearing the text first lets the hint string appear as the field's placeholder.
		holder.mHint.setText("");
		holder.mHint.setHint(mHint);		
		holder.mMsg.setText(msg);
		holder.mMsg2.setText(msg2);
		// An empty message collapses its line instead of leaving a blank gap; msg and msg2 must
		// both be non-null here.
		if(msg.isEmpty())
			holder.mMsg.setVisibility(View.GONE);
		else
			holder.mMsg.setVisibility(View.VISIBLE);
		if(msg2.isEmpty())
			holder.mMsg2.setVisibility(View.GONE);
		else
			holder.mMsg2.setVisibility(View.VISIBLE);
		
		return convertView;
	}
	
	
	private class ViewHolder{
		TextView mMsg;
		TextView mHint;
		TextView mMsg2;
	}

}
