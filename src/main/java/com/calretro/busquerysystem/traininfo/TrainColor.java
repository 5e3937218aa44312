/*
 * Maps a train class name to a display colour by substring match, checking the listed names in
 * order so the first match wins; a name matching none of them gets black.
 */
package com.calretro.busquerysystem.traininfo;

import android.graphics.Color;

public class TrainColor {
	public static int getTrainColor(String className)
	{
		int color;
		
		if(className.contains("自強")||className.contains("莒光"))
			color = Color.parseColor("#ff4500");
		else if(className.contains("太魯閣"))
			color = Color.parseColor("#ff7a00");
		else if(className.contains("普悠"))
			color = Color.parseColor("#ff0000");
		else if(className.contains("區間")||className.contains("電"))
			color = Color.parseColor("#0000ff");
		else 
			color = Color.parseColor("#000000");
		
		return color;
	}
}
