/*
 * On the boot broadcast, starts the app's background service through an intent with a fixed
 * action; any failure is printed and never rethrown.
 */
package com.solmetia.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solmetia.R;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		try {

			if("y".equalsIgnoreCase(context.getResources().getString(R.string.printlogs)))Log.i(getClass().getSimpleName(), "%%%%%%%%%%%boot event received");
			
			Intent s = new Intent();
			s.setAction("com.solmetia.startatboot.MyService");
			// Limiting the intent to this app's package lets startService resolve it, since
			// Android does not allow implicit service intents.
			s.setPackage(context.getPackageName());
			
			context.startService(s);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
