/*
 * An Android Application subclass that acts as the app's single store of game state: nearly every
 * accessor opens the same SharedPreferences file and reads or writes one key. Most keys combine a
 * language code with a category, question or level id. Each category's question queue is a JSON
 * array whose first element is the current question; setQuestionIds appends to it, and nextLevel
 * or skipLevel drop the head. Coins live locally and are mirrored to the current ZallavioUser,
 * while syncZallavioDBUser reconciles the coins, the installation binding and the Facebook score
 * with the server. onCreate applies any saved language, creates the sound players and stamps the
 * install time before it initializes ZallavioDB.
 */
package com.zallavio.nailthatquestion.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.RelativeLayout;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.zallavio.nailthatquestion.R;
import com.zallavio.nailthatquestion.controls.AchievementCompleteControl;
import com.zallavio.nailthatquestion.dataaccess.AsyncTaskCompleteListener;
import com.zallavio.nailthatquestion.dataaccess.JsonDownloadTask;
import com.zallavio.qiiwidb.ZallavioDB;
import com.zallavio.qiiwidb.ZallavioInstallation;
import com.zallavio.qiiwidb.ZallavioUser;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application singleton that keeps all persisted game state in one SharedPreferences file. It also
 * owns the sound players and the chosen locale, syncs the user with Facebook and ZallavioDB, and
 * receives the ads settings download.
 */
public class NailThatQuestion extends Application implements AsyncTaskCompleteListener<String>{
	/**
	 * Every accessor opens this one file. Some pass 0 as the mode and others pass
	 * Context.MODE_PRIVATE; these are the same value, so all of them share the same data.
	 */
	private static final String PREFS_NAME = "WordsInAPicSettingsFile";
	/**
	 * Base URL for the server. onCreate passes it to ZallavioDB.initialize, and shouldShowSplash
	 * appends "ads/settings.php" to it for the ad settings download.
	 */
	public static String API_URL = "https://api.quizapp.example/";
	public static boolean AMAZON = false;
	
	/**
	 * Each player is created once in setupSounds. MediaPlayer.create returns null when a player
	 * cannot be built, which is why every play method checks for null first.
	 */
	private MediaPlayer mPlayerAchievementComplete;
	private MediaPlayer mPlayerComplete;
	private MediaPlayer mPlayerCorrect;
	private MediaPlayer mPlayerIncorrect;
	private MediaPlayer mPlayerFlip;
	private MediaPlayer mPlayerDrop;
	
	/**
	 * -1 means the ad settings have not been requested in this process yet. shouldShowSplash sets
	 * it to 6 when it starts the download, and onTaskComplete replaces it with the server's
	 * "interval" value if that arrives and parses.
	 */
	private long minuteInterval = -1;
	/**
	 * Stays 0 until onTaskComplete parses the settings response. After that it holds the server
	 * value, or 50 when the response has no such field.
	 */
	private int freeStoreVunglePercentage;
	
	/**
	 * Stays null until a stored language differs from the device language in onCreate, or until
	 * setLocale runs. While it is non-null, onConfigurationChanged reapplies it.
	 */
	private Locale locale = null;
	/**
	 * A system configuration change, such as a rotation, delivers the device locale in newConfig.
	 * Overwriting that locale with the chosen one and pushing it into the base resources keeps the
	 * app in the language the user picked.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        if (locale != null)
        {
            newConfig.locale = locale;
            Locale.setDefault(locale);
            getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
        }
    }
	
	@Override
	public void onCreate() {
		super.onCreate(); 
		
	    //Check if there's a changed locale in the preference file and use that if it's changed
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Configuration config = getBaseContext().getResources().getConfiguration();

        // An empty string means no language has been stored yet, and it sends control to the else
        // branch below.
        String lang = settings.getString("SELECTED_LANGUAGE", "");
        // This compares the stored code with the bare language of the current locale. For "en-rGB"
        // that comparison is always "en" against "en-rGB", so the GB locale is reapplied on every
        // start.
        if (!"".equals(lang) && !config.locale.getLanguage().equals(lang))
        {
        	// "en-rGB" is written in the resource-qualifier form and becomes language "en" with
        	// country "GB". Any other code is treated as a bare language, for example "sv" becomes
        	// new Locale("sv").
        	if(lang.equals("en-rGB"))
        		locale = new Locale("en", "GB");
        	else
        		locale = new Locale(lang);
            Locale.setDefault(locale);
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
        else
        {
        	// This branch runs when nothing is stored yet or when the stored language already
        	// matches the device. It records the LANGUAGE_CODE string of the resources now in use,
        	// so later starts find a stored value.
        	SharedPreferences.Editor editor = settings.edit();        
		    editor.putString("SELECTED_LANGUAGE", getBaseContext().getResources().getString(R.string.LANGUAGE_CODE));
			editor.commit();  
        }		
		
		setupSounds();
		
		// The install time is written only when the key is missing, which makes it the time of the
		// first launch. Later launches leave it unchanged.
		if(getInstallTime()==-1)
			setInstallTime();
		
		// ZallavioDB is set up only after the locale, the sounds and the install time are in
		// place.
		ZallavioDB.initialize(this, API_URL);
	}
	
	/**
	 * Only the mobile and wifi network types are checked, so any other kind of connection counts
	 * as no data. getNetworkInfo can return null when the device lacks that radio, which is why
	 * each result is checked for null.
	 */
	public boolean isDataAvailable()
	{
		ConnectivityManager conxMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);      
		NetworkInfo mobileNwInfo = conxMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNwInfo = conxMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		return (mobileNwInfo!= null && mobileNwInfo.isConnected()) || (wifiNwInfo!=null && wifiNwInfo.isConnected());
	}
	
	/**
	 * This removes only the cached JSON for that level. The max_level_ and last_sync_level_ values
	 * set by addDownloadedLevel stay as they are.
	 */
	public void removeDownloadedLevel(String language_code, int level)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();               
    	
    	editor.remove("downloaded_level_"+language_code+"_"+level);
    	
    	editor.commit();
	}
	
	/**
	 * This stores the level as a JSON string under downloaded_level_<lang>_<level>. The max and
	 * last-sync levels are raised only when this level is higher than the stored one. For example,
	 * with a stored max of 4, adding level 6 sets both values to 6, while adding level 3 changes
	 * neither.
	 */
	public void addDownloadedLevel(String language_code, int level, String word1, String word2, String word3, String copyright, Number unlockTime)
	{
		try { 
		    JSONObject levelJson = new JSONObject();
			levelJson.put("word1", word1);
			levelJson.put("word2", word2);
			levelJson.put("word3", word3);
			levelJson.put("copyright", copyright);
			levelJson.put("unlock_time",unlockTime);

	    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor = settings.edit();               
	    	
	    	editor.putString("downloaded_level_"+language_code+"_"+level, levelJson.toString());
	    	
	    	editor.commit();
	    	
	    	// getMaxLevel returns 0 when no value is stored, so for a fresh language any level
	    	// above 0 passes the comparison below.
	    	int currentMaxLevel = getMaxLevel(language_code);
	    	if(currentMaxLevel==-1 || currentMaxLevel<level){
		    	setMaxLevel(language_code,level);
		    	setLastSyncLevel(level,language_code);
	    	}
	    	
		}
		catch(JSONException e){
			
		}
	}
	
	public int getFreeStoreVunglePercentage(){
		return this.freeStoreVunglePercentage;
	}
	
	/**
	 * The key uses the LANGUAGE_CODE string of the resources now in use, not a parameter. A level
	 * that was never stored comes back as an empty JSONObject from the "{}" default, and null is
	 * returned only if the stored string does not parse.
	 */
	public JSONObject getDownloadedLevel(int level)
	{
		JSONObject object = null;
		try {
	    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    	String levelJsonString = settings.getString("downloaded_level_"+getResources().getString(R.string.LANGUAGE_CODE)+"_"+level, "{}");	
		    object = new JSONObject(levelJsonString);
		}
		catch (JSONException e)
		{
		}		
		return object;
	}
	
	/**
	 * The value is in seconds since the epoch, and -1 means it was never set. onCreate relies on
	 * -1 to decide when to write it.
	 */
	public long getInstallTime()
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		return settings.getLong("install_time", -1);
	}
	
	public void setInstallTime()
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();              
    	
    	// Date.getTime is in milliseconds, and dividing by 1000 stores whole seconds.
    	editor.putLong("install_time", new Date().getTime()/1000);
    	editor.commit();
	}
	
	public int getMaxLevel(String language_code)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	// Defaults to 0 when no level has been downloaded for that language.
    	return settings.getInt("max_level_"+language_code, 0);
	}
	
	public void setMaxLevel(String language_code, int maxLevel)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();               
    	
    	editor.putInt("max_level_"+language_code, maxLevel);
    	
    	editor.commit();
	}
	
	public int getLastSyncLevel(String language_code)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	return settings.getInt("last_sync_level_"+language_code, 0);
	}
	
	public void setLastSyncLevel(int level, String language_code)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();               
    	
    	editor.putInt("last_sync_level_"+language_code, level);
    	
    	editor.commit();
	}
	
	/**
	 * Stores an opaque string for each pair of language and question id. getLevelState returns
	 * null when nothing was saved for that pair.
	 */
	public void saveLevelState(String langCode, long questionId, String levelState)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();     
    	
    	editor.putString("level_state_"+langCode+"_"+questionId, levelState);
    	
    	editor.commit();
	}
	
	public String getLevelState(String langCode, long questionId){
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    	return settings.getString("level_state_"+langCode+"_"+questionId,null);
	}
	
	public void setLevelSync(int levelSync)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();               
    	
    	editor.putInt("level_sync_mode", levelSync);
    	
    	editor.commit();
	}
	
	public int getLevelSync()
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	return settings.getInt("level_sync_mode", 0);
	}
	
	/**
	 * The flag is kept per invited user id, so hasInvited answers for that one user only.
	 */
	public void setInvited(String userId)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();               
    	
    	editor.putBoolean("invited_"+userId, true);
    	
    	editor.commit();
    	
    	// Recording an invite also counts as a Facebook share, which checkAchievements uses
    	// for achievement 18.
    	setFacebookShared();
	}
	
	public boolean hasInvited(String userId)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        return settings.getBoolean("invited_"+userId, false);
	}
	
	/**
	 * This returns true only when more than 10 ids are queued for the category. A queue of exactly
	 * 10, a missing key or a stored value that does not parse all return false.
	 */
	public boolean hasQuestionIds(String languageCode, long categoryId)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(settings.contains("question_ids_"+languageCode+"_"+categoryId))
        {
        	String jsonQuestionIds = settings.getString("question_ids_"+languageCode+"_"+categoryId, null);
        	try{
	        	JSONArray questionIds = new JSONArray(jsonQuestionIds);
	        	if(questionIds.length()>10)
	        		return true;
        	} catch(Exception e)
        	{        		
        	}
        	
        }
        
        return false;
	}
	
	/**
	 * This returns the head of the category's queue, which is the current question. It returns -1
	 * when the key is missing, when the array is empty (get(0) throws and the exception is caught)
	 * or when the head is not a number.
	 */
	public long getQuestionId(String languageCode, long categoryId)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String jsonQuestionIds = settings.getString("question_ids_"+languageCode+"_"+categoryId, null);
        if(jsonQuestionIds!=null)
        {
        	try
        	{
        		JSONArray questionIds = new JSONArray(jsonQuestionIds);
        	
        		return Long.parseLong(questionIds.get(0).toString());
        	} catch(Exception e)
        	{
        		
        	}
        }
        
        return -1;
	}
	
	public void setLastSynced(String languageCode, long categoryId, long now)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();               
    	
        // The time is stored exactly as the caller passes it, and the unit is the caller's choice.
        // getLastSynced returns 0 when nothing was stored.
        editor.putLong("question_ids_synced_"+languageCode+"_"+categoryId, now);
    	
    	editor.commit();
	}
	
	public long getLastSynced(String languageCode, long categoryId)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
       return settings.getLong("question_ids_synced_"+languageCode+"_"+categoryId, 0);
	}
	
	/**
	 * New ids are appended after the existing queue and nothing already there is replaced.
	 * Duplicates are kept: an existing [4,7] plus a new [7,9] becomes [4,7,7,9]. If either array
	 * fails to parse, the incoming JSON string is stored unchanged and replaces the old queue.
	 */
	public void setQuestionIds(String languageCode, long categoryId, String questionIdsJson)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();               
    	
    	String jsonExisitingQuestionIds = settings.getString("question_ids_"+languageCode+"_"+categoryId, null);
    	
    	if(jsonExisitingQuestionIds!=null)
    	{
    		try{
        		JSONArray existingQuestionIds = new JSONArray(jsonExisitingQuestionIds);
        		JSONArray questionIdsToAdd = new JSONArray(questionIdsJson);
        		for(int i=0;i<questionIdsToAdd.length();i++)
        		{
        			existingQuestionIds.put(questionIdsToAdd.get(i));
        		}
        		questionIdsJson = existingQuestionIds.toString();
    		} catch(Exception e)
    		{
    		}
    	}
    	
        editor.putString("question_ids_"+languageCode+"_"+categoryId, questionIdsJson);
    	
    	editor.commit();
	}
	
	public boolean hasPurchasedCategory(String languageCode, long categoryId)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        // Purchases are kept per language, so buying a category in one language does not unlock it
        // in another.
        if(settings.getBoolean("purchased_category_"+languageCode+"_"+categoryId, false))
        	return true;
        
        return false;
	}
	
	public void setPurchasedCategory(String languageCode, long categoryId)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
    	SharedPreferences.Editor editor = settings.edit();               
    	
    	editor.putBoolean("purchased_category_"+languageCode+"_"+categoryId, true);
    	
    	editor.commit();
	}
	
	/**
	 * This counter is per language and category and is raised only by nextLevel. checkAchievements
	 * reads it for achievements 16 and 17.
	 */
	public int getSolvedQuestionCount(String languageCode, long categoryId)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt("solved_questions_"+languageCode+"_"+categoryId, 0);
	}
	
	/**
	 * A single counter across all languages. nextLevel raises it by one, and the Facebook score
	 * sync can also set it higher.
	 */
	public int getTotalSolvedQuestionCount()
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt("solved_questions", 0);
	}
	
	public void setTotalSolvedQuestionCount(int solvedQuestions)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();               
    	
    	editor.putInt("solved_questions", solvedQuestions);
    	
    	editor.commit();
	}
	
	/**
	 * The early bird flag is keyed by level alone, with no language in the key.
	 */
	public void setEarlyBirdPurchased(int level){
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
    	SharedPreferences.Editor editor = settings.edit();  
    	editor.putBoolean("early_bird_level_" + level, true);
    	editor.commit();
	}
	
	public boolean hasPurchasedEarlyBird(int level){
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        return settings.getBoolean("early_bird_level_"+level, false);
	}
	
	public void setSeenSponsoredImage(long imageId){
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();  
    	editor.putBoolean("sponsored_image_" + imageId, true);
    	editor.commit();
	}
	
	public boolean hasSeenSponsoredImage(long imageId){
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean("sponsored_image_"+imageId, false);
	}
	
	/**
	 * The flag is committed first, and then the user sync runs on a new thread. That path can call
	 * Request.executeAndWait, which blocks, and the empty listener means nothing waits for the
	 * sync to finish.
	 */
	public void setFacebookConnected()
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();  
    	editor.putBoolean("facebook_connected", true);
    	editor.commit();
    	
    	new Thread(new Runnable() {
		    public void run() {
		    	syncZallavioDBUser(NailThatQuestion.this, new ZallavioDBSyncCompletedListener() {
				public void syncCompleted() {					
				}});
		    }}).start();
	}
	
	public void setHasPurchased() {
		
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
    	SharedPreferences.Editor editor = settings.edit();  
    	editor.putBoolean("has_purchased_coins", true);
    	editor.commit();
		
	}
	
	public boolean hasPurchased() {
		
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
    	return settings.getBoolean("has_purchased_coins", false);
		
	}
	
	/**
	 * In the shown code, each path of syncZallavioDBUser finishes by calling syncCompleted when it
	 * is non-null, and that includes the paths where a request or a parse fails.
	 */
	public interface ZallavioDBSyncCompletedListener{
		public void syncCompleted();
	}
	
	public void syncZallavioDBUser(final Context context, final ZallavioDBSyncCompletedListener syncCompleted)
	{
		// forceAskSync defaults to false. In the shown code it is only passed on to the recursive
		// call after login.
		syncZallavioDBUser(context, syncCompleted, false);
	}
	
	/**
	 * Two paths. With a current ZallavioDB user, Facebook score and server data are reconciled.
	 * Without one, the user is logged in via their Facebook id, or signed up, and then this method
	 * runs again.
	 */
	public void syncZallavioDBUser(final Context context, final ZallavioDBSyncCompletedListener syncCompleted, final boolean forceAskSync)
	{
		// Any exception thrown outside the request callbacks ends here, and the listener is still
		// notified in the catch block below.
		try{
			//Check if currentUser exists
			final ZallavioUser currentUser = ZallavioUser.getCurrentUser();
			// The score check on the thread below and the user fetch run independently of each
			// other. syncCompleted is tied only to the fetch, so it may fire before the Facebook
			// score has been compared.
			if(currentUser!=null)
			{
				//Collect score from Facebook
		        new Thread(new Runnable() {
	        	    public void run() {
						Bundle params = new Bundle();
						// Make the API call
						Request meRequest = new Request(Session.getActiveSession(), "/me/scores", params, null,
								new Request.Callback() {
							public void onCompleted(Response response) {
								try{
									JSONArray scores = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
									for(int j=0;j<scores.length();j++)
									{
										JSONObject thisScore = scores.getJSONObject(j);
										// Only the score entry that belongs to this app's Facebook
										// app id is used. Entries from other apps are skipped.
										if(thisScore.getJSONObject("application").getString("id").equals(getResources().getString(R.string.facebook_app_id)))
										{
											// A higher Facebook score raises the local total, and
											// a lower one triggers posting the local total to
											// Facebook. For example, with a Facebook score of 40
											// and a local total of 35 the local total becomes 40,
											// while with 30 against 35 the value 35 is posted.
											// Equal scores change nothing.
											int score = thisScore.getInt("score");
								        	if(score>getTotalSolvedQuestionCount())
								        		setTotalSolvedQuestionCount(score);
								        	else if(score<getTotalSolvedQuestionCount())
								        		postTotalScore(NailThatQuestion.this);
								        	return;
										}
									}
								}
								catch(Exception e) {}
							}
						});
						// executeAndWait blocks until the response and its callback are done,
						// which is why this request runs on its own thread.
						Request.executeAndWait(meRequest);
	        	    }}).start();
				
				// setCoins is used here instead of increaseCoins, so the server's coin count
				// replaces the local one and is not sent back to the server as an increase.
				currentUser.fetchInBackground(new ZallavioUser.ZallavioUserResultListener() {
					
					public void userFetched(ZallavioUser u) {
						if(u!=null){
							//Update coins from Server to local
							setCoins(u.getCoins());
							
							//Update current Installation with detected user
							ZallavioInstallation installation =ZallavioInstallation.getCurrentInstallation();
							// The installation is re-bound only when it has no user or a different
							// one. The listener is called in both cases, and when the fetch fails.
							if(installation.getUser()==null||!installation.getUser().equals(u))
							{
								installation.setUser(u);
								installation.saveInstallationUserInBackground();
								
								if(syncCompleted!=null)
					        		syncCompleted.syncCompleted();
							}else{
								if(syncCompleted!=null)
					        		syncCompleted.syncCompleted();
							}
						}else if(syncCompleted!=null)
							syncCompleted.syncCompleted();
					}
				});
			}
			else
			{				
				// make request to the /me API
				Bundle params = new Bundle();
				// The callback reads id, third_party_id and email with getString, so if any of
				// them is missing a JSONException is thrown. The catch then notifies the listener
				// without attempting a login.
				params.putString("fields", "email,name,id,third_party_id");
				Request meRequest = new Request(Session.getActiveSession(), "/me", params, null,
						new Request.Callback() {
	
							public void onCompleted(Response response) {
								try{
									GraphObject meGO = response.getGraphObject();
									JSONObject me = meGO.getInnerJSONObject();
									final String facebookId = me.getString("id");
									final String thirdPartyId = me.getString("third_party_id");
									final String email = me.getString("email");
									// A successful login re-enters this method. That second call
									// takes the current-user branch, which fetches coins and binds
									// the installation.
									ZallavioUser.loginInBackground(facebookId, thirdPartyId , new ZallavioUser.ZallavioUserResultListener() {
										public void userFetched(ZallavioUser u) {
											if(u!=null){
												//Login completed. Continue with new flow
												syncZallavioDBUser(context, syncCompleted, forceAskSync);													
											}else{
												// The new account starts with the local coin
												// balance, so coins earned before connecting
												// Facebook are carried over to the server.
												ZallavioUser zallavioUser = new ZallavioUser();
												zallavioUser.facebookId = facebookId;
												zallavioUser.thirdPartyId = thirdPartyId;
												zallavioUser.email = email;
												zallavioUser.coins = getCoins();
												zallavioUser.signupInBackground(new ZallavioUser.ZallavioUserResultListener() {
													
													public void userFetched(ZallavioUser u) {
												    	//Push user with Facebook connect to ZallavioDB			
														if(u!=null){
															//Signup completed. Continue with previous flow
															ZallavioInstallation installation =ZallavioInstallation.getCurrentInstallation();
															if(installation.getUser()==null||!installation.getUser().equals(u))
															{
																installation.setUser(u);
																installation.saveInstallationUserInBackground();
																if(syncCompleted!=null)
																	syncCompleted.syncCompleted();
															}else{
																if(syncCompleted!=null)
																	syncCompleted.syncCompleted();
															}
														}else if(syncCompleted!=null)
															syncCompleted.syncCompleted();
													}
												});
											}
										}
									});
								}
								catch(Exception e)
								{
									if(syncCompleted!=null)
										syncCompleted.syncCompleted();
								}
							}
				});
				// This call blocks its thread until the /me response has been handled.
				// setFacebookConnected calls this method from a background thread.
				Request.executeAndWait(meRequest);
			}
		}catch(Exception e){
			if(syncCompleted!=null)
				syncCompleted.syncCompleted();
		}
	}
	
	public boolean isFacebookConnected()
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	return settings.getBoolean("facebook_connected", false);
	}
	
	public void setIntroductionSeen()
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();  
    	editor.putBoolean("introduction_seen", true);
    	editor.commit();
	}
	
	public boolean isIntroductionSeen()
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	return settings.getBoolean("introduction_seen", false);
	}
	
	public void setFacebookInviteSeen()
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();  
    	editor.putBoolean("facebook_invite_seen", true);
    	editor.commit();
	}
	
	/**
	 * The time is stored in milliseconds. isFacebookInviteSeen uses it to offer the invite again
	 * 48 hours later, and setFacebookInviteCompleted clears it with -1.
	 */
	public void setFacebookInviteCancelled()
	{
	    long now = new Date().getTime();

    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();  
    	editor.putLong("facebook_invite_cancelled", now);
    	editor.commit();
	}
	
	public void setFacebookInviteCompleted()
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();  
    	editor.putLong("facebook_invite_cancelled", -1);
    	editor.commit();
	}
	
	/**
	 * After a cancel, this returns false once the 48 hours have passed, and it clears the cancel
	 * time at the same moment. facebook_invite_seen stays true, so every later call returns true
	 * until the invite is cancelled again.
	 */
	public boolean isFacebookInviteSeen()
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	boolean seen = settings.getBoolean("facebook_invite_seen", false);
    	
    	if(seen){
    		long cancelledTime = settings.getLong("facebook_invite_cancelled", -1);
    		if(cancelledTime!=-1)
    		{
        	    long now = new Date().getTime();
        	    // This is 48 hours in milliseconds, 172,800,000, which still fits in an int before
        	    // it is widened to long. For example, a cancel 49 hours earlier gives a difference
        	    // of 176,400,000, which is larger.
        	    long minTime = 48*60*60*1000;
        	    if(now - cancelledTime > minTime)
        	    {
        	    	SharedPreferences.Editor editor = settings.edit();  
        	    	editor.putLong("facebook_invite_cancelled", -1);
        	    	editor.commit();
        	    	
        	    	seen = false;
        	    }	    			
    		}
    	}
    	
    	return seen;
	}
	
	public void setPopupSeen(String identifier)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();  
    	editor.putBoolean("popup_seen_"+identifier, true);
    	editor.commit();
	}
	
	public boolean isPopupSeen(String identifier)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	return settings.getBoolean("popup_seen_"+identifier, false);
	}
	
	/**
	 * This saves the code so that onCreate applies it on the next start, and it also applies the
	 * code right away. It uses the same "en-rGB" mapping as onCreate and sets the locale field
	 * that onConfigurationChanged relies on.
	 */
	public void setLocale(String code)
	{
		//Set locale based on given locale code specified in the parameter
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();  
    	editor.putString("SELECTED_LANGUAGE", code);
    	editor.commit();
		
		Configuration config = getBaseContext().getResources().getConfiguration();
		
    	if(code.equals("en-rGB"))
    		locale = new Locale("en", "GB");
    	else
    		locale = new Locale(code);
    	
        Locale.setDefault(locale);
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());		
	}
	
	/**
	 * One player is created for each raw sound, and it is reused for every later play call.
	 * onCreate calls this once.
	 */
	public void setupSounds()
	{
        mPlayerAchievementComplete = MediaPlayer.create(NailThatQuestion.this, R.raw.complete);
        mPlayerComplete = MediaPlayer.create(NailThatQuestion.this, R.raw.applause);
        mPlayerCorrect = MediaPlayer.create(NailThatQuestion.this, R.raw.correct);
        mPlayerIncorrect = MediaPlayer.create(NailThatQuestion.this, R.raw.incorrect_new);
        mPlayerFlip = MediaPlayer.create(NailThatQuestion.this, R.raw.flip);
        mPlayerDrop = MediaPlayer.create(NailThatQuestion.this, R.raw.drop);
	}
	
	/**
	 * A player that is already playing is rewound to the start rather than started again, so quick
	 * repeated calls restart the sound instead of overlapping it. The gameSounds preference is not
	 * read here.
	 */
	public void playAchievementComplete()
	{
        if (mPlayerAchievementComplete != null) {  
            if (mPlayerAchievementComplete.isPlaying()) {  
                mPlayerAchievementComplete.seekTo(0);  
            } else {       
            	mPlayerAchievementComplete.start();   
            }  
        } 		
	}
	
	public void playComplete()
	{
        if (mPlayerComplete != null) {  
            if (mPlayerComplete.isPlaying()) {  
                mPlayerComplete.seekTo(0);  
            } else {       
            	mPlayerComplete.start();   
            }  
        } 
	}
	
	public void playCorrect()
	{
        if (mPlayerCorrect != null) {  
            if (mPlayerCorrect.isPlaying()) {  
                mPlayerCorrect.seekTo(0);  
            } else {       
            	mPlayerCorrect.start();   
            }  
        } 
	}
	
	public void playIncorrect()
	{
        if (mPlayerIncorrect != null) {  
            if (mPlayerIncorrect.isPlaying()) {  
                mPlayerIncorrect.seekTo(0);  
            } else {       
            	mPlayerIncorrect.start();   
            }  
        }
	}
	
	public void playFlip()
	{

        if (mPlayerFlip != null) {  
            if (mPlayerFlip.isPlaying()) {  
                mPlayerFlip.seekTo(0);  
            } else {          
            		mPlayerFlip.start();  
            }  
        } 
		
	}
	
	public void playDrop()
	{

        if (mPlayerDrop != null) {  
            if (mPlayerDrop.isPlaying()) {  
                mPlayerDrop.seekTo(0);  
            } else {          
            	mPlayerDrop.start();  
            }  
        }         
	}
	
	/**
	 * Without an open session the required list itself is returned, so every permission counts as
	 * missing. With an open session the result keeps the permissions that are not yet granted, in
	 * the order they were requested.
	 */
	public List<String> getMissingPermissions(List<String> required)
	{
		if (Session.getActiveSession()==null || !Session.getActiveSession().isOpened()) {
			return required;
		}
		
		List<String> missing = new ArrayList<String>();
		List<String> permissions = Session.getActiveSession().getPermissions();
		for(String permission : required)
		{
			if(!permissions.contains(permission))
			{
				missing.add(permission);
			}
		}
		
		return missing;
	}
	
	/**
	 * The sku id is used as the preference key with no prefix, so it shares the file's key space.
	 * Calling this with "nailthatquestion_adfree" sets the exact flag that hasAdFreeVersion reads.
	 */
	public void setPurchased(String skuId)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(skuId, true);
		editor.commit();
	}
	
	public boolean isPurchased(String skuId)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
    	return settings.getBoolean(skuId, false);
	}
	
	/**
	 * The completion flag is committed before the reward is looked up. A missing
	 * ACHIEVEMENT_<id>_REWARD string (getIdentifier returns 0) or a value that is not a number
	 * throws after the achievement is already marked, and no coins are added.
	 */
	public void setAchievementComplete(int id)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();  
    	editor.putBoolean("achievement_complete_"+id, true);
    	editor.commit();
    	
    	// For example, id 3 looks up the string resource named ACHIEVEMENT_3_REWARD in this
    	// package.
    	String rewardKey = "ACHIEVEMENT_" + id + "_REWARD"; 
    	int rewardIdentifier = getResources().getIdentifier(rewardKey, "string", "com.zallavio.nailthatquestion");
    	int reward = Integer.parseInt(getResources().getString(rewardIdentifier));
    	increaseCoins(reward);
	}
	
	public boolean isAchievementComplete(int id)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	return settings.getBoolean("achievement_complete_"+id, false);
	}
	
	public void setFacebookShared()
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();  
    	editor.putBoolean("facebook_shared", true);
    	editor.commit();
	}
	
	public boolean hasFacebookShared()
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	return settings.getBoolean("facebook_shared", false);
	}	
	

	public void setTwitterShared()
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();  
    	editor.putBoolean("twitter_shared", true);
    	editor.commit();
	}
	
	public boolean hasTwitterShared()
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	return settings.getBoolean("twitter_shared", false);
	}
	
	public void setInstagramShared()
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();  
    	editor.putBoolean("instagram_shared", true);
    	editor.commit();
	}
	
	public boolean hasInstagramShared()
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	return settings.getBoolean("instagram_shared", false);
	}
	
	public boolean hasAdFreeVersion()
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
    	return settings.getBoolean("nailthatquestion_adfree", false);
	}

	/**
	 * A missing balance counts as 100, so the first call with 10 stores 110. The same change, not
	 * the new total, is then sent to the current ZallavioUser. A negative argument spends coins,
	 * and nothing stops the balance from going below zero.
	 */
	public void increaseCoins(int addCoins)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	int coins = settings.getInt("coins", 100);
    	coins += addCoins;
    	SharedPreferences.Editor editor = settings.edit();  
    	editor.putInt("coins", coins);
    	editor.commit();
    	
		if(ZallavioUser.getCurrentUser()!=null)
		{
			ZallavioUser currentUser = ZallavioUser.getCurrentUser();
			currentUser.increaseCoins(addCoins);
		}
	}
	
	/**
	 * This only sets the local value. The server copy is not updated, which is why
	 * syncZallavioDBUser uses it to take the server's count.
	 */
	public void setCoins(int coins)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();  
    	editor.putInt("coins", coins);
    	editor.commit();
	}
	
	public int getCoins()
	{
		// A new install starts with 100 coins.
		int coins = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("coins", 100);
    	return coins;
	}
	
	public void addFreeQuestions(int questions, long categoryId)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	// The key uses the language of the resources now in use, so free questions granted in one
    	// language do not apply in another.
    	int freeQuestions = settings.getInt("FreeQuestions_"+getResources().getString(R.string.LANGUAGE_CODE)+"_"+categoryId, 0);
    	freeQuestions += questions;

    	SharedPreferences.Editor editor = settings.edit();               
    	editor.putInt("FreeQuestions_"+getResources().getString(R.string.LANGUAGE_CODE)+"_"+categoryId, freeQuestions);
    	editor.commit();
	}
	
	public int getFreeQuestions(long categoryId)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	int freeQuestions = settings.getInt("FreeQuestions_"+getResources().getString(R.string.LANGUAGE_CODE)+"_"+categoryId, 0);
    	return freeQuestions;
	}
	
	public int getLevel(){
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	// Defaults to level 1 for the language of the resources now in use.
    	int level = settings.getInt(getResources().getString(R.string.LANGUAGE_CODE)+"_level", 1);
    	return level;
	}
	
	public int getLevel(String languageCode){
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	int level = settings.getInt(languageCode+"_level", 1);
    	return level;
	}

	/**
	 * This drops the current question without counting it as solved. When the key is missing or
	 * does not parse, the queue is left as it is and the commit writes nothing.
	 */
	public void skipLevel(String languageCode, long categoryId){
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit(); 
    	String jsonQuestionIds = settings.getString("question_ids_"+languageCode+"_"+categoryId, null);
        if(jsonQuestionIds!=null)
        {
        	try
        	{
        		JSONArray questionIdsNew = new JSONArray();
        		JSONArray questionIds = new JSONArray(jsonQuestionIds);
        		for(int i=1;i<questionIds.length();i++)
        			questionIdsNew.put(questionIds.get(i));
        		
                editor.putString("question_ids_"+languageCode+"_"+categoryId, questionIdsNew.toString());
        	} catch(Exception e)
        	{
        		
        	}
        }
        editor.commit();
	}
	
	/**
	 * This drops the head of the queue and raises both solved counters in a single commit. For
	 * example, a queue of [12,15,20] with 4 solved and a total of 30 becomes [15,20] with 5 solved
	 * and a total of 31. If the queue is missing or does not parse, the counters still go up.
	 */
	public void nextLevel(String languageCode, long categoryId){
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	int solvedQuestions = settings.getInt("solved_questions_"+languageCode+"_"+categoryId, 0);
    	solvedQuestions++;
    	SharedPreferences.Editor editor = settings.edit();        
        String jsonQuestionIds = settings.getString("question_ids_"+languageCode+"_"+categoryId, null);
        if(jsonQuestionIds!=null)
        {
        	try
        	{
        		JSONArray questionIdsNew = new JSONArray();
        		JSONArray questionIds = new JSONArray(jsonQuestionIds);
        		for(int i=1;i<questionIds.length();i++)
        			questionIdsNew.put(questionIds.get(i));
        		
                editor.putString("question_ids_"+languageCode+"_"+categoryId, questionIdsNew.toString());
        	} catch(Exception e)
        	{
        		
        	}
        }
        editor.putInt("solved_questions_"+languageCode+"_"+categoryId, solvedQuestions);
        editor.putInt("solved_questions", settings.getInt("solved_questions", 0) + 1);
        editor.commit();
	}
	
	public int getFreeClues(long questionId, String languageCode)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	// Each question starts with 2 free clues, counted separately per language.
    	int clues = settings.getInt("freeClues_"+languageCode+"_"+questionId, 2);
    	return clues;
	}
	
	/**
	 * The count is clamped at zero, so successive calls go 2, 1, 0, 0. The value is stored under
	 * the question's key even after the first use.
	 */
	public void useFreeClue(long questionId, String languageCode)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	int clues = settings.getInt("freeClues_"+languageCode+"_"+questionId, 2);
    	clues--;
    	if(clues<0)
    		clues=0;
    	SharedPreferences.Editor editor = settings.edit();               
    	editor.putInt("freeClues_"+languageCode+"_"+questionId, clues);
    	editor.commit();
	}
	
	public void setLevel(int level){
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();               
    	// This writes the level for the language of the resources now in use. The overload below
    	// writes it for the language given.
    	editor.putInt(getResources().getString(R.string.LANGUAGE_CODE)+"_level", level);
    	editor.commit();
	}
	
	public void setLevel(int level, String languageCode){
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();               
    	editor.putInt(languageCode+"_level", level);
    	editor.commit();
	}
	
	public boolean getGameSounds(Context c) {
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	// The Context parameter is not used. Sounds default to on until setGameSounds stores
    	// false.
    	return settings.getBoolean("gameSounds", true);
	}
	
	public void setGameSounds(boolean value)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();               
    	editor.putBoolean("gameSounds", value);
    	editor.commit();
	}
	
	public String getMyDeviceId(Context c) {
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	// "-1" is the marker for an id that has not been generated yet. The id is created on the
    	// first call and then read back from the preferences on every later call.
    	String myId = settings.getString("myDeviceId", "-1");
    	
    	if(myId.equals("-1"))
    	{
		    String device_id = Settings.Secure.getString(
		    getContentResolver(), 
		    Settings.Secure.ANDROID_ID); 
	    	Date d = new Date();
	    	try{
	    	// The input mixes ANDROID_ID, the current time in two forms and a random number. The
	    	// first hash is then hashed again with another random number and appended to it.
	    	myId = SHA1(device_id + d.getTime() + d.toString() + Math.random()*10000);
	    	// Each SHA1 call returns two hex digits per digest byte, 40 characters, so the stored
	    	// id is 80 characters.
	    	myId = myId + SHA1(myId + Math.random()*10000);
	    	// If either hash throws, the exception is swallowed and nothing is stored, so the next
	    	// call generates a new id.
	    	SharedPreferences.Editor editor = settings.edit();               
	    	editor.putString("myDeviceId", myId);
	    	editor.commit();
	    	}catch(Exception e){}
    	}    	
    	
    	return myId;
	}
	
	public static String SHA1(String text)
	    throws NoSuchAlgorithmException, UnsupportedEncodingException  {
	    // ISO-8859-1 gives one byte per char, so text.length() equals the byte count passed as the
	    // length. Characters outside that charset are encoded as '?'.
	    MessageDigest md = MessageDigest.getInstance("SHA-1");
	    md.update(text.getBytes("iso-8859-1"), 0, text.length());
	    byte[] sha1hash = md.digest();
	    // A SHA-1 digest is 20 bytes, which gives 40 lowercase hex characters.
	    return convertToHex(sha1hash);
	}
	
	// Appends both nibbles of each byte, high first
	private static String convertToHex(byte[] data) { 
	    StringBuffer buf = new StringBuffer();
	    for (int i = 0; i < data.length; i++) { 
		// The mask is needed because a negative byte is sign-extended when widened to int. For
		// byte 0xAF (-81), >>> 4 gives a large value whose low four bits are 0xA, and the second
		// pass reads 0xF, giving "af".
		int halfbyte = (data[i] >>> 4) & 0x0F;
		int two_halfs = 0;
		do { 
		    if ((0 <= halfbyte) && (halfbyte <= 9)) 
			buf.append((char) ('0' + halfbyte));
		    else 
			buf.append((char) ('a' + (halfbyte - 10)));
		    halfbyte = data[i] & 0x0F;
		} while(++two_halfs < 2);
		} 
	    return buf.toString();
	}
	
	/**
	 * Ad-free users never see the splash. The first call only records the time and returns false.
	 * Later calls return true when the last splash is older than minuteInterval minutes, and they
	 * restamp the time when they do.
	 */
	public boolean shouldShowSplash() {
		boolean shouldShowSplash = false;

		if(!hasAdFreeVersion()){
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			long lastSplash = settings.getLong("lastSplash", -1);
			
	    	long now = new Date().getTime();
	    	
	    	if(lastSplash==-1){
	    		SharedPreferences.Editor editor = settings.edit();               
		    	editor.putLong("lastSplash", now);
		    	editor.commit();
	    	}else{
	    		try{
	    		// The download is asynchronous, so this call and any others made before the result
	    		// arrives use 6 minutes. If the server sends -1, the next call starts another
	    		// download and falls back to 6 again.
	    		if(minuteInterval==-1){
		    		JsonDownloadTask minuteIntervalTask = new JsonDownloadTask(this);
		    		minuteIntervalTask.execute(API_URL + "ads/settings.php");
		    		minuteInterval = 6;	    			
	    		}
	    		}catch(Exception e)
	    		{}
	    		
	    		// Any other negative value from the server, such as -3, becomes 5 minutes.
	    		if(minuteInterval<0)
	    			minuteInterval = 5;
	    		
	    		// For example, with 6 minutes this is 360,000 ms, so a splash shown 7 minutes ago
	    		// makes this call return true.
	    		long interval = minuteInterval * 60 * 1000;
	    		
	    		if(lastSplash < now - interval){
		    		SharedPreferences.Editor editor = settings.edit();               
			    	editor.putLong("lastSplash", now);
			    	editor.commit(); 
			    	
					shouldShowSplash = true;
	    		}
	    	}
		}

		return shouldShowSplash;
	}
	@Override
	public void onTaskComplete(String result, String url) {
		// Only the ad settings response is handled here. Results for any other URL are ignored.
		if(url.contains("settings.php"))
		{
			try{
				// A missing or non-numeric "interval" throws before optInt runs, which leaves
				// minuteInterval at 6 and the percentage unchanged.
				JSONObject interval = new JSONObject(result);
				this.minuteInterval = interval.getLong("interval");
				this.freeStoreVunglePercentage = interval.optInt("free_store_vungle_percentage", 50);
			} catch(Exception e)
			{}
		}
		
	}
	
	/**
	 * The context must be an Activity, because opening a session casts it to one. Once the session
	 * reports that it is open, the method calls itself again and takes the posting branch.
	 */
	public void postQuestionComplete(final int questionId, final String langCode, final Context context)
	{	
		if (Session.getActiveSession()==null || !Session.getActiveSession().isOpened()) {
			Session.openActiveSession((Activity)context, true, new Session.StatusCallback() {
			    public void call(Session session, SessionState state, Exception exception) {
			    	if(state.isOpened()){						    		
			    		postQuestionComplete(questionId, langCode, context);
			    	}
			    }
			});
		} else {
			try{
				// The action object is a question URL built from the question id and language
				// code, posted as an Open Graph "answer" action.
				GraphObject graphObject = GraphObject.Factory.create(new JSONObject(" { \"question\": \"https://www.quizapp.example/facebook-objects/question.php?question=" + questionId + "&l=" + langCode + "\" } "));
				Request request = Request.newPostRequest(Session.getActiveSession(), "me/YOUR_APP_NAMESPACE:answer", graphObject, new Request.Callback() {
					public void onCompleted(Response response) {
					}});
				// The batch runs asynchronously and the response is ignored, so a failed post is
				// silent.
				Request.executeBatchAsync(request);
			}catch(JSONException e){}
		}		
	}

	/**
	 * Every achievement whose condition is met is completed and rewarded during this call, but
	 * only the first one gets a dialog. For example, if the total jumps from 0 to 6, achievements
	 * 1 and 2 are both granted and only the dialog for 1 appears. The others are credited without
	 * any notice.
	 */
	public void checkAchievements(Activity c, RelativeLayout rootLayout) {
		boolean dialogShown = false;
		
		// Achievements 1 to 15 use the total solved count with thresholds 1, 5, 10, 20, 30, 40,
		// 50, 75, 100, 200, 300, 400, 500, 750 and 1000.
		if(!isAchievementComplete(1) && getTotalSolvedQuestionCount() >= 1)
		{
			setAchievementComplete(1);
			if(!dialogShown){
				dialogShown = true;
				AchievementCompleteControl achievementComplete = new AchievementCompleteControl(c, rootLayout, 1);
				achievementComplete.showDialog();
			}
		}
		
		if(!isAchievementComplete(2) && getTotalSolvedQuestionCount() >= 5)
		{
			setAchievementComplete(2);
			if(!dialogShown){
				dialogShown = true;
				AchievementCompleteControl achievementComplete = new AchievementCompleteControl(c, rootLayout, 2);
				achievementComplete.showDialog();
			}
		}
		
		if(!isAchievementComplete(3) && getTotalSolvedQuestionCount() >= 10)
		{
			setAchievementComplete(3);
			if(!dialogShown){
				dialogShown = true;
				AchievementCompleteControl achievementComplete = new AchievementCompleteControl(c, rootLayout, 3);
				achievementComplete.showDialog();
			}
		}
		
		if(!isAchievementComplete(4) && getTotalSolvedQuestionCount() >= 20)
		{
			setAchievementComplete(4);
			if(!dialogShown){
				dialogShown = true;
				AchievementCompleteControl achievementComplete = new AchievementCompleteControl(c, rootLayout, 4);
				achievementComplete.showDialog();
			}
		}
		
		if(!isAchievementComplete(5) && getTotalSolvedQuestionCount() >= 30)
		{
			setAchievementComplete(5);
			if(!dialogShown){
				dialogShown = true;
				AchievementCompleteControl achievementComplete = new AchievementCompleteControl(c, rootLayout, 5);
				achievementComplete.showDialog();
			}
		}
		
		if(!isAchievementComplete(6) && getTotalSolvedQuestionCount() >= 40)
		{
			setAchievementComplete(6);
			if(!dialogShown){
				dialogShown = true;
				AchievementCompleteControl achievementComplete = new AchievementCompleteControl(c, rootLayout, 6);
				achievementComplete.showDialog();
			}
		}
		
		if(!isAchievementComplete(7) && getTotalSolvedQuestionCount() >= 50)
		{
			setAchievementComplete(7);
			if(!dialogShown){
				dialogShown = true;
				AchievementCompleteControl achievementComplete = new AchievementCompleteControl(c, rootLayout, 7);
				achievementComplete.showDialog();
			}
		}
		
		if(!isAchievementComplete(8) && getTotalSolvedQuestionCount() >= 75)
		{
			setAchievementComplete(8);
			if(!dialogShown){
				dialogShown = true;
				AchievementCompleteControl achievementComplete = new AchievementCompleteControl(c, rootLayout, 8);
				achievementComplete.showDialog();
			}
		}
		
		if(!isAchievementComplete(9) && getTotalSolvedQuestionCount() >= 100)
		{
			setAchievementComplete(9);
			if(!dialogShown){
				dialogShown = true;
				AchievementCompleteControl achievementComplete = new AchievementCompleteControl(c, rootLayout, 9);
				achievementComplete.showDialog();
			}
		}
		
		if(!isAchievementComplete(10) && getTotalSolvedQuestionCount() >= 200)
		{
			setAchievementComplete(10);
			if(!dialogShown){
				dialogShown = true;
				AchievementCompleteControl achievementComplete = new AchievementCompleteControl(c, rootLayout, 10);
				achievementComplete.showDialog();
			}
		}
		
		if(!isAchievementComplete(11) && getTotalSolvedQuestionCount() >= 300)
		{
			setAchievementComplete(11);
			if(!dialogShown){
				dialogShown = true;
				AchievementCompleteControl achievementComplete = new AchievementCompleteControl(c, rootLayout, 11);
				achievementComplete.showDialog();
			}
		}
		
		if(!isAchievementComplete(12) && getTotalSolvedQuestionCount() >= 400)
		{
			setAchievementComplete(12);
			if(!dialogShown){
				dialogShown = true;
				AchievementCompleteControl achievementComplete = new AchievementCompleteControl(c, rootLayout, 12);
				achievementComplete.showDialog();
			}
		}
		
		if(!isAchievementComplete(13) && getTotalSolvedQuestionCount() >= 500)
		{
			setAchievementComplete(13);
			if(!dialogShown){
				dialogShown = true;
				AchievementCompleteControl achievementComplete = new AchievementCompleteControl(c, rootLayout, 13);
				achievementComplete.showDialog();
			}
		}
		
		if(!isAchievementComplete(14) && getTotalSolvedQuestionCount() >= 750)
		{
			setAchievementComplete(14);
			if(!dialogShown){
				dialogShown = true;
				AchievementCompleteControl achievementComplete = new AchievementCompleteControl(c, rootLayout, 14);
				achievementComplete.showDialog();
			}
		}
		
		if(!isAchievementComplete(15) && getTotalSolvedQuestionCount() >= 1000)
		{
			setAchievementComplete(15);
			if(!dialogShown){
				dialogShown = true;
				AchievementCompleteControl achievementComplete = new AchievementCompleteControl(c, rootLayout, 15);
				achievementComplete.showDialog();
			}
		}
		
		// This counts categories 1 to 19 in the language of the resources now in use that have at
		// least one solved question. Five such categories complete the achievement.
		if(!isAchievementComplete(16)) {
			int categoryCount = 0;
			for(int i=1;i<20;i++){
				if(this.getSolvedQuestionCount(getResources().getString(R.string.LANGUAGE_CODE), i) > 0) {
					categoryCount++;
				}
			}
			if(categoryCount >= 5) {
				setAchievementComplete(16);
				if(!dialogShown){
					dialogShown = true;
					AchievementCompleteControl achievementComplete = new AchievementCompleteControl(c, rootLayout, 16);
					achievementComplete.showDialog();
				}
			}				
		}
		
		// This completes when at least two of sv, en, da and nb have any solved question in
		// categories 1 to 19. Only those four language codes are counted.
		if(!isAchievementComplete(17)){
			int langCount = 0;
			
			int svCount = 0;
			for(int i=1;i<20;i++)
				svCount += this.getSolvedQuestionCount("sv", i);
			if(svCount > 0)
				langCount++;
			
			int enCount = 0;
			for(int i=1;i<20;i++)
				enCount += this.getSolvedQuestionCount("en", i);
			if(enCount > 0)
				langCount++;
			
			int daCount = 0;
			for(int i=1;i<20;i++)
				daCount += this.getSolvedQuestionCount("da", i);
			if(daCount > 0)
				langCount++;
			
			int nbCount = 0;
			for(int i=1;i<20;i++)
				nbCount += this.getSolvedQuestionCount("nb", i);
			if(nbCount > 0)
				langCount++;
			
			if(langCount >= 2) {
				setAchievementComplete(17);
				if(!dialogShown){
					dialogShown = true;
					AchievementCompleteControl achievementComplete = new AchievementCompleteControl(c, rootLayout, 17);
					achievementComplete.showDialog();
				}
			}				
		}
		
		// Achievements 18 to 20 follow the share flags set by setFacebookShared, setTwitterShared
		// and setInstagramShared.
		if(!isAchievementComplete(18) && hasFacebookShared())
		{		
			setAchievementComplete(18);
			if(!dialogShown){
				dialogShown = true;
				AchievementCompleteControl achievementComplete = new AchievementCompleteControl(c, rootLayout, 18);
				achievementComplete.showDialog();
			}
		}
		
		if(!isAchievementComplete(19) && hasTwitterShared())
		{		
			setAchievementComplete(19);
			if(!dialogShown){
				dialogShown = true;
				AchievementCompleteControl achievementComplete = new AchievementCompleteControl(c, rootLayout, 19);
				achievementComplete.showDialog();
			}
		}
		
		if(!isAchievementComplete(20) && hasInstagramShared())
		{		
			setAchievementComplete(20);
			if(!dialogShown){
				dialogShown = true;
				AchievementCompleteControl achievementComplete = new AchievementCompleteControl(c, rootLayout, 20);
				achievementComplete.showDialog();
			}
		}
	}

	/**
	 * This has three stages: open a session if needed, request any missing publish permissions,
	 * and then post the score. Each of the first two stages calls the method again when it
	 * succeeds, so the post happens only once both conditions hold.
	 */
	public void postTotalScore(final Context context) {
		
		if (Session.getActiveSession()==null || !Session.getActiveSession().isOpened()) {
			Session.openActiveSession((Activity)context, true, new Session.StatusCallback() {
			    public void call(Session session, SessionState state, Exception exception) {
			    	if(state.isOpened()){						    		
			    		postTotalScore(context);
			    	}
			    }
			});
		} else {
			List<String> requiresPublishPermissions = new ArrayList<String>();
			requiresPublishPermissions.add("publish_stream");
			requiresPublishPermissions.add("publish_actions");
			
			// For example, if publish_stream is already granted, only publish_actions is
			// requested.
			List<String> missingPublishPermissions = getMissingPermissions(requiresPublishPermissions);
			if(missingPublishPermissions.size()>0)
			{
				Session.NewPermissionsRequest npr = new Session.NewPermissionsRequest(
				        (Activity)context, missingPublishPermissions);
			
				npr.setCallback(new Session.StatusCallback() {
	
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						// Called for any resulting state; declined permissions are not asked for
						// again.
						if(session.getPermissions().containsAll(missingPublishPermissions))
							postTotalScore(context);
					}
					
				});				
				// A user who declines the permission leaves the callback condition false, so no
				// score is posted and no further request is made.
				Session.getActiveSession().requestNewPublishPermissions(npr);
			}			
			else
			{
		        new Thread(new Runnable() {
	        	    public void run() {
	        	    	try{
	        	    		// The total is read on the background thread at posting time, so it
	        	    		// includes any change made by the Facebook score sync.
	        	    		GraphObject graphObject = GraphObject.Factory.create(new JSONObject(" { \"score\": " + getTotalSolvedQuestionCount() + " } "));
	        	    		Request request = Request.newPostRequest(Session.getActiveSession(), "me/scores", graphObject, new Request.Callback() {
	        	    			public void onCompleted(Response response) {
	        	    			}
	        	    			});
	        	    			// This blocks only the worker thread. The response is ignored, so
	        	    			// a failed post goes unnoticed.
	        	    			Request.executeAndWait(request);
	        	    		} catch(JSONException e){
	        	    			
	        	    		}
	        	    }}).start();				
			}				
		}		
	}
}
