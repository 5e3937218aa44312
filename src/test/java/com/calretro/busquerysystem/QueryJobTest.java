package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * J22 spoken query and recent queries: MainActivity's speech input (clickSpeech; no view of the main
 * layout attaches it, the host calls it) hands the recognised sentence to QueryTask, which asks the api.ai
 * stand-in and opens the answer's screen; the question list (clickQuestion) shows it among the recent
 * queries and a tap re-runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class QueryJobTest {
	static final String SENTENCE = "秋紅谷的公車";
	HttpServer server;

	@After
	public void stop() {
		server.stop(0);
	}

	static Intent answer(Activity main) throws InterruptedException {
		StartApp.idle(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void spokenSentenceAndRecentQueries() throws Exception {
		server = StandInServer.start();
		MainActivity main = (MainActivity) StartApp.launch();

		// speech: the recogniser's answer goes to QueryTask
		main.clickSpeech();
		Intent speech = shadowOf(main).getNextStartedActivity();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(java.util.List.of(SENTENCE)));
		shadowOf(main).receiveResult(speech, Activity.RESULT_OK, heard);
		Intent shown = answer(main);
		assertEquals(ArrivalTimeActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(SENTENCE, shown.getStringExtra(ShowDetailInfo.QUERY));

		// the question list: the sentence is a recent query; a tap runs it again
		main.clickQuestion.onClick(null);
		Intent question = shadowOf(main).getNextStartedActivity();
		assertEquals(IntroductionActivity.class.getName(), question.getComponent().getClassName());
		IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class, question).setup().get();
		ListView lv = (ListView) intro.findViewById(R.id.lvIntroductionDetailInfo);
		assertEquals("最近常用查詢句(可直接點選):", text(lv, 0));
		int row = 1;
		while (!text(lv, row).equals(SENTENCE))
			row++;
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		assertTrue(intro.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
		shadowOf(main).receiveResult(question, Activity.RESULT_OK, shadowOf(intro).getResultIntent());
		shown = answer(main);
		assertEquals(ArrivalTimeActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(SENTENCE, shown.getStringExtra(ShowDetailInfo.QUERY));
	}

	static String text(ListView lv, int row) {
		return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(R.id.tvAdaptorIntroductionMainText))
				.getText().toString();
	}
}
