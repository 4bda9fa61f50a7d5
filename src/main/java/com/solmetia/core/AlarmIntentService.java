/*
 * Posts one auto-cancelling status-bar notification each time an intent reaches this background
 * service, saying that the missed-call reply event has timed out. The work runs on the
 * IntentService worker thread. Any failure while building or posting the notification is printed
 * and logged instead of being thrown.
 */
package com.solmetia.core;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solmetia.R;

public class AlarmIntentService extends IntentService {	
	private static final String TAG = AlarmIntentService.class.getSimpleName();

	
	/**
	 * IntentService needs a name for its worker thread, and the class's simple name is used.
	 */
	public AlarmIntentService() {
		super(TAG);
		
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		try{
			showEventTimeOutNotification();
		}
		catch(Exception e){ 
			e.printStackTrace();
			Log.e(TAG, "Error in onHandleIntent()"+e.getMessage());
		}
		
	}
	
	
	private void showEventTimeOutNotification() {
		// Debug logging here and in the other classes is switched by the printlogs string
		// resource; any value other than "y" (case ignored) keeps it silent.
		if("y".equalsIgnoreCase(getResources().getString(R.string.printlogs)))Log.d(TAG, "showEventTimedOutNotification");
		
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note = new Notification(R.drawable.icon, "", 0);

		Intent inte = new Intent();
		PendingIntent pi = PendingIntent.getActivity(this, -1, inte, PendingIntent.FLAG_UPDATE_CURRENT);
		note.when = System.currentTimeMillis();
		note.flags |= Notification.FLAG_AUTO_CANCEL;
		
		String notificationTitle = "Event timed out.";
		String notificationSummary = "Missed call auto reply event timed out.";
		
		 // The notification id is fixed at 1, so a later timeout notice replaces one that is still
		 // showing instead of adding a second.
		 note.setLatestEventInfo(AlarmIntentService.this, notificationTitle, notificationSummary, pi);
			
		// send on notification to the notification bar
		nm.notify(1, note);
		if("y".equalsIgnoreCase(getResources().getString(R.string.printlogs)))Log.d(TAG, "end showEventTimeOutNotification");
		
	}

	
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		if("y".equalsIgnoreCase(getResources().getString(R.string.printlogs)))Log.i(TAG, "$$$$$$Intent service terminates........");
	}
}
