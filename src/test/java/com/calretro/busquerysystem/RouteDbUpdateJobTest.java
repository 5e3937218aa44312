package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Route DB update: the server reports a newer route DB (one more route, 300區); the first main
 * button downloads it silently and says so in the banner. (The settings row's download in the
 * foreground is in SettingsJobTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class RouteDbUpdateJobTest {
	HttpServer server;

	@After
	public void stop() {
		server.stop(0);
	}

	static String routes() throws Exception {
		return FileUtil.read(Config.rootBusPath + "/tchbus/route", "UTF-8");
	}

	@Test
	public void firstButtonDownloadsTheNewerDBSilently() throws Exception {
		server = StandInServer.start();
		Activity main = StartApp.launch();
		assertTrue(Config.getDBStatus());
		assertFalse(routes().contains(",tch300A,"));
		main.findViewById(R.id.layoutMainNearBus).performClick();
		TextView banner = (TextView) main.findViewById(R.id.tvTrafficAccident);
		StartApp.idle(() -> banner.getText().toString().contains("有新版本路線資料"), 10000);
		assertEquals("有新版本路線資料，重新開啟APP後即可使用", banner.getText().toString());
		assertTrue(routes().contains(",tch300A,"));
		// the installed DB carries the server's version, so the next start asks for no update
		assertEquals(Config.dbNewStatus.get(0), FileUtil.read(Config.rootBusPath + "/tchbus/routecount.txt", "UTF-8"));
		assertFalse(Config.getDBStatus());
	}
}
