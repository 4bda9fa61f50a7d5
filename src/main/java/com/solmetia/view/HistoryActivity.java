package com.solmetia.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.solmetia.R;
import com.solmetia.core.PersistManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Lists sent SMS entries from the database. While resumed, it refreshes when a new-SMS broadcast
 * arrives.
 */
public class HistoryActivity extends BaseAdActivity {

	private final String TAG = getClass().getSimpleName();

	// =======Variables for receiving events on new SMS entry========//
	private HistoryReceiver receiver = new HistoryReceiver();
	/**
	 * This action must match the one broadcast when an SMS is recorded, or the list never
	 * refreshes.
	 */
	private IntentFilter filter = new IntentFilter("com.solmetia.SENT_NEW_SMS");
	// ===============================================================//

	private PersistManager pm;

	private SimpleCursorAdapter adapter;
	private Cursor cursor;

	private ListView listView;
	// these used to bind in listview
	static final String[] FROM = { "name", "time", "smstext" };
	/**
	 * Must stay in the same order as FROM, since each column binds to the view at the same index.
	 */
	static final int[] TO = { R.id.textUser, R.id.textCreatedAt, R.id.textText };

	// used for showing name and number in listview

	static final SimpleCursorAdapter.ViewBinder binder = new SimpleCursorAdapter.ViewBinder() {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			// Returning true tells the adapter this view is handled. False leaves the default text
			// binding.
			boolean bound = false;
			try {
				// bind name and number
				if (view.getId() == R.id.textUser) {
					// Reads both columns by name, so the cursor must include number even though
					// FROM omits it.
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String number = cursor.getString(cursor
							.getColumnIndex("number"));
					// take only number if name not present
					if (name == null || "".equals(name) || "null".equals(name))
						((TextView) view).setText(number);
					else
						((TextView) view).setText(name + "\n" + number);
					bound = true;
				}
				// customize date time
				else if (view.getId() == R.id.textCreatedAt) {
					long time = cursor.getLong(columnIndex);
					// The column holds epoch milliseconds, shown in the device time zone on a
					// 12-hour clock.
					SimpleDateFormat df = new SimpleDateFormat(
							"MM/dd/yy - hh:mm a");
					String relTime = df.format(new Date(time));
					((TextView) view).setText(relTime);
					bound = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bound;
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.history);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle("History");
			listView = (ListView) findViewById(R.id.listHistory);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// populate the listview with data from DB and register receiver
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// The database and cursor open here and are released in onPause, so the list reloads
			// each time the screen resumes.
			pm = new PersistManager(this);
			cursor = pm.getSentSMSes();
			startManagingCursor(cursor);
			adapter = new SimpleCursorAdapter(this, R.layout.row, cursor, FROM,
					TO);

			adapter.setViewBinder(binder);
			listView.setAdapter(adapter);

			// Registered only while resumed and paired with the unregister in onPause.
			registerReceiver(receiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// close DB connection and unregister receiver
	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (adapter != null) {
				adapter.getCursor().close();
				adapter = null;
			}
			if (cursor != null) {
				// A closed cursor left under management is requeried on restart and throws.
				stopManagingCursor(cursor);
				cursor.close();
				adapter = null;
			}
			if (pm != null) {
				pm.closeDB();
				pm = null;
			}
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is caught below.
			unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// ======Broadcast receiver for receiving events on new SMS entry=========//

	class HistoryReceiver extends BroadcastReceiver {

		/**
		 * Reloads the cursor in place, then tells the adapter to redraw the rows.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if ("y".equalsIgnoreCase(getResources().getString(
						R.string.printlogs)))
					Log.d(TAG, "###onReceived HistoryReceiver");
				// re-query the database to get updated cursor
				if (cursor != null)
					cursor.requery();
				// update the adapter
				if (adapter != null)
					adapter.notifyDataSetChanged();
				if ("y".equalsIgnoreCase(getResources().getString(
						R.string.printlogs)))
					Log.d(TAG, "onReceived");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
