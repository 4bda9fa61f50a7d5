/*
 * Resolves the launcher activity through the package manager instead of naming it, builds it with
 * Robolectric, and walks the window's view tree depth first, printing each visible text view and
 * spinner with its resource entry name. Each level of the tree adds two spaces of indent. If the
 * latest alert dialog is still showing, its tree is printed after the activity's.
 */
package com.solmetia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would: the activity of the manifest's MAIN/LAUNCHER filter, opened
 * under Robolectric, then prints what its screen shows. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0).get(0);
		Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// setup runs create, start and resume and makes the activity visible, so the printed tree
		// is the one a user sees after launch.
		Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
		System.out.println("== " + activity.getTitle() + " (" + type.getName() + ")");
		print(activity.getWindow().getDecorView(), "");
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView(), "");
		}
	}

	private static void print(View view, String indent) {
		// An invisible or gone view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = view.getClass().getSimpleName();
		// Ids of zero or less, View.NO_ID included, print no name.
		String id = view.getId() > 0 && view.getResources() != null ? idName(view) : "";
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// An empty text falls back to the hint, and a missing hint prints as empty quotes.
			CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
			System.out.println(indent + name + id + ": \"" + (text == null ? "" : text) + "\""
					+ (view.isEnabled() ? "" : " (disabled)"));
		} else if (view instanceof android.widget.Spinner) {
			System.out.println(indent + name + id + ": " + ((android.widget.Spinner) view).getSelectedItem());
		}
		// A spinner is printed by its selected item alone, so its child views are not walked.
		if (view instanceof ViewGroup && !(view instanceof android.widget.Spinner)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}

	private static String idName(View view) {
		try {
			// An id with no resource entry, such as a generated one, makes the lookup throw, and
			// then no name is printed.
			return " #" + view.getResources().getResourceEntryName(view.getId());
		} catch (Exception e) {
			return "";
		}
	}
}
