package com.calretro.busquery.prepareData;

import java.util.HashMap;

/**
 * Maps a three-letter city prefix to the MOTC Bus API group: the City path segment of
 * /Bus/EstimatedTimeOfArrival/City/{group}, or "InterCity" / "London".
 */
public class CityCodes {
	private static HashMap<String, String> cityGroup = new HashMap<String, String>();
	static {
		cityGroup.put("tpe", "Taipei");
		cityGroup.put("ntp", "NewTaipei");
		cityGroup.put("kee", "Keelung");
		cityGroup.put("tao", "Taoyuan");
		cityGroup.put("tch", "Taichung");
		cityGroup.put("ksn", "Kaohsiung");
		cityGroup.put("tan", "Tainan");
		cityGroup.put("hsc", "Hsinchu");
		cityGroup.put("hsn", "HsinchuCounty");
		cityGroup.put("mia", "MiaoliCounty");
		cityGroup.put("chc", "ChanghuaCounty");
		cityGroup.put("nan", "NantouCounty");
		cityGroup.put("yun", "YunlinCounty");
		cityGroup.put("cyi", "Chiayi");
		cityGroup.put("cyc", "ChiayiCounty");
		cityGroup.put("pin", "PingtungCounty");
		cityGroup.put("yil", "YilanCounty");
		cityGroup.put("hua", "HualienCounty");
		cityGroup.put("tai", "TaitungCounty");
		cityGroup.put("kin", "KinmenCounty");
		cityGroup.put("pen", "PenghuCounty");
		cityGroup.put("len", "LienchiangCounty");
		cityGroup.put("int", "InterCity");
		cityGroup.put("lon", "London");
	}

	/**
	 * A prefix not in the table is returned unchanged.
	 */
	public static String getCityGroup(String city) {
		String group = cityGroup.get(city);
		return group == null ? city : group;
	}
}
