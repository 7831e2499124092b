/*
 * Fills a list of Facebook friends in which a user whose UserId is "-1" stands for a section
 * header that shows only its Name. Other rows show the friend's name and a profile picture,
 * fetched in the background from the Graph API with the active session's token. Friends who have
 * the app show their level, and the rest get an invite button unless the application records them
 * as already invited. Tapping invite passes the row position to the invite handler and hides the
 * button.
 */
package com.zallavio.nailthatquestion.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.zallavio.nailthatquestion.R;
import com.zallavio.nailthatquestion.activities.IFacebookInviteActivity;
import com.zallavio.nailthatquestion.application.NailThatQuestion;
import com.zallavio.nailthatquestion.dataaccess.DownloadFacebookImageTask;
import com.zallavio.nailthatquestion.models.FacebookUser;

import java.util.List;

public class FacebookUserAdapter extends ArrayAdapter<FacebookUser> {

	/** The Graph address the profile pictures are asked at, ending in a slash. */
	public static String GRAPH_URL = "https://graph.facebook.com/";

	String response;
	Context context;
	int resource;
	
	/**
	 * Receives invite taps. The three-argument constructor takes it from the context, so that
	 * context must implement IFacebookInviteActivity or the cast fails.
	 */
	IFacebookInviteActivity facebookInviteActivity;
	
	public FacebookUserAdapter(Context context, int resource, List<FacebookUser> items) {
		super(context, resource, items);
		this.resource = resource;
		this.context = context;
        facebookInviteActivity = (IFacebookInviteActivity)context;
	}
	
	/**
	 * Lets the invite handler be a different object from the context.
	 */
	public FacebookUserAdapter(Context context, int resource, List<FacebookUser> items, IFacebookInviteActivity facebookInviteActivity) {
		super(context, resource, items);
		this.resource = resource;
		this.context = context;
        this.facebookInviteActivity = facebookInviteActivity;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final FacebookUser facebookUser = getItem(position);
		LinearLayout facebookUserView;
        
        // New rows inflate the resource into a fresh LinearLayout wrapper, and that wrapper is
        // returned. Recycled rows are cast back, so every view from this adapter must be that
        // wrapper.
        if (convertView == null) {
            facebookUserView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
                vi = (LayoutInflater)getContext().getSystemService(inflater);
            vi.inflate(resource, facebookUserView, true);
        } else {
            facebookUserView = (LinearLayout) convertView;
        }
        
        RelativeLayout root = (RelativeLayout) facebookUserView.findViewById(R.id.facebookUser_rootLayout);
        
		TextView name = (TextView) facebookUserView.findViewById(R.id.facebookUser_name);
		ImageView opponentProfileImage = (ImageView) facebookUserView.findViewById(R.id.facebookUser_profileImage);
		ImageView challengeOrInvite = (ImageView) facebookUserView.findViewById(R.id.facebookUser_invite);
		TextView challengeOrInviteText = (TextView) facebookUserView.findViewById(R.id.facebookUser_inviteText);
		
		TextView headerTitle = (TextView) facebookUserView.findViewById(R.id.facebookUser_headerTitle);
		
		final RelativeLayout levelContainer =  (RelativeLayout) facebookUserView.findViewById(R.id.facebookUser_levelContainer);
		TextView levelText = (TextView) facebookUserView.findViewById(R.id.facebookUser_levelText);
		
		final RelativeLayout inviteContainer =  (RelativeLayout) facebookUserView.findViewById(R.id.facebookUser_inviteContainer);
		
		Typeface typefaceLilitaOne = Typeface.createFromAsset(getContext().getAssets(),"fonts/LilitaOne-Regular.ttf");
		Typeface typefaceOpponent = Typeface.createFromAsset(getContext().getAssets(),"fonts/HelveticaNeueLTStd-BdCn.otf");
		
		// Both branches set every part's visibility and the background because a recycled row may
		// last have been the other kind.
		if (facebookUser.UserId.equals("-1")) {
			name.setVisibility(View.GONE);
			opponentProfileImage.setVisibility(View.GONE);
			levelContainer.setVisibility(View.GONE);
			inviteContainer.setVisibility(View.GONE);
			headerTitle.setVisibility(View.VISIBLE);
			headerTitle.setText(facebookUser.Name);
			headerTitle.setTypeface(typefaceLilitaOne);
			root.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_view_header));
		}
		else {
			root.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_view_item));
			
			name.setVisibility(View.VISIBLE);
			opponentProfileImage.setVisibility(View.VISIBLE);
			levelContainer.setVisibility(View.VISIBLE);
			inviteContainer.setVisibility(View.VISIBLE);
			
			headerTitle.setVisibility(View.GONE);
			
			// The request goes to GRAPH_URL, the UserId, then /picture with the token. The
			// download is handed the cache directory, which requires the context to be an
			// Activity.
			new DownloadFacebookImageTask(opponentProfileImage, ((Activity)context).getCacheDir())
				.execute(GRAPH_URL + facebookUser.UserId + "/picture?type=square&redirect=false&access_token=" + Session.getActiveSession().getAccessToken());

			name.setText(facebookUser.Name);
			name.setTypeface(typefaceOpponent);
			
			// Installed friends show their level and never the invite button.
			if (facebookUser.Installed) {
				levelText.setTypeface(typefaceLilitaOne);
				facebookUser.showLevel(levelText);
				
				levelContainer.setVisibility(View.VISIBLE);
				inviteContainer.setVisibility(View.GONE);
			}
			else {
				NailThatQuestion wordsInAPic = (NailThatQuestion)context.getApplicationContext();
				
				challengeOrInviteText.setTypeface(typefaceLilitaOne);
				
				levelContainer.setVisibility(View.GONE);
				
				// The invite button appears only for friends the application has not yet recorded
				// as invited.
				if (!wordsInAPic.hasInvited(facebookUser.UserId))
					inviteContainer.setVisibility(View.VISIBLE);
				else
					inviteContainer.setVisibility(View.GONE);
				
	
				challengeOrInvite.setImageDrawable(context.getResources().getDrawable(R.drawable.blue_list_button));
				challengeOrInviteText.setText(R.string.INVITE_FACEBOOK);
				// The listener is set again on each bind so that a recycled row invites the friend
				// at its current position. Hiding the container right away removes the button once
				// that friend has been invited from this row.
				challengeOrInviteText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						facebookInviteActivity.InviteUser(position);
						inviteContainer.setVisibility(View.GONE);
					}
				});
			}
		}
        
	    return facebookUserView;
	}
}
