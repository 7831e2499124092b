/*
 * Syncs one level from the server, starting as soon as it is constructed. With a mobile or Wi-Fi
 * connection it chains three background tasks. The first fetches the highest level for the app's
 * language code. If the requested level is within it, the second fetches that level's JSON and the
 * third downloads its image into the cache directory. Each outcome the callbacks handle ends in
 * one levelDownloadCompleted call when a listener is set, and a stored image first also brings
 * levelDownloaded.
 */
package com.zallavio.nailthatquestion.dataaccess;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.zallavio.nailthatquestion.R;
import com.zallavio.nailthatquestion.application.NailThatQuestion;

import org.json.JSONException;
import org.json.JSONObject;

public class LevelDownloader {
    /**
     * Application object that supplies resources, the cache directory, the connectivity service
     * and level storage.
     */
    private NailThatQuestion wordsInAPic;
    private LevelDownloaderCompleteListener eventListener;
    
    /**
     * levelDownloaded follows an image download that succeeded; levelDownloadCompleted marks the
     * end of the attempt.
     */
    public interface LevelDownloaderCompleteListener {
        public void levelDownloadCompleted();
        public void levelDownloaded();
    }
	
	public LevelDownloader(NailThatQuestion wordsInAPic, LevelDownloaderCompleteListener listener, int level) {
	    this.wordsInAPic = wordsInAPic;
            this.eventListener = listener;
	    // Starting here means the listener must be ready before construction. Later callbacks
	    // arrive on the UI thread once each task finishes.
	    syncLevel(level);
	}	

	private void syncLevel(final int level) {
	    if (this.isDataAvailable()) {
		    JsonDownloadTask jsonDownloadMaxLevel = new JsonDownloadTask(
                        new AsyncTaskCompleteListener<String>() {
                            @Override
                            public void onTaskComplete(String resultString, String requestedUrl) {
                                // If any response fails to parse, including a status-code body,
                                // the listener is told the sync is complete with nothing new.
                                try {
                                    // The outer catch below covers this parse and a missing
                                    // max_level alike.
                                    JSONObject jsonMaxLevel = new JSONObject(resultString);
                                    int maxLevel = jsonMaxLevel.getInt("max_level");
                                    // E.g. requesting level 12 goes ahead when max_level is 12,
                                    // and stops when it is 11.
                                    if (level <= maxLevel) {
                                        JsonDownloadTask jsonDownloadTask = new JsonDownloadTask(new AsyncTaskCompleteListener<String>() {
                                            public void onTaskComplete(String getDataResult, String requestedUrl) {
                                                try {
                                                    final JSONObject jsonLevel = new JSONObject(getDataResult);
                                                    // The level passed on is the one in the response,
                                                    // not the requested one; it names the cached file
                                                    // and comes back as the level argument below. A
                                                    // missing image_url or level throws before any image
                                                    // task starts.
                                                    DownloadLevelTask downloadLevelTask = new DownloadLevelTask(wordsInAPic.getCacheDir(), jsonLevel.getString("image_url"), jsonLevel.getInt("level"));
                                                    downloadLevelTask.setCompleteListener(new DownloadLevelTask.LevelDownloadTaskCompleteListener<Boolean>() {
                                                        public void onTaskComplete(Boolean downloadLevelResult, int level) {
                                                            // When the image download fails, only completion
                                                            // is reported.
                                                            if (downloadLevelResult) {
                                                                try {
                                                                    wordsInAPic.addDownloadedLevel(
                                                                            wordsInAPic.getResources().getString(R.string.LANGUAGE_CODE),
                                                                            level,
                                                                            jsonLevel.getString("word1"),
                                                                            jsonLevel.getString("word2"),
                                                                            jsonLevel.getString("word3"),
                                                                            jsonLevel.getString("copyright"),
	                                                                        jsonLevel.optLong("unlock_time"));
                                                                } 
	                                                            catch (Resources.NotFoundException resEx) {}
                                                                catch (JSONException jsonEx) {}
                                                                finally {
		                                                            // Because these calls sit in finally, the listener
		                                                            // hears levelDownloaded even when storing threw.
		                                                            if (eventListener != null) {
		                                	                            eventListener.levelDownloaded();	  
		                                                            }
		                                                            if (eventListener != null) {
		                                        	                    eventListener.levelDownloadCompleted(); 
		                                                            }
                                                                }
                                                            } else if (eventListener != null) {
                                                                eventListener.levelDownloadCompleted();
                                                            }
                                                        }
                                                    });
                                                    // The image task needs no execute arguments; its
                                                    // inputs were set in the constructor.
                                                    downloadLevelTask.execute();
                                                } catch (JSONException jsonEx) {
                                                    if (eventListener != null) {
                                                        eventListener.levelDownloadCompleted();
                                                    }
                                                }
                                            }
                                        });
                                        jsonDownloadTask.execute(NailThatQuestion.API_URL + "get-level.php?level="+level+"&language_code="+ wordsInAPic.getResources().getString(R.string.LANGUAGE_CODE));
                                    } else {
			                            if (eventListener != null) {
			                                eventListener.levelDownloadCompleted();	  
			                            }
			                        }
                                } catch (JSONException e) {
                                    if (eventListener != null) {
                                        eventListener.levelDownloadCompleted();
                                    }
                                }
                            }
                        });
		    // First request of the chain; its response must hold max_level.
		    jsonDownloadMaxLevel.execute(NailThatQuestion.API_URL + "get-android-max-level.php?language_code="+ wordsInAPic.getResources().getString(R.string.LANGUAGE_CODE));
		} else {
		    Toast.makeText(wordsInAPic.getBaseContext(), "Could not download level. Enable mobile data to get the new levels...", Toast.LENGTH_LONG).show();
			// No task runs on this path, so completion is reported before the constructor returns.
			if (eventListener != null) {
	            eventListener.levelDownloadCompleted();	  
	        }
		}
    }	
	
	/**
	 * True when either the mobile or the Wi-Fi network is connected. A device without one of these
	 * network types gets null for it, hence the null checks.
	 */
	private boolean isDataAvailable() {
	    ConnectivityManager conxMgr = (ConnectivityManager) wordsInAPic.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo mMobile = conxMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    NetworkInfo mWifi = conxMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	
	    return ((mMobile != null) && mMobile.isConnected()) || ((mWifi != null) && mWifi.isConnected());
	}
	
}
