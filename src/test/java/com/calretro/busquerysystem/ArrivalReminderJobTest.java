/*
 * Drives the arrival reminder from the stop menu through to its service. The test sets a 30-minute
 * reminder at stop 10 of route 300 using StopMenuJobTest's helpers, then checks the stored
 * reminder, the started BusArrivalNotification intent and the confirmation dialog. It then runs
 * the service by hand through Robolectric. The service posts a foreground notification and a
 * notification for the stop, fetches estimates from the local server, and once a bus is due within
 * the lead time it shows the alert, clears the stored reminder and the stop's notification, and
 * stops itself.
 */
package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.calretro.busquerysystem.recentinfo.BusArrivalTimeStop;
import com.calretro.busquerysystem.service.BusArrivalNotification;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;

/**
 * The stop menu's arrival reminder, set to 30 minutes ahead at route 300's terminus, starts
 * BusArrivalNotification; it shows its status-bar notifications, and as the next bus is never more than 27 minutes
 * from the terminus (the trip), raises the alert for the stop at once, then ends.
 */
@RunWith(RobolectricTestRunner.class)
public class ArrivalReminderJobTest {

	@Test
	public void arrivalReminder() throws Exception {
		// The server is started inside the test and stopped in finally, so it also goes down when
		// an assertion fails.
		HttpServer server = StandInServer.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			// Robolectric's overlay permission is set to granted, so the alert can be drawn as an
			// overlay.
			ShadowSettings.setCanDrawOverlays(true);
			ListView lv = StopMenuJobTest.openRoute300();
			// Stop index 9 is stop 10, which is the tch300010_0 key checked below.
			StopMenuJobTest.tapStop(lv, 9).findViewById(R.id.btnAdaptorRouteStopArrivalNotification).performClick();
			// The condition is always false, so this just runs pending work for the full 300.
			StartApp.idle(() -> false, 300);
			Dialog leads = StopMenuJobTest.last();
			((EditText) leads.findViewById(R.id.edStopScheduleArrivalTimeListExtra)).setText("30");
			leads.findViewById(R.id.btnStopScheduleArrivalTimeListExtra).performClick();
			StartApp.idle(() -> false, 300);

			// The reminder is stored under "stopId:routeId", with its value taken from the 30
			// minutes entered.
			assertEquals("30:1", BusArrivalTimeStop.readBusArrivalStop().get("tch300010_0:tch300"));
			Intent start = shadowOf(app).getNextStartedService();
			assertEquals(BusArrivalNotification.class.getName(), start.getComponent().getClassName());
			String note = String.join("|", StopMenuJobTest.texts(StopMenuJobTest.last().getWindow().getDecorView(), new ArrayList<>()));
			assertTrue(note, note.contains("公車到站時間提醒資訊已顯示在螢幕上方狀態列"));
			StopMenuJobTest.last().dismiss();

			// The service is built from the very intent the UI started. create() already posts the
			// foreground notification.
			ServiceController<BusArrivalNotification> service = Robolectric.buildService(BusArrivalNotification.class, start).create();
			Notification head = shadowOf(service.get()).getLastForegroundNotification();
			assertEquals("到站提醒服務執行中", StopMenuJobTest.texts(head.contentView.apply(app, null), new ArrayList<>()).get(0));
			service.startCommand(0, 1);
			NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
			// The stop's own notification uses the id one above the service's start notification
			// id.
			Notification stop = shadowOf(nm).getNotification(BusArrivalNotification.startNotificationID + 1);
			assertNotNull(stop);
			String shown = String.join("|", StopMenuJobTest.texts(stop.contentView.apply(app, null), new ArrayList<>()));
			assertTrue(shown, shown.contains("台中榮總") && shown.contains("<30分鐘"));

			// the estimate arrives from the stand-in: the next bus is due within 27 minutes, so the alert goes off
			StartApp.idle(() -> BusArrivalTimeStop.readBusArrivalStop().isEmpty(), 10000);
			Dialog alert = StopMenuJobTest.last();
			String msg = String.join("|", StopMenuJobTest.texts(alert.getWindow().getDecorView(), new ArrayList<>()));
			assertTrue(msg, msg.contains("到站提醒") && msg.contains("300") && msg.contains("台中榮總 "));
			// After the alert, the stop's notification is removed, and the service stops itself
			// because no reminder is left.
			assertNull(shadowOf(nm).getNotification(BusArrivalNotification.startNotificationID + 1));
			assertTrue(shadowOf(service.get()).isStoppedBySelf());
		} finally {
			server.stop(0);
		}
	}
}
