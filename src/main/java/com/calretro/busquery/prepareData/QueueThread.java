package com.calretro.busquery.prepareData;

import java.util.HashSet;
import java.util.Iterator;

/**
 * The immediate download of what addRouteIdToQueue has just queued: the keys that are not paused,
 * through the owner's downloadRouteGroup (batches, five threads).
 */
public class QueueThread extends Thread {
	private DownloadEstimateTime owner;
	private HashSet keys;
	private String outputFile;

	public QueueThread(DownloadEstimateTime owner, HashSet keys, String outputFile) {
		this.owner = owner;
		this.keys = new HashSet(keys);
		this.outputFile = outputFile;
	}

	@Override
	public void run() {
		HashSet downloadKeys = new HashSet();
		synchronized(owner.syncKey) {
			Iterator itr = keys.iterator();
			while(itr.hasNext()) {
				Object key = itr.next();
				if(Boolean.TRUE.equals(owner.pauseQueue.get(key))==false)
					downloadKeys.add(key);
			}
		}
		if(owner.exitFlag || downloadKeys.isEmpty())
			return;
		owner.downloadRouteGroup(downloadKeys, outputFile, true);
	}
}
