/*
 * Loads a profile picture into an ImageView on a background thread and caches it on disk under the
 * SHA-1 hex of the request URL. doInBackground looks for the cached file first. On a miss it
 * fetches the request URL as text with getData and reads a JSON object whose data member gives
 * is_silhouette and url. It then streams the picture at url into the cache file and decodes it.
 * onPostExecute hands the result, which may be null, to the view on the UI thread.
 */
package com.zallavio.nailthatquestion.dataaccess;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class DownloadFacebookImageTask extends AsyncTask<String, Void, Bitmap> {
    /**
     * Target view; it is touched only in onPostExecute, on the UI thread.
     */
    ImageView bmImage;
    File cacheDir;

	public DownloadFacebookImageTask(ImageView bmImage, File cacheDir) {
        this.bmImage = bmImage;
        this.cacheDir = cacheDir;
    }
	
	/**
	 * Returns the body of a GET to uri with line breaks removed. A non-200 status yields only the
	 * status code as text, e.g. "404", and a protocol or I/O failure yields whatever was read
	 * before it.
	 */
	private String getData(String uri){
	    BufferedReader reader=null;
	    StringBuilder sb = new StringBuilder();
	    HttpParams params = new BasicHttpParams();
	    HttpProtocolParams.setContentCharset(params, "utf-8"); 
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpGet request = new HttpGet(uri);
	    try {
	      HttpResponse response = httpclient.execute(request);
	      StatusLine status = response.getStatusLine();
	      int statusCode = status.getStatusCode();

	      if (statusCode == HttpStatus.SC_OK) {
	        HttpEntity entity = response.getEntity();
	        InputStream content = entity.getContent();
	        
	        reader = new BufferedReader(new InputStreamReader(content));
	        String line;
	        while ((line = reader.readLine()) != null) {
	            sb.append(line);
	        }
	        
	      } else {
	        sb.append(statusCode);
	      }
	    } catch (ClientProtocolException e) {
	    } catch (IOException e) {
	    }
	    return sb.toString();
	}

	@Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first URL passed to execute is used.
        String urldisplay = urls[0];
        Bitmap profileBitmap = null;
        try {
        	// Hashing gives a fixed, file-name-safe name of 40 hex digits after the prefix,
        	// whatever characters the URL holds.
        	String cache_image_name = "cached_image_" + SHA1(urldisplay);
        	File cacheFile = new File(cacheDir, cache_image_name);
        	
        	// A cache hit skips the network entirely.
        	if (cacheFile.exists()) {
        		profileBitmap = BitmapFactory.decodeFile(cacheFile.getPath());        		
        	} else {
        		//Step 1. download
                String response = getData(urldisplay);
                // A status-code body or an empty body is not a JSON object, so this throws and the
                // outer catch returns null.
                JSONObject json = new JSONObject(response);
                JSONObject data = json.getJSONObject("data");
                if (data != null) {
                	// A missing data or is_silhouette member throws here as well and ends in the
                	// outer catch.
                	Boolean is_silhouette = data.getBoolean("is_silhouette");
                	// Placeholder pictures are neither downloaded nor cached, so profileBitmap
                	// stays null and the view is cleared.
                	if (is_silhouette == false) {
                		String get_image_url = data.getString("url");
                		InputStream  profileImage = new java.net.URL(get_image_url).openStream();
            	        
                        //Step 2. save to file
                        OutputStream output = new FileOutputStream(cacheFile);
                        try {
                    		byte[] buffer = new byte[1024] ;
                    		for (int length = 0; (length = profileImage.read(buffer)) != -1; ) {
                    		  output.write(buffer, 0, length);
                    		}
                    		output.flush() ;
                    	} catch (IOException e) {
                    	  // A broken download is not kept, so a later call downloads it again.
                    	  cacheFile.delete();
                    	  // Rethrowing reaches the outer catch, so the task returns null.
                    	  throw e;
                    	} finally {
                    	  // Output is closed before the decode below reads the file back, and both
                    	  // streams are released on success and on failure.
                    	  output.close();
                    	  profileImage.close();
                    	}
                        
                        //Step 3. read file into Bitmap
        		        profileBitmap = BitmapFactory.decodeFile(cacheFile.getPath());
        		        // Nor is a file that is no picture.
        		        if (profileBitmap == null) {
        		        	cacheFile.delete();
        		        }
                	}
                }
                
        	}
        } catch (Exception e) {
        	// Hashing, network, JSON and file errors all end in a null bitmap.
        	return null;
        }
        return profileBitmap;
    }
	
	/**
	 * The \A delimiter matches only at the start of input, so next() returns the whole stream as
	 * one token. An empty stream throws NoSuchElementException, which is turned into an empty
	 * string.
	 */
	String convertStreamToString(java.io.InputStream is) {
	    String s = "";
		java.util.Scanner scanner = new java.util.Scanner(is);
		
	    try {
	    	s = scanner.useDelimiter("\\A").next();
	    } catch (java.util.NoSuchElementException e) {
	    	s = "";
	    }
		return s;
	}

    @Override
	protected void onPostExecute(Bitmap result) {
        // A null result clears the view's image.
        bmImage.setImageBitmap(result);
    }
    
    /**
     * Hashes the ISO-8859-1 bytes of text and returns 40 lowercase hex digits. That charset writes
     * one byte per char, so text.length() covers every byte.
     */
    static public String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException  {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        
        byte[] shaHash = md.digest();
        return convertToHex(shaHash) ;
    }

    
    static private String convertToHex(byte[] data) { 
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) { 
            // Each byte gives two digits, high nibble first. The mask drops the sign bits, e.g.
            // byte 0xA5 (-91) gives 10 and then 5, written "a5".
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do { 
                if ((0 <= halfbyte) && (halfbyte <= 9)) 
                    buf.append((char) ('0' + halfbyte));
                else 
                    buf.append((char) ('a' + (halfbyte - 10)));
                // The second pass of the do-while writes the low nibble.
                halfbyte = data[i] & 0x0F;
            } while(++two_halfs < 2);
        } 
        return buf.toString();
    } 
}
