/*
 * Push broadcast receiver that points GCM at this app's intent service.
 */
package com.zallavio.nailthatquestion.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        // Must match GCMIntentService's package and class name exactly.
        return "com.zallavio.nailthatquestion.gcm.GCMIntentService";
    }
}
