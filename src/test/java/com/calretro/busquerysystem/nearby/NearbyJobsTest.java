package com.calretro.busquerysystem.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.prepareData.GtfsStopScheduleLookup;
import com.calretro.busquerysystem.StartApp;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Nearby places, place detail, map search, popular types, on the bundled data. */
@RunWith(RobolectricTestRunner.class)
public class NearbyJobsTest {

	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Main button 4 ("附近商店"): the nearby screen around the user, no category yet. */
	static NearbyActivity openFromMain() throws Exception {
		Activity main = StartApp.launch();
		main.findViewById(R.id.layoutMainLocateRoute).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(NearbyActivity.class.getName(), intent.getComponent().getClassName());
		NearbyActivity a = Robolectric.buildActivity(NearbyActivity.class, intent).setup().get();
		StartApp.idle(() -> a.allTabNames != null, 5000);
		return a;
	}

	/** Waits for a search started by a tab or the menu and gives the names listed. */
	static ArrayList<String> listed(NearbyActivity a, Runnable search) throws Exception {
		AdaptorNearby before = a.adaptor;
		search.run();
		StartApp.idle(() -> a.adaptor != before, 5000);
		ArrayList<String> names = new ArrayList<String>();
		for (NearbyInfo ni : a.adaptor.itemInfo)
			names.add(ni.name);
		return names;
	}

	@Test
	public void nearbyPlaces() throws Exception {
		NearbyActivity a = openFromMain();
		// with the Google APIs off (Config.enableAPI's date) there is no "other location" button
		assertEquals(View.GONE, a.findViewById(R.id.btnNearbyNewLocation).getVisibility());

		// category tab: the bundled toilets within 1000 m, nearest first, no "show more" row (no page token)
		assertEquals("[台中車站公廁, 台中公園公廁]",
				listed(a, () -> a.mTabHost.setCurrentTab(NearbyTypes.toiletIndex)).toString());
		assertEquals(2, a.adaptor.getCount());
		// radius menu: 3000 m reaches 中興大學 and 科博館 too
		assertEquals("[台中車站公廁, 台中公園公廁, 中興大學公廁, 科博館公廁]",
				listed(a, () -> shadowOf(a).clickMenuItem(R.id.nearbymenu_3000)).toString());

		// the other local data types
		assertEquals("[台中市南區國光路, 台中市北區五權路]",
				listed(a, () -> a.mTabHost.setCurrentTab(7)).toString()); // 測速照相
		assertEquals("[台中車站前, 五權路與健行路口]",
				listed(a, () -> a.mTabHost.setCurrentTab(NearbyTypes.trafficIndex)).toString());
		assertEquals("[台中車站站, 科博館站]",
				listed(a, () -> a.mTabHost.setCurrentTab(NearbyTypes.bikeIndex)).toString());

		// a Google type: the web search of Google Maps, with the screen's radius
		a.mTabHost.setCurrentTab(NearbyTypes.foodIndex);
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(NearbyGoogleMapActivity.class.getName(), web.getComponent().getClassName());
		NearbyGoogleMapActivity g = Robolectric.buildActivity(NearbyGoogleMapActivity.class, web).setup().get();
		String url = shadowOf((WebView) g.findViewById(R.id.wvNearbyGoogleMap)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://www.google.com/maps/search/") && url.endsWith("/@"
				+ StartApp.LAT + "," + StartApp.LNG + ",3000m"));
	}

	/** A row that the list hands on to another place while its image loads keeps that place's image. */
	@Test
	public void aRecycledRowKeepsItsOwnImage() throws Exception {
		NearbyActivity a = openFromMain();
		listed(a, () -> a.mTabHost.setCurrentTab(NearbyTypes.toiletIndex));
		AdaptorNearby adaptor = a.adaptor;
		adaptor.waitDownloadComplete();
		Bitmap second = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		synchronized (adaptor.syncKey) {
			adaptor.imageQueue.put(adaptor.itemInfo.get(1).placeId, second);
		}
		View row = adaptor.getView(0, null, null); // the first place's image is still loading
		adaptor.getView(1, row, null);
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		ImageView image = (ImageView) row.findViewById(R.id.ivNearby);
		assertSame(second, ((BitmapDrawable) image.getDrawable()).getBitmap());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The map an activity's map fragment holds (the stand-in hands the same one to every caller). */
	static GoogleMap map(Activity a, int id) throws Exception {
		AtomicReference<GoogleMap> map = new AtomicReference<GoogleMap>();
		((SupportMapFragment) a.getFragmentManager().findFragmentById(id)).getMapAsync(map::set);
		StartApp.idle(() -> map.get() != null, 2000);
		return map.get();
	}

	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	@Test
	public void placeDetail() throws Exception {
		NearbyActivity a = openFromMain();
		listed(a, () -> a.mTabHost.setCurrentTab(NearbyTypes.toiletIndex));
		a.lvDetailInfo.performItemClick(null, 0, 0);
		NearbyDetailActivity d = next(a, NearbyDetailActivity.class);
		StartApp.idle(() -> d.ndi != null, 5000);
		assertEquals("台中車站公廁", text(d, R.id.tvNearbyDetailName));
		assertEquals("台中市中區台灣大道一段1號\n台中車站一樓", text(d, R.id.tvNearbyDetailAddress));
		// a toilet's page: its street view, and no website: a web search for it
		WebView page = (WebView) d.findViewById(R.id.wvNearbyDetailInfo2);
		assertEquals("https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=24.137,120.6848",
				shadowOf(page).getLastLoadedUrl());
		assertTrue(page.isShown());
		d.findViewById(R.id.tvNearbyDetailWebSite).performClick();
		assertEquals("android.intent.action.WEB_SEARCH", shadowOf(d).getNextStartedActivity().getAction());
		// the route on the map: with the directions API off, the user and the place
		GoogleMap map = map(d, R.id.nearbydetailmap);
		StartApp.idle(() -> map.getMarkers().size() >= 2, 5000);
		assertEquals(2, map.getMarkers().size());

		// photos: the header opens the pager over the four street-view headings
		d.findViewById(R.id.LinearLayoutNearbyDetail).performClick();
		assertEquals(4, d.extendedPageViewer.getAdapter().getCount());
		d.dialogView.findViewById(R.id.imgBtnNearbyShopLargeNext).performClick();
		assertEquals(1, d.extendedPageViewer.getCurrentItem());
		assertEquals(View.VISIBLE, d.dialogView.findViewById(R.id.imgBtnNearbyShopLargePrev).getVisibility());

		// share: the detail text
		shadowOf(d).clickMenuItem(R.id.nearbydetailmenu_share);
		Intent send = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("台中車站公廁\n地址: 台中市中區台灣大道一段1號"));

		// street view of the place
		shadowOf(d).clickMenuItem(R.id.nearbydetailmenu_showstreetmap);
		NearbyStreetViewActivity sv = next(d, NearbyStreetViewActivity.class);
		assertEquals("台中車站公廁 附近街景", sv.getActionBar().getTitle().toString());
		assertEquals("https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=24.137,120.6848",
				shadowOf((WebView) sv.findViewById(R.id.wvStreetMap)).getLastLoadedUrl());

		// full screen: the route map, sharing the same text
		d.findViewById(R.id.imgBtnFullScreen).performClick();
		NearbyDetailFullScreenActivity full = next(d, NearbyDetailFullScreenActivity.class);
		GoogleMap fullMap = map(full, R.id.map);
		StartApp.idle(() -> fullMap.getMarkers().size() >= 2, 5000);
		assertEquals(2, fullMap.getMarkers().size());
		shadowOf(full).clickMenuItem(R.id.nearbydetailmenu_share);
		send = shadowOf(full).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(d.mDetailText, send.getStringExtra(Intent.EXTRA_TEXT));

		// a traffic camera's page: its picture, and only the camera on the map
		listed(a, () -> a.mTabHost.setCurrentTab(NearbyTypes.trafficIndex));
		a.lvDetailInfo.performItemClick(null, 0, 0);
		NearbyDetailActivity cam = next(a, NearbyDetailActivity.class);
		StartApp.idle(() -> cam.ndi != null, 5000);
		assertEquals("台中車站前", text(cam, R.id.tvNearbyDetailName));
		WebView picture = (WebView) cam.findViewById(R.id.wvNearbyDetailInfo2);
		assertEquals("http://camera.invalid/tch/cam03.jpg", shadowOf(picture).getLastLoadedUrl());
		assertTrue(picture.isShown());
		GoogleMap camMap = map(cam, R.id.nearbydetailmap);
		assertEquals("[台中車站前]", titles(camMap).toString());
	}

	@Test
	public void mapSearch() throws Exception {
		NearbyActivity a = openFromMain();
		listed(a, () -> a.mTabHost.setCurrentTab(NearbyTypes.toiletIndex));
		shadowOf(a).clickMenuItem(R.id.nearbymenu_mapsearch);
		MapSearchActivity m = next(a, MapSearchActivity.class);
		GoogleMap map = map(m, R.id.map);
		StartApp.idle(() -> map.getMarkers().size() >= 2, 5000);
		assertEquals("[目前位置, 台中車站公廁]", titles(map).toString());

		// the map moves to 逢甲: its toilet is loaded, the one out of sight goes
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(24.1791, 120.6470), 17));
		StartApp.idle(() -> titles(map).contains("逢甲大學公廁"), 5000);
		assertEquals("[目前位置, 逢甲大學公廁]", titles(map).toString());

		// a marker shows its window; the window opens the place's detail
		Marker fcu = map.getMarkers().get(1);
		map.getOnMarkerClickListener().onMarkerClick(fcu);
		View window = map.getInfoWindowAdapter().getInfoContents(fcu);
		assertEquals("逢甲大學公廁", ((TextView) window.findViewById(R.id.tvMapSearch)).getText().toString());
		map.getOnInfoWindowClickListener().onInfoWindowClick(fcu);
		NearbyDetailActivity d = next(m, NearbyDetailActivity.class);
		StartApp.idle(() -> d.ndi != null, 5000);
		assertEquals("台中市西屯區文華路100號", text(d, R.id.tvNearbyDetailAddress));
	}

	static ArrayList<String> titles(GoogleMap map) {
		ArrayList<String> titles = new ArrayList<String>();
		for (Marker marker : map.getMarkers())
			titles.add(marker.getTitle());
		return titles;
	}

	@Test
	public void popularTypes() throws Exception {
		// what the users looked for lately (usage log kind 3, as the nearby screen writes it)
		for (int i = 0; i < 5; i++) {
			GtfsStopScheduleLookup.writeRouteLog(3, "tch", "sn", "YouBike", "", StartApp.LAT, StartApp.LNG); // the server lists it first
			GtfsStopScheduleLookup.writeRouteLog(3, "tch", "sn", "公共廁所", "", StartApp.LAT, StartApp.LNG);
			GtfsStopScheduleLookup.writeRouteLog(3, "tch", "sn", "美食小吃", "", StartApp.LAT, StartApp.LNG);
		}
		Thread.sleep(1000);
		NearbyActivity a = openFromMain();
		StartApp.idle(() -> a.bShowedFoamTree, 5000);
		ListView lv = a.lvDetailInfo;
		View row = lv.getAdapter().getView(0, null, lv);
		WebView tree = (WebView) row.findViewById(R.id.wvFoamTree);
		String html = shadowOf(tree).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("label: \"特定商店\"") && html.contains("label: \"美食小吃\"")
				&& html.contains("label: \"公共廁所\"") && html.contains("label: \"YouBike\""));
		// a bubble tapped in the page calls the bridge: a local type lists at 2000 m
		FoamTreeType bridge = (FoamTreeType) shadowOf(tree).getJavascriptInterface("FoamTreeType");
		AdaptorNearby before = a.adaptor;
		bridge.showType("公共廁所", "" + NearbyTypes.toiletIndex);
		StartApp.idle(() -> a.adaptor != before, 5000);
		assertEquals(3, a.adaptor.itemInfo.size());
		// a Google type opens the web search
		bridge.showType("美食小吃", "0");
		StartApp.idle(() -> shadowOf(a).peekNextStartedActivity() != null, 2000);
		assertEquals("美食小吃", shadowOf(a).getNextStartedActivity().getStringExtra("Title"));
	}
}
