package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calretro.busquerysystem.service.FavoriteStopService;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

/**
 * The favourites screen's button starts FavoriteStopService, which posts the favourite stop with its
 * live arrival time in the notification bar; the header's "stop showing" broadcast stops the service.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteStopServiceJobTest {

	/**
	 * Inflates the notification's RemoteViews into a new FrameLayout on each call, so every read
	 * reflects the Notification object passed in rather than a cached view.
	 */
	static String text(Notification n, int id) {
		View v = n.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void favouritesInNotificationBar() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// route 300's last stop 台中車站: a bus is on its way there at any hour
		MainFavoriteStopTest.write(new File(app.getFilesDir(), "favoriteStoptch"), "tch300110_1:tch300,tch1021");
		HttpServer server = StandInServer.start();
		try {
			MainActivity main = (MainActivity) StartApp.launch();
			main.showFavoriteStop(); // what a favourite tab does
			// showFavoriteStop only starts an activity; the intent is taken from the shadow and
			// the activity driven through setup so its button exists and can be clicked.
			Intent intent = shadowOf(main).getNextStartedActivity();
			Activity arrival = Robolectric.buildActivity(ArrivalTimeActivity.class, intent).setup().get();
			View button = arrival.findViewById(R.id.btnFavoriteStopService);
			assertEquals(View.VISIBLE, button.getVisibility());
			button.performClick();

			// Robolectric records the start without running the service, so the service is built
			// from this same intent and taken through create and startCommand by hand.
			Intent start = shadowOf(app).getNextStartedService();
			assertEquals(FavoriteStopService.class.getName(), start.getComponent().getClassName());
			ServiceController<FavoriteStopService> service = Robolectric.buildService(FavoriteStopService.class, start)
					.create().startCommand(0, 1);
			NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
			StartApp.idle(() -> shadowOf(nm).getNotification(101) != null
					&& StopMapSearchJobTest.estimated(text(shadowOf(nm).getNotification(101), R.id.tvNotificationTitle)), 15000);
			Notification stop = shadowOf(nm).getNotification(101);
			System.out.println("notification: " + text(stop, R.id.tvNotificationTitle) + " | "
					+ text(stop, R.id.tvNotificationContent) + " | " + text(stop, R.id.tvNotificationStopName));
			assertTrue(StopMapSearchJobTest.estimated(text(stop, R.id.tvNotificationTitle)));
			assertTrue(text(stop, R.id.tvNotificationContent).startsWith("300"));
			assertEquals("台中車站", text(stop, R.id.tvNotificationStopName));
			// The saved intent behind the notification's contentIntent shows where a tap leads.
			assertEquals(RouteStopActivity.class.getName(), shadowOf(stop.contentIntent).getSavedIntent().getComponent().getClassName());
			assertEquals("常用站牌到站時間", text(shadowOf(service.get()).getLastForegroundNotification(), R.id.tvNotificationTitle));

			// the header's "stop showing": its broadcast stops the service, which takes its notifications away
			app.sendBroadcast(new Intent(FavoriteStopService.ACTION_CANCELFAVORITESTOP));
			// A condition that never holds just runs the main looper for 200 ms, so the broadcast
			// reaches the service's receiver.
			StartApp.idle(() -> false, 200);
			assertEquals(FavoriteStopService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
			// A recorded stop does not run onDestroy under Robolectric; destroying through the
			// controller is what removes notification 101.
			service.destroy();
			assertNull(shadowOf(nm).getNotification(101));
		} finally {
			server.stop(0);
		}
	}
}
