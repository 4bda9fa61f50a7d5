/*
 * Seeds sent replies through PersistManager, opens the history screens, and reads each row back by
 * inflating its list item, so the assertions cover the text the layout shows and not only the
 * stored data. NewHistoryActivity loads through loader 0 on a background task, so reads first wait
 * in loaded, while HistoryActivity is checked through its managed cursor. Refreshes are triggered
 * by the same SENT_NEW_SMS broadcast that RespondService sends.
 */
package com.solmetia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solmetia.R;
import com.solmetia.core.PersistManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void sent(String name, String number, String text, long time) throws Exception {
		PersistManager pm = new PersistManager(app);
		pm.insertSentSMS(name, number, text, time);
		pm.closeDB();
	}

	/** Runs the main looper until the loader's load is delivered: the result is posted to it. */
	private static void loaded(NewHistoryActivity activity) throws InterruptedException {
		Object loader = activity.getSupportLoaderManager().getLoader(0);
		ShadowLooper.idleMainLooper();
		// mTask is the AsyncTaskLoader's running task and is null once no load is pending. The
		// wait is capped at 500 rounds of 10 ms, about five seconds, and ends without failing, so
		// a stuck load shows up as a wrong assertion.
		for (int i = 0; i < 500 && ReflectionHelpers.getField(loader, "mTask") != null; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Each row as the list draws it: user, date and text on three lines. */
	private static String row(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		// A null convertView makes the adapter inflate and bind a new row on every call.
		View row = adapter.getView(position, null, list);
		return ((TextView) row.findViewById(R.id.textUser)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.textCreatedAt)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.textText)).getText();
	}

	private static String date(long time) {
		// Expected dates are formatted with the default locale and time zone.
		return new SimpleDateFormat("MM/dd/yy - hh:mm a").format(new Date(time));
	}

	@Test
	public void historyListsSentRepliesNewestFirst() throws Exception {
		// Times are inserted out of order, so the newest-first sort is checked: 3000000, then
		// 2000000, then 1000000. The names "null" and "" show only the number, while a real name
		// sits above the number on its own line.
		sent("Alice", "5551", "Busy", 1000000L);
		sent("null", "5552", "Driving", 3000000L);
		sent("", "5553", "Later", 2000000L);
		NewHistoryActivity activity = Robolectric.buildActivity(NewHistoryActivity.class).setup().get();
		loaded(activity);
		ListView list = activity.findViewById(R.id.listHistory);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("5552|" + date(3000000L) + "|Driving", row(list, 0));
		assertEquals("5553|" + date(2000000L) + "|Later", row(list, 1));
		assertEquals("Alice\n5551|" + date(1000000L) + "|Busy", row(list, 2));
	}

	@Test
	public void bothHistoryScreensRefreshOnANewReply() throws Exception {
		sent("Alice", "5551", "Busy", 1000000L);
		NewHistoryActivity fresh = Robolectric.buildActivity(NewHistoryActivity.class).setup().get();
		// The screen is loaded before the new reply is inserted, so the later reload can come only
		// from the broadcast.
		loaded(fresh);
		HistoryActivity old = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		ListView oldList = old.findViewById(R.id.listHistory);
		assertEquals("Alice\n5551|" + date(1000000L) + "|Busy", row(oldList, 0));

		sent("", "5559", "Call you soon", 5000000L);
		app.sendBroadcast(new Intent("com.solmetia.SENT_NEW_SMS"));
		// The fresh screen reloads in the background and needs another wait, while the old
		// screen's list is read right after the broadcast.
		loaded(fresh);
		assertEquals("5559|" + date(5000000L) + "|Call you soon",
				row((ListView) fresh.findViewById(R.id.listHistory), 0));
		assertEquals("5559|" + date(5000000L) + "|Call you soon", row(oldList, 0));
	}

	@Test
	public void historyScreensKeepWorkingAfterLeavingAndRotating() throws Exception {
		sent("Alice", "5551", "Busy", 1000000L);
		ActivityController<HistoryActivity> old = Robolectric.buildActivity(HistoryActivity.class).setup();
		old.pause().stop().restart().start().resume();
		// On restart the device requeries every managed cursor, and a closed one throws.
		assertEquals(1, shadowOf(old.get()).getManagedCursors().size());
		assertFalse(shadowOf(old.get()).getManagedCursors().get(0).isClosed());
		assertEquals("Alice\n5551|" + date(1000000L) + "|Busy",
				row(old.get().<ListView>findViewById(R.id.listHistory), 0));

		// recreate destroys and rebuilds the activity, so the broadcast must reach the loader of
		// the new instance. Two rows prove that both the seeded reply and the new one are listed.
		NewHistoryActivity fresh = Robolectric.buildActivity(NewHistoryActivity.class).setup().recreate().get();
		loaded(fresh);
		sent("", "5559", "Call you soon", 5000000L);
		app.sendBroadcast(new Intent("com.solmetia.SENT_NEW_SMS"));
		loaded(fresh);
		ListView list = fresh.findViewById(R.id.listHistory);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("5559|" + date(5000000L) + "|Call you soon", row(list, 0));
	}

	@Test
	public void helpShowsItsTextAndUpReturnsToTheMainScreen() {
		Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertEquals("Help", help.getTitle().toString());
		// The content root's first child is a ViewGroup whose first child holds the help text.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app.getString(R.string.help_text), ((TextView) scroll.getChildAt(0)).getText().toString());
		// The host takes the up intent to the system, which this host does not model: the handled
		// home item and its parent screen are what the app decides.
		for (Class<? extends BaseAdActivity> screen : new Class[] { HelpActivity.class,
				HistoryActivity.class, NewHistoryActivity.class }) {
			BaseAdActivity activity = Robolectric.buildActivity(screen).setup().get();
			// clickMenuItem returns true only when the screen handled the home item, and each
			// screen names the main activity as its up parent.
			assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
			assertEquals(MissedCallAutoResponderActivity.class.getName(),
					activity.getSupportParentActivityIntent().getComponent().getClassName());
		}
	}
}
