/*
 * Wraps one JSON object download as a Callable, so it can be submitted to an executor and its
 * result or exception read from the returned Future.
 */
package com.calretro.busquery.train;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Runs GetTRAInfo.downloadJsonObject(url, count) on an executor thread.
 */
public class ObjectDownloadTask implements Callable<JSONObject> 
{
	String url;
	int count;
	
	public ObjectDownloadTask(String url, int count)
	{
		this.url = url;
		this.count = count;
	}
	
	@Override
	public JSONObject call() throws Exception
	{
		return GetTRAInfo.downloadJsonObject(url, count);
	}
}
