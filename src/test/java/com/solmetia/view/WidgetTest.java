/*
 * Robolectric tests that drive the home-screen widget from MyWidgetProvider end to end, checking
 * what it shows and what it starts or stops. Each test stores an event through StoredSettings,
 * places a widget with the shadow widget manager, then clicks its views or the main screen's start
 * button. After each action the test reads the stored Settings, the scheduled alarm and the
 * started or stopped service. It then fetches the widget view again to check its texts and which
 * of start and stop is visible.
 */
package com.solmetia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solmetia.R;
import com.solmetia.StoredSettings;
import com.solmetia.core.RespondService;
import com.solmetia.model.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * JUnit makes a new instance for every test, so each test gets its own application and widget
	 * manager shadow from the Robolectric environment.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	/**
	 * Fails if the view is not visible, because performClick still fires on a GONE button and
	 * would let a test pass through a button the user cannot see.
	 */
	private static void click(View widget, int id) {
		assertEquals(View.VISIBLE, widget.findViewById(id).getVisibility());
		widget.findViewById(id).performClick();
		// Runs the work the click posted to the main looper, so that the provider's update, alarm
		// and service calls have happened before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * getNextStartedActivity takes the intent off the shadow's queue, so each call checks the next
	 * launch, not the same one again.
	 */
	private String nextOpenedScreen() {
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void startAndStopThroughTheWidgetButtons() throws Exception {
		// The 1 and 15 are what the widget shows as "Timeout: 1hr. 15min." and what later gives
		// the 75-minute alarm.
		StoredSettings.event("In a meeting", 0, -1, 1, 15, 1);
		int id = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
		View view = widgets.getViewFor(id);
		assertEquals("In a meeting", text(view, R.id.txt));
		assertEquals("Timeout: 1hr. 15min.", text(view, R.id.durtxt));
		assertEquals(View.GONE, view.findViewById(R.id.stop_button).getVisibility());

		click(view, R.id.start_button);
		Settings settings = StoredSettings.read();
		assertEquals(1, settings.getIsEventOn());
		assertTrue(settings.getEventStartTime() > 0);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The alarm fires at the stored start time plus 75 × 60 × 1000 = 4,500,000 ms.
		assertEquals(settings.getEventStartTime() + 75 * 60 * 1000,
				shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
		assertEquals(RespondService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Fetched again because the provider pushes new views on each update, and the earlier view
		// keeps its old state.
		view = widgets.getViewFor(id);
		// Some milliseconds have passed since the start, so just under 75 minutes remain and the
		// hours and minutes read 1:14.
		assertTrue(text(view, R.id.timeleft).startsWith("Time Left: 1:14:"));
		assertEquals(View.GONE, view.findViewById(R.id.start_button).getVisibility());

		click(view, R.id.stop_button);
		assertEquals(0, StoredSettings.read().getIsEventOn());
		assertEquals(RespondService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Stopping cancels the alarm, so the shadow has none left to return.
		assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
		view = widgets.getViewFor(id);
		assertEquals(View.VISIBLE, view.findViewById(R.id.start_button).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.stop_button).getVisibility());
	}

	@Test
	public void withNoTextStartOpensTheMainScreenAsDoesTheRestOfTheWidget() throws Exception {
		int id = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
		View view = widgets.getViewFor(id);
		// With no event stored, the duration text is empty.
		assertEquals("", text(view, R.id.durtxt));
		click(view, R.id.start_button);
		assertEquals(MissedCallAutoResponderActivity.class.getName(), nextOpenedScreen());
		// Start with no message text only opens the main screen and leaves the event off.
		assertEquals(0, StoredSettings.read().getIsEventOn());
		click(view, R.id.clickll);
		assertEquals(MissedCallAutoResponderActivity.class.getName(), nextOpenedScreen());
	}

	@Test
	public void anExpiredEventShowsStartAndTheTimeout() throws Exception {
		// The start time is 76 minutes back, one minute past the 75-minute timeout, so the widget
		// must show the event as ended.
		StoredSettings.event("In a meeting", 1, System.currentTimeMillis() - 76 * 60 * 1000, 1, 15, 1);
		View view = widgets.getViewFor(widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout));
		assertEquals(View.VISIBLE, view.findViewById(R.id.start_button).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.stop_button).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.timeleft).getVisibility());
		assertEquals("Timeout: 1hr. 15min.", text(view, R.id.durtxt));
	}

	@Test
	public void theMainScreenUpdatesAPlacedWidget() throws Exception {
		int id = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
		MissedCallAutoResponderActivity main = Robolectric
				.buildActivity(MissedCallAutoResponderActivity.class).setup().get();
		((EditText) main.findViewById(R.id.smset)).setText("Back soon");
		main.findViewById(R.id.startbtn).performClick();
		ShadowLooper.idleMainLooper();
		View view = widgets.getViewFor(id);
		assertEquals("Back soon", text(view, R.id.txt));
		assertEquals(View.VISIBLE, view.findViewById(R.id.stop_button).getVisibility());

		// The main screen's start button also stops a running event, and the widget must then
		// offer start again.
		main.findViewById(R.id.startbtn).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.start_button).getVisibility());
	}
}
