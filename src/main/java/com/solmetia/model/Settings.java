/*
 * Holds the settings kept for one database row: an SMS text, a duration split into hours and
 * minutes, an event start time, an event-on flag, the row id and a reply-to-contacts flag. Each
 * field has a plain getter and setter with no checks, and toString joins them into one text line
 * for reading.
 */
package com.solmetia.model;

public class Settings {

	private final String TAG = getClass().getSimpleName();
	
	private String smstext = "";

	// time duration in hours
	private int hrdur = 0;
	// time duration in minute
	private int mindur = 0;

	/**
	 * Starts at -1 rather than 0, and the setter accepts any long.
	 */
	private long eventStartTime = -1;

	/**
	 * An int flag rather than a boolean, so callers compare numbers; it starts at 0.
	 */
	private int isEventOn = 0;

	// _id field in database to save and retrieve Settings for DB
	private int id = -1;
	
	/**
	 * Starts at 1, unlike isEventOn, which starts at 0.
	 */
	private int replyToContacts = 1;

	public String getSmstext() {
		return smstext;
	}

	public void setSmstext(String smstext) {
		this.smstext = smstext;
	}

	public int getHrdur() {
		return hrdur;
	}

	public void setHrdur(int hrdur) {
		this.hrdur = hrdur;
	}

	public int getMindur() {
		return mindur;
	}

	public void setMindur(int mindur) {
		this.mindur = mindur;
	}

	public long getEventStartTime() {
		return eventStartTime;
	}

	public void setEventStartTime(long eventStartTime) {
		this.eventStartTime = eventStartTime;
	}

	public int getIsEventOn() {
		return isEventOn;
	}

	public void setIsEventOn(int isEventOn) {
		this.isEventOn = isEventOn;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public int getReplyToContacts() {
		return replyToContacts;
	}

	public void setReplyToContacts(int replyToContacts) {
		this.replyToContacts = replyToContacts;
	}

	/**
	 * Prints every field except TAG, and puts the start time and the reply flag on a second line.
	 */
	public String toString() {
		return "ID:" + id + "   EVENTON: " + isEventOn + "   DURHR:  " + hrdur
				+ "   DURMIN: " + mindur + "     SMSTEXT: " + smstext
				+ "\n    EVENTSTARTTIME: " + eventStartTime + "    Reply contacts: " + replyToContacts;

	}

}
