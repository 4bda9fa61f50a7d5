/*
 * Manages saved reply templates. It lists them newest first and returns a tapped template to the
 * caller as the "smstext" result. A long press offers editing and deleting, and
 * AddNewTemplateDialogFragment adds new ones. Templates arrive from PersistManager as a
 * key-to-text map, and initMaps rebuilds the displayed list arr and the position-to-key map
 * mapping together, so position i always pairs arr.get(i) with its database key. Each change is
 * written to the database first, then initMaps reloads both structures from storage.
 */
package com.solmetia.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solmetia.R;
import com.solmetia.core.PersistManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class TemplatesActivity extends BaseAdActivity implements View.OnClickListener,
		AddNewTemplateDialogFragment.AddTemplateActionListner
{
	private HashMap<Integer, String> templates;
	/**
	 * This is the adapter's backing list. It is cleared and refilled in place so the adapter,
	 * which holds this same list, sees every rebuild.
	 */
	private ArrayList<String> arr = new ArrayList<String>();
	private PersistManager pm;
	private ArrayAdapter<String> adapter;
	private ListView lv;
	private Button addbtn;
	private final String TAG = getClass().getName();
	private String[] menuItems =
	{ "Edit", "Delete" };

	/**
	 * Maps a list position to the template's database key. Edits and deletes go by key, because
	 * positions shift after each rebuild.
	 */
	private HashMap<Integer, Integer> mapping = new HashMap<Integer, Integer>();
	/**
	 * Holds the position from the last context menu opened, read later by onContextItemSelected.
	 * The value -1 means no item has been long-pressed yet.
	 */
	private int longpressId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.templates);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle("Message Templates");
			lv = (ListView) findViewById(R.id.list);
			addbtn = (Button) findViewById(R.id.addbtn);
			addbtn.setOnClickListener(this);
			pm = new PersistManager(this);
			// initMaps runs before the adapter exists, so its notify step is skipped and the
			// adapter is then built over the already filled list.
			initMaps();

			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arr);
			lv.setAdapter(adapter);
			registerForContextMenu(lv);

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {

					try {
						// The tapped position indexes arr directly, because arr is the adapter's
						// data.
						String smstext = arr.get(pos);

						Intent resultIntent = new Intent();
						resultIntent.putExtra("smstext", smstext);
						setResult(Activity.RESULT_OK, resultIntent);

						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void initMaps() {
		try {
			if (mapping != null)
				mapping.clear();
			if (arr != null)
				arr.clear();
			if (templates != null)
				templates.clear();

			templates = (HashMap<Integer, String>) pm.getTemplates();
			Set<Integer> keyset = templates.keySet();
			// Keys are sorted ascending and the loop walks from the end. For keys {3, 7, 5} the
			// sorted list is [3, 5, 7], giving arr positions 0, 1, 2 with the texts of keys 7, 5,
			// 3 and mapping {0→7, 1→5, 2→3}.
			List<Integer> sortedKeyList = asSortedList(keyset);
			int i = 0;
			// newest templates (highest keys) first
			for (int j = sortedKeyList.size() - 1; j >= 0; j--)
			{
				int key = sortedKeyList.get(j);
				mapping.put(i, key);
				arr.add(i, templates.get(key));
				i++;
			}

			if (adapter != null)
				adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The collection is copied into a new list before sorting, so a map's key set is never
	 * modified.
	 */
	public static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> c) {
		List<T> list = new ArrayList<T>(c);
		Collections.sort(list);
		return list;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		try {
			if (v.getId() == R.id.list)
			{
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// The position is saved here because the selection callback reads longpressId, not
				// its own menu info.
				longpressId = info.position;

				if ("y".equalsIgnoreCase(getResources().getString(R.string.printlogs)))
					Log.i(TAG, "#### Seleted list item:" + arr.get(info.position));
				menu.setHeaderTitle("Choose");
				for (int i = 0; i < menuItems.length; i++)
				{
					// Each item id equals its index in menuItems, which the switch below relies
					// on: 0 is edit and 1 is delete.
					menu.add(Menu.NONE, i, i, menuItems[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int menuItemIndex = item.getItemId();
			if ("y".equalsIgnoreCase(getResources().getString(R.string.printlogs)))
				Log.i(TAG, "#### Seleted option:" + menuItems[menuItemIndex]);

			switch (menuItemIndex) 
			{

			case 0:
				if (longpressId != -1)
				{

					final String text = arr.get(longpressId);
					LayoutInflater li = (LayoutInflater) getApplicationContext()
							.getSystemService(LAYOUT_INFLATER_SERVICE);
					// The add-template layout is reused for editing. Its tvid view is hidden after
					// the dialog is shown.
					View layout = li.inflate(R.layout.adddialog, null);
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					final AlertDialog alertDialog = builder.create();
					alertDialog.setView(layout, 0, 0, 0, 0);
					alertDialog.setTitle("Edit Template");
					alertDialog.setCancelable(true);

					alertDialog.setButton("Save", new DialogInterface.OnClickListener()
					{

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							try {
								// The input is looked up at click time from the shown dialog, so
								// it returns the edited text rather than the text it was filled
								// with.
								EditText input1 = (EditText) alertDialog.findViewById(R.id.smsinput);
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(input1.getWindowToken(), 0);

								String sms = input1.getText().toString().trim();
								if ("y".equalsIgnoreCase(getResources().getString(R.string.printlogs)))
									Log.i(TAG, "#### entered SMS text:" + sms);
								// update this template in db
								pm.updateTemplate(mapping.get(longpressId), sms);

								// The list is rebuilt from the database so the edited text and the
								// position map stay in step.
								initMaps();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

					alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener()
					{

						public void onClick(DialogInterface dialog, int whichButton) {
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							EditText input1 = (EditText) alertDialog.findViewById(R.id.smsinput);
							imm.hideSoftInputFromWindow(input1.getWindowToken(), 0);

						}
					});

					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					lp.copyFrom(alertDialog.getWindow().getAttributes());
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

					alertDialog.show();
					// The full-width attributes are applied after show(), because showing the
					// dialog sets up its window and would otherwise override them.
					alertDialog.getWindow().setAttributes(lp);

					// The dialog's views can only be found after show(), because an AlertDialog
					// installs its content view when first shown.
					TextView tv = (TextView) alertDialog.findViewById(R.id.tvid);
					tv.setVisibility(View.GONE);
					EditText input1 = (EditText) alertDialog.findViewById(R.id.smsinput);
					input1.setText(text);
				}
				break;
			case 1:
				if (longpressId != -1)
				{
					// The template is deleted by its key from mapping, not by position, and then
					// both lists are rebuilt so the remaining positions are renumbered.
					pm.deleteTemplate(mapping.get(longpressId));
					initMaps();
				}

				break;

			default:
				break;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns true for every item, so the menu event is consumed even when nothing matched.
		return true;
	}



	@Override
	public void onClick(View v) {
		try {

			if (v.getId() == R.id.addbtn)
			{
				FragmentManager fm = getSupportFragmentManager();
				AddNewTemplateDialogFragment dialog = new AddNewTemplateDialogFragment();
				// The dialog reports a new template back through onNewTamplateAdded.
				dialog.show(fm, "addnewdialog");
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	  @Override
      protected void onDestroy() {
          // The superclass teardown runs first, and any failure while closing the database is only
          // printed.
          super.onDestroy();
          try
          {
              if (pm != null) 
            	  pm.closeDB();
          }catch (Exception e)
          {
              e.printStackTrace();
          }
      }
	  
	  

		@Override
		public void onNewTamplateAdded(String templateMessage)
		{
			try
			{
				// The new text travels in the bundle under "msg" with what = 1, the only code
				// handler acts on.
				final Message msg = new Message();
				msg.what = 1;
				Bundle b = new Bundle();
				b.putString("msg", templateMessage);
				msg.setData(b);
				handler.sendMessage(msg);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * The handler is created during construction on the main thread, so it binds to that
		 * thread's looper and runs its database insert and list rebuild there.
		 */
		Handler handler = new Handler()
	      {
	          @Override
	          public void handleMessage(Message msg)
	          {
	              try
	              {
	                  if (msg.what == 1)
	                  {
	                 	 String sms = msg.getData().getString("msg");
	                 	 // A message without text is skipped, so no empty row is inserted.
	                 	 if(sms != null)
	                 	 {
	                 		 pm.insertTemplate(sms);
	                     	 initMaps();
	                 	 }                	
	                  }
	                  
	              }
	              catch(Exception e)
	              {
	            	  e.printStackTrace();
	              }
	          }
	      };

}
