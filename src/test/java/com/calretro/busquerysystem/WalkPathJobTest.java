/*
 * Runs the nearest-bus screen against the local server and follows a tap on a stop name through to
 * the walking map. The main screen's near-bus tile starts ArrivalTimeActivity, whose list fills in
 * the background, and a tap on the first row's stop name starts BasicMapDemoActivity. That
 * activity is then built from the captured intent, and its map must show a current-position marker
 * and the stop's marker at the stop's latitude.
 */
package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Walk path to a stop: in the nearest-bus list, a tap on a row's stop name runs ShowStopWalkPath
 * (QueryDirection walking, off with the Google APIs) and opens the map with the user and the stop.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkPathJobTest {
	HttpServer server;

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void stopNameOpensTheWalkMap() throws Exception {
		server = StandInServer.start();
		Activity main = StartApp.launch();
		main.findViewById(R.id.layoutMainNearBus).performClick();
		// peekNextStartedActivity leaves the intent queued, so the wait does not consume it and
		// the next line's getNextStartedActivity still returns it.
		StartApp.idle(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
		ArrivalTimeActivity arrival = Robolectric.buildActivity(ArrivalTimeActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView lv = (ListView) arrival.findViewById(R.id.lvShowInfoDetaiInfo);
		// The list is filled in the background, so without this wait getItem(0) below could find
		// no adapter or an empty one.
		StartApp.idle(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0, 15000);

		StopInfo stop = (StopInfo) lv.getAdapter().getItem(0);
		// A null convertView makes the adapter inflate a fresh row, and the click goes to that
		// row's stop-name view rather than to the ListView.
		View row = lv.getAdapter().getView(0, null, lv);
		row.findViewById(R.id.tvAdaptorArrivalBusStopName).performClick();
		StartApp.idle(() -> shadowOf(arrival).peekNextStartedActivity() != null, 5000);
		Intent map = shadowOf(arrival).getNextStartedActivity();
		assertEquals(BasicMapDemoActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(stop.name() + " 站牌位置", map.getStringExtra("Title"));

		BasicMapDemoActivity a = Robolectric.buildActivity(BasicMapDemoActivity.class, map).setup().get();
		// A one-element array lets the callback lambda store the map, since locals captured by a
		// lambda must be effectively final.
		GoogleMap[] m = new GoogleMap[1];
		((SupportMapFragment) a.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
		StartApp.idle(() -> m[0] != null, 2000);
		List<String> titles = new ArrayList<>();
		for (Marker mk : m[0].getMarkers())
			titles.add(mk.getTitle());
		// The marker titles are the failure message; markers are numbered, with [1] the user and
		// [2] the stop.
		assertTrue(titles.toString(), titles.contains("[1] 目前位置") && titles.contains("[2] " + stop.name()));
		for (Marker mk : m[0].getMarkers())
			if (mk.getTitle().equals("[2] " + stop.name()))
				assertEquals(stop.lat(), mk.getPosition().latitude, 1e-6);
	}
}
