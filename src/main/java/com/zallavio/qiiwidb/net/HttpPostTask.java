package com.zallavio.qiiwidb.net;

import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Posts a PostURL's fields form-encoded to its address and hands the response body and the
 * address to the listener on the UI thread. The fields are encoded as ISO-8859-1, HTTP's default,
 * so text that callers turned into UTF-8 bytes first arrives as UTF-8. A failed request gives an
 * empty result.
 */
public class HttpPostTask extends AsyncTask<PostURL, Void, String> {
	private AsyncTaskCompleteListener<String> callback;
	private String url;

	public HttpPostTask(AsyncTaskCompleteListener<String> listener) {
		this.callback = listener;
	}

	@Override
	protected String doInBackground(PostURL... postUrls) {
		url = postUrls[0].Url;
		try {
			HttpPost request = new HttpPost(url);
			request.setEntity(new UrlEncodedFormEntity(postUrls[0].Params));
			HttpResponse response = new DefaultHttpClient().execute(request);
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (callback != null) {
			callback.onTaskComplete(result, url);
		}
	}
}
