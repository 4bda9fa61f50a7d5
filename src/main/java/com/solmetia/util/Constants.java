/*
 * Holds one shared string key, named for the last call time.
 */
package com.solmetia.util;

public interface Constants {

	public static final String LASTCALL_TIME = "lastcalltime";
}
