package com.zallavio.nailthatquestion;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.zallavio.nailthatquestion.application.NailThatQuestion;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The host's part for tests and the start runner: the app as Robolectric creates it, with its
 * server address pointed at the stand-in on loopback and the Facebook SDK's Graph requests routed
 * there. Any other https host is refused, so nothing reaches an outside server.
 */
public class TestApp extends NailThatQuestion {
	@Override
	public void onCreate() {
		try {
			StandInServer server = StandInServer.start();
			server.reset();
			API_URL = server.baseUrl;
			if (System.getProperty("standin.routed") == null) {
				System.setProperty("standin.routed", "yes");
				URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
					@Override
					protected URLConnection openConnection(URL u) throws IOException {
						if (!u.getHost().startsWith("graph.")) {
							throw new IOException("No outside host here: " + u.getHost());
						}
						return new URL(StandInServer.start().baseUrl + u.getFile().substring(1)).openConnection();
					}
				} : null);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}

	/** Opens a Facebook session as Facebook's login would leave it, with every permission the app asks for. */
	public static Session openFacebookSession(android.content.Context context) {
		AccessToken token = AccessToken.createFromExistingAccessToken("stand-in-token", new Date(System.currentTimeMillis() + 86400000L), new Date(),
				AccessTokenSource.TEST_USER, Arrays.asList("email", "user_games_activity", "friends_games_activity", "publish_stream", "publish_actions"));
		return Session.openActiveSessionWithAccessToken(context, token, null);
	}

	/** Runs the main looper, as the UI thread would, until the condition holds (ten seconds at most). */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
