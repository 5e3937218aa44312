package com.calretro.busquery.googleplace;

import java.util.ArrayList;

/**
 * One page of nearby places. nextToken is the page token of the next page (null on the last
 * page); lastToken and iType are set by the caller to the token and search mode of this page.
 * The list may be null when the caller builds an empty holder.
 */
public class NearbyQueryInfo
{
	public String nextToken;
	public ArrayList<NearbyInfo> nearbyInfoList;
	public String lastToken;
	public int iType;

	public NearbyQueryInfo(String nextToken, ArrayList<NearbyInfo> nearbyInfoList)
	{
		this.nextToken = nextToken;
		this.nearbyInfoList = nearbyInfoList;
	}

	public ArrayList<NearbyInfo> getNearbyInfoList()
	{
		return nearbyInfoList;
	}
}
