/*
 * Fetches the text at a URL on a background thread and hands it, with that URL, to an optional
 * listener on the UI thread. The body comes back with line breaks removed. A non-200 response
 * yields only the status code as text, and a protocol or I/O failure yields whatever was read
 * before it. Requests carry a user agent built from the Android release and API level.
 */
package com.zallavio.nailthatquestion.dataaccess;

import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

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

public class JsonDownloadTask extends AsyncTask<String, Object, String> {
    private String url;
    private AsyncTaskCompleteListener<String> callback;
            
    /**
     * No listener is set, so the fetched text is discarded.
     */
    public JsonDownloadTask() {};

    public JsonDownloadTask(AsyncTaskCompleteListener<String> listener) {
        this.callback = listener;        
    }
    
	@Override
    protected String doInBackground(String... param) {
	    // Stored so that onPostExecute can report which URL this result belongs to; only the first
	    // argument is used.
	    this.url = param[0];
        BufferedReader reader=null;
        StringBuilder sb = new StringBuilder();
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setContentCharset(params, "utf-8"); 
        HttpClient httpclient = new DefaultHttpClient();
               
        String androidOS = android.os.Build.VERSION.RELEASE;
        int  androidAPI  = Build.VERSION.SDK_INT;
        // E.g. release 4.4 on API 19 gives "Android 4.4 (SDK 19)".
        String userAgent = "Android "+androidOS+" (SDK "+androidAPI+")";
        
        HttpProtocolParams.setUserAgent(httpclient.getParams(), userAgent);
        HttpGet request = new HttpGet(param[0]);
        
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
            // Callers parse the result as JSON, so a body such as "500" fails to parse and is
            // handled as an error.
            sb.append(statusCode);
          }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
        return sb.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread, so the listener may update views directly.
        if(callback != null) {
            callback.onTaskComplete(result, url);
        }
    }
}
