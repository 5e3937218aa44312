package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.ListView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Spoken query: MainActivity's speech input (clickSpeech; no view of the main layout attaches it, the
 * host calls it) hands the recognised sentence to QueryTask, which asks the api.ai stand-in; the dialogue
 * answers with the buses from here to the stop named in it (the recent queries' re-run is HelpJobTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class QueryJobTest {
	HttpServer server;

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void spokenSentenceListsTheBusesToTheStop() throws Exception {
		server = StandInServer.start();
		MainActivity main = (MainActivity) StartApp.launch();
		main.clickSpeech();
		Intent speech = shadowOf(main).getNextStartedActivity();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
		shadowOf(main).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("秋紅谷的公車"))));
		StartApp.idle(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
		Intent shown = shadowOf(main).getNextStartedActivity();
		assertEquals(ArrivalTimeActivity.class.getName(), shown.getComponent().getClassName());

		// route 300 from 台中車站 towards 台中榮總 passes 秋紅谷
		ArrivalTimeActivity arrival = Robolectric.buildActivity(ArrivalTimeActivity.class, shown).setup().get();
		assertEquals("秋紅谷的公車", arrival.getActionBar().getTitle().toString());
		ListView lv = (ListView) arrival.findViewById(R.id.lvShowInfoDetaiInfo);
		StartApp.idle(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0, 10000);
		assertEquals(1, lv.getAdapter().getCount());
		StopInfo first = (StopInfo) lv.getAdapter().getItem(0);
		assertEquals("tch300", first.routeId);
		assertEquals("台中車站", first.name());
		assertEquals("0", first.goBack);
	}
}
