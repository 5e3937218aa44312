/*
 * Writes the show-favourites setting and one favourite stop into the app's files directory, starts
 * the local HttpServer and launches the app through StartApp. It then waits for the main screen's
 * favourite list to get an adapter. The single row must resolve to route tch300 and the stop name
 * 台中車站. The server is stopped in finally, so a failed assertion still releases it.
 */
package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ListView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * With "show favourites on the main screen" set, the launcher's start-up
 * (initial() -> startShowFavoriteStop) loads the saved favourite stops into the main screen's list.
 */
@RunWith(RobolectricTestRunner.class)
public class MainFavoriteStopTest {

	/**
	 * Overwrites the file with one UTF-8 line ending in CRLF, and try-with-resources closes the
	 * stream even when the write throws.
	 */
	static void write(File f, String line) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write((line + "\r\n").getBytes("UTF-8"));
		}
	}

	@Test
	public void favouritesListLoadsOnStart() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the setting and the city's favourites file ("stopId:routeId,stopLocationId"), where the app keeps them
		write(new File(app.getFilesDir(), "recentshowfavoritestoponmain.txt"), "1");
		write(new File(app.getFilesDir(), "favoriteStoptch"), "tch300001_0:tch300,tch1001");
		HttpServer server = StandInServer.start();
		try {
			Activity activity = StartApp.launch();
			ListView lv = (ListView) activity.findViewById(R.id.lvMainScreenFavoriteStop);
			// The list is filled after launch rather than during it, so StartApp.idle waits, with
			// a 3000 limit, until an adapter exists; if the limit passes first, the assertions
			// below fail.
			StartApp.idle(() -> lv.getAdapter() != null, 3000);
			assertEquals(View.VISIBLE, activity.findViewById(R.id.llMainScreenFavoriteStop).getVisibility());
			assertNotNull(lv.getAdapter());
			// One row is expected because the favourites file written above holds exactly one
			// entry.
			assertEquals(1, lv.getAdapter().getCount());
			StopInfo si = (StopInfo) lv.getAdapter().getItem(0);
			assertEquals("tch300", si.routeId);
			assertEquals("台中車站", si.name());
		} finally {
			server.stop(0);
		}
	}
}
