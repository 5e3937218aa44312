/*
 * Loads a sample DB for a non-Taiwan city under a config written in the test, then checks that
 * DownloadEstimateTime fetches that city's arrivals from the local server and that
 * Util.refreshArrivalTime shows them per stop. Cities differ in how a download is keyed: by route
 * for lon and sfm, and by a per-stop key from downloadQueueId for nyc and wil. Each test registers
 * its key in downloadQueue before calling downloadArrivalTimeKernel, then reads mUrl and the
 * per-key status. A single server is shared by the whole class, and the JVM's http proxy
 * properties are set while it runs.
 */
package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.Config;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The other cities' arrivals through DownloadEstimateTime from the stand-in, each city
 * named by the config and loaded from the sample DB (stubs/server/data/othercities). TfL's host
 * reaches the stand-in through the JVM's http proxy setting, Metlink's (https) through the stand-in's https proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherCityArrivalsTest {
	static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = StandInServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		// With these properties, plain-http connections made through the JVM's default proxy
		// selection go to the local server whatever host they name.
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	@AfterClass
	public static void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	/** Config naming the city; the sample DB installed where the config puts it, and loaded. */
	static ArrayList<StopInfo> load(String city, String routeId) throws Exception {
		// The config is newline-separated and names the city twice. The assertion below checks
		// that Config.cityId ends up as that city.
		String config = "othercities\nothercities\nestimate\n20\n" + city + "\n0 0\nintro\n" + city + "\n1\n";
		Config.readConfig(RuntimeEnvironment.getApplication(), new ByteArrayInputStream(config.getBytes("UTF-8")), false);
		File db = new File(Config.sqlDBFile.get(0));
		// sqlDBFile's first entry is used as a directory, so it is created before the sample files
		// are copied into it.
		db.mkdirs();
		for (File f : new File("stubs/server/data/othercities").listFiles())
			Files.copy(f.toPath(), new File(db, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		ReadBusInfoDB.initialize(new ArrayList<String>(Config.sqlDBFile), "En", null);
		// initialize reads in the background while mIsReadingDB is true. This waits up to 250 × 20
		// ms.
		for (int i = 0; i < 250 && ReadBusInfoDB.mIsReadingDB; i++)
			Thread.sleep(20);
		assertEquals(city, Config.cityId.get(0));
		// Clears estimates left by an earlier test for this route, so the refresh below reads only
		// this download.
		EstimateTimeInfo.clear(routeId);
		return Util.getRouteStopById(routeId);
	}

	static String out() {
		return Config.busArrivalZipFile.get(0) + "/estimate";
	}

	@Test
	public void londonThroughTheTflBranch() throws Exception {
		ArrayList<StopInfo> stops = load("lon", "lon14");
		DownloadEstimateTime download = new DownloadEstimateTime();
		download.downloadQueue.put("lon14", 0);
		// True means the download completed and the result was stored for this key.
		assertTrue(download.downloadArrivalTimeKernel("lon14", out(), false));
		assertTrue(download.getDownloadStatus("lon14"));
		assertTrue(download.mUrl.startsWith("http://countdown.api.tfl.gov.uk/"));
		Util.refreshArrivalTime(stops);
		// The first three stops are expected to show platform letters K, F and S, in route order.
		String[] letters = { "K", "F", "S" };
		for (int i = 0; i < 3; i++) {
			StopInfo si = stops.get(i);
			// a bus every 8 minutes, all day
			assertTrue(si.estimateTime + "", si.estimateTime >= 0 && si.estimateTime <= 8 * 60);
			assertEquals(letters[i], si.platform);
			assertTrue(si.plateNum, si.plateNum.startsWith("14-"));
		}
		// Returns one stop's board. The test expects three entries in ascending arrival order.
		ArrayList board = download.downloadLondonStopArrivalTime("lon47762_0", out());
		assertEquals(3, board.size());
		StopArrivalTime first = (StopArrivalTime) board.get(0);
		assertEquals("14", first.lineName);
		assertEquals("Russell Square", first.destination);
		assertEquals("F", first.platform);
		assertTrue(first.arrivalTime <= ((StopArrivalTime) board.get(1)).arrivalTime);
	}

	@Test
	public void wellingtonThroughMetlinksStopDepartures() throws Exception {
		ArrayList<StopInfo> stops = load("wil", "wil1BU2");
		int checked = 0;
		for (StopInfo si : stops) {
			// Only stop location wil5008 is checked. It occurs once in each direction of the
			// route, so the loop runs twice.
			if (!si.stopLocationId.equals("wil5008"))
				continue;
			ArrayList<StopInfo> one = new ArrayList<StopInfo>(List.of(si));
			String key = DownloadEstimateTime.downloadQueueId(si);
			DownloadEstimateTime download = new DownloadEstimateTime();
			download.downloadQueue.put(key, 0);
			long now = System.currentTimeMillis();
			assertTrue(download.downloadArrivalTimeKernel(key, out(), true));
			assertTrue(download.getDownloadStatus(key));
			Util.refreshArrivalTime(one);
			// every 10 minutes from the first stop at :00 inbound and :05 outbound, 4 minutes to this second stop
			assertTrue(si.estimateTime + "", si.estimateTime >= 0 && si.estimateTime < 10 * 60);
			// The arrival instant is now plus the estimate, plus 30 s, read in Wellington's zone.
			// Buses leave at :00 inbound and :05 outbound and take 4 minutes to this stop, so the
			// minute mod 10 is 4 for goBack "0" and 9 for the other direction.
			ZonedDateTime at = Instant.ofEpochMilli(now + si.estimateTime * 1000L + 30000).atZone(ZoneId.of("Pacific/Auckland"));
			assertEquals(si.goBack.equals("0") ? 4 : 9, at.getMinute() % 10);
			// the next three buses, the first one's minutes after "@@"
			assertEquals(si.platform, 3, si.platform.split("\u25cf").length - 1);
			assertTrue(si.platform, si.platform.endsWith("@@" + si.estimateTime / 60 + "min"));
			checked++;
		}
		assertEquals(2, checked);
	}

	@Test
	public void perStopKeyCity() throws Exception {
		ArrayList<StopInfo> stops = load("nyc", "nycM15");
		ArrayList<StopInfo> one = new ArrayList<StopInfo>(stops.subList(1, 2));
		String key = DownloadEstimateTime.downloadQueueId(one.get(0));
		// The per-stop key joins route id, stop location id and stop id with "&".
		assertEquals("nycM15&nycMTA_402&nycMTA_402_0", key);
		DownloadEstimateTime download = new DownloadEstimateTime();
		download.downloadQueue.put(key, 0);
		assertTrue(download.downloadArrivalTimeKernel(key, out(), true));
		assertTrue(download.getDownloadStatus(key));
		assertTrue(download.mUrl.contains("cgi-bin/getCityArrival.pl"));
		Util.refreshArrivalTime(one);
		StopInfo si = one.get(0);
		assertTrue(si.estimateTime + "", si.estimateTime >= 0 && si.estimateTime <= 12 * 60);
		// The plate is the vehicle name, then "@", then the estimate in whole minutes.
		assertTrue(si.plateNum, si.plateNum.matches("M15-\\d+@" + si.estimateTime / 60));
		assertTrue(si.platform, si.platform.contains("E 34 St"));

		// the row's own download writes the same stop
		EstimateTimeInfo.clear("nycM15");
		// A second path writes the same stop from the key alone. After the data is cleared, a
		// non-negative estimate shows that this path stored it.
		CityGroups.downloadEstimateTimeNYCRouteId(key);
		Util.refreshArrivalTime(one);
		assertTrue(one.get(0).estimateTime >= 0);
	}

	@Test
	public void routeKeyCityByAgency() throws Exception {
		ArrayList<StopInfo> stops = load("sfm", "sfmN");
		DownloadEstimateTime download = new DownloadEstimateTime();
		download.downloadQueue.put("sfmN", 0);
		assertTrue(download.downloadArrivalTimeKernel("sfmN", out(), true));
		assertTrue(download.getDownloadStatus("sfmN"));
		assertTrue(download.mUrl, download.mUrl.contains("agency=sf-muni&route=N"));
		// mOutStr holds the downloaded body, which here is a JSON array.
		assertTrue(download.mOutStr.startsWith("["));
		Util.refreshArrivalTime(stops);
		assertEquals(3, stops.size());
		for (StopInfo si : stops) {
			assertTrue(si.estimateTime + "", si.estimateTime >= 0 && si.estimateTime <= 10 * 60);
			assertTrue(si.plateNum, si.plateNum.startsWith("N-"));
		}
	}

	@Test
	public void noServerLeavesTheKeyPending() throws Exception {
		ArrayList<StopInfo> stops = load("nyc", "nycM15");
		String key = DownloadEstimateTime.downloadQueueId(stops.get(0));
		// clearProperty returns the old value, which finally puts back, so later tests keep their
		// server address.
		String server = System.clearProperty("busquery.server");
		try {
			DownloadEstimateTime download = new DownloadEstimateTime();
			download.downloadQueue.put(key, 0);
			// Without a server address the fetch fails, and the key's status stays false, so it
			// reads as still pending.
			assertFalse(download.downloadArrivalTimeKernel(key, out(), true));
			assertFalse(download.getDownloadStatus(key));
		} finally {
			System.setProperty("busquery.server", server);
		}
	}

	/** Wellington's timetable build when the route index does not download: it goes on with no routes. */
	@Test
	public void wellingtonBuildWithoutTheRouteIndex() throws Exception {
		JSONObject routes = new JSONObject();
		File tmp = Files.createTempDirectory("wil").toFile();
		// The build returns true and writes an empty "result" array into routes, even though the
		// route index is not available.
		assertTrue(new GetWillingtonBusData().getWillingtonBusData(tmp.getPath(), new JSONObject(), new JSONObject(), routes));
		assertEquals(0, routes.getJSONArray("result").length());
	}
}
