package com.zallavio.nailthatquestion.models;

import android.widget.TextView;

import java.util.Comparator;

public class FacebookUser implements Comparable<FacebookUser> {
	/**
	 * Name of the facebook user.
	 */
	public String Name;
	
	/**
	 * Username of the facebook user.
	 */
	public String Username;
	
	/**
	 * Email of the facebook user.
	 */
	public String Email;
	
	/**
	 * True if the user has the app installed.
	 */
	public boolean Installed;
	
	/**
	 * Score of the user.
	 */
	public int Score;
	
	/**
	 * Facebook id of the user.
	 */
	public String UserId;
	
	public FacebookUser() {};
	
	/**
	 * Construct a new facebook user class.
	 * @param userId Facebook id of the user.
	 * @param name Name of the user.
	 */
	public FacebookUser(String userId, String name) {
		UserId = userId;
		Name = name;
	}
	
	/**
	 * Compare two facebook users and order them.
	 * Users with the app installed come first. If
	 * both users have the app installed or not, will compare by name.
	 */
	@Override
	public int compareTo(FacebookUser user) {
		
		// Compares if the users have the same state
		if (Installed == user.Installed) {
			// Same install state, so order by Name; Name must be non-null on both users or this
			// throws NullPointerException.
			return Name.compareTo(user.Name);
		}
		
		// States differ, so the installed user sorts first whichever side it is on.
		return ((Installed && !user.Installed) ? -1 : 1);
	}
	
	/**
	 * Custom comparator to compare users.
	 */
	public class SortByName implements Comparator<FacebookUser> {

		@Override
		public int compare(FacebookUser user1, FacebookUser user2) {
			// Uses the natural order, so installed users still come before names.
			return user1.compareTo(user2);
		}
	}
	
	/**
	 * Displays the score to a specific text view.
	 * 
	 * @param tv Textview to display score information.
	 */
	public void showLevel(TextView tv) {
		// Score 0 leaves tv unchanged; -1 shows "?".
		if (Score != 0) {
			if (Score == -1) {
				tv.setText("?");
			} else {
				tv.setText(Score + "");
			}
		}
	}
}
