package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener (no ad network here): both callbacks do nothing unless
 * overridden.
 */
public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
