/*
 * Holds the detailed data of one place (id, name, rating, address, phone, photo references, review
 * and opening-hour strings, coordinates, links) and builds photo request URLs for the Places photo
 * endpoint from a given photo reference.
 */
package com.calretro.busquery.googleplace;

import java.util.ArrayList;

public class NearbyDetailInfo
{
	public String placeId;
	public String name;
	public double rating;
	public String address;
	public String tel;
	public ArrayList<String> photoReference;
	public ArrayList<String> reviews;
	public ArrayList<String> openHours;
	
	public double lat;
	public double log;
	public String url;
	public String webSite;
	
	/**
	 * The lists are stored as given, so later changes the caller makes to them show through these
	 * fields; note lat and log come first here, unlike the field order.
	 */
	public NearbyDetailInfo(double lat,double log,String placeId,String name,double rating,String address,String tel,ArrayList photoReference,ArrayList reviews,ArrayList openHours,String webSite,String url)
	{
		this.placeId = placeId;
		this.name = name;
		this.rating = rating;
		this.address = address;
		this.tel = tel;
		this.photoReference = photoReference;
		this.reviews = reviews;
		this.openHours = openHours;
		this.lat = lat;
		this.log = log;
		this.webSite = webSite;
		this.url = url;
	}
	
	public String getPhotoUrl(int width,int height,String photoReference)
	{
		return buildPhotoUrl(width,height,photoReference);
	}
	
	private String buildPhotoUrl(int width,int height,String photoReference)
	{
		String photoUrl;
		if(!NearbyAPI.apiEnableFlag)
		{//API is not enabled
			photoUrl = "";
		}else
		{//API is enabled
			// Math.random() is in [0,1) and the cast truncates, so with 4 keys the index is 0 to 3
			// and spreads requests across the key list.
			int index = (int)(Math.random()*NearbyAPI.getKeyList().length);
			String key = NearbyAPI.dec(NearbyAPI.getKeyList()[index]);
			photoUrl = "https://maps.googleapis.com/maps/api/place/photo"+
					"?maxwidth="+width+
					"&maxheight="+height+
					"&photoreference="+photoReference+
					"&key="+key;
		}
		return photoUrl;
	}
}
