package com.calretro.busquery.dbinfo;

import java.util.Comparator;

/**
 * Orders the bus company names; a company's index in that order picks its route colour pair.
 */
public class CompanyNameComparator implements Comparator<String> {
	@Override
	public int compare(String s1, String s2) {
		return s1.compareTo(s2);
	}
}
