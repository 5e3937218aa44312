/*
 * Builds CSV text of camera locations and links from several regional feeds and a national speed
 * camera list, and writes each result to a file. Most get…Data methods download a feed into a
 * temporary file under the given directory, and a parse method turns it into lines of four
 * comma-separated fields: place text, an image link or speed info, then two coordinates. Some
 * outputs join two downloads: the highway and country feeds build a cctvid-to-URL map from one
 * file and take positions from another. parseHighwayImage and parseTrafficImage read such lines
 * back into NearbyQueryInfo objects.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class GetTpeNtpTrafficImageData {
	public static final String UTF8_BOM = "\uFEFF";
	
	private static final String USER_AGENT = "Mozilla/5.0";
	public boolean bHttpDownloadOk = false;

	/**
	 * Gates the console tracing in the download and parse methods; main and getAllTrafficImage set
	 * it to true.
	 */
	public boolean DEBUG = false;
	
	/**
	 * Turns a JSON response with a boolean success flag and result.records into CSV lines of
	 * address, "direction speed-limit" text, latitude and longitude. Any exception, such as a
	 * missing success key, is printed and the lines built so far are returned, which is empty if
	 * it happened before the loop.
	 */
	private String composeSpeedCameraCSV(String respondString){
		StringBuilder sb = new StringBuilder();
		try{
			
			JSONObject jsonObject = new JSONObject(respondString);
			Boolean success = jsonObject.getBoolean("success");
			if(success!=null && success){
				JSONArray jsonArray = jsonObject.getJSONObject("result").getJSONArray("records");
				// Starts at index 1, so record 0 is never emitted.
				for(int i=1;i<jsonArray.length();i++){
					JSONObject json = jsonArray.getJSONObject(i);
					String RegionName = new StringBuilder(String.valueOf(json.getString("CityName"))).append(json.getString("RegionName")).toString();
					String RoadName = new StringBuilder(String.valueOf(json.getString("DeptNm"))).append(json.getString("BranchNm")).toString();
					String Address = json.getString("Address");
					String LocationMile = json.getString("limit");
					String Car= json.getString("direct");
					// A missing or unparsable coordinate stays 0.0 instead of dropping the record.
					double xvalue = 0.0;
					try{
						xvalue = Double.parseDouble(json.getString("Latitude"));
					}catch(Exception e){}
					double yvalue = 0.0;
					try{
						yvalue = Double.parseDouble(json.getString("Longitude"));
					}catch(Exception e){}
					// An empty direction gets the fixed default label, so the info field always
					// has a direction part.
					if(Car.isEmpty()){
						Car = "雙向";
					}
					
					String pointinfo = new StringBuilder(String.valueOf(Car)).append(" 速限:").append(LocationMile).toString();
					
					// pointinfo always holds the speed-limit label, so in practice only an empty
					// Address skips a record.
					if(!Address.isEmpty() && !pointinfo.isEmpty()){
						if(!sb.toString().isEmpty()){
							sb.append("\n");
						}
						// Commas and line breaks are stripped so each record stays one line of
						// exactly four fields; for example "No. 5, Sec 2" becomes "No. 5 Sec 2".
						String tmp = Address.replace(",", "").replace("\n", "").replace("\r", "");
						String tmp2 = pointinfo.replace(",", "").replace("\n", "").replace("\r", "");
						sb.append(new StringBuilder(String.valueOf(tmp)).append(",").append(tmp2).append(",").append(xvalue).append(",").append(yvalue).toString());
					}
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	// HTTP GET request
	@SuppressWarnings("resource")
	private String downloadWithRetry(String websiteLoc, String outputFilePath, int nTry){
		// Makes up to nTry GET attempts and stops at the first HTTP 200, whose body is read fully
		// into memory and decoded as UTF-8. That text is written to outputFilePath and returned.
		// If no attempt succeeds, or nTry is 0 or less, null is returned and nothing is written. A
		// non-200 reply and an exception each use up one attempt.
		int responseCode = 0;
		InputStream is = null;
		HttpsURLConnection con = null;
		String ret = null;
		while(nTry>0){
			try{
				if(DEBUG)
					System.out.println("[BUS] Downloading ...."+websiteLoc);
				String url = websiteLoc;
				URL obj = new URL(url);
				// Runs before every attempt and replaces the process-wide default socket factory.
				// The cast below means an http URL throws ClassCastException, which the generic
				// handler catches and counts as a failed attempt.
				trustAllCertificates();				
				con = (HttpsURLConnection) obj.openConnection();
		 
				// optional default is GET
				con.setRequestMethod("GET");
		 
				//add request header
				con.setRequestProperty("User-Agent", USER_AGENT);
		 
				responseCode = con.getResponseCode();
		 
				if(responseCode==HttpURLConnection.HTTP_OK){
					is = con.getInputStream();      // Get the input stream
					ByteArrayOutputStream output = new ByteArrayOutputStream(); // To capture data.
					
					byte[] buffer = new byte[8 * 1024];
	                int bytesRead = 0;
	                // The loop stops when read returns -1 at end of stream; a non-empty buffer
	                // never yields 0.
	                while ((bytesRead = is.read(buffer)) > 0) {
	                    output.write(buffer, 0, bytesRead);
	                }
	                byte[] data = output.toByteArray();  
	                
	                ret = new String(data, "UTF-8");
	                output.close();
	                is.close();
					if(DEBUG)
						System.out.println("File downloaded to "+outputFilePath);
				}else{
					if(DEBUG){
						System.out.println("No file to download. Server replied HTTP code: " + responseCode);
					}
				}
				con.disconnect();
			}catch(MalformedURLException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// Closing again here covers the paths where an exception skipped the closes inside
				// the try.
				if(is!=null){
					try{
						is.close();
					}catch(IOException e){
						e.printStackTrace();
					}
				}
				if(con!=null){
					con.disconnect();
				}
			}

			// Any non-null body ends the retries, even an empty string from a 200 with no content.
			if(ret!=null){
				break;
			}
			nTry-=1;
			if(DEBUG) System.err.println("Retry downloading http, nTry="+nTry);

		}
		// Only a successful download touches the output file, so a failed run leaves any earlier
		// file in place.
		if(ret!=null){
			FileUtil.writeFile(outputFilePath, ret);
		}
		return ret;
        

	}
	/**
	 * Builds a TLS context from the platform default key and trust managers, because both
	 * arguments are null. It then installs that context's socket factory as the default for every
	 * HttpsURLConnection opened later in this JVM. Failures are printed and the previous default
	 * stays.
	 */
	private static void trustAllCertificates() {
	    SSLContext sc;
	    try {
	        sc = SSLContext.getInstance("TLS");
	        sc.init(null, null, new SecureRandom());
	
	        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

	
	/**
	 * Runs the Kaohsiung, Taichung, highway and Tainan extractors and then the speed camera fetch,
	 * each writing one CSV into path. Only path is created here; intermediate downloads go to the
	 * relative tmp directory, which this method does not create.
	 */
	public static void getAllTrafficImage(String path){
		GetTpeNtpTrafficImageData obj = new GetTpeNtpTrafficImageData();
		obj.DEBUG = true;
		File saveFolder = new File(path);
    	saveFolder = new File(path);
		if(!saveFolder.exists()){
			saveFolder.mkdirs();
		}
		// Each of the calls below ignores the boolean result and continues even if an earlier
		// source produced nothing.
		obj.getKaoHsungTrafficImageData("tmp", path+"/"+"kstrafficimage.csv");
		
		obj.getTaiChungTrafficImageData("tmp", path+"/"+"taichungtrafficimage.csv");
		
		obj.getHighwayTrafficImageData("tmp", path+"/"+"highwaytrafficimage.csv");
		
		obj.getTainanTrafficImageData("tmp", path+"/"+"tainantrafficimage.csv");
		// The speed camera file is written as speedcameratw.csv inside path.
		obj.getSpeedCameraData(path);
	}

	/**
	 * Command-line entry that runs only the Kaohsiung extraction into KaoHsungTrafficImage, with
	 * intermediates in the relative tmp directory. It also creates one extra empty directory.
	 */
	public static void main(String[] args) {
		GetTpeNtpTrafficImageData obj = new GetTpeNtpTrafficImageData();
		obj.DEBUG = true;
		File saveFolder = new File("alltracfficimagedata");
    	saveFolder = new File("KaoHsungTrafficImage");
		if(!saveFolder.exists()){
			saveFolder.mkdirs();
		}
		obj.getKaoHsungTrafficImageData("tmp", "KaoHsungTrafficImage/"+"kstrafficimage.csv");
		saveFolder = new File("CountryTrafficImagexxx");
		if(!saveFolder.exists()){
			saveFolder.mkdirs();
		}
	}
	/**
	 * Turns KML Placemark objects into CSV lines of name, ccd_id followed by the camera id, y
	 * coordinate, then x coordinate. Any exception, including a null array from parsingKMLFile, is
	 * swallowed and the lines built so far are returned.
	 */
	public String composeTpeCameraCSV(JSONArray jsonArray, String ccd_id){
		StringBuilder sb = new StringBuilder();
		try{
			for(int i=0;i<jsonArray.length();i++){
				JSONObject json = jsonArray.getJSONObject(i);
				String camerapos = json.getString("name");
				camerapos = camerapos.replace(",", "").replace("\n", "").replace("\r", "");
				// Removes every parenthesised part, matched lazily, so "Road A(north)" becomes
				// "Road A".
				String cameraposx = camerapos.replaceAll("\\(.*?\\)","");
				
				String yx  = json.getJSONObject("Point").getString("coordinates");
				// The KML coordinates text is "x,y" or "x,y,z"; only the first two parts are used,
				// and fewer than two parts throws and ends the loop.
				String [] splitX = yx.split(",");
				String xvalue = splitX[0];
				String yvalue = splitX[1];
				String encodeDesp  = json.getString("description");
				// Keeps only the digits after cctvid=, so "…cctvid=123&…" gives "123"; with no
				// match, replaceAll returns the whole description unchanged.
				String cctvid = encodeDesp.replaceAll(".*?cctvid=(\\d+).*", "$1");
				if(!sb.toString().isEmpty()){
					sb.append("\n");
				}
				// Coordinates are written y before x, matching the lat-then-lng order that the
				// parseHighwayImage and parseTrafficImage readers expect in fields 2 and 3.
				sb.append(new StringBuilder(String.valueOf(cameraposx)).append(",").append(ccd_id).append(cctvid).append(",").append(yvalue).append(",").append(xvalue).toString());
			}
				
		}catch(Exception e){
			
		}
		return sb.toString();
	}

	/**
	 * Starts a DownloadThread built from this instance, the address and the target path, then
	 * blocks in join until it ends, so the download is effectively synchronous. The result is
	 * always false, even after an interrupt, so callers ignore it and go on to read tmpxmlFile
	 * either way.
	 */
	public boolean downloadBusInfo(String addr, String tmpxmlFile){
		DownloadThread downThread = new DownloadThread(this, addr, tmpxmlFile);
		downThread.start();
		try {
			downThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * For http URLs, the body is streamed straight to toLocation on 200, 301, 302 and 303. On 301
	 * and 302 the request is repeated at the Location target when it differs from the current URL.
	 * Returns true after 200 or 303, or after a 301/302 with no new target. For any other status,
	 * or an I/O error, it returns whether a 301/302 was seen earlier. https URLs get a single
	 * downloadWithRetry attempt and return whether it succeeded.
	 */
	public boolean downloadBusInfoInside(String downloadURL, String toLocation) {
        boolean retHTTPCode302 = false;
        boolean ret = true;
        
        FileOutputStream fos = null;
        InputStream is = null;
        int responseCode = 0;
        // Spaces encoded as plus signs become %20 before the URL is used in this http branch.
        String encodedURL = downloadURL.replace("+", "%20");
        
        // The test looks for "https" anywhere in the string, not only in the scheme.
        if(encodedURL.contains("https")==false){
            while(true){
	            HttpURLConnection conn = null;
	            try {
	            	if(DEBUG)
						System.out.println("[BUS] Downloading "+"...."+encodedURL);
	                URL url = new URL(encodedURL);
	                conn = (HttpURLConnection) url.openConnection();

	                conn.setRequestMethod("GET");
	                conn.setRequestProperty("User-Agent", USER_AGENT);

	                responseCode = conn.getResponseCode();


	                // always check HTTP response code first
	                if (responseCode == HttpURLConnection.HTTP_OK ||
	                		responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
	                		responseCode == 302 || responseCode==301 ) {
	                    is = conn.getInputStream();      // Get the input stream

	                    // Each pass opens the file anew and truncates it, so after a redirect
	                    // chain only the last body remains.
	                    fos = new FileOutputStream(toLocation);             // Open output file stream

	                    byte[] buffer = new byte[8 * 1024];

	                    int bytesRead;

	                    while ((bytesRead = is.read(buffer)) > 0) {
	                        fos.write(buffer, 0, bytesRead);
	                    }

	                    fos.close();
	                    is.close();

	                    if(DEBUG)
	                    	System.out.println("File downloaded to "+toLocation);

	                    // on a redirect status, download again from the Location target
	                    if(responseCode==302 || responseCode==301){
	                    	retHTTPCode302 = true;
	                    	String location = conn.getHeaderField("Location");
	                    	// A relative Location value is resolved against the current URL, so
	                    	// "/a/b" on the current host becomes an absolute link.
	                    	String nextURL = location==null ? null : new URL(url, location).toString();
	                    	// Redirects are followed until a target repeats the current URL; the
	                    	// finally block below still runs on continue and disconnects this
	                    	// connection.
	                    	if(nextURL!=null && !nextURL.equals(encodedURL)){
	                    		encodedURL = nextURL;
	                    		continue;
	                    	}
	                    }
	                } else {
	                    if(DEBUG)
	                    	System.out.println("No file to download. Server replied HTTP code: " + responseCode);
	                    // A failing status after a redirect still returns true, because
	                    // retHTTPCode302 records that a redirect was seen.
	                    ret = retHTTPCode302;
	                }
	                conn.disconnect();
	            } catch(MalformedURLException e) {
	                ret = retHTTPCode302;
	                e.printStackTrace();
	            }catch(IOException e) {
	                ret = retHTTPCode302;
	                e.printStackTrace();
	            }finally{
	                if(fos!=null){
	                    try{
	                        fos.close();
	                    }catch(IOException e){
	                        e.printStackTrace();
	                    }
	                }
	                if(is!=null){
	                    try{
	                        is.close();
	                    }catch(IOException e){
	                        e.printStackTrace();
	                    }
	                }
	                if(conn!=null){
	                    conn.disconnect();
	                }
	            }
	            // Reached on every pass that does not continue, so the loop repeats only for a new
	            // redirect target.
	            return ret;
            }
        }else{
        	// The original downloadURL is passed, so the plus-to-%20 replacement does not apply to
        	// https downloads.
        	return downloadWithRetry(downloadURL, toLocation, 1) != null;
        }

	}	
	
	/**
	 * Downloads the Chiayi XML into camerachiayi.json under outputDir and returns its CSV lines,
	 * or an empty string if parsing fails inside the loop before any row.
	 */
	public String getChiayiTrafficImageData(String outputDir) {
		String tmpJSONFile = outputDir+"/"+"camerachiayi.json";
		String downloadHighwaySiteStatic = "http://61.60.38.53/xmlcenter/cctv_info.xml";
		downloadBusInfo(downloadHighwaySiteStatic, tmpJSONFile);
		tmpJSONFile = outputDir+"/"+"camerachiayi.json";
		return this.parseChiayiCCTVFile(tmpJSONFile);
	}
	/**
	 * Two-step join. The dynamic feed is parsed first into a cctvid-to-URL map, and then the
	 * static feed supplies positions for the ids found in that map. Type 1 tells both parsers the
	 * files are plain XML, so no gunzip step runs.
	 */
	public String getCountryTrafficImageData(String outputDir) {
		String tmpJSONFile = outputDir+"/"+"cameracountryurl.json";
		
		String downloadHighwaySiteDynamic = "http://tdata.thb.gov.tw/thbOd/download/cctv/value/xml";
		downloadBusInfo(downloadHighwaySiteDynamic, tmpJSONFile);
		HashMap urlMap = parseHighwayDynamicCCTVFile(tmpJSONFile, 1);
		tmpJSONFile = outputDir+"/"+"cameracountry.json";
		String downloadHighwaySiteStatic = "http://tdata.thb.gov.tw/thbOd/download/cctv/info/xml";
		downloadBusInfo(downloadHighwaySiteStatic, tmpJSONFile);
		return parseHighwayStaticCCTVFile(urlMap, tmpJSONFile, 1);
	}
	
	/**
	 * Builds the highway CSV from the gzipped dynamic and static feeds, appends the country lines,
	 * and writes the combined text to outputFile. It returns true whatever the download or parse
	 * outcome.
	 */
	public boolean getHighwayTrafficImageData(String outputDir, String outputFile) {
		String tmpJSONFile = outputDir+"/"+"camerahighwayurl.json";
		String downloadHighwaySiteDynamic = "http://tisvcloud.freeway.gov.tw/cctv_value.xml.gz";
		downloadBusInfo(downloadHighwaySiteDynamic, tmpJSONFile);
		// Type 0 makes the parser gunzip the download to a sibling file ending in "un" before
		// reading it.
		HashMap urlMap = parseHighwayDynamicCCTVFile(tmpJSONFile, 0);
		tmpJSONFile = outputDir+"/"+"camerahighway.json";
		String downloadHighwaySiteStatic = "http://tisvcloud.freeway.gov.tw/cctv_info.xml.gz";
		downloadBusInfo(downloadHighwaySiteStatic, tmpJSONFile);
		
		String ret = parseHighwayStaticCCTVFile(urlMap, tmpJSONFile, 0);
		
		String retCountry = this.getCountryTrafficImageData(outputDir);
		// Joined with a newline even when either part is empty, which can leave a blank line in
		// the output.
		ret = ret+"\n"+retCountry;
		FileUtil.writeFile(outputFile, ret);
		return true;
	}
	/**
	 * Downloads the Kaohsiung XML to cameraks.json under outputDir, converts it, and writes the
	 * CSV to outputFile. It always returns true.
	 */
	public boolean getKaoHsungTrafficImageData(String outputDir, String outputFile) {
		String tmpJSONFile = outputDir+"/"+"cameraks.json";
		String downloadTPESite = "http://xml11.kctmc.nat.gov.tw:8080/XML/cctv_info.xml";
		downloadBusInfo(downloadTPESite, tmpJSONFile);
		String ret = this.parseKSCCTVFile(tmpJSONFile);
		FileUtil.writeFile(outputFile, ret);
		return true;
	}
	/**
	 * Taipei and New Taipei chain. The first script download yields the KML link through
	 * getKmlUrl, and the KML yields placemarks. A second script yields the image-link prefix
	 * ending in ccd_id=. composeTpeCameraCSV joins the placemarks and the prefix, and the New
	 * Taipei JSON lines are appended. Each step reads the file written by the step before it, so
	 * the order cannot change.
	 */
	public boolean getTrafficImageData(String outputDir, String outputFile) {
		String tmpJSONFile = outputDir+"/"+"cameratpe.json";
		String downloadTPESite = "http://tms.bote.taipei.gov.tw/ttc2/js/serverXml.js?v=20131125";
		downloadBusInfo(downloadTPESite, tmpJSONFile);
		String kmlSiteStr = getKmlUrl(tmpJSONFile);
		tmpJSONFile = outputDir+"/"+"tpecamera.kml";
		downloadBusInfo(kmlSiteStr, tmpJSONFile);
		JSONArray jsonArray = parsingKMLFile(tmpJSONFile);

		tmpJSONFile = outputDir+"/"+"needInfo.html";
		String downloadNeedServiceSite = "http://tms.bote.taipei.gov.tw/ttc2/js/ttc2.js?ver=20131125";
		downloadBusInfo(downloadNeedServiceSite, tmpJSONFile);
		// An empty prefix comes back when the pattern is not found, leaving only the camera id in
		// field 2.
		String kmlServiceCode = getNeedInfo(tmpJSONFile);
		
		String ret = composeTpeCameraCSV(jsonArray, kmlServiceCode);
		
		String downloadNTPSite = "http://atis.ntpc.gov.tw/api/ATMSDeviceVisible";
		tmpJSONFile = outputDir+"/"+"camerantp.json";
		downloadBusInfo(downloadNTPSite, tmpJSONFile);
		String retNTP = parseNTPKMLFile(tmpJSONFile);
		// Added after a newline even when either part is empty.
		ret = ret+"\n"+retNTP;
		FileUtil.writeFile(outputFile, ret);
		return true;
	}
	/**
	 * Uses the same cameraks.json temporary name as the Kaohsiung and Tainan fetchers, so each
	 * call overwrites it and these must not run at the same time on one outputDir.
	 */
	public boolean getTaiChungTrafficImageData(String outputDir, String outputFile) {
		String tmpJSONFile = outputDir+"/"+"cameraks.json";
		String downloadTPESite = "http://e-traffic.taichung.gov.tw/taichungexportxml/CCTV_Info.ashx";
		downloadBusInfo(downloadTPESite, tmpJSONFile);
		String ret = this.parseTaiChungCCTVFile(tmpJSONFile);
		FileUtil.writeFile(outputFile, ret);
		return true;
	}
	/**
	 * Builds Tainan lines from a JSON array download and appends Chiayi lines only when there are
	 * any. The result goes to outputFile and the method always returns true.
	 */
	public boolean getTainanTrafficImageData(String outputDir, String outputFile) {
		String tmpJSONFile = outputDir+"/"+"cameraks.json";
		String downloadTPESite = "http://60.249.210.49/opendata/pub/json/cctv/20170614/cctv_info.xml";
		downloadBusInfo(downloadTPESite, tmpJSONFile);
		String ret = this.parseTainanCCTVFile(tmpJSONFile);
		String chiayi = this.getChiayiTrafficImageData(outputDir);
		// Unlike the highway and Taipei joins, this one checks for empty text, so no stray blank
		// line appears when Chiayi yields nothing.
		if(!chiayi.isEmpty()){
			ret = ret+"\n"+chiayi;
		}
		FileUtil.writeFile(outputFile, ret);
		return true;
	}

	/**
	 * Decompresses a gzip file to unzipFilePath in 1 KB chunks. Errors are printed and may leave a
	 * partial output file, and the finally block closes both file streams even after an exception.
	 */
	public void gunzipIt(String filePath, String unzipFilePath){
		byte[] buffer = new byte[1024];
		FileInputStream fis = null;
		FileOutputStream out = null;
		try{
    		fis = new FileInputStream(filePath);
    		GZIPInputStream gzis = new GZIPInputStream(fis);

    		out = new FileOutputStream(unzipFilePath);

    		int len;
    		// A read of 0 ends the copy the same way -1 does, since a 1 KB buffer gives 0 only at
    		// end of stream.
    		while ((len = gzis.read(buffer)) > 0) {
    			out.write(buffer, 0, len);
    		}
    		gzis.close();
    		out.close();
    		System.out.println("Done");
    	}catch(IOException ex){
    	   ex.printStackTrace();
    	}finally{
    		if(fis!=null){
    			try{
    				fis.close();
    			}catch(IOException e){
    				e.printStackTrace();
    			}
    		}
    		if(out!=null){
    			try{
    				out.close();
    			}catch(IOException e){
    				e.printStackTrace();
    			}
    		}
    	}

	}
    /**
     * Reads the saved XML and converts it with org.json, then emits one line per
     * XML_Head/Infos/Info entry: roadsection, a Chiayi view link, py, then px. Lines built before
     * an exception inside the loop are kept.
     */
    public String parseChiayiCCTVFile(String xmlLoc){
    	String ret = "";

    	StringBuilder sb = new StringBuilder();
    	try{
    		String[] sRet;
    		sRet = FileUtil.readLine(xmlLoc);
        	int nlen=0;
        	for(nlen=0;nlen<sRet.length;nlen++){
        		// The lines are appended with no separator between them.
        		sb.append(sRet[nlen]);            		
        	}
        	JSONObject busInfo = XML.toJSONObject(sb.toString()); 
        	if(DEBUG)
        		System.out.println(busInfo);
        	// org.json produces an array only for repeated Info elements, so a file with a single
        	// camera makes getJSONArray throw.
        	JSONArray jsonArray = busInfo.getJSONObject("XML_Head").getJSONObject("Infos").getJSONArray("Info");
        	sb = new StringBuilder();
        	for(int i=0;i<jsonArray.length();i++){
        		JSONObject json = jsonArray.getJSONObject(i);
        		double dpx = 0.0;
        		double dpy = 0.0;
        		dpx = json.getDouble("px");
        		dpy = json.getDouble("py");
        		String pos = json.getString("roadsection");	
        		pos = pos.replace(",", "").replace("\n", "").replace("\r", "");
        		
        		String id = json.getString("cctvid");
        		// Drops the first five characters of cctvid, so an id "ABCDE123" gives "123"; an
        		// id shorter than five characters throws and stops the remaining rows.
        		String url = "http://e-traffic.chiayi.gov.tw/ATIS_CYC/Device/Showcctv?id="+id.substring(5);
        		if(!sb.toString().isEmpty()){
        			sb.append("\n");
        		}
        		// py is written before px, so field 2 holds py and field 3 holds px when the line
        		// is read back as lat and lng.
        		sb.append(new StringBuilder(String.valueOf(pos)).append(",").append(url).append(",").append(dpy).append(",").append(dpx).toString());
        	}
    	}catch (Exception e) {
        	e.printStackTrace();
        }
    	ret = sb.toString();

    	return ret;
    }
    /**
     * Same XML shape and row order as the Chiayi parser; only the view link differs, and it
     * carries a fixed width and height.
     */
    public String parseKSCCTVFile(String xmlLoc){
    	String ret = "";

    	StringBuilder sb = new StringBuilder();
    	try{
    		String[] sRet;
    		sRet = FileUtil.readLine(xmlLoc);
        	int nlen=0;
        	for(nlen=0;nlen<sRet.length;nlen++){
        		sb.append(sRet[nlen]);            		
        	}
        	JSONObject busInfo = XML.toJSONObject(sb.toString()); 
        	if(DEBUG)
        		System.out.println(busInfo);
        	JSONArray jsonArray = busInfo.getJSONObject("XML_Head").getJSONObject("Infos").getJSONArray("Info");
        	sb = new StringBuilder();
        	for(int i=0;i<jsonArray.length();i++){
        		JSONObject json = jsonArray.getJSONObject(i);
        		double dpx = 0.0;
        		double dpy = 0.0;
        		dpx = json.getDouble("px");
        		dpy = json.getDouble("py");
        		String pos = json.getString("roadsection");	
        		pos = pos.replace(",", "").replace("\n", "").replace("\r", "");
        		
        		String id = json.getString("cctvid");
        		// The same five-character prefix is cut from cctvid before it is put into the
        		// link.
        		String url = "http://traffic.kctmc.nat.gov.tw/CCTV/cctv_view_atis.jsp?cctv_id="+id.substring(5)+"&w=340&h=260";
        		if(!sb.toString().isEmpty()){
        			sb.append("\n");
        		}
        		sb.append(new StringBuilder(String.valueOf(pos)).append(",").append(url).append(",").append(dpy).append(",").append(dpx).toString());
        	}
    	}catch (Exception e) {
        	e.printStackTrace();
        }
    	ret = sb.toString();

    	return ret;

    }
    /**
     * Same structure as the Kaohsiung parser, with a Taichung view link built from cctvid minus
     * its first five characters.
     */
    public String parseTaiChungCCTVFile(String xmlLoc){
    	String ret = "";

    	StringBuilder sb = new StringBuilder();
    	try{
    		String[] sRet;
    		sRet = FileUtil.readLine(xmlLoc);
        	int nlen=0;
        	for(nlen=0;nlen<sRet.length;nlen++){
        		sb.append(sRet[nlen]);            		
        	}
        	JSONObject busInfo = XML.toJSONObject(sb.toString()); 
        	if(DEBUG)
        		System.out.println(busInfo);
        	JSONArray jsonArray = busInfo.getJSONObject("XML_Head").getJSONObject("Infos").getJSONArray("Info");
        	sb = new StringBuilder();
        	for(int i=0;i<jsonArray.length();i++){
        		JSONObject json = jsonArray.getJSONObject(i);
        		double dpx = 0.0;
        		double dpy = 0.0;
        		dpx = json.getDouble("px");
        		dpy = json.getDouble("py");
        		String pos = json.getString("roadsection");	
        		pos = pos.replace(",", "").replace("\n", "").replace("\r", "");
        		
        		String id = json.getString("cctvid");
        		String url = "http://e-traffic.taichung.gov.tw/ATIS_TCC/Device/Showcctv?id="+id.substring(5);
        		if(!sb.toString().isEmpty()){
        			sb.append("\n");
        		}
        		sb.append(new StringBuilder(String.valueOf(pos)).append(",").append(url).append(",").append(dpy).append(",").append(dpx).toString());
        	}
    	}catch (Exception e) {
        	e.printStackTrace();
        }
    	ret = sb.toString();

    	return ret;

    }
    /**
     * Reads a JSON array of camera objects and emits the position text, the given link, then the
     * value stored as yvalue, then xvalue. The values are copied as strings without parsing, so
     * they are not checked here.
     */
    public String parseTainanCCTVFile(String xmlLoc){
    	String ret = "";

    	StringBuilder sb = new StringBuilder();
    	try{
    		String[] sRet;
    		sRet = FileUtil.readLine(xmlLoc);
        	int nlen=0;
        	for(nlen=0;nlen<sRet.length;nlen++){
        		sb.append(sRet[nlen]);            		
        	}
        	
        	// Parsed as a JSON array whatever the download's name suggests, so the file must hold
        	// array text.
        	JSONArray busInfo = new JSONArray(sb.toString());
        	
        	if(DEBUG)
        		System.out.println(busInfo);
        	sb = new StringBuilder();
        	for(int i=0;i<busInfo.length();i++){
        		JSONObject json = busInfo.getJSONObject(i);
        		String xvalue = json.getString("經度");
        		String yvalue = json.getString("緯度");
        		String pos = json.getString("位置");	
        		pos = pos.replace(",", "").replace("\n", "").replace("\r", "");
        		
        		String id = json.getString("網址");
        		if(!sb.toString().isEmpty()){
        			sb.append("\n");
        		}
        		sb.append(new StringBuilder(String.valueOf(pos)).append(",").append(id).append(",").append(yvalue).append(",").append(xvalue).toString());
        	}
    	}catch (Exception e) {
        	e.printStackTrace();
        }
    	ret = sb.toString();

    	return ret;

    }
    /**
     * Reads the static camera XML, gunzipping first when type is 0, and emits position, the link
     * from urlMap, py and px for each camera. Rows with "-99" in the position and ids absent from
     * urlMap are skipped, so the output covers only cameras present in both feeds.
     */
    public String parseHighwayStaticCCTVFile(HashMap urlMap, String xmlLoc, int type){
    	String ret = "";

    	StringBuilder sb = new StringBuilder();
    	try{
    		if(type==0){
	    		// The unzipped copy is written beside the download as xmlLoc + "un", for example
	    		// camerahighway.json to camerahighway.jsonun.
	    		String tmpXmlLocUnzip = xmlLoc+"un";
	    		gunzipIt(xmlLoc, tmpXmlLocUnzip);
	    		xmlLoc = tmpXmlLocUnzip;
    		}
    		
    		String[] sRet;
    		sRet = FileUtil.readLine(xmlLoc);
        	int nlen=0;
        	for(nlen=0;nlen<sRet.length;nlen++){
        		sb.append(sRet[nlen]);            		
        	}
        	JSONObject busInfo = XML.toJSONObject(sb.toString()); 
        	JSONArray jsonArray = busInfo.getJSONObject("XML_Head").getJSONObject("Infos").getJSONArray("Info");
        	sb = new StringBuilder();
        	for(int i=0;i<jsonArray.length();i++){
        		JSONObject json = jsonArray.getJSONObject(i);
        		double dpx = 0.0;
        		double dpy = 0.0;
        		dpx = json.getDouble("px");
        		dpy = json.getDouble("py");
        		String pos = json.getString("roadsection");	
        		pos = pos.replace(",", "").replace("\n", "").replace("\r", "");
        		
        		String id = json.getString("cctvid");
        		
        		String url = (String)urlMap.get(id);
        		// "-99" in the position text marks a row to drop.
        		if(pos.contains("-99"))
        		{
        			continue;
        		}
        		if(url==null) continue;
        		if(!sb.toString().isEmpty()){
        			sb.append("\n");
        		}
        		// Commas in the link become "@@" so the line keeps four fields; parseHighwayImage
        		// and parseTrafficImage turn "@@" back into commas.
        		url = url.replace(",", "@@");
        		sb.append(new StringBuilder(String.valueOf(pos)).append(",").append(url).append(",").append(dpy).append(",").append(dpx).toString());
        	}
    	}catch (Exception e) {
        	e.printStackTrace();
        }
    	ret = sb.toString();

    	return ret;

    }
    /**
     * Builds a cctvid-to-url map from the dynamic XML, gunzipping first when type is 0. Urls equal
     * to "-99" are left out, and a repeated id keeps the last url seen. On an exception the
     * entries added so far are returned.
     */
    public HashMap parseHighwayDynamicCCTVFile(String xmlLoc, int type){
    	HashMap urlMap = new HashMap();
    	
    	StringBuilder sb = new StringBuilder();
    	try{
        	if(type==0){
	    		String tmpXmlLocUnzip = xmlLoc+"un";
	    		gunzipIt(xmlLoc, tmpXmlLocUnzip);
	    		xmlLoc = tmpXmlLocUnzip;
	    	}
    		String[] sRet;
    		sRet = FileUtil.readLine(xmlLoc);
        	int nlen=0;
        	for(nlen=0;nlen<sRet.length;nlen++){
        		sb.append(sRet[nlen]);            		
        	}
        	JSONObject busInfo = XML.toJSONObject(sb.toString()); 
        	JSONArray jsonArray = busInfo.getJSONObject("XML_Head").getJSONObject("Infos").getJSONArray("Info");
        	sb = new StringBuilder();
        	for(int i=0;i<jsonArray.length();i++){
        		JSONObject json = jsonArray.getJSONObject(i);
        		String id = json.getString("cctvid");
        		// get plus toString accepts a url that org.json parsed as a number as well as a
        		// string.
        		String url = json.get("url").toString();
        		if(url.equals("-99")){
        			continue;
        		}
        		urlMap.put(id, url);
        	}
    	}catch (Exception e) {
        	e.printStackTrace();

        }


    	return urlMap;

    }
    /**
     * Reads CSV lines back into a NearbyQueryInfo whose entries use field 0 as vicinity, field 1
     * as the image link and fields 2 and 3 as lat and lng. The place type is "highwaycamera:" with
     * a 1-based line number. One malformed line makes the whole result null.
     */
    public NearbyQueryInfo parseHighwayImage(String imageStrs){
    	ArrayList<NearbyInfo> nearbyInfos = new ArrayList<NearbyInfo>();
    	NearbyQueryInfo nearbyQueryInfo;
    	try{
    		// An empty input still splits into one empty line, whose missing fields throw, so the
    		// result is null rather than an empty list.
    		String strArray[] = imageStrs.split("\n");
    		int len = strArray.length;
    		for(int i=0;i<len;i++){
    			String buf = strArray[i];
    			// split drops trailing empty fields, so a line whose coordinates are missing has
    			// too few fields and fails.
    			String bufArray[] = buf.split(",");
    			String strNum = ""+(i+1);
    			String name = "Camera"+strNum;
    			String lat = bufArray[2];
    			String lng = bufArray[3];
    			double dlat = Double.parseDouble(lat);
    			double dlng = Double.parseDouble(lng);
    			String placeType = "highwaycamera:"+strNum;
    			// Restores the commas that parseHighwayStaticCCTVFile replaced with "@@".
    			String image_url = bufArray[1].replace("@@", ",");
    			String vicinity = bufArray[0];
    			double rating = 0.0;
    			String id = "";
    			NearbyInfo nearbyinfo = new NearbyInfo(dlat, dlng, vicinity, image_url, placeType,rating,id);
    			
    			nearbyInfos.add(nearbyinfo);
    		}
    		
    		nearbyQueryInfo = new NearbyQueryInfo(null, nearbyInfos);
    		
    	}catch(Exception e){
    		e.printStackTrace();
    		nearbyQueryInfo = null;
    	}
    	return nearbyQueryInfo;
    }

    /**
     * Same field mapping and failure rule as parseHighwayImage, with "trafficcamera:" and the line
     * number as place type.
     */
    public NearbyQueryInfo parseTrafficImage(String imageStrs){
    	ArrayList<NearbyInfo> nearbyInfos = new ArrayList<NearbyInfo>();
    	NearbyQueryInfo nearbyQueryInfo;
    	try{
    		String strArray[] = imageStrs.split("\n");
    		int len = strArray.length;
    		for(int i=0;i<len;i++){
    			String buf = strArray[i];
    			String bufArray[] = buf.split(",");
    			String strNum = ""+(i+1);
    			String name = "Camera"+strNum;
    			String lat = bufArray[2];
    			String lng = bufArray[3];
    			double dlat = Double.parseDouble(lat);
    			double dlng = Double.parseDouble(lng);
    			String placeType = "trafficcamera:"+strNum;
    			String image_url = bufArray[1].replace("@@", ",");
    			String vicinity = bufArray[0];
    			double rating = 0.0;
    			String id = "";
    			NearbyInfo nearbyinfo = new NearbyInfo(dlat, dlng, vicinity, image_url, placeType,rating,id);
    			
    			nearbyInfos.add(nearbyinfo);
    		}
    		
    		nearbyQueryInfo = new NearbyQueryInfo(null, nearbyInfos);
    		
    	}catch(Exception e){
    		e.printStackTrace();
    		nearbyQueryInfo = null;
    	}
    	return nearbyQueryInfo;
    }    
    /**
     * Reads a JSON array of devices and keeps only those whose TYPE is exactly "CCTV". Each
     * becomes position, a link built from ID, Y as lat, then X as lon. Lines built before an
     * exception are kept.
     */
    public String parseNTPKMLFile(String ntpPath){
    	String ret = "";
    	JSONArray jsonArray = null;
    	StringBuilder sb = new StringBuilder();
    	try{

        	String[] sRet = FileUtil.readLine(ntpPath);
        	int nlen=0;
        	for(nlen=0;nlen<sRet.length;nlen++){
        		sb.append(sRet[nlen]);            		
        	}
        	
        	jsonArray = new JSONArray(sb.toString());
        	
        	
        	if(DEBUG)
        		System.out.println(jsonArray);
        	sb = new StringBuilder();
        	
        	
        	for(int j=0;j<jsonArray.length();j++){
        		JSONObject b = jsonArray.getJSONObject(j);
        		// A device without TYPE throws and ends the loop, not just that device.
        		String buftag = b.getString("TYPE");
        		if(buftag.equals("CCTV")==false){
        			continue;
        		}
        		
        		double dlon = 0.0;
        		double dlat = 0.0;
        			
       			dlon = b.getDouble("X");
   				dlat = b.getDouble("Y");
        		
        		
        		String desp  = b.getString("POSITION");
        		desp = desp.replace(",", "").replace("\n", "").replace("\r", "");
        				
        		String ns = b.getString("ID");
    			String underDict = ns;
    			String dataurl = "http://atis.ntpc.gov.tw/ATIS/ShowFrame4CCTV/"+underDict;

				if(!sb.toString().isEmpty()){
        			sb.append("\n");
        		}
        		sb.append(new StringBuilder(String.valueOf(desp)).append(",").append(dataurl).append(",").append(dlat).append(",").append(dlon).toString());
        	}
    	}catch(Exception e){
    		e.printStackTrace();
    	}

     	ret = sb.toString();
     	return ret;
    }    
    /**
     * Joins the file's lines with no separator and passes the text to composeSpeedCameraCSV as one
     * JSON document.
     */
    public String parseSpeedCameraFile(String speedCameraFile){
    	String ret = "";
    	StringBuilder sb = new StringBuilder();
    	try{
    		String[] sRet = FileUtil.readLine(speedCameraFile);
        	int nlen=0;
        	for(nlen=0;nlen<sRet.length;nlen++){
        		sb.append(sRet[nlen]);            		
        	}  
        	ret = this.composeSpeedCameraCSV(sb.toString());
    	}catch(Exception e){
    		e.printStackTrace();
    		
    	}
    	return ret;
    }
    /**
     * Reads comma-separated text, skipping the first two lines. It keeps rows with exactly nine
     * fields and emits column 2 as address, columns 7 and 8 as direction and limit, then column 6
     * and column 5 as coordinates. Exceptions are swallowed silently.
     */
    public String parseSpeedCameraFileNew(String speedCameraFile){
    	String ret = "";
    	StringBuilder sb = new StringBuilder();
    	try{
        	String[] sRet = FileUtil.readLine(speedCameraFile);
        	int nlen=0;
        	// Starting at 2 skips the first two lines; a file with two lines or fewer gives an
        	// empty result.
        	for(nlen=2;nlen<sRet.length;nlen++){
        		String []sRetLine = sRet[nlen].split(",");
        		// A quoted field that contains a comma gives more than nine parts and the row is
        		// dropped. Because split drops trailing empties, a row with an empty last column
        		// also has too few parts.
        		if(sRetLine.length!=9) continue;
        		String Car = sRetLine[7];
        		String LocationMile = sRetLine[8];
        		String Address = sRetLine[2];
        		String xvalue = sRetLine[6];
        		// Column 6 is written before column 5, in the same order as xvalue then yvalue in
        		// the JSON path.
        		String yvalue = sRetLine[5];
        		
        				
				if(Car.isEmpty()){
					Car = "雙向";
				}
					
				String pointinfo = new StringBuilder(String.valueOf(Car)).append(" 速限:").append(LocationMile).toString();
					
				if(!Address.isEmpty() && !pointinfo.isEmpty()){
					if(!sb.toString().isEmpty()){
						sb.append("\n");
					}
					String tmp = Address.replace(",", "").replace("\n", "").replace("\r", "");
					String tmp2 = pointinfo.replace(",", "").replace("\n", "").replace("\r", "");
					sb.append(new StringBuilder(String.valueOf(tmp)).append(",").append(tmp2).append(",").append(xvalue).append(",").append(yvalue).toString());
				}
        		
        	}            		
    	}catch (Exception e) {
        }
    	ret = sb.toString();

     	return ret;
    }
    /**
     * Parses the saved KML with org.json and returns kml/Document/Folder/Placemark, or null on any
     * failure. A single Placemark is not an array and also yields null.
     */
    public JSONArray parsingKMLFile(String kmlPath){

    	JSONArray jsonArray = null;
    	StringBuilder sb = new StringBuilder();
    	try{

        	String[] sRet = FileUtil.readLine(kmlPath);
        	int nlen=0;
        	for(nlen=0;nlen<sRet.length;nlen++){
        		sb.append(sRet[nlen]);            		
        	}
        	JSONObject busInfo = XML.toJSONObject(sb.toString()); 
        	if(DEBUG)
        		System.out.println(busInfo.toString());
        	
        	jsonArray = busInfo.getJSONObject("kml").getJSONObject("Document").getJSONObject("Folder").getJSONArray("Placemark");
    	}catch(Exception e){
    		e.printStackTrace();
    	}
     	return jsonArray;
    }
    
    /**
     * Joins the script's lines and returns the first quoted value assigned to originalCctvKml, or
     * an empty string when no match is found.
     */
    public String getKmlUrl(String serverXmlFile){
    	String ret = "";
    	try{
        	String[] sRet = FileUtil.readLine(serverXmlFile);
        	StringBuilder bufferedInputStream = new StringBuilder();
        	int nlen=0;
        	for(nlen=0;nlen<sRet.length;nlen++){
        		bufferedInputStream.append(sRet[nlen]);            		
        	}
        	// The lazy group stops at the first closing quote, so the value cannot contain a
        	// quote.
        	Pattern pp = Pattern.compile("originalCctvKml = \"(.*?)\"");
        	Matcher mm = pp.matcher(bufferedInputStream.toString());
        	if(mm.find()==true){
        		ret = mm.group(1);
        	}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	return ret;
    }
    /**
     * Extracts the link prefix that follows needInfo = "src=\" in an else branch, up to and
     * including ccd_id=. The text must match exactly, with five tab characters after the brace. An
     * empty string comes back otherwise.
     */
    public String getNeedInfo(String pageHtmlName){
    	String ret = "";
    	try{
			String[] sRet = FileUtil.readLine(pageHtmlName);
        	StringBuilder bufferedInputStream = new StringBuilder();
        	int nlen=0;
        	for(nlen=0;nlen<sRet.length;nlen++){
        		bufferedInputStream.append(sRet[nlen]);            		
        	}
        	Pattern pp = Pattern.compile("else\\{\t\t\t\t\tneedInfo = \"src=\\\\\"(.*?ccd_id=)\"");
        	Matcher mm = pp.matcher(bufferedInputStream.toString());
        	if(mm.find()==true){
        		ret = mm.group(1);
        	}

		} catch (Exception e) {
			e.printStackTrace();
		}
    	return ret;
    }
    /**
     * The https branch of downloadBusInfoInside returns true only when the download succeeded, so
     * the else branch parses a freshly written temporary file. That file goes under the relative
     * tmp directory regardless of outputDir.
     */
    public boolean getSpeedCameraData(String outputDir) {
		String speedCamerTw = "https://data.moi.gov.tw/MoiOD/System/DownloadFile.aspx?DATA=951BCEB2-CE49-4E5A-A2BC-AECC2084D340";
		String speedCamerTwTmp = "tmp/speedCameraTw.csv";
		boolean ret = true;
		// downloadBusInfo always returns false, so downloadBusInfoInside is called directly
		// because only its result can gate the parsing.
		if(downloadBusInfoInside(speedCamerTw,speedCamerTwTmp) == false)
		{
			System.out.println("Can't download "+speedCamerTw);
			ret = false;
		}else{
			String strRet = this.parseSpeedCameraFileNew(speedCamerTwTmp);
			FileUtil.writeFile(outputDir+"/"+"speedcameratw.csv", strRet);
		}
		return ret;
	}
}
