package com.zallavio.qiiwidb;

import com.zallavio.qiiwidb.net.AsyncTaskCompleteListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A player's account on the game's service. The logged-in user is stored, so it stays logged in
 * across starts. Two users are equal when they have the same server id.
 */
public class ZallavioUser {
	public String facebookId;
	public String thirdPartyId;
	public String email;
	public int coins;

	private String id;

	public interface ZallavioUserResultListener {
		/**
		 * Called on the UI thread; u is null when no such user exists or the request failed.
		 */
		public void userFetched(ZallavioUser u);
	}

	/**
	 * The stored logged-in user, or null when none is logged in or ZallavioDB isn't initialized.
	 */
	public static ZallavioUser getCurrentUser() {
		return ZallavioDB.isInitialized() ? fromJson(ZallavioDB.preferences().getString("current_user", null)) : null;
	}

	public static void loginInBackground(String facebookId, String thirdPartyId, final ZallavioUserResultListener listener) {
		ZallavioDB.post("login.php", new AsyncTaskCompleteListener<String>() {
			public void onTaskComplete(String result, String webServiceUrl) {
				listener.userFetched(becomeCurrent(fromJson(result)));
			}
		}, "facebook_id", facebookId, "third_party_id", thirdPartyId);
	}

	public void signupInBackground(final ZallavioUserResultListener listener) {
		ZallavioDB.post("signup.php", new AsyncTaskCompleteListener<String>() {
			public void onTaskComplete(String result, String webServiceUrl) {
				listener.userFetched(becomeCurrent(fromJson(result)));
			}
		}, "facebook_id", facebookId, "third_party_id", thirdPartyId, "email", email, "coins", coins + "");
	}

	/**
	 * Reloads this user's stored state from the service.
	 */
	public void fetchInBackground(final ZallavioUserResultListener listener) {
		ZallavioDB.post("fetch.php", new AsyncTaskCompleteListener<String>() {
			public void onTaskComplete(String result, String webServiceUrl) {
				ZallavioUser fetched = fromJson(result);
				if (fetched != null) {
					facebookId = fetched.facebookId;
					thirdPartyId = fetched.thirdPartyId;
					email = fetched.email;
					coins = fetched.coins;
					if (ZallavioUser.this.equals(getCurrentUser())) {
						becomeCurrent(ZallavioUser.this);
					}
				}
				listener.userFetched(fetched == null ? null : ZallavioUser.this);
			}
		}, "id", id);
	}

	/**
	 * Adds to the coins of this object and on the service; addCoins may be negative.
	 */
	public void increaseCoins(int addCoins) {
		coins += addCoins;
		ZallavioDB.post("increase-coins.php", null, "id", id, "coins", addCoins + "");
	}

	public int getCoins() {
		return coins;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ZallavioUser && id != null && id.equals(((ZallavioUser) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	String getId() {
		return id;
	}

	String toJson() {
		try {
			return new JSONObject().put("id", id).put("facebook_id", facebookId).put("third_party_id", thirdPartyId)
					.put("email", email).put("coins", coins).toString();
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Null for a missing, empty or unreadable answer, and for one without an id.
	 */
	static ZallavioUser fromJson(String json) {
		try {
			JSONObject o = new JSONObject(json);
			ZallavioUser u = new ZallavioUser();
			u.id = o.getString("id");
			u.facebookId = o.optString("facebook_id", null);
			u.thirdPartyId = o.optString("third_party_id", null);
			u.email = o.optString("email", null);
			u.coins = o.optInt("coins");
			return u;
		} catch (Exception e) {
			return null;
		}
	}

	private static ZallavioUser becomeCurrent(ZallavioUser u) {
		if (u != null) {
			ZallavioDB.preferences().edit().putString("current_user", u.toJson()).commit();
		}
		return u;
	}
}
