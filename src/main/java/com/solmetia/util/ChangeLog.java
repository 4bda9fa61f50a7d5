/*
 * Reads the stored and installed version names once, at construction, so firstRun keeps its answer
 * for the life of the object even after getLogDialog saves the new name.
 */
package com.solmetia.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.solmetia.R;

/**
 * Shows the change log once per app version: firstRun is true while the stored version differs
 * from the installed versionName, and the dialog stores the installed one.
 */
public class ChangeLog {

	private static final String VERSION_KEY = "changelog_version";

	private final Context context;
	private final String lastVersion, thisVersion;

	public ChangeLog(Context context) {
		this.context = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		lastVersion = prefs.getString(VERSION_KEY, "");
		String version = "";
		try {
			// If the package lookup fails, the installed name stays the empty string, and the
			// stack trace is printed instead of thrown.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		thisVersion = version;
	}

	public boolean firstRun() {
		return !lastVersion.equals(thisVersion);
	}

	public AlertDialog getLogDialog() {
		// The version is saved when the dialog is built, not when OK is tapped, so a dialog that
		// is built but never shown still marks the version as seen.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(VERSION_KEY, thisVersion).apply();
		return new AlertDialog.Builder(context)
				.setTitle(R.string.changelog_title)
				.setMessage(R.string.changelog_text)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
