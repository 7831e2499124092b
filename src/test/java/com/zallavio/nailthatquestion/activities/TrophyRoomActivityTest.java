/*
 * Tests of the trophy room list: each of the twenty achievements shows its title and reward, and
 * its image switches from the incomplete drawable to the complete one once the achievement is
 * granted.
 */
package com.zallavio.nailthatquestion.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallavio.nailthatquestion.R;
import com.zallavio.nailthatquestion.application.NailThatQuestion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrophyRoomActivityTest {
	@Test
	public void listsAllAchievementsWithTitleAndReward() {
		TrophyRoomActivity activity = Robolectric.setupActivity(TrophyRoomActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.trophyRoom_listView);
		assertEquals(20, list.getAdapter().getCount());
		for (int i = 0; i < 20; i++) {
			TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.achievement_title);
			TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.achievement_text);
			int n = i + 1;
			// Position i shows achievement i + 1, and its strings are found by the resource names
			// ACHIEVEMENT_n_TITLE and ACHIEVEMENT_n_REWARD.
			assertEquals(activity.getString(activity.getResources().getIdentifier("ACHIEVEMENT_" + n + "_TITLE", "string", activity.getPackageName())), title.getText().toString());
			String reward = activity.getString(activity.getResources().getIdentifier("ACHIEVEMENT_" + n + "_REWARD", "string", activity.getPackageName()));
			// The row text is the assertion's message; the check needs the reward followed by "
			// coins" somewhere in it.
			assertTrue(text.getText().toString(), text.getText().toString().contains(reward + " coins"));
		}
	}

	@Test
	public void grantedAchievementShowsItsCompleteImage() {
		TrophyRoomActivity activity = Robolectric.setupActivity(TrophyRoomActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.trophyRoom_listView);
		assertEquals(R.drawable.achievement_1_incomplete, image(list, 0));
		((NailThatQuestion) activity.getApplication()).setAchievementComplete(1);
		assertEquals(R.drawable.achievement_1, image(list, 0));
		assertEquals(R.drawable.achievement_2_incomplete, image(list, 1));
	}

	private static int image(ListView list, int position) {
		ImageView image = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.achievement_image);
		// getCreatedFromResId gives the resource the drawable was loaded from, which is how the
		// two images are told apart.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}
}
