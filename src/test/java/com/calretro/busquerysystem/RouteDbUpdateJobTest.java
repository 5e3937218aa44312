package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J21 route DB update: the server reports a newer route DB (one more route, 300區). The first main
 * button downloads it silently and says so in the banner; the settings row downloads it in the
 * foreground and shows the counts before and after.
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
		assertFalse(Config.getDBStatus());
	}

	@Test
	public void settingsRowDownloadsTheNewerDB() throws Exception {
		server = StandInServer.start();
		Activity main = StartApp.launch();
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.mainmenu_setting));
		Intent intent = shadowOf(main).getNextStartedActivity();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		ListView lv = (ListView) settings.findViewById(R.id.lvIntroductionDetailInfo);
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("請按確定後開始下載", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartApp.idle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog() != confirm, 10000);
		String done = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		assertEquals("=== 更新前 ===\n台中市\n路線: 4\n站牌: 21\n=== 更新後 ===\n台中市\n路線: 5\n站牌: 21\n\n下載完成\n"
				+ "下次再重啟APP時,新的設定才會生效", done);
		assertTrue(routes().contains(",tch300A,"));
		assertFalse(Config.getDBStatus());
	}
}
