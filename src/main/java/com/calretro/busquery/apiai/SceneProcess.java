/*
 * Adds place aliases from a scene file to station synonym lists. A two-word line "alias station"
 * attaches the alias to that station key directly. A one-word line is scored against every station
 * by character overlap and attached to the best match only above 0.6. Added aliases go into
 * entityRef, so later lines cannot add them again.
 */
package com.calretro.busquery.apiai;

import com.calretro.busquery.util.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class SceneProcess {
	public static void addScene(HashMap<String,ArrayList<String>> stationMap, HashSet<String> entityRef, String dir){
		String[] lineArray = FileUtil.readLine(dir);
		for(int i=0; i<lineArray.length; i++){
			String line=lineArray[i].trim();
			// Splits on single spaces, so doubled spaces produce empty tokens and the line counts
			// as having more than two words.
			String[] strArr=line.split(" ");
			if(strArr.length == 2){
				if(!entityRef.contains(strArr[0])){
					// The station must match a key as stored, that is, already passed through
					// removeSpecialChar.
					ArrayList<String> al=stationMap.get(strArr[1]);
					if(al!=null){
						al.add(strArr[0]);
						entityRef.add(strArr[0]);
						System.out.println(strArr[0]+" -- ADD to -->"+strArr[1]);
					}else{
						System.err.println("Cant add :"+strArr[0]+ " --> "+strArr[1]);
					}
				}
			}else if(strArr.length>2){
				System.err.println("Invalid: "+line);
				continue;
			}else{
				if(!entityRef.contains(line)){
					HashMap<Character,Integer> charMap= stringCount(line);
					double max=-1;
					String maxKey="";
					Iterator iter = stationMap.keySet().iterator();
					while(iter.hasNext()){
						String key =(String) iter.next();
						ArrayList<String> al=stationMap.get(key);
						double d=similarity(al, charMap);
						// The strict comparison keeps the first station in map order on ties. A
						// station with an empty list scores -1 and is never picked.
						if(d>max){
							max=d;
							maxKey=key;
						}
					}
					// An empty line gives NaN against every name, so each station scores -1, no
					// key is chosen and the line is ignored.
					if(!maxKey.isEmpty()){
						if(max>0.6){
						if(!entityRef.contains(line)){
							ArrayList<String> al=stationMap.get(maxKey);
							if(al!=null){
								al.add(line);
								entityRef.add(line);
							}
							System.out.println(lineArray[i]+"-->"+maxKey);
						}
						}else{
							System.out.println(lineArray[i]+"-(POSSIBLE) ->  "+maxKey);
						}
					}
				}else{
					System.out.println("Exist scene: "+ line);
				}
			}
		}
	}
	
	/**
	 * Best score over all of a station's names, or -1 for an empty list.
	 */
	public static double similarity(ArrayList<String> strArr, HashMap<Character,Integer> charMap2){
		double d=-1;
		for( String str:strArr){
			HashMap<Character,Integer> charMap1=stringCount(str);
			double n = stringSimilarity(charMap2, charMap1);
			if(n>d){
				d=n;
			}
		}
		
		return d;
	}
	
	public static HashMap<Character,Integer> stringCount (String line){
		HashMap<Character,Integer> charMap= new HashMap<Character,Integer>();
		for(int j=0;j<line.length();j++){
			Character c=line.charAt(j);
			Integer tmp=charMap.get(c);
			if(tmp==null){
				tmp=0;
			}
			charMap.put(c, tmp+1);
		}
		return charMap;
	}
	/**
	 * Share of charMap1's characters, counted with multiplicity, that are also found in charMap2.
	 * Example: "abcd" against "abc" gives 3/4 = 0.75, and against "abxy" gives 2/4 = 0.5. Because
	 * it divides by the first map only, a short alias contained in a long name scores 1.
	 */
	public static double stringSimilarity(HashMap<Character,Integer> charMap1,HashMap<Character,Integer> charMap2){
		int sum=0;
		int total=0;
		Iterator iter = charMap1.keySet().iterator();
		while(iter.hasNext()){
			Character c=(Character)iter.next();
			Integer count1=charMap1.get(c);
			Integer count2=charMap2.get(c);
			if(count2!=null){
				count2=count2>count1?count1:count2;
				sum+=count2;
			}
			total+=count1;
		}
		return (double)sum/(double)total;
	}
}
