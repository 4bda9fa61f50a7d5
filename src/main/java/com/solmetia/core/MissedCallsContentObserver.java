/*
 * Watches the call log and, when the newest entry is a missed call not yet handled, sends the
 * configured SMS reply, records it in the history table and shows a notification. The date of the
 * last handled missed call is kept in a field and in default shared preferences, so restarts and
 * unrelated call-log changes do not trigger repeat replies. sendSMS reads the settings row through
 * PersistManager and replies only while the event flag is 1. After a send it broadcasts
 * "com.solmetia.SENT_NEW_SMS".
 */
package com.solmetia.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.util.Log;

import com.solmetia.R;
import com.solmetia.model.Settings;
import com.solmetia.util.Constants;
import com.solmetia.view.NewHistoryActivity;

import java.util.Date;

public class MissedCallsContentObserver extends ContentObserver {
	/**
	 * Date of the newest missed call already answered; -1 means none yet, and then the next missed
	 * call is answered without any comparison.
	 */
	private long lastCallTime = -1;
	private Context context ;
	private final String TAG = getClass().getSimpleName();

	public MissedCallsContentObserver(Context context) {
		// With a null Handler, onChange is called directly on a binder thread rather than on the
		// main thread.
		super(null);
		this.context = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Restores the saved time so that a recreated observer does not answer the same missed
		// call again.
		lastCallTime = prefs.getLong(Constants.LASTCALL_TIME, -1);
		if("y".equalsIgnoreCase(context.getResources().getString(R.string.printlogs)))Log.i(TAG , "################# observer registered");

	}

	@Override
	public boolean deliverSelfNotifications() {
		return true;
	}

	
	@Override
	public void onChange(boolean selfChange) {

		try {
								
			String[] strFields = {CallLog.Calls.NUMBER,CallLog.Calls.TYPE,CallLog.Calls.CACHED_NAME,CallLog.Calls.CACHED_NUMBER_TYPE,CallLog.Calls.DATE};
			// "limit 1" is appended to the ORDER BY clause, so the query returns at most the
			// newest call-log row, and the do/while loop runs at most once.
			String strOrder = CallLog.Calls.DATE + " DESC limit 1"; 
					
			Cursor mCallCursor = context.getContentResolver().query(
					CallLog.Calls.CONTENT_URI,
					strFields,
					null,
					null,
					strOrder
			);

			// moving to the first record of the cursor
			if (mCallCursor.moveToFirst()) {

				do {

					int callType = mCallCursor.getInt(mCallCursor.getColumnIndex(CallLog.Calls.TYPE));
					long callTime = mCallCursor.getLong(mCallCursor.getColumnIndex(CallLog.Calls.DATE));
					String number = mCallCursor.getString(mCallCursor.getColumnIndex(CallLog.Calls.NUMBER));
					String name = mCallCursor.getString(mCallCursor.getColumnIndex(CallLog.Calls.CACHED_NAME));

					// Example: stored time -1 and newest row missed at 1000 gives a reply and time
					// 1000; a later change with that same row is skipped; a new missed row at 2000
					// replies again. A newest row that is not missed never replies and leaves the
					// time unchanged.
					if(lastCallTime==-1){
						if(callType==CallLog.Calls.MISSED_TYPE){
							lastCallTime = callTime;
							
							if("y".equalsIgnoreCase(context.getResources().getString(R.string.printlogs)))Log.i(TAG, "######Name:"+mCallCursor.getString(mCallCursor.getColumnIndex(CallLog.Calls.CACHED_NAME))+"  Number:"+
							mCallCursor.getString(mCallCursor.getColumnIndex(CallLog.Calls.NUMBER))+"      Call type: " + callType + "      Time:"+new Date(callTime).toString() );
							
							
							
							sendSMS(number, name);
						}
					}
					else if(lastCallTime!=callTime && callType==CallLog.Calls.MISSED_TYPE){
						lastCallTime = callTime;
						if("y".equalsIgnoreCase(context.getResources().getString(R.string.printlogs)))Log.i(TAG, "#####Name:"+mCallCursor.getString(mCallCursor.getColumnIndex(CallLog.Calls.CACHED_NAME))+"  Number:"+
							mCallCursor.getString(mCallCursor.getColumnIndex(CallLog.Calls.NUMBER))+"      Call type: " + callType + "      Time:"+new Date(callTime).toString() );
						
						
						sendSMS(number, name);
						
					}

					// The time is written back for every row, even when it is unchanged; apply()
					// saves it asynchronously.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong(Constants.LASTCALL_TIME, lastCallTime);
					editor.apply();

				} while (mCallCursor.moveToNext());

			}
			mCallCursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		
	}

	/**
	 * @param number
	 * @param name
	 */
	private void sendSMS(String number, String name){

		// Declared outside the try so the finally block can close the database on every path.
		PersistManager pm = null;
		try{
			SmsManager sms = SmsManager.getDefault();

			pm = new PersistManager(context);
			Settings settings = pm.getSettings();
			boolean smsSent = false;
			// With no settings row yet, a default Settings object is stored so that later reads
			// find one.
			if(settings==null){settings = new Settings();pm.insertSettings(settings);}

			// Nothing is sent unless the event flag is exactly 1.
			if(settings.getIsEventOn()==1){
				int reply = settings.getReplyToContacts();

				// A value of 1 restricts replies to callers with a cached contact name; an empty,
				// null or literal "null" name returns without sending. Any other value replies to
				// every number.
				if(reply==1)
				{
					if(name==null || "".equals(name) || "null".equalsIgnoreCase(name) ) {
						return;
					}else{

						String 	SENT_SMS_ACTION = "SENT_SMS_ACTION";
						String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";


						//Intent to be broadcast, when an SMS is sent successfully or come across a failure scenario
						Intent sentIntent = new Intent(SENT_SMS_ACTION);
						//Intent to be broadcast, when an SMS is delivered successfully or come across a failure.
						Intent deliveryIntent = new Intent(DELIVERED_SMS_ACTION);

						// Both pending intents use request code 0 and fixed actions, so every send
						// reuses the same pair, and only a receiver registered for these actions
						// sees the results.
						PendingIntent sentPI = PendingIntent.getBroadcast(context,0, sentIntent, 0);
						PendingIntent deliverPI = PendingIntent.getBroadcast(context, 0, deliveryIntent, 0);

						//Code to send SMS
						sms.sendTextMessage(number, null, settings.getSmstext(), sentPI, deliverPI);
						
						pm.insertSentSMS(""+name, number, settings.getSmstext() , System.currentTimeMillis());
						this.showSMSNotification(number,name);
						smsSent=true;
						
						if("y".equalsIgnoreCase(context.getResources().getString(R.string.printlogs)))Log.i(TAG,"### SMS sent to :"+name+"    "+number);
					}
				}else{

					// No sent or delivery intents are passed here, so no result broadcast follows
					// this send.
					sms.sendTextMessage(number, null, settings.getSmstext(), null, null);
					
					
					// Here name may be null; ""+name then stores the text "null", which the
					// contact check and showSMSNotification both treat as no name.
					pm.insertSentSMS(""+name, number, settings.getSmstext() , System.currentTimeMillis());
					this.showSMSNotification(number,name);
					smsSent=true;
					
					if("y".equalsIgnoreCase(context.getResources().getString(R.string.printlogs)))Log.i(TAG, "### SMS sent to :"+name+"    "+number);
				}

			}

			// Fired only when a message actually went out, so that listeners can reload the
			// history.
			if(smsSent){
				Intent intent = new Intent("com.solmetia.SENT_NEW_SMS");
				context.sendBroadcast(intent);
				if("y".equalsIgnoreCase(context.getResources().getString(R.string.printlogs)))Log.i(TAG, "### broadcast sent");
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Also on the early return and on a failed send.
			if(pm != null) pm.closeDB();
		}


	}
	
	

	/**
	 * Builds a notification that opens the history screen, showing the contact name when there is
	 * one and the number otherwise.
	 */
	private void showSMSNotification(String number, String name) {
		if("y".equalsIgnoreCase(context.getResources().getString(R.string.printlogs)))Log.d(TAG, "showSMSNotification");


		Intent inte = new Intent(context,NewHistoryActivity.class);
		// The current millisecond time serves as request code, action suffix and notification id;
		// the int cast keeps its low 32 bits, so replies made at different moments get separate
		// notifications.
		long uniqueid= System.currentTimeMillis();
		inte.setAction(context.getPackageName() + uniqueid); // Unique action so each notification gets its own pending intent
		
		// FLAG_CANCEL_CURRENT cancels any earlier pending intent that matches this one before
		// creating the new one.
		PendingIntent pi = PendingIntent.getActivity(context, (int)uniqueid, inte, PendingIntent.FLAG_CANCEL_CURRENT);
		
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		String notificationTitle = "SMS sent to ";
		// Example: a null name and number "555" give "SMS sent to  555" with two spaces, because
		// the base text already ends in a space.
		if(name != null &&  !"".equals(name) && !"null".equalsIgnoreCase(name)  ) {
			notificationTitle+=" "+name;
		}else{
			notificationTitle+=" "+number;
		}

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.icon)
		.setContentTitle(context.getResources().getString(R.string.app_name))
		.setContentText(notificationTitle);

		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
		mBuilder.setLargeIcon(largeIcon);
		mBuilder.setAutoCancel(true);

		mBuilder.setTicker(notificationTitle);


		mBuilder.setContentIntent(pi);

		Notification note =  mBuilder.build();
		// The defaults are OR-ed in after build(), adding the system light, vibration and sound to
		// the built notification.
		note.defaults |= Notification.DEFAULT_LIGHTS;
		note.defaults |= Notification.DEFAULT_VIBRATE;
		note.defaults |= Notification.DEFAULT_SOUND;

		nm.notify((int)uniqueid, note);

		if("y".equalsIgnoreCase(context.getResources().getString(R.string.printlogs)))Log.d(TAG, "end showSMSNotification");
	}
	
	
}
