/*
 * Looks up where one bus is right now and opens a map showing that bus and the stops along its
 * direction of travel. setupBusPositionNotification saves the caller's activity, context,
 * language, route and plate number in fields, then starts GetBusPosition. That task shows a
 * progress dialog and searches the route's live bus list off the UI thread for the matching plate.
 * When it finishes it dismisses the dialog and either shows a toast or calls
 * startBusLocationMapIntent. Every later stage reads those fields, so they must be set before the
 * task runs.
 */
package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.MrtNearestStationLookup;
import com.calretro.busquerysystem.BasicMapDemoActivity;
import com.calretro.busquerysystem.ToastCompat;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;

public class BusPositionNotification {
	String mRouteId, mPlateNum, mLanguage;
	Activity mActivity;
	Context mContext;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute, so both stages of the task share
	 * this one dialog.
	 */
	ProgressDialog barProgressDialog;

	/**
	 * Keeps only the route's stops whose goBack text equals the bus direction as a string, so
	 * direction 1 keeps stops with goBack "1". The kept stops become parallel arrays for the map
	 * activity, all indexed in list order.
	 */
	public void startBusLocationMapIntent(String routeId, BusLocationInfo bl)
	{
		try
		{
			ArrayList<StopInfo> stopInfoList=ReadStopInfo.getStopInfoByRouteId(routeId);
			ArrayList<StopInfo> stopInfoListFilter=new ArrayList<StopInfo>();
			
			for(StopInfo si: stopInfoList)
				if(si.goBack.equals(bl.direction+""))
					stopInfoListFilter.add(si);
			
			ArrayList<BusLocationInfo> busLocationInfoListFilter=new ArrayList<BusLocationInfo>();
			// The map activity takes a list of bus locations, so the single tracked bus is wrapped
			// in a one-element list.
			busLocationInfoListFilter.add(bl);
				
			String[] name=new String[stopInfoListFilter.size()];
			double[] lati=new double[stopInfoListFilter.size()];
			double[] logi=new double[stopInfoListFilter.size()];		
			String[] stopIdList=new String[stopInfoListFilter.size()];
			
			for(int i=0;i<stopInfoListFilter.size();i++)
			{
				// Labels are numbered from 1 in filtered order, so the third kept stop becomes
				// "[3] " followed by its name.
				name[i]="["+(i+1)+"] "+stopInfoListFilter.get(i).name();
				lati[i]=stopInfoListFilter.get(i).lat();
				logi[i]=stopInfoListFilter.get(i).log();
				stopIdList[i]=stopInfoListFilter.get(i).stopId;
			}
			
			final Intent intent=new Intent(mContext, BasicMapDemoActivity.class);
			
			RouteInfo rInfo=ReadBusInfoDB.getRouteInfo(routeId);
			String routeName=rInfo!=null?rInfo.name:"";
			
			String temp="";
			// Direction 0 names the route's destination and any other direction names its
			// departure point. Without route info, temp stays empty and no direction text is added
			// to the title.
			if(rInfo!=null)
			{
				if(bl.direction==0) temp=rInfo.destination;
				else temp=rInfo.departure;
			}
			
			String busdirection="";
			
			if(!temp.isEmpty())
				busdirection=" "+Translation.translation("往")+" "+temp+" ";
			
			String subTitle=Translation.translation(mLanguage, "公車位置", "Car Position");

			// With no route info, routeName is empty, so the title is just the subtitle.
			if(rInfo!=null)
				intent.putExtra("Title",routeName+busdirection+subTitle);
			else
				intent.putExtra("Title",routeName+subTitle);
			
			intent.putExtra("StopName",name);
			intent.putExtra("Lagitude",lati);
			intent.putExtra("Logitude",logi);
			intent.putExtra("Language",mLanguage);
			intent.putExtra("FocusLagitude",bl.lat);
			intent.putExtra("FocusLogitude",bl.log);
			intent.putExtra("DetailMarker",true);
			intent.putExtra("BusTracking",bl.plateNum);
			intent.putExtra("KeepSnippet",true);
			intent.putExtra("StopID",stopIdList);
			intent.putExtra("RouteID",routeId);
			intent.putExtra("ShowInstruction",Translation.translation(mLanguage, "點選站牌可設定上下車提醒","Click on bus stop name to set bus location notification"));
			intent.putExtra("BusLocation",busLocationInfoListFilter);
			
			mContext.startActivity(intent);		

		}catch(Exception ex) {
			ToastCompat.makeText(mActivity, Translation.translation(mLanguage,"無法開啟地圖","Unable to open the map"), Toast.LENGTH_LONG).show();
		}
	}
	
	public void setupBusPositionNotification(Activity activity, Context context, String language, String routeId, String plateNum) 
	{
		try
		{
			mRouteId=routeId; mPlateNum=plateNum; mActivity=activity; mContext=context; mLanguage=language;
			// doInBackground ignores the string argument, because it reads the route and plate
			// from the fields.
			new GetBusPosition().execute("");
		}catch(Exception ex) {}
	}
	
	private class GetBusPosition extends AsyncTask<String, Void, BusLocationInfo> 
	{
		@Override
	    protected void onPreExecute()
	    {
			// An indeterminate dialog with a transparent background and the app's own progress
			// layout, shown until the lookup returns.
			barProgressDialog = ProgressDialog.show(mActivity, null,null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			barProgressDialog.setContentView(R.layout.progress_bar);
	    }

	    @Override
	    protected BusLocationInfo doInBackground(String... params) 
	    {
	    	BusLocationInfo bl=null;
	    	
	    	try
	    	{	    	
		        // Takes the first bus whose plate equals mPlateNum. A null list, no match or an
		        // exception all leave bl null.
		        ArrayList<BusLocationInfo> biList=MrtNearestStationLookup.getBusLocation(mRouteId);
		        
		        if(biList!=null)
			        for(BusLocationInfo bi: biList)
			        	if(bi.plateNum.equals(mPlateNum))
			        	{
			        		bl=bi;
			        		break;
			        	}
	    	}catch(Exception ex) {}
	        
	        return bl;
	    }

	    @Override
	    protected void onPostExecute(BusLocationInfo bl) 
	    {	  
	    	try
	    	{
		    	if (barProgressDialog !=null && barProgressDialog.isShowing() ) barProgressDialog.dismiss();

		    	// A null result means the bus was not found, so the user gets a toast and no map
		    	// opens.
		    	if(bl==null)
		    		 ToastCompat.makeText(mActivity, Translation.translation(mLanguage,"目前查無此公車的位置資訊","Can't find the bus location now!"), Toast.LENGTH_LONG).show();
		    	else
		    		startBusLocationMapIntent(mRouteId,bl);
	    	}catch(Exception ex){}
	    }
	}
}
