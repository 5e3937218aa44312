/*
 * Shows a list of introductory text and lets the user pick a recently used query from it. onCreate
 * reads the launching intent's extras and the recent-query list, then showIntroduction builds the
 * rows and binds them to the list view. Tapping a recent-query row returns its text to the caller
 * as the "query" extra with RESULT_OK. The home button returns RESULT_CANCELED instead.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.adaptor.AdaptorIntroduction;
import com.calretro.busquerysystem.recentinfo.NextServer;
import com.calretro.busquerysystem.recentinfo.RecentQuery;
import com.calretro.busquerysystemtch.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class IntroductionActivity extends Activity {
	
	/**
	 * These come from intent extras: the language code, an error response to show first, and the
	 * name of a raw resource. A non-null mCopyRight switches showIntroduction to the
	 * resource-based list.
	 */
	String mLanguage,mDMResponse,mCopyRight;
	
	Context mContext;
	ListView lvDetailInfo;
	
	/**
	 * Counts taps on row 0 in a row; a tap on any other row resets it to zero.
	 */
	int mClickIntroCount;
	
	ArrayList<String> recentQuery;
	/**
	 * List positions of the rows that hold recent queries. It is rebuilt on each showIntroduction
	 * call and checked by the click listener.
	 */
	ArrayList<Integer> recentQueryIndex;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduction);
		
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		
		 //Remove title bar icon
		getActionBar().setIcon(
				   new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		mContext = this;
		lvDetailInfo = (ListView) findViewById(R.id.lvIntroductionDetailInfo);
		
		
		Intent intent = getIntent();
		mDMResponse = intent.getStringExtra("DMResponse");
		mCopyRight = intent.getStringExtra("CopyRightD");
		mLanguage = intent.getStringExtra("Language");

		// The English checks in showIntroduction compare against exactly "En", so this default
		// keeps the Chinese rows visible.
		if(mLanguage == null){
			mLanguage = "Zh_tw";
		}
		
		mClickIntroCount = 0;

		// Must run before showIntroduction, which reads recentQuery.size().
		recentQuery = RecentQuery.readRecentQuery();
		
		showIntroduction();
	}// End onCreate

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {

			// If home button, return home
			case android.R.id.home:
				Intent resultIntent = new Intent();
				setResult(RESULT_CANCELED, resultIntent);
				finish();
				return true;
				
			default:
				  return super.onOptionsItemSelected(item);
		}

	}	
	
	/*
	 * Return a cancelled result when destroyed
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Intent resultIntent = new Intent();
		setResult(RESULT_CANCELED, resultIntent);
	}	
	
    /*
     * Method: readFile, read the file data and return data in array list.
     */
	public ArrayList<String> readFile(InputStream inputStream) {
    	
    	String eachLine;
    	ArrayList<String> lines = new ArrayList<String>();
    	BufferedReader br;
    	
		try {
			
			br = new BufferedReader(new InputStreamReader(inputStream));
			
			// Blank lines are dropped. On IOException the lines read so far are returned, so the
			// result is never null.
			while((eachLine = br.readLine()) != null) {
				
				if (!eachLine.isEmpty()) {
				
					lines.add(eachLine);
				}
			}
			
			br.close();
			inputStream.close();

		} catch (IOException e) {
			return lines;
		}
		
		return lines;
    }	

	/*
	 * Method: show introduction
	 */
	public void showIntroduction() {
		
		//Set window title
		getActionBar().setTitle(getResources().getString(R.string.app_name));
		
		
		ArrayList<String> introLines = new ArrayList<String>();
		recentQueryIndex = new ArrayList<Integer>();
		if(mCopyRight != null) { // Get virtual file from apk
			try{
				// The extra names a raw resource that is looked up by name. Any exception in this
				// block is swallowed, keeping whatever rows were added before it.
				InputStream is = getResources().openRawResource(getResources().getIdentifier(mCopyRight,"raw", getPackageName()));
				
				ArrayList<String> introLinesFile = readFile(is);
				if(introLinesFile != null) {
					introLines.addAll(introLinesFile);
				}
				
				ArrayList<String> dbInfoList = Config.getDBInfo();
				if(dbInfoList != null && dbInfoList.size() > 0) {
					// This is a case-insensitive substring test, unlike the exact "En" comparison
					// in the other branch.
					if(mLanguage.toLowerCase().contains("en")) {
						introLines.add("RouteInfo:");
					}else {
						introLines.add("路線資料:");
					}
					introLines.addAll(dbInfoList);
				}
				introLines.add("連線伺服器主機:" + NextServer.read());
				
				if(!(Config.configString==null || Config.configString.isEmpty())) {
					introLines.add("設定:" + Config.configString);
				}
			}catch(Exception ignore){
			}
		}else{
			
			String[] lines = FileUtil.readLine(Config.introFile);

	    	//If there has error response form DM, show the error message in the first line
	    	if(mDMResponse!=null){
	    		introLines.add(Translation.translation(mDMResponse));
	    		introLines.add("");
	    	}

	    	// Recent queries are listed only when the language is not "En", no error row was
	    	// added, and the list is non-empty.
	    	if(mLanguage.equals("En") || mDMResponse!=null || recentQuery.size()<=0) {
	    		//do nothing
	    	} else {
	    		introLines.add("[H]最近常用查詢句(可直接點選):");
	        	for (int i = 0; i < recentQuery.size(); i++) {
	        		introLines.add("[R]" + recentQuery.get(i));
	        	}
	        	// Because the error branch was skipped, the header sits at index 0 and the queries
	        	// fill 1..n. For example, three queries give indices [1, 2, 3], and the blank row
	        	// lands at index 4.
	        	for (int i = 1; i < introLines.size(); i++) {
	        		recentQueryIndex.add(i);
	        	}
	        	introLines.add("");
	    	}
			
			//If the language is English, do NOT show the intro.
			if(!mLanguage.equals("En") && lines!=null) {	
				introLines.addAll(Arrays.asList(lines));
			}
		}
		

		AdaptorIntroduction adapter = new AdaptorIntroduction(this, introLines);

		lvDetailInfo.setAdapter(adapter);
		lvDetailInfo.setOnItemClickListener(lvclickRecentQuery);
		lvDetailInfo.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvDetailInfo.setItemsCanFocus(true);
	}
	
	AdapterView.OnItemClickListener lvclickRecentQuery = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
		{
			
			// The seventh tap in a row on row 0 sets Config.SHOWADS to false and shows a toast.
			// Later taps keep counting past 7, so the toast appears once per run of taps.
			if (position==0) {
				mClickIntroCount++;
	
				if (mClickIntroCount==7) {
					Config.SHOWADS = false;
					ToastCompat.makeText(mContext, Translation.translation("BINGO!"), Toast.LENGTH_SHORT).show();
				}
			}else {
				mClickIntroCount=0;
			}
			
			// Row 0 is never in recentQueryIndex, so tapping it never closes the activity. The
			// query is read back from the row's text view rather than from recentQuery.
			if(recentQueryIndex.contains(position)){
				TextView tv= (TextView)view.findViewById(R.id.tvAdaptorIntroductionMainText);
				String query = tv.getText().toString();
		    	Intent resultIntent = new Intent();
		    	resultIntent.putExtra("query", query);
		    	setResult(RESULT_OK, resultIntent);
		    	finish();
			}
		}
	};
}// End Introduction
