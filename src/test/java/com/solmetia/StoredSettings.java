/*
 * Each call opens its own PersistManager on the Robolectric application and closes its database
 * before returning, so no helper leaves a database open for the open-database counts that
 * AutoReplyTest compares.
 */
package com.solmetia;

import com.solmetia.core.PersistManager;
import com.solmetia.model.Settings;

import org.robolectric.RuntimeEnvironment;

/** The one settings row, read and written through the app's PersistManager. */
public final class StoredSettings {

	public static Settings read() throws Exception {
		PersistManager pm = new PersistManager(RuntimeEnvironment.getApplication());
		Settings settings = pm.getSettings();
		pm.closeDB();
		return settings;
	}

	/** Inserts a row not stored yet, else updates it. */
	public static Settings save(Settings settings) throws Exception {
		PersistManager pm = new PersistManager(RuntimeEnvironment.getApplication());
		if (settings.getId() == -1) {
			pm.insertSettings(settings);
		} else {
			pm.updateSettings(settings);
		}
		pm.closeDB();
		return settings;
	}

	/**
	 * Sets every event field from the arguments so that a test states the whole event in one call.
	 * The returned object can be changed and passed to save again.
	 */
	public static Settings event(String text, int on, long start, int hr, int min, int contactsOnly)
			throws Exception {
		Settings settings = new Settings();
		settings.setSmstext(text);
		settings.setIsEventOn(on);
		settings.setEventStartTime(start);
		settings.setHrdur(hr);
		settings.setMindur(min);
		settings.setReplyToContacts(contactsOnly);
		return save(settings);
	}
}
