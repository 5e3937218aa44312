/*
 * Checks the arrival reminder's notification buttons by sending their broadcasts to real
 * registered receivers. setUp stores two reminders for route R1, posts one notification per
 * reminder at startNotificationID + 1 and + 2, gives the three action fields package-qualified
 * names, and registers receivers for them through ServiceUtil; tearDown unregisters those
 * receivers. Each test sends one broadcast and runs the main looper so that it is delivered. It
 * then checks the reminder store, the posted notifications and which service was started or
 * stopped.
 */
package com.calretro.busquerysystem.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.calretro.busquerysystem.recentinfo.BusArrivalTimeStop;
import com.calretro.busquerysystemtch.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The arrival reminder's notification buttons: their broadcasts reach the receiver the service
 * registers through ServiceUtil, which then does what the button means.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionReceiver2Test {

	Application app;
	NotificationManager nm;
	NotificationActionReceiver2[] receivers;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		// Every BusArrivalTimeStop read and write in these tests goes to this file in the app's
		// files directory.
		BusArrivalTimeStop.setfile(new File(app.getFilesDir(), "busarrivalalerttch").getPath());
		// Two reminders: "stopId:routeId" -> "minutes:index"
		BusArrivalTimeStop.add("S1:R1", "5");
		BusArrivalTimeStop.add("S2:R1", "3");
		// The loop index matches the reminder order, so notification startNotificationID + 1
		// belongs to S1 and + 2 to S2.
		for (int index = 1; index <= 2; index++) {
			int id = BusArrivalNotification.startNotificationID + index;
			nm.notify(id, ServiceUtil.getNotification(app, nm, "", id, R.drawable.ic_launcher, 0));
		}
		// as BusArrivalNotification.onCreate does: package-qualified names, then registration
		BusArrivalNotification.ACTION_CALCELSTOP = app.getPackageName() + ".CANCEL2";
		BusArrivalNotification.ACTION_CANCELALL = app.getPackageName() + ".CANCELALL2";
		BusArrivalNotification.ACTION_SOUND = app.getPackageName() + ".SOUND2";
		// The returned receivers are kept so that tearDown can pass the same objects to
		// unRegisterReceiver.
		receivers = ServiceUtil.registerReceiver(app, new String[]{BusArrivalNotification.ACTION_CALCELSTOP,
				BusArrivalNotification.ACTION_CANCELALL, BusArrivalNotification.ACTION_SOUND});
	}

	@After
	public void tearDown() {
		ServiceUtil.unRegisterReceiver(app, receivers);
	}

	@Test
	public void stopDeleteButtonCancelsThatReminderOnly() {
		Intent cancel = new Intent(BusArrivalNotification.ACTION_CALCELSTOP);
		// CANCELSTOP carries the notification ID to remove, and the StopID/RouteID pair names the
		// stored key S1:R1.
		cancel.putExtra(BusArrivalNotification.CANCELSTOP, BusArrivalNotification.startNotificationID + 1);
		cancel.putExtra("RouteID", "R1");
		cancel.putExtra("StopID", "S1");
		app.sendBroadcast(cancel);
		// sendBroadcast only queues delivery on the main looper; idle() runs the receiver before
		// the assertions read its effects.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(BusArrivalTimeStop.readBusArrivalStop().containsKey("S1:R1"));
		assertTrue(BusArrivalTimeStop.readBusArrivalStop().containsKey("S2:R1"));
		// Only the pressed reminder's notification is gone; S2's must survive.
		assertNull(shadowOf(nm).getNotification(BusArrivalNotification.startNotificationID + 1));
		assertNotNull(shadowOf(nm).getNotification(BusArrivalNotification.startNotificationID + 2));
		// the service is poked to reread the store
		assertEquals(BusArrivalNotification.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void cancelAllClearsEveryReminderAndStopsTheService() {
		Intent cancelAll = new Intent(BusArrivalNotification.ACTION_CANCELALL);
		// The cancel-all button carries the ongoing notification's ID, not a reminder's.
		cancelAll.putExtra(BusArrivalNotification.CANCELSTOP, BusArrivalNotification.ONGOING_NOTIFICATION_ID);
		app.sendBroadcast(cancelAll);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, BusArrivalTimeStop.readBusArrivalStop().size());
		// Zero notifications means the two reminder notifications from setUp were removed as well.
		assertEquals(0, shadowOf(nm).size());
		assertEquals(BusArrivalNotification.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
