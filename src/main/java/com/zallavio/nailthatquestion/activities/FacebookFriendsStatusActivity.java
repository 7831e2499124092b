/*
 * Shows the player's Facebook friends, split into those who play and those who don't, and rewards
 * each sent invite with one coin. On every resume it opens or reuses the active Facebook session.
 * getFriends then requests any missing publish and read permissions before fetching /me/friends
 * with the installed, name, id and score fields. The response callback parses and sorts the
 * friends and rebuilds facebookUsers with header rows, and refreshListView binds that list to the
 * list view. InviteUser reads the same list by row, so row positions include the header entries;
 * the action bar shows the level and hides the coins button.
 */
package com.zallavio.nailthatquestion.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.zallavio.nailthatquestion.R;
import com.zallavio.nailthatquestion.adapters.FacebookUserAdapter;
import com.zallavio.nailthatquestion.application.NailThatQuestion;
import com.zallavio.nailthatquestion.models.FacebookUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendsStatusActivity extends SherlockActivity implements IFacebookInviteActivity {
	
	/**
	 * Rows for the list view in display order: friends plus header entries whose UserId is "-1".
	 * It stays null until the first friends response arrives, and each later response clears it
	 * and refills it in place.
	 */
	private ArrayList<FacebookUser> facebookUsers;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.facebook_friends_status);	
		
		// Hides the title and sets the icon to a transparent color, so only the custom layout
		// below shows in the bar.
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setIcon(android.R.color.transparent);	
		
		// Add the action bar xml
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		View view = getLayoutInflater().inflate(R.layout.action_bar_layout, null);		
		getSupportActionBar().setCustomView(view, layout);

		// The coins button is hidden on this screen, but updateCoins still sets the coins text
		// view by its id.
		LinearLayout coinsButtonLayout = (LinearLayout)view.findViewById(R.id.actionBar_coinsButton);
		coinsButtonLayout.setVisibility(View.GONE);
		
		// The custom bar's icon works as a back button by closing this activity.
		Button iconButton = (Button)view.findViewById(R.id.actionBar_iconButton);
		iconButton.setOnClickListener(new Button.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Typeface typefaceHeader = Typeface.createFromAsset(getAssets(), "fonts/framd.ttf");
		TextView tv_level = (TextView)view.findViewById(R.id.actionBar_currentLevel_level);
		tv_level.setTypeface(typefaceHeader);		
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		// Analytics tracking starts here and stops in onStop, matching the activity's visible
		// lifetime.
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getTracker().sendView("Facebook Friends Status");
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
		
		// This runs on every resume, so the friends list is fetched again each time the screen
		// returns to the front.
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			// if the session is already open, load the friends list
			getFriends();			
		}
		else {
			// With no open session, one is opened with the login UI allowed. getFriends runs only
			// when the callback sees the session opened, so a failed or cancelled login leaves the
			// list unchanged.
			Session.openActiveSession(this, true, new Session.StatusCallback() {

				// callback when session changes state
				@Override
				public void call(Session session, SessionState state, Exception exception) {

					if (session.isOpened()){ 
						getFriends();						
    	            } 
				}
			});
		}
		
		// Runs right away, without waiting for the session.
		updateLevel();
	}
	
	private void updateLevel()
	{
		// Update level label
		NailThatQuestion ntq = (NailThatQuestion)getApplicationContext();
		
		TextView tv_level = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.actionBar_currentLevel_level);
		// The shown level is one past the solved count: 4 solved questions show level 5.
		tv_level.setText(String.valueOf(ntq.getTotalSolvedQuestionCount() +1));
		
	}	
	
	private void getFriends()
	{
		NailThatQuestion wordsInAPic = (NailThatQuestion)getApplicationContext();
		
		List<String> permissionPublish = new ArrayList<String>();
		permissionPublish.add("publish_stream");
		permissionPublish.add("publish_actions");
		List<String> permissionRead = new ArrayList<String>();
		permissionRead.add("email");
		permissionRead.add("user_games_activity");
		permissionRead.add("friends_games_activity");
		
		// Each list is reduced to the permissions the application object reports as missing; when
		// both come back empty, the request branch runs.
		List<String> missingPublishPermissions = wordsInAPic.getMissingPermissions(permissionPublish);
		List<String> missingReadPermissions = wordsInAPic.getMissingPermissions(permissionRead);
		
		// Publish permissions are asked for before read permissions. Each callback calls
		// getFriends again once its set is granted, so the two sets are requested in turn until
		// nothing is missing. Only then does the friends request run.
		if(missingPublishPermissions.size() > 0) {
			Session.NewPermissionsRequest npr = new Session.NewPermissionsRequest(this, missingPublishPermissions);
    		npr.setCallback(new Session.StatusCallback() {

				// callback when session changes state
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					// Declined permissions are not asked for again.
					if(session.getPermissions().containsAll(missingPublishPermissions))
						getFriends();					
				}
			});											
			Session.getActiveSession().requestNewPublishPermissions(npr);
		}
		else if(missingReadPermissions.size() > 0) {
			Session.NewPermissionsRequest npr = new Session.NewPermissionsRequest(this, missingReadPermissions);
    		npr.setCallback(new Session.StatusCallback() {

				// callback when session changes state
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if(session.getPermissions().containsAll(missingReadPermissions))
						getFriends();					
				}
			});											
			Session.getActiveSession().requestNewReadPermissions(npr);
		}
		else {
			// Reached only when no permission is missing, so the connected flag is set just before
			// the friends request.
			wordsInAPic.setFacebookConnected();
			
			Bundle params = new Bundle();
	        // score holds each friend's game scores. installed is read as false when an entry
	        // lacks it.
	        params.putString("fields", "installed,name,id,score");		
		
			Request friendsRequest = new Request(Session.getActiveSession(), "/me/friends", params,
					null, new Request.Callback() {                          

						@Override
						public void onCompleted(Response response) {
				
							GraphObject go = response.getGraphObject();
							FacebookUser[] fbUsers = null;
							// If the graph object is missing or its data can't be read, fbUsers
							// stays null and the rebuilt list below ends up empty.
							if(go != null) {
								try {
									if(go.getInnerJSONObject() != null) {
										JSONArray array = go.getInnerJSONObject().getJSONArray("data");
										if(array != null) 
											{
												// The array is sized for every entry and trimmed
												// after the loop to the count that parsed.
												fbUsers = new FacebookUser[array.length()];
												// A friend entry that fails to parse is left out.
												int parsed = 0;
												for(int i=0; i<array.length(); i++) {
													try {
														JSONObject o = array.getJSONObject(i);
														
														FacebookUser fbUser = new FacebookUser();
													
														fbUser.Name = o.getString("name");
														fbUser.UserId = o.getString("id");
														if(o.has("installed"))
															fbUser.Installed = o.getBoolean("installed");
														else
															fbUser.Installed = false;
															
														if(o.has("score"))
														{
															JSONArray scoreArray = o.getJSONObject("score").getJSONArray("data");
															for(int j = 0; j < scoreArray.length(); j++)
															{
																JSONObject gameObject = scoreArray.getJSONObject(j);
																JSONObject applicationObject = gameObject.getJSONObject("application");
																// Only the first score entry whose application id
																// matches the app's id is used. A friend with no
																// such entry keeps FacebookUser's default score.
																if(applicationObject.getString("id").equals(getResources().getString(R.string.facebook_app_id)))
																{
																	fbUser.Score = gameObject.getInt("score");
																	break;
																}																		
															}
														}														
														
														fbUsers[parsed++] = fbUser;
													}
													catch(JSONException jsonEx) {		}
												}
												// Trims the unused tail so no null slots reach the
												// sort: with 5 entries and one failing, parsed is 4
												// and the array shrinks to 4.
												fbUsers = Arrays.copyOf(fbUsers, parsed);
											}
									}
								}
								catch(JSONException jsonEx) { }
							}
							
							// Order comes from FacebookUser.compareTo. The header pass below adds
							// a non-playing header at every change in Installed, so the sorted
							// order decides how many headers appear.
							Comparator<FacebookUser> userComparator = new Comparator<FacebookUser>() {
								
								@Override
								public int compare(FacebookUser user1, FacebookUser user2) {
									return user1.compareTo(user2);
								}			
							};
							
							if(fbUsers != null)
								Arrays.sort(fbUsers, userComparator);
							
							// The first response creates the list; later responses empty it before
							// refilling.
							if(facebookUsers == null) {
								facebookUsers = new ArrayList<FacebookUser>();
							}
							else {
								facebookUsers.clear();
							}
							
							if(fbUsers != null) {
								// prevInstalled starts true, so the playing header always comes
								// first. For example, installed, installed, not installed gives:
								// playing header, two users, non-playing header, last user. If the
								// first user is not installed, both headers come before that user.
								boolean prevInstalled = true;								
								for(FacebookUser fbU : fbUsers) {
									if(facebookUsers.size() == 0) {
										facebookUsers.add(new FacebookUser("-1", getResources().getString(R.string.FACEBOOK_FRIENDS_PLAYING)));
									}
									if(prevInstalled != fbU.Installed) {
										facebookUsers.add(new FacebookUser("-1", getResources().getString(R.string.FACEBOOK_FRIENDS_NON_PLAYING)));
									}
									facebookUsers.add(fbU);
									prevInstalled = fbU.Installed;
								}
							}
							
							// Also runs when fbUsers is null, which shows an empty list.
							refreshListView();
						}
					});
			Request.executeBatchAsync(friendsRequest);		         
		}
	}
	
	private void refreshListView()
	{
		// Each call builds a new adapter over facebookUsers, so the view reflects the list as just
		// rebuilt.
		ListView listView = (ListView)findViewById(R.id.facebookFriends_listView);		
		
		FacebookUserAdapter facebookUserAdapter = new FacebookUserAdapter(this, R.layout.facebook_user_item, facebookUsers);
		listView.setAdapter(facebookUserAdapter);
		facebookUserAdapter.notifyDataSetChanged();
	}	
	
	private void updateCoins()
	{
		// Any failure while setting the coins label is ignored.
		try {
			// Update coins label
			NailThatQuestion ntq = (NailThatQuestion)getApplicationContext();
			TextView tv = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.actionBar_coinsText);
			tv.setText(String.valueOf(ntq.getCoins()));
		} 
		catch(Exception ex) { }
	}		
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Passes login and permission dialog results to the active session; the session callbacks
	    // in onResume and getFriends depend on these results arriving.
	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

	@Override
	public void InviteUser(int row) {
		
		// row indexes facebookUsers directly, so header rows count toward it.
		final FacebookUser u = facebookUsers.get(row);
		if(u != null) {
			final NailThatQuestion wordInAPic = (NailThatQuestion)getApplicationContext();
			Bundle params = new Bundle();
		    params.putString("message", getResources().getString(R.string.FACEBOOK_INVITE_TEXT));
		    // "to" names the one chosen friend, so the requests dialog invites only that friend.
		    params.putString("to", u.UserId);
		    
		    WebDialog requestsDialog = (
		        new WebDialog.RequestsDialogBuilder(this,
		            Session.getActiveSession(),
		            params))
		            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
		                @Override
		                public void onComplete(Bundle values,
		                    FacebookException error) {
		                    // A cancel and any other error show different toasts, and neither
		                    // gives a reward.
		                    if (error != null) {
		                        if (error instanceof FacebookOperationCanceledException) {
		                        	Toast.makeText(getApplicationContext(), 
		                            "Invite cancelled", 
		                            Toast.LENGTH_SHORT).show();
		                        }
		                        else {
		                        	Toast.makeText(getApplicationContext(), 
		                            "Network error", 
		                            Toast.LENGTH_SHORT).show();
		                        }
		                    } else {
		                        // A request id means the invite was sent: the friend is recorded
		                        // as invited, one coin is added and the label refreshed. Without
		                        // one, the dialog closed with nothing sent.
		                        final String requestId = values.getString("request");
		                        if (requestId != null) {
		                        	wordInAPic.setInvited(u.UserId);
			            			wordInAPic.increaseCoins(1);
									
			                        // Invite successful
			                        updateCoins();
		                        } else {
		                        	Toast.makeText(getApplicationContext(), 
			                            "Invite cancelled", 
			                            Toast.LENGTH_SHORT).show();
		                        }
		                    }   
		                }
		            })
		            .build();
		    requestsDialog.show();
		}
	}

}
