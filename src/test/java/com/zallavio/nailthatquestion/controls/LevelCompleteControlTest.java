/*
 * Checks that the level-complete dialog acts on only one next-level tap and that it leaves the
 * root layout empty once closed. The dialog is shown on a RelativeLayout root, and its buttons are
 * found by view id and clicked. A listener records each callback in order.
 */
package com.zallavio.nailthatquestion.controls;

import static com.zallavio.nailthatquestion.TestApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LevelCompleteControlTest {
	@Test
	public void onlyTheFirstOfTheFriendsAndNextTapsLoadsALevel() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		RelativeLayout root = new RelativeLayout(activity);
		activity.setContentView(root);
		List<String> told = new ArrayList<String>();
		LevelCompleteControl control = new LevelCompleteControl(activity, root, 10, 1);
		control.setEventListener(new LevelCompleteControl.LevelCompleteControlEventListener() {
			public void loadNextLevel() { told.add("next level"); }
			public void checkoutFriends() { told.add("friends"); }
			public void bragLevelComplete() { told.add("brag"); }
		});
		control.showDialog();

		// Three taps, two on 1004 and one on 1003, must give exactly one "next level" and one
		// "friends" report in that order, so the repeated tap has to be ignored.
		root.findViewById(1004).performClick();
		root.findViewById(1004).performClick();
		root.findViewById(1003).performClick();
		// The reports can arrive off the test thread, so the test waits for them. It then gives
		// late callbacks time to arrive and advances the main looper 600 ms so any posted removal
		// of the dialog runs before the checks.
		waitUntil(() -> told.size() >= 2);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(List.of("next level", "friends"), told);
		assertEquals(0, root.getChildCount());
	}
}
