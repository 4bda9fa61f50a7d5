/*
 * Wraps one SQLite database with three tables: a single settings row, reply text templates, and a
 * history of sent replies. The constructor opens a writable handle, which creates or upgrades the
 * schema through the inner helper. The query and update methods all use that handle until closeDB
 * is called, so callers create an instance for a task and close it when done. Apart from closeDB,
 * every public method prints and rethrows its failures, so callers decide how to recover.
 */
package com.solmetia.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solmetia.R;
import com.solmetia.model.Settings;

import java.util.HashMap;
import java.util.Map;

public class PersistManager {

	private static final String DATABASE_NAME = "missedcallresponder.db";
	/**
	 * Raising this value makes onUpgrade drop all three tables and rebuild them, which loses
	 * settings, templates and history.
	 */
	private static final int DATABASE_VERSION = 5;
	private static final String SETTINGS_TABLE_NAME = "settings";
	private static final String TEMPLATES_TABLE_NAME = "templates";
	private static final String HISTORY_TABLE_NAME = "history";
	private static final String TAG = "PersistsManager.java";
		
	private OpenHelper openHelper = null;
	private Context context = null;

	private SQLiteDatabase db=null;
	/**
	 * History column names are public so callers reading the cursor from getSentSMSes can look up
	 * columns by name.
	 */
	public static final String C_ID = "_id";
	public static final String C_NAME = "name";
	public static final String C_NUMBER = "number";
	public static final String C_TIME = "time";
	public static final String C_SMSTEXT = "smstext";

	
	/**
	 * getWritableDatabase creates the file and runs onCreate or onUpgrade on first open, so schema
	 * work happens here. On failure the error is logged when printlogs is on and then rethrown, so
	 * no instance is returned.
	 */
	public PersistManager(Context ctx) throws Exception {
		try{
			this.context = ctx;
			openHelper = new OpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
			db = openHelper.getWritableDatabase();	
		}catch(Exception e){
			if("y".equalsIgnoreCase(ctx.getResources().getString(R.string.printlogs)))Log.e(TAG, "Error in creating data base:"+e.getMessage());
			throw e;
		}
	}


	/**
	 * Closing the helper also closes the shared db handle, so every other method, and every cursor
	 * from getSentSMSes, must be used before this call.
	 */
	public void closeDB(){
		if("y".equalsIgnoreCase(context.getResources().getString(R.string.printlogs)))Log.i(TAG, "###Entering closeDB()");
		try{
			if(openHelper != null){
				openHelper.close();
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.e(TAG, "Error in closing data base:"+e.getMessage());
		}
		if("y".equalsIgnoreCase(context.getResources().getString(R.string.printlogs)))Log.i(TAG, "Exiting closeDB()");
	}

	/**
	 * Non-static inner class, so it reads the outer context for resources and templates.
	 */
	private class OpenHelper extends android.database.sqlite.SQLiteOpenHelper {
		public OpenHelper(Context context, String name,
				android.database.sqlite.SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			if("y".equalsIgnoreCase(context.getResources().getString(R.string.printlogs))){
				 Log.w(""+this, "Creating Database " + db.getPath());
				 Log.i(TAG, "Entering onCreate");
			}

			try
			{
				String strQuery = null;
				
				
				// A single INTEGER column declared as PRIMARY KEY becomes the SQLite rowid, so
				// inserts that leave ID out get the next rowid; the templates and history tables
				// work the same way.
				strQuery = "CREATE TABLE "+SETTINGS_TABLE_NAME+" ("
							+"ID                     INTEGER NOT NULL,"
							+"EVENTON                INTEGER DEFAULT 0,"
							+"EVENTSTARTTIME         INTEGER DEFAULT -1 ,"
							+"DURHR                  INTEGER DEFAULT 0,"
							+"DURMIN                 INTEGER DEFAULT 0,"		
							+"SMSTEXT                TEXT,"
							+"REPLYCONTACTS                INTEGER DEFAULT 1,"
							+"CONSTRAINT PK_settings PRIMARY KEY (ID)"
							+")";				
				db.execSQL(strQuery);
	
				strQuery= "CREATE TABLE "+TEMPLATES_TABLE_NAME+" ("
							+"ID                     INTEGER NOT NULL,"
							+"TEMPTEXT                TEXT,"
							+"CONSTRAINT PK_templates PRIMARY KEY (ID)"		
							+")";				
				db.execSQL(strQuery);
				
				strQuery= "CREATE TABLE "+HISTORY_TABLE_NAME+" ("
						+C_ID+"  INTEGER NOT NULL,"
						+C_NAME+"  TEXT,"
						+C_NUMBER+" TEXT,"
						+C_TIME+"  INTEGER,"
						+C_SMSTEXT+" TEXT,"
						+"CONSTRAINT PK_"+HISTORY_TABLE_NAME+" PRIMARY KEY ("+C_ID+")"		
						+")";				
				db.execSQL(strQuery);
				
								
				// Seeds the templates table with one row per bundled template string, passed as a
				// bound parameter.
				String[] TEMPLATES = context.getResources().getStringArray(R.array.templates);
				
				if(TEMPLATES!=null){
					for(int i=0;i<TEMPLATES.length;i++){
						db.execSQL("INSERT INTO "+TEMPLATES_TABLE_NAME+" (TEMPTEXT) VALUES (?)", new String[]{TEMPLATES[i]});
					}
				}
				
				db.setVersion(DATABASE_VERSION);
			 }
			 catch (Exception e ) {
				e.printStackTrace();
				if("y".equalsIgnoreCase(context.getResources().getString(R.string.printlogs)))Log.e( getClass().getName(), "Error in creating the tables for the DB. " + e.getMessage() );
			}	
		}

		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
	
			if("y".equalsIgnoreCase(context.getResources().getString(R.string.printlogs))){
				 Log.w(TAG, "Upgrading database " + db.getPath() + " from version " + db.getVersion() + " to " + DATABASE_VERSION + ", which will destroy all old data" );
				Log.i(TAG, "Entering onUpgrade");
				Log.w(TAG, "Upgrading database, this will drop tables and recreate." );
			}

			try {
				 // Any upgrade drops the three tables and calls onCreate, so the templates are
				 // seeded again and stored settings and history are lost.
				 db.execSQL("drop table if exists "+SETTINGS_TABLE_NAME);
				 db.execSQL("drop table if exists "+TEMPLATES_TABLE_NAME);
				 db.execSQL("drop table if exists "+HISTORY_TABLE_NAME);
		    			    	
				Log.d(TAG, "onUpdated");
		        onCreate(db);

			} catch (Exception e) {
				e.printStackTrace();
				if("y".equalsIgnoreCase(context.getResources().getString(R.string.printlogs)))Log.e( getClass().getName(), "Error in upgrading the DB. " + e.getMessage() );
			}
		}
	};


	public int insertSettings(Settings settings) throws Exception {
		
		try{
			ContentValues values = new ContentValues();
			
			values.put("EVENTON", settings.getIsEventOn());
			values.put("EVENTSTARTTIME", settings.getEventStartTime());
			values.put("DURHR", settings.getHrdur());
			values.put("DURMIN", settings.getMindur());
			values.put("SMSTEXT", settings.getSmstext());
			values.put("REPLYCONTACTS", settings.getReplyToContacts());
			
			// insert returns -1 on failure, and that value is then stored as the object's id and
			// returned.
			int id =(int)db.insert(SETTINGS_TABLE_NAME, null, values);
			settings.setId(id);
			
			return id;
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		} 
	}
	
	public int updateSettings(Settings settings) throws Exception {
		
		try{
			ContentValues values = new ContentValues();
			
			values.put("EVENTON", settings.getIsEventOn());
			values.put("EVENTSTARTTIME", settings.getEventStartTime());
			values.put("DURHR", settings.getHrdur());
			values.put("DURMIN", settings.getMindur());
			values.put("SMSTEXT", settings.getSmstext());
			values.put("REPLYCONTACTS", settings.getReplyToContacts());
						
			
			// Matches the row on the object's id and returns the number of rows changed, which is
			// 0 when no row has that id.
			return db.update(SETTINGS_TABLE_NAME, values, "ID=?", new String[]{""+settings.getId()});

		}catch(Exception e){
			e.printStackTrace();
			throw e;
		} 
	}
	
	public Settings getSettings() throws Exception {
		Settings settings = null;
	
		try{
	
			// Reads with no where clause and keeps only the first row, so a single settings row is
			// expected; the column order here fixes the indexes used below. Returns null when the
			// table is empty.
			Cursor cursor = db.query(SETTINGS_TABLE_NAME, new String[]{"ID","EVENTON","DURHR","DURMIN","SMSTEXT", "EVENTSTARTTIME","REPLYCONTACTS"}, null, null, null, null, null);

						
			if(cursor.moveToFirst()){
				settings = new Settings();
				settings.setId(cursor.getInt(0));
				settings.setIsEventOn(cursor.getInt(1));
				settings.setHrdur(cursor.getInt(2));
				settings.setMindur(cursor.getInt(3));
				settings.setSmstext(cursor.getString(4));
				settings.setEventStartTime(cursor.getLong(5));
				settings.setReplyToContacts(cursor.getInt(6));
			}
			/*Close cursor*/
			if (cursor!= null && !cursor.isClosed()){
				cursor.close();
			}
		
			return settings;
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		} 
	}

	public Map<Integer,String> getTemplates() throws Exception {
		HashMap<Integer,String> s = new HashMap<Integer,String>();
		try{
			// The rows are ordered by ID descending, but the HashMap does not keep that order, so
			// callers must sort the keys if order matters.
			Cursor cursor = db.query(TEMPLATES_TABLE_NAME, new String[]{"ID","TEMPTEXT"}, null, null, null, null, "ID DESC");

			if(cursor.moveToFirst()){
				do{
					int id = cursor.getInt(0);
					String template = cursor.getString(1);
					
					s.put(id,template);
				}while(cursor.moveToNext());
			}
			/* Close cursor */
			if (cursor!= null && !cursor.isClosed()){
				cursor.close();
			}
			return s;
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		} 
	}
	
	public int deleteTemplate(int templateId) throws Exception {
	
		try{
			if("y".equalsIgnoreCase(context.getResources().getString(R.string.printlogs)))Log.i(TAG, "#### Deleted Teomplate with id:"+templateId);
			// Returns the number of rows removed: 1 for an existing id and 0 otherwise.
			return db.delete(TEMPLATES_TABLE_NAME, "ID=?", new String[]{String.valueOf(templateId)});
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		} 
	}
	
	public int insertTemplate(String templateName) throws Exception {
	
		try{
			ContentValues values = new ContentValues();
			
			values.put("TEMPTEXT", templateName);
			
			
			int id =(int)db.insert(TEMPLATES_TABLE_NAME, null, values);
			if("y".equalsIgnoreCase(context.getResources().getString(R.string.printlogs)))Log.i(TAG, "#### Inserted Teomplate text:"+templateName+" with id:"+id);
			return id;
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		} 
	}

	public int updateTemplate(int tempid, String templateName) throws Exception {
		
		try{
			ContentValues values = new ContentValues();
			
			values.put("TEMPTEXT", templateName);
			
			
			// The value returned is the count of updated rows, not an id.
			int id =db.update(TEMPLATES_TABLE_NAME, values,"ID=?", new String[]{""+tempid});
			if("y".equalsIgnoreCase(context.getResources().getString(R.string.printlogs)))Log.i(TAG, "#### Inserted Teomplate text:"+templateName+" with id:"+tempid);
			return id;
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		} 
	}
	
	

	/**
	 * Appends one history row with the time in epoch milliseconds as passed in, and returns the
	 * new row id or -1.
	 */
	public int insertSentSMS(String personname, String number,
			String smstext, long time) throws Exception {
		try{
			ContentValues values = new ContentValues();
			values.put(C_NAME, personname);
			values.put(C_NUMBER, number);
			values.put(C_SMSTEXT, smstext);
			values.put(C_TIME, time);
			int id =( int ) db.insert(HISTORY_TABLE_NAME, null, values);
			if("y".equalsIgnoreCase(context.getResources().getString(R.string.printlogs)))Log.i(TAG, "#### Inserted SMS text:"+smstext+"    user:"+personname+" number:"+number+"   id:"+id);
			return id;
			
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		
	}
	public Cursor getSentSMSes() throws Exception {
		
		try{
			// Returns all history columns with the newest first; the caller owns the cursor and
			// must close it.
			return db.query(HISTORY_TABLE_NAME, null, null,
					null, null, null, C_TIME + " DESC");
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}		
	}
	
}
