/*
 * Builds a route-map link from a route id whose first three characters name a city or transit
 * system. It returns an empty string when the id is too short, the code is unknown, or a needed
 * part is missing.
 */
package com.calretro.busquerysystem;

public class BusRouteMap {
	public BusRouteMap()
	{
		
	}
	
	public static String getUrl(String routeIdIn, String routeName)
	{
		String retString = "";
		// An id of three characters or fewer has no route part after the code.
		if( routeIdIn.length() <= 3)
			return("");
			
		String cityCode = routeIdIn.substring(0,3);
		String routeId = routeIdIn.substring(3);
		
				
		if( cityCode.equals("kee"))
		{		
			retString = "http://ebus.klcba.gov.tw/klebus/dmap/tw/map?rid="+routeId+"&sec=0";			
		}
		else if( cityCode.equals("int"))
		{		
			// Drops the last character of the route part, so int1234A gives 1234.
			routeId = routeId.substring(0,routeId.length()-1);						
			retString = "http://web.taiwanbus.tw/TMSData/Schematic/file/"+routeId+".jpg";			
		}
		else if( cityCode.equals("tpe"))
		{		
			retString = "http://e-bus.taipei.gov.tw/newmap/Tw/ManualRouteMap?rid="+routeId;	
			
		}
		else if( cityCode.equals("ntp"))
		{		
			retString = "http://routes.ntpc.com.tw/ntpcebus/Tw/ManualRouteMap?rid="+routeId;	
			
		}
		else if( cityCode.equals("tao"))
		{		
			retString = "http://ebus.tycg.gov.tw/NewTaoyuan/images/dybus/routemap/"+routeName+".jpg";	
			
		}
		else if( cityCode.equals("tmr"))
		{		
			retString = "http://www.metro.taipei/ct.asp?xItem=78479152&CtNode=70089&mp=122035";			
		}
		else if( cityCode.equals("kmr"))
		{		
			retString = "http://www.krtc.com.tw/images/newInnerSite/guide/guide_routemap.png";			
		}
		else if( cityCode.equals("tam"))
		{		
			retString = "https://www.tymetro.com.tw/cht/index.php?code=list&flag=detail&ids=24&article_id=65";
		}		
		else if( cityCode.equals("lat"))
		{		
			retString = "https://media.metro.net/documents/8f0fe43e-da3b-4a10-bd8e-4cfd54e30eb3.pdf";
		}	
		else if( cityCode.equals("cta"))
		{		
			// Only ids beginning with ctaL get a map; other cta routes return empty.
			if( routeIdIn.startsWith("ctaL"))					
				retString = "http://rtachicago.org/files/documents/planyourtrip/TC-3%20Train%20Connections.pdf";			
		}									
		else if( routeIdIn.startsWith("smr"))
		{		
			retString = "https://www.lta.gov.sg/content/ltaweb/en/public-transport/mrt-and-lrt-trains/train-system-map.html";			
		}				
		else if( routeIdIn.startsWith("ttc"))
		{		
			try
			{
				int iRoute = Integer.parseInt(routeName);					
				// The route name, not the id, is parsed and zero-padded to three digits, so 7
				// becomes 007. A non-numeric name leaves the result empty.
				retString = "http://www.ttc.ca/images/Route_maps/" + String.format("%03d", iRoute) + "map.gif";	
			}
			catch(Exception ex)
			{}
		}	
		else if( cityCode.equals("htp"))		
		{
			// Takes the third |-separated field before any @, so htp|a|B12@x yields B12.
			String[] temp = routeIdIn.split("@");
			String[] tmp2 = temp[0].split("\\|");
			if( tmp2.length > 2)
			{
				retString = "http://traffic.sipa.gov.tw/info/" + tmp2[2] + ".pdf";
			}
		}
		
		return(retString);
	}	
}
