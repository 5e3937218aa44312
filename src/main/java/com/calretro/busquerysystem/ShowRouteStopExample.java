/*
 * Shows a dialog where the user picks a route display style from a list and a font size from three
 * radio buttons, then stores both as one font index through RecentFontSize. showRouteDemo builds
 * and shows the dialog and keeps its view, adapter and dialog in fields. The list-click and OK
 * listeners read those fields, so they only work after showRouteDemo has run. The index packs
 * style and size as style*3+size.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calretro.busquerysystem.adaptor.AdaptorRouteDemo2;
import com.calretro.busquerysystem.recentinfo.RecentFontSize;
import com.calretro.busquerysystemtch.R;

public class ShowRouteStopExample {
		
	AdaptorRouteDemo2 adapterRouteDemo;

	Dialog dialogRouteDemo;

	View dialogView;
	
	/**
	 * Marks the tapped row as selected in the adapter and redraws it; OK reads this index as the
	 * display style.
	 */
	AdapterView.OnItemClickListener lvClickRouteDemo = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
		    try {
				adapterRouteDemo.setIndex(position);
				adapterRouteDemo.notifyDataSetChanged();
		    }catch(Exception ex) {
		    	;
		    }
		}
	};
	
	public void showRouteDemo(Activity mActivity, Context mContext, final String mLanguage, 
			DialogInterface.OnDismissListener onDismissListener) {
		try {

			// 建立AlertDialog的builder 
			AlertDialog.Builder builderSingle = new AlertDialog.Builder(mActivity);
			LayoutInflater inflater = mActivity.getLayoutInflater();
		    dialogView = inflater.inflate(R.layout.activity_routedemo, null);
			builderSingle.setView(dialogView);

			ListView lvRouteDemo = (ListView) dialogView.findViewById(R.id.lvRouteDemo);
	
			adapterRouteDemo = new AdaptorRouteDemo2(mActivity, mContext, mLanguage);
			lvRouteDemo.setAdapter(adapterRouteDemo);
			lvRouteDemo.setBackgroundColor(Color.WHITE);
			lvRouteDemo.setOnItemClickListener(lvClickRouteDemo);
			
			Button btn;
			btn = (Button) dialogView.findViewById(R.id.btnRouteDemoOk);
			btn.setText(Translation.translation(mLanguage,"確定", "OK"));
			btn.setOnClickListener(clickRouteDemoOK);
			
			RadioGroup rg;
			rg = (RadioGroup) dialogView.findViewById(R.id.rgRouteDemoSize);
			// The stored index is style*3+size, so %3 gives the size part only: index 7 gives 1,
			// the middle size.
			int index = RecentFontSize.getFontIndex()%3;
			if (index==0) rg.check(R.id.rdRouteDemoSmall);
			else if(index==1) rg.check(R.id.rdRouteDemoMiddle);
			else if(index==2) rg.check(R.id.rdRouteDemoLarge);
			
			RadioButton rd;
			rd = (RadioButton) dialogView.findViewById(R.id.rdRouteDemoSmall);
			rd.setText(Translation.translation(mLanguage,"小字型","Small"));
			rd = (RadioButton) dialogView.findViewById(R.id.rdRouteDemoMiddle);
			rd.setText(Translation.translation(mLanguage,"中字型","Middle"));
			rd = (RadioButton) dialogView.findViewById(R.id.rdRouteDemoLarge);
			rd.setText(Translation.translation(mLanguage,"大字型","Large"));

			//◎標題效果
	        View customTitle = mActivity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
	        LinearLayout linearLayout = (LinearLayout) customTitle.findViewById(R.id.layoutCustomDialogTitle);
	        linearLayout.setBackgroundColor(Color.parseColor("#398AFC")); //淺藍色背景
	        TextView title = (TextView) customTitle.findViewById(R.id.tvCustomTitle);
	        title.setText(Translation.translation(mLanguage,"請選擇一個顯示方式和字型大小","Select your favorite style and font size"));
			builderSingle.setCustomTitle(customTitle);
			
			dialogRouteDemo = builderSingle.show();
			
			// Sized after show(), once the dialog window exists: full screen width and 95% of the
			// height.
			int width = (int) (mActivity.getResources().getDisplayMetrics().widthPixels*1.0);
			int height = (int) (mActivity.getResources().getDisplayMetrics().heightPixels*0.95);
			dialogRouteDemo.getWindow().setLayout(width, height);
			
			// The caller's listener runs whenever the dialog closes, including after OK saves the
			// choice.
			dialogRouteDemo.setOnDismissListener(onDismissListener);
			
		}catch(Exception ex) {
			;
		}
	}
	
	View.OnClickListener clickRouteDemoOK = new View.OnClickListener(){
		public void onClick(View v) {
			try {
				RadioGroup rg = (RadioGroup) dialogView.findViewById(R.id.rgRouteDemoSize);
				int fId = rg.getCheckedRadioButtonId();
				// Stays small if no radio button is checked.
				int fSizeIndex = 0;
				if (fId==R.id.rdRouteDemoSmall) fSizeIndex=0;
				else if (fId==R.id.rdRouteDemoMiddle) fSizeIndex=1;
				else if (fId==R.id.rdRouteDemoLarge) fSizeIndex=2;
			    int position = adapterRouteDemo.getIndex();
			    // Row 2 with the large size stores 2*3+2 = 8, which showRouteDemo later reads back
			    // as 8%3 = 2, large.
			    RecentFontSize.setFontSize(position*3+fSizeIndex);
				dialogRouteDemo.dismiss();
			}catch(Exception ex) {
				;
			}
		}
	};
	
}
