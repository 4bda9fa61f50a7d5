/*
 * Shows the list of sent replies. A HistoryCursorLoader runs PersistManager.getSentSMSes in the
 * background, and onLoadFinished swaps the resulting cursor into HistoryCursorAdapter. The adapter
 * builds each row once with a cached ViewHolder and fills it with name or number, formatted time
 * and message text. The activity owns a single PersistManager that getHelper creates on first use
 * and onDestroy closes, and the loader keeps a reference to that same instance.
 */
package com.solmetia.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solmetia.R;
import com.solmetia.core.PersistManager;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Lists sent replies through a loader and reloads it whenever a "com.solmetia.SENT_NEW_SMS"
 * broadcast arrives while the screen exists.
 */
public class NewHistoryActivity extends BaseAdActivity implements LoaderManager.LoaderCallbacks<Cursor> {




	 private HistoryCursorAdapter mAdapter;
	    private PersistManager pm;
	    
	    private IntentFilter filter;
	    private HistoryReceiver receiver ;

	    /**
	     * The filter and receiver are built in the constructor so the same receiver instance is
	     * registered in onCreate and unregistered in onDestroy.
	     */
	    public NewHistoryActivity()
	    {
	    	filter = new IntentFilter("com.solmetia.SENT_NEW_SMS");
	    	receiver = new HistoryReceiver();
	    }
	    
	    
	    
	    private final String TAG = NewHistoryActivity.class.getSimpleName();
	    /**
	     * The helper is created once on first call and reused afterwards. If construction throws,
	     * the method returns null.
	     */
	    private PersistManager getHelper() {
	        try {
	            if (pm == null) {
	                pm = new PersistManager(this);
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return pm;
	    }

	    public final class HistoryCursorAdapter extends CursorAdapter {
	        private Context mContext;

	        public HistoryCursorAdapter(Context context, Cursor c, int flags) {
	            super(context, c, flags);
	            mContext = context;
	        }

	        public HistoryCursorAdapter(Context context, Cursor c, boolean autoRequery) {
	            super(context, c, autoRequery);
	            mContext = context;
	        }

	        @Override
	        public View newView(Context context, Cursor cursor, ViewGroup parent) {
	        	View view = null;
	        	try {
					// The row is inflated against the parent for layout parameters but not
					// attached, because the ListView attaches it itself.
					view = LayoutInflater.from(mContext).inflate(R.layout.row, parent, false);
	            ViewHolder viewHolder = new ViewHolder();
	            viewHolder.user = (TextView) view.findViewById(R.id.textUser);
	            viewHolder.createdAt = (TextView) view.findViewById(R.id.textCreatedAt);
	            viewHolder.text = (TextView) view.findViewById(R.id.textText);
	            // The holder is stored in the tag so bindView, which runs for every recycled row,
	            // avoids repeating the findViewById lookups.
	            view.setTag(viewHolder);
				} catch (Exception e) {
					e.printStackTrace();
				}
	            return view;
	        }

	        @Override
	        public void bindView(View view, Context context, Cursor cursor) {

				try {
					ViewHolder viewHolder = (ViewHolder) view.getTag();

	            // User name
	            String name = cursor.getString(cursor.getColumnIndex("name"));
	            String number = cursor.getString(cursor.getColumnIndex("number"));
	            // A missing or empty name, or the literal text "null", counts as no name, so only
	            // the number is shown.
	            if(name != null && !"".equals(name) && !"null".equals(name))
	            {
	            	viewHolder.user.setText(name+"\n"+number);
	            }
	            else
	            {
	            	viewHolder.user.setText(number);
	            }
	            

	            // Created at
	            long timestamp = cursor.getLong(cursor.getColumnIndex("time"));
	            // The pattern gives a two-digit month, day and year, then a 12-hour time with an
	            // AM/PM marker, in the device's default locale and time zone.
	            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy - hh:mm a");
	      	   String relTime = df.format(new Date(timestamp));
	            viewHolder.createdAt.setText(relTime);

	            // Text
	            viewHolder.text.setText(cursor.getString(cursor.getColumnIndex("smstext")));
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }

	        public class ViewHolder {
	            TextView user;
	            TextView createdAt;
	            TextView text;
	        }
	    }

	    @Override
	    protected void onDestroy() {
	      try
	      {
	    	  // The helper is nulled after closing so a later getHelper call would open a new one
	    	  // instead of returning the closed instance.
	    	  if (pm != null) {
		            pm.closeDB();
		            pm = null;
		        }
		        super.onDestroy();
		        unregisterReceiver(receiver);
		    		      
	      }catch (Exception e ) {
	    	e.printStackTrace();
		}
	    	
	    	
	    }

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	       
	    
	    	try
	    	{
	    		 super.onCreate(savedInstanceState);
	 	        setContentView(R.layout.history);
	 	       getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	 		  setTitle("History");
	 	        
	 	        // The adapter starts with no cursor and shows an empty list until the loader
	 	        // delivers its first result.
	 	        mAdapter = new NewHistoryActivity.HistoryCursorAdapter(this, null, true);
	 	        ListView listView = (ListView) findViewById(R.id.listHistory);
	 	        listView.setAdapter(mAdapter);
	 	       // Loader id 0 must match the getLoader(0) lookup in HistoryReceiver.
	 	       // A loader kept over a rotation still holds the old screen's closed helper.
	 	       ((HistoryCursorLoader) getSupportLoaderManager().initLoader(0, null, this)).mHelper = getHelper();
	 	      registerReceiver(receiver, filter);

	    	}catch (Exception e ) {
		    	e.printStackTrace();
			}
	       
	       
	    }

	    @Override
	    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	        // The loader is created with the activity's shared helper, so it queries through the
	        // same database handle the activity closes in onDestroy.
	        return new NewHistoryActivity.HistoryCursorLoader(this, getHelper());
	    }

	    @Override
	    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
	        // The loader's fresh cursor replaces the adapter's current one, which redraws the
	        // list.
	        mAdapter.swapCursor(data);
	    }

	    @Override
	    public void onLoaderReset(Loader<Cursor> loader) {
	        // The adapter drops its cursor when the loader is reset, so it no longer reads data
	        // the loader is releasing.
	        mAdapter.swapCursor(null);
	    }

	    public static final class HistoryCursorLoader extends SimpleCursorLoader {
	        private PersistManager mHelper;

	        public HistoryCursorLoader(Context context, PersistManager helper) {
	            super(context);
	            mHelper = helper;
	        }

	        @Override
	        public Cursor loadInBackground() {
	            Cursor cursor = null;
				try {
					// If the query throws, the cursor stays null and the adapter shows an empty
					// list.
					cursor = mHelper.getSentSMSes();
				} catch (SQLException e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
	            if (cursor != null) {
	                // Calling getCount forces the query to run here on the background thread, so
	                // the list does not trigger it on the main thread.
	                cursor.getCount();
	            }
	            return cursor;
	        }
	    }
	    
	    class HistoryReceiver extends BroadcastReceiver {

			@Override
			public void onReceive(Context context, Intent intent) {
				try
				{
					
					if ("y".equalsIgnoreCase(getResources().getString(R.string.printlogs)))
					 Log.d(TAG, "###onReceived HistoryReceiver");
					// The loader is reloaded only while it is started, which is between the
					// activity's onStart and onStop. A broadcast received while stopped causes no
					// reload.
					Loader<Cursor> loader = getSupportLoaderManager().getLoader(0);
					if(loader != null && loader.isStarted())
						loader.forceLoad();
					if ("y".equalsIgnoreCase(getResources().getString(R.string.printlogs)))
						Log.d(TAG, "onReceived");
					
				}
				catch (Exception e) {
					e.printStackTrace();
				}				
			}

		}
	    
	    
	  

}
