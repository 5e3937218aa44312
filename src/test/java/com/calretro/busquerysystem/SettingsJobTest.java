/*
 * Drives the settings screen end to end: the main activity is launched, its settings menu item is
 * selected, and SettingActivity is built from the Intent that selection started. Rows are then
 * clicked by position, and the test checks the stored preferences, the row texts, toasts and
 * dialogs. A StandInServer is started before each test and stopped after it, and row 1's download
 * uses it. The click order matters because later checks build on earlier clicks: row 2 clears
 * values that rows 4 and 6 set, and row 0 runs after row 1's download.
 */
package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.recentinfo.RecentAutoHorizontal;
import com.calretro.busquerysystem.recentinfo.RecentDisplayUnit;
import com.calretro.busquerysystem.recentinfo.RecentFont;
import com.calretro.busquerysystem.recentinfo.RecentFontSize;
import com.calretro.busquerysystem.recentinfo.RecentRouteColor;
import com.calretro.busquerysystem.recentinfo.RecentShowFavoriteStopOnMain;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings: every row of the settings list, from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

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
	 * Builds a fresh row view from the adapter with no recycled view, so it reflects the current
	 * settings rather than what the ListView last drew.
	 */
	static String row(ListView lv, int position) {
		View v = lv.getAdapter().getView(position, null, lv);
		// Joins main and detail text with "@", e.g. "距離單位@目前以公尺為單位→變更為以英哩為單位".
		return ((TextView) v.findViewById(R.id.tvAdaptorSettingMain)).getText() + "@"
				+ ((TextView) v.findViewById(R.id.tvAdaptorSettingDetail)).getText();
	}

	static void click(ListView lv, int position) {
		// Passes a null view and uses the position as the id, which reaches the list's item-click
		// listener without a layout pass.
		lv.performItemClick(null, position, position);
	}

	static void confirm() throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// With a zero time limit the wait loop is skipped, and idle runs the main looper once at
		// its end, delivering work the positive button posted.
		StartApp.idle(() -> true, 0);
	}

	static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void everySettingsRow() throws Exception {
		MainActivity main = (MainActivity) StartApp.launch();
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.mainmenu_setting));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		assertEquals("設定", s.getActionBar().getTitle().toString());
		ListView lv = (ListView) s.findViewById(R.id.lvIntroductionDetailInfo);
		// Nine rows, positions 0 to 8, which the position-based clicks below rely on.
		assertEquals(9, lv.getAdapter().getCount());

		// 4 distance unit, 6 route colour, 7 favourites on the main screen, 8 auto landscape: each a toggle
		assertEquals("距離單位@目前以公尺為單位→變更為以英哩為單位", row(lv, 4));
		click(lv, 4);
		assertEquals("mile", RecentDisplayUnit.readRecentLanguage());
		assertEquals("距離單位@目前以英哩為單位→變更為以公尺為單位", row(lv, 4));
		click(lv, 6);
		assertEquals("blackandwhite", RecentRouteColor.readRecentLanguage());
		// The route colour is also updated in memory, not only in the stored preference.
		assertEquals("blackandwhite", Config.routeColorSetting);
		assertEquals("路線顏色@目前為黑白→變更為彩色", row(lv, 6));
		click(lv, 7);
		assertEquals("1", RecentShowFavoriteStopOnMain.readRecentLanguage());
		assertEquals("請注意,重啟APP後才會生效!", ShadowToast.getTextOfLatestToast());
		click(lv, 8);
		assertEquals("0", RecentAutoHorizontal.readRecentMode());
		assertEquals("自動橫向顯示@不允許", row(lv, 8));

		// 5 display font: the next face, the "new" mark gone
		assertTrue(row(lv, 5).startsWith("顯示字型⚡@"));
		// The face index is captured before the click, because the click is expected to advance it
		// to the next entry of textViewFont.
		int face = FontFace.fontIndex;
		click(lv, 5);
		assertEquals(FontFace.textViewFont[face + 1], RecentFont.readRecentLanguage());
		assertTrue(row(lv, 5).startsWith("顯示字型@" + FontFace.getCurrentFont("Zh_tw") + ":"));

		// 3 style and size: the example dialog; the second style in large type
		click(lv, 3);
		AlertDialog demo = ShadowAlertDialog.getLatestAlertDialog();
		ListView styles = (ListView) demo.findViewById(R.id.lvRouteDemo);
		styles.performItemClick(null, 1, 1);
		demo.findViewById(R.id.rdRouteDemoLarge).performClick();
		demo.findViewById(R.id.btnRouteDemoOk).performClick();
		assertFalse(demo.isShowing());
		// Expected index is style × 3 + size, here the second style (1) in large (2): 1 × 3 + 2 =
		// 5.
		assertEquals(1 * 3 + 2, RecentFontSize.getFontIndex());
		assertEquals("字型大小@" + RecentFontSize.getFontDesc("Zh_tw"), row(lv, 3));

		// 1 download: the stand-in has a newer route DB (one more route); counts before and after
		assertTrue(row(lv, 1).startsWith("下載最新路線資料⚡@"));
		click(lv, 1);
		confirm();
		// Waits up to 10 s for the latest dialog to report completion, since the download runs off
		// the main thread.
		StartApp.idle(() -> message(ShadowAlertDialog.getLatestAlertDialog()).contains("下載完成"), 10000);
		String done = message(ShadowAlertDialog.getLatestAlertDialog());
		// Counts lines of the downloaded route file; with 40 lines, the message must show both
		// "路線: 39" and "路線: 40", each ending in a newline.
		int routes = FileUtil.readLine(Config.rootBusPath + "/tchbus/route").length;
		assertTrue(done, done.contains("路線: " + (routes - 1) + "\n") && done.contains("路線: " + routes + "\n"));
		assertFalse(Config.getDBStatus());

		// 0 reinstall: the version file goes, the bundled DB comes back at the next start
		assertTrue(new File(Config.versionFile).exists());
		// Row 0 runs after the download, so a version file exists for the reinstall to delete.
		click(lv, 0);
		confirm();
		assertFalse(new File(Config.versionFile).exists());
		assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("重整完成"));

		// 2 clear personal settings
		click(lv, 2);
		// Row 2 needs no confirm call; the clearing is checked directly after the click.
		assertNull(RecentDisplayUnit.readRecentLanguage());
		assertNull(RecentRouteColor.readRecentLanguage());
		assertEquals("個人設定已清除", message(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals("距離單位@目前以公尺為單位→變更為以英哩為單位", row(lv, 4));

		// in English (the main screen's language passed on): the English list
		SettingActivity en = Robolectric.buildActivity(SettingActivity.class,
				new Intent(main, SettingActivity.class).putExtra("Language", "En")).setup().get();
		// The "En" Language extra switches the whole list to English.
		assertEquals("Distance unit@Change from Meter → Mile",
				row((ListView) en.findViewById(R.id.lvIntroductionDetailInfo), 4));
	}
}
