/*
 * Fetches a remote configuration at startup on a background task, applies its many keys to static
 * settings held by other classes, and shows an HTML scrolling banner built from a real-time event,
 * test-mode notices and an upgrade hint. showEventAndSetDownloadSourceType stores the context and
 * activity in static fields and starts TrafficEventAndDownloadSourceTypeTask for the first
 * configured city. doInBackground checks the installed version against the Play Store page,
 * requests the configuration through Cc.getConfigAndWriteLog, and passes the JSON through
 * setDownloadSourceType, setAPI and a long chain of key checks. onPostExecute then shows or hides
 * the banner. bInitialized is reset to false when work starts and set true at the end of
 * onPostExecute, or at once when no city is configured, so other code can poll it.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.googledirection.QueryDirection;
import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.StreetViewAPI;
import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.MrtNearestStationLookup;
import com.calretro.busquery.prepareData.CityGroups;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquerysystem.recentinfo.NextServer;
import com.calretro.busquerysystem.recentinfo.RecentFontSize;
import com.calretro.busquerysystem.recentinfo.RecentMode;
import com.calretro.busquerysystemtch.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowEventAndMotcSourceType {

	/**
	 * Static context shared by the upgrade click listener, getPackageName and logout; each call to
	 * showEventAndSetDownloadSourceType overwrites it.
	 */
	public static Context mContext;
	/**
	 * Activity used only by startScrollText; the task keeps its own activity reference for
	 * onPostExecute.
	 */
	public static Activity mActivity2;
	private static final String USER_AGENT = "Mozilla/5.0";
	/**
	 * Installed versionName, filled in by checkNewPackage on the background thread and sent with
	 * every configuration request; it stays empty until that check has run.
	 */
	public static String mCurVersion = "";
	public static final String UTF8_BOM = "\uFEFF";
	/**
	 * False while a configuration task is running, true once it has finished or was never started.
	 */
	public static boolean bInitialized = false;
	/**
	 * Written on the background thread by doInBackground and read on the UI thread in
	 * onPostExecute to decide whether the banner opens the store.
	 */
	public boolean hasNewVersion = false;
	/**
	 * Starts the task for the first city id with coordinates 0,0 and radius 7000. If no city is
	 * configured there is nothing to load, so the flag is set true at once. An exception while
	 * starting the task is swallowed and leaves bInitialized false.
	 */
	public void showEventAndSetDownloadSourceType(Context context, Activity activity, int appType, String lang)
	{
		mContext = context;
		mActivity2 = activity;
		bInitialized = false;
		try{
			if(Config.cityId!=null && Config.cityId.size()>0)
				new TrafficEventAndDownloadSourceTypeTask(context, activity, appType, Config.cityId.get(0), 0, 0, 7000, lang).execute();
			else
				bInitialized = true;
		}catch(Exception ex)
		{
			
		}
		
	}
	
	/**
	 * Performs a GET with a browser User-Agent and reads the whole body into memory as UTF-8.
	 * Returns null for any status other than 200 and for any exception. Because the connection is
	 * cast to HttpsURLConnection, a plain http URL fails the cast and also yields null.
	 */
	private String downloadBusInfoInsideHttps(String serverPath)
	{
		String outStr = null;
		String fileURL = serverPath;
		try{
		    URL url = new URL(fileURL);
            HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
            try {
            httpConn.setRequestMethod("GET");
            httpConn.setRequestProperty("User-Agent", USER_AGENT);
            int responseCode = httpConn.getResponseCode();
            
            if (responseCode == HttpsURLConnection.HTTP_OK) 
            {
            	
                InputStream inputStream = httpConn.getInputStream();
                try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
            	byte[] buffer = new byte[8192];
            	int bytesRead;
            	while( (bytesRead = inputStream.read(buffer)) > 0){
            		baos.write(buffer, 0, bytesRead);
            	}
            	byte[] outBuf = baos.toByteArray();
            	outStr = new String(outBuf, "UTF-8");
            	baos.close();
                } finally {
                inputStream.close();
                }
            }
            } finally {
            httpConn.disconnect();
            }
		}catch (MalformedURLException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return outStr;
	}
	/**
	 * Compares the installed versionName with the version scraped from the Play Store page for
	 * this package. Returns true only when the scraped version compares greater. A failed
	 * download, missing text or any exception returns false.
	 */
	public boolean checkNewPackage(Context context)
	{
		try{
			
			String packageName = context.getPackageName();
			PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            
            String curVersion = info.versionName;
			
            mCurVersion = curVersion;
            
            String newVersion = "";
			
			String url = "https://play.google.com/store/apps/details?id="+packageName+"&hl=en";
	       
			String all = downloadBusInfoInsideHttps(url);
			if(all!=null && !all.isEmpty())
			{
				int sIndex = all.indexOf("Current Version");
				// A match at index 0 is treated the same as no match. The substring assumes at
				// least 100 characters follow the label; a shorter tail throws, which the outer
				// catch turns into false.
				if(sIndex>0)
				{
					String versionStr = all.substring(sIndex, sIndex+100);
					// Captures only the first two numeric parts, so a page showing 3.12.5 yields
					// 3.12.
					Pattern pat = Pattern.compile("(\\d+\\.\\d+)");
					Matcher matcher = pat.matcher(versionStr);
					if(matcher.find())
						newVersion =  matcher.group(1);
					// If no dotted number appears near the label, this falls back to reading the
					// text inside the softwareVersion div found in the same 100-character window.
					if(newVersion.isEmpty())
					{
						pat = Pattern.compile("\"softwareVersion\">(.*?)<\\/div>");
						matcher = pat.matcher(versionStr);
						if(matcher.find())
						{
							newVersion = matcher.group(1).trim();
						}
					}
				}
			
			}
			if(newVersion!=null && !newVersion.isEmpty() && (mCurVersion!=null && !mCurVersion.isEmpty()))
			{
				// Versions compare part by part, numerically where both parts are numbers.
				if(compareVersions(newVersion, curVersion)>0)
					return true;
				else
					return false;
			}
		}catch(Exception ex)
		{
			
		}
		return false;
	}
	/**
	 * Splits both strings on dots and compares them part by part. A missing part counts as 0, so
	 * 3.1 equals 3.1.0. Parts that both parse as numbers compare numerically: 3.10 against 3.9
	 * gives 10 > 9, a positive result. If either part is not a number, including an empty part,
	 * the two parts compare as strings. The first unequal part decides the result.
	 */
	private static int compareVersions(String a, String b)
	{
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for(int i=0; i<Math.max(pa.length, pb.length); i++)
		{
			String sa = i<pa.length ? pa[i].trim() : "0";
			String sb = i<pb.length ? pb[i].trim() : "0";
			int c;
			try{
				c = Long.valueOf(sa).compareTo(Long.valueOf(sb));
			}catch(NumberFormatException ex){
				c = sa.compareTo(sb);
			}
			if(c!=0)
				return c;
		}
		return 0;
	}
	/**
	 * Reads key + "developer" when the showads resource is "0" or testing mode is on, and reads
	 * the plain key otherwise. In testing mode, for example, "motctype" reads "motctypedeveloper",
	 * and a value of "2" returns 2. An absent or empty value, non-numeric text or a null object
	 * returns -1.
	 */
	public int getDownloadSourceType(Context context, JSONObject jObj, String key)
	{
		
		Integer iType = null;
		
		try{
		
				String sourceType = null;
				if(context.getResources().getString(R.string.showads).equals("0") || RecentMode.isTestingMode())
				{
					
					if(jObj.has(key+"developer"))
					{
						sourceType = jObj.getString(key +"developer");
						
					}
					
				}
				else
				{
					
					if(jObj.has(key))
					{
						sourceType = jObj.getString(key);
						
					}
				}
				if(sourceType!=null && !sourceType.isEmpty())
				{
					iType = Integer.parseInt(sourceType);
				}
		}catch(Exception ex)
		{
			
		}
		if(iType == null)
			iType = -1;
			
		return iType;
	}
	
	/**
	 * Forwards each present, non-empty key for places, directions, street view and the Singapore
	 * lookup to its setter. A null configuration does nothing. An exception on one key skips the
	 * keys after it.
	 */
	public void setAPI(JSONObject jConfigObj)
	{
		try{
			if(jConfigObj!=null && jConfigObj.has("placeapi"))
			{
				String key = jConfigObj.getString("placeapi");
				if(key != null && !key.isEmpty())
				{
					NearbyAPI.setAPI(key, true);
				}
			}
			if(jConfigObj!=null && jConfigObj.has("directionapi"))
			{
				String key = jConfigObj.getString("directionapi");
				if(key != null && !key.isEmpty())
				{
					QueryDirection.setAPI(key, true);
				}
			}
			if(jConfigObj!=null && jConfigObj.has("streetviewapi"))
			{
				String key = jConfigObj.getString("streetviewapi");
				if(key != null && !key.isEmpty())
				{
					StreetViewAPI.setAPI(key, true);
				}
			}
			if(jConfigObj!=null && jConfigObj.has("sgapi"))
			{
				String key = jConfigObj.getString("sgapi");
				if(key != null && !key.isEmpty())
				{
					MrtNearestStationLookup.setSingaporeAPI(key);
				}
			}			
		}catch(Exception ex)
		{
			
		}
	}
	/**
	 * Maps twelve configuration keys onto the matching source-type fields of DownloadEstimateTime.
	 * A negative result, including the -1 returned for a missing key, keeps the field's previous
	 * value. The returned sourceType is never assigned, so the method always returns null.
	 */
	public String setDownloadSourceType(Context context, JSONObject jObj)
	{
		String sourceType = null;
		try{
			
			int iType = getDownloadSourceType(context, jObj, "motctype");
			if(iType>=0)
				DownloadEstimateTime.downloadSourceType = iType;
			iType = getDownloadSourceType(context, jObj, "motctypetao");
			if(iType>=0)
				DownloadEstimateTime.downloadSourceTypeTao = iType;
			iType = getDownloadSourceType(context, jObj, "motctypeks");
			if(iType>=0)
				DownloadEstimateTime.downloadSourceTypeKs = iType;
			iType = getDownloadSourceType(context, jObj, "motctypetch");
			if(iType>=0)
				DownloadEstimateTime.downloadSourceTypeTch = iType;
			iType = getDownloadSourceType(context, jObj, "motctypekee");
			if(iType>=0)
				DownloadEstimateTime.downloadSourceTypeKee= iType;
			iType = getDownloadSourceType(context, jObj, "motctypetpe");
			if(iType>=0)
				DownloadEstimateTime.downloadSourceTypeTpe= iType;
			iType = getDownloadSourceType(context, jObj, "motctypentp");
			if(iType>=0)
				DownloadEstimateTime.downloadSourceTypeNtp= iType;
			iType = getDownloadSourceType(context, jObj, "motctypetan");
			if(iType>=0)
				DownloadEstimateTime.downloadSourceTypeTan= iType;	
			iType = getDownloadSourceType(context, jObj, "motctypekin");
			if(iType>=0)
				DownloadEstimateTime.downloadSourceTypeKin= iType;	
			iType = getDownloadSourceType(context, jObj, "motctypetrain");
			if(iType>=0)
				DownloadEstimateTime.downloadSourceTypeTrain= iType;
			
			iType = getDownloadSourceType(context, jObj, "motctypesch");
			if(iType>=0)
				DownloadEstimateTime.downloadSourceTypeSchedule= iType;
			iType = getDownloadSourceType(context, jObj, "motctypepen");
			if(iType>=0)
				DownloadEstimateTime.downloadSourceTypePen = iType;
			
			
		}catch(Exception ex)
		{
			
		}
		return sourceType;
	}
	
	private class TrafficEventAndDownloadSourceTypeTask extends AsyncTask<Void, Void, String> {
    	/**
    	 * This field hides the outer static mContext inside the task, so task code uses the
    	 * context passed to its constructor.
    	 */
    	Context mContext;
    	Activity mActivity;
        String mCityCode;
        
        double mLat,mLog, mRadius;
        int mAppType;
        String mLanguage;
        public TrafficEventAndDownloadSourceTypeTask(Context context, Activity activity, int appType, String cityCode, double lat, double log, double radius, String lang) {
        	mCityCode = cityCode;
        	mLat = lat;
        	mLog =log;
        	mRadius = radius;
        	mAppType = appType;
        	mLanguage = lang;
        	mContext = context;
        	mActivity = activity;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs off the UI thread. Each banner piece is prepended, so the final order is upgrade
         * hint, test server, no-ads or testing notice, then the real-time event, joined by four
         * non-breaking spaces. Any exception ends the key processing early, but the banner text
         * built so far is still returned.
         */
        @Override
        protected String doInBackground(Void... params) {
        	String event = null;
        	try{
        		
        		// The version check is a separate network call made before the configuration
        		// request; its result can later be cleared by the server.
        		hasNewVersion = checkNewPackage(mContext);
        		
        		// Any one of the three conditions marks the configuration request as coming from a
        		// testing build.
        		boolean testingMode = false;
        		
        		if(mContext.getResources().getString(R.string.showads).equals("0"))
        			testingMode = true;
        		if(RecentMode.isTestingMode())
        			testingMode = true;
        		if(RecentMode.getTestingServer()!=null)
        			testingMode = true;
        		
        		String fontType = RecentFontSize.readRecentLanguage2();
        		if(fontType==null)
        			fontType = "";
        		
        		// The flag 1 here and 0 in logout are the only difference between the startup and
        		// logout requests. The result may be null, and every later key read checks for
        		// that.
        		JSONObject jConfigObj = Cc.getConfigAndWriteLog(mCityCode, mCurVersion, Config.mSerialNo, 1, Config.dbMainFile, Config.sn, getPackageName()+Config.aName, testingMode, fontType);
        		// Source types are applied before the real-time event is fetched with the same
        		// configuration.
        		setDownloadSourceType(mContext, jConfigObj);
        		
        		String systemEvent = Cc.getRealTimeEvent(jConfigObj, mAppType, mLanguage);
        		if(systemEvent!=null && !systemEvent.isEmpty())
        		{
        			if(event==null)
        				event = systemEvent;
        			else
        				event = systemEvent +"&nbsp;&nbsp;&nbsp;&nbsp;"+ event;
        		}
        		if(mContext.getResources().getString(R.string.showads).equals("0") || RecentMode.isTestingMode())
        		{
        			String noAd = "<font color=\"#0000aa\">No ShowADS, DownloadSource: "+ DownloadEstimateTime.downloadSourceType+"</font>";
        			if(RecentMode.isTestingMode())
        				noAd = "<font color=\"#0000aa\">TestingMode On</font>";
        			
        			if(event==null)
        				event = noAd;
        			else
        				event = noAd+"&nbsp;&nbsp;&nbsp;&nbsp;"+event;
        		}
        		try{
	        		String testSvr = RecentMode.getTestingServer();
	        		if(testSvr!=null)
	        		{
	        			if(event==null)
	    				event = "testSvr:" + testSvr;
	    			else
	    				event = "testSvr:" + testSvr + "&nbsp;&nbsp;&nbsp;&nbsp;" + event;
	        		}
        		}catch(Exception ex2)
        		{
        			
        		}
        		
        		// The server can suppress the upgrade hint by sending "0" for this key.
        		if(jConfigObj!=null && jConfigObj.has("checkpackageversion")
        				&& jConfigObj.getString("checkpackageversion").equals("0"))
        		{
        			hasNewVersion = false;
        		}
        		
        		if(hasNewVersion)
        		{
        			// The Chinese hint is the default; only a language of "en", in any case,
        			// switches it to English.
        			String hint = "<font color=\"#ffffff\"><b>App有新版本! 可按此進行更新</b></font>";
        			if(mLanguage.toLowerCase().equals("en"))
        				hint = "<font color=\"#ffffff\"><b>App has new version! Press here to upgrade.</b></font>";
        			
        			if(event==null)
        				event = hint;
        			else
        				event = hint+"&nbsp;&nbsp;&nbsp;&nbsp;"+event;
        			
        		}
        		// This can only turn ads off; no value here turns them back on.
        		if(jConfigObj!=null && jConfigObj.has("showads")
        				&& jConfigObj.getString("showads").equals("0"))
        		{
        			Config.SHOWADS = false;
        		}
        		
        		if(jConfigObj!=null && jConfigObj.has("motcroot"))
        		{
        			String motcRoot = jConfigObj.getString("motcroot");
        			// Any backslashes left in the root string are stripped before it is stored.
        			DownloadEstimateTime.setMOTCRoot(motcRoot.replace("\\", ""));
        		}
        		if(jConfigObj!=null && jConfigObj.has("dbinfo"))
        		{
        			JSONArray jDBInfo = jConfigObj.getJSONArray("dbinfo");
        			Config.updateDBStatus(jDBInfo);
        		}
        		// Without this key, and also when the configuration is null, the next server falls
        		// back to Cc.getNextSvr.
        		if(jConfigObj!=null && jConfigObj.has("nextserver"))
        		{
        			NextServer.write(jConfigObj.get("nextserver").toString());
        			
        		}else
        			NextServer.write(""+Cc.getNextSvr());
        		
        		// The raw configuration is kept only when the showads resource is "0".
        		if(jConfigObj!=null && mContext.getResources().getString(R.string.showads).equals("0"))
        		{
        			Config.configString = jConfigObj.toString();
        		}
        		setAPI(jConfigObj);
        		
        		if(jConfigObj!=null && jConfigObj.has("fareroute"))
        		{
        			Config.setFareRoutes(jConfigObj.getString("fareroute"));
        		}
        		
        		// Only "0" and "1" change the API setting; any other value leaves it as it was.
        		if(jConfigObj!=null && jConfigObj.has("enableapi"))
        		{
        			String sFlag = jConfigObj.getString("enableapi");
        			if(sFlag.equals("0"))
            			Config.enableAPI(false);
        				
        			else if(sFlag.equals("1"))
        			{
        				Config.enableAPI(true);
        			}
        			
        		}
        		
        		// A non-numeric value throws and, through the outer catch, skips every key after
        		// this one. The nextbusmingap, defaultfontindex and buslocsrc keys have their own
        		// try blocks, so a bad value there does not cut the chain short.
        		if(jConfigObj!=null && jConfigObj.has("googlemaptype"))
        		{
        			String type = jConfigObj.getString("googlemaptype");
    				Config.setGoogleMapType(Integer.parseInt(type));
        		}
        		if(jConfigObj!=null && jConfigObj.has("googledirectiontype"))
        		{
        			String type = jConfigObj.getString("googledirectiontype");
    				Config.setGoogleDirectionType(Integer.parseInt(type));
        		}
        		if(jConfigObj!=null && jConfigObj.has("googlestreetviewtype"))
        		{
        			String type = jConfigObj.getString("googlestreetviewtype");
    				Config.setGoogleStreetViewType(Integer.parseInt(type));
        		}
        		// This can only force a database update on; "0" or anything else leaves the
        		// current setting.
        		if(jConfigObj!=null && jConfigObj.has("forceupdatedb"))
        		{
        			String iType = jConfigObj.getString("forceupdatedb");
        			if(iType.equals("1"))
        				Config.forceUpdateDBSync = true;
        		}
        		
        		if(jConfigObj!=null && jConfigObj.has("extramotckey"))
        		{
        			String keys = jConfigObj.getString("extramotckey");
    				Cc.appendKey(keys);
        		}
        		if(jConfigObj!=null && jConfigObj.has("extractakey"))
        		{
        			String keys = jConfigObj.getString("extractakey");
    				Cc.appendCTAKey(keys);
        		}
        		
        		
        		if(jConfigObj!=null && jConfigObj.has("routebuttontext"))
        		{
        			String keys = jConfigObj.getString("routebuttontext");
    				Translation.updateDict(keys);
        		}
        		if(jConfigObj!=null && jConfigObj.has("newsv"))
        		{
        			String svInfo = jConfigObj.getString("newsv");
    				Cc.setSVInfo(svInfo);
        		}
        		
        		if(jConfigObj!=null && jConfigObj.has("dns"))
        		{
        			String dns = jConfigObj.getString("dns");
    				Cc.setDNSTable(dns);
        		}
        		if(jConfigObj!=null && jConfigObj.has("traversion"))
        		{
        			String version = jConfigObj.getString("traversion");
        			GetTRAInfo.setBasicInfoVersion("TRA", version);
        		}
        		
        		if(jConfigObj!=null && jConfigObj.has("thsrversion"))
        		{
        			String version = jConfigObj.getString("thsrversion");
        			GetTRAInfo.setBasicInfoVersion("THSR", version);
        		}
        		// Only "0" turns logging off; any other value turns it on.
        		if(jConfigObj!=null && jConfigObj.has("writelog"))
        		{
				if(jConfigObj.getString("writelog").equals("0"))
					Cc.setWriteLogFlag(false);
				else
					Cc.setWriteLogFlag(true);
        		}
        		if(jConfigObj!=null && jConfigObj.has("shownextbus"))
        		{
				String flag = jConfigObj.getString("shownextbus");
				Config.showNextBus = flag;
        		}
        		
        		if(jConfigObj!=null && jConfigObj.has("smartguessnextbus"))
        		{
				String flag = jConfigObj.getString("smartguessnextbus");
				Config.smartGuessNextBus = flag;
        		}
        		if(jConfigObj!=null && jConfigObj.has("showhorizontalhint"))
        		{
				String flag = jConfigObj.getString("showhorizontalhint");
				Config.showHorizontalHint = flag;
        		}
        		
        		if(jConfigObj!=null && jConfigObj.has("adjustplatenum"))
        		{
				String flag = jConfigObj.getString("adjustplatenum");
				DownloadEstimateTime.AdjustPlateNum = flag;
        		}
        		if(jConfigObj!=null && jConfigObj.has("supporttimedestimatetime"))
        		{
				String flag = jConfigObj.getString("supporttimedestimatetime");
				DownloadEstimateTime.SupportTimedEstimateTime = flag;
        		}
        		
        		if(jConfigObj!=null && jConfigObj.has("nextbusmingap"))
        		{
				String sValue = jConfigObj.getString("nextbusmingap");
				try{
				Config.nextBusMinGap = Integer.parseInt(sValue);
				}catch(Exception ex){}
        		}
        		if(jConfigObj!=null && jConfigObj.has("enableintercitysmartguessnextbus"))
        		{
				String flag = jConfigObj.getString("enableintercitysmartguessnextbus");
				Config.enableIntercitySmartGuessNextBus = flag;
        		}
        		
        		if(jConfigObj!=null && jConfigObj.has("showstaticschedule"))
        		{
				String flag = jConfigObj.getString("showstaticschedule");
				Config.showStaticSchedule = flag;
        		}
        		
        		if(jConfigObj!=null && jConfigObj.has("showstaticscheduleroutes"))
        		{
				String flag = jConfigObj.getString("showstaticscheduleroutes");
				Config.setShowStaticScheduleRoute(flag);
        		}
        		if(jConfigObj!=null && jConfigObj.has("defaultfontindex"))
        		{
				String sFontIndex = jConfigObj.getString("defaultfontindex");
				try{
				RecentFontSize.defaultIndex = Integer.parseInt(sFontIndex);
				}catch(Exception ex2){}
        		}
        		if(jConfigObj!=null && jConfigObj.has("motctraversion"))
        		{
				String flag = jConfigObj.getString("motctraversion");
				Cc.setMOTCTRAVersion(flag);
        		}
        		
        		// "1" enables full-screen dialogs; any other value disables them.
        		if(jConfigObj!=null && jConfigObj.has("fullscreendialog"))
        		{
				Config.bFullScreenDialog = jConfigObj.getString("fullscreendialog").equals("1");
        		}
        		
        		if(jConfigObj!=null && jConfigObj.has("buslocsrc"))
        		{
				String flag = jConfigObj.getString("buslocsrc");
				try{
					DownloadEstimateTime.downloadBusPosFromMOTCTpeNtp = Integer.parseInt(flag);
					}catch(Exception ex2){}
        		}
        		
        		if(jConfigObj!=null && jConfigObj.has("extraoctkey"))
        		{
        			String keys = jConfigObj.getString("extraoctkey");
    				Cc.appendOCTKey(keys);
        		}
        		
        		if(jConfigObj!=null && jConfigObj.has("extrasydkey"))
        		{
        			String keys = jConfigObj.getString("extrasydkey");
    				Cc.appendSYDKey(keys);
        		}
        		
        		if(jConfigObj!=null && jConfigObj.has("extratoukey"))
        		{
        			String keys = jConfigObj.getString("extratoukey");
    				Cc.appendTOUKey(keys);
        		}
        		if(jConfigObj!=null && jConfigObj.has("ireserver"))
        		{
        			String keys = jConfigObj.getString("ireserver");
    				CityGroups.setIREServerFlag(keys);
        		}
        		
        		// "1" turns address use on; any other value turns it off.
        		if(jConfigObj!=null && jConfigObj.has("useaddress"))
        		{
        			String key = jConfigObj.getString("useaddress");
        			if(key.equals("1"))
        				Config.bUseAddressInGoogleMap = true;
        			else
        				Config.bUseAddressInGoogleMap = false;
        		}

        	}catch(Exception ex)
        	{
        		
        	}
        	return event;
        }

        /**
         * Runs on the UI thread. Without an activity the task only marks initialization done. An
         * empty event hides the banner row. Otherwise the row is shown and the text scrolls.
         */
        @Override
        protected void onPostExecute(String event) {
        	try{
        		if(mActivity==null)
        		{
        			bInitialized = true;
    				return;
        		}
        		MainActivity.changeMenuIcon();
        		LinearLayout ll = (LinearLayout) mActivity.findViewById(R.id.llTrafficAccident);
        		if(event==null || event.isEmpty())
            	{
            		ll.setVisibility(View.GONE);
            		bInitialized = true;
            		return;
            	}
            	ll.setVisibility(LinearLayout.VISIBLE);
            	HorizontalScrollView sv = (HorizontalScrollView) mActivity.findViewById(R.id.svTrafficAccident);
            	sv.setVisibility(HorizontalScrollView.VISIBLE);
            	TextView tv = (TextView) mActivity.findViewById(R.id.tvTrafficAccident);
            	
    			tv.setText(Html.fromHtml(event));
    			Animation animation;
    			
    			animation = AnimationUtils.loadAnimation(mActivity, R.anim.longlefttoright);
    			
    			// The scroll time grows with string length, markup included: 200 ms per character
    			// beyond 15, plus 10 s. For example, 115 characters gives 100 × 200 + 10000 =
    			// 30000 ms.
    			int len = event.length() - 15; 
                if(len<0)
                	len = 0;
    			
    			int  duration = len * (200) + 10000;
    			animation.setDuration(duration);
    			tv.startAnimation(animation);
    			
    			// The click handler is attached only when an upgrade hint is part of the text.
    			if(hasNewVersion)
    			{
    				tv.setOnClickListener(clickUpgrade);
    			}
    			
        	}catch(Exception ex)
        	{
        		
        	}
        	// Reached after the try completes or an exception is swallowed; the early returns
        	// above set the flag themselves.
        	bInitialized = true;
        }
    }
	View.OnClickListener clickUpgrade = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ mContext.getPackageName()));
			try{
				mContext.startActivity(intent);
			}catch(ActivityNotFoundException ex)
			{
				ex.printStackTrace();
			}
		}
	};
	/**
	 * Shows an arbitrary event in the same banner, using the activity stored by
	 * showEventAndSetDownloadSourceType. An empty event returns without hiding the row. The base
	 * time is 3 s instead of 10 s, so 40 characters gives 25 × 200 + 3000 = 8000 ms. If no
	 * activity has been stored yet, the exception is caught and printed.
	 */
	public static void startScrollText(String event)
	{
		try{
			LinearLayout ll = (LinearLayout) mActivity2.findViewById(R.id.llTrafficAccident);
			if(event==null || event.isEmpty())
	    	{
	    		return;
	    	}
			ll.setVisibility(LinearLayout.VISIBLE);
        	HorizontalScrollView sv = (HorizontalScrollView) mActivity2.findViewById(R.id.svTrafficAccident);
        	sv.setVisibility(HorizontalScrollView.VISIBLE);
        	
        	TextView tv = (TextView) mActivity2.findViewById(R.id.tvTrafficAccident);
			
 			tv.setText(Html.fromHtml(event));
 			Animation animation;
 			
			animation = AnimationUtils.loadAnimation(mActivity2, R.anim.longlefttoright);
			int len = event.length() - 15; 
            if(len<0)
            	len = 0;
			
			int  duration = len * (200) + 3000;
			animation.setDuration(duration);
 			tv.startAnimation(animation);
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Sends the same configuration request with flag 0, testing off and an empty font type. It
	 * does nothing when no city is configured, and failures are ignored.
	 */
	public static void logout()
	{
		try{
			if(Config.cityId!=null && Config.cityId.size()>0)
        		Cc.getConfigAndWriteLog(Config.cityId.get(0), mCurVersion, Config.mSerialNo, 0, Config.dbMainFile, Config.sn, getPackageName()+Config.aName, false, "");
		
		}catch(Exception ex)
		{
			
		}
	}
	/**
	 * Returns an empty string when no context has been stored yet, so callers append Config.aName
	 * to nothing.
	 */
	public static String getPackageName()
	{
		String packageName = "";
		try{
			packageName = mContext.getPackageName();
		}catch(Exception ex)
		{
			
		}
		return packageName;
	}
}
