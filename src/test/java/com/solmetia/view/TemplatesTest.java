/*
 * Checks the template screen from both sides. The main screen starts it for a result and receives
 * the picked text. The add, edit and delete dialogs change the open list and also what a newly
 * opened screen reads back, which shows the change was stored. After dialog buttons and menu
 * choices are clicked, the main looper is idled so posted work finishes before the list is read.
 */
package com.solmetia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solmetia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {

	private static List<String> shown(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Adapter items are the template strings themselves.
			texts.add((String) list.getAdapter().getItem(i));
		}
		return texts;
	}

	private static TemplatesActivity openTemplates() {
		return Robolectric.buildActivity(TemplatesActivity.class).setup().get();
	}

	private static void save(AlertDialog dialog, String text) {
		((EditText) dialog.findViewById(R.id.smsinput)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void pickedTemplateFillsTheSmsText() {
		MissedCallAutoResponderActivity main = Robolectric
				.buildActivity(MissedCallAutoResponderActivity.class).setup().get();
		main.findViewById(R.id.pickbtn).performClick();
		// The same request intent starts the templates screen and is matched when the result is
		// handed back.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(TemplatesActivity.class.getName(), request.getComponent().getClassName());

		TemplatesActivity templates = Robolectric.buildActivity(TemplatesActivity.class, request)
				.setup().get();
		ListView list = templates.findViewById(R.id.list);
		List<String> seeded = new ArrayList<String>(Arrays.asList(
				RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.templates)));
		// A screen with no added templates shows the templates array with its last entry first.
		Collections.reverse(seeded);
		assertEquals(seeded, shown(list));
		shadowOf(list).performItemClick(1);
		assertTrue(templates.isFinishing());
		// Robolectric does not pass results between activities, so the templates screen's result
		// code and intent are handed to the main screen by hand.
		shadowOf(main).receiveResult(request, shadowOf(templates).getResultCode(),
				shadowOf(templates).getResultIntent());
		assertEquals(seeded.get(1), ((EditText) main.findViewById(R.id.smset)).getText().toString());
	}

	@Test
	public void addStoresANewTemplateOnTopAndRefusesAnEmptyOne() {
		TemplatesActivity activity = openTemplates();
		ListView list = activity.findViewById(R.id.list);
		int count = list.getAdapter().getCount();
		activity.findViewById(R.id.addbtn).performClick();
		ShadowLooper.idleMainLooper();
		// Whitespace-only text is refused with a toast and adds nothing.
		save((AlertDialog) ShadowDialog.getLatestDialog(), "   ");
		assertEquals("Please enter a valid message", ShadowToast.getTextOfLatestToast());
		assertEquals(count, list.getAdapter().getCount());

		activity.findViewById(R.id.addbtn).performClick();
		ShadowLooper.idleMainLooper();
		save((AlertDialog) ShadowDialog.getLatestDialog(), "Call you soon");
		assertEquals(count + 1, list.getAdapter().getCount());
		// A new template goes to the top, and a freshly opened screen shows it, so it was stored.
		assertEquals("Call you soon", shown(openTemplates().<ListView>findViewById(R.id.list)).get(0));
	}

	private static void longPressThenChoose(ListView list, int position, int option) {
		// The long press is simulated on the child view at that position, and the context menu
		// appears as a dialog whose list offers Edit, then Delete.
		assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
		ShadowLooper.idleMainLooper();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(Arrays.asList("Edit", "Delete"), Arrays.asList(
				menu.getAdapter().getItem(0).toString(), menu.getAdapter().getItem(1).toString()));
		shadowOf(menu).performItemClick(option);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void longPressEditsInPlaceOrDeletesOnlyThatTemplate() {
		TemplatesActivity activity = openTemplates();
		ListView list = activity.findViewById(R.id.list);
		List<String> expected = shown(list);
		longPressThenChoose(list, 1, 0);
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(expected.get(1), ((EditText) edit.findViewById(R.id.smsinput)).getText().toString());
		// The edit dialog opens holding the template's text, with the tvid view hidden.
		assertEquals(View.GONE, edit.findViewById(R.id.tvid).getVisibility());
		save(edit, "Edited text");
		// The edit keeps the template at its place in the list.
		expected.set(1, "Edited text");
		assertEquals(expected, shown(openTemplates().<ListView>findViewById(R.id.list)));

		longPressThenChoose(list, 0, 1);
		// Deleting the first template removes only that one, both from the open list and from the
		// stored templates.
		expected.remove(0);
		assertEquals(expected, shown(list));
		assertEquals(expected, shown(openTemplates().<ListView>findViewById(R.id.list)));
	}
}
