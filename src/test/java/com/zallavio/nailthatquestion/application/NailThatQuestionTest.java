/*
 * Covers the application object's own bookkeeping, all kept in the shared preferences file named
 * WordsInAPicSettingsFile: SHA-1 hex helpers and the device id, achievements and their reward
 * dialog, the splash-ad interval, start-up settings and locale, per-language and per-category
 * question queues, free clues and coins, and the timing of the Facebook invite. Achievement tests
 * build a throwaway activity whose RelativeLayout root receives any dialog, then read the dialog's
 * text back through a recursive walk of the view tree.
 */
package com.zallavio.nailthatquestion.application;

import static com.zallavio.nailthatquestion.TestApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavio.nailthatquestion.R;
import com.zallavio.nailthatquestion.TestApp;
import com.zallavio.nailthatquestion.dataaccess.DownloadFacebookImageTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NailThatQuestionTest {
	private NailThatQuestion app;
	private SharedPreferences settings;

	@Before
	public void setUp() {
		app = (NailThatQuestion) RuntimeEnvironment.getApplication();
		settings = app.getSharedPreferences("WordsInAPicSettingsFile", Context.MODE_PRIVATE);
	}

	@Test
	public void sha1IsTheDigestsHex() throws Exception {
		// Both helpers give the SHA-1 digest of "abc" as lowercase hex, so they hash and format
		// the same way.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", NailThatQuestion.SHA1("abc"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", DownloadFacebookImageTask.SHA1("abc"));
		String deviceId = app.getMyDeviceId(app);
		// The device id is 80 lowercase hex characters, and a second call returns the same value.
		assertTrue(deviceId.matches("[0-9a-f]{80}"));
		assertEquals(deviceId, app.getMyDeviceId(app));
	}

	private int reward(int id) {
		// Looks up the string resource named ACHIEVEMENT_<id>_REWARD at run time and parses it as
		// an int. A missing name makes getIdentifier return 0, so getString throws instead of
		// giving a reward.
		return Integer.parseInt(app.getString(app.getResources().getIdentifier("ACHIEVEMENT_" + id + "_REWARD", "string", app.getPackageName())));
	}

	private RelativeLayout root() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		RelativeLayout root = new RelativeLayout(activity);
		activity.setContentView(root);
		return root;
	}

	/**
	 * Walks the tree depth first and collects the text of every TextView, including Buttons, which
	 * are TextViews. Other groups are searched recursively, and any other view is skipped.
	 */
	private List<String> texts(ViewGroup group, List<String> into) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof TextView) {
				into.add(((TextView) group.getChildAt(i)).getText().toString());
			} else if (group.getChildAt(i) instanceof ViewGroup) {
				texts((ViewGroup) group.getChildAt(i), into);
			}
		}
		return into;
	}

	@Test
	public void solvedCountAchievementsAreGrantedOnceWithOneDialog() {
		RelativeLayout root = root();
		// Five solves is enough for achievements 1 and 2 but not 3. Both are granted in one check,
		// their rewards are added together, and a single dialog is shown.
		app.setTotalSolvedQuestionCount(5);
		int coins = app.getCoins();
		app.checkAchievements((Activity) root.getContext(), root);
		assertTrue(app.isAchievementComplete(1));
		assertTrue(app.isAchievementComplete(2));
		assertFalse(app.isAchievementComplete(3));
		assertEquals(coins + reward(1) + reward(2), app.getCoins());
		assertEquals(1, root.getChildCount());
		List<String> shown = texts(root, new ArrayList<String>());
		assertTrue(shown.contains(app.getString(R.string.ACHIEVEMENT_1_TITLE)));
		// The dialog shows the first achievement's reward as the number followed by " x".
		assertTrue(shown.contains(reward(1) + " x"));
		assertEquals(List.of("achievement"), ((TestApp) app).sounds);

		// A second check grants nothing already granted: the coins and the single dialog stay as
		// they were.
		app.checkAchievements((Activity) root.getContext(), root);
		assertEquals(coins + reward(1) + reward(2), app.getCoins());
		assertEquals(1, root.getChildCount());
	}

	@Test
	public void categoriesLanguagesAndSharesGrantTheirAchievements() {
		RelativeLayout root = root();
		Activity activity = (Activity) root.getContext();
		for (int category = 1; category <= 4; category++) {
			// Solving a level in four categories is not enough for achievement 16, and a fifth
			// category grants it. Achievement 17 waits for a level in a second language.
			app.nextLevel("en", category);
		}
		app.checkAchievements(activity, root);
		assertFalse(app.isAchievementComplete(16));
		assertFalse(app.isAchievementComplete(17));
		app.nextLevel("en", 5);
		app.checkAchievements(activity, root);
		assertTrue(app.isAchievementComplete(16));
		assertFalse(app.isAchievementComplete(17));
		app.nextLevel("sv", 1);
		app.checkAchievements(activity, root);
		assertTrue(app.isAchievementComplete(17));

		assertFalse(app.isAchievementComplete(18));
		// Recording one invited friend is enough for achievement 18.
		app.setInvited("2003");
		app.checkAchievements(activity, root);
		assertTrue(app.isAchievementComplete(18));
	}

	@Test
	public void splashAdsFollowTheServersIntervalUnlessAdFree() {
		// Before the server's settings arrive, no splash is shown, and repeated calls don't change
		// that.
		assertFalse(app.shouldShowSplash());
		assertFalse(app.shouldShowSplash());
		// The Vungle percentage of 30 shows the server's settings have loaded, and with them the
		// splash interval.
		waitUntil(() -> app.getFreeStoreVunglePercentage() == 30);
		long now = System.currentTimeMillis();
		// Writing lastSplash directly sets how long ago the last splash was shown. One minute ago
		// is too recent, three minutes ago is long enough, and a shown splash resets the clock, so
		// the call straight after returns false.
		settings.edit().putLong("lastSplash", now - 60 * 1000).commit();
		assertFalse(app.shouldShowSplash());
		settings.edit().putLong("lastSplash", now - 3 * 60 * 1000).commit();
		assertTrue(app.shouldShowSplash());
		assertFalse(app.shouldShowSplash());

		// Owning the ad-free SKU turns splashes off even an hour after the last one.
		app.setPurchased("nailthatquestion_adfree");
		settings.edit().putLong("lastSplash", now - 60 * 60 * 1000).commit();
		assertFalse(app.shouldShowSplash());
	}

	@Test
	public void startUpKeepsTheInstallTimeAndAppliesTheStoredLanguage() {
		assertEquals("en", settings.getString("SELECTED_LANGUAGE", null));
		// The install time is stored in seconds and recorded when the application is first
		// created. It is checked here to within 60 seconds of now.
		assertEquals(System.currentTimeMillis() / 1000, app.getInstallTime(), 60);
		settings.edit().putLong("install_time", 1000).commit();
		// Calling onCreate again keeps an install time that is already stored and doesn't replace
		// it with the current time.
		app.onCreate();
		assertEquals(1000, app.getInstallTime());
		assertEquals("en", settings.getString("SELECTED_LANGUAGE", null));

		settings.edit().putString("SELECTED_LANGUAGE", "sv").commit();
		// At start-up the stored language is applied to both the resource configuration and the
		// JVM default locale.
		app.onCreate();
		assertEquals(new Locale("sv"), app.getResources().getConfiguration().locale);
		assertEquals(new Locale("sv"), Locale.getDefault());
		assertEquals("sv", settings.getString("SELECTED_LANGUAGE", null));

		// A language code with an -r region part becomes a Locale with that country, while the
		// stored setting keeps the code exactly as given.
		app.setLocale("en-rGB");
		assertEquals(new Locale("en", "GB"), app.getResources().getConfiguration().locale);
		assertEquals(new Locale("en", "GB"), Locale.getDefault());
		assertEquals("en-rGB", settings.getString("SELECTED_LANGUAGE", null));
	}

	@Test
	public void questionQueueTakesTheHeadAndCountsSolves() {
		// With no ids stored, the queue reports -1.
		assertEquals(-1, app.getQuestionId("en", 7));
		app.setQuestionIds("en", 7, "[11,12]");
		// A second call adds to the queue instead of replacing it, so the queue becomes 11, 12,
		// 13, 14.
		app.setQuestionIds("en", 7, "[13,14]");
		assertEquals(11, app.getQuestionId("en", 7));
		// Skipping drops the head without counting a solve, while nextLevel drops the head and
		// adds one both to the count for this language and category and to the overall total.
		app.skipLevel("en", 7);
		assertEquals(12, app.getQuestionId("en", 7));
		assertEquals(0, app.getSolvedQuestionCount("en", 7));
		app.nextLevel("en", 7);
		assertEquals(13, app.getQuestionId("en", 7));
		assertEquals(1, app.getSolvedQuestionCount("en", 7));
		assertEquals(1, app.getTotalSolvedQuestionCount());

		// After this the queue holds ten ids (13 to 22) and hasQuestionIds reports false. An
		// eleventh id makes it true. The queue for another language with the same category is kept
		// apart.
		app.setQuestionIds("en", 7, "[15,16,17,18,19,20,21,22]");
		assertFalse(app.hasQuestionIds("en", 7));
		app.setQuestionIds("en", 7, "[23]");
		assertTrue(app.hasQuestionIds("en", 7));
		assertFalse(app.hasQuestionIds("sv", 7));
	}

	@Test
	public void freeCluesStopAtZeroAndCoinsStartAtAHundred() {
		// Each question starts with two free clues per language. Using more than two leaves the
		// count at 0 instead of going negative, and another question keeps its own two.
		assertEquals(2, app.getFreeClues(5, "en"));
		app.useFreeClue(5, "en");
		assertEquals(1, app.getFreeClues(5, "en"));
		app.useFreeClue(5, "en");
		app.useFreeClue(5, "en");
		assertEquals(0, app.getFreeClues(5, "en"));
		assertEquals(2, app.getFreeClues(6, "en"));

		// A new player starts with 100 coins.
		assertEquals(100, app.getCoins());
		app.increaseCoins(25);
		assertEquals(125, app.getCoins());
	}

	@Test
	public void cancelledInviteStaysSeenForFortyEightHoursThenShowsOnce() {
		assertFalse(app.isFacebookInviteSeen());
		app.setFacebookInviteSeen();
		app.setFacebookInviteCancelled();
		assertTrue(app.isFacebookInviteSeen());
		// Moving the stored cancel time back sets how long ago the invite was cancelled. At 47
		// hours it still counts as seen.
		settings.edit().putLong("facebook_invite_cancelled", System.currentTimeMillis() - 47 * 60 * 60 * 1000L).commit();
		assertTrue(app.isFacebookInviteSeen());
		settings.edit().putLong("facebook_invite_cancelled", System.currentTimeMillis() - 49 * 60 * 60 * 1000L).commit();
		// After 48 hours one call reports it unseen, and that call marks it seen again, so the
		// next call is true.
		assertFalse(app.isFacebookInviteSeen());
		assertTrue(app.isFacebookInviteSeen());
	}
}
