package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Orders zero-padded "HH:MM" times chronologically, which is their text order.
 */
public class TimeStringComparator implements Comparator<String> {
	GetWillingtonBusData owner;

	public TimeStringComparator(GetWillingtonBusData owner) {
		this.owner = owner;
	}

	@Override
	public int compare(String t1, String t2) {
		return t1.compareTo(t2);
	}
}
