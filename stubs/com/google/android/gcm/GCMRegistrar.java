package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for the registrar of Google's GCM client library, which no registry serves. Google's
 * push service can't be had here, so register issues a registration id itself and delivers it to
 * the app's receiver as a REGISTRATION broadcast, as the push service would.
 */
public final class GCMRegistrar {
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	private GCMRegistrar() {}

	public static void register(Context context, String senderId) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra("registration_id", senderId + ":" + UUID.randomUUID());
		context.sendBroadcast(intent);
	}
}
