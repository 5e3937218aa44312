/*
 * Holds one route's display fields and, when extra text is given, a schedule parsed from that
 * text. Both constructors go through setFields; the shorter one leaves the colour null, sets no
 * schedule and uses an empty company name. extracRouteInfo is null after construction and changes
 * only through setExtracRouteInfo.
 */
package com.calretro.busquery.dbinfo;

import java.util.ArrayList;

public class RouteInfo {
	public String routeId;
	public String name;
	public String departure;
	public String destination;
	public String nameEng;
	public String departureEng;
	public String destinationEng;
	
	public String companyName;
	
	public String bufferInfo;
	public String longName;
	public String nameSrc;
	
	public String color;
	public String extracRouteInfo;
	/**
	 * A list of four lists of strings, or null when no valid schedule was given.
	 */
	public ArrayList routeSchedule;

	public RouteInfo(String _id, String _name, String _departure, String _destination,
			         String _nameEng, String _departureEng, String _destinationEng, String _buffer, String _longName) {
		setFields(_id, _name, _departure, _destination,
				  _nameEng, _departureEng, _destinationEng, _buffer, _longName,
				  null, null, "");
	}
	
	public RouteInfo(String _id, String _name, String _departure, String _destination,
	         String _nameEng, String _departureEng, String _destinationEng, String _buffer, String _longName,
	         String _color, String _extraInfo, String _companyName) {
		setFields(_id, _name, _departure, _destination,
				  _nameEng, _departureEng, _destinationEng, _buffer, _longName,
				  _color, _extraInfo, _companyName);
	}
	
	/**
	 * Needs exactly four '$'-separated parts; each part is split on '@' and empty or 'null' items
	 * are dropped, while a part of '-' gives an empty list. 'a@b$-$c@null$d' gives
	 * [[a,b],[],[c],[d]]. split drops trailing empty parts, so 'a$b$c$' has three parts and leaves
	 * the schedule unset.
	 */
	private void parseSchedule(String routeId, String scheduleData) {
		// parse schdule data with following structure:
		// xx1@xx2@...@xxn$yy1@yy2...@yyn$zz1@zz2...@zzh$tt1@tt2...@tt4
		// the "schedule data" may be "-" for no schedule info
		
		try {
			String scheduleStrArray[] = scheduleData.split("\\$");
			
			if (scheduleStrArray.length == 4) {
				ArrayList arry = new ArrayList();
				
				for (String s : scheduleStrArray) {
					String str[] = s.split("@");
					
					ArrayList d = new ArrayList();
					
					if (!s.equals("-")) {
						for (String temp : str) {
							if (!temp.isEmpty() && !temp.equals("null")) {
								d.add(temp);	
							}
						}
					}

					arry.add(d);
				}

				routeSchedule = arry;
			}
		} catch (Exception e) {
		}
	}
	
	private void setFields(String _id, String _name, String _departure, String _destination,
	         String _nameEng, String _departureEng, String _destinationEng, String _buffer, String _longName,
	         String _color, String _extraInfo, String _companyName) {
		routeId = _id;
		name = _name;
		departure = _departure;
		destination = _destination;
		nameEng = _nameEng;
		departureEng = _departureEng;
		destinationEng = _destinationEng;
		bufferInfo = _buffer;
		longName = _longName;
		companyName = _companyName;
		
		this.color = _color;
		
		if (!(_extraInfo == null || _extraInfo.isEmpty())) {
			parseSchedule(_id, _extraInfo);
		}
		
		this.extracRouteInfo = null;
	}
	
	public String getCompanyName() {
		return companyName;
	}
	
	public String getExtraRouteInfo() {
		return this.extracRouteInfo;
	}
	
	public String getNameSrc() {
		return nameSrc;
	}
	
	public ArrayList getSchedule() {
		return routeSchedule;
	}
	
	public void setExtracRouteInfo(String info) {
		this.extracRouteInfo = info;
	}
	
	public void setNameSrc(String nameSrc) {
		this.nameSrc = nameSrc;
	}
}
