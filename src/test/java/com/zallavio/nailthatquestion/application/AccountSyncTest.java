/*
 * Checks how the player's account on the game server and the Facebook score are kept in step once
 * Facebook is connected, using a local HTTP server started by StandInServer. Connecting either
 * signs up a new user with the local coins or logs in to the user that matches the Facebook
 * identity. Later syncs take the server's coins, and local coin changes are pushed back. The
 * solved-question total and the Facebook score move toward the higher of the two.
 */
package com.zallavio.nailthatquestion.application;

import static com.zallavio.nailthatquestion.TestApp.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.zallavio.nailthatquestion.TestApp;
import com.zallavio.qiiwidb.ZallavioUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.StandInServer;

/**
 * The player's account on the game's server and their score on Facebook, kept in step once the
 * player connects Facebook.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {
	private NailThatQuestion app;
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		app = (NailThatQuestion) RuntimeEnvironment.getApplication();
		// The server is started before the Facebook session is opened, so the session and
		// everything after it reach this server's user, installation and graph records.
		server = StandInServer.start();
		TestApp.openFacebookSession(app);
	}

	private JSONObject installation() {
		// Returns an empty object until the server holds an installation, so the has and optString
		// checks in waitUntil stay false instead of throwing. With several installations it takes
		// the first one the map's iterator gives.
		return server.installations.isEmpty() ? new JSONObject() : server.installations.values().iterator().next();
	}

	private int facebookScore() throws Exception {
		// Reads the score field of the first entry in the server's graph scores array.
		return server.graphData().getJSONArray("scores").getJSONObject(0).getInt("score");
	}

	@Test
	public void newPlayerIsSignedUpWithTheLocalCoinsAndLaterSyncsTakeTheServersCoins() throws Exception {
		app.setCoins(150);
		app.setFacebookConnected();
		waitUntil(() -> installation().has("user_id"));
		JSONObject user = server.users.get("u1");
		assertEquals("1001", user.getString("facebook_id"));
		assertEquals("tp-1001", user.getString("third_party_id"));
		assertEquals("pat@player.example", user.getString("email"));
		// A player the server doesn't know is created with the Facebook id, the third-party id,
		// the email and the 150 coins held locally, and the installation is linked to the new user
		// id.
		assertEquals(150, user.getInt("coins"));
		assertEquals("u1", installation().getString("user_id"));

		user.put("coins", 500);
		// Once the player is signed up, a sync takes the server's coins: the server's 500 replaces
		// the local 150. The null completion callback is accepted.
		app.syncZallavioDBUser(app, null);
		waitUntil(() -> app.getCoins() == 500);

		// Raising the local coins by 7 pushes the new total to the server: 500 + 7 = 507 on both
		// sides.
		app.increaseCoins(7);
		waitUntil(() -> user.optInt("coins") == 507);
		assertEquals(507, app.getCoins());
	}

	private void knownPlayer() throws Exception {
		// Puts a user with the same Facebook and third-party ids as the open session and 300 coins
		// on the server, so connecting logs in to this user instead of creating a new one.
		server.users.put("u9", new JSONObject().put("id", "u9").put("facebook_id", "1001").put("third_party_id", "tp-1001")
				.put("email", "pat@player.example").put("coins", 300));
	}

	@Test
	public void knownPlayerIsLoggedInAndTakesAHigherFacebookScore() throws Exception {
		knownPlayer();
		app.setFacebookConnected();
		waitUntil(() -> app.getCoins() == 300 && "u9".equals(installation().optString("user_id")));
		// A single stored user shows that logging in created no second account.
		assertEquals(1, server.users.size());
		// The local solved total rises to the Facebook score of 3, and that score is left as it
		// was.
		waitUntil(() -> app.getTotalSolvedQuestionCount() == 3);
		assertEquals(3, facebookScore());
	}

	@Test
	public void failedFetchOfTheAccountStillCompletesTheSync() throws Exception {
		knownPlayer();
		app.setFacebookConnected();
		waitUntil(() -> "u9".equals(installation().optString("user_id")));
		server.users.clear();
		boolean[] completed = {false};
		// With the user gone from the server, the account fetch fails, yet the completion callback
		// still runs.
		app.syncZallavioDBUser(app, () -> completed[0] = true);
		waitUntil(() -> completed[0]);
	}

	@Test
	public void lowerFacebookScoreIsReplacedByTheLocalTotal() throws Exception {
		knownPlayer();
		// The local total of 10 is higher than the Facebook score, so it is posted to Facebook and
		// the local total stays 10.
		app.setTotalSolvedQuestionCount(10);
		app.setFacebookConnected();
		waitUntil(() -> {
			try {
				return facebookScore() == 10;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertEquals(10, app.getTotalSolvedQuestionCount());
		assertEquals(1, server.users.size());
	}

	@Test
	public void solvedQuestionIsPostedAsAnAnswer() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// Solving question 7 in Swedish posts an answer action whose question parameter carries
		// question=7 and l=sv.
		app.postQuestionComplete(7, "sv", activity);
		waitUntil(() -> !server.graphPosts.isEmpty());
		Map<String, String> post = server.graphPosts.get(0);
		assertEquals("me/YOUR_APP_NAMESPACE:answer", post.get("path"));
		assertEquals("https://www.quizapp.example/facebook-objects/question.php?question=7&l=sv", post.get("question"));
	}
}
