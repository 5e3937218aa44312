package com.calretro.busquery.prepareData;

/**
 * Runs the owner's downloadFile(url, file) and leaves its result in the owner's bHttpDownloadOk.
 */
public class DownloadThread2 extends Thread {
	private GetWillingtonBusData owner;
	private String url;
	private String file;

	public DownloadThread2(GetWillingtonBusData owner, String url, String file) {
		this.owner = owner;
		this.url = url;
		this.file = file;
	}

	@Override
	public void run() {
		owner.bHttpDownloadOk = owner.downloadFile(url, file);
	}
}
