package com.calretro.busquery.googleplace;

import com.calretro.busquery.prepareData.ApiKeyDecoder;

public class StreetViewAPI
{
	/**
	 * Each photo request picks one entry at random and passes it through NearbyAPI.dec.
	 */
	private static String[] apiKeys = {"AlIjagpnAriiCbZoTuFxnnYpPjgzdpMgkjMjvm5mNdSkdsSd-jOpxktaqlWvTv6yOmOlDcxkZgWfXe",
		"AzIozoaxSgysBbbzseacexIehseucpbjSdjlbdlrdpIh4j1kcd5vIy7lAhLe_igy-elwbuvvhdxpMq",
		"AyIkzbalSjybCyWm1lko4qzx0swfaglvOfDtAlnzYfSqarmqCfowIystSlXl0pwu9ubjGmEyWgyz0a",
		"AqIlzlaxSxygBirfhexySmgiwuguYasr1fdd9qyw1p0wzmqjCjMdvg0zyi8trbnseebeZzAn0x4sAm"};
	/**
	 * A global switch shared by every caller. While it is false, getPhotoUrl returns an empty
	 * string.
	 */
	public static boolean apiEnableFlag = true;
	/**
	 * Enable or disable the usage of the StreetView API.
	 * @param enable input TRUE for enabling, FALSE for disabling.
	 */
	public static void enableAPI(boolean enable)
	{
		StreetViewAPI.apiEnableFlag = enable;
	}
	/**
	 * Get the URI of the street view photo.
	 * @param width the width of the street view photo in pixel
	 * @param height the height of the street view photo in pixel
	 * @param lat latitude of the specific location
	 * @param lng longitude of the specific location
	 * @param heading where looks like, measured in degree. 0 represent North, 90 represent East, 180 represent South, 270 represent West
	 * @param pitch up or down of the street view image.0 is front view,90 is top view.
	 * @return URI of the photo, or an empty string if the API is disabled
	 */
	public static String getPhotoUrl(int width,int height,double lat,double lng,int heading,int pitch )
	{
		String photoUrl;
		if(!apiEnableFlag)
		{//API is not enabled
			photoUrl = "";
		}else
		{//API is enabled
			int index = (int)(Math.random()*apiKeys.length);
			String key = NearbyAPI.dec(apiKeys[index]);
			// The size becomes width "x" height, for example 300x600. Coordinates are written in
			// Java's default double format.
			photoUrl = "https://maps.googleapis.com/maps/api/streetview"+
					"?size="+width+
					"x"+height+
					"&location="+lat+","+lng+"&heading="+heading+
					"&pitch="+pitch+
					"&key="+key;
		}
		return photoUrl;
	}
	
	public static void main(String args[])
	{
		String str = StreetViewAPI.getPhotoUrl(300,600, 46.414382, 10.013988, 0, 0);
		System.out.println(str);
	}
	/**
	 * Set the Street View API keys from the given comma separated keys.
	 * @param comma_seperated_key e.g. "xxxxxxxxxxxxxxxx,yyyyyyyyyyyyyyyy"
	 * @param encode whether each key has to be decoded before storing
	 */
	public static void setAPI(String comma_seperated_key,boolean encode)
	{
		try
		{
			String[] strArr = comma_seperated_key.split(",");
			if(strArr.length>0)
			{
				apiKeys = new String[strArr.length];
				for(int i=0;i<strArr.length;i++)
				{
					if(!encode)
					{
						apiKeys[i] = strArr[i];
					}else
					{
						apiKeys[i] = ApiKeyDecoder.decode(strArr[i]);
					}
				}
			}
		}catch(Exception e)
		{
			
		}
	}
}
