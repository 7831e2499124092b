/*
 * Sends push broadcasts to the app and runs the intent service they start, then checks the
 * results. OFFERWALL messages add coins and post a notification whose sound follows the game-sound
 * setting, while OFFERWALL_REVOKE takes coins back without posting one. Untyped JSON messages with
 * a title and text are posted, and text that is not JSON changes nothing. A registration id is
 * saved to the server's installation record and removed again on unregistration. The service does
 * its work off the test thread, so results are awaited with waitUntil.
 */
package com.zallavio.nailthatquestion.gcm;

import static com.zallavio.nailthatquestion.TestApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zallavio.nailthatquestion.R;
import com.zallavio.nailthatquestion.application.NailThatQuestion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.StandInServer;

/**
 * c2dm broadcasts, as Google's push service would send them, reach GCMIntentService through the
 * manifest's GCMReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	private NailThatQuestion app;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		app = (NailThatQuestion) RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Sends the broadcast and runs the service the receiver started, as the system would. */
	private void push(Intent broadcast) {
		// Setting the package makes the broadcast explicit, so it goes to this app's own receiver.
		broadcast.setPackage(app.getPackageName());
		app.sendBroadcast(broadcast);
		// Running the main looper delivers the broadcast, so the receiver has started the service
		// before it is read back.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric doesn't run started services on its own, so the service is built from the
		// started intent, created and given that intent directly with start id 1.
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().get();
		service.onStart(started, 1);
	}

	private Intent message(String type, String message) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// With a null type the msg_type extra is left out, which is how a plain message is sent.
		if (type != null) {
			intent.putExtra("msg_type", type);
		}
		return intent.putExtra("message", message);
	}

	private List<Notification> posted() {
		return shadowOf(notifications).getAllNotifications();
	}

	@Test
	public void offerwallAddsCoinsAndNotifiesWithSoundFollowingTheSetting() {
		int coins = app.getCoins();
		// A coins value of 25 adds 25 coins, and the notification text is the format string for
		// received offerwall coins filled in with 25.
		push(message("OFFERWALL", "{\"coins\":25}"));
		waitUntil(() -> posted().size() == 1);
		assertEquals(coins + 25, app.getCoins());
		Notification notification = posted().get(0);
		assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(String.format(app.getString(R.string.OFFERWALL_COINS_RECEIVED), 25), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);

		// With game sounds off, the second notification has no default sound. The first is skipped
		// here because it was posted while sounds were on.
		app.setGameSounds(false);
		push(message("OFFERWALL", "{\"coins\":5}"));
		waitUntil(() -> posted().size() == 2);
		for (Notification n : posted()) {
			if (n != notification) {
				assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
			}
		}

		// The revoke takes back 30 coins, the 25 + 5 given above, so the balance returns to where
		// it started and no third notification appears.
		push(message("OFFERWALL_REVOKE", "{\"coins\":30}"));
		waitUntil(() -> app.getCoins() == coins);
		assertEquals(2, posted().size());
	}

	@Test
	public void plainMessageIsPostedAndNonJsonChangesNothing() {
		int coins = app.getCoins();
		push(message(null, "not json"));
		// Neither text that is not JSON nor a non-JSON OFFERWALL message posts anything or changes
		// the coins, so the single notification comes from the JSON message.
		push(message("OFFERWALL", "still not json"));
		push(message(null, "{\"title\":\"News\",\"message\":\"New levels are out\"}"));
		waitUntil(() -> posted().size() == 1);
		assertEquals("News", posted().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("New levels are out", posted().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(coins, app.getCoins());
	}

	@Test
	public void registrationIsSavedAndUnregistrationRemoved() throws Exception {
		StandInServer server = StandInServer.start();
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		// The registration id is stored in the one installation record on the server.
		waitUntil(() -> server.installations.size() == 1 && server.installations.values().iterator().next().toString().contains("reg-1"));
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "reg-1"));
		// Unregistering with the same id takes it out of that installation record.
		waitUntil(() -> !server.installations.values().iterator().next().toString().contains("reg-1"));
	}
}
