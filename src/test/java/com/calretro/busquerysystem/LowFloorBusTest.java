/*
 * Loads the bundled raw low-floor list into LowFloorBus, then checks that a plate in that list is
 * matched and the same plate in lower case is not.
 */
package com.calretro.busquerysystem;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calretro.busquerysystemtch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LowFloorBusTest {

	@Test
	public void bundledListMarksItsPlatesOnly() {
		LowFloorBus.readLowFloorBus(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.lowfloorbus));
		assertTrue(LowFloorBus.isLowFloorBus("KKA-1235"));
		assertFalse(LowFloorBus.isLowFloorBus("kka-1235"));
	}
}
