/*
 * Collects parking-lot records from several open-data feeds and turns them into either a
 * comma-separated cache file or lists of NearbyInfo objects. The "tpe" and "ntp" descriptions are
 * parsed by parseTpeParkingLot and parseNtpParkingLot into twelve-field rows, with TWD97
 * coordinates converted to latitude and longitude by convertTw97ToLatLng. getTpeParkingLot writes
 * those rows to one file. parseParkingLotTpe later splits the rows again and joins them with live
 * free-space counts, held in a map keyed by the same "parkinglot:" ids. The "ksn" and "tao" feeds
 * build NearbyInfo lists directly, through downloadBusInfoInsideBuffer, which returns null when a
 * download fails.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

import uk.me.jstott.jcoord.LatLng;

/**
 * Instance fields are the projection constants, the DEBUG switch and bHttpDownloadOk. Parsing
 * keeps no state between calls, so separate instances can be used freely, as testParkingLotTpe
 * does.
 */
public class GetParkingLot {
	/**
	 * The byte order mark character U+FEFF.
	 */
	public static final String	UTF8_BOM		= "\uFEFF";
	/**
	 * Sent as the User-Agent header on every request made by the two downloadBusInfoInside
	 * methods.
	 */
	private static final String	userAgent		= "Mozilla/5.0";

	/**
	 * Ellipsoid semi-axes in metres. convertTw97ToLatLng derives the eccentricity from them.
	 */
	double						semiMajorAxis	= 6378137;
	double						semiMinorAxis	= 6356752.314245;
	/**
	 * Equals 121 × π / 180, the central meridian in radians.
	 */
	double						centralMeridianRad	= 2.111848394913139;
	/**
	 * Scale on the central meridian, and the false easting in metres added to every TWD97 easting.
	 * Both are undone before the inverse series is applied.
	 */
	double						scaleFactor		= 0.9999;
	int							falseEasting	= 250000;
	public boolean				bHttpDownloadOk	= false;

	/**
	 * When true, URLs, response codes, sizes and raw parsed trees are printed to standard output.
	 */
	public boolean				DEBUG			= false;

	public GetParkingLot() {
	}


	/**
	 * Inverse transverse Mercator projection from TWD97 easting x and northing y, in metres, to
	 * latitude and longitude in degrees. It finds a footpoint latitude from the northing, then
	 * corrects it and the longitude with series in the scaled easting D.
	 */
	private LatLng convertTw97ToLatLng(double x, double y) {
		// TWD97 (TM2) to WGS84 latitude/longitude
		double e = Math.pow((1 - Math.pow(semiMinorAxis, 2) / Math.pow(semiMajorAxis, 2)), 0.5);

		// The northing has no false offset, which is why y is shifted by zero.
		double x1 = x - falseEasting;
		double y1 = y - 0;

		// Turns the northing into meridian arc length, then into the rectifying latitude u through
		// the series in e.
		double M = y1 / scaleFactor;
		double u = M / (semiMajorAxis * (1 - Math.pow(e, 2) / 4 - 3 * Math.pow(e, 4) / 64 - 5 * Math.pow(e, 6) / 256));

		// e1 is derived from e and drives the J1..J4 terms that lift u to the footpoint latitude
		// fp.
		double e1 = (1 - Math.pow((1 - Math.pow(e, 2)), 0.5)) / (1 + Math.pow((1 - Math.pow(e, 2)), 0.5));

		double J1 = (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32);
		double J2 = (21 * Math.pow(e1, 2) / 16 - 55 * Math.pow(e1, 4) / 32);
		double J3 = (151 * Math.pow(e1, 3) / 96);
		double J4 = (1097 * Math.pow(e1, 4) / 512);

		double fp = u + J1 * Math.sin(2 * u) + J2 * Math.sin(4 * u) + J3 * Math.sin(6 * u) + J4 * Math.sin(8 * u);

		// e2 is the second eccentricity squared. C1, T1, R1 (meridian radius of curvature) and N1
		// (prime vertical radius) are all evaluated at fp.
		double e2 = Math.pow((e * semiMajorAxis / semiMinorAxis), 2);
		double C1 = e2 * Math.pow(Math.cos(fp), 2);
		double T1 = Math.pow(Math.tan(fp), 2);
		double R1 = semiMajorAxis * (1 - Math.pow(e, 2)) / Math.pow((1 - Math.pow(e, 2) * Math.pow(Math.sin(fp), 2)), (3.0 / 2.0));
		double N1 = semiMajorAxis / Math.pow((1 - Math.pow(e, 2) * Math.pow(Math.sin(fp), 2)), 0.5);

		// Example: x = 250000 gives x1 = 0 and D = 0, so every correction term vanishes. Latitude
		// is then fp in degrees and longitude is exactly the central meridian, 121 degrees.
		double D = x1 / (N1 * scaleFactor);

		// lat (phi), lon (lambda)
		double fact1 = N1 * Math.tan(fp) / R1;
		double fact2 = Math.pow(D, 2) / 2;
		double fact3 = (5 + 3 * T1 + 10 * C1 - 4 * Math.pow(C1, 2) - 9 * e2) * Math.pow(D, 4) / 24;
		double fact4 = (61 + 90 * T1 + 298 * C1 + 45 * Math.pow(T1, 2) - 3 * Math.pow(C1, 2) - 252 * e2) * Math.pow(D, 6) / 720;
		double lof1 = D;
		double lof2 = (1 + 2 * T1 + C1) * Math.pow(D, 3) / 6;
		double lof3 = (5 - 2 * C1 + 28 * T1 - 3 * Math.pow(C1, 2) + 8 * e2 + 24 * Math.pow(T1, 2)) * Math.pow(D, 5) / 120;
		double latitude = (fp - fact1 * (fact2 - fact3 + fact4)) * 180 / Math.PI;
		double longitude = ((lof1 - lof2 + lof3) / Math.cos(fp) + centralMeridianRad) * 180 / Math.PI;
		return new LatLng(latitude, longitude);
	}

	/**
	 * Builds parkinglottpe/parkinglottpe.csv. The compressed download lands in tmp, so both
	 * folders must exist before getTpeParkingLot runs.
	 */
	public static void getParkingLotTpe() {
		String dataFolder = "parkinglottpe";
		newFolder(dataFolder);
		newFolder("tmp");

		new GetParkingLot().getTpeParkingLot("tmp", dataFolder + "/parkinglottpe.csv");
	}

	private static void newFolder(String folderName) {
		File folder = new File(folderName);
		if (!folder.exists())
			folder.mkdirs();
	}

	/**
	 * Refreshes the CSV file first, then parses the "ksn" feed with debug printing on.
	 */
	public static void main(String[] args) {
		getParkingLotTpe();
		GetParkingLot pp = new GetParkingLot();
		pp.DEBUG = true;
		pp.parseKsnParkingLot();
	}

	/**
	 * Reads back the CSV written by getParkingLotTpe and prints the name and address of each
	 * parsed lot. A read failure is swallowed, leaving the content empty. The getCMS call only
	 * fetches and prints nothing unless DEBUG is set.
	 */
	public static void testParkingLotTpe() {
		ArrayList parkingList;
		GetParkingLot pp = new GetParkingLot();
		pp.getCMS("tpe");

		StringBuilder sb = new StringBuilder();
		String[] lines;
		try {
			lines = FileUtil.readLine("parkinglottpe/parkinglottpe.csv");

			// Rejoins the lines with '\n', the same separator parseParkingLotTpe splits on.
			for (int i = 0; i < lines.length; i++) {
				if (i > 0) {
					sb.append("\n");
				}
				sb.append(lines[i]);
			}
		} catch (Exception e) {
		}

		String content = sb.toString();
		GetParkingLot pp2 = new GetParkingLot();
		parkingList = pp2.parseParkingLotTpe(content).getNearbyInfoList();

		for (Object objInfo : parkingList) {
			final NearbyInfo info = ((NearbyInfo) objInfo);
			System.out.println(info.name + " " + info.address);
		}
	}

	/**
	 * Hands this instance, the URL and the path to a DownloadThread and blocks in join until it
	 * ends. The caller can then read filePathSave immediately. The returned value is the constant
	 * false, not the download outcome.
	 */
	public boolean downloadBusInfo(final String url, final String filePathSave) {
		final DownloadThread threadDownload = new DownloadThread(this, url, filePathSave);
		threadDownload.start();
		try {
			threadDownload.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Streams the response body to filePathSave and returns true only when the server answered
	 * HTTP 200 and the copy finished. Other codes and I/O errors leave the result false and may
	 * leave no file.
	 */
	public boolean downloadBusInfoInside(final String url, final String filePathSave) {
		boolean bOK = false;
		// A '+' in the URL is sent as an encoded space.
		String urlTmp = url.replace("+", "%20");

		try {
			// If a 301 redirect, this handles it automatically.
			if (DEBUG) {
				System.out.println("[BUS] Downloading ...." + urlTmp);
			}

			final URL obj = new URL(urlTmp);
			final HttpURLConnection httpCon = (HttpURLConnection) obj.openConnection();
			httpCon.setRequestMethod("GET");
			httpCon.setRequestProperty("User-Agent", userAgent);

			final int responseCode = httpCon.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {

				// opens input stream from the HTTP connection
				final InputStream inputStream = httpCon.getInputStream();

				try {
					// opens an output stream to save into file
					final FileOutputStream outputStream = new FileOutputStream(filePathSave);

					try {
						int bytesRead = -1;
						byte[] buffer = new byte[8192];
						// read on a non-empty buffer returns at least one byte or -1, so the loop
						// ends only at end of stream.
						while ((bytesRead = inputStream.read(buffer)) > 0) {
							outputStream.write(buffer, 0, bytesRead);
						}
					} finally {
						outputStream.close();
					}
				} finally {
					inputStream.close();
				}

				bOK = true;
				if (DEBUG) {
					System.out.println("File downloaded to " + filePathSave);
				}
			}
			else {
				if (DEBUG) {
					System.out.println("No file to download. Server replied HTTP code: " + responseCode);
				}
			}
			httpCon.disconnect();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}

		return bOK;
	}
	
	/**
	 * Same request as downloadBusInfoInside but keeps the body in memory. Returns null for any
	 * non-200 code or any exception, and every caller except getCMS checks for that null.
	 */
	public byte[] downloadBusInfoInsideBuffer(final String url) {
		byte[] bData = null;
		
		String urlTmp = url.replace("+", "%20");

		try {
			// If a 301 redirect, this handles it automatically.
			if (DEBUG) {
				System.out.println("[BUS] Downloading ...." + urlTmp);
			}

			final URL obj = new URL(urlTmp);
			final HttpURLConnection httpCon = (HttpURLConnection) obj.openConnection();
			httpCon.setRequestMethod("GET");
			httpCon.setRequestProperty("User-Agent", userAgent);

			final int responseCode = httpCon.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {

				// collects the response body in memory
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

				// opens input stream from the HTTP connection
				final InputStream inputStream = httpCon.getInputStream();
				
				try {
					int bytesRead = -1;
					byte[] buffer = new byte[8192];
					while ((bytesRead = inputStream.read(buffer)) > 0) {
						outputStream.write(buffer, 0, bytesRead);
					}
				} finally {
					inputStream.close();
				}
				
				bData = outputStream.toByteArray();
				outputStream.close();

				if (DEBUG) {
					System.out.println("File downloaded  " + bData.length);
				}
			}
			else {
				if (DEBUG) {
					System.out.println("No file to download. Server replied HTTP code: " + responseCode);
				}
			}
			httpCon.disconnect();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final Exception e) {
		}

		return bData;
	}

	/**
	 * Adds "parkinglot:ntp"-prefixed ids to the caller's map, with values of the form
	 * "cars@motor". Motor availability is always the placeholder text. A missing or negative
	 * AVAILABLECAR count also becomes the placeholder, so the value always has exactly one '@'.
	 */
	public void getAvailableLotNtp(HashMap hmValue) {
		
		try {
			byte[] bJson = downloadBusInfoInsideBuffer("http://data.ntpc.gov.tw/od/data/api/E09B35A5-A738-48CC-B0F5-570B67AD9C78?$format=json");

			if (bJson != null) {
				final String data = new String(bJson, "UTF-8");
				JSONArray jsonArray = new JSONArray(data);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject p = jsonArray.getJSONObject(i);

					// Prefixing "ntp" matches the ids written by parseNtpParkingLot, so
					// parseParkingLotTpe can look these values up.
					String id = "parkinglot:ntp" + p.getString("ID");
					String str1 = "";
					
					try {
						str1 = p.getString("AVAILABLECAR");
					} catch (Exception ex) {
					}

					if (str1.isEmpty() || str1.startsWith("-")) {
						str1 = "<無空位資訊>";
					}
					
					String  str2 = "<無空位資訊>";
					
					hmValue.put(id, str1 + "@" + str2);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Downloads the gzip availability feed, decodes it as BIG5, and maps "parkinglot:"+id to
	 * "cars@motors". A missing field, an empty count or a count starting with '-' becomes the
	 * placeholder text. On any failure the map comes back empty or partly filled.
	 */
	public HashMap getAvailableLotTpe() {
		// Get the available parking lot
		HashMap hmValue = new HashMap();
		
		try {
			byte[] bJson = downloadBusInfoInsideBuffer("http://tcgbusfs.blob.core.windows.net/blobtcmsv/TCMSV_allavailable.gz");

			if (bJson != null) {
				String characterSet = "BIG5";
				final String data = gunzipIt(bJson, characterSet);
				JSONObject jobjRoot = new JSONObject(data);
				JSONObject jData = jobjRoot.getJSONObject("data");

				JSONArray jsonArray = jData.getJSONArray("park");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject p = jsonArray.getJSONObject(i);

					String id = "parkinglot:" + p.getString("id");
					String str1 = "";
					try {
						str1 = p.getString("availablecar");
					} catch (Exception ex) {
					}
					String str2 = "";
					try {
						str2 = p.getString("availablemotor");
					} catch (Exception ex) {
					}

					if (str1.isEmpty() || str1.startsWith("-")) {
						str1 = "<無空位資訊>";
					}
					
					if (str2.isEmpty() || str2.startsWith("-")) {
						str2 = "<無空位資訊>";
					}
					
					hmValue.put(id, str1 + "@" + str2);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return hmValue;
	}
	
	/**
	 * For "tpe" only, gunzips an XML feed and collects each distinct cms:Content text into a list.
	 * The HashSet drops duplicates, so list order is unspecified. Any other city gives an empty
	 * list.
	 */
	public ArrayList getCMS(String city) {
		// Get the CMS
		ArrayList parkingInfo = new ArrayList();
		try {
			if (city.equals("tpe")) {
				byte[] bJson = downloadBusInfoInsideBuffer("http://tcgbusfs.blob.core.windows.net/blobtisv/GetCMS.gz");
				final String xml = gunzipIt(bJson, "UTF-8");

				if (xml != null && !xml.isEmpty()) {
					JSONObject jobjRoot = XML.toJSONObject(xml);
					if (DEBUG) {
						System.out.println(jobjRoot);
					}

					JSONArray jsonArray = jobjRoot.getJSONObject("cms:ExchangeData").getJSONObject("cms:CmsDataSet")
							.getJSONArray("cms:CmsData");

					HashSet hsStr = new HashSet();

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject p = jsonArray.getJSONObject(i);

						String str1 = null;
						try {
							str1 = p.getString("cms:Content");
						} catch (Exception ex) {
						}

						if (str1 != null) {
							hsStr.add(str1);
						}
					}

					parkingInfo.addAll(hsStr);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return parkingInfo;
	}	

	/**
	 * Writes the combined description file. Rows from the first feed come first, then a newline
	 * and the "ntp" rows if any were parsed. Both parts come from the same twelve-field row
	 * builders, so parseParkingLotTpe can read the whole file.
	 */
	public boolean getTpeParkingLot(String root, String tmpFile) {
		String filejson = root + "/parkinglotTpe.json";
		downloadBusInfo("http://tcgbusfs.blob.core.windows.net/blobtcmsv/TCMSV_alldesc.gz", filejson);
		// Runs only after downloadBusInfo has joined its thread, so the file is complete by the
		// time it is parsed.
		String content = parseTpeParkingLot(filejson);

		// Get the parking lot from new-taipei-city
		byte[] dataPark = downloadBusInfoInsideBuffer("http://data.ntpc.gov.tw/od/data/api/B1464EF0-9C7C-4A6F-ABF7-6BDF32847E68?$format=json");

		if (dataPark != null) {
			final String contentNtp = parseNtpParkingLot(dataPark);
			if (!contentNtp.isEmpty()) {
				content += "\n" + contentNtp;
			}
		}

		FileUtil.writeFile(tmpFile, content);

		return true;
	}

	/**
	 * Decompresses gzip bytes and decodes them with charSet. Returns "" if the data is not valid
	 * gzip or reading fails.
	 */
	public String gunzipIt(byte[] bData, String charSet) {
		String data = "";
		
		try {
			GZIPInputStream gzis = new GZIPInputStream(new ByteArrayInputStream(bData));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];

			int len = 0;
			while ((len = gzis.read(buffer)) > 0) {
				baos.write(buffer, 0, len);
			}
			
			data = new String(baos.toByteArray(), charSet);
			
			gzis.close();
			baos.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return data;
	}
	
	/**
	 * File-to-file version used by parseTpeParkingLot. It writes the decompressed bytes to
	 * newFileOutputPath and prints "Done" on success.
	 */
	public void gunzipIt(final String outputGzipFilePath, final String newFileOutputPath) {
		byte[] buffer = new byte[1024];

		try {
			final FileInputStream fis = new FileInputStream(outputGzipFilePath);
			try {
				GZIPInputStream gzis = new GZIPInputStream(fis);
				FileOutputStream out = new FileOutputStream(newFileOutputPath);
				try {
					int len = 0;
					while ((len = gzis.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}

					gzis.close();
				} finally {
					out.close();
				}
			} finally {
				fis.close();
			}

			System.out.println("Done");

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds NearbyInfo entries directly from the "ksn" XML feed, converted to JSON. The lat and
	 * lng fields are used as given, with no projection. Any record missing id, name, areaname,
	 * chargeway, location, lat or lng throws, aborting the whole parse, and the method returns
	 * null.
	 */
	public NearbyQueryInfo parseKsnParkingLot() {
		final ArrayList parkingInfo = new ArrayList();
		NearbyQueryInfo info = null;

		try {
			byte[] bJson = downloadBusInfoInsideBuffer("http://61.57.57.91/xml/parkinfoXml.xml");

			if (bJson != null) {
				String characterSet = "UTF-8";

				final String xml = new String(bJson, characterSet);
				JSONObject jobjRoot = XML.toJSONObject(xml);
				if (DEBUG) {
					System.out.println(jobjRoot);
				}
				
				JSONArray jsonArray = jobjRoot.getJSONObject("XML_Head").getJSONObject("infos").getJSONArray("info");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject p = jsonArray.getJSONObject(i);
					
					String id = p.get("id").toString();
					// An empty id skips the record, and only that record.
					if (id.isEmpty()) {
						continue;
					}
					id = "parkinglot:ksn"+id;
					
					String name = replaceChar(p.getString("name"));
					if(name.isEmpty()) name="-";
					
					String area = replaceChar(p.getString("areaname"));
					if(area.isEmpty()) area="-";
					
					String address = area+name;
					
					String summary = "";
					if(summary.isEmpty()) summary="-";
					
					String payex = replaceChar(p.getString("chargeway"));
					if(payex.isEmpty()) payex="-";
					
					String addr = replaceChar(p.getString("location"));
					if(addr.isEmpty()) addr="-";
					
					String bh = "-";
					try{
					bh = replaceChar(p.getString("businesshours"));
					}catch(Exception ex){}
					if(bh.isEmpty()) bh="-";
					
					// The "lat" value is passed first to NearbyInfo, the same latitude-first order
					// parseParkingLotTpe uses with its converted coordinates.
					double tw97x = p.getDouble("lng");
					double tw97y = p.getDouble("lat");					
					
					Integer totalCar = 0;
					String str1 = "";
					try{
					totalCar = p.getInt("volumn");
					}catch(Exception ex){}
					try{
					str1 = p.get("leftspace").toString();
					}catch(Exception ex){}
					
					String tel = "-";
					try{
					tel = p.getString("telephone");
					}catch(Exception ex){}
					if(tel.isEmpty()) tel="-";
					
					// A missing or negative leftspace becomes the placeholder text. The title then
					// reads the car label followed by, for example, "12/80" (free out of volumn).
					if (str1.isEmpty() || str1.startsWith("-")) {
						str1 = "<無空位資訊>";
					}
					
					String title = ("汽車: " + str1 + "/" +totalCar);
					// The five detail fields are joined by "@@@" in the same order
					// parseParkingLotTpe uses: address, summary, fee, hours, phone.
					String msg = (addr+"@@@"+summary+"@@@"+payex+"@@@"+ bh + "@@@" + tel);

					NearbyInfo info2 = new NearbyInfo(tw97y, tw97x, address, "", id, 0.0, title+"\n"+msg);

					parkingInfo.add(info2);
				}

				info = new NearbyQueryInfo(null, parkingInfo);
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return info;
	}
	
	/**
	 * Turns the "ntp" JSON array into newline-separated rows of twelve comma fields. An exception
	 * mid-array stops the loop, but rows already appended are still returned.
	 */
	public String parseNtpParkingLot(byte[] dataPark) {
		StringBuilder parkingInfo = new StringBuilder();

		try {
			final String data = new String(dataPark, "UTF-8");
			JSONArray jsonArray = new JSONArray(data);

			parkingInfo = new StringBuilder();

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject p = jsonArray.getJSONObject(i);
				
				String id = p.get("ID").toString();
				
				if (id.isEmpty()) {
					continue;
				}
				
				id = "parkinglot:ntp"+id;
				
				String name = replaceChar(p.getString("NAME"));
				if(name.isEmpty()) name="-";
				String area = replaceChar(p.getString("AREA"));
				if(area.isEmpty()) area="-";
				
				String address = area+name;
				
				String summary = replaceChar(p.getString("SUMMARY"));
				if(summary.isEmpty()) summary="-";
				
				
				String payex = replaceChar(p.getString("PAYEX"));
				if(payex.isEmpty()) payex="-";
				
				String addr = replaceChar(p.getString("ADDRESS"));
				if(addr.isEmpty()) addr="-";
				
				String bh = replaceChar(p.getString("SERVICETIME"));
				if(bh.isEmpty()) bh="-";
				
				// Converts projected TWD97X/TWD97Y into degrees, so fields 7 and 8 of the row hold
				// latitude and longitude despite the variable names.
				LatLng latlon = convertTw97ToLatLng(p.getDouble("TW97X"), p.getDouble("TW97Y"));
				
				double tw97x = latlon.getLat();
				double tw97y = latlon.getLng();
				
				Integer totalCar = 0;
				Integer totalBike = 0;
				Integer totalMotor = 0;
				try{
				totalCar = p.getInt("TOTALCAR");
				}catch(Exception ex){}
				try{
				totalMotor = p.getInt("TOTALMOTOR");
				}catch(Exception ex){}
				try{
				totalBike = p.getInt("TOTALBIKE");
				}catch(Exception ex){}
				
				// Commas are stripped so the phone number stays one field. An empty value becomes
				// "-" because String.split drops trailing empty strings, which would leave eleven
				// fields.
				String tel = p.getString("TEL");
				tel = tel.replace(",", "");
				if(tel.isEmpty()) tel="-";
				
				// A newline goes before every row except the first, so the result has no trailing
				// blank line.
				if (!parkingInfo.toString().isEmpty()) {
					parkingInfo.append("\n");
				}

				String infoStr = id + "," + address + "," + summary + "," + payex + "," + totalCar + "," + totalMotor + "," + totalBike + "," + tw97x + "," + tw97y + "," + addr+","+bh+"," + tel ;
				parkingInfo.append(infoStr);

				// Only logs a row whose field count is off; the row is still kept.
				if(infoStr.split(",").length != 12){
					System.err.println("Error "+ infoStr);
				}
				
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		
		return parkingInfo.toString();
	}

	/**
	 * Parses rows in the layout written by getTpeParkingLot and attaches live availability from
	 * both maps, keyed by field 0. Any line with fewer than twelve fields, or non-numeric
	 * coordinates, throws and makes the method return null.
	 */
	public NearbyQueryInfo parseParkingLotTpe(String content) {
		final ArrayList parkingInfo = new ArrayList();
		NearbyQueryInfo info = null;
		
		try {
			int nCount = 0;
			final HashMap hmValue = getAvailableLotTpe();
			getAvailableLotNtp(hmValue);
			
			// Generate NearbyInfo
			String[] lines = content.split("\n");
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].isEmpty()) {
					continue;
				}

				String[] infos = lines[i].split(",");

				double tw97x = Double.parseDouble(infos[7]);
				double tw97y = Double.parseDouble(infos[8]);
				String name = infos[1];
				String id = infos[0];

				String availCar = "<無空位資訊>";
				String availMotor = "<無空位資訊>";
				// Without a map entry, or with a value that does not split into exactly two parts
				// on '@', both counts stay as the placeholder.
				String hPublic = (String) hmValue.get(id);
				if (hPublic != null) {
					String[] datas = hPublic.split("@");
					if (datas.length == 2) {
						availCar = datas[0];
						availMotor = datas[1];
					}
				}
				
				String title = "";
				// "ntp" lots and lots with a motor total of "0" show only the car count. Example:
				// id "parkinglot:5", totals 50 and 20, map value "10@5" gives the car label with
				// "10/50", then " ," and the motor label with "5/20".
				if (id.contains("ntp") || infos[5].equals("0")) {
					title = ("汽車: " + availCar + "/" + infos[4]);
				}
				else {
					title = ("汽車: " + availCar + "/" + infos[4] + " ," + "機車: " + availMotor + "/" + infos[5]);
				}
				
				// Fields 9, 2, 3, 10 and 11 are address, summary, fee, hours and phone.
				String msg = (infos[9] + "@@@" + infos[2] + "@@@" + infos[3] + "@@@" + infos[10] + "@@@" + infos[11]);
				
				NearbyInfo info2 = new NearbyInfo(tw97x, tw97y, name, "", id, 0.0, title+"\n"+msg);
				
				parkingInfo.add(info2);

				nCount++;
			}
			
			info = new NearbyQueryInfo(null, parkingInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return info;
	}

	/**
	 * Builds NearbyInfo entries from the "tao" records. wgsY is passed first and no projection is
	 * applied. Hours and phone are absent, so "-" fills their places in the message. A record
	 * missing a required string or coordinate aborts the parse, and the method returns null.
	 */
	public NearbyQueryInfo parseTaoParkingLot() {
		final ArrayList parkingInfo = new ArrayList();
		NearbyQueryInfo info = null;
		
		try {
			byte[] dataPark = downloadBusInfoInsideBuffer("http://data.tycg.gov.tw/api/v1/rest/datastore/0daad6e6-0632-44f5-bd25-5e1de1e9146f?format=json");
			
			if (dataPark != null) {
				final String dataTao = new String(dataPark, "UTF-8");
				JSONObject jsonRoot = new JSONObject(dataTao);
				JSONObject jsonResult = jsonRoot.getJSONObject("result");
				JSONArray jsonArray = jsonResult.getJSONArray("records");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject p = jsonArray.getJSONObject(i);
					
					String id = p.get("parkId").toString();
					if (id.isEmpty()) continue;
					
					id = "parkinglot:tao"+id;
					
					String name = replaceChar(p.getString("parkName"));
					if(name.isEmpty()) name="-";
					
					String summary = replaceChar(p.getString("introduction"));
					if(summary.isEmpty()) summary="-";
					
					String payex = replaceChar(p.getString("payGuide"));
					if(payex.isEmpty()) payex="-";
					
					String addr = replaceChar(p.getString("address"));
					if(addr.isEmpty()) addr="-";
					
					double tw97x = p.getDouble("wgsX");
					double tw97y = p.getDouble("wgsY");					
					
					Integer totalCar = 0;
					String str1 = "";
					try{
					totalCar = p.getInt("totalSpace");
					}catch(Exception ex){}
					try{
					str1 = p.get("surplusSpace").toString();
					}catch(Exception ex){}
					if(str1.isEmpty() || str1.startsWith("-")){str1="<無空位資訊>";}
					
					String title = ("汽車: " + str1 + "/" +totalCar);
					String msg = (addr+"@@@"+summary+"@@@"+payex+"@@@"+ "-" + "@@@" + "-");
					NearbyInfo info2 = new NearbyInfo(tw97y, tw97x, name, "", id, 0.0, title+"\n"+msg);

					parkingInfo.add(info2);
				}

				info = new NearbyQueryInfo(null, parkingInfo);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		
		return info;
	}
	
	/**
	 * Decompresses the downloaded file next to itself, with "un" appended to the name, and builds
	 * rows in the same twelve-field layout as parseNtpParkingLot. Here the address joins area and
	 * name with a space.
	 */
	public String parseTpeParkingLot(String filejson) {
		StringBuilder parkingInfo = new StringBuilder();

		try {
			final String filegz = filejson + "un";
			gunzipIt(filejson, filegz);
			final String jsonStr = FileUtil.read(filegz, "UTF-8");
			JSONObject jsonRoot = new JSONObject(jsonStr);
			JSONObject jsonData = jsonRoot.getJSONObject("data");
			JSONArray jsonArray = jsonData.getJSONArray("park");

			parkingInfo = new StringBuilder();

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject p = jsonArray.getJSONObject(i);
				
				String id = p.get("id").toString();
				if (id.isEmpty()) {
					continue;
				}
				
				id = "parkinglot:"+id;
				
				String name = replaceChar(p.getString("name"));
				if(name.isEmpty()) name="-";
				String area = replaceChar(p.getString("area"));
				if(area.isEmpty()) area="-";
				
				String address = area+" "+name;
				
				String summary = replaceChar(p.getString("summary"));
				if(summary.isEmpty()) summary="-";
				
				
				String payex = replaceChar(p.getString("payex"));
				if(payex.isEmpty()) payex="-";
				
				String addr = replaceChar(p.getString("address"));
				if(addr.isEmpty()) addr="-";
				
				String bh = "";
				try{
				bh = replaceChar(p.getString("servicetime"));
				}catch(Exception ex){}
				if(bh.isEmpty()) bh="-";
				
				// Boxed Doubles let a missing coordinate stay null instead of throwing, so only
				// that lot is dropped.
				Double tw97x = null;
				try{
				tw97x = p.getDouble("tw97x");
				}catch(Exception ex){}
				Double tw97y = null;
				try{
				tw97y = p.getDouble("tw97y");
				}catch(Exception ex){}
				
				// Lots without TWD97 coordinates are skipped
				if(tw97x != null && tw97y != null){
				LatLng latlon = convertTw97ToLatLng(tw97x, tw97y);
				
				// After conversion the variables hold latitude and longitude, written as fields 7
				// and 8.
				tw97x = latlon.getLat();
				tw97y = latlon.getLng();
				
				Integer totalCar = 0;
				Integer totalBike = 0;
				Integer totalMotor = 0;
				try{
				totalCar = p.getInt("totalcar");
				}catch(Exception ex){}
				try{
				totalMotor = p.getInt("totalmotor");
				}catch(Exception ex){}
				try{
				totalBike = p.getInt("totalbike");
				}catch(Exception ex){}
				
				String tel = p.getString("tel");
				tel = tel.replace(",", "");
				if(tel.isEmpty()) tel="-";
				
				if (!parkingInfo.toString().isEmpty()) {
					parkingInfo.append("\n");
				}

				String infoStr = id + "," + address + "," + summary + "," + payex + "," + totalCar + "," + totalMotor + "," + totalBike + "," + tw97x + "," + tw97y + "," + addr+","+bh+"," + tel ;
				parkingInfo.append(infoStr);

				if(infoStr.split(",").length != 12){
					System.err.println("Error "+ infoStr);
				}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		
		return parkingInfo.toString();
	}
	
	/**
	 * Keeps a value inside one CSV field on one line. For example, "A,B\nC" becomes "AB C". "\r\n"
	 * is replaced first so it yields a single space rather than two.
	 */
	public String replaceChar(String str)
	{
		return str.replace(",", "").replace("\r\n", " ").replace("\n", " ");
	}
}
