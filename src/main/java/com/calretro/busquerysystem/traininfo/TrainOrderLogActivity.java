/*
 * Shows the saved booking records for one rail type, read from WriteOrderLog, in a list, and
 * reopens a booking page in TrainMapActivity from a record. onCreate reads the language, rail type
 * and ID from the intent, sets the localised headers and the stored ID, then calls showOrderLog to
 * build the adapter and attach the tap and long-press handlers. A tap sends the shown ID with URL
 * type "2", and the reorder menu item sends an empty ID with type "1". Both paths first set the m*
 * fields, which startOrderTicket then reads. onResume reloads the list on every resume after the
 * first.
 */
package com.calretro.busquerysystem.traininfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystem.recentinfo.RecentShowTrainLogAlert;
import com.calretro.busquerysystem.recentinfo.RecentTrainOrderID;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 歷史訂票紀錄，提供重新訂票
 */
public class TrainOrderLogActivity extends Activity {
	public Activity activity;
	public Context context;
	public String mFromStation;
	public String mToStation;
	public ListView lv;
	public String mTrainNo;
	public String selectedDate;
	public String mTrailType;
	public String mPersonId;
	AdaptorTrainHistoryLog adapter;
	TextView tvAdaptorOCId;
	/**
	 * Static, so it is shared by all instances; it keeps showADS from requesting an ad twice.
	 */
	public static boolean adsShowed = false;
	public String mLanguage;	
	/**
	 * Lets onResume skip its first call, because onCreate has just loaded the list.
	 */
	public boolean firstTime = true;

	AdapterView.OnItemClickListener clickOrderLog=new AdapterView.OnItemClickListener(){
        @Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,
                                long id) {
					String newId;
					HistoryLogInfo item=(HistoryLogInfo) arg0.getItemAtPosition(position);
					// The ID is taken from the ID text view, not from the tapped record, and is
					// saved as the most recent ID before the page opens.
					newId=tvAdaptorOCId.getText().toString();
					RecentTrainOrderID.writeRecentID(newId);
					mPersonId=newId;
					mFromStation=item.trainStation.startStation;
					mToStation=item.trainStation.endStation;
					mTrainNo=item.trainStation.trainId;
					selectedDate=item.date;
					startOrderTicket(mPersonId,"2");
		}
	};
	
	View.OnClickListener clickInputId=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
		   inputId();				
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_order_log);
		//設定action bar的顏色
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setDisplayHomeAsUpEnabled(true);
		activity=this;
		context=this;
		Intent intent=getIntent();
		mLanguage=intent.getStringExtra("Language");
		// With the default "Zh_tw", chooseLangText picks the Chinese text because the value does
		// not contain "en".
		if(mLanguage==null){
			mLanguage="Zh_tw";
		}
		mTrailType=intent.getStringExtra("TRAILTYPE");		
		mPersonId=intent.getStringExtra("PERSONALID");
		if(mPersonId==null){
			mPersonId="";
		}
		TextView h1=(TextView)findViewById(R.id.tvHistoryLogHeadDate);
		h1.setText(chooseLangText(mLanguage,"日期","Date"));
		h1=(TextView)findViewById(R.id.tvHistoryLogHeadTrainNo);
		h1.setText(chooseLangText(mLanguage,"車次","TrainNo"));
		h1=(TextView)findViewById(R.id.tvHistoryLogHeadOriginal);
		h1.setText(chooseLangText(mLanguage,"起點","Original"));
		h1=(TextView)findViewById(R.id.tvHistoryLogHeadDestination);
		h1.setText(chooseLangText(mLanguage,"終點","Destination"));
		h1=(TextView)findViewById(R.id.tvHistoryLogHeadClass);
		h1.setText(chooseLangText(mLanguage,"車種","Class"));
		Button btn=(Button)findViewById(R.id.btnHistoryLogId);
		btn.setText(chooseLangText(mLanguage,"身份證號碼","PassportID"));
		btn.setOnClickListener(clickInputId);
		tvAdaptorOCId=(TextView)findViewById(R.id.tvHistoryLogId2);
		// A stored ID is shown here; when there is none the field is set to empty text.
		String oldId=RecentTrainOrderID.readRecentID();
		if(oldId!=null){
			tvAdaptorOCId.setText(oldId);
		}else{
			tvAdaptorOCId.setText("");
		}
		lv=(ListView)findViewById(R.id.lvAdaptorTrainOrderLogList);
		getActionBar().setTitle(chooseLangText(mLanguage,"歷史訂票紀錄","Booking Records"));
		showAlertMessage();
		TextView tv2=(TextView)this.findViewById(R.id.tvHistoryLogHint);
		// Only the exact value "TRA" takes this branch; any other rail type gets the other hint
		// text.
		if(mTrailType.equals("TRA")){
			tv2.setText(chooseLangText(mLanguage,"點選紀錄可連結至台鐵官網查詢訂票代碼,按住紀錄不放可選擇重新訂票及刪除功能",
				"Click record to connect TRA website to inquiry booking code. Long press record for re-ordering ticket or deleting record"));
		}else{
			tv2.setText(chooseLangText(mLanguage,"點選紀錄可連結至高鐵官網查詢訂票代碼,按住紀錄不放可選擇重新訂票及刪除功能",
				"Click record to connect THSR website to inquiry booking code.  Long press record for re-ordering ticket or deleting record"));
		}
		HorizontalScrollView sv2=(HorizontalScrollView)this.findViewById(R.id.svHistoryLogHint);
		sv2.setVisibility(View.VISIBLE);
		showAnimation(tv2);
		// Reset before showADS so that this new screen makes its own ad request, even if an
		// earlier instance set the shared flag.
		adsShowed=false;
		showOrderLog();
		showADS();
	}


    @Override
	public void onResume() {
		super.onResume();
        try {
            // onCreate already loaded the list, so only later resumes reload it; any exception
            // here is swallowed.
            if (!firstTime) {
                showOrderLog();
            }
            firstTime = false;
        }catch(Exception e) {}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
   @Override
   public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo) {
	   try{
	    menu.setHeaderTitle(chooseLangText(mLanguage,"請選擇功能","Choose one function"));
	    menu.setHeaderIcon(R.drawable.ticket48);
	    super.onCreateContextMenu(menu, v, menuInfo);
	    // Menu items are added only for the record list; any other view gets just the header title
	    // and icon.
	    switch(v.getId()) {
		    case R.id.lvAdaptorTrainOrderLogList:
		    	MenuInflater foodMenuInflater = getMenuInflater();
		    	// Only the exact string "En" selects the English menu resource.
		    	if(mLanguage.equals("En")){
		    		foodMenuInflater.inflate(R.menu.trainhistorylogmenuen, menu);
		    	}else{
		    		foodMenuInflater.inflate(R.menu.trainhistorylogmenu, menu);
		    	}
		      break;
		    default:break;
	    	}
	   }catch(Exception e){
		   e.printStackTrace();
	   }
   }
   
   @Override
   public boolean onContextItemSelected(MenuItem mItem) {
		HistoryLogInfo item;
		// info.position is the row that was long-pressed, used directly as the adapter index.
		AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)mItem.getMenuInfo();
	    switch (mItem.getItemId()) {
	    case R.id.trainhistorylogmenu_reorder:
	    	 item=(HistoryLogInfo)adapter.getItem(info.position);
	    	 if(item!=null){
	    		 // Reorder clears the ID, so the booking page opens with an empty personal ID and
	    		 // URL type "1".
	    		 mPersonId="";
	    		 mFromStation=item.trainStation.startStation;
	    		 mToStation=item.trainStation.endStation;
	    		 mTrainNo=item.trainStation.trainId;
	    		 selectedDate=item.date;
				 startOrderTicket(mPersonId,"1");
	    	 }
	    	return true;
	    case R.id.trainhistorylogmenu_delete:
	    	 showDeleteAlertMsg();
	    	 // The record to delete is matched by its date and train number.
	    	 item=(HistoryLogInfo)adapter.getItem(info.position);
	    	 WriteOrderLog.deleteRecord(item.date,item.trainStation.trainId);
	    	 ArrayList<HistoryLogInfo> hlList=null;		 
			 // Rereads up to 100 records and swaps them into the existing adapter, so the list
			 // stays registered for the context menu.
			 hlList=WriteOrderLog.readHistoryLog(mTrailType,mLanguage,100);
			 adapter.setData(hlList);
			 adapter.notifyDataSetChanged();
	    	return true;
	    }
	    return super.onContextItemSelected(mItem);	    
   }

   /**
    * Each call creates a new adapter over up to 100 records; registerForContextMenu makes
    * long-press reach onCreateContextMenu.
    */
   public void showOrderLog(){
		ArrayList<HistoryLogInfo> hlList=null;	
		hlList=WriteOrderLog.readHistoryLog(mTrailType,mLanguage,100);
		adapter=new AdaptorTrainHistoryLog(activity,hlList,mLanguage);
		lv.setAdapter(adapter);
		registerForContextMenu(lv);
		lv.setOnItemClickListener(clickOrderLog);
	}
	public void startOrderTicket(String personalId,String type){
		   Intent intent=new Intent(context,TrainMapActivity.class);
		   //非台鐵: 以排序後的車站索引傳遞起訖站
		   if(!mTrailType.equals("TRA")){
				ArrayList<String> allStation=new ArrayList<String>();
				allStation.addAll(TrainActivity.spStation.getSynonymSet().keySet());		
				Collections.sort(allStation, new Comparator<String>() {
				    public int compare(String argA, String argB) {
				        return argA.compareTo(argB);
				    }
				});
				// The first key that contains the name wins, so with the sorted keys ["A","AB"]
				// the station "B" gives "1". A name with no match is sent as "-1".
				int index1=-1;
				for(int i=0;i<allStation.size();i++){
					if(allStation.get(i).contains(mFromStation)){
						index1=i;
						break;
					}
				}
				String stationNo1=""+index1;
				index1=-1;
				for(int i=0;i<allStation.size();i++){
					if(allStation.get(i).contains(mToStation)){
						index1=i;
						break;
					}
				}
				String stationNo2=""+index1;
				intent.putExtra("fromstation",stationNo1);
				intent.putExtra("tostation",stationNo2);
		   }else{
				intent.putExtra("fromstation",mFromStation);
				intent.putExtra("tostation",mToStation);
		   }
		   intent.putExtra("PERSONALID",personalId);
		   intent.putExtra("trainno",mTrainNo);
		   intent.putExtra("scheduledate",selectedDate);
		   intent.putExtra("TRAILtype",mTrailType);
		   intent.putExtra("Language",mLanguage);
		   intent.putExtra("URLTYPE",type);
		   String orderURL="";
		   // Type "2" (tap) gets the history page and type "1" (reorder) gets the booking start
		   // page. For TRA the language string itself goes into "orderticket", and any other type
		   // leaves it empty.
		   if(type.equals("2")){
			   if(mTrailType.equals("TRA")){
					orderURL=mLanguage;
			   }else{
					orderURL="https://irs.thsrc.com.tw/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History";
			   }
		   }
		   if(type.equals("1")){
			   if(mTrailType.equals("TRA")){
					orderURL=mLanguage;
			   }else{
					orderURL="https://irs.thsrc.com.tw/IMINT/";
			   }
		   }
		   intent.putExtra("orderticket",orderURL);
		   context.startActivity(intent);
	}

	
	public String chooseLangText(String language,String cht,String eng){
		// Case-insensitive substring test: "En" or "en_US" gives English, and "Zh_tw" gives
		// Chinese.
		if(!language.toLowerCase().contains("en")){
			return cht;
		}
		return eng;		
	}
	
	public void showAnimation(TextView tv) {
		try {
			tv.setSingleLine(true);
			String event=tv.getText().toString();
			Animation animation = AnimationUtils.loadAnimation(activity,
			R.anim.longlefttoright);
			// Long texts scroll more slowly: 10 s plus 200 ms per character beyond 15. For
			// example, 40 characters give 10000 + 25×200 = 15000 ms, and 15 or fewer give 10000
			// ms.
			int len=event.length()-15;
			if(len<0){
				len=0;
			}
			int duration=10000+len*200;
			animation.setDuration(duration);
			tv.startAnimation(animation);		
		}catch(Exception e) {
		}

	}

	
	public void showADS(){	
		String showadsBookMark=getResources().getString(R.string.showads);
		// An ad loads only when the resource string is "1" and Config.SHOWADS is true; otherwise
		// the ad view is hidden.
		if(showadsBookMark.equals("1")&&Config.SHOWADS){
			if(!adsShowed){
				AdView mAdView = (AdView) findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest.Builder().build();			
				mAdView.loadAd(adRequest);
				adsShowed=true;
			}		
		}else{
			AdView mAdView=(AdView)this.findViewById(R.id.adView);
			mAdView.setVisibility(View.GONE);
		}	
	}
	
	public void showAlertMessage(){
		// The notice appears only once. When no flag is stored, "1" is written and the dialog
		// shows; any stored value returns at once.
		String newId=RecentShowTrainLogAlert.readRecentLanguage();
		if(newId==null){
			RecentShowTrainLogAlert.writeRecentLanguage("1");
		}else{
			return;
		}		
		AlertDialog.Builder ab=new AlertDialog.Builder(context);
		// The dialog cannot be cancelled, so the user must press the button to close it.
		ab.setCancelable(false);
		ab.setTitle(Translation.translation("注意"));	
		if(mTrailType.equals("TRA")){			
			ab.setMessage(chooseLangText(mLanguage,
				"歷史訂票紀錄僅代表曾經使用本APP連結至台鐵網站進行訂票動作，並不代表已成功完成訂票，訂票成功與否以台鐵網站訂票紀錄為準。",
				"The records reveal you used this APP to connect to TRA website to booking ticket. They are not the same as TRA's booking records."
				));
		}else{
			ab.setMessage(chooseLangText(mLanguage,
				"歷史訂票紀錄僅代表曾經使用本APP連結至高鐵網站進行訂票動作，並不代表已成功完成訂票，訂票成功與否以高鐵網站訂票紀錄為準。",
				"The records reveal you used this APP to connect to THSR website to booking ticket. They are not the same as THSR's booking records."
			));
		}
		ab.setPositiveButton(chooseLangText(mLanguage,"瞭解了","I understand that"), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		}
		});	
		ab.setIcon(android.R.drawable.ic_dialog_alert);			
		AlertDialog alert11=ab.create();
		alert11.show();
	}
	
	public void inputId(){
		try{
			final String oldId=RecentTrainOrderID.readRecentID();
			final EditText taskEditText = new EditText(this);
			if(oldId!=null){
				taskEditText.setText(oldId);
			}
			taskEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			AlertDialog dialog=new AlertDialog.Builder(this).setMessage(chooseLangText(mLanguage,"身份證號碼","PassportID"))
					.setView(taskEditText)
					.setPositiveButton(chooseLangText(mLanguage,"確認","Confirm"), new DialogInterface.OnClickListener()
	           {
	                   @Override
	                   public void onClick(DialogInterface dialog, int which)
	                   {
	                       // Confirm stores and shows whatever was typed, empty text included;
	                       // Cancel changes nothing.
	                       String Id = String.valueOf(taskEditText.getText());
	                       RecentTrainOrderID.writeRecentID(Id);
	                       tvAdaptorOCId.setText(Id);
	                   }
	           }).setNegativeButton(chooseLangText(mLanguage,"取消","Cancel"),null).create();
			View customTitle = getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);

			LinearLayout linearLayout = (LinearLayout)customTitle.findViewById(R.id.layoutCustomDialogTitle);
			linearLayout.setBackgroundColor(Color.parseColor("#55aabb"));		
			TextView title = (TextView)customTitle.findViewById(R.id.tvCustomTitle);
			title.setText(chooseLangText(mLanguage,"請輸入身份證號碼","Input your passport ID"));	
			dialog.setCustomTitle(customTitle);
			dialog.show();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
		
	public void showDeleteAlertMsg(){
		AlertDialog.Builder ab=new AlertDialog.Builder(context);
		ab.setCancelable(false);
		ab.setTitle(Translation.translation("注意"));	
		// Both branches set the same texts.
		if(mTrailType.equals("TRA")){
			ab.setMessage(chooseLangText(mLanguage,
				"刪除僅會刪除本裝置上的訂票紀錄，並不會取消官網上的訂票，如欲取消訂票 ，請用取消訂票紀錄功能。",
				"Delete logs will not cancel booking records in TRA/THSR Database. If you want to cancel booking, please use cancel booking record function"				
				));
		}else{
			ab.setMessage(chooseLangText(mLanguage,
				"刪除僅會刪除本裝置上的訂票紀錄，並不會取消官網上的訂票，如欲取消訂票 ，請用取消訂票紀錄功能。",
				"Delete logs will not cancel booking records in TRA/THSR Database. If you want to cancel booking, please use cancel booking record function"
				));
		}
		ab.setPositiveButton(chooseLangText(mLanguage,"瞭解了","I understand that"), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		}
		});	
		ab.setIcon(android.R.drawable.ic_dialog_alert);			
		AlertDialog alert11=ab.create();
		alert11.show();
	}
		

}
