/*
 * Tests the dialogue layer in two ways: as a full typed query that QueryTask sends to the local
 * HTTP server from StandInServer, and as a direct SLUResult parse fed to DialogueManager.process
 * with arrival estimates inserted by hand. Before each test the config and bus DB are loaded
 * through DBResource, and the test waits for ReadBusInfoDB. After each test the scheduled estimate
 * download is stopped, then the server, so neither carries over into the next test.
 */
package com.calretro.busquery.diaoguemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.DBResource;
import com.calretro.busquerysystem.IntroductionActivity;
import com.calretro.busquerysystem.QueryTask;
import com.calretro.busquerysystem.ShowDetailInfo;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A typed sentence goes through QueryTask to the api.ai stand-in (an agent without
 * intents), SLUResult and DialogueManager, whose own fallback picks the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogueTest {
	static final double LAT = 24.1372, LON = 120.6843; // 台中車站
	HttpServer server;
	Activity activity;

	@Before
	public void start() throws Exception {
		server = StandInServer.start();
		Context c = RuntimeEnvironment.getApplication();
		DBResource.readConfigAndNewVersion(c);
		DBResource.initialKernel(c, "Zh_tw");
		// Polls isInitialized every 20 ms for at most 250 rounds, about 5 s. A timeout does not
		// fail here, so a DB that is still loading only shows up later as a failed assertion.
		for (int i = 0; i < 250 && !ReadBusInfoDB.isInitialized(); i++)
			Thread.sleep(20);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stop() {
		// The scheduled download thread on the shared Config instance is stopped before the server
		// goes down, so it does not keep fetching from a closed port.
		Config.downloadEstimateTime.terminateScheduledDownloadThread();
		server.stop(0);
	}

	/**
	 * Starts the query, then pumps the main looper until an activity start is recorded, for up to
	 * 500 × 20 ms, about 10 s. Returns null if nothing was started in that time.
	 */
	Intent ask(String sentence) throws InterruptedException {
		new QueryTask().doQuery(activity, activity, 0, sentence, LAT, LON, "Zh_tw");
		for (int i = 0; i < 500 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
			Thread.sleep(20);
			// Idling the main looper runs the work the query posted back to the UI thread, which
			// is where the next activity gets started.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void sentenceWithoutAStopEndsInTheIntroduction() throws Exception {
		Intent i = ask("今天天氣好嗎");
		assertEquals(IntroductionActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(new DialogueManager().dont_understand, i.getStringExtra(ShowDetailInfo.DM_RESPONSE));
	}

	@Test
	public void busNotYetDepartedIsToldSo() {
		// both buses from here toward 台中公園 (160 and 75) have not left their first stop yet
		EstimateTimeInfo.insertEstimateTime("tch160", "tch160003_0", "", "", "", -1, null);
		// An estimate of -1 with empty plate and time fields is the input the assertion below
		// turns into a "not yet departed" reply.
		EstimateTimeInfo.insertEstimateTime("tch75", "tch75001_0", "", "", "", -1, null);
		SLUResult slu = new SLUResult();
		// The second argument is empty and the third is a reply template whose @@route, @@time and
		// @@station slots DialogueManager fills in.
		slu.parsingSLUResult("我要去台中公園", "", "最近一班到站公車是@@route約@@time後抵達@@station");
		DialogueManager dm = new DialogueManager();
		dm.process(slu, LAT, LON);
		assertEquals(DialogueManager.ITYPE_SHOWARRIVALBUS, dm.getIntentionType());
		// The regex accepts either route, because both stops carry the same -1 estimate and either
		// one may be named.
		assertTrue(dm.getResponse(), dm.getResponse().matches("從台中車站到台中公園的(160|75)尚未發車"));
		// Both inserted stops stay in the stop list, not just the one named in the reply.
		assertEquals(2, dm.getStopInfoList().size());
	}
}
