package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

/**
 * Orders the goBack "0" stops of a route by their sequence number.
 */
public class InboundStopComparator implements Comparator<StopInfo> {
	GetWillingtonBusData owner;

	public InboundStopComparator(GetWillingtonBusData owner) {
		this.owner = owner;
	}

	@Override
	public int compare(StopInfo s1, StopInfo s2) {
		return Integer.compare(s1.sequenceNo, s2.sequenceNo);
	}
}
