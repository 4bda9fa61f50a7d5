/*
 * Long-running service that registers the missed-call observer and, once a minute on a Timer
 * thread, checks whether the reply event has passed its start time plus its set hours and minutes.
 * An expired event has its flag cleared; whether it expired or was already off, the timer is
 * cancelled and the service stops itself. onDestroy unregisters the observer, so replies happen
 * only while this service runs. Each check also refreshes the widgets.
 */
package com.solmetia.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.CallLog;
import android.util.Log;

import com.solmetia.R;
import com.solmetia.model.Settings;
import com.solmetia.util.Util;

import java.util.Timer;
import java.util.TimerTask;

public class RespondService extends Service {

	private Timer timer;
	private final String TAG = getClass().getSimpleName();
	private MissedCallsContentObserver mcco;
	private int i=2;
	
	private long sleeptime;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, and onCreate
		// then registers a new observer.
		return START_STICKY;
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		sleeptime = 60*1000;
		if("y".equalsIgnoreCase(getResources().getString(R.string.printlogs)))Log.i(TAG , "$$$$Service created: "+i);
		
		//register  call log change observer
		mcco=new MissedCallsContentObserver(this);
		// Passing true also reports changes to individual entries below the calls URI.
		getApplicationContext().getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, mcco);
		
		timer = new Timer();
		/*
		 * ServiceCalled
		 */
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if("y".equalsIgnoreCase(getResources().getString(R.string.printlogs)))Log.i(TAG,"$$$$Service called: "+i);
				MonitorEvent();
			}
		}, 0, sleeptime);// 60000
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		 if(mcco!=null)
		 {
			getContentResolver().unregisterContentObserver( mcco ); // unregister
			if("y".equalsIgnoreCase(getResources().getString(R.string.printlogs)))Log.i(TAG, "#########Content observer unregistered successfull.");
		 }
		
		 
		if(timer!=null){timer.cancel();}
		if("y".equalsIgnoreCase(getResources().getString(R.string.printlogs)))Log.i(TAG , "$$$$Service killed: "+i);
	}
	
	
	/*
	 * Function to check if Event is not expired
	 */
	
	public void MonitorEvent(){
		try {
			PersistManager pm = new PersistManager(this);
			Settings settings = pm.getSettings();
			
			if (settings.getIsEventOn() == 1) {
				long cur = System.currentTimeMillis();
				// Example: a start of 1,000,000 ms with 1 h 30 min gives 1,000,000 + 90*60*1000 =
				// 6,400,000; any check after that ends the event.
				long eventEndtime = settings.getEventStartTime()
						+ (((settings.getHrdur() * 60 + settings.getMindur()) * 60 * 1000));
				
				
				if (cur > eventEndtime) {

					settings.setIsEventOn(0);
					pm.updateSettings(settings);

					if("y".equalsIgnoreCase(getResources().getString(R.string.printlogs)))Log.i(TAG, "########Event timedout");
					if(timer!=null){
						timer.cancel();
						stopSelf();
						if("y".equalsIgnoreCase(getResources().getString(R.string.printlogs)))Log.i(TAG, "########Service Stopped");
					}
				} else {
					if("y".equalsIgnoreCase(getResources().getString(R.string.printlogs)))Log.i(TAG, "########Time left: "+ ((eventEndtime-cur)/60000)+" mins.");
				}					
			} else {
				if("y".equalsIgnoreCase(getResources().getString(R.string.printlogs)))Log.i(TAG, "########Event is not ON");
				if(timer!=null){timer.cancel();stopSelf();
				if("y".equalsIgnoreCase(getResources().getString(R.string.printlogs)))Log.i(TAG, "########Service Stopped");}
			}					
			pm.closeDB();	
			// Widgets refresh after every check, including the one that stopped the service.
			Util.updateWidgets(this);			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
