package com.calretro.busquerysystem.nearby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 8: the nearby screen lists the bundled local data (toilets, traffic cameras) near a position. */
@RunWith(RobolectricTestRunner.class)
public class NearbyActivityTest {
	static final double LAT = 24.1372, LON = 120.6843; // 台中車站
	Context c;

	@Before
	public void start() throws Exception {
		c = RuntimeEnvironment.getApplication();
		Config.readConfig(c, c.getResources().openRawResource(
				c.getResources().getIdentifier(c.getString(R.string.config_file), "raw", c.getPackageName())));
		Config.enableAPI(null); // the date check: the Google web APIs are off
	}

	ArrayList<String> list(String tab) throws InterruptedException {
		Intent i = new Intent(c, NearbyActivity.class).putExtra("lagitude", LAT).putExtra("logitude", LON)
				.putExtra("Language", "Zh_tw").putExtra("query", tab).putExtra("RADIUS", 1000);
		NearbyActivity a = Robolectric.buildActivity(NearbyActivity.class, i).setup().get();
		for (int n = 0; n < 500 && a.adaptor == null; n++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ArrayList<String> names = new ArrayList<String>();
		for (NearbyInfo ni : a.adaptor.itemInfo)
			names.add(ni.name);
		return names;
	}

	@Test
	public void bundledToiletsNearestFirst() throws Exception {
		// 科博館 and 中興大學 are farther than 1000 m
		assertEquals("[台中車站公廁, 台中公園公廁]", list(NearbyTypes.AllTypeName[NearbyTypes.toiletIndex]).toString());
	}

	@Test
	public void bundledTrafficCameras() throws Exception {
		assertEquals("[台中車站前]", list(NearbyTypes.AllTypeName[NearbyTypes.trafficIndex]).toString());
	}
}
