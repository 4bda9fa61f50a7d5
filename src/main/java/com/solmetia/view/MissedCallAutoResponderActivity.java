/*
 * Lets the user start and stop a timed event: while it is on, RespondService is kept running, the
 * form is locked and a countdown is shown. Settings are read and written through PersistManager,
 * and the stored isEventOn flag decides what onCreate and onResume restore. A java.util.Timer
 * thread posts a message each second to timeLeftHandler, which updates the countdown on the UI
 * thread. When the countdown ends, or the user switches the toggle off, unregisterObserverHandler
 * stops the service and clears the flag. The screen also shows a periodic rate prompt and an
 * interstitial ad when Back is pressed.
 */
package com.solmetia.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.solmetia.R;
import com.solmetia.core.PersistManager;
import com.solmetia.core.RespondService;
import com.solmetia.model.Settings;
import com.solmetia.util.ChangeLog;
import com.solmetia.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class MissedCallAutoResponderActivity extends BaseAdActivity implements OnCheckedChangeListener,
		OnClickListener {
	private final String TAG = getClass().getName();
	private EditText smset;
	private Spinner hrPicker, minPicker;
	private ToggleButton startbtn;
	private Button pickbtn;
	private TextView errortv, eventStime, timeLeft;
	private ArrayList<Integer> hrList, minList;
	private CheckBox replyContacts;
	private ArrayAdapter<Integer> hrAdapter, minAdapter;
	/**
	 * Absolute end time in wall-clock milliseconds; it stays -1 until onCreate or the toggle
	 * computes it, and initTimeLeftTimer derives left from it.
	 */
	private long eventEndtime = -1;
	private InterstitialAd interstitial;
	/**
	 * Request code that onActivityResult matches to accept text returned from TemplatesActivity.
	 */
	private final int TEMPLATE_CODE = 1;
	private final String STIME = "Event Start Time: ";
	private final String TIMELEFT = "Time Left: ";
	/**
	 * Keys in this activity's private preferences: the first is set by Rate or No thanks and
	 * suppresses the prompt for good, the second holds the time the current prompt wait began.
	 */
	public static final String DONOTSHOWAGAIN = "donotshowagain" , REATE_US_DAY = "reateUsDay";;
	private Timer timer;
	/**
	 * Counted down by 1000 on each tick rather than re-read from the clock.
	 */
	private long left; // Time left in milliseconds
	/**
	 * 12-hour clock with AM/PM marker; timeInString resets its time zone before every use.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("hh:mm a");

	// Updates the remaining time every tick and ends the event once it runs out
	private Handler timeLeftHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			try {
				// Formatted before the decrement, so the first tick shows the full remaining time;
				// e.g. left = 90000 is shown, then becomes 89000.
				String str = Util.getTimeLeftStr(left);

				timeLeft.setText(TIMELEFT + str);

				left -= 1000;
				// Any value at or below zero ends the event, so a countdown started after the end
				// time stops on its first tick.
				if (left <= 0) {
					unregisterObserverHandler.sendEmptyMessage(2);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	// Stops the event: what == 2 on timeout, what == 1 when the user switches it off
	private Handler unregisterObserverHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				// Stopping the service comes first so the event stops even if a later step throws.
				Intent i = new Intent(
						MissedCallAutoResponderActivity.this,
						RespondService.class);
				stopService(i);

				if (timer != null) {
					timer.cancel();
				}

				// Persisting isEventOn = 0 keeps onCreate and onResume from restoring a finished
				// event.
				PersistManager pm = new PersistManager(
						MissedCallAutoResponderActivity.this);
				Settings settings = pm.getSettings();
				settings.setIsEventOn(0);
				pm.updateSettings(settings);

				pm.closeDB();
				if ("y".equalsIgnoreCase(getResources().getString(R.string.printlogs))) {
					Log.i(TAG, "####Settins " + settings.toString());
				}
				// On timeout, unchecking the toggle runs onCheckedChanged's off branch, which
				// resets the form and sends what == 1, so this handler runs a second time and
				// clears the alarm and widgets as well.
				if (msg.what == 2) {
					startbtn.setChecked(false);
				}
				if (msg.what == 1) {
					// Remove the alarm
					Util.stopEventTimeoutAlarm(MissedCallAutoResponderActivity.this);
					Util.updateWidgets(MissedCallAutoResponderActivity.this);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			Crashlytics.start(this);
			if ("y".equalsIgnoreCase(getResources().getString(R.string.printlogs))) {
				Log.i(TAG, "####onCreate()");
			}
			setContentView(R.layout.main);
			
			// getPreferences is private to this activity, so these keys are not shared with other
			// screens.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			boolean alreadyShowed = prefs.getBoolean(DONOTSHOWAGAIN, false);
			if (!alreadyShowed) {
				
				// When the key is absent, the default is now, so diff is 0 and the current time is
				// stored below as the start of the wait.
				long rateUsDay = prefs.getLong(REATE_US_DAY, System.currentTimeMillis());
				
				long diff = System.currentTimeMillis() - rateUsDay;
				
				if (diff == 0){
					Editor editor = prefs.edit();
					editor.putLong(REATE_US_DAY, System.currentTimeMillis());
					editor.commit();
					
				}
					
				// Days from a resource times DAY_IN_MILLIS; a count of 3 gives 3 × 86,400,000 =
				// 259,200,000 ms. A count of 0 would show the prompt on the very first launch.
				long cutOff = getResources().getInteger(R.integer.show_rateus_dialog_count)* DateUtils.DAY_IN_MILLIS ;
				
				// Restarting the wait after showing the prompt makes "Remind me later" bring it
				// back one cutOff later, unless a button has set DONOTSHOWAGAIN.
				if (diff >= cutOff) {
					showRateUsDialog();
					Editor editor = prefs.edit();
					editor.putLong(REATE_US_DAY, System.currentTimeMillis());
					editor.commit();
					
				}
			}

			
				
			smset = (EditText) findViewById(R.id.smset);
			hrPicker = (Spinner) findViewById(R.id.hrpick);
			minPicker = (Spinner) findViewById(R.id.minpick);
			errortv = (TextView) findViewById(R.id.errortv);
			startbtn = (ToggleButton) findViewById(R.id.startbtn);
			pickbtn = (Button) findViewById(R.id.pickbtn);
			pickbtn.setOnClickListener(this);
			eventStime = (TextView) findViewById(R.id.eventstime);

			timeLeft = (TextView) findViewById(R.id.timeleft);

			replyContacts = (CheckBox) findViewById(R.id.contactchkbtn);

			// Keeps the keyboard from opening over the form when the screen appears.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			hrList = new ArrayList<Integer>();

			// Each spinner position equals its value, so setSelection(n) selects n hours or n
			// minutes; the restore code relies on this. The defaults are 0 h 30 min.
			for (int i = 0; i < 24; i++) {
				hrList.add(i);
			}

			minList = new ArrayList<Integer>();
			for (int i = 0; i < 60; i++) {
				minList.add(i);
			}

			hrAdapter = new ArrayAdapter<Integer>(this, R.layout.timerow,
					hrList);
			hrPicker.setAdapter(hrAdapter);
			minAdapter = new ArrayAdapter<Integer>(this, R.layout.timerow, minList);
			minPicker.setAdapter(minAdapter);
			hrPicker.setSelection(0);
			minPicker.setSelection(30);

			// Getting the database values
			PersistManager pm = new PersistManager(this);
			Settings settings = pm.getSettings();

			// On first launch a default row is inserted; later code in this class calls
			// getSettings without a null check and relies on that row existing.
			if (settings == null) {
				settings = new Settings();
				pm.insertSettings(settings);
				if ("y".equalsIgnoreCase(getResources().getString(R.string.printlogs))) {
					Log.i(TAG, "####Settins " + settings.toString());
				}
			} else {
				if ("y".equalsIgnoreCase(getResources().getString(R.string.printlogs))) {
					Log.i(TAG, "####Settins " + settings.toString());
				}
			}
			long cur = System.currentTimeMillis();
			// End = start + (hours × 60 + minutes) × 60,000 ms; e.g. 1 h 30 min gives 90 × 60,000
			// = 5,400,000 ms after the start time.
			eventEndtime = settings.getEventStartTime()
					+ ((settings.getHrdur() * 60) + settings.getMindur()) * 60
					* 1000;
			if ("y".equalsIgnoreCase(getResources().getString(R.string.printlogs))) {
				Log.i(TAG, "####starttime " + settings.getEventStartTime()
						+ "  Endtime:" + eventEndtime + "   cur: " + cur);
			}

			// An expired event is reset and saved as off; a running one restarts the service if
			// needed and locks the form with the stored values.
			if (settings.getIsEventOn() == 1) {
				if (cur >= eventEndtime) {
					if ("y".equalsIgnoreCase(getResources().getString(R.string.printlogs))) {
						Log.i(TAG, "#########Event timedout.");
					}
					hrPicker.setSelection(0);
					minPicker.setSelection(30);
					minPicker.setEnabled(true);
					hrPicker.setEnabled(true);
					smset.setEnabled(true);
					pickbtn.setEnabled(true);
					replyContacts.setEnabled(true);
					startbtn.setChecked(false);
					eventStime.setVisibility(View.GONE);
					timeLeft.setVisibility(View.GONE);
					settings.setIsEventOn(0);
					pm.updateSettings(settings);
					if ("y".equalsIgnoreCase(getResources().getString(R.string.printlogs))) {
						Log.i(TAG, "###Settins " + settings.toString());
					}
				} else {
					if ("y".equalsIgnoreCase(getResources().getString(R.string.printlogs))) {
						Log.i(TAG,
								"########Event is not yet timedout. It is still on. Time left: "
										+ (eventEndtime - cur) / (1000 * 60)
										+ " mins.");
					}
					if (!Util.isMyServiceRunning(this)) {
						Intent i = new Intent(this, RespondService.class);
						startService(i);
						if ("y".equalsIgnoreCase(getResources().getString(R.string.printlogs))) {
							Log.i(TAG, "Service Not Running. So started it.");
						}
					} else {
						if ("y".equalsIgnoreCase(getResources().getString(R.string.printlogs))) {
							Log.i(TAG, "Service Already Running");
						}
					}

					smset.setText(settings.getSmstext());
					hrPicker.setSelection(settings.getHrdur());
					minPicker.setSelection(settings.getMindur());
					if (settings.getReplyToContacts() == 1) {
						replyContacts.setChecked(true);
					} else {
						replyContacts.setChecked(false);
					}
					startbtn.setChecked(true);
					minPicker.setEnabled(false);
					hrPicker.setEnabled(false);
					smset.setEnabled(false);
					pickbtn.setEnabled(false);
					replyContacts.setEnabled(false);
					eventStime.setVisibility(View.VISIBLE);
					timeLeft.setVisibility(View.VISIBLE);
					String time = timeInString(settings.getEventStartTime());
					eventStime.setText(STIME + time);

				}
			}
			Util.updateWidgets(this);
			// The listener is attached only after the toggle state has been restored, so
			// setChecked in the restore code does not re-save the event or stop the service.
			startbtn.setOnCheckedChangeListener(this);
			pm.closeDB();

			// ChangeLog shows its dialog when firstRun reports true.
			ChangeLog cl = new ChangeLog(this);
			if (cl.firstRun()) {
				cl.getLogDialog().show();
			}
			// The ad is only loaded here; displayInterstitial shows it on Back once it is loaded.
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(getResources().getString(
					R.string.admob_addunitid));

			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					Log.e(TAG, "###### Intersitital onAdLoaded");
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					try {
						String message = String
								.format("onAdFailedToLoad (%s)",
										getErrorReason(errorCode));
						Log.e(TAG, "###### Intersitital " + message);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			AdRequest adRequest = new AdRequest.Builder().build();

			// Begin loading your interstitial.
			interstitial.loadAd(adRequest);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps AdRequest error codes to text for the log; any other code gives an empty string.
	 */
	private String getErrorReason(int errorCode) throws Exception {
		String errorReason = "";
		switch (errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			errorReason = "Internal error";
			break;
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			errorReason = "Invalid request";
			break;
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			errorReason = "Network Error";
			break;
		case AdRequest.ERROR_CODE_NO_FILL:
			errorReason = "No fill";
			break;
		}
		return errorReason;
	}

	/**
	 * If the ad has not finished loading, nothing is shown and Back proceeds as normal.
	 */
	public void displayInterstitial() {
		// Show the ad if it's ready.

		try {
			if (interstitial.isLoaded()) {
				interstitial.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rate and No thanks both store DONOTSHOWAGAIN; Remind me later only dismisses, leaving the
	 * timestamp reset in onCreate to schedule the next prompt.
	 */
	private void showRateUsDialog( ) {
		try {
			final String packageName = getPackageName();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.app_name));
			String msg = "If you enjoy using this app, please take a moment to rate it. Thanks for your support!";
			builder.setMessage(msg);
			builder.setPositiveButton("Rate",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								SharedPreferences prefs = MissedCallAutoResponderActivity.this.getPreferences(Context.MODE_PRIVATE);
								Editor editor = prefs.edit();
								editor.putBoolean(DONOTSHOWAGAIN, true);
								editor.commit();
								// The flag is committed before the store link is opened, so a
								// failure to open it, which is caught below, still stops further
								// prompts.
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id="
												+ packageName)));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			builder.setNeutralButton("Remind me later",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							 dialog.dismiss();
						}
					});
			builder.setNegativeButton("No, thanks",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							try {
								SharedPreferences prefs = MissedCallAutoResponderActivity.this.getPreferences(Context.MODE_PRIVATE);
								Editor editor = prefs.edit();
								editor.putBoolean(DONOTSHOWAGAIN, true);
								editor.commit();
								} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restarts the countdown that onPause cancelled; if the stored flag was cleared while the
	 * screen was away, it unlocks and resets the form instead.
	 */
	@Override
	protected void onResume() {
		try {
			super.onResume();
			if ("y".equalsIgnoreCase(getResources().getString(R.string.printlogs))) {
				Log.i(TAG, "####onResume()");
			}
			PersistManager pm = new PersistManager(this);
			Settings settings = pm.getSettings();

			if (settings != null) {

				if (settings.getIsEventOn() == 1) {
					initTimeLeftTimer();
				} else {
					startbtn.setChecked(false);
					minPicker.setEnabled(true);
					hrPicker.setEnabled(true);
					smset.setEnabled(true);
					pickbtn.setEnabled(true);
					replyContacts.setEnabled(true);
					eventStime.setVisibility(View.GONE);
					timeLeft.setVisibility(View.GONE);
				}
			}

			pm.closeDB();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancelling and clearing the timer stops ticks while the screen is hidden; onResume creates a
	 * fresh one.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			if ("y".equalsIgnoreCase(getResources().getString(R.string.printlogs))) {
				Log.i(TAG, "####OnPause()");
			}
			if ("y".equalsIgnoreCase(getResources().getString(R.string.printlogs))) {
				Log.i(TAG, "####Timer cacelled");
			}
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recomputes left from eventEndtime and replaces any earlier timer, so only one thread sends
	 * ticks, starting immediately and repeating every 1000 ms.
	 */
	private void initTimeLeftTimer() {
		try {
			if ("y".equalsIgnoreCase(getResources().getString(R.string.printlogs))) {
				Log.i(TAG, "#### TImer started:");
			}

			left = eventEndtime - System.currentTimeMillis();
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					try {
						timeLeftHandler.sendEmptyMessage(1);
					} catch (Exception e) {
						e.printStackTrace();

					}

				}
			}, 0, 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checking the toggle validates the form, saves the event, sets the alarm and starts the
	 * service and countdown. Unchecking it resets the form and passes the stop work to
	 * unregisterObserverHandler.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		try {
			int hr = 0;
			int min = 0;
			String sms = "";
			int replycont = 0;

			switch (buttonView.getId()) {
			case R.id.startbtn:

				if (isChecked) {
					if ("y".equalsIgnoreCase(getResources().getString(R.string.printlogs))) {
						Log.i(TAG, "#########Button checked: " + isChecked);
					}
					try {
						// The adapters hold Integer values from 0–23 and 0–59, so the selected
						// item is cast directly.
						hr = (Integer) hrPicker.getSelectedItem();
					} catch (NumberFormatException e) {
					}
					try {
						min = (Integer) minPicker.getSelectedItem();
					} catch (NumberFormatException e) {
					}
					// The text is trimmed, so input made only of spaces counts as empty.
					sms = smset.getText().toString().trim();
					if (replyContacts.isChecked()) {
						replycont = 1;
					} else {
						replycont = 0;
					}

					if (sms == null || "".equals(sms)) {
						errortv.setText("Please enter SMS text and start the event again.");
						errortv.setVisibility(View.VISIBLE);
						// Unchecking from inside this listener does not call it again (CompoundButton
						// skips its listener while broadcasting), so errortv stays shown.
						startbtn.setChecked(false);
						return;
					}

					errortv.setVisibility(View.GONE);
					if ("y".equalsIgnoreCase(getResources().getString(R.string.printlogs))) {
						Log.i(TAG, "#########hr: " + hr + "    mins: " + min);
					}

					if ("y".equalsIgnoreCase(getResources().getString(R.string.printlogs))) {
						Log.i(TAG, "#########sms text: " + sms);
					}

					// A duration of 0 h 0 min is rejected because the event would end as soon as
					// it started.
					if (min == 0 && hr == 0) {
						errortv.setText("Please enter event timeout duration.");
						errortv.setVisibility(View.VISIBLE);
						startbtn.setChecked(false);
						return;
					} else {
						errortv.setVisibility(View.GONE);
					}

					if (min < 0 || min > 59) {

						errortv.setText("Please enter mins. between 0 and 59 and start the event again.");
						errortv.setVisibility(View.VISIBLE);
						startbtn.setChecked(false);
						return;

					} else {
						errortv.setVisibility(View.GONE);
					}

					// Disable the views
					minPicker.setEnabled(false);
					hrPicker.setEnabled(false);
					smset.setEnabled(false);
					pickbtn.setEnabled(false);
					replyContacts.setEnabled(false);
					eventStime.setVisibility(View.VISIBLE);
					timeLeft.setVisibility(View.VISIBLE);
					// The same cur value is used for the displayed start, the saved start and the
					// end time, so they agree; 0 h 45 min ends 2,700,000 ms after cur.
					long cur = System.currentTimeMillis();
					String time = timeInString(cur);
					eventStime.setText(STIME + time);
					eventEndtime = cur + ((hr * 60) + min) * 60 * 1000;

					// Saving the settings to database
					PersistManager pm = new PersistManager(this);
					// Assumes the row inserted by onCreate exists; it is updated in place with the
					// new event values.
					Settings settings = pm.getSettings();
					settings.setIsEventOn(1);
					settings.setSmstext(sms);
					settings.setHrdur(hr);
					settings.setMindur(min);
					settings.setEventStartTime(cur);
					settings.setReplyToContacts(replycont);
					pm.updateSettings(settings);
					pm.closeDB();
					// The timeout alarm is set at eventEndtime, and the what == 1 stop path
					// removes it.
					Util.setEventTimeoutAlarm(this, eventEndtime);

					if (!Util.isMyServiceRunning(this)) {
						Intent i = new Intent(this, RespondService.class);
						startService(i);
						if ("y".equalsIgnoreCase(getResources().getString(R.string.printlogs))) {
							Log.i(TAG, "Service Not Running. So started it.");
						}
					} else {
						Log.i(TAG, "Service Already Running");
					}

					// Called after eventEndtime is set, because the countdown is derived from it.
					initTimeLeftTimer();
					if ("y".equalsIgnoreCase(getResources().getString(R.string.printlogs))) {
						Log.i(TAG, "####Settins " + settings.toString());
					}
					Util.updateWidgets(this);
				} else {
					if ("y".equalsIgnoreCase(getResources().getString(R.string.printlogs))) {
						Log.i(TAG, "#########Button checked: " + isChecked);
					}
					errortv.setVisibility(View.GONE);
					// The form returns to its defaults of 0 h 30 min; this branch also runs when a
					// timeout unchecks the toggle.
					hrPicker.setSelection(0);
					minPicker.setSelection(30);
					minPicker.setEnabled(true);
					hrPicker.setEnabled(true);
					smset.setEnabled(true);
					pickbtn.setEnabled(true);
					replyContacts.setEnabled(true);
					eventStime.setVisibility(View.GONE);
					timeLeft.setVisibility(View.GONE);
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
					// what == 1 stops the service, saves the event as off, removes the alarm and
					// refreshes widgets.
					unregisterObserverHandler.sendEmptyMessage(1);
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows the interstitial if one is ready, then lets the default Back handling close the
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		try {
			displayInterstitial();
			super.onBackPressed();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels the countdown so the Timer thread does not keep posting to a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if ("y".equalsIgnoreCase(getResources().getString(R.string.printlogs))) {
				Log.i(TAG, "####onDestroy()");
			}
			if (timer != null) {
				timer.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			// The chosen template text comes back through onActivityResult.
			case R.id.pickbtn:
				// getting sms text from the templates activity in
				// onActivityResult(..)
				Intent i = new Intent(this, TemplatesActivity.class);
				startActivityForResult(i, TEMPLATE_CODE);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// resultCode is not checked: any returned intent with a non-null "smstext" extra replaces
		// the field.
		if (requestCode == TEMPLATE_CODE && data != null) {
			try {
				String smstext = data.getStringExtra("smstext");
				if (smstext != null) {
					smset.setText(smstext);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Formats an epoch-millisecond time in the device's current zone, e.g. 14:05 local time gives
	 * "02:05 PM"; if formatting fails, it returns an empty string.
	 */
	private String timeInString(long time) {
		String timeStr = "";
		try {

			Calendar cal = Calendar.getInstance();
			TimeZone timeZone = cal.getTimeZone();
			df.setTimeZone(timeZone);
			timeStr = df.format(time);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return timeStr;
	}

	// Initiating Menu XML file (menu.xml)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.menu, menu);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * History and Help open their own screens; any other item goes to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case R.id.menu_history:
				startActivity(new Intent(this, NewHistoryActivity.class));
				return true;
			case R.id.menu_help:
				startActivity(new Intent(this, HelpActivity.class));
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onOptionsItemSelected(item);
	}

}
