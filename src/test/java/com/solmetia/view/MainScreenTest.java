package com.solmetia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.solmetia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void launcherOpensWithItsInputs() {
		MissedCallAutoResponderActivity activity = Robolectric
				.buildActivity(MissedCallAutoResponderActivity.class).setup().get();
		assertEquals(0, ((Spinner) activity.findViewById(R.id.hrpick)).getSelectedItem());
		assertEquals(30, ((Spinner) activity.findViewById(R.id.minpick)).getSelectedItem());
		assertTrue(((CheckBox) activity.findViewById(R.id.contactchkbtn)).isChecked());
		ToggleButton start = activity.findViewById(R.id.startbtn);
		assertEquals("Start", start.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.smset).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.errortv).getVisibility());
		assertTrue(activity.getSupportActionBar().isShowing());
	}
}
