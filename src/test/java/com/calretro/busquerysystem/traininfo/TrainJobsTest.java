/*
 * Exercises the train screens under Robolectric on the fixture TrainTest provides, which start and
 * stop wrap around each test, with favourites kept in a file under Config.rootPath. locate feeds a
 * fix to the location providers. next waits for and consumes the next intent a screen starts, so
 * successive calls see successive starts. target reduces an intent to a comparable string. live
 * reads GetTRAInfo's delay board into a map keyed by train number. Because delays and THSR seats
 * follow the clock, the tests compare screens against live() or the current Taipei time rather
 * than against fixed values.
 */
package com.calretro.busquerysystem.traininfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.train.TrainStationInfo;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.IntroductionActivity;
import com.calretro.busquerysystem.LocationRouteActivity;
import com.calretro.busquerysystem.ShowEventAndMotcSourceType;
import com.calretro.busquerysystem.ShowOneStopActivity;
import com.calretro.busquerysystem.StartApp;
import com.calretro.busquerysystem.TrainMainActivity;
import com.calretro.busquerysystem.nearby.NearbyActivity;
import com.calretro.busquerysystem.nearby.NearbyTypes;
import com.calretro.busquerysystem.recentinfo.FavoriteTrain;
import com.calretro.busquerysystem.recentinfo.RecentTrainOrderID;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.maps.model.Marker;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The train home (a second launcher), the TRA/THSR timetables, one train, the booking pages and
 * their history, bus transfer and directions from a station, on TrainTest's setup (stand-in server,
 * stations and trains from stubs/server/data/rail.txt). Live delays and seats follow the time now.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainJobsTest {
	/**
	 * JUnit creates a new test-class instance for each test method, so each test gets its own
	 * TrainTest whose start and stop bracket that test alone.
	 */
	final TrainTest base = new TrainTest();

	@Before
	public void start() throws Exception {
		base.start();
		// stationPickerOneStationWithDelaysAndFavourites reads this file back through
		// FavoriteTrain.readFavoriteTrain.
		FavoriteTrain.setfile(Config.rootPath + "/favoriteTrain.txt");
	}

	@After
	public void stop() {
		base.stop();
	}

	/** the device's location (GPS and network) at the given place */
	static void locate(double lat, double lon) {
		Application app = RuntimeEnvironment.getApplication();
		// The location permissions are granted first so that the app's location reads are
		// permitted.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The same fix goes to both the GPS and the network provider, so whichever provider the
		// app queries reports this place.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location l = new Location(provider);
			l.setLatitude(lat);
			l.setLongitude(lon);
			// The fix is stamped with the current time rather than the default of 0.
			l.setTime(System.currentTimeMillis());
			shadowOf(lm).setProviderEnabled(provider, true);
			shadowOf(lm).simulateLocation(l);
		}
	}

	/** the next Activity the screen starts, waiting for its AsyncTasks */
	static Intent next(Activity a) throws InterruptedException {
		// TrainTest.waitFor keeps polling until a started intent is queued; peek does not remove
		// it, so getNextStartedActivity below takes exactly that intent.
		TrainTest.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull(i);
		return i;
	}

	static String target(Intent i) {
		// Explicit intents give their class name; implicit ones such as ACTION_VIEW give "action
		// data", which the booking test compares against "ACTION_VIEW url".
		return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getDataString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** the trains live now (the stand-in's delay board): train number -> [station id, delay] */
	static HashMap<String, String[]> live(String stationId) throws Exception {
		HashMap<String, String[]> m = new HashMap<String, String[]>();
		// A null station ID is what live(null) passes to read the whole board. Each row becomes
		// TrainNo -> [StationID, DelayTime], for example
		// {"TrainNo":"T","StationID":"S","DelayTime":"2"} gives "T" -> ["S","2"]. A train number
		// that appears twice keeps its last row.
		JSONArray a = GetTRAInfo.downloadDelayInfo(null, stationId);
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			m.put(o.getString("TrainNo"), new String[] { o.getString("StationID"), o.getString("DelayTime") });
		}
		return m;
	}

	@Test
	public void trainHomeTilesAddressAndMenu() throws Exception {
		// The fix is set before the home screen is built so that its first location read finds it.
		locate(TrainTest.LAT, TrainTest.LON);
		Application app = RuntimeEnvironment.getApplication();
		Intent own = new Intent(Intent.ACTION_MAIN).setClass(app, TrainMainActivity.class);
		TrainMainActivity home = Robolectric.buildActivity(TrainMainActivity.class, own).setup().get();
		// Waits up to 10000 for ShowEventAndMotcSourceType.bInitialized before the tiles are read.
		StartApp.idle(() -> ShowEventAndMotcSourceType.bInitialized, 10000);
		// Because the condition never holds, idle runs for the full 300 limit.
		StartApp.idle(() -> false, 300); // the 50 ms timer clears the address line
		assertEquals("台鐵火車時刻表 高鐵時刻表 附近美食景點 交通路線規劃", text(home, R.id.tvMainTrainTRA) + " "
				+ text(home, R.id.tvMainTrainHSR) + " " + text(home, R.id.tvMainTrainNearby) + " " + text(home, R.id.tvMainTrainLocationRoute));

		home.tvAddress.performClick(); // a fix now; Robolectric's Geocoder has no address for it
		assertTrue(home.tvAddress.getText().toString().startsWith("按此重新定位: "));
		// The tap stores the new fix in the static TrainMainActivity.latitude.
		assertEquals(TrainTest.LAT, TrainMainActivity.latitude, 1e-6);

		home.findViewById(R.id.layoutMainTrainTRA).performClick();
		Intent tra = next(home);
		assertEquals(TrainActivity.class.getName(), target(tra));
		// getDoubleExtra falls back to 0 when the "lagitude" extra is missing, so this checks that
		// the home screen passed its latitude on.
		assertEquals("TRA Zh_tw " + TrainTest.LAT, tra.getStringExtra("TRAILTYPE") + " " + tra.getStringExtra("Language") + " " + tra.getDoubleExtra("lagitude", 0));
		home.findViewById(R.id.layoutMainTrainHSR).performClick();
		assertEquals("THSR", next(home).getStringExtra("TRAILTYPE"));
		home.findViewById(R.id.layoutMainTrainNearby).performClick();
		assertEquals(NearbyActivity.class.getName(), target(next(home)));
		home.findViewById(R.id.layoutMainTrainLocateRoute).performClick();
		assertEquals(LocationRouteActivity.class.getName(), target(next(home)));

		Menu menu = home.mMenu; // the action bar's options menu
		home.onOptionsItemSelected(menu.findItem(R.id.mainmenu_nearbyhighway));
		Intent near = next(home);
		// The highway item starts a search for that type name with a 7000 radius.
		assertEquals(NearbyTypes.AllTypeName[NearbyTypes.highwayIndex] + " 7000", near.getStringExtra("query") + " " + near.getIntExtra("RADIUS", 0));
		home.onOptionsItemSelected(menu.findItem(R.id.mainmenu_speedcamera));
		assertTrue(home.tvAddress.getText().toString().endsWith("(測速照相機偵測已啟動)"));
		assertTrue(menu.findItem(R.id.mainmenu_speedcamera).isChecked());
		StartApp.idle(() -> false, 500);
		home.onOptionsItemSelected(menu.findItem(R.id.mainmenu_copyright));
		Intent copyright = next(home);
		assertEquals(IntroductionActivity.class.getName() + " copyrighttrain", target(copyright) + " " + copyright.getStringExtra("CopyRightD"));

		home.onOptionsItemSelected(menu.findItem(R.id.mainmenu_languageswitch));
		// The language item toggles: the first press switches to English and relabels the item 中文,
		// and the second press brings back the Chinese title.
		assertEquals("Taichung Bus", home.getActionBar().getTitle().toString());
		assertEquals("En", home.mLanguage);
		assertEquals("中文", home.mMenu.findItem(R.id.mainmenu_languageswitch).getTitle().toString());
		home.onOptionsItemSelected(home.mMenu.findItem(R.id.mainmenu_languageswitch));
		assertEquals("台中等公車", home.getActionBar().getTitle().toString());
	}

	@Test
	public void stationPickerOneStationWithDelaysAndFavourites() throws Exception {
		TrainActivity a = base.open(null, null); // at 臺中, the nearest station fills the start
		assertEquals("臺中", a.edTrainStart.getText().toString());
		a.edTrainEnd.performClick(); // the picker: groups, then their stations
		// Row 0 of the main list opens its group, and the detail list then holds that group's
		// stations; row 3 of it, 臺北, becomes the end station.
		a.lvTrainStationSelectionMain.performItemClick(null, 0, 0);
		ListAdapter group = a.lvTrainStationSelectionDetail.getAdapter();
		assertEquals("基北: 基隆 七堵 松山 臺北 板橋", "基北: " + group.getItem(0) + " " + group.getItem(1) + " " + group.getItem(2) + " "
				+ group.getItem(3) + " " + group.getItem(4));
		a.lvTrainStationSelectionDetail.performItemClick(null, 3, 3);
		// Waits until the route adapter exists and TrainTest.priced accepts it before the rows are
		// counted.
		TrainTest.waitFor(() -> a.adapter != null && TrainTest.priced(a.adapter));
		assertEquals(13, a.adapter.getCount()); // 8 自強 and 5 莒光 northbound
		assertEquals("臺中 臺北", a.adapter.itemInfo.get(0).startStation + " " + a.adapter.itemInfo.get(0).endStation);

		// one station's day, with the live delays of the trains now at it
		a.findViewById(R.id.btnTrainChooseOtherStation).performClick();
		a.lvTrainStationSelectionMain.performItemClick(null, 2, 2); // 中彰
		a.lvTrainStationSelectionDetail.performItemClick(null, 1, 1); // 臺中
		// The station's day replaces the route list's adapter, so the wait is for an
		// AdaptorTrainStation that is not a.adapter.
		TrainTest.waitFor(() -> a.lvDetailInfo.getAdapter() != a.adapter && a.lvDetailInfo.getAdapter() instanceof AdaptorTrainStation);
		AdaptorTrainStation day = (AdaptorTrainStation) a.lvDetailInfo.getAdapter();
		HashMap<String, String[]> live = live("3300");
		assertEquals("顯示 臺中 站時刻表 上行 下行", a.tvTrainStationMsg.getText() + " " + a.tvTrainUp.getText() + " " + a.tvTrainDown.getText());
		assertEquals(94, day.getCount()); // 8+8 自強, 5+5 莒光, 34+34 區間車 leave 臺中 a day
		for (int i = 0; i < day.getCount(); i++) {
			TrainStation t = day.itemInfo.get(i);
			// Times are zero-padded HH:MM strings, so String.compareTo orders them by time and
			// this checks a non-decreasing day; row 0 has nothing before it to compare with.
			assertTrue(i == 0 || day.itemInfo.get(i - 1).departureTime.compareTo(t.departureTime) <= 0);
			// The train number is the failure message. A train on the board must show the board's
			// delay, for example "2" gives iDelay 2, and any other train must show 0.
			assertEquals(t.trainId, live.containsKey(t.trainId) ? Integer.parseInt(live.get(t.trainId)[1]) : 0, t.iDelay);
		}

		// favourites: both queries were kept; a row runs its query again, its button deletes it
		a.findViewById(R.id.imgTrainFavorite).performClick();
		AdaptorTrainFavorite fav = (AdaptorTrainFavorite) a.lvDetailInfo.getAdapter();
		// The route query and the single-station query were both stored. The newest, 臺中 with no
		// end, is row 1 and 臺中-臺北 is row 2.
		assertEquals(3, fav.getCount()); // the header, then the newest first
		assertEquals("臺中- 臺中-臺北", fav.getItem(1).start + "-" + fav.getItem(1).end + " " + fav.getItem(2).start + "-" + fav.getItem(2).end);
		// Running row 2 again makes it the newest, which is why the single-station query is in row
		// 2 afterwards.
		a.lvDetailInfo.performItemClick(null, 2, 2);
		TrainTest.waitFor(() -> a.lvDetailInfo.getAdapter() == a.adapter && TrainTest.priced(a.adapter));
		assertEquals("臺中 臺北 13", a.edTrainStart.getText() + " " + a.edTrainEnd.getText() + " " + a.adapter.getCount());
		a.findViewById(R.id.imgTrainFavorite).performClick();
		fav = (AdaptorTrainFavorite) a.lvDetailInfo.getAdapter();
		assertEquals("臺中-", fav.getItem(2).start + "-" + fav.getItem(2).end);
		fav.getView(2, null, a.lvDetailInfo).findViewById(R.id.imgBtnTrainFavoriteDelete).performClick();
		// Deleting row 2 leaves only the route query, stored as type|start@end@class.
		assertEquals("[TRA|臺中@臺北@0]", FavoriteTrain.readFavoriteTrain("Zh_tw").toString());
	}

	@Test
	public void thsrTimetableWithSeats() throws Exception {
		Intent i = new Intent(base.c, TrainActivity.class).putExtra("TRAILTYPE", "THSR").putExtra("Language", "Zh_tw")
				.putExtra("lagitude", 24.1120).putExtra("logitude", 120.6158); // THSR 臺中
		TrainActivity a = Robolectric.buildActivity(TrainActivity.class, i).setup().get();
		// nearStationIndex stays -1 until the nearest THSR station has been found from the given
		// coordinates.
		TrainTest.waitFor(() -> a.nearStationIndex != -1);
		assertEquals("臺中", a.edTrainStart.getText().toString());
		assertEquals(View.GONE, a.rg.getVisibility()); // no class choice for THSR
		a.edTrainEnd.performClick(); // THSR's picker lists the stations at once
		a.lvTrainStationSelectionMain.performItemClick(null, 1, 1); // 02臺北
		TrainTest.waitFor(() -> a.adapter != null && TrainTest.priced(a.adapter));
		assertEquals(33, a.adapter.getCount()); // northbound every 30 minutes
		// now counts minutes since midnight in Taipei. For a departure of 10:30 with now = 600,
		// left = 630 - 600 = 30. That falls between -1 and 61, a range neither branch below
		// asserts, because its note depends on live state.
		int now = LocalTime.now(ZoneId.of("Asia/Taipei")).toSecondOfDay() / 60;
		for (TrainStation t : a.adapter.itemInfo) {
			// The start, the end and the parity of the train number are joined, so every row must
			// run 臺中 to 臺北 with an even train number.
			assertEquals("臺中 臺北 0", t.startStation + " " + t.endStation + " " + Integer.parseInt(t.trainId) % 2); // 602, 604, ...
			assertTrue(t.price.startsWith("$"));
			int left = Integer.parseInt(t.departureTime.substring(0, 2)) * 60 + Integer.parseInt(t.departureTime.substring(3)) - now;
			if (left < -1) // gone: the note stays
				assertEquals("每日行駛", t.note);
			else if (left > 61) // seats from the live seat list
				assertEquals("標準車廂:尚有座位\n商務車廂:尚有座位", t.note);
		}
	}

	@Test
	public void oneTrainDelaysShareAndStopMenu() throws Exception {
		TrainActivity a = base.open("臺北", "臺中");
		HashMap<String, String[]> running = live(null);
		// If no listed train is on the board, row 0 is opened and now below is null, so every stop
		// must show delay "0".
		int row = 0; // a train on its way now, if any
		for (int r = 0; r < a.adapter.getCount(); r++)
			if (running.containsKey(a.adapter.itemInfo.get(r).trainId)) {
				row = r;
				break;
			}
		String trainNo = a.adapter.itemInfo.get(row).trainId;
		a.lvDetailInfo.performItemClick(null, row, row);
		TrainnoActivity no = Robolectric.buildActivity(TrainnoActivity.class, next(a)).setup().get();
		// The board is read again after the train opens, so the expected delay matches what the
		// screen fetched.
		String[] now = live(null).get(trainNo); // where it is and its delay
		ListView lv = (ListView) no.findViewById(R.id.lvAdaptorTrainStationList);
		int taichung = -1;
		for (int s = 0; s < lv.getAdapter().getCount(); s++) {
			AdaptorAlertDialogTrainnoSchedule.TrainnoStation st = (AdaptorAlertDialogTrainnoSchedule.TrainnoStation) lv.getAdapter().getItem(s);
			// The board gives station IDs, so each stop name is mapped through getTrainStationId
			// before it is compared; only the train's current station may show a non-zero delay.
			boolean here = now != null && now[0].equals(GetTRAInfo.getTrainStationId(st.station));
			assertEquals(st.station, here ? now[1] : "0", st.iDelayTime);
			if (st.station.equals("臺中"))
				taichung = s;
		}

		shadowOf(no).clickMenuItem(R.id.trainnomenu_share);
		Intent send = shadowOf(no).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(text, text.startsWith("臺北 - 臺中 時刻表\n   站名\t抵達時間\t開車時間\n"));
		assertTrue(text, text.contains("\n==>臺中\t"));

		// a stop's menu: its map, its timetable, shops near it, the way to the THSR station
		lv.performItemClick(null, taichung, taichung);
		// The stop's map is set only after the item click, so it is awaited before its first
		// marker is read.
		StartApp.idle(() -> no.mMap != null, 2000);
		Marker m = no.mMap.getMarkers().get(0);
		assertEquals("臺中 24.1369 120.685", m.getSnippet() + " " + m.getPosition().latitude + " " + m.getPosition().longitude);
		View menu = no.dialogViewTrainStop;
		assertEquals(View.GONE, menu.findViewById(R.id.btnAdaptorTrainTransferRoute).getVisibility()); // bus transfer: any/twn editions only
		menu.findViewById(R.id.btnAdaptorTrainStopSchedule).performClick();
		Intent day = next(no);
		// The stop's timetable is for the date chosen on the first TrainActivity.
		assertEquals("臺中 " + a.selectedDate, day.getStringExtra("DedicateStation") + " " + day.getStringExtra("DedicateDate"));
		menu.findViewById(R.id.btnAdaptorTrainStopNearShop).performClick();
		Intent shops = next(no);
		assertEquals(NearbyActivity.class.getName() + " 臺中火車站", target(shops) + " " + shops.getStringExtra("Title"));
		menu.findViewById(R.id.btnAdaptorTrainTransfer).performClick();
		Intent thsr = next(no);
		assertEquals(Intent.ACTION_VIEW, thsr.getAction());
		assertTrue(Uri.decode(thsr.getDataString()), Uri.decode(thsr.getDataString()).contains("24.112,120.6158")); // THSR 臺中
	}

	@Test
	public void bookingFormsAndHistory() throws Exception {
		// One booking record is written to the order log, and RecentTrainOrderID supplies the ID
		// that the log screen shows in its header.
		WriteOrderLog.writeOrderInfo("2024-05-06", new TrainStation("臺北", "臺中", "101", "自強", 1, 1, "06:33", "08:43", "", 0), "TRA", "Zh_tw");
		RecentTrainOrderID.writeRecentID("A123456789");
		Intent i = new Intent(base.c, TrainOrderLogActivity.class).putExtra("TRAILTYPE", "TRA").putExtra("Language", "Zh_tw");
		TrainOrderLogActivity log = Robolectric.buildActivity(TrainOrderLogActivity.class, i).setup().get();
		assertEquals("A123456789", text(log, R.id.tvHistoryLogId2));

		// a record: the booking-code page, filled in; the code found on the result page goes into the log
		log.lv.performItemClick(null, 0, 0);
		TrainMapActivity query = Robolectric.buildActivity(TrainMapActivity.class, next(log)).setup().get();
		TrainTest.waitFor(() -> query.mTrainTicketInfo != null);
		WebView web = (WebView) query.findViewById(R.id.wvTrainMap);
		// The booking-code page is loaded with a Referer header, checked on the next line.
		assertEquals("http://railway.hinet.net/cfind.htm", shadowOf(web).getLastLoadedUrl());
		assertEquals("http://railway.hinet.net/", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
		// Robolectric loads no real page, so onPageFinished is called by hand; the client answers
		// with a javascript: URL that fills the form, and getLastLoadedUrl returns that script.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://railway.hinet.net/cfind.htm");
		String js = shadowOf(web).getLastLoadedUrl();
		// The stations go in as the numeric codes the form uses, and the date as slashes instead
		// of dashes.
		for (String field : new String[] { "startStation').value = '100'", "endStation').value = '146'", "pid').value = 'A123456789'", "calendar1').value = '2024/05/06'" })
			assertTrue(js, js.contains(field));
		// Finishing the result page makes the client load a script that passes the page to the
		// ExtractBookingNo bridge.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://railway.hinet.net/cfind.jsp");
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:var number=ExtractBookingNo.extractBookingNo("));
		((TrainMapActivity.MyJavaScriptInterfaceExtractBookinNo) shadowOf(web).getJavascriptInterface("ExtractBookingNo"))
				.extractBookingNo("<tr><td class=\"n\"><a onclick=\"goquery(1)\">654321</a></td>\n<td>101</td></tr>");
		assertEquals("自強@654321", WriteOrderLog.readHistoryLog("TRA", "Zh_tw", 100).get(0).trainStation.trainClassName);

		// long press, reorder: the booking page without the ID, filled with the train
		log.onContextItemSelected(new RoboMenuItem(R.id.trainhistorylogmenu_reorder) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		TrainMapActivity order = Robolectric.buildActivity(TrainMapActivity.class, next(log)).setup().get();
		TrainTest.waitFor(() -> order.mTrainTicketInfo != null);
		WebView orderWeb = (WebView) order.findViewById(R.id.wvTrainMap);
		assertEquals("http://railway.hinet.net/ctno1.htm", shadowOf(orderWeb).getLastLoadedUrl());
		shadowOf(orderWeb).getWebViewClient().onPageFinished(orderWeb, "http://railway.hinet.net/ctno1.htm");
		js = shadowOf(orderWeb).getLastLoadedUrl();
		// A reorder fills the train number, the stations and the date but leaves the ID field
		// empty.
		for (String field : new String[] { "train_no').value = '101'", "from_station').value = '100'", "to_station').value = '146'", "person_id').value = ''", "getin_date').value = '2024/05/06'" })
			assertTrue(js, js.contains(field));

		// THSR: the booking site gets the picker's station indexes; cancelling opens the browser
		Intent thsr = new Intent(base.c, TrainMapActivity.class).putExtra("TRAILtype", "THSR").putExtra("Language", "Zh_tw")
				.putExtra("fromstation", "1").putExtra("tostation", "5").putExtra("trainno", "602").putExtra("scheduledate", "2024-05-06")
				.putExtra("orderticket", "https://irs.thsrc.com.tw/IMINT/");
		TrainMapActivity irs = Robolectric.buildActivity(TrainMapActivity.class, thsr).setup().get();
		WebView irsWeb = (WebView) irs.findViewById(R.id.wvTrainMap);
		// The THSR page is the orderticket extra as given, and finishing it fills the picker's
		// station index and the train number.
		assertEquals("https://irs.thsrc.com.tw/IMINT/", shadowOf(irsWeb).getLastLoadedUrl());
		shadowOf(irsWeb).getWebViewClient().onPageFinished(irsWeb, "https://irs.thsrc.com.tw/IMINT/");
		js = shadowOf(irsWeb).getLastLoadedUrl();
		assertTrue(js, js.contains("selectStartStation')[0].value = '1'") && js.contains("toTrainIDInputField')[0].value = '602'"));
		Intent cancel = new Intent(base.c, TrainMapActivity.class).putExtra("TRAILtype", "THSR").putExtra("Language", "Zh_tw")
				.putExtra("cancelorderticket", "https://irs.thsrc.com.tw/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History");
		TrainMapActivity gone = Robolectric.buildActivity(TrainMapActivity.class, cancel).setup().get();
		// A cancel request makes the activity finish during setup and hand the cancel page to a
		// view intent.
		assertTrue(gone.isFinishing());
		assertEquals(Intent.ACTION_VIEW + " " + cancel.getStringExtra("cancelorderticket"), target(next(gone)));
	}

	@Test
	public void busTransferAndDirectionsToTheNearestStation() throws Exception {
		StartApp.launch(); // the device at 台中車站, the bus data read
		TrainActivity a = base.open(null, null);
		assertEquals(View.VISIBLE, a.btnDirectionToNearestStation.getVisibility());
		a.btnDirectionToNearestStation.performClick(); // the own server's nearest station, then the map app
		Intent way = next(a);
		String url = Uri.decode(way.getDataString());
		assertEquals(Intent.ACTION_VIEW, way.getAction());
		// The directions URL must hold both the user's coordinates and 臺中 station's.
		assertTrue(url, url.contains(StartApp.LAT + "," + StartApp.LNG) && url.contains("24.1369,120.685"));

		TrainStationInfo taichung = GetTRAInfo.getTrainStationInfo("臺中");
		// The static helper builds the bus-transfer intent for the station's name and coordinates.
		TrainActivity.showTransferRoute(a, "Zh_tw", taichung.name, taichung.lat, taichung.log);
		Intent bus = next(a);
		// The intent asks ShowOneStopActivity for transfer mode "1" within a 500.0 radius.
		assertEquals(ShowOneStopActivity.class.getName() + " 1 500.0", target(bus) + " " + bus.getStringExtra("ShowTransferRoute") + " " + bus.getDoubleExtra("Radius", 0));
		assertEquals("[目前位置, 臺中]", Arrays.toString(bus.getStringArrayExtra("StopName")));
		TreeSet<String> routes = new TreeSet<String>();
		for (Object o : (ArrayList<?>) bus.getSerializableExtra("StopInfoList"))
			routes.add(((StopInfo) o).routeId + "/" + ((StopInfo) o).goBack);
		assertEquals("[tch160/0, tch160/1, tch300/0, tch300/1, tch75/0, tch75/1]", routes.toString()); // the routes at 台中車站, both ways
	}
}
