package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquerysystem.nearby.NearbyActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * In the stops of route 300, a tap on a stop opens the stop menu (AdaptorBusStop.clickStop): mini map, full
 * map, other routes here, the stop's timetable, the arrival reminder's lead times; the route schedule dialog
 * with its date and departure pickers; and the first stop's predicted departure while its next bus has not left.
 */
@RunWith(RobolectricTestRunner.class)
public class StopMenuJobTest {

	/** The texts a view shows, in order. */
	static List<String> texts(View v, List<String> out) {
		if (v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView && ((TextView) v).getText().length() > 0)
				out.add(((TextView) v).getText().toString());
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	static String shown(Dialog d) {
		return String.join("|", texts(d.getWindow().getDecorView(), new ArrayList<>()));
	}

	/** The dialog shown last and still showing. */
	static Dialog last() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing())
				return shown.get(i);
		return null;
	}

	/** From the launcher, the stops of route 300 (as route search opens them); returns their list. */
	static ListView openRoute300() throws Exception {
		StartApp.launch();
		return route300();
	}

	/** The stops of route 300, as route search opens them; returns their list. */
	static ListView route300() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteStopActivity.class)
				.putExtra("RouteID", "tch300").putExtra("Language", "Zh_tw");
		RouteStopActivity rsa = Robolectric.buildActivity(RouteStopActivity.class, intent).setup().get();
		ListView lv = (ListView) rsa.findViewById(R.id.lvRouteStopDetaiInfo);
		StartApp.idle(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0, 5000);
		StartApp.idle(() -> false, 1500);
		return lv;
	}

	/** Taps a stop row as the list does and returns the stop menu. */
	static View tapStop(ListView lv, int position) throws Exception {
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		StartApp.idle(() -> false, 300);
		return ((RouteStopActivity) lv.getContext()).clickStopDialogView;
	}

	@Test
	public void stopMenu() throws Exception {
		HttpServer server = StandInServer.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			ListView lv = openRoute300();
			RouteStopActivity rsa = (RouteStopActivity) lv.getContext();

			// the menu of stop [3] 中友百貨: title and every action, the arrival reminder too
			View menu = tapStop(lv, 2);
			String shown = shown(last());
			assertTrue(shown, shown.startsWith("中友百貨|完整地圖|街景|路線規劃|時刻表|其它公車|加入常用站牌|到站提醒|附近商店"));
			// the mini map: the stop, its neighbours within two stops, and the current location
			GoogleMap[] map = new GoogleMap[1];
			((SupportMapFragment) rsa.getFragmentManager().findFragmentById(R.id.routestopmap)).getMapAsync(m -> map[0] = m);
			StartApp.idle(() -> map[0] != null, 1000);
			List<String> snippets = new ArrayList<>();
			for (Marker m : map[0].getMarkers())
				snippets.add(m.getSnippet());
			assertEquals(List.of("中友百貨", "台中車站", "第一廣場", "科博館", "文心路口", "目前位置"), snippets);

			// full map: the direction's stops, the tapped one highlighted
			menu.findViewById(R.id.tvBtnRouteStopFullMap).performClick();
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals(BasicMapDemoActivity.class.getName(), next.getComponent().getClassName());
			assertEquals("[3] 中友百貨", next.getStringArrayExtra("StopName")[2]);
			assertEquals(2, next.getIntExtra("HighLightMark", -1));

			// other routes at this stop
			menu.findViewById(R.id.btnAdaptorRouteStopOtherBus).performClick();
			next = shadowOf(app).getNextStartedActivity();
			assertEquals(ShowOneStopActivity.class.getName(), next.getComponent().getClassName());
			assertTrue(((ArrayList<?>) next.getSerializableExtra("StopInfoList")).size() > 0);

			// directions from here, nearby shops
			menu.findViewById(R.id.tvBtnRouteStopDirection).performClick();
			next = shadowOf(app).getNextStartedActivity();
			assertEquals(LocationRouteActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(24.152, next.getDoubleExtra("placelagitude", 0), 1e-9);
			menu.findViewById(R.id.btnAdaptorRouteStopNearShop).performClick();
			next = shadowOf(app).getNextStartedActivity();
			assertEquals(NearbyActivity.class.getName(), next.getComponent().getClassName());
			assertEquals("中友百貨", next.getStringExtra("Title"));

			// the stop's timetable opens under its row: route 300 leaves every 15 minutes, 6 minutes to this stop
			View row = lv.getAdapter().getView(2, null, lv);
			lv.performItemClick(row, 2, 2);
			StartApp.idle(() -> false, 300);
			menu.findViewById(R.id.btnAdaptorRouteStopSchedule).performClick();
			StartApp.idle(() -> String.join("|", texts(row, new ArrayList<>())).contains("預訂到站時間表"), 5000);
			String timetable = String.join("|", texts(row, new ArrayList<>()));
			assertTrue(timetable, timetable.contains("00:06") && timetable.contains("00:21") && timetable.contains("23:51"));

			// the arrival reminder offers lead times of 1, 3 ... 25 minutes
			tapStop(lv, 2).findViewById(R.id.btnAdaptorRouteStopArrivalNotification).performClick();
			StartApp.idle(() -> false, 300);
			shown = shown(last());
			assertTrue(shown, shown.startsWith("中友百貨|自訂時間(分鐘)|到站前 1 分鐘提醒|到站前 3 分鐘提醒"));
			last().dismiss();

			// the route schedule (the screen's schedule line): each stop's time from the next departure, then another
			// date and departure
			rsa.findViewById(R.id.tvRouteStopSchedule).performClick();
			StartApp.idle(() -> false, 3000);
			Dialog schedule = last();
			shown = shown(schedule);
			assertTrue(shown, shown.contains("|台中車站|") && shown.contains("|中友百貨|") && shown.contains("|6分|"));
			((TextView) schedule.findViewById(R.id.btnStopScheduleDialogDate)).performClick();
			DatePickerDialog picker = (DatePickerDialog) last();
			picker.updateDate(2026, 0, 5);
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			StartApp.idle(() -> false, 3000);
			Dialog departures = last();
			shown = shown(departures);
			assertTrue(shown, shown.startsWith("預訂發車時刻表|00:00|00:15|00:30|00:45"));
			ListView times = (ListView) departures.findViewById(R.id.lvStopScheduleArrivalTimeList);
			View fourTimes = times.getAdapter().getView(2, null, times);
			ArrayList<View> found = new ArrayList<>();
			fourTimes.findViewsWithText(found, "02:15", View.FIND_VIEWS_WITH_TEXT);
			found.get(0).performClick();
			StartApp.idle(() -> false, 3000);
			shown = shown(last());
			assertTrue(shown, shown.contains("|2026-01-05|") && shown.contains("|中友百貨|02:21|"));

			// the first stop, where the next bus has not left yet: 未發車, and its row offers the predicted departure
			last().dismiss();
			View first = lv.getAdapter().getView(0, null, lv);
			assertTrue(NearestBusJobTest.texts(first), NearestBusJobTest.texts(first).contains("未發車"));
			found.clear();
			first.findViewsWithText(found, "預測發車", View.FIND_VIEWS_WITH_TEXT);
			found.get(0).performClick();
			assertEquals("啟動下一班車發車時間預測功能", ShadowToast.getTextOfLatestToast());
			String predicted = NearestBusJobTest.texts(lv.getAdapter().getView(0, null, lv));
			assertTrue(predicted, predicted.contains("預測發車中") || predicted.contains("電腦預測"));
		} finally {
			server.stop(0);
		}
	}
}
