package com.calretro.busquery.prepareData;

import java.util.HashSet;
import java.util.Iterator;

/**
 * The refresher: every delay seconds, until the owner's exitFlag, downloads again every queued key
 * that is not paused, unless the owner's pauseFlag is set.
 */
public class ScheduleThread extends Thread {
	private DownloadEstimateTime owner;
	private String outputFile;
	private int delay;

	public ScheduleThread(DownloadEstimateTime owner, String outputFile, int delay) {
		this.owner = owner;
		this.outputFile = outputFile;
		this.delay = delay;
	}

	@Override
	public void run() {
		while(owner.exitFlag==false) {
			try {
				Thread.sleep(delay*1000L);
			}
			catch(InterruptedException e) {
				return;
			}
			if(owner.exitFlag || owner.pauseFlag)
				continue;
			HashSet keys = new HashSet();
			synchronized(owner.syncKey) {
				Iterator itr = owner.downloadQueue.keySet().iterator();
				while(itr.hasNext()) {
					Object key = itr.next();
					if(Boolean.TRUE.equals(owner.pauseQueue.get(key))==false)
						keys.add(key);
				}
			}
			if(keys.isEmpty()==false)
				owner.downloadRouteGroup(keys, outputFile, false);
		}
	}
}
