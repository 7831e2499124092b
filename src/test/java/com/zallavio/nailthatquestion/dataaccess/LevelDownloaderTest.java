package com.zallavio.nailthatquestion.dataaccess;

import static com.zallavio.nailthatquestion.TestApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.zallavio.nailthatquestion.TestApp;
import com.zallavio.nailthatquestion.application.NailThatQuestion;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LevelDownloaderTest {
	private NailThatQuestion app;
	/**
	 * A successful download reports downloaded and then completed. Every failure path shown
	 * reports only completed.
	 */
	private final List<String> calls = new ArrayList<String>();
	private final LevelDownloader.LevelDownloaderCompleteListener listener = new LevelDownloader.LevelDownloaderCompleteListener() {
		public void levelDownloadCompleted() { calls.add("completed"); }
		public void levelDownloaded() { calls.add("downloaded"); }
	};

	@Before
	public void setUp() {
		app = (NailThatQuestion) RuntimeEnvironment.getApplication();
	}

	@Test
	public void levelIsStoredWithItsImage() throws Exception {
		new LevelDownloader(app, listener, 1);
		waitUntil(() -> calls.size() == 2);
		assertEquals(List.of("downloaded", "completed"), calls);
		JSONObject level = app.getDownloadedLevel(1);
		assertEquals("RED", level.getString("word1"));
		assertEquals("SUN", level.getString("word2"));
		assertEquals("SET", level.getString("word3"));
		assertEquals("Placeholder picture, stand-in server", level.getString("copyright"));
		// An unlock time of 0 is stored for this level.
		assertEquals(0, level.getLong("unlock_time"));
		assertTrue(new File(app.getCacheDir(), "level_1.jpg").length() > 0);
		// The stored top level for English is now 1.
		assertEquals(1, app.getMaxLevel("en"));
	}

	@Test
	public void levelAboveTheServersOnlyCompletes() {
		new LevelDownloader(app, listener, 4);
		waitUntil(() -> calls.size() == 1);
		assertEquals(List.of("completed"), calls);
		// For a level that was never stored, getDownloadedLevel returns an object without the word
		// fields instead of null.
		assertFalse(app.getDownloadedLevel(4).has("word1"));
	}

	@Test
	public void serverErrorOnlyCompletes() throws Exception {
		// API_URL is a static field. Pointing it at a path the server doesn't serve makes the
		// level request fail.
		NailThatQuestion.API_URL = StandInServer.start().baseUrl + "missing/";
		new LevelDownloader(app, listener, 1);
		waitUntil(() -> calls.size() == 1);
		assertEquals(List.of("completed"), calls);
	}

	@Test
	public void imageThatBreaksOffFailsAndLeavesNoFile() throws Exception {
		DownloadLevelTask task = new DownloadLevelTask(app.getCacheDir(), TestApp.breakingServer() + "level.jpg", 7);
		task.execute();
		// get() blocks until the task ends. It returns false, and the partly written image file is
		// gone.
		assertFalse(task.get());
		assertFalse(new File(app.getCacheDir(), "level_7.jpg").exists());
	}

	@Test
	public void withoutAConnectionItSaysSoAndCompletesAtOnce() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing both mobile and Wi-Fi network info leaves the device without a connection.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		new LevelDownloader(app, listener, 1);
		// No wait is needed here: with no connection, the completion call is made before the
		// constructor returns, and a toast is shown.
		assertEquals(List.of("completed"), calls);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not download level"));
	}
}
