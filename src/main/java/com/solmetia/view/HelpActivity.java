/*
 * Shows the static help layout under a Help title, with the action bar's up button enabled; setup
 * errors are only printed.
 */
package com.solmetia.view;

import android.os.Bundle;

import com.solmetia.R;

public class HelpActivity extends BaseAdActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.help);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle("Help");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
