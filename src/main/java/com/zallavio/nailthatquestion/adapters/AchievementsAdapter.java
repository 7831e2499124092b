/*
 * Builds each achievement row of a list. It inflates or reuses a row view, picks the complete or
 * incomplete drawable from the application's record of finished achievements, and fills in the
 * title and reward text in the bundled font.
 */
package com.zallavio.nailthatquestion.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallavio.nailthatquestion.R;
import com.zallavio.nailthatquestion.application.NailThatQuestion;
import com.zallavio.nailthatquestion.models.Achievement;

import java.util.List;

public class AchievementsAdapter extends ArrayAdapter<Achievement> {
	
	String response;
	Context context;
	int resource;
	
	/**
	 * The resource is kept because getView inflates that layout itself for every new row.
	 */
	public AchievementsAdapter(Context context, int resource, List<Achievement> items) {
		super(context, resource, items);
		this.resource = resource;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Achievement achievement = getItem(position);
		LinearLayout achievementView;
        
        // A new row inflates the resource into a fresh LinearLayout with attachToRoot true, so the
        // wrapper is what gets returned. A recycled row is cast back to LinearLayout, which holds
        // only while every row handed out here is such a wrapper.
        if (convertView == null) {
        	achievementView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
                vi = (LayoutInflater)getContext().getSystemService(inflater);
            vi.inflate(resource, achievementView, true);
        } else {
        	achievementView = (LinearLayout) convertView;
        }
        
        TextView achievementTitle = (TextView) achievementView.findViewById(R.id.achievement_title);
        TextView achievementText = (TextView) achievementView.findViewById(R.id.achievement_text);
        ImageView achievementImage = (ImageView) achievementView.findViewById(R.id.achievement_image);
        
        NailThatQuestion ntq = (NailThatQuestion)this.context.getApplicationContext();
        int imageIdentifier;
        
        // Drawable names follow the achievement Id, with a suffix for unfinished ones: Id 3 looks
        // up achievement_3 when complete and achievement_3_incomplete otherwise.
        if (ntq.isAchievementComplete(achievement.Id))
        	imageIdentifier = context.getResources().getIdentifier("achievement_" + achievement.Id, "drawable", "com.zallavio.nailthatquestion");
        else
        	imageIdentifier = context.getResources().getIdentifier("achievement_" + achievement.Id + "_incomplete", "drawable", "com.zallavio.nailthatquestion");
        
        // getIdentifier returns 0 when no such drawable exists
        if (imageIdentifier != 0)
        	achievementImage.setImageDrawable(context.getResources().getDrawable(imageIdentifier));
        
        Typeface typefaceLilitaOne = Typeface.createFromAsset(getContext().getAssets(),"fonts/LilitaOne-Regular.ttf");
        achievementTitle.setTypeface(typefaceLilitaOne);
        achievementText.setTypeface(typefaceLilitaOne);
        
        achievementTitle.setText(achievement.Title);
        // Text is used as a format string with the reward passed in as a string, so Text "Win %s
        // coins" with Reward 50 shows "Win 50 coins".
        achievementText.setText(String.format(achievement.Text, achievement.Reward + ""));
		
	    return achievementView;
	}
}
