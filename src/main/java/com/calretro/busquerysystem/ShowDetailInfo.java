/*
 * Turns a dialogue manager's result into the matching screen by reading its intention type and
 * starting an activity, with the query, coordinates, stop lists and language passed as intent
 * extras under the key constants declared here. It also has static helpers that the screens share:
 * they turn estimated arrival times into display text, build route direction labels, format
 * distances, colour route badges, sort stops by arrival and open direction or nearby-bike screens.
 * The showDetailInfo method must run before the other instance show methods, because it fills
 * mContext and mLanguage. It also overwrites the static goBackBase that every destination helper
 * reads. A background task finds the nearest train and MRT stations and then opens a transfer
 * dialog, using the shared progress-dialog field.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.diaoguemanager.DialogueManager;
import com.calretro.busquery.prepareData.MrtNearestStationLookup;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquerysystem.adaptor.AdaptorArrivalBus;
import com.calretro.busquerysystem.adaptor.AdaptorNearStop;
import com.calretro.busquerysystem.adaptor.AdaptorRouteList;
import com.calretro.busquerysystem.adaptor.AdaptorTrainTransferType;
import com.calretro.busquerysystem.gps.GPSTracker;
import com.calretro.busquerysystem.nearby.NearbyActivity;
import com.calretro.busquerysystem.nearby.NearbyTypes;
import com.calretro.busquerysystem.recentinfo.RecentDisplayUnit;
import com.calretro.busquerysystemtch.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ShowDetailInfo
{
	/**
	 * Set by showDetailInfo; the instance show methods start their activities from mContext, so
	 * they fail if it has not been set first.
	 */
	public Context mContext;
	public Activity mActivity;
	/**
	 * Intent extra keys; in this class the show methods put only STOPINFOLIST, ROUTE_ID, LAGITUDE,
	 * LOGITUDE, GOBACK, QUERY and DM_RESPONSE.
	 */
	public final static String STOPINFOLIST = "StopInfoList";
	public final static String ROUTE_ID = "RouteID";
	public final static String LAGITUDE="Lagitude";
	public final static String LOGITUDE="Logitude";
	public final static String LAGITUDE2="Lagitude2";
	public final static String LOGITUDE2="Logitude2";
	public final static String STOPID="StopID";
	public final static String STOP_NAME="StopName";
	public final static String GOBACK="GoBack";
	public final static String QUERY="Query";
	public final static String RETURNPOSITION="ReturnPosition";
	public final static String SEARCHLOCATION="SearchLocation";
	public final static String SEARCHLOCATIONONLY="SearchLocationOnly";
	public final static String SHOWDETAILMARKERINFO="DetailMarker";
	public final static String TITLE="Title";
	public final static String HIGHLIGHTMARKINDEX="HighLightMark";
	public final static String SHOWLOCATIONICON="LocationIcon";
	public final static String POLYLINETYPES="PolyLineTypes";
	public final static String POLYLINE="PolyLine";
	public final static String REQUESTSELECTEDMARKER="RequestSelectedMarker";
	public final static String BUSTRACKING="BusTracking";
	public final static String RADIUS="Radius";
	public final static String SHOWTRANSFERROUTE="ShowTransferRoute";
	public final static String FOCUSLAGITUDE="FocusLagitude";
	public final static String FOCUSLOGITUDE="FocusLogitude";
	public final static String AUTOZOOM="AutoZoom";
	public final static String SHOWLINE="ShowLine";
	public final static String FAVORITESTOPGROUPINDEX="favoriteStopGroupIndex";
	public final static String BUSLOCATION="BusLocation";
	public final static String KEEPSNIPPET="KeepSnippet";
	public final static String DM_RESPONSE="DMResponse";
	public final static String SHOWHORIZONTALROUTESTOP="showhorizontalroutestop";
	public final static String SHOWINSTRUCTION="ShowInstruction";
	
	/**
	 * Replaced by showDetailInfo and forwarded to every launched screen as the "Language" extra.
	 */
	public String mLanguage="Zh_tw";
	public DialogueManager dialogueManager;
	public AdaptorArrivalBus adapterArrivalBus;
	public AdaptorRouteList adapterRouteList;
	public AdaptorNearStop adapterNearStop;
	
	/**
	 * Status codes -1 to -5 map to indices 0 to 4 through -1-code, so -1 gives index 0 and -5
	 * gives index 4; index 5 is used for estimates under 30 seconds and index 6 is the fallback.
	 */
	public static String []busStatusMsg={"未發車","不停靠","末班已過","今日停駛","未營運","即將進站","下載中"};
	/**
	 * Same seven messages split over two lines for circular badges; the order and the length of 7
	 * must match busStatusMsg, because convertEstimateTimeCircle indexes both the same way.
	 */
	public static String []busStatusMsgCircle={"未發\n車","不停\n靠","末班\n已過","今日\n停駛","未營\n運","即將\n進站","下載\n中"};
	public boolean refreshFlag=false;
	
	/**
	 * Shown in the station task's onPreExecute and dismissed in its onPostExecute; it lives on the
	 * outer object because the inner task writes it.
	 */
	ProgressDialog barProgressDialog;
	
	/**
	 * Holds the last train transfer dialog shown by showTrainTransferListView.
	 */
	Dialog dialogArrivalTimeList;
	
	/**
	 * Copies the arguments into fields, including the static goBackBase, which changes direction
	 * labels for every caller in the process, then dispatches on the intention type. Both the
	 * direction-map type and unknown types go through showUnknownType, which reaches the direction
	 * map only when the query matches a from/to pattern.
	 */
	public void showDetailInfo(Activity actIn, Context contextIn,ListView lv,DialogueManager dmIn,String routeIDSource,String lang)
	{
		dialogueManager=dmIn;
		goBackBase=routeIDSource;
		mContext=contextIn;
		mActivity=actIn;
		mLanguage=lang;
		int iType=dmIn.getIntentionType();
		switch(iType)
		{
		case DialogueManager.ITYPE_SHOWROUTESTOP:
			this.showRouteStop(lv, dmIn);
			break;
		case DialogueManager.ITYPE_SHOWROUTELIST:
			this.showRouteList(lv, dmIn);
			break;
		case DialogueManager.ITYPE_SHOWNEARSTOP:
			this.showNearStop(lv, dmIn);
			break;
		case DialogueManager.ITYPE_SHOWARRIVALBUS:
			this.showArrivalBus(lv, dmIn);
			break;
		case DialogueManager.ITYPE_SHOWDIRECTIONMAP:
			this.showUnknownType(lv, dmIn);
			break;
		default:
			this.showUnknownType(lv, dmIn);
			break;
		}
	}
	/**
	 * A null stop list is replaced with an empty one, so ArrivalTimeActivity always receives a
	 * list under STOPINFOLIST.
	 */
	public void showArrivalBus(ListView lv,DialogueManager dm)
	{
		ArrayList<StopInfo> stopInfoList=dm.getStopInfoList();
		if(stopInfoList==null)
			stopInfoList=new ArrayList<StopInfo>();
		
		Intent intent=new Intent(mContext, ArrivalTimeActivity.class);
		intent.putExtra(this.LAGITUDE, dm.lat);
		intent.putExtra(this.LOGITUDE, dm.log);
		intent.putExtra(this.STOPINFOLIST, stopInfoList);
		intent.putExtra(this.QUERY, dm.query);
		intent.putExtra("Language", mLanguage);
		mContext.startActivity(intent);
	}
	public void showRouteList(ListView lv,DialogueManager dm)
	{
		ArrayList<StopInfo> stopInfoList=dm.getStopInfoList();
		if(stopInfoList==null)
			stopInfoList=new ArrayList<StopInfo>();
		
		Intent intent=new Intent(mContext, RouteListActivity.class);
		intent.putExtra(this.LAGITUDE, dm.lat);
		intent.putExtra(this.LOGITUDE, dm.log);
		intent.putExtra(this.STOPINFOLIST, stopInfoList);
		intent.putExtra(this.QUERY, dm.query);
		intent.putExtra("Language", mLanguage);
		mContext.startActivity(intent);
	}
	/**
	 * Only the first stop's route and direction are used; with an empty list nothing is launched.
	 * A goBack that is not numeric makes Integer.parseInt throw, and that exception is not caught
	 * here.
	 */
	public void showRouteStop(ListView lv,DialogueManager dm)
	{
		ArrayList<StopInfo> stopInfoList=dm.getStopInfoList();
		if(stopInfoList.size()>0)
		{
			String routeName=stopInfoList.get(0).routeId;
			int goBack=Integer.parseInt(stopInfoList.get(0).goBack);
			
			Intent intent=new Intent(mContext, RouteStopActivity.class);
			intent.putExtra(this.GOBACK, goBack);
			intent.putExtra(this.ROUTE_ID, routeName);
			intent.putExtra(this.LAGITUDE, dm.lat);
			intent.putExtra(this.LOGITUDE, dm.log);
			intent.putExtra("Language", mLanguage);
			mContext.startActivity(intent);
		}
	}
	/**
	 * Unlike the other launchers, this one catches and drops any exception from startActivity, so
	 * a launch that fails shows nothing to the user.
	 */
	public void showNearStop(ListView lv,DialogueManager dm)
	{
		HashMap<String,ArrayList<StopInfo>> stopInfoList=dm.getNearStopList();
		if(stopInfoList==null)
			stopInfoList=new HashMap<String,ArrayList<StopInfo>>();
		Intent intent=new Intent(mContext, NearStopActivity.class);
		intent.putExtra(this.LAGITUDE, dm.lat);
		intent.putExtra(this.LOGITUDE, dm.log);
		intent.putExtra(this.STOPINFOLIST, stopInfoList);
		intent.putExtra(this.QUERY, dm.query);
		intent.putExtra("Language", mLanguage);
		
		try{mContext.startActivity(intent);}catch(Exception e){}
	}
	/**
	 * Passes MainActivity.mAddress as the place name, the current lat/log and null destination
	 * coordinates, with the query as speech input; showLocationRoute then takes either the in-app
	 * route screen or a map-app search by that name.
	 */
	public void showDirectionMap(ListView lv,DialogueManager dm)
	{
		String fromStation=dm.fromStation;
		String toStation=dm.toStation;
		
		showLocationRoute(mContext,mLanguage,MainActivity.mAddress,dm.lat,dm.log,null,null,dm.query);
	}
	/**
	 * When the query contains a from/to phrase, dm.query is rewritten in place with the shortened
	 * form before the direction map opens; otherwise the introduction screen shows the dialogue
	 * manager's response.
	 */
	public void showUnknownType(ListView lv,DialogueManager dm)
	{
		String sentence=dm.query;
		String newQuery=ShowDetailInfo.reformQueryForDirectionMap(sentence);
		if(newQuery!=null)
		{
			dm.query=newQuery;
			showDirectionMap(lv,dm);
			return;
		}
		Intent intent=new Intent(mContext, IntroductionActivity.class);
		intent.putExtra(this.DM_RESPONSE, dm.getResponse());
		intent.putExtra("Language", mLanguage);
		mContext.startActivity(intent);
	}
	/**
	 * Direction code treated as forward: a stop whose goBack equals it is labelled
	 * departure-to-destination, and any other code is labelled the reverse way.
	 */
	public static String goBackBase="0";
	
	/**
	 * Tries the question-form pattern first and the plain "到" split second, stopping at the first
	 * pattern that finds a match; find() lets the match start anywhere. For example, "從A到B要搭什麼車"
	 * matches the first pattern with groups "A" and "B", giving "從A到B". "到B" has an empty first
	 * group and gives "到B". A query without "到" returns null.
	 */
	static public String reformQueryForDirectionMap(String query)
	{
		String outputString=null;

		String []regs=new String[]{"從?(.*)到(.*)(?:要|有)(?:搭|做|坐)?什麼(?:車|公車)?",
								   "從?(.*)到(.*)"};
		boolean bFind=false;
		for(int ii=0;ii<regs.length; ii++)
		{
			Pattern pattern= Pattern.compile(regs[ii]);
			Matcher matcher1=pattern.matcher(query);
			if(matcher1.find())
			{
				bFind=true;
				if(matcher1.group(1).isEmpty())
					outputString="到"+matcher1.group(2);
				else
					outputString="從"+matcher1.group(1)+"到"+matcher1.group(2);
			}
			if(bFind)
				break;
		}
		return outputString;
	}
	/**
	 * Below 60 the value is shown in seconds; otherwise it is shown in minutes, rounded half up:
	 * 89 s is 1.48, which becomes 1, and 90 s is 1.5, which becomes 2. Negative input stays in the
	 * seconds branch.
	 */
	public static String convertTimeUnit(int second)
	{
		String retStr="";
		if(second<60)
		{
			retStr=second+Translation.translation("秒");
		}else
		{
			int minute=(int)Math.round(second/60.0);
			retStr=minute+Translation.translation("分");
		}
		return retStr;
	}
	/**
	 * -99 becomes -1 only when Config reports the route's download complete; otherwise it matches
	 * no branch and falls to index 6. Examples: -3 gives index 2, 15 gives index 5, 125 gives "2"
	 * minutes, and -7 gives index 6.
	 */
	public static String convertEstimateTime(int estimateTime,String routeId)
	{
		String returnStr="";
		if((estimateTime==-99) && Config.getDownloadComplete(routeId))
			estimateTime=-1;
		
		if((estimateTime<=-1) && (estimateTime>=-5))
			returnStr=Translation.translation(busStatusMsg[-1-estimateTime]);
		else if((estimateTime<30) && (estimateTime>=0))
			returnStr=Translation.translation(busStatusMsg[5]);
		else if(estimateTime>=30)
			returnStr=convertTimeUnit(estimateTime);
		
		if(returnStr.isEmpty())
			returnStr=Translation.translation(busStatusMsg[6]);
		
		return returnStr;
	}
	/**
	 * Static and mutable; it is passed as the search limit to the MRT nearest-station lookup in
	 * the background task, so changing it affects later lookups.
	 */
	static public double NearestMRTDistance=15000;
	
	/**
	 * A caller can supply its own seven texts; they are used only when the array has exactly 7
	 * entries and the first is non-null, otherwise the circle defaults apply. The code mapping is
	 * the same as in convertEstimateTime.
	 */
	public static String convertEstimateTimeCircle(int estimateTime,String routeId,String []arrivalTimeText)
	{
		String returnStr="";
		String []busStatusMsgTemp=ShowDetailInfo.busStatusMsgCircle;
		if(arrivalTimeText!=null && arrivalTimeText.length==7 && arrivalTimeText[0]!=null)
			busStatusMsgTemp=arrivalTimeText;
		
		if((estimateTime==-99) && Config.getDownloadComplete(routeId))
			estimateTime=-1;
		
		if((estimateTime<=-1) && (estimateTime>=-5))
			returnStr=Translation.translation(busStatusMsgTemp[-1-estimateTime]);
		else if((estimateTime<30) && (estimateTime>=0))
			returnStr=Translation.translation(busStatusMsgTemp[5]);
		else if(estimateTime>=30)
			returnStr=convertTimeUnit(estimateTime);

		if(returnStr.isEmpty())
			returnStr=Translation.translation(busStatusMsgTemp[6]);

		return returnStr;
	}
	/**
	 * Ignores status codes and routeId: every negative estimate, including -99, falls to the fixed
	 * "未發車" text.
	 */
	public static String convertEstimateTimeService(int estimateTime,String routeId)
	{
		String returnStr="";

		if((estimateTime<30) && (estimateTime>=0))
			returnStr=Translation.translation("即將進站");
		else if(estimateTime>=30)
			returnStr=convertTimeUnit(estimateTime);
		
		if(returnStr.isEmpty())
			returnStr=Translation.translation("未發車");
		
		return returnStr;
	}
	/**
	 * Returns an empty string when the route is unknown. If both endpoint names are empty, the
	 * result would be only the connector, so it is cleared to an empty string.
	 */
	public static String getRouteDestination(StopInfo stopInfo)
	{
		RouteInfo ri=ReadBusInfoDB.getRouteInfo(stopInfo.routeId);
		String destinationTxt="";
		if(ri!=null)
		{
			if(stopInfo.goBack.equals(goBackBase))
				destinationTxt=ri.departure+" "+Translation.translation("往")+" "+ri.destination;
			else
				destinationTxt=ri.destination+" "+Translation.translation("往")+" "+ri.departure;
		}
		if(destinationTxt.equals(" "+Translation.translation("往")+" "))
			destinationTxt="";
		return destinationTxt;
	}
	/**
	 * For "smr" routes it returns "departure - destination" with everything from the first "##"
	 * removed, so "X##Y" becomes "X". This form ignores direction. A null routeId or an unknown
	 * route gives an empty string.
	 */
	public static String getRouteDestination(String routeId)
	{
		
		String destinationTxt="";
		if(routeId!=null)
		{
			RouteInfo ri=ReadBusInfoDB.getRouteInfo(routeId);
			if(ri!=null && ri.routeId.startsWith("smr"))
				return ri.departure.replaceAll("##.*", "")+" - "+ri.destination.replaceAll("##.*", "");
			else if(ri!=null)
				destinationTxt=ri.departure+" "+Translation.translation("往")+" "+ri.destination;
		}
		if(destinationTxt.equals(" "+Translation.translation("往")+" "))
			destinationTxt="";
		return destinationTxt;
	}
	public static String getRouteDestinationFinal(StopInfo stopInfo)
	{
		return getRouteDestinationFinal(stopInfo,false);
	}
	/**
	 * Yields only the endpoint the stop's direction heads to, prefixed by an arrow or "往". Stop
	 * ids beginning with "lon" take the London path. In the "smr" branch the "##" suffix is
	 * stripped, and that branch does not clear a bare connector.
	 */
	public static String getRouteDestinationFinal(StopInfo stopInfo,boolean arrow)
	{
		String destinationTxt="";
		if(stopInfo.stopId.startsWith("lon"))
			destinationTxt=getRouteDestinationFinalLondon(stopInfo,arrow);
		else
		{
			RouteInfo ri=ReadBusInfoDB.getRouteInfo(stopInfo.routeId);
			String midChar;
			if(arrow)
				midChar=Translation.translation("→");
			else
				midChar=Translation.translation("往");
			if(ri!=null && ri.routeId.startsWith("smr"))
			{
				if(stopInfo.goBack.equals(goBackBase))
					destinationTxt=midChar+" "+ri.destination.replaceAll("##.*", "");
				else
					destinationTxt=midChar+" "+ri.departure.replaceAll("##.*", "");
			}
			else
			{
				if(ri!=null)
				{
					if(stopInfo.goBack.equals(goBackBase))
						destinationTxt=midChar+" "+ri.destination;
					else
						destinationTxt=midChar+" "+ri.departure;
				}
				if(destinationTxt.equals(midChar+" "))
					destinationTxt="";
			}
		}
		return destinationTxt;
	}
	/**
	 * Takes endpoint names from the route's own stops. It counts stops per direction and reads the
	 * stop at index nDir0-1 as the last direction-0 stop and the final element as the last
	 * direction-1 stop. This relies on all direction-0 stops coming first: with directions
	 * 0,0,0,1,1, the destination comes from index 2 and the departure from index 4. Any exception
	 * returns an empty string.
	 */
	public static String getRouteDestinationFinalLondon(StopInfo stopInfo,boolean arrow)
	{
		String destinationTxt="";
		try{
			RouteInfo ri=ReadBusInfoDB.getRouteInfo(stopInfo.routeId);
			// get dynamic name
			ArrayList<StopInfo> stopInfoList=ReadStopInfo.getStopInfoByRouteId(ri.routeId);
			int nDir0=0,nDir1=0;
			for(int ii=0;ii<stopInfoList.size();ii++)
			{
				if(stopInfoList.get(ii).goBack.equals("0"))
					nDir0++;
				if(stopInfoList.get(ii).goBack.equals("1"))
					nDir1++;
			}
			String riDestination=ri.destination;
			String riDeparture=ri.departure;
			if(nDir0>0)
				riDestination=stopInfoList.get(nDir0-1).name();
			if(nDir1>0)
				riDeparture=stopInfoList.get(stopInfoList.size()-1).name();
			
			String midChar;
			if(arrow)
				midChar=Translation.translation("→");
			else
				midChar=Translation.translation("往");
			if(ri!=null)
			{
				destinationTxt=midChar+" ";
				if(stopInfo.goBack.equals(goBackBase))
					destinationTxt+=riDestination;
				else
					destinationTxt+=riDeparture;
			}
			if(destinationTxt.equals(midChar+" "))
				destinationTxt="";
		}catch(Exception e){}

		return destinationTxt;
	}
	/**
	 * The "mile" preference multiplies the distance by 0.00062137; 1609 becomes 0.99978, shown as
	 * "1.00" with the mile unit. Otherwise it shows whole metres, so 1234.6 becomes "1235". If
	 * DecimalFormat's output cannot be parsed back, the exception is caught and the unrounded
	 * value is formatted.
	 */
	public static String resolveDisplayUnit(String currentLanguage,double distance)
	{
		String recentLanguage=RecentDisplayUnit.readRecentLanguage();
		String displayUnit="";
		if(recentLanguage!=null && recentLanguage.equals("mile"))
		{
			double temp=distance*0.00062137; // to mile
			try {
				DecimalFormat df=new DecimalFormat("#.##");
				temp=Double.valueOf(df.format(temp));
			}catch(Exception e){}
			
			displayUnit=String.format("%.2f", temp)+translation(currentLanguage,"英哩","mi");
		}else
		{
			displayUnit=String.format("%.0f", distance)+translation(currentLanguage,"公尺","m");
		}
		return displayUnit;
	}
	/**
	 * Returns the English text only when the language equals "en", ignoring case; every other
	 * language gets the zh-TW text.
	 */
	public static String translation(String currentLanguage, String zhTw,String english)
	{
		String output=zhTw;
		if(currentLanguage.toLowerCase().equals("en"))
			output=english;
		return output;
	}
	/**
	 * Each pass fades in, holds, then fades out. The fade-out starts at fadeIn+timeBetween, which
	 * is 4000 ms, for a 5000 ms pass; with short1 it starts at 2000 ms, for a 2500 ms pass. The
	 * set's repeat count is 1.
	 */
	public static void animate(ImageView imageView, int images,boolean repeatForever,boolean short1)
	{
		int fadeInDuration = 1000; // Configure time values here
	    int timeBetween = 3000;
	    int fadeOutDuration = 1000;
	    
	    if(short1)
	    {
	    	timeBetween = 1500;
		    fadeInDuration = 500;
		    fadeOutDuration = 500;
	    }

	    try {
	        imageView.setVisibility(View.INVISIBLE);    //Visible or invisible by default - this will apply when the animation ends
	        imageView.setImageResource(images);

	        Animation fadeIn = new AlphaAnimation(0, 1);
	        fadeIn.setInterpolator(new DecelerateInterpolator());
	        fadeIn.setDuration(fadeInDuration);

	        Animation fadeOut = new AlphaAnimation(1, 0);
	        fadeOut.setInterpolator(new AccelerateInterpolator());
	        fadeOut.setStartOffset(fadeInDuration + timeBetween);
	        fadeOut.setDuration(fadeOutDuration);

	        AnimationSet animation = new AnimationSet(false);
	        animation.addAnimation(fadeIn);
	        animation.addAnimation(fadeOut);
	        animation.setRepeatCount(1);
	        imageView.setAnimation(animation);
	        
	        animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation arg0) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation arg0) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	/**
	 * Two entries count as the same only when routeId, stopLocationId and goBack all match; the
	 * scan is linear, and an empty list returns false.
	 */
	public static boolean checkExistStopInfo(ArrayList<StopInfo> siList,StopInfo siIn)
	{
		boolean existFlag=false;
		for(StopInfo si:siList)
		{
			if(si.routeId.equals(siIn.routeId) && si.stopLocationId.equals(siIn.stopLocationId) && si.goBack.equals(siIn.goBack))
			{
				existFlag=true;
				break;
			}
		}
		return existFlag;
	}
	/**
	 * Applies colours in this order: fixed white on red for "lon" ids, then the route's own
	 * colour, then colour data in the company name field, then the company route colour lookup. A
	 * white background (the check ignores case) switches the text to black. Returns true only when
	 * colours were set; parse errors and a missing route are swallowed and return false.
	 */
	public static boolean formatRouteColor(TextView tv,String stopId)
	{
		boolean ret=false;
		try{
			RouteInfo ri=ReadBusInfoDB.getRouteInfo(stopId);
			String bkColor="";
			String foreColor="";
			if(stopId.startsWith("lon"))
			{
				String textColor="#ffffff";
				bkColor="#ff0000";

				tv.setTextColor(Color.parseColor(textColor));
				tv.setBackgroundColor(Color.parseColor(bkColor));
				ret=true;
			}
			else if(ri.color!=null)
			{
				bkColor=ri.color;
				foreColor="#ffffff";
				
				if(bkColor.toLowerCase().equals("#ffffff"))
					foreColor="#000000";
				
				tv.setTextColor(Color.parseColor(foreColor));
				tv.setBackgroundColor(Color.parseColor(bkColor));
				ret=true;
			}
			else
			{
				String companyTemp=ri.getCompanyName();
				if(companyTemp==null || companyTemp.isEmpty())
					return false;
				
				// "Name#1E90FF" sets background "#1E90FF" with white text; a third part sets the
				// text colour. A name with no "#" uses the lookup below.
				String []companyNameInfo=companyTemp.split("#"); // name#color[#textcolor]
				if(companyNameInfo.length==2)
				{
					bkColor="#"+companyNameInfo[1];
					foreColor="#ffffff";
					
					if(bkColor.toLowerCase().equals("#ffffff"))
						foreColor="#000000";
					
					tv.setTextColor(Color.parseColor(foreColor));
					tv.setBackgroundColor(Color.parseColor(bkColor));
					ret=true;
				}else if(companyNameInfo.length==3)
				{
					bkColor="#"+companyNameInfo[1];
					foreColor="#"+companyNameInfo[2];
					
					tv.setTextColor(Color.parseColor(foreColor));
					tv.setBackgroundColor(Color.parseColor(bkColor));
					ret=true;
				}else if(companyNameInfo.length==1)
				{
					bkColor=ReadBusInfoDB.getCompanyRouteColor(stopId);
					foreColor=ReadBusInfoDB.getCompanyRouteTextColor(stopId);
					
					if(bkColor==null || foreColor==null || bkColor.isEmpty() || foreColor.isEmpty())
						return ret;
					

					tv.setTextColor(Color.parseColor("#"+foreColor));
					tv.setBackgroundColor(Color.parseColor("#"+bkColor));
					ret=true;
				}
			}
		}catch(Exception e){}
		return ret;
	}
	/**
	 * Reads the real or simulated location once, then stops GPS; without a fix the origin stays at
	 * 0,0. The "USELATLOG" name is not the map-app sentinel, so the in-app route screen is used
	 * whenever Config allows it.
	 */
	public static void showDirectionPlanFromCurrentLocation(Context context,String mLanguage,double desLat,double desLog,String destinationName)
	{
		try {

			double lagitude=0;
			double logitude=0;
			GPSTracker gps=new GPSTracker(context,null);
			
			if(MainActivity.mUseSimulatedMyLocation)
				gps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation, MainActivity.simulatedLat, MainActivity.simulatedLog);
			
			if(gps!= null && gps.canGetLocation())
			{
				lagitude=gps.getLatitude();
				logitude=gps.getLongitude();
			}
			gps.stopUsingGPS();
			
			showLocationRoute(context, mLanguage, "USELATLOG", lagitude, logitude, desLat, desLog, destinationName);
		}catch(Exception e){}
	}
	/**
	 * Always hands off to the external map app with "lat,lng" strings for both ends, skipping the
	 * Config checks in showLocationRoute.
	 */
	public static void showDirectionPlanFromCurrentLocationGoogleMap(Context context,String mLanguage,double desLat,double desLog,String destinationName)
	{
		try {

			double lagitude=0;
			double logitude=0;
			GPSTracker gps=new GPSTracker(context,null);
			
			if(MainActivity.mUseSimulatedMyLocation)
				gps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation, MainActivity.simulatedLat, MainActivity.simulatedLog);
			
			if(gps!= null && gps.canGetLocation())
			{
				lagitude=gps.getLatitude();
				logitude=gps.getLongitude();
			}
			gps.stopUsingGPS();
			LocationRouteActivity.showGoogleLocationRouteUseGoogleMapAppDepartDest(context, lagitude+","+logitude, desLat+","+desLog);
		}catch(Exception e){}
	}
	public static void showLocationRoute(Context context, String mLanguage,String stopName, Double lat,Double log, Double desLat,Double desLog)
	{
		showLocationRoute(context, mLanguage,stopName, lat,log, desLat,desLog,null);
	}
	/**
	 * The in-app route screen is used when stopName is not "USELATLOGGOOGLEMAP" and either
	 * enableAPIFlag is set or googleDirectionType is 1; otherwise the map app is used. With a
	 * destination, both ends are reverse-geocoded, and the addresses are used only if
	 * Config.bUseAddressInGoogleMap is set and both are non-empty; otherwise "lat,lng" pairs are
	 * used. Without a destination, the map app searches by stopName. All exceptions are swallowed.
	 */
	public static void showLocationRoute(Context context, String mLanguage,String stopName, Double lat,Double log, Double desLat,Double desLog,String mSpeechInput)
	{
		try{
			if(!stopName.equals("USELATLOGGOOGLEMAP") && (Config.enableAPIFlag || (!Config.enableAPIFlag && Config.googleDirectionType==1)))
			{
				Intent intent=new Intent(context, LocationRouteActivity.class);
				intent.putExtra("lagitude", lat);
				intent.putExtra("logitude", log);
				intent.putExtra("address", stopName);

				if(desLat!=null && desLog!=null)
				{
					intent.putExtra("placelagitude", desLat);
					intent.putExtra("placelogitude", desLog);
				}
				if(mSpeechInput!=null)
					intent.putExtra("speechinput", mSpeechInput);
				
				intent.putExtra("ALTERNATIVE", false);
				intent.putExtra("Language", mLanguage);
				context.startActivity(intent);
			}else
			{
				if(desLat!=null && desLog!=null)
				{
					String fromAddress=getAddress(context,mLanguage,lat,log);
					String toAddress=getAddress(context,mLanguage,desLat,desLog);
					if(Config.bUseAddressInGoogleMap && !fromAddress.isEmpty() && !toAddress.isEmpty())
						LocationRouteActivity.showGoogleLocationRouteUseGoogleMapAppDepartDest(context,fromAddress,toAddress);
					else
						LocationRouteActivity.showGoogleLocationRouteUseGoogleMapAppDepartDest(context, lat+","+log, desLat+","+desLog);
				}else
					LocationRouteActivity.showGoogleLocationRouteUseGoogleMapApp(context,stopName);
			}
		}catch(Exception e){}
	}
	/**
	 * Returns the first address line of at most one Geocoder result, or an empty string when there
	 * is no result or when any exception occurs.
	 */
	static public String getAddress(Context ctx, String mLanguage,double lat, double lng)
	{
	    String fullAdd="";
		try
		{
		    Geocoder geocoder = new Geocoder(ctx);
		    
		    List<Address> list = geocoder.getFromLocation(lat, lng, 1);
	        if(list!=null && list.size()>0)
	        {
	            fullAdd = list.get(0).getAddressLine(0);
	        }
		}catch(Exception e){}
		return fullAdd;
	}
    /**
     * True when the MIUI version property reads as non-empty; a missing property reads as empty or
     * null, so the result is false.
     */
    public static boolean isMiUi()
    {
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }
    /**
     * Runs the getprop shell command and returns the first line of its output, which is null at
     * end of stream. An IOException returns null. Closing twice is harmless, because a closed
     * BufferedReader ignores a second close.
     */
    public static String getSystemProperty(String propName)
    {
        String line;
        BufferedReader input = null;
        try
        {
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex)
        {
            return null;
        } finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return line;
    }
    /**
     * Opens NearbyActivity in map mode centred on the given point, with radius 1000 and the bike
     * entry from NearbyTypes as its query; exceptions are swallowed.
     */
    public static void showNearbyBikeInfo(Context displayContext, String currentLanguage,String queryVal,double lat,double log)
    {
    	try{
	    	String busKeyword=NearbyTypes.AllTypeName[NearbyTypes.bikeIndex];
			int radius=1000;
			
			Intent intent=new Intent(displayContext,NearbyActivity.class);
			intent.putExtra("lagitude", lat);
			intent.putExtra("logitude", log);
			intent.putExtra("Language", currentLanguage);
			intent.putExtra("Title", queryVal);
			intent.putExtra("ShowOnMap", "1");
			intent.putExtra("showInstruction",Translation.translation(currentLanguage,"移動或縮放地圖再點選一個腳踏車租借點", "Scale or move the map and click a bike station"));
			intent.putExtra("query", NearbyTypes.AllTypeName[NearbyTypes.bikeIndex]);
			intent.putExtra("RADIUS", radius);
			displayContext.startActivity(intent);
    	}catch(Exception e){}
    }
    /**
     * Multiplies dp by the display density and truncates; 10 dp at density 2.625 gives 26. If
     * reading the density fails, dp is returned unchanged.
     */
    public static int toPixel(Context mContext,int dp)
    {
    	int retPx=dp;
    	try
    	{
			float scale = mContext.getResources().getDisplayMetrics().density;
			retPx=(int)(dp*scale);
    	}catch(Exception e){}
    	return retPx;
    }
    /**
     * "08:30" gives 510. Anything without exactly two parts, or with non-numeric parts, gives 0,
     * so "08:30:15" would give 0; that is why diffHHMM trims to five characters first.
     */
    public static int hhmmToMinute(String hhmm)
    {
    	int retVal=0;
    	try {
			String temp[]=hhmm.split(":");
			if(temp.length==2)
			{
				retVal=Integer.parseInt(temp[0])*60+Integer.parseInt(temp[1]);
			}
		} catch (Exception e) {
		}
    	return retVal;
    }
    /**
     * Returns seconds from start to end, wrapping past midnight: "23:50" to "00:10" is 10-1430 =
     * -1420, plus 1440 = 20 minutes, or 1200 s. Equal times give 0.
     */
    public static int diffHHMM(String startHHMM,String endHHMM)
    {
    	int diffSecond=0;
    	try
    	{
    		if(startHHMM.length()>5)startHHMM=startHHMM.substring(0,5);
    		if(endHHMM.length()>5)endHHMM=endHHMM.substring(0,5);
    		int istart=hhmmToMinute(startHHMM);
    		int iend=hhmmToMinute(endHHMM);
    		int diff=iend-istart;
    		if(diff<0)
    			diff+=1440;
    		
    		diffSecond=diff*60;
    	}catch(Exception e)
    	{}
    	return diffSecond;
    }
    /**
     * Sorts in place by ascending estimate, with status codes after real times. Before sorting,
     * -98 becomes 99999 and other negatives get 999999 added, so -1 becomes 999998. After sorting,
     * the mapping is undone. Example at 10:00: [-1, 120, -98 with platform "10:05"] compares as
     * 999998, 120 and 300, sorts to 120, 300, 999998, and is restored to [120, -98, -1].
     */
    public static void sortEstimateTime(ArrayList<StopInfo> subStopInfoList)
    {
    	try{
			Date mDate=new Date();
	    	// Captured once, so every comparison measures from the same minute; it must be final
	    	// to be used inside the comparator.
	    	final String cTime=String.format("%02d", mDate.getHours())+":"+String.format("%02d",mDate.getMinutes());
	    	
	    	// add all non-sorted StopInfo to rear
			for(StopInfo s:subStopInfoList)
			{
				if(s.estimateTime==-98)
					s.estimateTime=99999;
				else if(s.estimateTime<0)
					s.estimateTime+=999999;
			}
			Collections.sort(subStopInfoList, new Comparator<StopInfo>()
			{
				@Override
				public int compare(StopInfo arg0, StopInfo arg1)
				{
					int et1=arg0.estimateTime;
					int et2=arg1.estimateTime;

					// if the estimateTime of stopinfo is 99999 and the platform!=null, let estimateTime=diff(curtime,platform)
					if(et1==99999 && arg0.platform!=null && !arg0.platform.isEmpty())
						et1=diffHHMM(cTime, arg0.platform);
					if(et2==99999 && arg1.platform!=null && !arg1.platform.isEmpty())
						et2=diffHHMM(cTime, arg1.platform);
					
					int ret=0;
					if(et1>et2)
						ret=1;
					else if(et1<et2)
						ret=-1;
					return ret;
				}
			});
			for(StopInfo s:subStopInfoList)
			{
				if(s.estimateTime==99999)
					s.estimateTime=-98;
				else if(s.estimateTime>900000)
					s.estimateTime-=999999;
			}
    	}catch(Exception e){}
	}
	/**
	 * Its parameters shadow the mActivity and mContext fields. It takes one real or simulated fix
	 * (0,0 if none) and opens the menu titled as the current location.
	 */
	public void showTrainTransferMenuFromCurrentLocation(final String language,final Activity mActivity,
			final Context mContext)
	{
		try {

			double lagitude=0;
			double logitude=0;
			GPSTracker gps=new GPSTracker(mContext,null);
			
			if(MainActivity.mUseSimulatedMyLocation)
				gps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation, MainActivity.simulatedLat, MainActivity.simulatedLog);
			
			if(gps!= null && gps.canGetLocation())
			{
				lagitude=gps.getLatitude();
				logitude=gps.getLongitude();
			}
			gps.stopUsingGPS();
			
			String title=Translation.translation(language,"目前位置", "Current Location");
			showTrainTransferMenu(language,mActivity, mContext, lagitude, logitude, title);
		}catch(Exception e){}
	}
	/**
	 * Returns immediately; the transfer dialog appears only after the background lookup completes.
	 */
	public void showTrainTransferMenu(final String language,final Activity mActivity,final Context mContext,final double lat,final double log,final String title)
	{
		new ProcessToNearestStationTask(language,mActivity,mContext,lat,log,title).execute();
	}
	/**
	 * Non-static inner class, so it can set the outer barProgressDialog and call the outer
	 * showTrainTransferListView. The progress spinner is shown before the lookup, which runs off
	 * the UI thread, and the dialog is built after it finishes.
	 */
	private class ProcessToNearestStationTask extends AsyncTask<Void, Void,JSONObject>
	{
		Activity mActivity;
		Context mContext;
		double mLat,mLon;
		String mTitle;
		String mLanguage;
		public ProcessToNearestStationTask(final String language,final Activity mActivityIn,final Context mContextIn,final double lat,final double log,final String title)
		{
			mLat=lat;
			mLon=log;
			mActivity=mActivityIn;
			mContext=mContextIn;
			mTitle=title;
			mLanguage=language;
		}
		@Override
		protected void onPreExecute()
		{
			// Indeterminate spinner with a transparent window background and a custom progress_bar
			// layout.
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}
		@Override
		protected JSONObject doInBackground(Void... params)
		{
			// A null train result is replaced with an empty object, so the MRT lookup always
			// receives the same non-null object, and a non-null result always reaches
			// onPostExecute.
			JSONObject jObj=GetTRAInfo.getNearestStation(mLat, mLon);
			if(jObj==null)
				jObj=new JSONObject();
			MrtNearestStationLookup.getMRTNearestStation(mLat, mLon, jObj,ShowDetailInfo.NearestMRTDistance);
			
			return jObj;
		}
		@Override
		protected void onPostExecute(JSONObject jObj)
		{
			if(barProgressDialog != null &&  barProgressDialog.isShowing())
				barProgressDialog.dismiss();
			if(jObj!=null)
			{
				try{
					// Wraps the origin title in a "depart from" phrase in the chosen language
					// before building the list.
					String title=Translation.translation(mLanguage,"從"+mTitle+"出發", "Depart from "+mTitle);
					showTrainTransferListView(mLanguage,mActivity,mContext,title,jObj,mLat,mLon);
				}catch(Exception e){}
			}
		}
	}
	/**
	 * Builds an AlertDialog around the schedule list layout, with an AdaptorTrainTransferType fed
	 * the station JSON and source coordinates, and a custom title tinted by Config.getTitleColor.
	 * The shown dialog is kept in dialogArrivalTimeList. Any exception means no dialog appears.
	 */
	public void showTrainTransferListView(String mLanguage,Activity mActivity,Context mContext,
			String mTitle,JSONObject jNearestTrainStationInfo,double srcLat,double srcLon)
	{
    	try {
    		
    		AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
    		AdaptorTrainTransferType adapter=new AdaptorTrainTransferType(mActivity,mContext,mLanguage,jNearestTrainStationInfo,srcLat,srcLon);
    		View dialogView=mActivity.getLayoutInflater().inflate(R.layout.activity_stopschedulearrivaltimelist, null);
    		builderSingle.setView(dialogView);
    		ListView lv = (ListView)dialogView.findViewById(R.id.lvStopScheduleArrivalTimeList);
    		lv.setAdapter(adapter);
			View customTitle = mActivity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
			LinearLayout linearLayout= (LinearLayout)customTitle.findViewById(R.id.layoutCustomDialogTitle);
			linearLayout.setBackgroundColor(Config.getTitleColor(mContext)) ;
			TextView tvTitle= (TextView)customTitle.findViewById(R.id.tvCustomTitle);
			tvTitle.setText(mTitle);
			builderSingle.setCustomTitle(customTitle);
			dialogArrivalTimeList = builderSingle.show();
    	} catch (Exception e) {}
	}
	
}
