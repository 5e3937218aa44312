/*
 * Parses a JSON estimate of when the next bus will leave and turns it into display text for stops
 * that have no live arrival estimate yet. The constructor reads the min and max departure minutes,
 * several optional fields, and a map from stop id to travel minutes. setEstimatedDepartTime walks
 * a route's stop list and decides whether the estimate applies: there must be enough leading stops
 * with no bus, and it checks the most recently departed bus through findLastDepartPlateNum. For
 * each eligible stop it writes the text from formatDisplay into platform and marks the stop with
 * estimateTime -98.
 */
package com.calretro.busquerysystem.adaptor;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystem.Translation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class EstimatedDepart 
{
	/**
	 * -1 means the value was not supplied. hasEstimatedDepart becomes true only when both min and
	 * max were read.
	 */
	public int minDepart=-1;
	public int maxDepart=-1;
	public int minWait=-1;
	
	HashMap<String,Integer> stopArrivalTime=null;
	
	/**
	 * Defaults to 10000, which counts as long ago. Values below 3 count as "just departed" in
	 * formatDisplay.
	 */
	public int departSoFar=10000;
	public boolean hasEstimatedDepart=false;
	public String plateNum, lastDepart;
	
	public EstimatedDepart(String jStr)
	{
		if(jStr!=null)
		{
			try
			{
				JSONObject jObj = new JSONObject(jStr);
				
				// "min" and "max" are required. If either is missing, the outer catch ends parsing
				// before stopArrivalTime is created, so every later lookup returns null.
				minDepart=jObj.getInt("min");
				maxDepart=jObj.getInt("max");
				
				if( minDepart!=-1 && maxDepart!=-1)	hasEstimatedDepart=true;
				
				// Each optional key is read in its own try, so a missing key keeps its default and
				// parsing goes on.
				try	{ minWait=jObj.getInt("minwait");}catch(Exception ex) {};
				try	{ plateNum=jObj.getString("p");}catch(Exception ex) {};
				try	{ lastDepart=jObj.getString("last");}catch(Exception ex) {};
				try	{ departSoFar=jObj.getInt("departsofar");}catch(Exception ex) {};
				
				JSONArray jArr=null;
				try { jArr=jObj.getJSONArray("s"); }catch(Exception ex) {};
				
				// The map is created even when "s" is absent, so formatDisplay can still produce
				// text for the first stop through minWait.
				stopArrivalTime=new HashMap<String,Integer>();
				
				if(jArr!=null)
				{
					for(int i=0;i<jArr.length();i++)
					{
						// A malformed entry jumps to the outer catch, and the entries already read
						// stay in the map.
						JSONObject jObj2=jArr.getJSONObject(i);
						String stopId=jObj2.getString("s");
						int travelTime=jObj2.getInt("t");
						stopArrivalTime.put(stopId, travelTime);
					}
				}			
			}catch(Exception ex){ }
		}
	}

	public Integer getArrivalTime(String stopId)
	{
		if(stopArrivalTime==null) return null;
		return stopArrivalTime.get(stopId);
	}
	
	/**
	 * Returns null when no estimate was parsed, or when the stop has no travel time and is not the
	 * first stop (seq 1). The first stop falls back to minWait.
	 */
	public String formatDisplay(String language, int seq, String stopId, boolean bUseTravelTime)
	{
		String s=null;
		
		try
		{												
			if(stopArrivalTime==null || minDepart==-1 || maxDepart==-1) return s;
			
			Integer travelTime=stopArrivalTime.get(stopId);
	
			if(travelTime==null)
			{
				if(seq!=1) return s;
				travelTime=minWait;
			}

			// With min 5, max 9 and a travel time of 3, diff is 4 and maxWait is 7, so the general
			// case shows "3-7" minutes.
			int diff=maxDepart-minDepart;
			
			int maxWait=travelTime+diff;
			
			StringBuilder sb=new StringBuilder();
	
			sb.append(Translation.translation(language,"未發車", "NoDepar"));

			StringBuilder additionalMsg=new StringBuilder();
			// The extra minutes this stop waits beyond the first stop's minWait.
			int waitForMore=travelTime-minWait;
			
			boolean bJustDepart=false;
			
			// A bus that left less than 3 minutes ago switches the wording to travel time, even if
			// the caller passed false.
			if(departSoFar<3)
			{
				bJustDepart=true;
				bUseTravelTime=true;
			}
			
			if(bJustDepart && seq==1)
			{
				additionalMsg.append(Translation.translation(language,"電腦偵測到前班已發車", "Just Leaving"));				
				additionalMsg.append("("+plateNum+")");
			}
			else if(bUseTravelTime && seq!=1)
			{
				additionalMsg.append(Translation.translation(language,"電腦預測發車後再等", "Wait "));
				additionalMsg.append(waitForMore);
				additionalMsg.append(Translation.translation(language,"分", "min"));
			}
			else if(travelTime<=0 || maxWait<=0 || travelTime==maxWait)
			{	
				if(maxWait<=0)
				{
					additionalMsg.append(Translation.translation(language,"電腦預測即將發車", "About Departing"));
				}
				else
				{
					additionalMsg.append(Translation.translation(language,"電腦預測等待時間小於", "Waiting less than "));
					additionalMsg.append(maxWait);
					additionalMsg.append(Translation.translation(language,"分", "min"));
				}
			}
			else
			{	
				additionalMsg.append(Translation.translation(language,"電腦預測等待時間", "Waiting "));
				additionalMsg.append(travelTime+"-"+maxWait);
				additionalMsg.append(Translation.translation(language,"分", "min"));
			}
	
			// "@@" separates the base label from an HTML-colored detail part.
			sb.append("@@<font color=#55aabb>"+additionalMsg.toString()+"</font>");
			
			s=sb.toString();
		}
		catch(Exception ex){}
		
		return s;
	}
	
	/**
	 * Among stops that have buses near them, finds the one with the lowest sequence number in
	 * siList and returns the first plate in its set, in HashSet iteration order. Stops missing
	 * from siList are skipped. A null set at a new minimum returns null at once.
	 */
	public String findLastDepartPlateNum(ArrayList<StopInfo> siList, HashMap<String,HashSet<String>> busNearStopInfo)
	{
		if(busNearStopInfo==null) return null;
		
		String pl=null;
		int minSeq=10000;
		
		for(String stopId: busNearStopInfo.keySet())
		{
			int seq=-1;
			
			for(StopInfo si: siList)
				if(si.stopId.equals(stopId))
				{
					seq=si.sequenceNo;
					break;
				}
			
			if(seq!=-1 && seq<minSeq)
			{
				minSeq=seq;
				HashSet<String> plateList=busNearStopInfo.get(stopId);
				if(plateList==null) return null;
				for(String p: plateList)
				{
					pl=p;
					break;
				}
			}
		}
		
		return pl;
	}
	
	public void setEstimatedDepartTime(String language, String goBack, ArrayList<StopInfo> siList, HashMap<String,HashSet<String>> busNearStopInfo)
	{
		try	
		{				
			// Counts the leading stops with estimateTime -1, stopping at the first non-negative
			// estimate. Other negative values are passed over without being counted.
			int nNoDepart=0;
			
			for(StopInfo si: siList)
				if(si.estimateTime==-1)
					nNoDepart++;
				else if(si.estimateTime>=0)
					break;
				
			// Fewer than 4 such stops leaves the stop list unchanged.
			if(nNoDepart < 4) return; 
			if(busNearStopInfo!=null && busNearStopInfo.size()>0)	
			{				
				String lastPlateNum=findLastDepartPlateNum(siList,busNearStopInfo);
				if(lastPlateNum==null || plateNum==null) return;
				// If the bus nearest the start is not the one this estimate refers to, the
				// estimate is kept only while departSoFar is at most maxDepart.
				if(!lastPlateNum.equals(plateNum))
				{
					if(departSoFar > maxDepart) return;
				}
			}
			
				boolean bUseTravelTime=false;
				
				for(StopInfo si: siList)
				{
						if(si.sequenceNo==1 && stopArrivalTime!=null && maxDepart!=-1 && minDepart!=-1)
						{														
							int diff=maxDepart-minDepart;
							
							// Stop ids are matched by dropping the first three characters and
							// cutting at the first underscore, so "abc123_1" becomes "123".
							Integer firstStopWait=stopArrivalTime.get(si.stopId.substring(3).split("_")[0]);
														
							// Once set at the first stop, the flag stays true for every later stop
							// in the loop.
							if(firstStopWait!=null && firstStopWait+diff<=0)
								bUseTravelTime=true;
						}
						
						// Only stops marked -1 or -99 get an estimate. The loop ends at the first
						// stop with a real estimate, so stops after a running bus are left alone.
						if(si.estimateTime==-1 || si.estimateTime==-99)
						{
							String display=formatDisplay(language,si.sequenceNo,si.stopId.substring(3).split("_")[0],bUseTravelTime);
												
							if(display==null) continue;

							si.estimateTime=-98;
							si.platform=display;
						}
						else if(si.estimateTime>=0)
							break;
				}
		}catch(Exception ex) { ex.printStackTrace(); }
	}
}
