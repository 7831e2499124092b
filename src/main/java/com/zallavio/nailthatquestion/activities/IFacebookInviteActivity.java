/*
 * Callback an activity implements to invite the user shown at a given list row.
 */
package com.zallavio.nailthatquestion.activities;

public interface IFacebookInviteActivity {
	public void InviteUser(int row);
}
