package com.calretro.busquerysystem;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.android.internal.view.menu.MenuBuilder;

/**
 * The app's start, as its host does it: the stand-in server on a free loopback port (the busquery.server
 * setting points at it), a location in Taichung for GPS, the launcher Activity built under Robolectric, its
 * start-up work awaited, then what the screen shows. Not a test (surefire's includes don't match it):
 *   mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** Taichung Station, in the sample city. */
	public static final double LAT = 24.1372, LNG = 120.6843;

	@Test
	public void start() throws Exception {
		StandInServer.start();
		Activity activity = launch();
		System.out.println("== " + activity.getTitle());
		dump(activity.getWindow().getDecorView(), 1);
		System.out.println("  address line: " + ((TextView) activity.findViewById(R.id.tvAddress)).getText());
		TabWidget tabs = ((TabHost) activity.findViewById(R.id.tabHost)).getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			System.out.println("  [favourite tab] " + ((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText());
		}
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; menu != null && i < menu.size(); i++) {
			System.out.println("  [menu] " + menu.getItem(i).getTitle());
		}
	}

	/** Gives the device a location, builds the launcher and waits for its start-up work. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			Location location = new Location(provider);
			location.setLatitude(LAT);
			location.setLongitude(LNG);
			location.setTime(System.currentTimeMillis());
			shadowOf(lm).setProviderEnabled(provider, true);
			shadowOf(lm).simulateLocation(location);
		}
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		idle(() -> ReadBusInfoDB.bInitialized && !ReadBusInfoDB.mIsReadingDB, 10000);
		idle(() -> false, 1500);
		return activity;
	}

	/** Runs the main looper until the condition holds or the time is up. */
	public static void idle(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void dump(View v, int depth) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  ".repeat(depth) + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				dump(((ViewGroup) v).getChildAt(i), depth + 1);
			}
		}
	}

	public static void main(String[] args) {
		Result r = new JUnitCore().run(StartApp.class);
		for (Failure f : r.getFailures()) {
			System.err.println(f.getTrace());
		}
		// Robolectric leaves a non-daemon main thread running: exit, or exec:java waits for it.
		System.exit(r.wasSuccessful() ? 0 : 1);
	}
}
