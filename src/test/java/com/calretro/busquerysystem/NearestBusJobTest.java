package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystem.nearby.NearbyActivityTest;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J3 nearest bus: main button 1 (QueryTask NearestBus) opens ArrivalTimeActivity with the buses at the
 * stops near Taichung Station and their live arrival times; a row opens RouteStopActivity at that stop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NearbyActivityTest.RealTabHost.class, NearbyActivityTest.RealTabSpec.class})
public class NearestBusJobTest {

	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			sb.append(((TextView) v).getText()).append(' ');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	@Test
	public void nearestBusShowsArrivalTimes() throws Exception {
		HttpServer server = StandInServer.start();
		try {
			Activity main = StartApp.launch();
			main.findViewById(R.id.layoutMainNearBus).performClick();
			StartApp.idle(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertNotNull(intent);
			assertEquals(ArrivalTimeActivity.class.getName(), intent.getComponent().getClassName());

			Activity arrival = Robolectric.buildActivity(ArrivalTimeActivity.class, intent).setup().get();
			ListView lv = (ListView) arrival.findViewById(R.id.lvShowInfoDetaiInfo);
			StartApp.idle(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0
					&& texts(lv.getAdapter().getView(0, null, lv)).contains("分"), 15000);
			assertTrue(lv.getAdapter().getCount() > 0);
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				System.out.println("row " + i + ": " + texts(lv.getAdapter().getView(i, null, lv)));
			System.out.println("title: " + arrival.getActionBar().getTitle());
			System.out.println("msg: " + ((TextView) arrival.findViewById(R.id.tvShowInfoUpdateMsg)).getText());

			StopInfo first = (StopInfo) lv.getAdapter().getItem(0);
			View row = lv.getAdapter().getView(0, null, lv);
			lv.performItemClick(row, 0, 0);
			Intent next = shadowOf(arrival).getNextStartedActivity();
			assertEquals(RouteStopActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(first.routeId, next.getStringExtra("RouteID"));
			assertEquals(first.stopId, next.getStringExtra("StopID"));
		} finally {
			server.stop(0);
		}
	}
}
