/*
 * Reaches the map screen, BasicMapDemoActivity, from several places in the app and checks how each
 * mode reacts to a marker tap or a map tap. The before and after methods start a local HttpServer
 * and launch MainActivity for each test. The map helper builds the map activity from whatever
 * intent was started and waits until its private GoogleMap has markers. The googleMap helper reads
 * that field by reflection, and the menu helper fires an options item.
 */
package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystem.traininfo.TrainActivity;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The map screen (BasicMapDemoActivity) in the modes the app opens it in: stops (a stop marker opens
 * the one-stop page), search location (a tap lists the stops there or plans a route there), return a
 * tapped point, a route line, and the selected marker's name handed back.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenJobTest {
	/**
	 * The fixed point every map tap uses; the tests expect the stops found there to include 逢甲大學.
	 */
	static final LatLng FENG_CHIA = new LatLng(24.1789, 120.6466); // 逢甲大學

	HttpServer server;
	/**
	 * Launched again before each test; every map screen here is reached from it or from an
	 * activity it starts.
	 */
	MainActivity main;

	@Before
	public void start() throws Exception {
		server = StandInServer.start();
		main = (MainActivity) StartApp.launch();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** Builds the map screen for the intent an activity started and waits for its map. */
	static BasicMapDemoActivity map(Intent intent) throws Exception {
		// Checks the target class first, so a wrong intent fails here and not later while the
		// activity is being built.
		assertEquals(BasicMapDemoActivity.class.getName(), intent.getComponent().getClassName());
		BasicMapDemoActivity a = Robolectric.buildActivity(BasicMapDemoActivity.class, intent).setup().get();
		// Waits until the map field is set and holds at least one marker; a reflection error
		// counts as not ready and does not end the wait.
		StartApp.idle(() -> {
			try {
				return googleMap(a) != null && googleMap(a).getMarkers().size() > 0;
			} catch (Exception e) {
				return false;
			}
		}, 3000);
		return a;
	}

	static GoogleMap googleMap(BasicMapDemoActivity a) throws Exception {
		// mMap is private, so it is read by reflection, and renaming that field breaks every test
		// in this class.
		java.lang.reflect.Field f = BasicMapDemoActivity.class.getDeclaredField("mMap");
		f.setAccessible(true);
		return (GoogleMap) f.get(a);
	}

	/**
	 * Fills a new MenuBuilder through onCreateOptionsMenu and passes the item with this id to
	 * onOptionsItemSelected, the way a menu tap would.
	 */
	static void menu(Activity a, int id) {
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		a.onOptionsItemSelected(menu.findItem(id));
	}

	@Test
	public void stopsAndSearchLocation() throws Exception {
		// the favourites screen's map: the stops near here; a stop marker opens its one-stop page
		main.showFavoriteStop();
		// showFavoriteStop starts ArrivalTimeActivity; building it from that intent gives access
		// to its map menu.
		Activity arrival = Robolectric.buildActivity(ArrivalTimeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		menu(arrival, R.id.arrivalbusmenu_map);
		BasicMapDemoActivity stops = map(shadowOf(arrival).getNextStartedActivity());
		GoogleMap m = googleMap(stops);
		assertTrue(m.getMarkers().size() > 1);
		// Marker 0 is the current position and stop markers come after it, so index 1 is the first
		// stop.
		assertEquals("目前位置", m.getMarkers().get(0).getTitle());
		Marker stop = m.getMarkers().get(1);
		m.getOnMarkerClickListener().onMarkerClick(stop);
		Intent one = shadowOf(stops).getNextStartedActivity();
		assertEquals(ShowOneStopActivity.class.getName(), one.getComponent().getClassName());
		// The one-stop intent carries the stop name at index 1 of its StopName array, and it must
		// equal the tapped marker's title.
		assertEquals(stop.getTitle(), one.getStringArrayExtra("StopName")[1]);

		// route search's map key: a tap lists the stops there, or (direction) plans a route there
		main.findViewById(R.id.layoutMainBusRoute).performClick();
		StartApp.idle(() -> shadowOf(main).peekNextStartedActivity() != null, 5000);
		Activity input = Robolectric.buildActivity(RouteInputActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Button mapKey = (Button) input.findViewById(R.id.button20);
		assertTrue(mapKey.getText().toString().contains("地圖"));
		mapKey.performClick();
		BasicMapDemoActivity search = map(shadowOf(input).getNextStartedActivity());
		m = googleMap(search);
		// With direction unchecked, a tap starts NearStopActivity with the stops around the point
		// and ShowTransferRoute set to "1".
		m.getOnMapClickListener().onMapClick(FENG_CHIA);
		Intent near = shadowOf(search).getNextStartedActivity();
		assertEquals(NearStopActivity.class.getName(), near.getComponent().getClassName());
		assertEquals("1", near.getStringExtra("ShowTransferRoute"));
		assertTrue(near.getSerializableExtra("StopInfoList").toString().contains("逢甲大學"));
		// Checking rdDirection makes the same tap start LocationRouteActivity.
		search.rdDirection.setChecked(true);
		m.getOnMapClickListener().onMapClick(FENG_CHIA);
		assertEquals(LocationRouteActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tappedPointRouteLineSelectedMarker() throws Exception {
		// nearby stops' "search stop" menu: the map hands the tapped point back, the list moves there
		main.findViewById(R.id.layoutMainNearStop).performClick();
		StartApp.idle(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
		NearStopActivity near = Robolectric.buildActivity(NearStopActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		menu(near, R.id.nearstopmenusearchstop);
		Intent pick = shadowOf(near).getNextStartedActivity();
		BasicMapDemoActivity tap = map(pick);
		// In this mode a tap finishes the map with RESULT_OK, and the latitude goes back under the
		// extra key Lagitude.
		googleMap(tap).getOnMapClickListener().onMapClick(FENG_CHIA);
		assertTrue(tap.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tap).getResultCode());
		Intent result = shadowOf(tap).getResultIntent();
		assertEquals(FENG_CHIA.latitude, result.getDoubleExtra("Lagitude", 0), 1e-9);
		// The result is delivered to NearStopActivity by hand, and its list moves so that the
		// first row is the stop at the tapped point.
		shadowOf(near).receiveResult(pick, Activity.RESULT_OK, result);
		ListView lv = (ListView) near.findViewById(R.id.lvShowInfoDetaiInfo);
		assertEquals("逢甲大學", ((StopInfo) lv.getAdapter().getItem(0)).name());

		// a route line: the step map the map screen builds (LocationRouteActivity's step list)
		ArrayList<LatLng> steps = new ArrayList<LatLng>(Arrays.asList(new LatLng(24.1372, 120.6843),
				new LatLng(24.1376, 120.6850), new LatLng(24.1376, 120.6850), FENG_CHIA));
		// Four step points, two of them equal, plus four coordinate pairs for two legs, WALK and
		// BUS, labelled 步行 and 75. The polyline keeps all four points, duplicate included, and
		// markers 1 and 2 get the titles numbered [2] and [3].
		BasicMapDemoActivity.showDirectionMap(main, steps, new double[] {24.1372, 120.6843, 24.1376, 120.6850,
				24.1600, 120.6600, 24.1789, 120.6466}, new ArrayList<String>(Arrays.asList("WALK", "BUS")),
				new ArrayList<String>(Arrays.asList("步行", "75")), "Zh_tw");
		BasicMapDemoActivity line = map(shadowOf(main).getNextStartedActivity());
		GoogleMap m = googleMap(line);
		assertEquals(1, m.getPolylines().size());
		assertEquals(4, m.getPolylines().get(0).getPoints().size());
		assertEquals("[2] 搭75", m.getMarkers().get(1).getTitle());
		assertEquals("[3] 終點", m.getMarkers().get(2).getTitle());

		// the TRA station picker's map: the tapped station's name comes back as the departure
		menu(main, R.id.mainmenu_trainschedule);
		StartApp.idle(() -> shadowOf(main).peekNextStartedActivity() != null, 5000);
		TrainActivity train = Robolectric.buildActivity(TrainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Index 0 opens the station picker whose result fills edTrainStart; the custom title of
		// its dialog holds the button that opens the network map.
		train.showTrainStationSelection(0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog);
		shadowOf(dialog).getCustomTitleView().findViewById(R.id.btnCustomDialogTitleNetworkMap).performClick();
		Intent stations = shadowOf(train).getNextStartedActivity();
		BasicMapDemoActivity select = map(stations);
		Marker station = googleMap(select).getMarkers().get(1);
		googleMap(select).getOnMarkerClickListener().onMarkerClick(station);
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		assertEquals(station.getTitle(), shadowOf(select).getResultIntent().getStringExtra("StopName"));
		// Delivering the map's result back to TrainActivity puts the chosen station's name on the
		// start button.
		shadowOf(train).receiveResult(stations, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		assertEquals(station.getTitle(), ((Button) train.findViewById(R.id.edTrainStart)).getText().toString());
	}
}
