/*
 * Pulls a travel intent (time, start station, end station, train type) out of one or more
 * candidate sentences. Each candidate first has synonyms rewritten, then station names and train
 * class names are swapped for numbered placeholders such as "<LOCATION>#1#", and a time expression
 * is tagged. keyValue records what each placeholder stood for. The tagged sentence is tried
 * against regexes with named groups, and group values that are placeholders are turned back into
 * the original text. parseSentence keeps the candidate whose match fills the most groups and packs
 * its fields into a TrainInfo.
 */
package com.calretro.busquery.train;

import com.calretro.busquery.time.ExtractTimeTag;
import com.calretro.busquery.time.TimeExtractResult;
import com.calretro.busquery.time.TimeUnit;
import com.google.code.regexp.GroupInfo;
import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IntentionParser 
{
	private static final String TIME_TAG = "<TIME>";
	private static final String LOCATION_TAG = "<LOCATION>";
	private static final String TYPE_TAG = "<TYPE>";
	/**
	 * Maps placeholder to original text, e.g. "<LOCATION>#1#" to "台北", plus "<TIME>" to the
	 * normalized time. extractFields rebuilds it and substituteMatches fills it, so it holds only
	 * the latest sentence's values.
	 */
	public HashMap keyValue;	
	
	private String substituteMatches(String message, String tag, ArrayList source)
	{
		// Entries are joined unescaped into "(a|b|c)", so each entry is read as regex syntax.
		StringBuilder pattern = new StringBuilder();
		pattern.append("(");		
		for(int j=0;j<source.size();j++)
		{
			if(j >0) pattern.append("|");
			pattern.append((String)source.get(j));
		}
		pattern.append(")");
		
		String reply = message;
		try
		{
			Pattern r = Pattern.compile(pattern.toString()); 
			Matcher m = r.matcher(reply);
			// Placeholder numbers restart at 1 for each tag and each call.
			int i=1;
			try
			{
				while(m.find())
				{
					String key = m.group();
					String tmpRes = tag + "#" + i + "#";
					keyValue.put(tmpRes, key);
					// The matcher scans the unchanged input while reply is rewritten. replaceFirst
					// therefore hits the earliest name still left, e.g. "台北到福隆" becomes
					// "<LOCATION>#1#到福隆" and then "<LOCATION>#1#到<LOCATION>#2#".
					reply = reply.replaceFirst(pattern.toString(), tmpRes);
					i++;
				}
			}
			catch(Exception ex)
			{

			}
		}
		catch(Exception ex)
		{
			
		}
		// If compiling fails, the message comes back unchanged. If a later step fails, the
		// substitutions made so far are kept.
		return reply;		
	}
	
	private static final String TIME_KEY = "TIME"; 
	private static final String START_KEY = "START"; 	
	private static final String END_KEY = "END";
	private static final String TYPE_KEY = "TYPE";
	
	private HashMap extractFields(SynonymProcess synonymProcess, String message, 
			ArrayList patternString)
	{
		keyValue = new HashMap();
		// Synonyms are rewritten first so that variant spellings become names found in the station
		// and class lists; those lists are read from GetTRAInfo, which must be loaded beforehand.
		String reply = synonymProcess.replaceSynonym(message);		
		reply = substituteMatches(reply, LOCATION_TAG, GetTRAInfo.allStation);
		reply = substituteMatches(reply, TYPE_TAG, GetTRAInfo.trainClassName);
		try 
		{
			ExtractTimeTag extractTime = new ExtractTimeTag();
			// Only the first time unit's Time_Norm is stored. The tagged sentence replaces reply
			// only when at least one unit exists, and any exception here leaves reply untagged.
			TimeExtractResult timeResult = extractTime.parseSentence(reply, TIME_TAG);
			if (timeResult != null) 
			{
				TimeUnit[] timeArray = timeResult.getTimeUnits();
				if (timeArray.length > 0) 
				{
					reply = timeResult.taggedSentence; // updated
					keyValue.put(TIME_TAG, timeArray[0].Time_Norm);
				}
			}
		} 
		catch (Exception e) 
		{

		}
		HashMap sentGroupMap = null;		
		for(String regexp : (ArrayList<String>) patternString)
		{
			HashMap groupMap = matchGroups(regexp, reply);
			// matchGroups never returns null, so the first pattern's map is always taken, even
			// when empty. A later pattern replaces it only with strictly more groups.
			if(groupMap != null && (sentGroupMap==null || groupMap.size() > sentGroupMap.size()))
			{
				Set groupKeySet = groupMap.keySet();
				for (Iterator it = groupKeySet.iterator(); it.hasNext();) 
				{
					String key = (String) it.next();	
					String value = (String) groupMap.get(key);				
					// A group value that is a stored placeholder, or the literal "<TIME>", is
					// swapped for its recorded text, e.g. START "<LOCATION>#1#" becomes "台北".
					String keyString = (String)keyValue.get(value);
					if(keyString!=null)
					{
						groupMap.put(key, keyString);
					}								
				}
				sentGroupMap = groupMap;
			}
		}	
		return sentGroupMap;
	}
	
	private HashMap groupNames(Pattern pattern) 
	{
		Map<String, List<GroupInfo>> map = pattern.groupInfo();
		HashMap groupNameList = new HashMap();
		List<GroupInfo> currList;
		for (String name : map.keySet()) { 	// for each group name keep the indices for groups with the name "name"
			currList = map.get(name); 			// the "currList" items represent the indices of "name" group
			for (GroupInfo gi : currList) {
				// Keys are shifted by one to line up with the 1-based numbers that matchGroups
				// passes to matcher.group.
				groupNameList.put(gi.groupIndex()+1, name);
			}
		}
		return groupNameList;
	}
	
	private HashMap matchGroups(String regexp, String message)
	{
		Pattern pattern = Pattern.compile(regexp);
		Matcher matcher = pattern.matcher(message);
		HashMap groupMap = new HashMap();
		try {
			HashMap groupIndexes = groupNames(pattern);
			// Every match in the message is visited. A later match overwrites an earlier value
			// under the same name, and optional groups that did not take part are skipped, so the
			// map's size counts only filled fields.
			while( matcher.find())
			{							
				for (int i = 0; i < matcher.groupCount(); i++) 
				{	
					String keyName = (String)groupIndexes.get(i+1);
					String value = matcher.group(i+1);
					if(value != null)
					{
						groupMap.put(keyName, value);
					}				
				}	
			}
		} catch (SecurityException e) {

			e.printStackTrace();
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		}
		return groupMap;
	}

	public static void main( String[] args )
    {
		// Station and class lists plus the synonym file must be loaded before parsing, since
		// extractFields reads them.
		GetTRAInfo.getBasicTrainInfo("En");
		final SynonymProcess synonymProcess = new SynonymProcess();
		synonymProcess.readFile("tmp/synonymtra.txt");	

		final IntentionParser mobilebus = new IntentionParser();
		ArrayList<String> transitionsList = new ArrayList<String>(
				Arrays.asList(
						"台北到福隆",
						"臺北到福隆",						
						"台北到福容") );	
		System.out.println(transitionsList);
		TrainInfo trainInfo;
		trainInfo = mobilebus.parseSentence(synonymProcess, transitionsList);
		if ((trainInfo != null) ) 
		{				
			System.out.println(trainInfo.toString());
		}
		
		ArrayList<String> transitionsList1 = new ArrayList<String>(
				Arrays.asList(
						"我要搭明天台北到台南的復興號")); 
		System.out.println(transitionsList1);
		TrainInfo trainInfo1;
		trainInfo1 = mobilebus.parseSentence(synonymProcess, transitionsList1);
		if ((trainInfo1 != null) ) 
		{				
			System.out.println(trainInfo1.toString());
		}
	
		ArrayList<String> transitionsList2 = new ArrayList<String>(
				Arrays.asList(
						"下禮拜二基隆到累芳的時刻表",
						"下禮拜二基隆到瑞芳的時刻表"									
					)); 
		System.out.println(transitionsList2);
		TrainInfo trainInfo2;
		trainInfo2 = mobilebus.parseSentence(synonymProcess, transitionsList2);
		if ((trainInfo2 != null) ) 
		{				
			System.out.println(trainInfo2.toString());
		}
		
		ArrayList<String> transitionsList3 = new ArrayList<String>(
				Arrays.asList(
						"雞龍",
						"基隆"));
		
		System.out.println(transitionsList3);
		TrainInfo trainInfo3;
		trainInfo3 = mobilebus.parseSentence(synonymProcess, transitionsList3);
		if ((trainInfo3 != null) ) 
		{				
			System.out.println(trainInfo3.toString());
		}	
		
		ArrayList<String> transitionsList4 = new ArrayList<String>(
				Arrays.asList(
						"明天到台北")); 
		System.out.println(transitionsList4);
		TrainInfo trainInfo4;
		trainInfo4 = mobilebus.parseSentence(synonymProcess, transitionsList4);
		if ((trainInfo4 != null) ) 
		{				
			System.out.println(trainInfo4.toString());
		}	
    }
	
	public TrainInfo parseSentence(final SynonymProcess synonymProcess, ArrayList ak) 
	{		
		// The first pattern reads "[time][從][start]到[end][的][type]", and the second accepts a lone
		// start station. \d matches one digit, so only placeholders #1# to #9# can match.
		ArrayList<String> patternList = new ArrayList<String>(
				Arrays.asList(
						// TIME + START + END + TYPE
						"((?<TIME><TIME>)?從?(?<START><LOCATION>#\\d#)?到(?<END><LOCATION>#\\d#)的?(?<TYPE><TYPE>#\\d#)?)",
						"(?<START><LOCATION>#\\d#)"));
		HashMap matchedGroup = null;			
		String matchedAk = "";
		for (Iterator<String> key = ak.iterator(); key.hasNext();)
		{
			String currentAk = key.next();		
			HashMap currentGroup = extractFields(synonymProcess, currentAk, patternList);
			// Ties keep the earlier candidate. matchedGroup stays null only when ak is empty,
			// because extractFields returns a map for this non-empty pattern list.
			if((currentGroup != null) && 
			   ((matchedGroup==null) || currentGroup.size() > matchedGroup.size()))
			{				
				// Keep the candidate with the most matched fields
				matchedGroup = currentGroup;
				matchedAk = currentAk;
			}
		}
		
		TrainInfo trainInfo = null;
		if (matchedGroup != null) 
		{	
			String timeString = (String)matchedGroup.get(TIME_KEY);				
			// "xx" parts of the normalized time become "00", and each absent field becomes "".
			String time =  (timeString != null) ? timeString.replace("xx","00") : "";
			String tmpStart = (String)matchedGroup.get(START_KEY);
			String start =  (tmpStart != null) ? tmpStart :	"";						
			String tmpEnd = (String)matchedGroup.get(END_KEY);
			String end =  (tmpEnd != null) ? tmpEnd : "";		
			String tmpType = (String)matchedGroup.get(TYPE_KEY);
			String type =  (tmpType != null) ? tmpType : "";			
			
			// matchedAk is the candidate as given, before any synonym or placeholder rewriting.
			trainInfo = new TrainInfo(time, start, end, type, matchedAk);
		}
		return trainInfo;
	}	
}
