/*
 * Static helpers for checking whether a named service is running, for setting and cancelling a
 * wake-up alarm that starts AlarmIntentService, for refreshing the app's home-screen widgets, and
 * for formatting a millisecond span as text. The set and stop alarm methods build identical
 * PendingIntents, so stop cancels whatever set scheduled. Their logging runs only when the
 * printlogs string resource is "y", and their exceptions are printed and not rethrown.
 */
package com.solmetia.util;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solmetia.R;
import com.solmetia.core.AlarmIntentService;
import com.solmetia.view.MyWidgetProvider;

public class Util {

	private static final String TAG = Util.class.getSimpleName();

	/**
	 * Scans every running service, using Integer.MAX_VALUE as the limit, and matches the fixed
	 * class name; any exception gives false.
	 */
	public static boolean isMyServiceRunning(Context context) {
		try {
			ActivityManager manager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				if ("com.solmetia.core.RespondService"
						.equals(service.service.getClassName())) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void setEventTimeoutAlarm(Context context, long when) {
		try {
			Intent intent = new Intent(context, AlarmIntentService.class);
			// Request code -1 and the same intent as in stopEventTimeoutAlarm make the two
			// PendingIntents match, so a new set replaces the earlier alarm and cancel removes it.
			PendingIntent pendingIntent = PendingIntent.getService(context, -1,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP reads when as wall-clock milliseconds since the epoch and wakes the
			// device when it fires.
			alarmManager.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
			if ("y".equalsIgnoreCase(context.getResources().getString(
					R.string.printlogs)))
				Log.i(TAG, "$$$$$$setEventTimeoutAlarm created........");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stopEventTimeoutAlarm(Context context) {
		try {
			Intent intent = new Intent(context, AlarmIntentService.class);
			PendingIntent pendingIntent = PendingIntent.getService(context, -1,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			if ("y".equalsIgnoreCase(context.getResources().getString(
					R.string.printlogs)))
				Log.i(TAG, "$$$$$$stopeEventTimeoutAlarm cancelled........");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sends ACTION_APPWIDGET_UPDATE to MyWidgetProvider with the ids of all its placed widgets, so
	 * each one redraws.
	 */
	public static void updateWidgets(Context context) {
		Intent intent = new Intent(context, MyWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int[] ids = AppWidgetManager.getInstance(context)
				.getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		context.sendBroadcast(intent);
	}

	/**
	 * Builds h:m:s with no zero padding, and hours wrap at 24; for example, 3725000 ms gives
	 * "1:2:5", 65000 gives "1:5", 5000 gives "5", and a negative span such as -5000 gives ""
	 * because its seconds are below zero.
	 */
	public static String getTimeLeftStr(long timeleftMilis) {

		StringBuffer sb = new StringBuffer();

		try {
			int secondsFromStart = (int) (timeleftMilis / 1000) % 60;
			int minFromStart = (int) ((timeleftMilis / (1000 * 60)) % 60);
			int hrFromStart = (int) ((timeleftMilis / (1000 * 60 * 60)) % 24);
			if (hrFromStart > 0) {
				sb.append(hrFromStart);
				sb.append(":");
			}
			// Minutes are printed when they are nonzero or when hours are shown, so 3600000 ms
			// gives "1:0:0", not "1:0".
			if (minFromStart > 0 || hrFromStart > 0 && minFromStart >= 0) {
				sb.append(minFromStart);
				sb.append(":");
			}
			if (secondsFromStart >= 0) {
				sb.append(secondsFromStart);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sb.toString();
	}

}
