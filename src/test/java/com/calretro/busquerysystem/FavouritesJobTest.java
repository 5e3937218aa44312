package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import androidx.test.platform.app.InstrumentationRegistry;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystem.recentinfo.FavoriteStop;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * From the stop menu a stop goes into a favourite group, or into a new one; the main screen then shows the
 * group tabs and the favourites with live times; a tab opens ArrivalTimeActivity on that group; stops are removed
 * (main screen and favourites screen) and a group is deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesJobTest {

	static String shown(View v) {
		return String.join("|", StopMenuJobTest.texts(v, new ArrayList<>()));
	}

	/** A long-press menu's "remove" on row position of a list. */
	static RoboMenuItem remove(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return new RoboMenuItem(R.id.arrivalbusitemmenu_remove) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, position, position);
			}
		};
	}

	/** Adds a stop of route 300 from its stop menu; a new group when folder is null. */
	static Dialog addFromStopMenu(ListView route, int position) throws Exception {
		StopMenuJobTest.tapStop(route, position).findViewById(R.id.btnAdaptorRouteStopFavoriteStop).performClick();
		StartApp.idle(() -> false, 300);
		return StopMenuJobTest.last();
	}

	@Test
	public void favourites() throws Exception {
		HttpServer server = StandInServer.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			// the setting "favourites on the main screen"
			try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "recentshowfavoritestoponmain.txt"))) {
				out.write("1\r\n".getBytes("UTF-8"));
			}
			Activity main = StartApp.launch();
			ListView route = StopMenuJobTest.route300();

			// 中友百貨 into the first group, 外出
			Dialog folders = addFromStopMenu(route, 2);
			assertEquals("請選擇常用路線/站牌群組|群組名稱|外出|上班|下班|旅遊", shown(folders.getWindow().getDecorView()));
			ListView list = (ListView) folders.findViewById(R.id.lvFavoriteStopFolderList);
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			assertFalse(folders.isShowing());
			String out = FavoriteStop.getFolder().get(0).getFolder();
			assertEquals("tch1005", FavoriteStop.readFavoriteStop(out).get("tch300003_0:tch300"));
			// 文心路口 into a new group 通__學
			folders = addFromStopMenu(route, 4);
			((EditText) folders.findViewById(R.id.edFavoriteStopFolderListNew)).setText("通__學");
			folders.findViewById(R.id.btnFavoriteStopFolderListNew).performClick();
			assertEquals(5, FavoriteStop.getFolder().size());
			assertEquals("tch1008", FavoriteStop.readFavoriteStop("通__學").get("tch300005_0:tch300"));

			// back on the main screen: the group tabs and both favourites with their live times
			InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
			InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
			ListView favs = (ListView) main.findViewById(R.id.lvMainScreenFavoriteStop);
			StartApp.idle(() -> favs.getAdapter() != null && favs.getAdapter().getCount() == 2, 5000);
			assertTrue(shown(main.getWindow().getDecorView()), shown(main.getWindow().getDecorView()).contains("|全部|外出|上班|下班|旅遊|通__學|"));
			int wenxin = ((StopInfo) favs.getAdapter().getItem(0)).stopId.equals("tch300005_0") ? 0 : 1;
			List<String> row = StopMenuJobTest.texts(favs.getAdapter().getView(wenxin, null, favs), new ArrayList<>());
			assertEquals(List.of("300", "文心路口", "往 台中榮總"), row.subList(0, 3));
			// its live time, as the stand-in's estimate for that stop gives it
			StopInfo si = (StopInfo) favs.getAdapter().getItem(wenxin);
			assertEquals(ShowDetailInfo.convertEstimateTime(si.estimateTime, si.routeId), row.get(3));
			// removed from the main screen's list
			main.onContextItemSelected(remove(favs, wenxin));
			assertEquals(1, favs.getAdapter().getCount());
			assertFalse(FavoriteStop.readFavoriteStop().containsKey("tch300005_0:tch300"));

			// the tab 外出 opens the favourites screen on that group
			((TabHost) main.findViewById(R.id.tabHost)).setCurrentTab(1);
			StartApp.idle(() -> false, 1000);
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals(ArrivalTimeActivity.class.getName(), next.getComponent().getClassName());
			assertEquals("FAVORITESTOPONLY", next.getStringExtra("Query"));
			assertEquals(1, next.getIntExtra("favoriteStopGroupIndex", -1));
			ArrivalTimeActivity favourites = Robolectric.buildActivity(ArrivalTimeActivity.class, next).setup().get();
			ListView rows = (ListView) favourites.findViewById(R.id.lvShowInfoDetaiInfo);
			StartApp.idle(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1, 5000);
			assertEquals("常用路線/站牌", favourites.getActionBar().getTitle().toString());
			assertTrue(shown(rows.getAdapter().getView(0, null, rows)).contains("300 |往 台中榮總|中友百貨|"));
			// removed there
			favourites.onContextItemSelected(remove(rows, 0));
			assertEquals(0, rows.getAdapter().getCount());
			assertTrue(FavoriteStop.readFavoriteStop().isEmpty());

			// the menu's delete: the group 通__學 goes
			shadowOf(favourites).clickMenuItem(R.id.arrivalbusmenu_delete);
			StartApp.idle(() -> false, 300);
			Dialog delete = StopMenuJobTest.last();
			assertTrue(shown(delete.getWindow().getDecorView()).startsWith("刪除常用路線/站牌群組|群組名稱|刪除|外出|上班|下班|旅遊|通__學|"));
			list = (ListView) delete.findViewById(R.id.lvFavoriteStopFolderList);
			list.getAdapter().getView(4, null, list).findViewById(R.id.imgBtnFavoriteStopFolderDelete).performClick();
			((AlertDialog) StopMenuJobTest.last()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			delete.findViewById(R.id.btnFavoriteStopFolderListBack).performClick();
			StartApp.idle(() -> false, 300);
			assertEquals(4, FavoriteStop.getFolder().size());
			assertFalse(shown(favourites.getWindow().getDecorView()).contains("通__學"));
		} finally {
			server.stop(0);
		}
	}
}
