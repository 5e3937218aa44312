/*
 * Runs one blocking download off the calling thread for either of two owner types.
 */
package com.calretro.busquery.prepareData;

/**
 * Runs the owner's downloadBusInfoInside(url, file) and leaves its result in the owner's
 * bHttpDownloadOk.
 */
public class DownloadThread extends Thread {
	/**
	 * Only the constructor used sets an owner field; run uses parkingLot when it is set, else
	 * trafficImage.
	 */
	private GetParkingLot parkingLot = null;
	private GetTpeNtpTrafficImageData trafficImage = null;
	private String url;
	private String file;

	public DownloadThread(GetParkingLot owner, String url, String file) {
		this.parkingLot = owner;
		this.url = url;
		this.file = file;
	}

	public DownloadThread(GetTpeNtpTrafficImageData owner, String url, String file) {
		this.trafficImage = owner;
		this.url = url;
		this.file = file;
	}

	@Override
	public void run() {
		// bHttpDownloadOk holds this download's result only once run ends, so read it after the
		// thread finishes.
		if(parkingLot!=null)
			parkingLot.bHttpDownloadOk = parkingLot.downloadBusInfoInside(url, file);
		else
			trafficImage.bHttpDownloadOk = trafficImage.downloadBusInfoInside(url, file);
	}
}
