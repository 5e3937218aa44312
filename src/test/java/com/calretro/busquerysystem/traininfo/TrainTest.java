/*
 * Drives the TRA train screens under Robolectric against a local HTTP server that is started
 * before each test and stopped after it, so every test sees the same sample timetable. start()
 * loads the app config first, then points the MOTC download root at that server and the order log
 * at a database under Config.rootPath, all before any screen is built. The open helper builds
 * TrainActivity with a fixed position and an optional station pair as intent extras, and waitFor
 * pumps the main looper until the screen's background loads are done. Tests then follow the
 * intents each screen starts into the train-number, map and order-log screens.
 */
package com.calretro.busquerysystem.traininfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.train.IntentionParser;
import com.calretro.busquery.train.TrainInfo;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The TRA screens get stations, timetables and fares from the stand-in's sample
 * (stubs/server/data/rail.txt), speech is parsed into a query, and orders go to the SQLite log.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainTest {
	/**
	 * Both coordinates go into every TrainActivity, which picks its nearest station from them; the
	 * first test checks that this is 臺中.
	 */
	static final double LAT = 24.1369, LON = 120.6850; // 臺中 station
	HttpServer server;
	Context c;

	@Before
	public void start() throws Exception {
		server = StandInServer.start();
		c = RuntimeEnvironment.getApplication();
		// The config file's name comes from a string resource and is then looked up by name as a
		// raw resource; this has to run before the order-log path below is built from
		// Config.rootPath.
		Config.readConfig(c, c.getResources().openRawResource(
				c.getResources().getIdentifier(c.getString(R.string.config_file), "raw", c.getPackageName())));
		// what the own server's config key "motcroot" sets at start-up
		DownloadEstimateTime.setMOTCRoot("http://" + System.getProperty("busquery.server"));
		WriteOrderLog.orderDBFile = Config.rootPath + "/TrainOrder.db";
	}

	@After
	public void stop() {
		// A delay of 0 stops the server at once instead of waiting for open exchanges to finish.
		server.stop(0);
	}

	/** runs the main looper until done holds (the screens' AsyncTasks), at most 10 s */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of a 20 ms sleep give the 10 s bound; if done never holds, the loop just ends
		// and the caller's assertions report the failure.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			// Idling the main looper runs the work the background tasks posted back to it, which
			// is what lets the condition become true.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	TrainActivity open(String from, String to) throws InterruptedException {
		Intent i = new Intent(c, TrainActivity.class).putExtra("TRAILTYPE", "TRA").putExtra("Language", "Zh_tw")
				.putExtra("lagitude", LAT).putExtra("logitude", LON);
		// With from null no query extras are added, and the wait below then only waits for the
		// nearest station.
		if (from != null)
			i.putExtra(TrainActivity.SPECIFYFROMSTATION, from).putExtra(TrainActivity.SPECIFYTOSTATION, to)
					.putExtra(TrainActivity.SPECIFYTYPE, "0");
		TrainActivity a = Robolectric.buildActivity(TrainActivity.class, i).setup().get();
		// nearStationIndex leaves -1 once the nearest station is found; with a query the wait also
		// needs every row priced, since rows can be listed with an empty price before their fare
		// is filled in.
		waitFor(() -> a.nearStationIndex != -1 && (from == null || a.adapter != null && priced(a.adapter)));
		return a;
	}

	static boolean priced(AdaptorTrainStation list) {
		// An empty list counts as priced.
		for (TrainStation t : list.itemInfo)
			if (t.price.isEmpty())
				return false;
		return true;
	}

	static int fare(TrainStation t) {
		// The price is taken as one leading character followed by digits; any other form fails the
		// test with NumberFormatException.
		return Integer.parseInt(t.price.substring(1));
	}

	@Test
	public void twoStationTimetableWithFares() throws Exception {
		TrainActivity a = open("臺北", "臺中");
		assertEquals("顯示 臺中 站時刻表", a.tvTrainStationMsg.getText().toString()); // nearest station
		ArrayList<TrainStation> trains = a.adapter.itemInfo;
		assertEquals(13, trains.size()); // 8 自強 (101-115) and 5 莒光 (501-509) a day
		assertEquals("101", trains.get(0).trainId);
		assertEquals("06:33", trains.get(0).departureTime);
		assertEquals("08:43", trains.get(0).arrivalTime);
		int ziqiang = 0, juguang = 0;
		for (int i = 0; i < trains.size(); i++) {
			TrainStation t = trains.get(i);
			assertEquals("臺北 臺中", t.startStation + " " + t.endStation);
			// Times are zero-padded HH:mm strings, so string order is time order, e.g. "06:33"
			// sorts before "07:05".
			assertTrue(i == 0 || trains.get(i - 1).departureTime.compareTo(t.departureTime) <= 0);
			// For a fixed pair each class has a single fare, so keeping the last one seen is
			// enough.
			if (t.trainClassName.equals("自強"))
				ziqiang = fare(t);
			else if (t.trainClassName.equals("莒光"))
				juguang = fare(t);
		}
		assertTrue(juguang > 0 && ziqiang > juguang); // 成自 costs more than 成莒 for the same distance
	}

	@Test
	public void noTrainBetweenTheStationsShowsOneMessageRow() throws Exception {
		TrainActivity a = open("福隆", "臺中");
		// When nothing runs between the stations, the adapter holds one placeholder row whose
		// departure field carries the message.
		assertEquals(1, a.adapter.getCount());
		assertEquals("查無車次", a.adapter.itemInfo.get(0).departureTime);
	}

	@Test
	public void oneTrainsStopsAndBooking() throws Exception {
		TrainActivity a = open("臺北", "臺中");
		TrainStation first = a.adapter.itemInfo.get(0);
		// Clicking row 0 starts TrainnoActivity; the intent is first peeked while waiting and then
		// taken to build that screen, so it gets the same extras as in the app.
		a.lvDetailInfo.performItemClick(null, 0, 0);
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		TrainnoActivity no = Robolectric.buildActivity(TrainnoActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();

		ListAdapter stops = ((ListView) no.findViewById(R.id.lvAdaptorTrainStationList)).getAdapter();
		assertEquals(13, stops.getCount()); // 自強 101 runs 基隆 - 高雄
		// Index 3 is 臺北, the fourth stop counted from 基隆 on this train.
		AdaptorAlertDialogTrainnoSchedule.TrainnoStation taipei = (AdaptorAlertDialogTrainnoSchedule.TrainnoStation) stops.getItem(3);
		assertEquals("臺北 06:32 06:33", taipei.station + " " + taipei.arrivalTime + " " + taipei.departureTime);
		// The fare on the stops screen must match the one shown on the timetable row for the same
		// train.
		assertEquals("成自 " + first.price, ((TextView) no.findViewById(R.id.tvCustomDialogSubTitlePrice)).getText().toString());

		// booking: the order is logged, and the TRA booking page comes from the order info
		no.startOrderTicket("A123456789");
		// The order is logged inside startOrderTicket, before the map screen is built.
		assertEquals("101", WriteOrderLog.readHistoryLog("TRA", "Zh_tw", 100).get(0).trainStation.trainId);
		TrainMapActivity map = Robolectric.buildActivity(TrainMapActivity.class, shadowOf(no).getNextStartedActivity()).setup().get();
		waitFor(() -> map.mTrainTicketInfo != null);
		// The station list is keyed by station code, and each value is "code-name".
		assertEquals("100-臺北", map.mTrainTicketInfo.stationList.get("100"));
		assertEquals("http://railway.hinet.net/ctno1.htm", shadowOf((WebView) map.findViewById(R.id.wvTrainMap)).getLastLoadedUrl());
	}

	@Test
	public void spokenSentenceBecomesATwoStationQuery() throws Exception {
		TrainActivity a = open(null, null);
		// The parser is checked on its own first: "台" comes back as "臺" and no class is named, so
		// trainClass is empty, as the trailing space in the expected string shows.
		TrainInfo parsed = new IntentionParser().parseSentence(TrainActivity.sp, new ArrayList<String>(Arrays.asList("台北到福隆")));
		assertEquals("臺北 福隆 ", parsed.fromStation + " " + parsed.toStation + " " + parsed.trainClass);

		a.speechRecognition();
		Intent said = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("台北到福隆")));
		// receiveResult hands the recognizer's intent back to the activity as if speech had
		// returned this sentence.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, said);
		waitFor(() -> a.adapter != null);
		assertEquals("臺北 福隆", a.edTrainStart.getText() + " " + a.edTrainEnd.getText());
		// The expected count depends on the weekday the test runs on, since the sample has extra
		// trains on Saturday and Sunday.
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		boolean weekend = day == Calendar.SATURDAY || day == Calendar.SUNDAY;
		assertEquals(weekend ? 19 : 16, a.adapter.getCount()); // 16 區間 a day, 3 普悠瑪 on weekends
		for (TrainStation t : a.adapter.itemInfo)
			assertEquals("臺北 福隆", t.startStation + " " + t.endStation);
	}

	@Test
	public void orderWrittenToAndReadBackFromTheHistoryLog() throws Exception {
		TrainStation train = new TrainStation("臺北", "臺中", "101", "自強", 1, 1, "06:33", "08:43", "", 0);
		WriteOrderLog.writeOrderInfo("2024-05-06", train, "TRA", "Zh_tw");
		WriteOrderLog.updateRecord("2024-05-06", "101 ", "654321"); // the booking number found on the site
		WriteOrderLog.writeOrderInfo("2024-05-06", train, "TRA", "Zh_tw"); // ordered again: the booking number stays
		Intent i = new Intent(c, TrainOrderLogActivity.class).putExtra("TRAILTYPE", "TRA").putExtra("Language", "Zh_tw");
		TrainOrderLogActivity log = Robolectric.buildActivity(TrainOrderLogActivity.class, i).setup().get();
		ListAdapter list = ((ListView) log.findViewById(R.id.lvAdaptorTrainOrderLogList)).getAdapter();
		// Writing the same date and train twice leaves a single row.
		assertEquals(1, list.getCount());
		HistoryLogInfo h = (HistoryLogInfo) list.getItem(0);
		// The class name reads back with "@" and the booking number appended, which shows the
		// second write kept 654321.
		assertEquals("2024-05-06 101 臺北 臺中 自強@654321", h.date + " " + h.trainStation.trainId + " "
				+ h.trainStation.startStation + " " + h.trainStation.endStation + " " + h.trainStation.trainClassName);
		// Records are kept apart by rail type, so the THSR log stays empty.
		assertEquals(0, WriteOrderLog.readHistoryLog("THSR", "Zh_tw", 100).size());
		WriteOrderLog.deleteRecord("2024-05-06", "101");
		assertEquals(0, WriteOrderLog.readHistoryLog("TRA", "Zh_tw", 100).size());
	}
}
