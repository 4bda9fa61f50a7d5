/*
 * Drives RespondService against a fake call log. Each test stores the settings row and creates the
 * service, then simulates a call by replacing the newest call-log row and signalling a change on
 * the calls URI. Results are read from the shadow SmsManager, from the history table through
 * PersistManager, and from posted notifications, sent broadcasts and scheduled alarms. The static
 * newestCall and lastQueried link the test methods to the provider that Robolectric instantiates,
 * and that provider is registered under the call-log authority before each test.
 */
package com.solmetia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.SmsManager;

import com.solmetia.StoredSettings;
import com.solmetia.model.Settings;
import com.solmetia.util.Util;
import com.solmetia.view.NewHistoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AutoReplyTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Every event here replies with the same text and lasts one hour, so only the switch, the
	 * start time and the contacts flag vary between tests.
	 */
	private static Settings event(int on, long start, int contactsOnly) throws Exception {
		return StoredSettings.event("Driving, will call back", on, start, 1, 0, contactsOnly);
	}

	/**
	 * These are static because Robolectric builds the provider instance, not the test. The row is
	 * read at each query, so the latest call wins.
	 */
	private static Object[] newestCall;
	private static Cursor lastQueried;

	/** The device's call log: its newest row, in the columns asked for. */
	public static class CallLogProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The row's values are positional, with number, type and name first, so they line up
			// only when the service asks for five columns in that order. MatrixCursor.addRow
			// throws when the counts differ.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(newestCall);
			// The cursor is kept so that a test can check the service closed it.
			return lastQueried = cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void callLog() {
		Robolectric.buildContentProvider(CallLogProvider.class).create(CallLog.AUTHORITY);
		// Cleared so that a null last message proves no SMS was sent in this test.
		sms().clearLastSentTextMessageParams();
	}

	/** The device's part: a new newest row in the call log, then the change signal. */
	private void call(String number, int type, String name, long date) {
		newestCall = new Object[] { number, type, name, 2, date };
		// The change notification on the calls URI is the signal the service reacts to. Because
		// the row is replaced first, the service's query sees the new call.
		app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
	}

	private ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	private int historyRows() throws Exception {
		PersistManager pm = new PersistManager(app);
		Cursor cursor = pm.getSentSMSes();
		int count = cursor.getCount();
		cursor.close();
		pm.closeDB();
		return count;
	}

	@Test
	public void missedCallFromAContactGetsTheEventSms() throws Exception {
		event(1, System.currentTimeMillis(), 1);
		Robolectric.buildService(RespondService.class).create();
		// The non-null name lets this caller through the contacts-only filter; the next test shows
		// a null name being held back.
		call("5551234", CallLog.Calls.MISSED_TYPE, "Alice", 1000);

		assertEquals("5551234", sms().getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("Driving, will call back", sms().getLastSentTextMessageParams().getText());
		PersistManager pm = new PersistManager(app);
		Cursor row = pm.getSentSMSes();
		assertTrue(row.moveToFirst());
		assertEquals("Alice", row.getString(row.getColumnIndex(PersistManager.C_NAME)));
		assertEquals("5551234", row.getString(row.getColumnIndex(PersistManager.C_NUMBER)));
		assertEquals("Driving, will call back", row.getString(row.getColumnIndex(PersistManager.C_SMSTEXT)));
		assertTrue(row.getLong(row.getColumnIndex(PersistManager.C_TIME)) > 0);
		row.close();
		pm.closeDB();
		Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertTrue(note.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Alice"));
		assertEquals(NewHistoryActivity.class.getName(),
				shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
		// The service also broadcasts SENT_NEW_SMS, the action the history screens refresh on.
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.solmetia.SENT_NEW_SMS".equals(i.getAction())));
	}

	/** Databases left open: each PersistManager must close its own. */
	private static long openDatabases() {
		// getActiveDatabases is a non-public static method of SQLiteDatabase, reached by
		// reflection, and only databases still open are counted.
		ArrayList<SQLiteDatabase> all = ReflectionHelpers.callStaticMethod(SQLiteDatabase.class, "getActiveDatabases");
		return all.stream().filter(SQLiteDatabase::isOpen).count();
	}

	@Test
	public void contactsOnlySkipsUnnamedCallersUntilItIsOff() throws Exception {
		Settings settings = event(1, System.currentTimeMillis(), 1);
		Robolectric.buildService(RespondService.class).create();
		// The count is taken after the service is created, so a database it keeps open is already
		// included, and the skipped call must add none.
		long open = openDatabases();
		call("5550000", CallLog.Calls.MISSED_TYPE, null, 1000);
		assertNull(sms().getLastSentTextMessageParams());
		assertEquals(open, openDatabases());
		// Even a skipped call must close the call-log cursor the service queried.
		assertTrue(lastQueried.isClosed());
		assertEquals(0, historyRows());

		// With the contacts flag off, an unnamed call is answered; the new number and date make it
		// a new call.
		settings.setReplyToContacts(0);
		StoredSettings.save(settings);
		call("5550001", CallLog.Calls.MISSED_TYPE, null, 2000);
		assertEquals("5550001", sms().getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(1, historyRows());
	}

	@Test
	public void aCallIsAnsweredOnceAndOnlyWhenMissedDuringAnEvent() throws Exception {
		Settings settings = event(1, System.currentTimeMillis(), 0);
		ServiceController<RespondService> service = Robolectric.buildService(RespondService.class).create();
		call("5551111", CallLog.Calls.INCOMING_TYPE, "Bob", 1000);
		// An answered incoming call gets no reply, even during an event.
		assertNull(sms().getLastSentTextMessageParams());

		call("5551111", CallLog.Calls.MISSED_TYPE, "Bob", 2000);
		// The same number and date sent twice, and again after the service is destroyed and
		// rebuilt, still give one history row, so a call is known as answered across service
		// instances.
		call("5551111", CallLog.Calls.MISSED_TYPE, "Bob", 2000);
		service.destroy();
		Robolectric.buildService(RespondService.class).create();
		call("5551111", CallLog.Calls.MISSED_TYPE, "Bob", 2000);
		assertEquals(1, historyRows());

		// Switching the event off in the stored row stops replies without restarting the service.
		settings.setIsEventOn(0);
		StoredSettings.save(settings);
		sms().clearLastSentTextMessageParams();
		call("5551111", CallLog.Calls.MISSED_TYPE, "Bob", 3000);
		assertNull(sms().getLastSentTextMessageParams());
	}

	@Test
	public void theCheckSwitchesAnExpiredEventOffAndStops() throws Exception {
		// Started 30 minutes ago with a one-hour duration, the event is still running.
		// MonitorEvent is called directly to run the check once.
		event(1, System.currentTimeMillis() - 30 * 60 * 1000, 1);
		RespondService running = Robolectric.buildService(RespondService.class).create().get();
		running.MonitorEvent();
		assertEquals(1, StoredSettings.read().getIsEventOn());
		assertFalse(shadowOf(running).isStoppedBySelf());

		Settings settings = StoredSettings.read();
		// 61 minutes exceeds the hour, so the check clears isEventOn in the stored row and the
		// service stops itself.
		settings.setEventStartTime(System.currentTimeMillis() - 61 * 60 * 1000);
		StoredSettings.save(settings);
		running.MonitorEvent();
		assertEquals(0, StoredSettings.read().getIsEventOn());
		assertTrue(shadowOf(running).isStoppedBySelf());
	}

	@Test
	public void timeoutAlarmPostsTheNoticeAndCanBeCancelled() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		Util.setEventTimeoutAlarm(app, 123456789L);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(123456789L, alarm.triggerAtTime);
		// The alarm's PendingIntent must target AlarmIntentService, and running that intent posts
		// notification id 1 with the timeout title.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmIntentService.class.getName(), fired.getComponent().getClassName());

		Robolectric.buildIntentService(AlarmIntentService.class, fired).handleIntent();
		Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1);
		assertEquals("Event timed out.", shadowOf(note).getContentTitle().toString());

		Util.stopEventTimeoutAlarm(app);
		// Stopping the timeout leaves no alarm scheduled at all.
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void bootStartsTheServiceThatAnswersItsAction() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is delivered on the main looper, so the looper is idled before the started
		// service is read.
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("com.solmetia.startatboot.MyService", started.getAction());
		// The started intent carries only an action. Resolving it within the app's package must
		// find RespondService, which ties the manifest filter to the action the receiver uses.
		assertEquals(RespondService.class.getName(), app.getPackageManager()
				.resolveService(started.setPackage(app.getPackageName()), 0).serviceInfo.name);
	}
}
