/*
 * Drives the push client's broadcast receivers and its local push-message store under Robolectric.
 * Each test calls a receiver's onReceive directly with a hand-built Intent. It then checks what
 * the shadow application recorded as a started activity or service, or what PushNewsMessageImpl
 * returns from its table.
 */
package com.renreto.apush.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.renreto.apush.bean.PushNewsBean;
import com.renreto.apush.dbHelper.PushNewsMessageImpl;
import com.renreto.apush.service.OnlineService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The notification receivers, the tick alarm and the push database. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	/**
	 * The one Robolectric application serves as the Context for every receiver call and for the
	 * database helper, so shadowOf(app) sees what those calls started.
	 */
	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void tapStartsTheCarriedIntent() {
		Intent real = new Intent().setComponent(new ComponentName(app, "com.ly.xqapp.ShowNewMassageAct"))
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("before_push_clickevent", "before_push_clickevent");
		// The activity to open travels inside the "realIntent" extra. filterEquals compares
		// component, action, data and categories but not extras, so the extra is asserted on its
		// own line.
		new GetIntentReceiver().onReceive(app, new Intent(app, GetIntentReceiver.class).putExtra("realIntent", real));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertTrue(real.filterEquals(started));
		assertEquals("before_push_clickevent", started.getStringExtra("before_push_clickevent"));
	}

	@Test
	public void clearingStoresTheMessageAndTheDatabaseDeletesByTask() {
		// Ids 7 and 8 carry the before_push_deleteevent marker and MD5s m7 and m8. The third
		// clear, id 9, lacks the marker, and the count of two rows below shows it stored nothing.
		for (int id : new int[] {7, 8}) {
			new GetCleanIntentReceiver().onReceive(app, new Intent(app, GetCleanIntentReceiver.class)
					.putExtra("before_push_deleteevent", "before_push_deleteevent")
					.putExtra("cleanMessage_ID", id).putExtra("cleanMessage_MD5", "m" + id));
		}
		new GetCleanIntentReceiver().onReceive(app, new Intent(app, GetCleanIntentReceiver.class).putExtra("cleanMessage_ID", 9));
		PushNewsMessageImpl db = new PushNewsMessageImpl(app);
		ArrayList<PushNewsBean> found = db.find();
		assertEquals(2, found.size());
		// Index 0 is task 7, the first one stored; a clear time is filled in on the way to the
		// table.
		assertEquals("7", found.get(0).taskid);
		assertNotNull(found.get(0).cleanDateTime);

		// The task id is passed as a string, and only the row for task 7 goes, leaving task 8.
		db.deletById("7");
		found = db.find();
		assertEquals(1, found.size());
		assertEquals("8", found.get(0).taskid);
	}

	@Test
	public void aStoredPushIsFoundByItsTask() {
		PushNewsBean b = new PushNewsBean();
		b.taskid = "21";
		b.aid = "5";
		PushNewsMessageImpl db = new PushNewsMessageImpl(app);
		db.insert(b);
		// Lookup here takes the task id as an int, so 21 finds the row stored under "21".
		assertEquals("5", db.getCurrentByID(21).aid);
	}

	@Test
	public void tickAlarmStartsTheServiceWithTick() {
		// The alarm has no extras of its own; the receiver turns it into a service start with
		// CMD=TICK, the command OnlineServiceTest sends by hand.
		new TickAlarmReceiver().onReceive(app, new Intent(app, TickAlarmReceiver.class));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(OnlineService.class.getName(), started.getComponent().getClassName());
		assertEquals("TICK", started.getStringExtra("CMD"));
	}
}
