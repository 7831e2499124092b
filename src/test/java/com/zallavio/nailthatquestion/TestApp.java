package com.zallavio.nailthatquestion;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.sun.net.httpserver.HttpServer;
import com.zallavio.nailthatquestion.adapters.FacebookUserAdapter;
import com.zallavio.nailthatquestion.application.NailThatQuestion;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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
	/** The sounds played, in order: the players themselves stay silent here. */
	public final java.util.List<String> sounds = new java.util.ArrayList<String>();

	@Override
	public void playDrop() {
		sounds.add("drop");
		super.playDrop();
	}

	@Override
	public void playComplete() {
		sounds.add("complete");
		super.playComplete();
	}

	@Override
	public void playIncorrect() {
		sounds.add("incorrect");
		super.playIncorrect();
	}

	@Override
	public void playAchievementComplete() {
		sounds.add("achievement");
		super.playAchievementComplete();
	}

	@Override
	public void onCreate() {
		try {
			StandInServer server = StandInServer.start();
			server.reset();
			API_URL = server.baseUrl;
			FacebookUserAdapter.GRAPH_URL = server.baseUrl;
			if (System.getProperty("standin.routed") == null) {
				System.setProperty("standin.routed", "yes");
				URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
					@Override
					protected URLConnection openConnection(URL u) throws IOException {
						if (!u.getHost().startsWith("graph.")) {
							throw new IOException("No outside host here: " + u.getHost());
						}
						// Android's own HttpURLConnection, which the SDK is written for.
						return com.android.okhttp.HttpHandler.createHttpOkUrlFactory(java.net.Proxy.NO_PROXY)
								.open(new URL(StandInServer.start().baseUrl + u.getFile().substring(1)));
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
		return openFacebookSession(context, "email", "user_games_activity", "friends_games_activity", "publish_stream", "publish_actions");
	}

	/** Opens a Facebook session with only the given permissions, as a login that declined the others would leave it. */
	public static Session openFacebookSession(android.content.Context context, String... permissions) {
		AccessToken token = AccessToken.createFromExistingAccessToken("stand-in-token", new Date(System.currentTimeMillis() + 86400000L), new Date(),
				AccessTokenSource.TEST_USER, Arrays.asList(permissions));
		return Session.openActiveSessionWithAccessToken(context, token, null);
	}

	/** Sends a touch gesture to the view: down at the first point, a move to each later one, up at the last. */
	public static void drag(android.view.View view, int[]... points) {
		long time = android.os.SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i++) {
			int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + i * 10, action, points[i][0], points[i][1], 0));
		}
		int[] last = points[points.length - 1];
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + points.length * 10, android.view.MotionEvent.ACTION_UP, last[0], last[1], 0));
	}

	/** The centre of the view, in the coordinates of the layer it lies in. */
	public static int[] centre(android.view.View view, android.view.View layer) {
		int[] at = new int[2];
		int[] origin = new int[2];
		view.getLocationInWindow(at);
		layer.getLocationInWindow(origin);
		return new int[] {at[0] - origin[0] + view.getWidth() / 2, at[1] - origin[1] + view.getHeight() / 2};
	}

	/**
	 * Starts a server on loopback whose downloads break off, as on a network that fails partway: "picture" answers
	 * as Graph does, naming the picture "cut.jpg", and any other path sends the start of its body and drops the
	 * connection. Returns its address, ending in a slash.
	 */
	public static String breakingServer() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", exchange -> {
			byte[] body = ("{\"data\":{\"is_silhouette\":false,\"url\":\"" + base + "cut.jpg\"}}").getBytes();
			boolean picture = exchange.getRequestURI().getPath().equals("/picture");
			exchange.sendResponseHeaders(200, picture ? body.length : 0);
			exchange.getResponseBody().write(body);
			exchange.getResponseBody().flush();
			if (!picture) {
				throw new IOException("The network is gone");
			}
			exchange.close();
		});
		server.start();
		return base;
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
