/*
 * Receives push messages and registration events. The registration id is saved to or removed from
 * the current installation. In onMessage the msg_type extra chooses a branch: OFFERWALL credits
 * coins and notifies, OFFERWALL_REVOKE deducts coins silently, and any other type shows a
 * notification built from the JSON title and message. Notification sound follows the game-sounds
 * setting.
 */
package com.zallavio.nailthatquestion.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.zallavio.nailthatquestion.R;
import com.zallavio.nailthatquestion.activities.SplashActivity;
import com.zallavio.nailthatquestion.application.NailThatQuestion;
import com.zallavio.qiiwidb.ZallavioInstallation;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Sender id handed to the base class at construction.
	 */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public GCMIntentService() {
    	super(SENDER_ID);
    }
	
	@Override
    protected void onRegistered(Context context, String regId) {
		// With no current installation, the id is not stored anywhere.
		if (ZallavioInstallation.getCurrentInstallation() != null) {
			ZallavioInstallation.getCurrentInstallation().saveGCMId(regId);
		}
    }
	
	@Override
    protected void onUnregistered(Context context, String regId) {
		if (ZallavioInstallation.getCurrentInstallation() != null) {
			ZallavioInstallation.getCurrentInstallation().removeGCMId(regId);
		}
    }
    
    @Override
    protected void onMessage(Context context, Intent intent) {
    	String title = "";
    	String message = "";
    	JSONObject jsonMessage;
    	
    	try {
	    	/* get app instance */
	    	NailThatQuestion wordsInAPic = (NailThatQuestion) getApplicationContext();
	    	
	    	Bundle bundle = intent.getExtras();
	    	// A missing msg_type is null and falls through to the general branch.
	    	String msgType = bundle.getString("msg_type");
	    	
	    	/* if message type is offerwall */
	    	if ("OFFERWALL".equals(msgType)) {
	    		/* get json message */
	    		message = bundle.getString("message");
	    		// The message extra holds a JSON string; a parse failure jumps to the catch-all,
	    		// dropping the message.
	    		jsonMessage = new JSONObject(message);
	    		
	    		/* get number of coins earned */
	    		int coins = jsonMessage.optInt("coins", 0);
	    				
	    		/* save in user coins */
	    		wordsInAPic.increaseCoins(coins);
	    		
	    		/* show notification message */
	    		title = getResources().getString(R.string.app_name);
	    		// Formats the credited coin count into the localized text.
	    		message = String.format(getResources().getString(R.string.OFFERWALL_COINS_RECEIVED), coins);
	    		
	    		/* create notification */
	    		createNotification(title, message, !wordsInAPic.getGameSounds(this));
	    	/* if offerwall revoke */
	    	} else if ("OFFERWALL_REVOKE".equals(msgType)) {
	    		/* get json message */
	    		message = bundle.getString("message");
	    		// The payload has the same shape as in OFFERWALL: a JSON object with a coins
	    		// field.
	    		jsonMessage = new JSONObject(message);
	    		
	    		/* get number of coins revoked */
	    		int coins = jsonMessage.optInt("coins", 0) * -1;
		    			
	    		/* save in user coins */
	    		wordsInAPic.increaseCoins(coins);
	    		
	    	/* default message type */
	    	} else {
	    		/* if message contains general message */
	        	if (bundle.containsKey("message")) {
	        		/* get json message */
	        		message = bundle.getString("message");
	        		jsonMessage = new JSONObject(message);
	        		
	        		/* get title and message */
	        		title = jsonMessage.getString("title");
	        		// getString throws if title or message is absent, so no notification is shown
	        		// then.
	        		message = jsonMessage.getString("message");
	        		
	        		/* create notification */
	        		createNotification(title, message, !wordsInAPic.getGameSounds(this));
	    		}
	    	}
    	} catch (Exception e) {}
    }
    
    /**
     * Registration errors are ignored.
     */
    @Override 
    protected void onError(Context context, String errorId) {
    	
    }
    
    /**
     * Create a notification to inform the user that server has sent a message.
     */
    private void createNotification(String title, String message, boolean quiet) { 
       	/* create intent to trigger when tapping the notification. */
    	Intent notificationIntent = new Intent(getApplicationContext(), SplashActivity.class);
               
        int icon = R.drawable.ic_launcher;
        CharSequence tickerText = message;
        long when = System.currentTimeMillis();
       
        Notification notification = new Notification(icon, tickerText, when);
        // Sound is added only when game sounds are on; lights always are, and the notification
        // clears itself when tapped.
        if (!quiet) {
        	notification.defaults |= Notification.DEFAULT_SOUND;
    	}
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        Context context = getApplicationContext();
        CharSequence contentTitle = title;
        CharSequence contentText = message;

        // Request code and flags are both 0, so every notification shares the same PendingIntent
        // to the splash screen.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        
        
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
        
        // A random id from 0 to 10000 keeps notifications from replacing each other unless two ids
        // happen to match.
        mNotificationManager.notify((int) Math.round(Math.random() * 10000), notification);
    }
}
