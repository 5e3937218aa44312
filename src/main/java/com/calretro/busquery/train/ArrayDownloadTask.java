/*
 * Captures a url and count at construction and passes them unchanged when called; the array, or
 * any exception the download throws, comes back through the executor's Future.
 */
package com.calretro.busquery.train;

import java.util.concurrent.Callable;

import org.json.JSONArray;

/**
 * Runs GetTRAInfo.downloadJsonArray(url, count) on an executor thread.
 */
public class ArrayDownloadTask implements Callable<JSONArray> 
{
	String url;
	int count;
	
	public ArrayDownloadTask(String url, int count)
	{
		this.url = url;
		this.count = count;
	}
	
	@Override
	public JSONArray call() throws Exception
	{
		return GetTRAInfo.downloadJsonArray(url, count);
	}
}
