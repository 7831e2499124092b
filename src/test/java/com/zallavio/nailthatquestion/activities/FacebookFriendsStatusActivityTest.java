/*
 * Tests of the Facebook friends screen, run under Robolectric against the Graph data that
 * StandInServer serves. setUp opens a session with every permission, starts the activity and runs
 * the main looper until the list's adapter has rows; the tests then read rows through the adapter
 * instead of the laid-out ListView. The invite helper clicks a row's invite and answers Facebook's
 * request dialog by handing a redirect address to its WebViewClient. The server instance is
 * shared, so one test can add to its data before starting a second activity.
 */
package com.zallavio.nailthatquestion.activities;

import static com.zallavio.nailthatquestion.TestApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallavio.nailthatquestion.R;
import com.zallavio.nailthatquestion.TestApp;
import com.zallavio.nailthatquestion.models.FacebookUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookFriendsStatusActivityTest {
	private TestApp app;
	private FacebookFriendsStatusActivity activity;
	private ListView list;

	@Before
	public void setUp() {
		app = (TestApp) RuntimeEnvironment.getApplication();
		TestApp.openFacebookSession(app);
		activity = Robolectric.setupActivity(FacebookFriendsStatusActivity.class);
		list = (ListView) activity.findViewById(R.id.facebookFriends_listView);
		// The adapter is checked for null as well as emptiness because it is only set once the
		// friends arrive; waitUntil runs the main looper so queued results reach the UI, and fails
		// after ten seconds.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
	}

	/**
	 * A null convertView makes the adapter build a new view on each call, so a row can be read
	 * whether or not the ListView laid it out, and two calls for one position give two separate
	 * views.
	 */
	private View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void friendsArePlayingFirstThenTheOthersEachSortedByName() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((FacebookUser) list.getAdapter().getItem(i)).Name);
		}
		// Header rows are FacebookUser items too, whose Name is the header text, so the expected
		// order is: playing header, players by name, non-playing header, the rest by name.
		assertEquals(List.of(app.getString(R.string.FACEBOOK_FRIENDS_PLAYING), "Adam Ash", "Zoe Zed",
				app.getString(R.string.FACEBOOK_FRIENDS_NON_PLAYING), "Ben Birch", "Mia Moss"), names);
		assertEquals(0, ((FacebookUser) list.getAdapter().getItem(1)).Score);
		assertEquals("12", ((TextView) row(2).findViewById(R.id.facebookUser_levelText)).getText().toString());
		// Row 2 is Zoe Zed, a player, so no invite is offered; rows 4 and 5 are the non-players,
		// which do offer one.
		assertEquals(View.GONE, row(2).findViewById(R.id.facebookUser_inviteContainer).getVisibility());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.facebookUser_headerTitle).getVisibility());
		for (int i = 4; i <= 5; i++) {
			assertEquals(View.VISIBLE, row(i).findViewById(R.id.facebookUser_inviteContainer).getVisibility());
		}
		assertTrue(app.isFacebookConnected());

		// Zoe's picture comes through the list; Ben's is a silhouette, so his row's load ends with none.
		ImageView picture = (ImageView) row(2).findViewById(R.id.facebookUser_profileImage);
		ImageView silhouette = (ImageView) row(4).findViewById(R.id.facebookUser_profileImage);
		waitUntil(() -> picture.getDrawable() != null && silhouette.getDrawable() != null);
		assertNotNull(((BitmapDrawable) picture.getDrawable()).getBitmap());
		// The silhouette's load still sets a BitmapDrawable, but one without a bitmap, which is
		// why both drawables are waited for before either is checked.
		assertNull(((BitmapDrawable) silhouette.getDrawable()).getBitmap());
	}

	@Test
	public void friendThatFailsToParseIsLeftOut() throws Exception {
		// Adds a friend with nothing but an id, then opens a second screen; the count matching the
		// setUp list shows the entry added no row and no header.
		StandInServer.start().graphData().getJSONArray("friends").put(new JSONObject().put("id", "2005"));
		ListView again = (ListView) Robolectric.setupActivity(FacebookFriendsStatusActivity.class).findViewById(R.id.facebookFriends_listView);
		waitUntil(() -> again.getAdapter() != null && again.getAdapter().getCount() > 0);
		assertEquals(list.getAdapter().getCount(), again.getAdapter().getCount());
	}

	@Test
	public void declinedPermissionIsNotAskedForAgain() {
		// Leaves out publish_stream and publish_actions, so the screen starts a request for them,
		// and cancelling that request stands for declining.
		TestApp.openFacebookSession(app, "email", "user_games_activity", "friends_games_activity");
		FacebookFriendsStatusActivity asking = Robolectric.setupActivity(FacebookFriendsStatusActivity.class);
		ShadowActivity.IntentForResult request = shadowOf(asking).getNextStartedActivityForResult();
		assertNotNull(request);
		shadowOf(asking).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(asking).getNextStartedActivityForResult());
	}

	/** Taps the row's invite, and has Facebook's request dialog come back with the given address. */
	private void invite(int position, String redirect) {
		View row = row(position);
		row.findViewById(R.id.facebookUser_inviteText).performClick();
		// The invite is hidden as soon as it is clicked, before the dialog has answered.
		assertEquals(View.GONE, row.findViewById(R.id.facebookUser_inviteContainer).getVisibility());
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView web = findWebView(dialog.getWindow().getDecorView());
		// The fbconnect address stands for how the dialog's page ended; in the success form
		// "to%5B0%5D" is "to[0]" URL-encoded, and it carries the invited id 2004.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
	}

	/**
	 * Depth-first search that returns the first WebView found, or null when the tree has none.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = findWebView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void sentInviteIsStoredAndPaidWithACoin() {
		int coins = app.getCoins();
		invite(4, "fbconnect://success?request=777&to%5B0%5D=2004");
		assertTrue(app.hasInvited("2004"));
		assertEquals(coins + 1, app.getCoins());
		TextView coinsText = (TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.actionBar_coinsText);
		assertEquals(String.valueOf(coins + 1), coinsText.getText().toString());
		// row builds a new view, so a hidden invite here shows the invite is remembered beyond the
		// view that was clicked.
		assertEquals(View.GONE, row(4).findViewById(R.id.facebookUser_inviteContainer).getVisibility());
	}

	@Test
	public void cancelledInviteStoresNothing() {
		int coins = app.getCoins();
		invite(5, "fbconnect://cancel");
		// A cancelled dialog shows a toast and leaves both the invite record and the coin count
		// unchanged.
		assertEquals("Invite cancelled", ShadowToast.getTextOfLatestToast());
		assertFalse(app.hasInvited("2003"));
		assertEquals(coins, app.getCoins());
	}
}
