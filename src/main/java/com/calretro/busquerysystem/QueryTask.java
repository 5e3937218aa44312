/*
 * Turns a user query into a DialogueManager result and shows it through ShowDetailInfo. doQuery
 * stores the context, coordinates and language, then creates a new DialogueManager and a random
 * session key and loads the recent queries before calling performQueryTask. Type 0 sends the split
 * query to ApiAiRequest in a background AsyncTask behind a progress dialog, and performQuery runs
 * once that finishes. Other types build SLUResult synchronously from list elements. performQuery
 * answers the two location intentions locally and passes the rest to DialogueManager.process.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;

import com.calretro.busquery.apiai.ApiAiRequest;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.diaoguemanager.DialogueManager;
import com.calretro.busquery.diaoguemanager.SLUResult;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.recentinfo.RecentQuery;
import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

public class QueryTask {
	
	ArrayList<String> recentQuery; 
	
	Context mContext;
	Activity mActivity;
	String mQuery;
	double lag;
	double log;
	String mLanguage = "Zh_tw";
	SLUResult sluResult;
	
	String sessionKey;

	int mType;
	ProgressDialog barProgressDialog;		
	DialogueManager dm;
	
	public void doQuery(Context context, Activity activity, int type, String query, double lag, double log, String language){

		mQuery = query;
		this.lag = lag;
		this.log = log;
		mActivity = activity;
		mContext = context;
		mLanguage = language;
		
		dm = new DialogueManager();
		// A new random session key per doQuery call; it is sent with the request to the language
		// service.
		sessionKey = UUID.randomUUID().toString();
		recentQuery = RecentQuery.readRecentQuery();

		performQueryTask(mQuery, type);
		
	}
	
	public void performQueryTask(String query, int type){
		// Brackets and every space are removed before splitting, e.g. "[a, b, c]" becomes "a,b,c"
		// and then [a, b, c]; spaces inside elements are lost as well.
		String[] temp = query.replace("[", "").replace("]", "").replace(" ", "").split(",");	
		ArrayList<String> queryList = new ArrayList<String>(Arrays.asList(temp));
		double lag = this.lag;
		double log = this.log;

		mType = type;
		if (type == 0){
			dm.query = queryList.get(0);

			ProcessQueryTask psTask = new ProcessQueryTask();
			psTask.execute(queryList);
		}else{
			sluResult = new SLUResult();
			// Non-zero types need at least three elements; they are passed in the order 2, 0, 1.
			sluResult.parsingSLUResult(queryList.get(2), queryList.get(0), queryList.get(1));
			performQuery(queryList, mType);
		}
	}
	



	public void performQuery(ArrayList<String> queryList, int type) {
		
		// sluResult must already be set; for type 0 doInBackground assigns it before onPostExecute
		// calls this.
		if (sluResult.getIntentionId().equals("NearestBus")){	
			ArrayList<StopInfo> stopInfoList = Util.getNearestArrivalBus(lag, log, null);
			
			if (stopInfoList != null && stopInfoList.size() != 0){
				// A non-empty result is shallow-copied with clone; a null or empty one becomes a
				// new empty list.
				dm.stopInfoList = (ArrayList<StopInfo>)stopInfoList.clone();
			}							
			else{
				dm.stopInfoList = new ArrayList<StopInfo>();
			}				
			dm.query = sluResult.getInputSpeech();						
			dm.response = "";
			dm.intentionType = DialogueManager.ITYPE_SHOWARRIVALBUS;
			dm.lat = lag;
			dm.log = log;
		}else if (sluResult.getIntentionId().equals("NearStop")){
			
			// Uses the two-argument getNearestStop, and stores its result in dm even if it is
			// null.
			HashMap<String, ArrayList<StopInfo>> nearStop = Util.getNearestStop(lag, log);
			dm.query = sluResult.getInputSpeech();						
			dm.response = "";
			dm.nearStop = nearStop;
			dm.intentionType = DialogueManager.ITYPE_SHOWNEARSTOP;
			dm.lat = lag;
			dm.log = log;
		}
		else
			dm.process(sluResult, lag, log);
		
		dm.getResponse();				
				
		ShowDetailInfo showDetail = new ShowDetailInfo();
		showDetail.showDetailInfo(mActivity, mContext, null, dm, "0" ,mLanguage);
		
		// Only type 0 queries with a recognised intention (not ITYPE_UNKNOWN) are saved as recent.
		if (dm.getIntentionType() != DialogueManager.ITYPE_UNKNOWN && type == 0)
			RecentQuery.addRecentQuery(recentQuery, queryList.get(0));
		
	}
	
	private class ProcessQueryTask extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {

		@Override
		protected void onPreExecute() {						
		    // ProgressDialog.show needs a context that can host a dialog; the layout swap leaves
		    // only the progress_bar view on a transparent background.
		    barProgressDialog  = ProgressDialog.show(mContext, null, null, true);		    
		    barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		    barProgressDialog.setContentView(R.layout.progress_bar);
		}
		
		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... params) {
			
			ArrayList<String> queryList = params[0];
			
						
			// Send the query to the language understanding service
			String json = ApiAiRequest.httpPost(queryList, sessionKey);
						
			// Parsing intention and slot
			sluResult = new SLUResult();
			sluResult.parsingSLUResult(json);
			
			return queryList;
		}
		
		@Override
		protected void onPostExecute(ArrayList<String> queryList) {
			// Dismisses only if the dialog is still showing before handing the result on.
			if (barProgressDialog != null && barProgressDialog.isShowing())
			{
		    	barProgressDialog.dismiss();
		    }
			
			performQuery(queryList, mType);
		}		
	}
}
