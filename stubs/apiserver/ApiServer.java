// Stand-in for the broadcasting API server that the app talks to, which cannot be had here.
// It speaks the protocol in API.md (tokens, users and registrations, schools, categories,
// videos, resumable uploads and media) over HTTP on 127.0.0.1, with state of its own loaded from
// seed.txt and media/ beside this file. What would go out by e-mail (activation addresses,
// temporary passwords) is printed on its console.
//
// Run from the repository's root:  java stubs/apiserver/ApiServer.java [port]   (default 8080)
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class ApiServer {
	public static final String PRIVATE_GROUP = "3";
	private static final long TOKEN_SECONDS = 3600;
	private static final int DEFAULT_LIMIT = 10;

	static class User {
		String id, username, password, firstname, lastname, email, schoolId, groups, activationCode;
		boolean active = true;
	}

	static class Video {
		String id, schoolId, categoryId, title, duration, thumbUrl, videoUrl, userId;
		boolean isPrivate;
	}

	static class Upload {
		String id, userId, title, categoryId, extension;
		boolean isPublic;
		long length;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	}

	static class Token {
		String userId;
		long expiresAt;
	}

	private final HttpServer server;
	private final PrintStream console;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> clients = new HashMap<>();
	private final Map<String, String[]> schools = new LinkedHashMap<>();
	private final Map<String, String[]> categories = new LinkedHashMap<>();
	private final Map<String, User> users = new LinkedHashMap<>();
	private final List<Video> videos = new ArrayList<>();
	private final Map<String, Token> accessTokens = new HashMap<>();
	private final Map<String, String> refreshTokens = new HashMap<>();
	private final Map<String, Upload> uploads = new HashMap<>();
	private final Map<String, byte[]> media = new HashMap<>();
	private int nextId = 1000;

	/**
	 * Loads seed.txt and media/ from dataDir and listens on 127.0.0.1:port (0 picks a free port).
	 */
	public ApiServer(Path dataDir, int port, PrintStream console) throws IOException {
		this.console = console;
		loadSeed(dataDir);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace(console);
				send(exchange, 500, error("server_error", String.valueOf(e)));
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		ApiServer apiServer = new ApiServer(Paths.get("stubs", "apiserver"), port, System.out);
		apiServer.start();
		System.out.println("API server stand-in at " + apiServer.baseUrl());
	}

	// seed

	private void loadSeed(Path dir) throws IOException {
		for (String line : Files.readAllLines(dir.resolve("seed.txt"), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "client":
				clients.put(f[1], f[2]);
				break;
			case "school":
				schools.put(f[1], new String[] { f[1], f[2], f[3], f[4] });
				break;
			case "category":
				categories.put(f[1], new String[] { f[1], f[2], f[3], f[4] });
				break;
			case "user": {
				User u = new User();
				u.id = f[1];
				u.username = f[2];
				u.password = f[3];
				u.firstname = f[4];
				u.lastname = f[5];
				u.email = f[6];
				u.schoolId = f[7];
				u.groups = f[8];
				users.put(u.id, u);
				break;
			}
			case "video": {
				Video v = new Video();
				v.id = f[1];
				v.schoolId = f[2];
				v.categoryId = f[3];
				v.title = f[4];
				v.duration = f[5];
				v.thumbUrl = "media/" + f[6];
				StringBuilder sources = new StringBuilder("{");
				for (String source : f[7].split(",")) {
					String[] kv = source.split("=", 2);
					if (sources.length() > 1)
						sources.append(',');
					sources.append(quote(kv[0])).append(':').append(quote("media/" + kv[1]));
				}
				v.videoUrl = sources.append('}').toString();
				v.userId = f[8];
				v.isPrivate = "0".equals(categories.get(v.categoryId)[3]);
				videos.add(0, v);
				break;
			}
			}
		}
		try (var files = Files.list(dir.resolve("media"))) {
			for (Path file : (Iterable<Path>) files::iterator)
				media.put(file.getFileName().toString(), Files.readAllBytes(file));
		}
	}

	// dispatch

	private synchronized void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath().substring("/api/".length());
		Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
		if (path.equals("oauth/token") && method.equals("POST")) {
			token(ex, parseForm(body(ex)));
		} else if (path.equals("user/detail")) {
			User user = authorized(ex, query);
			if (user != null) {
				if (method.equals("POST"))
					changeName(ex, user, parseMultipart(ex));
				else
					send(ex, 200, userJson(user));
			}
		} else if (path.equals("schools")) {
			List<String> list = new ArrayList<>();
			for (String[] s : schools.values())
				list.add(schoolJson(s));
			send(ex, 200, "[" + String.join(",", list) + "]");
		} else if (path.startsWith("schools/")) {
			String[] s = schools.get(path.substring("schools/".length()));
			send(ex, s == null ? 404 : 200, s == null ? error("not_found", "No such school") : schoolJson(s));
		} else if (path.equals("categories")) {
			List<String> list = new ArrayList<>();
			for (String[] c : categories.values())
				if (c[1].equals(query.get("school_id")))
					list.add("{\"id\":" + quote(c[0]) + ",\"name\":" + quote(c[2]) + ",\"type\":" + quote(c[3]) + "}");
			send(ex, 200, "[" + String.join(",", list) + "]");
		} else if (path.equals("videos/public")) {
			send(ex, 200, listVideos(query, false));
		} else if (path.equals("videos/private")) {
			User user = authorized(ex, query);
			if (user != null) {
				if (("," + user.groups + ",").contains("," + PRIVATE_GROUP + ","))
					send(ex, 200, listVideos(query, true));
				else
					send(ex, 403, error("forbidden", "Private videos are for the private group"));
			}
		} else if (path.equals("registrations") && method.equals("POST")) {
			register(ex, parseForm(body(ex)));
		} else if (path.equals("registrations/resend") && method.equals("POST")) {
			resend(ex, parseForm(body(ex)));
		} else if (path.equals("activate")) {
			activate(ex, query.get("code"));
		} else if (path.equals("password/reset") && method.equals("POST")) {
			resetPassword(ex, parseForm(body(ex)));
		} else if (path.equals("archive/upload") && method.equals("POST")) {
			startUpload(ex, query);
		} else if (path.startsWith("archive/upload/")) {
			continueUpload(ex, query, path.substring("archive/upload/".length()));
		} else if (path.startsWith("media/") && media.containsKey(path.substring(6))) {
			byte[] bytes = media.get(path.substring(6));
			ex.getResponseHeaders().set("Content-Type", contentType(path));
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
		} else {
			send(ex, 404, error("not_found", "No such resource: " + path));
		}
	}

	// tokens

	private void token(HttpExchange ex, Map<String, String> form) throws IOException {
		String secret = clients.get(form.get("client_id"));
		if (secret == null || !secret.equals(form.get("client_secret"))) {
			send(ex, 400, error("invalid_client", "Unknown client"));
			return;
		}
		User user;
		if ("password".equals(form.get("grant_type"))) {
			user = findUser(form.get("username"));
			if (user == null || !user.password.equals(form.get("password"))) {
				send(ex, 400, error("invalid_username", "Wrong username or password"));
				return;
			}
			if (!user.active) {
				send(ex, 400, error("inactive_user", "The registration is not activated yet"));
				return;
			}
		} else if ("refresh_token".equals(form.get("grant_type"))) {
			String userId = refreshTokens.remove(form.get("refresh_token"));
			user = userId == null ? null : users.get(userId);
			if (user == null) {
				send(ex, 400, error("invalid_grant", "Unknown refresh token"));
				return;
			}
		} else {
			send(ex, 400, error("unsupported_grant_type", "Unknown grant type"));
			return;
		}
		Token token = new Token();
		token.userId = user.id;
		token.expiresAt = System.currentTimeMillis() + TOKEN_SECONDS * 1000;
		String access = randomText();
		String refresh = randomText();
		accessTokens.put(access, token);
		refreshTokens.put(refresh, user.id);
		send(ex, 200, "{\"access_token\":" + quote(access) + ",\"refresh_token\":" + quote(refresh)
				+ ",\"token_type\":\"bearer\",\"expires_in\":" + TOKEN_SECONDS + "}");
	}

	/**
	 * The user of the request's access token, from the Bearer header or ?access_token=; otherwise
	 * the isExpired answer has been sent and the result is null.
	 */
	private User authorized(HttpExchange ex, Map<String, String> query) throws IOException {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		String value = header != null && header.startsWith("Bearer ") ? header.substring(7) : query.get("access_token");
		Token token = value == null ? null : accessTokens.get(value);
		if (token == null || token.expiresAt < System.currentTimeMillis()) {
			send(ex, 404, error("isExpired", "The access token is missing, unknown or expired"));
			return null;
		}
		return users.get(token.userId);
	}

	private User findUser(String usernameOrEmail) {
		for (User u : users.values())
			if (u.username.equalsIgnoreCase(usernameOrEmail) || u.email.equalsIgnoreCase(usernameOrEmail))
				return u;
		return null;
	}

	// users

	private void changeName(HttpExchange ex, User user, Map<String, String> form) throws IOException {
		String first = form.getOrDefault("firstname", "").trim(), last = form.getOrDefault("lastname", "").trim();
		if (first.isEmpty() || last.isEmpty()) {
			send(ex, 200, "{\"status\":\"failed\",\"msg\":\"First and last name are required\"}");
			return;
		}
		user.firstname = first;
		user.lastname = last;
		send(ex, 200, "{\"status\":\"success\"}");
	}

	private void register(HttpExchange ex, Map<String, String> form) throws IOException {
		Map<String, String> errors = new LinkedHashMap<>();
		String username = form.getOrDefault("username", ""), email = form.getOrDefault("email", "");
		String password = form.getOrDefault("password", "");
		errors.put("username", username.length() < 3 ? "Username needs 3 or more characters"
				: findUser(username) != null ? "Username is taken" : "");
		errors.put("password", password.length() < 6 ? "Password needs 6 or more characters" : "");
		errors.put("password_conf", password.equals(form.get("password_conf")) ? "" : "Passwords do not match");
		errors.put("firstname", form.getOrDefault("firstname", "").isBlank() ? "First name is required" : "");
		errors.put("lastname", form.getOrDefault("lastname", "").isBlank() ? "Last name is required" : "");
		errors.put("email", !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "E-mail is not valid"
				: findUser(email) != null ? "E-mail is taken" : "");
		boolean failed = !schools.containsKey(form.get("school_id"));
		StringBuilder msg = new StringBuilder("{");
		for (Map.Entry<String, String> e : errors.entrySet()) {
			failed |= !e.getValue().isEmpty();
			msg.append(msg.length() > 1 ? "," : "").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
		}
		if (failed) {
			send(ex, 200, "{\"status\":\"err\",\"msg\":" + msg.append('}') + "}");
			return;
		}
		User u = new User();
		u.id = String.valueOf(nextId++);
		u.username = username;
		u.password = password;
		u.firstname = form.get("firstname");
		u.lastname = form.get("lastname");
		u.email = email;
		u.schoolId = form.get("school_id");
		u.groups = "1";
		u.active = false;
		users.put(u.id, u);
		sendActivation(u);
		send(ex, 200, "{\"status\":\"ok\"}");
	}

	private void sendActivation(User u) {
		u.activationCode = randomText();
		console.println("[mail to " + u.email + "] activate " + u.username + ": " + baseUrl() + "activate?code=" + u.activationCode);
	}

	private void resend(HttpExchange ex, Map<String, String> form) throws IOException {
		User u = findUser(form.getOrDefault("username", ""));
		if (u == null || u.active) {
			send(ex, 200, "{\"status\":\"err\",\"msg\":\"No registration waits for activation under this name\"}");
			return;
		}
		sendActivation(u);
		send(ex, 200, "{\"status\":\"ok\"}");
	}

	private void activate(HttpExchange ex, String code) throws IOException {
		for (User u : users.values()) {
			if (!u.active && u.activationCode != null && u.activationCode.equals(code)) {
				u.active = true;
				u.activationCode = null;
				send(ex, 200, "{\"status\":\"ok\"}");
				return;
			}
		}
		send(ex, 404, error("not_found", "Unknown activation code"));
	}

	private void resetPassword(HttpExchange ex, Map<String, String> form) throws IOException {
		String username = form.getOrDefault("username", ""), email = form.getOrDefault("email", "");
		User u = findUser(username.isEmpty() ? email : username);
		if (u == null || (username.isEmpty() && !u.email.equalsIgnoreCase(email))) {
			send(ex, 200, "{\"status\":\"err\",\"msg\":\"No user matches " + escape(username.isEmpty() ? email : username) + "\"}");
			return;
		}
		u.password = randomText().substring(0, 10);
		console.println("[mail to " + u.email + "] new password for " + u.username + ": " + u.password);
		send(ex, 200, "{\"status\":\"ok\"}");
	}

	// videos

	private String listVideos(Map<String, String> q, boolean isPrivate) {
		String phrase = q.getOrDefault("phrase", "").toLowerCase();
		int offset = parseInt(q.get("offset"), 0), limit = parseInt(q.get("limit"), DEFAULT_LIMIT);
		List<String> list = new ArrayList<>();
		String base = baseUrl();
		int skipped = 0;
		for (Video v : videos) {
			if (v.isPrivate != isPrivate || !matches(q.get("school_id"), v.schoolId) || !matches(q.get("category_id"), v.categoryId)
					|| !matches(q.get("user_id"), v.userId) || !v.title.toLowerCase().contains(phrase))
				continue;
			if (skipped++ < offset)
				continue;
			if (list.size() == limit)
				break;
			String sources = v.videoUrl.replace("\"media/", "\"" + base + "media/");
			list.add("{\"id\":" + quote(v.id) + ",\"title\":" + quote(v.title) + ",\"category\":" + quote(categories.get(v.categoryId)[2])
					+ ",\"category_id\":" + quote(v.categoryId) + ",\"duration\":" + quote(v.duration) + ",\"thumb_url\":"
					+ quote(base + v.thumbUrl) + ",\"video_url\":" + quote(sources) + ",\"is_private\":" + (v.isPrivate ? 1 : 0) + "}");
		}
		return "[" + String.join(",", list) + "]";
	}

	private static boolean matches(String filter, String value) {
		return filter == null || filter.isEmpty() || filter.equals(value);
	}

	// uploads

	private void startUpload(HttpExchange ex, Map<String, String> query) throws IOException {
		User user = authorized(ex, query);
		if (user == null)
			return;
		Map<String, String> form = parseMultipart(ex);
		Upload up = new Upload();
		up.id = String.valueOf(nextId++);
		up.userId = user.id;
		up.title = form.getOrDefault("video_title", "");
		up.categoryId = form.getOrDefault("video_category_id", "");
		up.isPublic = "1".equals(form.get("is_public"));
		up.extension = ex.getRequestHeaders().getFirst("X-File-Extension");
		String length = ex.getRequestHeaders().getFirst("Entity-Length");
		if (length == null || !categories.containsKey(up.categoryId) || up.title.isBlank()) {
			send(ex, 400, error("invalid_request", "Entity-Length, video_title and a known video_category_id are required"));
			return;
		}
		up.length = Long.parseLong(length);
		uploads.put(up.id, up);
		ex.getResponseHeaders().set("Location", baseUrl() + "archive/upload/" + up.id);
		send(ex, 201, "{\"id\":" + quote(up.id) + "}");
	}

	private void continueUpload(HttpExchange ex, Map<String, String> query, String id) throws IOException {
		User user = authorized(ex, query);
		if (user == null)
			return;
		Upload up = uploads.get(id);
		if (up == null || !up.userId.equals(user.id)) {
			send(ex, 404, error("not_found", "No such upload"));
			return;
		}
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Offset", String.valueOf(up.bytes.size()));
			ex.sendResponseHeaders(200, -1);
		} else if (ex.getRequestMethod().equals("PATCH")) {
			byte[] chunk = ex.getRequestBody().readAllBytes();
			synchronized (up) {
				long offset = parseInt(ex.getRequestHeaders().getFirst("Offset"), -1);
				if (offset != up.bytes.size() || offset + chunk.length > up.length) {
					send(ex, 409, error("conflict", "Offset must be " + up.bytes.size()));
					return;
				}
				up.bytes.write(chunk);
				if (up.bytes.size() == up.length)
					publish(up, users.get(up.userId));
			}
			ex.getResponseHeaders().set("Offset", String.valueOf(up.bytes.size()));
			ex.sendResponseHeaders(200, -1);
		} else {
			send(ex, 405, error("method_not_allowed", ex.getRequestMethod()));
		}
	}

	private void publish(Upload up, User user) {
		String file = up.id + "." + up.extension;
		media.put(file, up.bytes.toByteArray());
		Video v = new Video();
		v.id = up.id;
		v.schoolId = user.schoolId;
		v.categoryId = up.categoryId;
		v.title = up.title;
		v.duration = "";
		v.thumbUrl = "media/upload.png";
		v.videoUrl = "{\"http\":\"media/" + file + "\"}";
		v.userId = user.id;
		v.isPrivate = !up.isPublic;
		videos.add(0, v);
		console.println("published upload " + up.id + " \"" + up.title + "\" (" + up.length + " bytes)");
	}

	// JSON and HTTP helpers

	private static String userJson(User u) {
		return "{\"id\":" + quote(u.id) + ",\"username\":" + quote(u.username) + ",\"firstname\":" + quote(u.firstname)
				+ ",\"lastname\":" + quote(u.lastname) + ",\"email\":" + quote(u.email) + ",\"school_id\":" + quote(u.schoolId)
				+ ",\"groups\":" + quote(u.groups) + "}";
	}

	private static String schoolJson(String[] s) {
		return "{\"id\":" + quote(s[0]) + ",\"name\":" + quote(s[1]) + ",\"display_name\":" + quote(s[2]) + ",\"timezone\":" + quote(s[3]) + "}";
	}

	private static String error(String code, String description) {
		return "{\"error\":" + quote(code) + ",\"error_description\":" + quote(description) + "}";
	}

	private static String quote(String s) {
		return "\"" + escape(s) + "\"";
	}

	private static String escape(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		}
		return b.toString();
	}

	private static void send(HttpExchange ex, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	private static String contentType(String path) {
		return path.endsWith(".png") ? "image/png" : path.endsWith(".mp4") ? "video/mp4"
				: path.endsWith(".mpd") ? "application/dash+xml" : path.endsWith(".ism") ? "text/xml" : "application/octet-stream";
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static Map<String, String> parseForm(String text) {
		Map<String, String> map = new HashMap<>();
		if (text == null || text.isEmpty())
			return map;
		for (String pair : text.split("&")) {
			String[] kv = pair.split("=", 2);
			map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return map;
	}

	/**
	 * The text fields of a multipart/form-data body.
	 */
	private static Map<String, String> parseMultipart(HttpExchange ex) throws IOException {
		Map<String, String> map = new HashMap<>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (type == null || !type.contains("boundary="))
			return map;
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			int nameAt = part.indexOf("name=\"");
			if (split < 0 || nameAt < 0 || nameAt > split)
				continue;
			String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
			String value = part.substring(split + 4);
			if (value.endsWith("\r\n"))
				value = value.substring(0, value.length() - 2);
			map.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static int parseInt(String text, int otherwise) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private String randomText() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder b = new StringBuilder();
		for (byte x : bytes)
			b.append(String.format("%02x", x));
		return b.toString();
	}
}
