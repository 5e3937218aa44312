package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Help with the recent queries (and the 7-tap ads switch), the not-understood page, the copyright page. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobTest {

	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
		// Config.SHOWADS is a static switch the test turns off; it is put back to true after every
		// test, including one whose assertion failed.
		Config.SHOWADS = true;
	}

	/**
	 * Each row is built through the adapter with no convertView, so all rows are read, not only
	 * those a layout would show.
	 */
	static ArrayList<String> rows(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.lvIntroductionDetailInfo);
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			rows.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tvAdaptorIntroductionMainText))
					.getText().toString());
		return rows;
	}

	/**
	 * clickSpeech starts the recognizer; the sentence is fed back as a one-element EXTRA_RESULTS
	 * list with RESULT_OK, then the method waits up to 10000 ms for main's next start and removes
	 * it from the queue.
	 */
	static Intent say(MainActivity main, String sentence) throws Exception {
		main.clickSpeech();
		Intent speech = shadowOf(main).getNextStartedActivity();
		ArrayList<String> said = new ArrayList<String>();
		said.add(sentence);
		shadowOf(main).receiveResult(speech, Activity.RESULT_OK, new Intent().putExtra(RecognizerIntent.EXTRA_RESULTS, said));
		StartApp.idle(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void helpRecentQueriesAndCopyright() throws Exception {
		MainActivity main = (MainActivity) StartApp.launch();
		// an understood sentence is kept as a recent query; one not understood opens the help with the answer
		assertEquals(RouteListActivity.class.getName(), say(main, "到水湳的公車").getComponent().getClassName());
		Intent notUnderstood = say(main, "今天天氣好嗎");
		assertEquals(IntroductionActivity.class.getName(), notUnderstood.getComponent().getClassName());
		IntroductionActivity help = Robolectric.buildActivity(IntroductionActivity.class, notUnderstood).setup().get();
		assertEquals(Translation.translation(notUnderstood.getStringExtra("DMResponse")), rows(help).get(0));
		assertFalse(rows(help).toString().contains("到水湳的公車"));

		// the main screen's help listener: the recent queries, then the intro
		main.clickQuestion.onClick(null);
		// The shadow records a start for result in both queues; both are taken here so later polls
		// of peekNextStartedActivity only see the query that runs again.
		ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).getNextStartedActivity(); // the same start, kept in the plain list too
		IntroductionActivity recent = Robolectric.buildActivity(IntroductionActivity.class, forResult.intent).setup().get();
		ArrayList<String> rows = rows(recent);
		assertEquals("最近常用查詢句(可直接點選):", rows.get(0));
		assertEquals("到水湳的公車", rows.get(1));
		assertTrue(rows.size() > 3); // the intro follows

		// seven taps on the first row switch the ads off
		ListView lv = (ListView) recent.findViewById(R.id.lvIntroductionDetailInfo);
		// The first row is the heading, and it is the row that counts the seven taps.
		for (int i = 0; i < 7; i++)
			lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		assertEquals("BINGO!", ShadowToast.getTextOfLatestToast());
		assertFalse(Config.SHOWADS);

		// a recent query taps straight back into the query, on a screen without the ad
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		// Tapping a query finishes the help screen with the query in its result intent.
		assertTrue(recent.isFinishing());
		assertEquals("到水湳的公車", shadowOf(recent).getResultIntent().getStringExtra("query"));
		// Robolectric does not hand a finished activity's result back on its own; this passes
		// recent's code and intent to main as the answer to the original for-result request.
		shadowOf(main).receiveResult(forResult.intent, shadowOf(recent).getResultCode(), shadowOf(recent).getResultIntent());
		StartApp.idle(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
		Intent list = shadowOf(main).getNextStartedActivity();
		assertEquals("到水湳的公車", list.getStringExtra("Query"));
		RouteListActivity routes = Robolectric.buildActivity(RouteListActivity.class, list).setup().get();
		// Waits up to 2000 ms for the ad view to go; the assertion that follows is what fails if
		// the ad is still shown after the wait.
		StartApp.idle(() -> routes.findViewById(R.id.adView).getVisibility() == View.GONE, 2000);
		assertEquals(View.GONE, routes.findViewById(R.id.adView).getVisibility());

		// copyright: the city's text, the route data and the server
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.mainmenu_copyright));
		Intent copyright = shadowOf(main).getNextStartedActivity();
		assertEquals("copyright", copyright.getStringExtra("CopyRightD"));
		IntroductionActivity c = Robolectric.buildActivity(IntroductionActivity.class, copyright).setup().get();
		rows = rows(c);
		// Only the presence of the route data heading and the server line as the last row are
		// checked; the whole row list is the failure message.
		assertTrue(rows.toString(), rows.contains("路線資料:") && rows.get(rows.size() - 1).startsWith("連線伺服器主機:"));
	}
}
