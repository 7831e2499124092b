package com.zallavio.nailthatquestion.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.zallavio.nailthatquestion.R;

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
			assertEquals(activity.getString(activity.getResources().getIdentifier("ACHIEVEMENT_" + n + "_TITLE", "string", activity.getPackageName())), title.getText().toString());
			String reward = activity.getString(activity.getResources().getIdentifier("ACHIEVEMENT_" + n + "_REWARD", "string", activity.getPackageName()));
			assertTrue(text.getText().toString(), text.getText().toString().contains(reward + " coins"));
		}
	}
}
