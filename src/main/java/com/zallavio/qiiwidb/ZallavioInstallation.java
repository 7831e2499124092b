package com.zallavio.qiiwidb;

import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This app installation on the game's service: a lasting id, the user bound to it and the push
 * ids it receives messages under.
 */
public class ZallavioInstallation {
	private final String id;
	private ZallavioUser user;

	private ZallavioInstallation(String id, ZallavioUser user) {
		this.id = id;
		this.user = user;
	}

	/**
	 * Null until ZallavioDB is initialized. The id is made once and stored.
	 */
	public static ZallavioInstallation getCurrentInstallation() {
		if (!ZallavioDB.isInitialized()) {
			return null;
		}
		SharedPreferences preferences = ZallavioDB.preferences();
		String id = preferences.getString("installation_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences.edit().putString("installation_id", id).commit();
		}
		return new ZallavioInstallation(id, ZallavioUser.fromJson(preferences.getString("installation_user", null)));
	}

	public ZallavioUser getUser() {
		return user;
	}

	public void setUser(ZallavioUser u) {
		user = u;
		ZallavioDB.preferences().edit().putString("installation_user", u.toJson()).commit();
	}

	public void saveInstallationUserInBackground() {
		ZallavioDB.post("installation.php", null, "id", id, "user_id", user.getId());
	}

	public void saveGCMId(String gcmId) {
		ZallavioDB.post("installation.php", null, "id", id, "gcm_id", gcmId);
	}

	public void removeGCMId(String gcmId) {
		ZallavioDB.post("installation.php", null, "id", id, "remove_gcm_id", gcmId);
	}
}
