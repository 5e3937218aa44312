/*
 * Turns one recognised utterance into a reply string and the data a caller displays. process takes
 * the intention id and parameters from an SLUResult plus the user's coordinates. It queries Util
 * for matching StopInfo lists or nearby stops and fills reply templates whose @@route, @@time and
 * @@station placeholders come from the found records. The outcome is left in the response,
 * stopInfoList, nearStop and intentionType fields, which the getters read afterwards. Each process
 * call resets stopInfoList and intentionType and sets response, while nearStop keeps its value
 * until the near-stop branch runs again.
 */
package com.calretro.busquery.diaoguemanager;

import com.calretro.busquery.apiai.ApiAiId;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public class DialogueManager 
{
	/**
	 * These values go into intentionType and tell the caller which view fits the reply;
	 * ITYPE_UNKNOWN remains when a branch sets no type, which includes some branches that still
	 * produce a valid reply.
	 */
	public static final int ITYPE_UNKNOWN        = -1;
	public static final int ITYPE_SHOWROUTESTOP  = 0;
	public static final int ITYPE_SHOWROUTELIST  = 1;
	public static final int ITYPE_SHOWNEARSTOP   = 2;
	public static final int ITYPE_SHOWARRIVALBUS = 3;
	public static final int ITYPE_SHOWDIRECTIONMAP = 4;
	
	public String noInformation = "找不到最近到站公車的相關資料";
	public String noArrivalBusInformation = "尚未發車";
	public String dont_understand = "我不太理解你說的話,可以再說一次嗎?\n你可以直接說出要去的站牌名稱或要搭的公車號碼";
	/**
	 * Coordinates from the last process call; they are passed on to the Util searches in the order
	 * lat, log.
	 */
	public double lat, log; 
	
	/**
	 * Filled only by the near-stop branch; its keys are the stop names that are joined into that
	 * reply.
	 */
	public HashMap nearStop;
	public ArrayList stopInfoList;
	public String response = "";
	public String query = "";
	public String fromStation = "", toStation="";
	public int intentionType = ITYPE_UNKNOWN;
	
	// 秒數轉成"秒"或"分鐘"
	public String convertTimeUnit(int estimateTime){
		String returnTime = "";
		if(estimateTime < 60) {
			//秒
			returnTime = estimateTime +"秒";

		} else {
			returnTime = estimateTime/60+"分鐘";
		}
		return returnTime;
		
	}
	
	//return null if a bus of stopInfoList has an arrival time
	public String noArrivalBus(ArrayList stopInfoList, String toStation){
		// The buses without an arrival time (estimate below 0) are taken off the list first; a message
		// comes back only when none is left, and null means buses were found.
		String fromStation = ((StopInfo) stopInfoList.get(0)).name();
		String routeName = ((StopInfo) stopInfoList.get(0)).routeName();
		// The name and route were read first because this filter may empty the list, and get(0)
		// above means the list must be non-empty on entry. Entries are removed from the caller's
		// own list, so process keeps a clone to restore when a message comes back.
		filterStopInfoNotArrival(stopInfoList);
		if(stopInfoList.size() ==0 ){
			// With a destination the message names both the stop and toStation; without one it
			// uses the nearby-stop wording around the stop name.
			if (toStation!=null){
				this.response = "從" + fromStation + "到" + toStation + "的" + routeName +noArrivalBusInformation;
			}else{
				this.response = "附近站牌到" + fromStation + "的" + routeName +noArrivalBusInformation;
			}
			return this.response;
		}
		else 
			return null;
	}
	
	/**
	 * Removes an entry whenever a later entry has the same routeId and goBack, so the last one of
	 * each route and direction survives. For example, [A/0, B/0, A/1, A/0] becomes [B/0, A/1,
	 * A/0]. The i-- after a removal revisits the index that the next entry has shifted into.
	 */
	public void filterDuplicateRoute(ArrayList<StopInfo> stopInfoList)
	{
		for (int i = 0; i < stopInfoList.size(); i++)
		{
			StopInfo curInfo = stopInfoList.get(i);
			
			boolean exist = false;
			for (int j = i+1; j < stopInfoList.size(); j++)
			{
				StopInfo cmpInfo = stopInfoList.get(j);
				if (curInfo.routeId.equals(cmpInfo.routeId) && curInfo.goBack.equals(cmpInfo.goBack))
				{
					exist = true;
					break;
				}
			}
			
			if (exist)
			{
				stopInfoList.remove(i);
				i--;
			}
		}
	}
	
	/**
	 * Removes in place every entry with a negative estimateTime; 0 and above stay. It uses the
	 * same i-- step as filterDuplicateRoute so no entry is skipped.
	 */
	public void filterStopInfoNotArrival(ArrayList<StopInfo> stopInfoList){
		
		for (int i = 0; i < stopInfoList.size(); i++)
		{
			StopInfo curInfo = stopInfoList.get(i);
			if(curInfo.estimateTime < 0) {
				stopInfoList.remove(i);
				i--;
			}
		}
	}
	
	public String getResponse() 
	{
		return this.response;
	}
	
	public ArrayList getStopInfoList()
	{
		return this.stopInfoList;
	}
	public HashMap getNearStopList()
	{
		return this.nearStop;
	}
	/**
	 * Orders StopInfo by the number Util extracts from each route name, smallest first. Equal
	 * numbers compare as 0, and Collections.sort is stable, so such entries keep their earlier
	 * relative order.
	 */
	private class RouteNameComparator implements Comparator<StopInfo>{

		public int compare(StopInfo stopinfo1,StopInfo stopinfo2){
			int num1 = Util.getNumberOfRouteNameString(stopinfo1.routeName());
			int num2 = Util.getNumberOfRouteNameString(stopinfo2.routeName());
			
			if(num1 > num2) return 1;
			else if(num1 == num2) return 0;
			else return -1;
		}
	}

	
	//依照路名來排序stop info arraylist
	public void sortStopInfoByRouteName(ArrayList<StopInfo> stopInfoList){
		Collections.sort(stopInfoList,new RouteNameComparator());
	}
	public void showAllStopInfo(){
		if(this.stopInfoList!=null)
			Util.printStopInfoList(stopInfoList, false);
	}
	
	public int  getIntentionType() 
	{
		return this.intentionType;
	}
	
	public String getArrivalStationResposeText(StopInfo stopInfo, String responseText){
		
		RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stopInfo.routeId);
		String responseRouteName = "";
		if(routeInfo!=null){
			String goDir = stopInfo.goBack.equals("0")? routeInfo.destination : routeInfo.departure;
			responseRouteName = "往"+goDir+"方向的";
		}

		responseText = responseText.replace("@@time", convertTimeUnit(stopInfo.estimateTime))
				.replace("@@route", stopInfo.routeName());

		String station = stopInfo.name();
		if(!station.endsWith("站"))
		{
			station = station + "站";
		}
		responseText = responseText.replace("@@station", station);
		String returnTxt = responseRouteName+responseText;

		return returnTxt;
	}
	
	public String getTwoWayResponseText(ArrayList<StopInfo> stopInfoList, String responseText)
	{
		
		// Requires a non-empty list, whose first entry is always reported. At most one
		// opposite-direction entry is appended after a comma: the first one found with the same
		// stop name.
		StopInfo curStopInfo = stopInfoList.get(0);
		StopInfo nextStopInfo = null;
		
		String returnTxt = getArrivalStationResposeText(curStopInfo,responseText);
		String txt1 = "";
		
		//第一班車找往程就找返程，第一班車找返程就找往程
		for(int i = 1 ; i < stopInfoList.size(); i++){
			if(stopInfoList.get(i).name().equals(curStopInfo.name()) 
					&& !(stopInfoList.get(i).goBack.equals(curStopInfo.goBack))) {
				nextStopInfo = stopInfoList.get(i);
				txt1 = getArrivalStationResposeText(nextStopInfo,responseText);
				txt1 = "," + txt1;
				break;
				
			}
		}
		
		// Also stores the joined text in the response field instead of only returning it.
		response =returnTxt + txt1;
		return response;
	}
	/**
	 * Each branch either sets response and marks valid, or leaves valid false. In that case the
	 * final check replaces the reply with dont_understand, so a known intent with a missing
	 * parameter ends in that reply too.
	 */
	public void process(SLUResult slu_result, double lat, double log)
	{
		this.stopInfoList  = null;
		this.intentionType = ITYPE_UNKNOWN;
		this.lat = lat;
		this.log = log;
		boolean valid = false;
		query = slu_result.getInputSpeech();
		
		String intention = slu_result.getIntentionId();
		// With no intention id, the speech is matched against every known stop name and the
		// longest contained one wins; for example, if the query holds both AB and ABC, ABC is
		// chosen. That name becomes the station parameter of a nearest-bus-to request.
		if(intention.equals("")){
			String longestStop = "";
			String query = slu_result.getInputSpeech();
			for(String tmpStop : (HashSet<String>) ReadStopInfo.getStopNameList()){
				if(query.contains(tmpStop)){
					//回傳最長符合的 stop name
					if(tmpStop.length() > longestStop.length())
						longestStop = tmpStop;
				}
			}
			if(!longestStop.isEmpty()){
				intention = ApiAiId.IntentNearestBusTo;
				slu_result.setParameter("station", longestStop);
			}
			
			
		}	
		
		
		if (intention.equals(ApiAiId.IntentNearestBus)) // get arrival bus
		{
			
			this.stopInfoList = Util.getNearestArrivalBus(lat, log, null);
			

			if (this.stopInfoList.size() == 0)
			{
				this.response = noInformation;
				intentionType = ITYPE_SHOWARRIVALBUS;
				valid = true;
				
			}
			//已經到站或是沒發車的處理
			else{
				// The clone keeps the unfiltered list because noArrivalBus strips entries. When it
				// reports that no bus has an arrival time, the full list is restored so the caller
				// can still show the stops.
				ArrayList<StopInfo> orgStopInfoList = (ArrayList<StopInfo>) this.stopInfoList.clone();
				String notArrivalMessage = this.noArrivalBus(this.stopInfoList,null);
				if(notArrivalMessage    !=null){
					response = notArrivalMessage;
					this.stopInfoList = orgStopInfoList;
					intentionType = ITYPE_SHOWARRIVALBUS;
					valid = true;
					
				}else{
					
					// getTwoWayResponseText already sets the field; the assignment stores the same
					// text.
					response = getTwoWayResponseText(this.stopInfoList, slu_result.getResponseText());
					valid = true;
					intentionType = ITYPE_SHOWARRIVALBUS;
					
				}
			}
		}
		
		else if (intention.equals(ApiAiId.IntentNearestBusTo)) // get arrival bus
		{
			String result = slu_result.getParameter("station");
			
			if (result == null)
			{
				valid = false;
			}
			else
			{
				fromStation = "";
				toStation = result;
				
				this.stopInfoList =  Util.getNearestArrivalBusToSomewhere(lat, log, result, null);
	
				// When no nearby bus reaches the station, every stop record with that name is
				// listed instead. The list is then sorted by route number and reduced to one entry
				// per route and direction for the route-list view.
				if (this.stopInfoList.size() == 0) // no route is found!
				{
					this.stopInfoList = Util.getStopInfoByStopName(toStation);
					
					if(this.stopInfoList.size()==0){
						this.response = noInformation;
						valid = true;
						intentionType = ITYPE_SHOWDIRECTIONMAP;
					}else{
						String tempText = "附近沒有公車到"+toStation+",以下的公車有經過"+toStation;
						StringBuilder rname = new StringBuilder();
						for (int i = 0; i < stopInfoList.size(); i++)
						{
							StopInfo stopInfo = (StopInfo) stopInfoList.get(i);

							if(i>0)
								rname.append(",");

							rname.append(stopInfo.routeName());
						}
						// tempText holds no @@route, so this replace returns it unchanged.
						this.response = tempText.replace("@@route", rname);
						valid = true;
						this.sortStopInfoByRouteName(stopInfoList);
						this.filterDuplicateRoute(stopInfoList);
						intentionType = ITYPE_SHOWROUTELIST;
					}
				
				}
				else{
					// This is the same clone-and-restore step as in the nearest-bus branch, here
					// with the station named in the message.
					ArrayList<StopInfo> orgStopInfoList = (ArrayList<StopInfo>) this.stopInfoList.clone();
					String notArrivalMessage = this.noArrivalBus(this.stopInfoList,result);
					if(notArrivalMessage  !=null){
						response = notArrivalMessage;
						this.stopInfoList = orgStopInfoList;
						intentionType = ITYPE_SHOWARRIVALBUS;
						valid = true;

					}else{
						
						// After filtering, the first remaining entry is the one reported; the list
						// order is the one Util returned.
						StopInfo stopInfo = (StopInfo) this.stopInfoList.get(0);
						response = slu_result.getResponseText();
						
						String bus  = stopInfo.routeName();
						int timeSec    = stopInfo.estimateTime;
						String time = convertTimeUnit(timeSec);
						String station = stopInfo.name();
						
						response = response.replace("@@route", bus);
						response = response.replace("@@time", time);
						if (!station.endsWith("站"))
						{
							station = station + "站";
						}
						response = response.replace("@@station", station);
						intentionType = ITYPE_SHOWARRIVALBUS;
						valid = true;
					}
				}
			
			}
		}
		
		
		else if (intention.equals(ApiAiId.IntentNearestBusRoute))
		{
			String routeid = slu_result.getParameter("routeid");
			if (routeid == null)
			{
				valid = false;
				
			}
			else
			{
				this.stopInfoList =  Util.getNearestArrivalBus(lat, log, routeid);
				// intentionType is not set on this path, so an empty result is returned with
				// ITYPE_UNKNOWN.
				if (this.stopInfoList.size() == 0) // no route is found!
				{
					response = noInformation;
					valid = true;
				}
				else
				{
					ArrayList<StopInfo> orgStopInfoList = (ArrayList<StopInfo>) this.stopInfoList.clone();
					String notArrivalMessage = this.noArrivalBus(this.stopInfoList, null) ;
					if(notArrivalMessage  !=null){
						response = notArrivalMessage;
						this.stopInfoList = orgStopInfoList;
						intentionType = ITYPE_SHOWARRIVALBUS;
						valid = true;

					}else{
						response = getTwoWayResponseText(this.stopInfoList, slu_result.getResponseText());
						valid = true;
						intentionType = ITYPE_SHOWARRIVALBUS;
						
					}

				}
			}
		}

		
		else if (intention.equals(ApiAiId.IntentNearestBusFromTo))
		{
			// The local fromStation and toStation shadow the fields; the fields are updated only
			// once both parameters are present.
			String toStation = slu_result.getParameter("tostation");
	
			if (toStation == null)
			{
				valid = false;
			}
			else
			{
				String fromStation = slu_result.getParameter("fromstation");
				
				if (fromStation == null)
				{
					valid = false;
				}
				else
				{
					this.fromStation = fromStation;
					this.toStation = toStation;
					this.stopInfoList = Util.getNearestArrivalBusFromToSomewhere(lat, log, fromStation, toStation,null);
					
					if (this.stopInfoList.size() == 0) // no route is found!
					{
						response = noInformation;
						valid = true;
						intentionType = ITYPE_SHOWDIRECTIONMAP;
					}
					//沒有到站公車的處理
					else{
						ArrayList<StopInfo> orgStopInfoList = (ArrayList<StopInfo>) this.stopInfoList.clone();
						String notArrivalMessage = this.noArrivalBus(this.stopInfoList,toStation);
						if(notArrivalMessage!=null){
							response = notArrivalMessage;
							this.stopInfoList = orgStopInfoList;
							intentionType = ITYPE_SHOWARRIVALBUS;
							valid = true;

						}else{
							StopInfo stopInfo = (StopInfo) this.stopInfoList.get(0);
							response = slu_result.getResponseText();
							
							String bus  = stopInfo.routeName();
							int timeSec    = stopInfo.estimateTime;
							String time = convertTimeUnit(timeSec);
							String station = stopInfo.name();
							
							response = response.replace("@@route", bus);
							response = response.replace("@@time", time);
							if (!station.endsWith("站"))
							{
								station = station + "站";
							}
							response = response.replace("@@station", station);
							valid = true;
							intentionType = ITYPE_SHOWARRIVALBUS;
						}
					}
				}
			}
		}
	
		
		else if (intention.equals(ApiAiId.IntentNearestBusRouteFromTo))
		{
		
			String toStation = slu_result.getParameter("tostation");
		
			if (toStation == null)
			{
				valid = false;
			}
			else
			{
				String fromStation = slu_result.getParameter("fromstation");
				
				if (fromStation == null)
				{
					valid = false;
				}
				else 
				{
					String routeid = slu_result.getParameter("routeid");
		
					if (routeid == null)
					{
						valid = false;
					}
					else
					{
						// The route id narrows the search, and the template here is filled only
						// for @@time and @@station.
						this.stopInfoList = Util.getNearestArrivalBusFromToSomewhere(lat, log, fromStation, toStation, routeid);
						
						if (this.stopInfoList.size() == 0) // no route is found!
						{
							response = noInformation;
							valid = true;
						}
						else{
														
							ArrayList<StopInfo> orgStopInfoList = (ArrayList<StopInfo>) this.stopInfoList.clone();
							String notArrivalMessage = this.noArrivalBus(this.stopInfoList, toStation);
							if(notArrivalMessage!=null){
								response = notArrivalMessage;
								this.stopInfoList = orgStopInfoList;
								intentionType = ITYPE_SHOWARRIVALBUS;
								valid = true;

							}else{
								StopInfo stopInfo = (StopInfo) this.stopInfoList.get(0);
								response = slu_result.getResponseText();

								int timeSec    = stopInfo.estimateTime;
								String time = convertTimeUnit(timeSec);
								String station = stopInfo.name();

								response = response.replace("@@time", time);
								if (!station.endsWith("站"))
								{
									station = station + "站";
								}
								response = response.replace("@@station", station);
								valid = true;
								intentionType = ITYPE_SHOWARRIVALBUS;
							}
						}
					}
				}
			}
		}
	
		
		else if (intention.equals(ApiAiId.IntentNearestBusRouteTo))
		{
			String toStation = slu_result.getParameter("station");
			
			if (toStation == null)
			{
				valid = false;
			}
			else
			{
				String routeid = slu_result.getParameter("routeid");
				if (routeid == null)
				{
					valid = false;
				}
				else
				{
					// The destination search is limited to the given route; as in the route
					// from-to branch, @@route is not replaced.
					this.stopInfoList = Util.getNearestArrivalBusToSomewhere(lat, log, toStation,routeid);
					if (this.stopInfoList.size() == 0) // no route is found!
					{
						response = noInformation;
						valid = true;
					}
					else
					{
						ArrayList<StopInfo> orgStopInfoList = (ArrayList<StopInfo>) this.stopInfoList.clone();

						String notArrivalMessage = this.noArrivalBus(this.stopInfoList,toStation);
						if(notArrivalMessage!=null){
							response = notArrivalMessage;
							this.stopInfoList = orgStopInfoList;
							intentionType = ITYPE_SHOWARRIVALBUS;
							valid = true;
						}else{
							
							
							StopInfo stopInfo = (StopInfo) this.stopInfoList.get(0);
							response = slu_result.getResponseText();
							
							int timeSec    = stopInfo.estimateTime;
							String time = convertTimeUnit(timeSec);
							String station = stopInfo.name();
							
							response = response.replace("@@time", time);
							if (!station.endsWith("站"))
							{
								station = station + "站";
							}
							response = response.replace("@@station", station);
							valid = true;
							intentionType = ITYPE_SHOWARRIVALBUS;
						}
					}
				}
			}
		}
	
		
		else if (intention.equals(ApiAiId.IntentBusFromTo))
		{
			String fromStation = slu_result.getParameter("fromstation");
		
			if (fromStation == null)
			{
				valid = false;
			}
			else
			{
				String toStation = slu_result.getParameter("tostation");
				if (toStation == null)
				{
					valid = false;
				}
				else
				{
					this.fromStation = fromStation;
					this.toStation = toStation;
		            
					// This station-to-station lookup uses no coordinates. The reply lists every
					// route name before duplicates are removed, so a route can appear more than
					// once in the text.
					this.stopInfoList = Util.getRouteInfoFromTo(fromStation, toStation);

					if (this.stopInfoList.size() != 0)
					{
						intentionType = ITYPE_SHOWROUTELIST;
					   	response = slu_result.getResponseText();
					    String rname = "";
					   				    
					    for (int i = 0; i < stopInfoList.size(); i++)
					    {
					    	StopInfo stopInfo = (StopInfo) stopInfoList.get(i);
							    
					    	if(i>0) rname += ",";
					    	
					    	rname += stopInfo.routeName();
					    
					    }
		             
					    response = response.replace("@@route", rname);
						valid = true;
						// Here duplicates are removed before sorting, the reverse order of the
						// other route-list branches, which changes which entry of a pair is kept.
						this.filterDuplicateRoute(stopInfoList);
						this.sortStopInfoByRouteName(stopInfoList);
					}

					else
					{
					    response = noInformation;
					    valid = true;
					    intentionType = ITYPE_SHOWDIRECTIONMAP;
					}
				
				}
			}
		}
		
		else if (intention.equals(ApiAiId.IntentBusTo))
		{
			String toStation = slu_result.getParameter("station");
			String responseText = slu_result.getResponseText();
			
			if (toStation == null)
			{
				valid = false;
			}
			else
			{
				this.fromStation = "";
				this.toStation = toStation;
				
				// This starts with the same nearby search as the nearest-bus-to branch, but it
				// answers with a route list whenever any record is found.
				this.stopInfoList = Util.getNearestArrivalBusToSomewhere(lat, log, toStation, null);
				boolean hasRoute = true;
				
				if (this.stopInfoList.size() == 0) // no route is found!
				{
					this.stopInfoList = Util.getStopInfoByStopName(toStation);
					if (this.stopInfoList.size() == 0)
					{
						response = noInformation;
						valid = true;
						intentionType = ITYPE_SHOWDIRECTIONMAP;
						hasRoute = false;
					}
					else
					{
						// The fixed sentence takes the template's place. It has no @@route, so the
						// replace below leaves it as written and also overwrites the noInformation
						// set next.
						responseText = "附近沒有公車到"+toStation+",以下的公車有經過"+toStation;
						response = noInformation;
					}
				}
				
				if (hasRoute)
				{
					StringBuilder rname = new StringBuilder();
					for (int i = 0; i < stopInfoList.size(); i++)
					{
						StopInfo stopInfo = (StopInfo) stopInfoList.get(i);
						
						if(i>0) rname.append(",");
						
						rname.append(stopInfo.routeName());
					}
					
					response = responseText.replace("@@route", rname);
					valid = true;
					this.sortStopInfoByRouteName(stopInfoList);
					this.filterDuplicateRoute(stopInfoList);
					intentionType = ITYPE_SHOWROUTELIST;
				}
			}
		}
		
		else if (intention.equals(ApiAiId.IntentBusStop))
		{
				
			String routeid = slu_result.getParameter("routeid");
	
			if (routeid == null)
			{
				valid = false;
			}
			else
			{
				// The whole route's stops are returned, and the reply template is used as is with
				// no placeholder filled.
				this.stopInfoList = Util.getRouteStop(routeid);
		    
				if (this.stopInfoList.size() == 0) // no route is found!
				{
					response = noInformation;
					valid = true;
				}
				else
				{
					response = slu_result.getResponseText();
					valid = true;
					intentionType = ITYPE_SHOWROUTESTOP;
				}
				
			}
		}
	
		else if (intention.equals(ApiAiId.IntentNearStop))
		{
	
			// The keys of the returned map are joined with commas before the size check, which
			// gives an empty string for an empty map. Their order follows HashMap iteration, so it
			// is not fixed.
			this.nearStop = Util.getNearestStop(lat, log);
			 
			//轉成字串用於取代response字串中的@@station
			StringBuilder sb = new StringBuilder();
			for(Object stop:nearStop.keySet()){
				if(!sb.toString().isEmpty())
					sb.append(",");
				sb.append((String) stop);
			}
			if (this.nearStop.size() == 0) // no route is found!
			{
				response = noInformation;
			}
			else
			{
				response = slu_result.getResponseText();
				response = response.replace("@@station", sb);
			}
			valid = true;
			intentionType = ITYPE_SHOWNEARSTOP;
		}
	
		if (valid == false)
		{
			response = dont_understand;
		}
	}

}
