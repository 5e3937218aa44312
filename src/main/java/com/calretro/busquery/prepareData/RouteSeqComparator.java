package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Orders route ids so that shorter numbers come first ("tch35" before "tch160"), then by text.
 */
public class RouteSeqComparator implements Comparator<String> {
	@Override
	public int compare(String r1, String r2) {
		if (r1.length() != r2.length()) {
			return r1.length() - r2.length();
		}
		return r1.compareTo(r2);
	}
}
