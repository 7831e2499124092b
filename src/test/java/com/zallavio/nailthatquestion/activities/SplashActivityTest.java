/*
 * Tests of the game screen, started the way the launcher starts it. The helpers read the board:
 * targets lists the LetterTarget views row by row, letterButton finds a visible letter, and solve
 * drags the right letter onto each unlocked target. withText and tap locate views by their text,
 * and pass moves the looper clock forward so delayed steps and transitions run. The tests cover
 * the introduction, finishing a level, wrong letters, reveal clues, the friends button and help
 * posts.
 */
package com.zallavio.nailthatquestion.activities;

import static com.zallavio.nailthatquestion.TestApp.centre;
import static com.zallavio.nailthatquestion.TestApp.drag;
import static com.zallavio.nailthatquestion.TestApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavio.nailthatquestion.R;
import com.zallavio.nailthatquestion.TestApp;
import com.zallavio.nailthatquestion.drag.DragLayer;
import com.zallavio.nailthatquestion.drag.LetterTarget;
import com.zallavio.nailthatquestion.gcm.GCMIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	private TestApp app;
	private SplashActivity activity;
	private RelativeLayout root;
	private DragLayer layer;

	@Before
	public void setUp() {
		app = (TestApp) RuntimeEnvironment.getApplication();
	}

	/** Starts the app as its launcher would, and waits for the board. */
	private void start() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		activity = (SplashActivity) Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		root = (RelativeLayout) activity.findViewById(R.id.splash_rootLayout);
		layer = (DragLayer) activity.findViewById(R.id.splash_dragLayer);
		// The board is built after the level loads, so start waits until there is at least one
		// target.
		waitUntil(() -> !targets().isEmpty());
	}

	private List<LetterTarget> targets() {
		List<LetterTarget> targets = new ArrayList<LetterTarget>();
		ViewGroup rows = (ViewGroup) activity.findViewById(R.id.splash_targets);
		for (int i = 0; i < rows.getChildCount(); i++) {
			for (int j = 0; j < ((ViewGroup) rows.getChildAt(i)).getChildCount(); j++) {
				targets.add((LetterTarget) ((ViewGroup) rows.getChildAt(i)).getChildAt(j));
			}
		}
		return targets;
	}

	private Button letterButton(char letter) {
		ViewGroup rows = (ViewGroup) activity.findViewById(R.id.splash_letters);
		for (int i = 0; i < rows.getChildCount(); i++) {
			for (int j = 0; j < ((ViewGroup) rows.getChildAt(i)).getChildCount(); j++) {
				Button button = (Button) ((ViewGroup) rows.getChildAt(i)).getChildAt(j);
				// Only visible buttons are matched, so a letter whose button is hidden is not
				// picked again; with repeated letters the first visible one wins.
				if (button.getVisibility() == View.VISIBLE && button.getText().toString().equals(letter + "")) {
					return button;
				}
			}
		}
		return null;
	}

	private void solve() {
		for (LetterTarget target : targets()) {
			// Locked targets were already filled by a reveal and are skipped.
			if (!target.isLocked()) {
				// Idling first lets the previous drop's UI work finish before the next drag
				// begins.
				shadowOf(Looper.getMainLooper()).idle();
				drag(layer, centre(letterButton(target.letter), layer), centre(target, layer));
			}
		}
	}

	/** The shown view under root whose text is the given one. */
	private static View withText(View view, String text) {
		// Depth-first, returning the first match and null when nothing matches.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void tap(String text) {
		View view = withText(root, text);
		// The text is the assertion's message, so a failure names the text that was not found.
		assertNotNull(text, view);
		view.performClick();
	}

	/**
	 * Unlike idle, this moves the clock forward, so runnables and animations due within millis run
	 * too.
	 */
	private void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void firstStartShowsTheIntroductionThenLevelOneIsSolvedByDragging() {
		start();
		// The first start also starts the GCM service with a registration_id.
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		assertNotNull(registration.getStringExtra("registration_id"));

		assertNotNull(withText(root, app.getString(R.string.INTRODUCTION_SCREEN1_TITLE)));
		for (int page = 2; page <= 5; page++) {
			tap(app.getString(R.string.INTRODUCTION_NEXT));
			pass(600);
			// Page titles are looked up by resource name; page 3, for example, uses
			// INTRODUCTION_SCREEN3_TITLE.
			assertNotNull(withText(root, app.getString(app.getResources().getIdentifier("INTRODUCTION_SCREEN" + page + "_TITLE", "string", app.getPackageName()))));
		}
		tap(app.getString(R.string.INTRODUCTION_CLOSE));
		pass(600);
		// A single child means the introduction overlay is gone and only the board remains.
		assertEquals(1, root.getChildCount());

		assertEquals(9, targets().size());
		assertEquals("Placeholder picture, stand-in server", ((TextView) activity.findViewById(R.id.splash_copyright)).getText().toString());
		int coins = app.getCoins();
		solve();
		int reward = Integer.parseInt(app.getString(R.string.ACHIEVEMENT_1_REWARD));
		// Finishing level 1 pays LEVEL_COINS plus the reward of achievement 1, which is granted in
		// the same step.
		assertEquals(coins + SplashActivity.LEVEL_COINS + reward, app.getCoins());
		assertEquals(2, app.getLevel());
		assertTrue(app.sounds.contains("complete"));
		assertNotNull(withText(root, SplashActivity.LEVEL_COINS + " x"));
		assertNotNull(withText(root, app.getString(R.string.ACHIEVEMENT_1_TITLE)));

		// The achievement overlay uses the same close text as the introduction.
		tap(app.getString(R.string.INTRODUCTION_CLOSE));
		pass(600);
		assertNull(withText(root, app.getString(R.string.ACHIEVEMENT_1_TITLE)));
		tap(app.getString(R.string.GAME_CONTINUE));
		// Level 2's board has 7 targets and loads asynchronously.
		waitUntil(() -> targets().size() == 7);
		assertEquals(1, root.getChildCount());
	}

	/**
	 * Marking the introduction as seen before start keeps its overlay off the board.
	 */
	private void seenIntroduction() {
		app.setIntroductionSeen();
		start();
		assertEquals(1, root.getChildCount());
	}

	@Test
	public void boardFilledWithWrongLettersIsNotSolved() {
		seenIntroduction();
		List<LetterTarget> targets = targets();
		for (int i = 0; i < targets.size(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Each target gets the next target's letter, wrapping around: with 9 targets, target 8
			// gets target 0's letter.
			drag(layer, centre(letterButton(targets.get((i + 1) % targets.size()).letter), layer), centre(targets.get(i), layer));
		}
		// Only the last sound is checked: a board filled wrongly ends with "incorrect".
		assertEquals(List.of("incorrect"), app.sounds.subList(app.sounds.size() - 1, app.sounds.size()));
		assertFalse(app.sounds.contains("complete"));
		assertEquals(1, app.getLevel());
		assertEquals(1, root.getChildCount());
	}

	@Test
	public void revealUsesAFreeClueAndLocksACorrectLetter() {
		seenIntroduction();
		Button reveal = (Button) activity.findViewById(R.id.splash_revealButton);
		LetterTarget first = targets().get(0);
		// Placing S first shows what a reveal does to an occupied target: afterwards it is locked
		// and empty, and the S button is shown again.
		drag(layer, centre(letterButton('S'), layer), centre(first, layer));
		assertTrue(first.isSet());

		// clue is the free-clue count expected after each reveal: 1, then 0.
		for (int clue = 1; clue >= 0; clue--) {
			assertTrue(reveal.isEnabled());
			reveal.performClick();
			tap(app.getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD1));
			// A copy is needed because the lambda can only capture an effectively final variable.
			int left = clue;
			waitUntil(() -> app.getFreeClues(1, "en") == left);
			pass(600);
		}
		assertTrue(first.isLocked());
		assertTrue(targets().get(1).isLocked());
		assertFalse(first.isSet());
		assertNotNull(letterButton('S'));
		assertFalse(reveal.isEnabled());
	}

	@Test
	public void levelCompleteFriendsButtonOpensTheFriendsList() {
		seenIntroduction();
		solve();
		tap(app.getString(R.string.LEVEL_COMPLETE_CHECKOUT_FRIENDS));
		waitUntil(() -> targets().size() == 7);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FacebookFriendsStatusActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void helpPostsTheLinkAndThePictureWithTheTypedText() throws Exception {
		TestApp.openFacebookSession(app);
		seenIntroduction();
		// Each map is one Graph post, with its path and form fields.
		List<Map<String, String>> posts = StandInServer.start().graphPosts;

		activity.findViewById(R.id.splash_helpButton).performClick();
		tap(app.getString(R.string.FACEBOOK_HELP_DIALOG_POST_LINK));
		pass(600);
		waitUntil(() -> posts.size() == 1);
		assertEquals("me/feed", posts.get(0).get("path"));
		assertEquals("https://www.quizapp.example/facebook-objects/question.php?question=1&l=en", posts.get(0).get("link"));

		activity.findViewById(R.id.splash_helpButton).performClick();
		((EditText) withText(root, app.getString(R.string.FACEBOOK_HELP_TEXT))).setText("Which word is this?");
		tap(app.getString(R.string.FACEBOOK_HELP_DIALOG_UPLOAD_SCREENSHOT));
		pass(600);
		waitUntil(() -> posts.size() == 2);
		assertEquals("me/photos", posts.get(1).get("path"));
		assertEquals("Which word is this?", posts.get(1).get("message"));
		// The picture field is only checked for a positive whole number.
		assertTrue(Integer.parseInt(posts.get(1).get("picture")) > 0);
		assertTrue(app.hasFacebookShared());
	}
}
