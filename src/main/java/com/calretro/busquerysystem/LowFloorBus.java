/*
 * Holds a static set of low-floor bus plate numbers, read line by line from a stream, and answers
 * exact-match lookups.
 */
package com.calretro.busquerysystem;

import com.calretro.busquery.util.FileUtil;

import java.io.InputStream;
import java.util.HashSet;

public class LowFloorBus {
	/**
	 * Static, so the set is shared across the process and grows with each readLowFloorBus call.
	 */
	private static HashSet<String> lowFloorBus = new HashSet<String>();
	
	public static void readLowFloorBus(InputStream inputStream){
		
		String[] lines = FileUtil.readLine(inputStream);
		
		if(lines!=null) {
			for (String line : lines) {
				lowFloorBus.add(line);
			}
		} 
	}
	
	/**
	 * Exact match only; returns false until a stream has been read.
	 */
	public static boolean isLowFloorBus(String plateNum){
		return lowFloorBus.contains(plateNum);
	}
}
