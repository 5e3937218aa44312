package com.calretro.busquerysystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * In the stops of route 300, a bus's plate opens its driving log today (AdaptorCarInfo: stops passed and
 * when); the plate button lists the route's plates with their departures (AdaptorCarLog); another plate's log; its
 * "get on/off alert" button opens the map with that bus's marker (BusPositionNotification, BasicMapDemoActivity
 * with BusLocation).
 */
@RunWith(RobolectricTestRunner.class)
public class BusPositionJobTest {

	static String shown(View v) {
		return String.join("|", StopMenuJobTest.texts(v, new ArrayList<>()));
	}

	/**
	 * The plate badge of the last row that shows one: the next bus to the terminus is always on the road (the
	 * trip takes longer than the headway); nearer the start it may still wait at the depot.
	 */
	static TextView lastPlate(ListView lv) {
		for (int i = lv.getAdapter().getCount() - 1; i >= 0; i--) {
			TextView p = (TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tvAdaptorBusStopPlateNum);
			if (p.getVisibility() == View.VISIBLE && p.getText().toString().startsWith("KKA-"))
				return p;
		}
		throw new AssertionError("no bus on route 300");
	}

	/** The map that BasicMapDemoActivity built. */
	static GoogleMap map(BasicMapDemoActivity activity) throws Exception {
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		StartApp.idle(() -> map[0] != null, 1000);
		return map[0];
	}

	@Test
	public void busPositions() throws Exception {
		HttpServer server = StandInServer.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			ShadowSettings.setCanDrawOverlays(true);
			ListView lv = StopMenuJobTest.openRoute300();

			// the driving log of the plate on a row
			TextView plate = lastPlate(lv);
			String plateNum = plate.getText().toString().split("\n")[0];
			plate.performClick();
			StartApp.idle(() -> shown(StopMenuJobTest.last().getWindow().getDecorView()).startsWith("今日行車記錄"), 5000);
			Dialog log = StopMenuJobTest.last();
			String shown = shown(log.getWindow().getDecorView());
			assertTrue(shown, shown.startsWith("今日行車記錄|選擇其它車牌號碼|" + plateNum + "|日期|今日|追蹤|"));
			assertTrue(shown, shown.matches(".*\\|(台中車站|台中榮總)\\|\\d\\d:\\d\\d\\|.*"));

			// where that bus is now: the map with the route's stops in its direction and the bus
			log.findViewById(R.id.btnStopScheduleArrivalTimeListBtn).performClick();
			StartApp.idle(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals(BasicMapDemoActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(plateNum, next.getStringExtra("BusTracking"));
			BusLocationInfo bus = (BusLocationInfo) ((ArrayList<?>) next.getSerializableExtra("BusLocation")).get(0);
			assertTrue(next.getStringExtra("Title").startsWith("300 往 台中" + (bus.direction == 0 ? "榮總" : "車站")));
			BasicMapDemoActivity activity = Robolectric.buildActivity(BasicMapDemoActivity.class, next).setup().get();
			List<String> snippets = new ArrayList<>();
			Marker busMarker = null;
			for (Marker m : map(activity).getMarkers()) {
				snippets.add(m.getSnippet());
				if (plateNum.equals(m.getSnippet()))
					busMarker = m;
			}
			assertEquals(10 + 1 + 1, snippets.size()); // 10 stops, the bus, its heading arrow
			assertTrue(snippets.get(0), snippets.get(0).startsWith("tch300:" + plateNum + ":台中"));
			assertArrayEquals(new double[] {bus.lat, bus.log},
					new double[] {busMarker.getPosition().latitude, busMarker.getPosition().longitude}, 1e-9);

			// the route's plates and their departures today; the last one's log
			log.findViewById(R.id.btnCarInfoDialogPlateNum).performClick();
			StartApp.idle(() -> shown(StopMenuJobTest.last().getWindow().getDecorView()).startsWith("選擇接近發車時間的車牌"), 5000);
			Dialog plates = StopMenuJobTest.last();
			shown = shown(plates.getWindow().getDecorView());
			assertTrue(shown, shown.startsWith("選擇接近發車時間的車牌|車牌|去程|") && shown.contains("|KKA-1201|"));
			ListView list = (ListView) plates.findViewById(R.id.lvCarLogPlateNumList);
			int last = list.getAdapter().getCount() - 1;
			View row = list.getAdapter().getView(last, null, list);
			String other = StopMenuJobTest.texts(row, new ArrayList<>()).get(0);
			list.performItemClick(row, last, last);
			StartApp.idle(() -> shown(StopMenuJobTest.last().getWindow().getDecorView()).startsWith("今日行車記錄"), 5000);
			shown = shown(StopMenuJobTest.last().getWindow().getDecorView());
			assertTrue(shown, shown.startsWith("今日行車記錄|選擇其它車牌號碼|" + other + "|"));
		} finally {
			server.stop(0);
		}
	}
}
