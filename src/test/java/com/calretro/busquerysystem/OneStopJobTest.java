package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystem.adaptor.AdaptorNearStop;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

/**
 * One-stop page: from the nearby-stops list a stop row opens ShowOneStopActivity with the routes
 * through that stop and their live times (tabs all / 去程 / 返程), a row opens the route; the list's map
 * item opens the page in transfer map mode with lettered platform markers.
 */
@RunWith(RobolectricTestRunner.class)
public class OneStopJobTest {

	/**
	 * Serves both as the wait condition and as the final assertion; the left-to-right checks keep
	 * getView(0) from running on a missing or empty adapter.
	 */
	static boolean timed(ListView lv) {
		return lv.getAdapter() != null && lv.getAdapter().getCount() > 0
				&& StopMapSearchJobTest.estimated(NearestBusJobTest.texts(lv.getAdapter().getView(0, null, lv)));
	}

	@Test
	public void oneStopPage() throws Exception {
		HttpServer server = StandInServer.start();
		try {
			Activity main = StartApp.launch();
			main.findViewById(R.id.layoutMainNearStop).performClick();
			// Peeking leaves the Intent recorded, so the get on the next line still finds and
			// consumes it.
			StartApp.idle(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(NearStopActivity.class.getName(), intent.getComponent().getClassName());
			NearStopActivity near = Robolectric.buildActivity(NearStopActivity.class, intent).setup().get();
			ListView nearList = (ListView) near.findViewById(R.id.lvShowInfoDetaiInfo);
			AdaptorNearStop nearAdapter = (AdaptorNearStop) nearList.getAdapter();
			int stopRow = nearAdapter.directionPosition.get(0); // the first stop's row
			// The row's own view is passed, with the row index as both position and id.
			nearList.performItemClick(nearAdapter.getView(stopRow, null, nearList), stopRow, stopRow);
			Intent one = shadowOf(near).getNextStartedActivity();
			assertEquals(ShowOneStopActivity.class.getName(), one.getComponent().getClassName());

			ShowOneStopActivity a = Robolectric.buildActivity(ShowOneStopActivity.class, one).setup().get();
			ListView lv = (ListView) a.findViewById(R.id.lvOneStopDetaiInfo);
			StartApp.idle(() -> timed(lv), 15000);
			// The title is built from element 1 of the StopName array, not element 0.
			String stop = one.getStringArrayExtra("StopName")[1];
			assertEquals("經過 " + stop + " 的公車", a.getActionBar().getTitle().toString());
			// Printing each row's texts leaves a record of the list for when a later assertion
			// fails.
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				System.out.println("row " + i + ": " + NearestBusJobTest.texts(lv.getAdapter().getView(i, null, lv)));
			assertTrue(timed(lv));
			assertEquals(3, a.mTabHost.getTabWidget().getTabCount());
			a.mTabHost.setCurrentTab(1); // 去程
			// Only entries with goBack "0" may remain on tab 1; an empty list passes this loop
			// without checking anything.
			for (StopInfo si : a.adapter.getStopInfoList())
				assertEquals("0", si.goBack);
			lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
			Intent route = shadowOf(a).getNextStartedActivity();
			assertEquals(RouteStopActivity.class.getName(), route.getComponent().getClassName());
			assertNotNull(route.getStringExtra("StopID"));

			// the list's map item: the page in transfer map mode
			MenuBuilder menu = new MenuBuilder(near);
			// The activity fills the menu itself, so findItem on the next line returns the real
			// map item.
			near.onCreateOptionsMenu(menu);
			near.onOptionsItemSelected(menu.findItem(R.id.nearstopmenu_map));
			Intent transfer = shadowOf(near).getNextStartedActivity();
			assertEquals("nearby", transfer.getStringExtra("ShowTransferRoute"));
			// The controller is kept so that the pause and resume below act on this same instance.
			ActivityController<ShowOneStopActivity> tc = Robolectric.buildActivity(ShowOneStopActivity.class, transfer).setup();
			ShowOneStopActivity t = tc.get();
			StartApp.idle(() -> t.mMap != null, 3000);
			assertEquals(View.GONE, t.mTabHost.getTabWidget().getVisibility());
			// The last marker whose snippet is "B" wins; b stays null if none has it, and the next
			// assertion catches that.
			Marker b = null;
			for (Marker m : t.mMap.getMarkers())
				if ("B".equals(m.getSnippet()))
					b = m;
			assertNotNull(b);
			assertEquals(1, t.mMap.getCircles().size());
			// Calling the listener directly stands in for a tap, which should move the list's
			// selection to platform B's row.
			t.mMap.getOnMarkerClickListener().onMarkerClick(b);
			ListView tl = (ListView) t.findViewById(R.id.lvOneStopDetaiInfo);
			StopInfo selected = (StopInfo) tl.getAdapter().getItem(tl.getSelectedItemPosition());
			assertEquals("B", selected.transferPlatform);
			// back on the page, the map is drawn once, not again on top
			int markers = t.mMap.getMarkers().size();
			// Replaying pause and resume runs the lifecycle again, and unchanged marker and circle
			// counts show nothing was drawn twice.
			tc.pause().resume();
			assertEquals(markers, t.mMap.getMarkers().size());
			assertEquals(1, t.mMap.getCircles().size());
		} finally {
			server.stop(0);
		}
	}
}
