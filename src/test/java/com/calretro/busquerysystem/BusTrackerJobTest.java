package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;

import com.android.internal.view.menu.MenuBuilder;
import com.calretro.busquerysystem.service.BusTrackerService;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The main menu's "通知列快捷鍵" starts BusTrackerService; its ongoing notification carries the bus
 * shortcut buttons (the train ones hidden; the stop map's at the device's location) and a delete button whose
 * broadcast stops the service.
 */
@RunWith(RobolectricTestRunner.class)
public class BusTrackerJobTest {

	@Test
	public void shortcutNotification() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HttpServer server = StandInServer.start();
		try {
			MainActivity main = (MainActivity) StartApp.launch();
			Menu menu = new MenuBuilder(main);
			main.onCreateOptionsMenu(menu);
			assertTrue(menu.findItem(R.id.mainmenu_bustrackerservice).isVisible());
			main.onOptionsItemSelected(menu.findItem(R.id.mainmenu_bustrackerservice));

			Intent start = shadowOf(app).getNextStartedService();
			assertEquals(BusTrackerService.class.getName(), start.getComponent().getClassName());
			ServiceController<BusTrackerService> service = Robolectric.buildService(BusTrackerService.class, start)
					.create().startCommand(0, 1);
			Notification n = shadowOf(service.get()).getLastForegroundNotification();
			View v = n.contentView.apply(app, new FrameLayout(app));
			assertEquals(View.GONE, v.findViewById(R.id.imgBtnNotificationTrain).getVisibility());
			assertEquals(View.VISIBLE, v.findViewById(R.id.imgBtnNotificationNearStop).getVisibility());

			// the shortcut buttons open their screens
			v.findViewById(R.id.imgBtnNotificationNearStop).performClick();
			Intent nearStop = shadowOf(app).getNextStartedActivity();
			assertEquals(MainNearStopActivity.class.getName(), nearStop.getComponent().getClassName());
			// the stop map at the device's location and address, as the main menu's map mode opens it
			assertEquals(StartApp.LAT, nearStop.getDoubleExtra("lagitude", 0), 1e-6);
			assertEquals(StartApp.LNG, nearStop.getDoubleExtra("logitude", 0), 1e-6);
			assertEquals(MainActivity.mAddress, nearStop.getStringExtra("address"));
			v.findViewById(R.id.imgBtnNotificationFavoriteStop).performClick();
			Intent favourites = shadowOf(app).getNextStartedActivity();
			assertEquals(ArrivalTimeActivity.class.getName(), favourites.getComponent().getClassName());
			assertEquals("FAVORITESTOPONLY", favourites.getStringExtra("Query"));

			// the delete button's broadcast stops the service
			v.findViewById(R.id.imgBtnNotificationDelete).performClick();
			StartApp.idle(() -> false, 200);
			assertEquals(BusTrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
			service.destroy();
		} finally {
			server.stop(0);
		}
	}
}
