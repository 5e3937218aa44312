/*
 * Serializable summary of one nearby place (coordinates, name, a single photo reference, id,
 * rating, address) that builds a photo URL from its own photo reference, giving an empty string
 * while NearbyAPI.apiEnableFlag is false.
 */
package com.calretro.busquery.googleplace;

import java.io.Serializable;

public class NearbyInfo implements Serializable
{
	public double lat;
	public double log;
	public String name;
	public String photoReference;
	public String placeId;
	public double rating;
	public String address;
	private static final long serialVersionUID = 1L;
	
	public NearbyInfo(double lat,double log,String name,String photoReference,String placeId,double rating,String address)
	{
		super();
		this.lat = lat;
		this.log = log;
		this.name = name;
		this.photoReference = photoReference;
		this.placeId = placeId;
		this.rating = rating;
		this.address = address;
	}
	
	public String getPhotoUrl(int width,int height)
	{
		String photoUrl;
		if(!NearbyAPI.apiEnableFlag)
		{//API is not enabled
			photoUrl = "";
		}else
		{//API is enabled
			// A random key is picked for each URL; the truncating cast keeps the index inside the
			// key array.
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
