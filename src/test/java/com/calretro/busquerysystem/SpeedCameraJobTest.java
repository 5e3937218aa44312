/*
 * Checks speed camera detection from switch-on to switch-off. The main menu item turns it on, and
 * the test checks the address suffix, the spoken notice and the toast. It then builds the started
 * SpeedCameraDetection service itself and feeds location fixes, expecting silence far from a
 * camera and a notification plus speech near one. Both speech engines must be readied before their
 * spoken text is checked, and the service must be created before any fix is driven.
 */
package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.calretro.busquerysystem.service.SpeedCameraDetection;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Speed camera detection: the main menu's switch loads the bundled cameras and starts the service, which warns near one. */
@RunWith(RobolectricTestRunner.class)
public class SpeedCameraJobTest {

	/**
	 * Started before and stopped after each test by the two methods below.
	 */
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Posts the same timestamped fix to both the GPS and network providers, so a listener on
	 * either one receives it.
	 */
	static void drive(Context c, double lat, double lng) {
		LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			Location l = new Location(provider);
			l.setLatitude(lat);
			l.setLongitude(lng);
			l.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(l);
		}
	}

	/** The device's speech engine has started (Robolectric's does not say so by itself). */
	static void ready(TextToSpeech tts) {
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	@Test
	public void speedCameraDetection() throws Exception {
		MainActivity main = (MainActivity) StartApp.launch();
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.mainmenu_speedcamera);
		// First selection of the toggle switches detection on.
		main.onOptionsItemSelected(item);
		assertTrue(item.isChecked());
		assertTrue(((TextView) main.findViewById(R.id.tvAddress)).getText().toString().endsWith("(測速照相機偵測已啟動)"));
		// peek leaves the started-service Intent queued, so getNextStartedService below can still
		// take it.
		StartApp.idle(() -> shadowOf(main).peekNextStartedService() != null, 5000);
		// The latest instance at this point belongs to the activity; it is readied before its
		// spoken text is read.
		TextToSpeech apiVoice = ShadowTextToSpeech.getLastTextToSpeechInstance();
		ready(apiVoice);
		assertEquals("開啟測速照像機偵測", shadowOf(apiVoice).getLastSpokenText());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("測速照相機偵測功能已啟動"));

		// the service: a fix 900 m from the nearest camera warns of nothing; 200 m from it, a notice and a voice
		Intent start = shadowOf(main).getNextStartedService();
		assertEquals(SpeedCameraDetection.class.getName(), start.getComponent().getClassName());
		// create() runs only onCreate on a service built from the same Intent; no start command is
		// delivered.
		ServiceController<SpeedCameraDetection> service = Robolectric.buildService(SpeedCameraDetection.class, start).create();
		assertTrue(SpeedCameraDetection.getOnOff());
		// Read right after create(), so the latest instance is the service's own voice.
		TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
		ready(voice);
		StartApp.idle(() -> false, 300);
		drive(main, StartApp.LAT, StartApp.LNG);
		StartApp.idle(() -> false, 300);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(SpeedCameraDetection.ONGOING_NOTIFICATION_ID));
		// 國光路 camera (24.1300, 120.6795); the next fix comes with the service's next round
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SpeedCameraDetection.CHECKPERIOD));
		// Same longitude as the camera; 0.0018° of latitude × about 111 km per degree ≈ 200 m,
		// which matches the expected warning.
		drive(main, 24.1318, 120.6795);
		StartApp.idle(() -> shadowOf(nm).getNotification(SpeedCameraDetection.ONGOING_NOTIFICATION_ID) != null, 3000);
		Notification n = shadowOf(nm).getNotification(SpeedCameraDetection.ONGOING_NOTIFICATION_ID);
		assertEquals("前方200公尺有測速照相機", n.tickerText.toString());
		assertEquals("前方200公尺有測速照相機", shadowOf(voice).getLastSpokenText());

		// the address tapped while detection runs shows the suffix once; switched off, none
		TextView address = (TextView) main.findViewById(R.id.tvAddress);
		main.reGetGPSNow();
		StartApp.idle(() -> address.getText().toString().endsWith("(測速照相機偵測已啟動)"), 6000);
		// A limit of -1 keeps trailing empty strings, so pieces minus one counts occurrences even
		// when the suffix ends the text: "x(…已啟動)" gives 2 pieces, so 1.
		assertEquals(1, address.getText().toString().split("測速照相機偵測已啟動", -1).length - 1);

		// switched off from the menu: the service is stopped, a spoken and shown notice
		main.onOptionsItemSelected(item);
		assertFalse(item.isChecked());
		assertFalse(address.getText().toString().contains("測速照相機偵測已啟動"));
		assertEquals(SpeedCameraDetection.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
		// The shadow only records the stop request, so the controller is destroyed to run
		// onDestroy before the on/off flag and the voice shutdown are checked.
		service.destroy();
		assertFalse(SpeedCameraDetection.getOnOff());
		assertEquals("關閉測速照像機偵測", shadowOf(apiVoice).getLastSpokenText());
		assertEquals("測速照相機偵測功能已關閉", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(voice).isShutdown());
	}
}
