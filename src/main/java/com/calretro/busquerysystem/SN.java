package com.calretro.busquerysystem;

import com.calretro.busquery.util.FileUtil;

import java.util.UUID;

/**
 * The per-install id of a city: made once, kept in a file under Config.rootPath and sent in the
 * server's usage log. Nothing is gated on it.
 */
public class SN {

	static String snFile(String city) {
		return Config.rootPath + "/sn" + city + ".txt";
	}

	/**
	 * The stored id, or null when none is stored yet.
	 */
	public static String getSN(String city) {
		try {
			String sn = FileUtil.read(snFile(city), "UTF-8");
			if (sn != null && !sn.trim().isEmpty())
				return sn.trim();
		} catch (Exception e) {
		}
		return null;
	}

	public static String generateSNFile(String city) {
		String sn = UUID.randomUUID().toString();
		FileUtil.writeFile(snFile(city), sn);
		return sn;
	}
}
