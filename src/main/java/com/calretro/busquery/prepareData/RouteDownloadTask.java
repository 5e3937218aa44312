/*
 * Holds the arguments of one downloadArrivalTimeKernel call until a pool thread runs it; the key
 * may be a single route or a batch, passed unchanged.
 */
package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

/**
 * One key or "@"-joined batch of downloadRouteGroup's pool.
 */
public class RouteDownloadTask implements Callable<Boolean> {
	private DownloadEstimateTime owner;
	private String key;
	private String outputFile;
	private boolean getNewest;

	public RouteDownloadTask(DownloadEstimateTime owner, String key, String outputFile, boolean getNewest) {
		this.owner = owner;
		this.key = key;
		this.outputFile = outputFile;
		this.getNewest = getNewest;
	}

	@Override
	public Boolean call() {
		// The kernel's boolean is boxed into the Future's Boolean, which tells downloadRouteGroup
		// whether this key succeeded.
		return owner.downloadArrivalTimeKernel(key, outputFile, getNewest);
	}
}
