/*
 * Fetches a train order document over HTTP and turns it into a TrainTicketInfo built from the JSON
 * fields "station", "order", "query" and "refer". downloadTraInfo runs the download and the parse
 * on a one-thread executor but blocks on the result, so the caller still waits for the whole job.
 * Any failure on the way is printed and ends as a null result. For example, a non-200 reply yields
 * an empty body, new JSONObject("") throws, and the caller gets null.
 */
package com.calretro.busquery.train;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class GetTRAOrderInfo 
{
	private static final String USER_AGENT = "Mozilla/5.0";
	public static boolean DEBUG = false;
	public static boolean bHttpDownloadOk = false;
	
	public static TrainTicketInfo downloadTraInfo(String url) 
	{
		TrainTicketInfo ticketInfo = null;
		// Downloads the order info and parses it into a TrainTicketInfo
		class TrainInfoTask implements Callable<TrainTicketInfo>
		{
			String dOrderUrl = "AAA";		
			public TrainInfoTask(String url)
			{
				dOrderUrl = url;
			}
			@Override
			public TrainTicketInfo call() throws Exception 
			{	
				return parseTrainTicketInfo(new JSONObject(downloadTrainTicketInfo(dOrderUrl)));
			}
		}
		// A new single-thread pool is made on each call; get() blocks until the task ends, and any
		// exception thrown by the task arrives wrapped, is printed, and leaves ticketInfo null.
		ExecutorService executor = Executors.newFixedThreadPool(1); 		
		   Future<TrainTicketInfo> task_result = executor.submit(new TrainInfoTask(url));
		    try {
		      ticketInfo = task_result.get();
		    } catch (Exception e) {
		      e.printStackTrace();
		    }
		    // Shutdown comes after get() so the pool thread can end; the catch above swallows
		    // failures, so this line is reached on both paths.
		    executor.shutdown();	
		return ticketInfo;
	}	

	public static String downloadTrainTicketInfo(String url) 
	{
		String resString = "";
		URL obj;
		try {
			if(DEBUG) System.out.println("[BUS] Downloading ...." + url);
			obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();		
			try {
			con.setRequestMethod("GET");
			con.setRequestProperty("User-Agent", USER_AGENT);
			int responseCode = con.getResponseCode();

			// Only a 200 reply has its body read; any other code leaves resString as "".
			if (responseCode == HttpURLConnection.HTTP_OK) // responseCode == 200
			{
				InputStream in = con.getInputStream();
				// The body is decoded as BIG5, not the platform default charset.
				InputStreamReader reader = new InputStreamReader(in, "BIG5"); 
				BufferedReader buff = new BufferedReader(reader);
				StringBuilder sb = new StringBuilder();
				String line;
				try {
				// readLine strips line terminators, so the lines are joined with no separator;
				// JSON whitespace between tokens is not needed, so parsing still works.
				while ((line = buff.readLine()) != null)
				{
					sb.append(line);
				}			
				} finally {
				buff.close();
				reader.close();
				in.close();
				}
				resString = sb.toString();
			} 
			else 
			{
				if(DEBUG) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			} finally {
			con.disconnect();
			}
		} 
		catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	
		return resString;
	}	
	
	public static TrainTicketInfo getTrainTicketInfo(String url) 
	{
		return downloadTraInfo(url);
	}	
	
    public static void main( String[] args )
    {
		DEBUG = true;
		TrainTicketInfo ticketInfo = getTrainTicketInfo("EN_US");
		if(DEBUG)
		{
			System.out.println(ticketInfo);
		}    	
    }	
	
	public static TrainTicketInfo parseTrainTicketInfo(JSONObject orderObj) 
	{
		TrainTicketInfo ticketInfo = null;
		// A missing key makes getString throw; the exception is printed and null is returned
		// instead of a partly filled object.
		try 
		{			
			String station = orderObj.getString("station");
			String order = orderObj.getString("order");
			String query = orderObj.getString("query");
			String refer = orderObj.getString("refer");
			// The station value is comma separated, e.g. "A,B" becomes {"A","B"}.
			String stationString[] = station.split(",");
			ticketInfo = new TrainTicketInfo(stationString, refer, order, query);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}	
		return ticketInfo;
	}
}
