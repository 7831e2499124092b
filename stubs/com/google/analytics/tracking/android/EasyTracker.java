package com.google.analytics.tracking.android;

import android.app.Activity;

/**
 * Stand-in for EasyTracker of Google Analytics for Android v2, which no registry serves. An
 * analytics service is not rebuilt: nothing is sent anywhere, and the one Tracker keeps what the
 * app sends so that it can be read back.
 */
public final class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();
	private static final Tracker TRACKER = new Tracker();

	private EasyTracker() {}

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public static Tracker getTracker() {
		return TRACKER;
	}

	public void activityStart(Activity activity) {}

	public void activityStop(Activity activity) {}
}
