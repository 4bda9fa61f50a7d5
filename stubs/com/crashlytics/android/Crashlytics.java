package com.crashlytics.android;

import android.content.Context;

/**
 * Stand-in for the Crashlytics crash-report service, which no registry here serves: start does
 * nothing, and no report leaves the device.
 */
public class Crashlytics {

	public static void start(Context context) {
	}
}
