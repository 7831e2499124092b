package com.zallavio.qiiwidb;

import android.content.Context;
import android.content.SharedPreferences;

import com.zallavio.qiiwidb.net.AsyncTaskCompleteListener;
import com.zallavio.qiiwidb.net.HttpPostTask;
import com.zallavio.qiiwidb.net.PostURL;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;

/**
 * Client of the game's account service. It keeps the service's base address and the app context
 * that users and the installation are stored under.
 */
public final class ZallavioDB {
	private static String server;
	private static Context context;

	private ZallavioDB() {}

	/**
	 * server is the service's base address, ending in a slash; each call posts to a page below it.
	 */
	public static void initialize(Context c, String server) {
		ZallavioDB.context = c.getApplicationContext();
		ZallavioDB.server = server;
	}

	static boolean isInitialized() {
		return context != null;
	}

	static SharedPreferences preferences() {
		return context.getSharedPreferences("ZallavioDB", Context.MODE_PRIVATE);
	}

	/**
	 * Posts name and value pairs, as in ("id", "7", "coins", "3"), to the given page.
	 */
	static void post(String page, AsyncTaskCompleteListener<String> listener, String... fields) {
		PostURL url = new PostURL();
		url.Url = server + "qiiwidb/" + page;
		url.Params = new ArrayList<>();
		for (int i = 0; i < fields.length; i += 2) {
			url.Params.add(new BasicNameValuePair(fields[i], fields[i + 1]));
		}
		new HttpPostTask(listener).execute(url);
	}
}
