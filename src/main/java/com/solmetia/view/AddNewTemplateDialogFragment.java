/*
 * Shows a dialog for entering a new message template. Save trims the typed text; if it is empty,
 * Save shows an error. Otherwise it closes the dialog, hides the keyboard and hands the text to
 * the hosting activity, which must implement AddTemplateActionListner. Cancel only closes the
 * dialog, and if building the dialog fails, onCreateDialog returns null.
 */
package com.solmetia.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solmetia.R;

public class AddNewTemplateDialogFragment extends DialogFragment {

	/**
	 * The host activity must implement this, because Save casts getActivity() to it; otherwise the
	 * cast throws, the catch prints the error and the text is not delivered.
	 */
	public interface AddTemplateActionListner {
		public void onNewTamplateAdded(String smsText);
	}

	protected static final String TAG = AddNewTemplateDialogFragment.class
			.getSimpleName();

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog dialog = null;
		try {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = getActivity().getLayoutInflater();
			// The parent is null because the AlertDialog supplies its own container through
			// setView.
			View v = inflater.inflate(R.layout.adddialog, null);
			builder.setView(v)
					.setPositiveButton("Save",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									try {
										TextView errorTv = (TextView) getDialog()
												.findViewById(R.id.errortv);
										// Clears any error left from an earlier attempt before the
										// new text is checked.
										errorTv.setVisibility(View.GONE);
										EditText input = (EditText) getDialog()
												.findViewById(R.id.smsinput);
										String sms = input.getText().toString()
												.trim();
										// After trim, input made only of spaces has length 0 and
										// takes the error path.
										if (sms == null || sms.length() == 0) {
											Toast.makeText(
													getActivity(),
													"Please enter a valid message",
													Toast.LENGTH_LONG).show();
											errorTv.setVisibility(View.VISIBLE);
											errorTv.setText("Please enter a valid message");
										} else {
											getDialog().cancel();
											InputMethodManager imm = (InputMethodManager) getActivity()
													.getSystemService(
															Context.INPUT_METHOD_SERVICE);
											// Uses the input field's window token to dismiss the
											// soft keyboard that editing opened.
											imm.hideSoftInputFromWindow(
													input.getWindowToken(), 0);
											// The entered text is logged only when the printlogs
											// string resource equals "y", ignoring case.
											if ("y".equalsIgnoreCase(getResources()
													.getString(
															R.string.printlogs)))
												Log.i(TAG,
														"#### entered SMS text:"
																+ sms);

											AddTemplateActionListner listner = (AddTemplateActionListner) getActivity();
											listner.onNewTamplateAdded(sms);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									getDialog().cancel();
								}
							});
			dialog = builder.create();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when any step above threw, since the catch only prints.
		return dialog;
	}
}
