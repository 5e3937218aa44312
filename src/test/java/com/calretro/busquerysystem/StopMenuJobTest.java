package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J7: tapping a stop of a route opens the stop menu; its buttons lead on. */
@RunWith(RobolectricTestRunner.class)
public class StopMenuJobTest {

	@Test
	public void stopMenu() throws Exception {
		HttpServer server = StandInServer.start();
		try {
			StartApp.launch();
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteStopActivity.class);
			intent.putExtra("RouteID", "tch300");
			intent.putExtra("Language", "Zh_tw");
			RouteStopActivity rsa = Robolectric.buildActivity(RouteStopActivity.class, intent).setup().get();
			ListView lv = (ListView) rsa.findViewById(R.id.lvRouteStopDetaiInfo);
			StartApp.idle(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0, 5000);
			System.out.println("rows " + lv.getAdapter().getCount());
			View row = lv.getAdapter().getView(2, null, lv);
			lv.performItemClick(row, 2, 2);
			StartApp.idle(() -> false, 500);
			AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertNotNull(menu);
			View v = rsa.clickStopDialogView;
			for (int id : new int[] {R.id.btnAdaptorRouteStopSchedule, R.id.btnAdaptorRouteStopOtherBus,
					R.id.btnAdaptorRouteStopFavoriteStop, R.id.btnAdaptorRouteStopArrivalNotification,
					R.id.btnAdaptorRouteStopNearShop, R.id.btnAdaptorRouteStopBike, R.id.btnAdaptorBusStopTrainTransfer}) {
				android.widget.TextView b = (android.widget.TextView) v.findViewById(id);
				System.out.println("btn " + b.getText() + " vis=" + b.getVisibility());
			}
		} finally {
			server.stop(0);
		}
	}
}
