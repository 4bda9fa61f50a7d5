/*
 * Opens the launcher screen under Robolectric and checks what it writes as well as what it shows.
 * That means the settings row through StoredSettings, the next alarm in the shadow AlarmManager,
 * and the services and activities the application was asked to start or stop. Dialogs are tracked
 * through ShadowDialog, which is reset between opens so that each check sees only the latest
 * open's dialogs. The change log is seen on a test's first open, so later opens in the same test
 * show a dialog only when rate-us is due.
 */
package com.solmetia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solmetia.R;
import com.solmetia.StoredSettings;
import com.solmetia.core.RespondService;
import com.solmetia.model.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private MissedCallAutoResponderActivity open() {
		return Robolectric.buildActivity(MissedCallAutoResponderActivity.class).setup().get();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void launcherOpensWithItsInputs() {
		MissedCallAutoResponderActivity activity = open();
		// The spinners hold Integer items, so the defaults read as 0 hours and 30 minutes.
		assertEquals(0, ((Spinner) activity.findViewById(R.id.hrpick)).getSelectedItem());
		assertEquals(30, ((Spinner) activity.findViewById(R.id.minpick)).getSelectedItem());
		assertTrue(((CheckBox) activity.findViewById(R.id.contactchkbtn)).isChecked());
		assertEquals("Start", ((ToggleButton) activity.findViewById(R.id.startbtn)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.errortv).getVisibility());
		assertTrue(activity.getSupportActionBar().isShowing());
	}

	@Test
	public void startSavesAndLocksThenStopUnlocks() throws Exception {
		ActivityController<MissedCallAutoResponderActivity> controller = Robolectric
				.buildActivity(MissedCallAutoResponderActivity.class).setup();
		MissedCallAutoResponderActivity activity = controller.get();
		((EditText) activity.findViewById(R.id.smset)).setText("In a meeting");
		((Spinner) activity.findViewById(R.id.hrpick)).setSelection(1);
		((Spinner) activity.findViewById(R.id.minpick)).setSelection(15);
		// Positions 1 and 15 map to 1 hour and 15 minutes, as the stored row shows, so on these
		// spinners a position equals its value.
		activity.findViewById(R.id.startbtn).performClick();

		Settings settings = StoredSettings.read();
		assertEquals(1, settings.getIsEventOn());
		assertEquals("In a meeting", settings.getSmstext());
		assertEquals(1, settings.getHrdur());
		assertEquals(15, settings.getMindur());
		assertEquals(1, settings.getReplyToContacts());
		// The timeout alarm fires at the start plus the duration: 1 hour 15 minutes is 75 × 60 ×
		// 1000 = 4,500,000 ms after the stored start time.
		assertEquals(settings.getEventStartTime() + 75 * 60 * 1000,
				alarms().getNextScheduledAlarm().triggerAtTime);
		assertEquals(RespondService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// A running event locks the text and duration inputs and shows its start time and time
		// left.
		assertFalse(activity.findViewById(R.id.smset).isEnabled());
		assertFalse(activity.findViewById(R.id.hrpick).isEnabled());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.eventstime).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.timeleft).getVisibility());

		activity.findViewById(R.id.startbtn).performClick();
		// Idled so that work posted by the stop click has run before the row, the alarm and the
		// stopped service are read.
		ShadowLooper.idleMainLooper();
		assertEquals(0, StoredSettings.read().getIsEventOn());
		assertNull(alarms().getNextScheduledAlarm());
		assertEquals(RespondService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(activity.findViewById(R.id.smset).isEnabled());
		assertEquals(View.GONE, activity.findViewById(R.id.timeleft).getVisibility());
		controller.pause().stop().destroy();
	}

	@Test
	public void emptyTextAndZeroDurationAreRefusedWithTheirText() throws Exception {
		MissedCallAutoResponderActivity activity = open();
		TextView error = activity.findViewById(R.id.errortv);
		ToggleButton start = activity.findViewById(R.id.startbtn);
		// Empty text is checked first. A refused start shows the error and returns the toggle to
		// unchecked.
		start.performClick();
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("Please enter SMS text and start the event again.", error.getText().toString());
		assertFalse(start.isChecked());

		((EditText) activity.findViewById(R.id.smset)).setText("Busy");
		((Spinner) activity.findViewById(R.id.minpick)).setSelection(0);
		// Minute position 0 with the default 0 hours gives a zero duration, which is refused with
		// its own text.
		start.performClick();
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("Please enter event timeout duration.", error.getText().toString());
		assertFalse(start.isChecked());
		ShadowLooper.idleMainLooper();
		// Neither refusal stores an event or schedules an alarm.
		assertEquals(0, StoredSettings.read().getIsEventOn());
		assertNull(alarms().getNextScheduledAlarm());
	}

	@Test
	public void reopeningRestoresARunningEventAndResetsAnExpiredOne() throws Exception {
		long now = System.currentTimeMillis();
		// Started 10 minutes ago with a one-hour duration and the contacts flag at 0, the event is
		// restored as running with an unchecked box.
		StoredSettings.event("Busy now", 1, now - 10 * 60 * 1000, 1, 0, 0);
		ActivityController<MissedCallAutoResponderActivity> controller = Robolectric
				.buildActivity(MissedCallAutoResponderActivity.class).setup();
		MissedCallAutoResponderActivity activity = controller.get();
		assertTrue(((ToggleButton) activity.findViewById(R.id.startbtn)).isChecked());
		assertEquals("Busy now", ((EditText) activity.findViewById(R.id.smset)).getText().toString());
		assertFalse(activity.findViewById(R.id.smset).isEnabled());
		assertFalse(((CheckBox) activity.findViewById(R.id.contactchkbtn)).isChecked());
		assertEquals(1, ((Spinner) activity.findViewById(R.id.hrpick)).getSelectedItem());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.eventstime).getVisibility());
		controller.pause().stop().destroy();

		Settings settings = StoredSettings.read();
		// Two hours ago is past the one-hour duration, so opening resets the screen and writes
		// isEventOn 0.
		settings.setEventStartTime(now - 2 * 60 * 60 * 1000);
		StoredSettings.save(settings);
		activity = open();
		assertFalse(((ToggleButton) activity.findViewById(R.id.startbtn)).isChecked());
		assertTrue(activity.findViewById(R.id.smset).isEnabled());
		assertEquals(View.GONE, activity.findViewById(R.id.timeleft).getVisibility());
		assertEquals(0, StoredSettings.read().getIsEventOn());
	}

	@Test
	public void menuOpensHistoryAndHelp() {
		MissedCallAutoResponderActivity activity = open();
		// Each menu item is reported as handled and starts its own screen.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_history));
		assertEquals(NewHistoryActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_help));
		assertEquals(HelpActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void changeLogShowsOncePerVersion() {
		open();
		// The first open finds no stored version and shows exactly the change log. The second open
		// finds this version stored and shows nothing.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(app.getString(R.string.changelog_text),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		ShadowDialog.reset();
		open();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void rateUsShowsAfterItsDaysUntilRateOrNoThanks() {
		open();
		// The screen keeps its rate-us state in this preferences file, apart from the default
		// preferences the change log uses.
		SharedPreferences prefs = app.getSharedPreferences("view.MissedCallAutoResponderActivity",
				Context.MODE_PRIVATE);
		long days = app.getResources().getInteger(R.integer.show_rateus_dialog_count);
		// One day short of the threshold, so no dialog is due.
		prefs.edit().putLong(MissedCallAutoResponderActivity.REATE_US_DAY,
				System.currentTimeMillis() - (days - 1) * DateUtils.DAY_IN_MILLIS).commit();
		ShadowDialog.reset();
		open();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			// Clearing drops DONOTSHOWAGAIN from the previous round, and a stamp exactly the
			// threshold in days old makes the dialog due.
			prefs.edit().clear().putLong(MissedCallAutoResponderActivity.REATE_US_DAY,
					System.currentTimeMillis() - days * DateUtils.DAY_IN_MILLIS).commit();
			MissedCallAutoResponderActivity activity = open();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Rate", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
			dialog.getButton(button).performClick();
			ShadowLooper.idleMainLooper();
			// Either button sets DONOTSHOWAGAIN, and only Rate also opens a view intent.
			assertTrue(prefs.getBoolean(MissedCallAutoResponderActivity.DONOTSHOWAGAIN, false));
			if (button == AlertDialog.BUTTON_POSITIVE) {
				assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
			}
			// A day stamp of 0 would be long due, so an empty dialog list proves that the flag
			// alone keeps the dialog away.
			prefs.edit().putLong(MissedCallAutoResponderActivity.REATE_US_DAY, 0).commit();
			ShadowDialog.reset();
			open();
			assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		}
	}

	@Test
	public void backRunsTheInterstitialAndCloses() {
		MissedCallAutoResponderActivity activity = open();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
