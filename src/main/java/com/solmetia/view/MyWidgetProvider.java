/*
 * Renders the home-screen widget from the stored Settings record and turns its start and stop
 * button taps into changes to that record. onUpdate reads the settings, creating and storing
 * defaults when none exist. It works out when a running event ends from the start time plus the
 * hour and minute duration, and then chooses which button and text line to show. Button taps come
 * back to this same receiver as broadcasts carrying an action and a "req" extra. onReceive then
 * flips the event flag, sets or cancels the timeout alarm, starts or stops RespondService, and
 * asks Util.updateWidgets to redraw.
 */
package com.solmetia.view;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.solmetia.R;
import com.solmetia.core.PersistManager;
import com.solmetia.core.RespondService;
import com.solmetia.model.Settings;
import com.solmetia.util.Util;

public class MyWidgetProvider extends AppWidgetProvider
{

	private static final String TAG = MyWidgetProvider.class.getSimpleName();

	private static final String REQUEST = "req";
	private static final String ACTION_START_CLICK = "ACTION_START_CLICK";
	private static final String ACTION_STOP_CLICK = "ACTION_STOP_CLICK";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		try {
			ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
			// The ids are fetched again here rather than taken from the appWidgetIds argument, so
			// every placed copy of this widget is redrawn with the same state.
			int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

			for (int widgetId : allWidgetIds) {

				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
				// Each pass opens its own PersistManager and closes it right after reading, so no
				// database handle outlives the loop body.
				PersistManager pm = new PersistManager(context);
				Settings settings = pm.getSettings();

				// On first run there is no settings row yet. Storing defaults here gives the later
				// start and stop taps a row they can read and update.
				if (settings == null) {
					settings = new Settings();
					pm.insertSettings(settings);
				}
				pm.closeDB();
				if ("y".equalsIgnoreCase(context.getResources().getString(R.string.printlogs)))
					Log.i(TAG, "####Settins " + settings.toString());
				
				long cur = System.currentTimeMillis();
				// The duration is converted to milliseconds and added to the start time. For
				// example, hrdur 1 and mindur 30 give (60 + 30) * 60 * 1000 = 5,400,000 ms after
				// the stored start.
				long eventEndtime = settings.getEventStartTime() + (settings.getHrdur() * 60 + settings.getMindur()) * 60
						* 1000;
				if ("y".equalsIgnoreCase(context.getResources().getString(R.string.printlogs)))
					Log.i(TAG, "####starttime " + settings.getEventStartTime() + "  Endtime:" + eventEndtime + "   cur: "
						+ cur);

				remoteViews.setTextViewText(R.id.txt, settings.getSmstext());
				// The timeout line appears only when a reply text is set. With no text there is
				// nothing an event could send, so the line stays blank.
				if (!settings.getSmstext().isEmpty())
					remoteViews.setTextViewText(R.id.durtxt, "Timeout: " + settings.getHrdur() + "hr. "
							+ settings.getMindur() + "min.");
				else
					remoteViews.setTextViewText(R.id.durtxt, "");

				// There are three display states: flag on and past the end time, flag on and still
				// running, and flag off.
				if (settings.getIsEventOn() == 1) {

					// The flag is not reset here. An event whose end time has passed is only shown
					// as idle, with the start button wired to begin a new event.
					if (cur >= eventEndtime) {
						if ("y".equalsIgnoreCase(context.getResources().getString(R.string.printlogs)))
							Log.i(TAG, "#########Event timedout.");

						// show start && enable it
						remoteViews.setViewVisibility(R.id.start_button, View.VISIBLE);
						remoteViews.setViewVisibility(R.id.stop_button, View.GONE);
						setActionForStartButton(context, remoteViews);
						remoteViews.setViewVisibility(R.id.timeleft, View.GONE);
						remoteViews.setViewVisibility(R.id.durtxt, View.VISIBLE);

					}
					else {
						if ("y".equalsIgnoreCase(context.getResources().getString(R.string.printlogs)))
							Log.i(TAG, "########Event is not yet timedout. It is still on. Time left: "
									+ (eventEndtime - cur) / 60000 + " mins.");

						// show timeleft & disable it. show stop enable it.
						long left = eventEndtime - cur;
						if (left > 0) // for widget display
						{
							// The remaining milliseconds, for example 5,400,000 just after a 1 hr
							// 30 min start, are formatted by Util.getTimeLeftStr and replace the
							// timeout line.
							remoteViews.setTextViewText(R.id.timeleft, "Time Left: " + Util.getTimeLeftStr(left));
							remoteViews.setViewVisibility(R.id.timeleft, View.VISIBLE);
							remoteViews.setViewVisibility(R.id.durtxt, View.GONE);
						}
						else {
							remoteViews.setViewVisibility(R.id.timeleft, View.GONE);
							remoteViews.setViewVisibility(R.id.durtxt, View.VISIBLE);
						}
						remoteViews.setViewVisibility(R.id.start_button, View.GONE);
						remoteViews.setViewVisibility(R.id.stop_button, View.VISIBLE);
						// While an event runs, only the stop button is visible and it carries the
						// stop broadcast.
						setActionForStopButton(context, remoteViews);
					}

				}
				else { // event is not on
					// show start button, enable it. show duration/timeleft disable it. show stop && disable it.
					remoteViews.setViewVisibility(R.id.start_button, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.stop_button, View.GONE);					
					// Without a reply text, the start button opens the app instead of broadcasting
					// a start, so the user can set the text first.
					if (!settings.getSmstext().isEmpty())
					{
						setActionForStartButton(context, remoteViews);
						remoteViews.setViewVisibility(R.id.timeleft, View.GONE);
						remoteViews.setViewVisibility(R.id.durtxt, View.VISIBLE);
					}
					else {
						// setup click event to launcher activity
						// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent
						// that the whole layout uses below.
						PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(context,
								MissedCallAutoResponderActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
						remoteViews.setOnClickPendingIntent(R.id.start_button, pi);

					}
				}
				
				//setup click for launching the main activity from the whole layout.
				PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(context,
						MissedCallAutoResponderActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
				// The clickll container opens the main activity, and the buttons carry their own
				// intents on top of it.
				remoteViews.setOnClickPendingIntent(R.id.clickll, pi);

				// Instruct the widget manager to update the widget
				appWidgetManager.updateAppWidget(widgetId, remoteViews);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setActionForStartButton(Context context, RemoteViews remoteViews) throws Exception
	{
		Intent intent = new Intent(context, MyWidgetProvider.class);
		intent.setAction(ACTION_START_CLICK);
		intent.putExtra(REQUEST, "start");
		Log.i(TAG, "@@@ start req. set in pending intent");
		// Both button intents use request code 0 and differ only by action. Intent matching
		// compares the action, so the start and stop PendingIntents stay separate instead of
		// replacing each other.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.start_button, pendingIntent);
	}

	private void setActionForStopButton(Context context, RemoteViews remoteViews) throws Exception
	{
		Intent intent = new Intent(context, MyWidgetProvider.class);
		intent.setAction(ACTION_STOP_CLICK);
		intent.putExtra(REQUEST, "stop");
		Log.i(TAG, "@@@ stop req. set in pending intent");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.stop_button, pendingIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass dispatches the standard widget broadcasts such as updates, so the custom
		// start and stop actions share this entry point with them.
		super.onReceive(context, intent);
		try {
			Log.i(TAG, "@@@ Widget onReceive called.");
			// intent should has the extra.
			if (intent.getAction().equals(ACTION_START_CLICK)) {
				if (intent.getStringExtra(REQUEST).equals("start")) {
					Log.i(TAG, "@@@ Widget onReceive called.  start action");
					PersistManager pm = new PersistManager(context);
					Settings settings = pm.getSettings();
					settings.setIsEventOn(1);
					long cur = System.currentTimeMillis();
					// The start time is stored before the end time is computed, so onUpdate and
					// the alarm below work from the same instant.
					settings.setEventStartTime(cur);
					pm.updateSettings(settings);
					pm.closeDB();
					// This uses the same formula as in onUpdate, so the alarm fires exactly when
					// the widget stops treating the event as running.
					long eventEndtime = cur + (settings.getHrdur() * 60 + settings.getMindur()) * 60 * 1000;
					Util.setEventTimeoutAlarm(context, eventEndtime);
					// The service is started only when Util reports it is not already running, so
					// a repeated start tap only resets the start time and alarm.
					if (!Util.isMyServiceRunning(context)) 
					{
						Intent serviceIntent = new Intent(context, RespondService.class);
						context.startService(serviceIntent);
						if ("y".equalsIgnoreCase(context.getResources().getString(R.string.printlogs)))
							Log.i(TAG, "Service Not Running. So started it.");
					} 
					else
						Log.i(TAG, "Service Already Running");

					Util.updateWidgets(context);
				}
			}
			else if (intent.getAction().equals(ACTION_STOP_CLICK)) {

				if (intent.getStringExtra(REQUEST).equals("stop")) {
					Log.i(TAG, "@@@ Widget onReceive called.  stop action");
					// stop the service
					Intent serviceIntent = new Intent(context, RespondService.class);
					// Stopping clears only the flag. The old start time stays stored, but onUpdate
					// ignores it while the flag is 0.
					context.stopService(serviceIntent);
					PersistManager pm = new PersistManager(context);
					Settings settings = pm.getSettings();
					settings.setIsEventOn(0);
					pm.updateSettings(settings);
					pm.closeDB();
					if ("y".equalsIgnoreCase(context.getResources().getString(R.string.printlogs)))
						Log.i(TAG, "####Settins " + settings.toString());
					// The pending timeout alarm is cancelled so it cannot fire for an event that
					// was already stopped by hand.
					Util.stopEventTimeoutAlarm(context);
					Util.updateWidgets(context);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
