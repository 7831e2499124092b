/*
 * Lists every achievement with its title, text and reward, all built from string resources. Each
 * resume rebuilds the list in loadAchievements, binds it through a fresh adapter in
 * refreshListView, and then updates the level label in the custom action bar. The bar icon and the
 * Home item both close the screen, and the coins button is hidden.
 */
package com.zallavio.nailthatquestion.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.zallavio.nailthatquestion.R;
import com.zallavio.nailthatquestion.adapters.AchievementsAdapter;
import com.zallavio.nailthatquestion.application.NailThatQuestion;
import com.zallavio.nailthatquestion.models.Achievement;

import java.util.ArrayList;

public class TrophyRoomActivity extends SherlockActivity {
	
	/**
	 * Rebuilt from scratch on every resume.
	 */
	private ArrayList<Achievement> achievements;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.trophy_room);
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setIcon(android.R.color.transparent);	
		
		// Add the action bar xml
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		View view = getLayoutInflater().inflate(R.layout.action_bar_layout, null);		
		getSupportActionBar().setCustomView(view, layout);

		LinearLayout coinsButtonLayout = (LinearLayout)view.findViewById(R.id.actionBar_coinsButton);
		// The coins button is hidden on this screen.
		coinsButtonLayout.setVisibility(View.GONE);

        Button iconButton = (Button)view.findViewById(R.id.actionBar_iconButton);
        iconButton.setOnClickListener(new Button.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The custom bar's icon works as a back button by closing this activity.
				finish();
			}
		});
        
        Typeface typefaceLevelLabel = Typeface.createFromAsset(getAssets(), "fonts/framd.ttf");
        TextView tv_level = (TextView)view.findViewById(R.id.actionBar_currentLevel_level);
        tv_level.setTypeface(typefaceLevelLabel);		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		// Analytics tracking starts here and stops in onStop, matching the visible lifetime.
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getTracker().sendView("Trophy Room");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Logs 'install' and 'app activate' App Events.
		AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_app_id));
		
		// Achievements are reloaded each time the screen returns to the front.
		loadAchievements();
		updateLevel();		
	}
	
	private void updateLevel()
	{
		// Update level label
		NailThatQuestion ntq = (NailThatQuestion)getApplicationContext();
		
		TextView tv_level = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.actionBar_currentLevel_level);
		// Shows one past the solved count: 9 solved shows level 10.
		tv_level.setText(String.valueOf(ntq.getTotalSolvedQuestionCount() +1));
	}
	
	private void loadAchievements() {
		achievements = new ArrayList<Achievement>();
		// ACHIEVEMENT_COUNT must hold a plain integer; it sets how many numbered resource sets are
		// read, starting at 1.
		int achievementsCount = Integer.parseInt( getResources().getString(R.string.ACHIEVEMENT_COUNT));
		
		for(int i=1; i <= achievementsCount; i++) {
			// For example, i = 2 looks up ACHIEVEMENT_2_TITLE, ACHIEVEMENT_2_TEXT and
			// ACHIEVEMENT_2_REWARD.
			String titleS = "ACHIEVEMENT_" + i + "_TITLE";
			String textS = "ACHIEVEMENT_" + i + "_TEXT";
			String rewardS = "ACHIEVEMENT_" + i + "_REWARD";
			
			// Lookup is by name in this package. A missing string gets id 0, and getString then
			// throws Resources.NotFoundException, so every index up to the count needs all three
			// strings.
			int titleI = getResources().getIdentifier(titleS, "string", "com.zallavio.nailthatquestion");
			int textI = getResources().getIdentifier(textS, "string", "com.zallavio.nailthatquestion");
			int rewardI = getResources().getIdentifier(rewardS, "string", "com.zallavio.nailthatquestion");
			
			String title = getResources().getString(titleI);
			String text = getResources().getString(textI);
			// The reward string must parse as an int, or a NumberFormatException ends the load.
			int reward = Integer.parseInt( getResources().getString(rewardI) );
			
			// The loop index becomes the achievement's number, so numbering runs 1 to the count.
			Achievement achievement = new Achievement(i, title, text, reward);
			achievements.add(achievement);
		}
		
		refreshListView();
	}
	
	private void refreshListView()
	{
		ListView listView = (ListView)findViewById(R.id.trophyRoom_listView);		
		
		// A new adapter per call binds the freshly built list.
		AchievementsAdapter achievementsAdapter = new AchievementsAdapter(this, R.layout.achievement_item, achievements);
		listView.setAdapter(achievementsAdapter);
		achievementsAdapter.notifyDataSetChanged();
	}	

}
