package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the game's own server and for Facebook's Graph server, which can't be had here (a
 * game's server and a sign-in service are not rebuilt). One small HTTP server on loopback, run
 * in-process by the tests and the start runner, answers the calls the app makes from the data
 * files beside it (game-server.json, graph.json, placeholder.jpg) and keeps what is posted to it:
 * <ul>
 * <li>game server: ads/settings.php, get-android-max-level.php, get-level.php and the level image
 * it names, report-question.php, and the account calls under qiiwidb/;</li>
 * <li>Graph, with or without its version prefix: me, me/friends, me/scores (read and posted),
 * posts to me/feed, me/photos and me/&lt;namespace&gt;:answer, and &lt;id&gt;/picture with the
 * picture it names.</li>
 * </ul>
 */
public final class StandInServer {
	private static StandInServer running;

	/** The game server's address, as API_URL takes it: ending in a slash. */
	public final String baseUrl;
	/** Each report as received: i, l and r. */
	public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Each post to Graph: its fields, and its path under "path". */
	public final List<Map<String, String>> graphPosts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Account users by id, and installations by id, while the server runs. */
	public final Map<String, JSONObject> users = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
	public final Map<String, JSONObject> installations = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());

	private JSONObject game;
	private JSONObject graph;
	private final byte[] placeholder;

	/** Starts the server on a free loopback port the first time, and returns it. */
	public static synchronized StandInServer start() throws IOException {
		if (running == null) {
			running = new StandInServer();
		}
		return running;
	}

	private StandInServer() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		placeholder = read("placeholder.jpg");
		reset();
		server.createContext("/", this::handle);
		server.start();
	}

	/** Reloads the data files and forgets everything posted. */
	public synchronized void reset() {
		try {
			game = new JSONObject(new String(read("game-server.json"), StandardCharsets.UTF_8));
			graph = new JSONObject(new String(read("graph.json"), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
		reports.clear();
		graphPosts.clear();
		users.clear();
		installations.clear();
	}

	/** The data file's JSON, to change what the server answers. */
	public JSONObject graphData() {
		return graph;
	}

	private static byte[] read(String name) throws IOException {
		try (InputStream in = StandInServer.class.getResourceAsStream(name)) {
			return in.readAllBytes();
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/v\\d+\\.\\d+/", "/");
		Map<String, String> params = new HashMap<String, String>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		byte[] body = exchange.getRequestBody().readAllBytes();
		// The Graph SDK marks its requests gzip-encoded, GETs with no body among them.
		if (body.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
		}
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params);
		} else {
			parseForm(new String(body, StandardCharsets.ISO_8859_1), params);
		}
		boolean post = "POST".equals(exchange.getRequestMethod());

		Object answer;
		try {
			synchronized (this) {
				answer = answer(path, params, post);
			}
		} catch (JSONException e) {
			answer = null;
		}
		byte[] out;
		if (answer instanceof byte[]) {
			exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
			out = (byte[]) answer;
		} else {
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			out = (answer != null ? answer.toString()
					: "{\"error\":{\"message\":\"Unknown path " + path + "\",\"type\":\"GraphMethodException\",\"code\":100}}")
					.getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(answer != null ? 200 : 404, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	/** The answer to a call: JSON, the picture's bytes, or null for an unknown call. */
	private Object answer(String path, Map<String, String> params, boolean post) throws JSONException {
		switch (path) {
			case "/ads/settings.php":
				return game.getJSONObject("settings");
			case "/get-android-max-level.php": {
				int maxLevel = 0;
				JSONArray levels = levels(params.get("language_code"));
				for (int i = 0; i < levels.length(); i++) {
					maxLevel = Math.max(maxLevel, levels.getJSONObject(i).getInt("level"));
				}
				return new JSONObject().put("max_level", maxLevel);
			}
			case "/get-level.php": {
				JSONArray levels = levels(params.get("language_code"));
				for (int i = 0; i < levels.length(); i++) {
					JSONObject level = levels.getJSONObject(i);
					if (String.valueOf(level.getInt("level")).equals(params.get("level"))) {
						return new JSONObject(level.toString()).put("image_url", baseUrl + "level-image.jpg?level=" + level.getInt("level"));
					}
				}
				return null;
			}
			case "/level-image.jpg":
				return placeholder;
			case "/report-question.php":
				reports.add(params);
				return new JSONObject().put("status", "ok");
			case "/qiiwidb/login.php":
				for (JSONObject user : users.values()) {
					if (user.getString("facebook_id").equals(params.get("facebook_id"))
							&& user.getString("third_party_id").equals(params.get("third_party_id"))) {
						return user;
					}
				}
				return new JSONObject();
			case "/qiiwidb/signup.php": {
				JSONObject user = new JSONObject().put("id", "u" + (users.size() + 1)).put("facebook_id", params.get("facebook_id"))
						.put("third_party_id", params.get("third_party_id")).put("email", params.get("email"))
						.put("coins", Integer.parseInt(params.get("coins")));
				users.put(user.getString("id"), user);
				return user;
			}
			case "/qiiwidb/fetch.php":
				return users.containsKey(params.get("id")) ? users.get(params.get("id")) : new JSONObject();
			case "/qiiwidb/increase-coins.php": {
				JSONObject user = users.get(params.get("id"));
				return user == null ? new JSONObject() : user.put("coins", user.getInt("coins") + Integer.parseInt(params.get("coins")));
			}
			case "/qiiwidb/installation.php": {
				JSONObject installation = installations.get(params.get("id"));
				if (installation == null) {
					installation = new JSONObject().put("id", params.get("id")).put("gcm_ids", new JSONArray());
					installations.put(params.get("id"), installation);
				}
				if (params.containsKey("user_id")) {
					installation.put("user_id", params.get("user_id"));
				}
				if (params.containsKey("gcm_id")) {
					installation.getJSONArray("gcm_ids").put(params.get("gcm_id"));
				}
				if (params.containsKey("remove_gcm_id")) {
					JSONArray kept = new JSONArray();
					JSONArray gcmIds = installation.getJSONArray("gcm_ids");
					for (int i = 0; i < gcmIds.length(); i++) {
						if (!gcmIds.getString(i).equals(params.get("remove_gcm_id"))) {
							kept.put(gcmIds.getString(i));
						}
					}
					installation.put("gcm_ids", kept);
				}
				return installation;
			}
			case "/me":
				return graph.getJSONObject("me");
			case "/me/friends":
				return new JSONObject().put("data", graph.getJSONArray("friends"));
			case "/me/scores":
				if (post) {
					JSONArray scores = graph.getJSONArray("scores");
					for (int i = 0; i < scores.length(); i++) {
						if (scores.getJSONObject(i).getJSONObject("application").getString("id").equals(graph.getString("app_id"))) {
							scores.getJSONObject(i).put("score", Integer.parseInt(params.get("score")));
						}
					}
					return new JSONObject().put("success", true);
				}
				return new JSONObject().put("data", graph.getJSONArray("scores"));
		}
		if (post && path.startsWith("/me/")) {
			Map<String, String> posted = new HashMap<String, String>(params);
			posted.put("path", path.substring(1));
			graphPosts.add(posted);
			return new JSONObject().put("id", "post-" + graphPosts.size());
		}
		Matcher picture = Pattern.compile("^/(\\w+)/picture$").matcher(path);
		if (picture.matches()) {
			String id = picture.group(1);
			boolean silhouette = graph.getJSONArray("silhouettes").toString().contains("\"" + id + "\"");
			return new JSONObject().put("data", new JSONObject().put("is_silhouette", silhouette).put("url", baseUrl + "pictures/" + id + ".jpg"));
		}
		if (path.matches("^/pictures/\\w+\\.jpg$")) {
			return placeholder;
		}
		return null;
	}

	private JSONArray levels(String languageCode) throws JSONException {
		JSONObject levels = game.getJSONObject("levels");
		return levels.has(languageCode) ? levels.getJSONArray(languageCode) : new JSONArray();
	}

	/** Form and query fields; the percent-encoded bytes are read as UTF-8. */
	private static void parseForm(String form, Map<String, String> params) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	/** The text fields of a multipart body; a file field keeps its size in bytes. */
	private static void parseMultipart(byte[] body, String boundary, Map<String, String> params) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + Pattern.quote(boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
				continue;
			}
			String value = part.substring(headersEnd + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			boolean file = part.substring(0, headersEnd).contains("filename=");
			params.put(name.group(1), file ? String.valueOf(value.length())
					: new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}
}
