package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquerysystem.recentinfo.CarTracking;
import com.calretro.busquerysystem.service.CarTrackingNotification;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Map;

/**
 * "Track" in a bus's driving log puts the bus under CarTrackingNotification and opens the map on it; there a
 * tap on the stop nearest the bus sets a get-off alert within 5 km; the service then shows the tracked bus in the
 * status bar and, the bus being that near, raises the get-off alert and drops it.
 */
@RunWith(RobolectricTestRunner.class)
public class CarTrackingJobTest {

	static String shown(Dialog d) {
		return String.join("|", StopMenuJobTest.texts(d.getWindow().getDecorView(), new ArrayList<>()));
	}

	@Test
	public void carTracking() throws Exception {
		HttpServer server = StandInServer.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			ShadowSettings.setCanDrawOverlays(true);
			ListView lv = StopMenuJobTest.openRoute300();
			TextView plate = BusPositionJobTest.lastPlate(lv);
			String plateNum = plate.getText().toString().split("\n")[0];
			plate.performClick();
			StartApp.idle(() -> shown(StopMenuJobTest.last()).startsWith("今日行車記錄"), 5000);

			// Track: the bus is stored, the service asked for, the notice shown; its button opens the map on the bus
			StopMenuJobTest.last().findViewById(R.id.btnCarInfoDialogTracking).performClick();
			assertEquals(Map.of("tch300:" + plateNum, "1"), CarTracking.readBusArrivalStop());
			Intent start = shadowOf(app).getNextStartedService();
			assertEquals(CarTrackingNotification.class.getName(), start.getComponent().getClassName());
			Dialog notice = StopMenuJobTest.last();
			assertTrue(shown(notice).contains("公車定位資訊已顯示在螢幕上方狀態列"));
			notice.findViewById(R.id.btnAdaptorConfirm).performClick();
			StartApp.idle(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals(plateNum, next.getStringExtra("BusTracking"));
			BasicMapDemoActivity activity = Robolectric.buildActivity(BasicMapDemoActivity.class, next).setup().get();

			// the stop nearest the bus; a tap on it offers get-off distances, 5 km is the last
			BusLocationInfo bus = (BusLocationInfo) ((ArrayList<?>) next.getSerializableExtra("BusLocation")).get(0);
			GoogleMap map = BusPositionJobTest.map(activity);
			Marker nearest = null;
			float best = Float.MAX_VALUE;
			float[] metres = new float[1];
			for (Marker m : map.getMarkers()) {
				if (m.getSnippet() == null || !m.getSnippet().startsWith("tch300:"))
					continue;
				Location.distanceBetween(bus.lat, bus.log, m.getPosition().latitude, m.getPosition().longitude, metres);
				if (metres[0] < best) {
					best = metres[0];
					nearest = m;
				}
			}
			map.getOnMarkerClickListener().onMarkerClick(nearest);
			StartApp.idle(() -> false, 300);
			Dialog distances = StopMenuJobTest.last();
			String stopName = nearest.getSnippet().split(":")[2];
			assertTrue(shown(distances).startsWith(stopName + "|自訂距離(公尺)|距離小於 500公尺 時提醒|"));
			ListView list = (ListView) distances.findViewById(R.id.lvStopScheduleArrivalTimeList);
			list.performItemClick(list.getAdapter().getView(9, null, list), 9, 9);
			String getOff = nearest.getSnippet() + ":5公里:5000";
			assertEquals("2", CarTracking.readBusArrivalStop().get(getOff));
			assertEquals(CarTrackingNotification.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

			// the service: its header, then one pass: the get-off alert fires and goes, the tracked bus stays
			ServiceController<CarTrackingNotification> service = Robolectric.buildService(CarTrackingNotification.class, start).create();
			Notification head = shadowOf(service.get()).getLastForegroundNotification();
			assertEquals("公車追蹤定位服務執行中", StopMenuJobTest.texts(head.contentView.apply(app, null), new ArrayList<>()).get(0));
			service.startCommand(0, 1);
			StartApp.idle(() -> shown(StopMenuJobTest.last()).contains("上下車提醒"), 5000);
			String alert = shown(StopMenuJobTest.last());
			assertTrue(alert, alert.contains("上下車提醒") && alert.contains("距離 " + stopName + " "));
			assertEquals(Map.of("tch300:" + plateNum, "1"), CarTracking.readBusArrivalStop());
			NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
			assertNull(shadowOf(nm).getNotification(CarTrackingNotification.startNotificationID + 2));
			Notification tracked = shadowOf(nm).getNotification(CarTrackingNotification.startNotificationID + 1);
			assertNotNull(tracked);
			String card = String.join("|", StopMenuJobTest.texts(tracked.contentView.apply(app, null), new ArrayList<>()));
			assertTrue(card, card.matches("\\d+公尺\\|距離.+\\|300 往 台中(榮總|車站)\\|" + plateNum + ".*"));
			assertFalse(shadowOf(service.get()).isStoppedBySelf());
		} finally {
			server.stop(0);
		}
	}
}
