/*
 * Downloads a level's image into the cache directory as level_<level>.jpg unless that file already
 * exists. It then tells an optional listener on the UI thread whether the file is in place,
 * passing the level number back. The URL, directory and level come from the three-argument
 * constructor, and execute arguments are ignored.
 */
package com.zallavio.nailthatquestion.dataaccess;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadLevelTask extends AsyncTask<String, Object, Boolean> {
    private LevelDownloadTaskCompleteListener<Boolean> callback;
    private String image_url;
    private File cacheDir;
    private int level;
    
    /**
     * Reports the outcome together with the level it belongs to, so one listener can serve several
     * levels.
     */
    public interface LevelDownloadTaskCompleteListener<T> {
        public void onTaskComplete(T result, int level);
    }
            
    /**
     * Leaves cacheDir, image_url and level unset; only the three-argument constructor supplies
     * what doInBackground reads.
     */
    public DownloadLevelTask() {};

    public DownloadLevelTask(File cacheDir, String image_url, int level) {
        this.cacheDir = cacheDir;
        this.image_url = image_url;
        this.level = level;
    }

    public DownloadLevelTask(LevelDownloadTaskCompleteListener<Boolean> listener) {
        this.callback = listener;        
    }
    
    /**
     * Must be called before execute, since onPostExecute reads callback once the download ends.
     */
    public void setCompleteListener(LevelDownloadTaskCompleteListener<Boolean> listener) {
        this.callback = listener;        
    }
    
    @Override
    protected Boolean doInBackground(String... ignore) {
    	String level_image_name = "level_" + level + ".jpg";
    	File cacheFile = new File(cacheDir, level_image_name);
    	// An existing file counts as success with no network use, e.g. level 3 reuses level_3.jpg.
    	if (cacheFile.exists() == false) {
        	try {   
	            InputStream input = new java.net.URL(image_url).openStream();
	            OutputStream output = new FileOutputStream(cacheFile);
	            try {
	            	int bytesRead = -1;
	            	byte[] buffer = new byte[1024];
	            	while ((bytesRead = input.read(buffer)) != -1) {
	            	    output.write(buffer, 0, bytesRead);
	            	}
	            	output.flush();
	            } finally {
	                // Closing in finally releases both streams whether the copy finishes or
	                // throws.
	                output.close();
	                input.close();
	            }
        	} catch (Exception e) {
        		// Any open or read failure reports false to the listener. What was written is
        		// dropped, so the next sync downloads the image again.
        		cacheFile.delete();
        		return false;
        	}
    	}
    	return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Without a listener the result is dropped.
        if(callback != null) {
            callback.onTaskComplete(result, level);
        }
    }
}
