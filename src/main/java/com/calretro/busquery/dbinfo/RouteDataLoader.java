package com.calretro.busquery.dbinfo;

import java.util.ArrayList;

/**
 * Loads the remaining database folders (argList[1..]) in the background after
 * ReadBusInfoDB.initialize has loaded the first one, then marks the database initialized and
 * no longer being read.
 */
public class RouteDataLoader extends Thread {
	private ArrayList argList;
	private String language;
	private ArrayList filterIdArray;

	public RouteDataLoader(ArrayList argList, String language, ArrayList filterIdArray) {
		this.argList = argList;
		this.language = language;
		this.filterIdArray = filterIdArray;
	}

	@Override
	public void run() {
		try {
			for (int i = 1; i < argList.size(); i++) {
				ReadBusInfoDB.initialize((String) argList.get(i), language, filterIdArray);
				ReadBusInfoDB.log("ReadBusInfoDB initial finish " + (String) argList.get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ReadBusInfoDB.bInitialized = true;
			ReadBusInfoDB.mIsReadingDB = false;
			ReadBusInfoDB.log("ReadBusInfoDB initial done");
		}
	}
}
