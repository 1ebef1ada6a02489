package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the school's server, which can't be had: one school from data.json beside it,
 * kept in memory. It answers /api?method=... as the app and its page call it, and serves the
 * media it was sent under /media/, with PNG thumbnails under /media/thumbs/. Run: java
 * standin.StandInServer PORT
 */
public class StandInServer implements HttpHandler {
	static final String EXPIRED = "The login has expired";

	private final HttpServer http;
	private final JSONObject school;
	private final Map<Long, JSONObject> users = new LinkedHashMap<Long, JSONObject>();
	private final JSONArray children;
	private final JSONArray statements;
	private final Map<String, Long> keys = new HashMap<String, Long>();
	private final Map<Long, JSONObject> pages = new LinkedHashMap<Long, JSONObject>();
	private final Map<String, List<JSONObject>> mediaByPostKey = new HashMap<String, List<JSONObject>>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, JSONObject> chunkedUploads = new HashMap<String, JSONObject>();
	private long nextId = 1;

	public StandInServer(int port) throws IOException {
		InputStream data = StandInServer.class.getResourceAsStream("data.json");
		JSONObject start = (JSONObject) JSONValue.parse(new InputStreamReader(data, StandardCharsets.UTF_8));
		school = (JSONObject) start.get("school");
		for (Object user : (JSONArray) start.get("users")) {
			users.put((Long) ((JSONObject) user).get("user_id"), (JSONObject) user);
		}
		children = (JSONArray) start.get("children");
		statements = (JSONArray) start.get("statements");
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in server at " + server.address());
	}

	public String address() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/media/")) {
				serveMedia(exchange, path.substring("/media/".length()));
				return;
			}
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			byte[] body = readAll(exchange.getRequestBody());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				params.putAll(parse(new String(body, StandardCharsets.ISO_8859_1)));
			}
			exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
			reply(exchange, 200, call(exchange, params, type, body));
		} catch (RuntimeException e) {
			reply(exchange, 500, error(String.valueOf(e)));
		}
	}

	private JSONObject call(HttpExchange exchange, Map<String, String> params, String type, byte[] body) throws IOException {
		String method = String.valueOf(params.get("method"));
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/api";
		if (method.equals("login")) {
			for (JSONObject user : users.values()) {
				if (user.get("email").equals(params.get("email")) && user.get("password").equals(params.get("password"))) {
					return loggedIn(user, base);
				}
			}
			return error("Wrong email or password");
		}
		if (method.equals("pin_login")) {
			JSONObject user = users.get(number(params.get("user_id")));
			if (user != null && user.get("pin").equals(params.get("pin"))) {
				return loggedIn(user, base);
			}
			return error("Wrong PIN");
		}
		Long userId = keys.get(params.get("user_login_key"));
		if (userId == null || !userId.equals(number(params.get("user_id"))) || !school.get("school_id").equals(number(params.get("school_id")))) {
			return error(EXPIRED);
		}
		JSONObject user = users.get(userId);
		if (method.equals("lock")) {
			keys.remove(params.get("user_login_key"));
			return ok();
		}
		if (method.equals("accept_media")) {
			return acceptMedia(params, type, body);
		}
		if (method.equals("save_page")) {
			return savePage(params, user);
		}
		if (method.equals("remove_media")) {
			JSONObject page = pages.get(number(params.get("page_id")));
			if (page != null && removeMedia((JSONArray) page.get("media"), params.get("mediaId"))) {
				return ok();
			}
			return error("No such media");
		}
		if (method.equals("list_pages")) {
			String search = params.get("search") == null ? "" : params.get("search").toLowerCase();
			JSONArray list = new JSONArray();
			for (JSONObject page : pages.values()) {
				if ((page.get("title") + " " + page.get("text")).toLowerCase().contains(search)) {
					list.add(0, summary(page));
				}
			}
			return ok("pages", list);
		}
		if (method.equals("get_page")) {
			JSONObject page = pages.get(number(params.get("page_id")));
			return page == null ? error("No such page") : ok("page", withMediaUrls(page, base));
		}
		if (method.equals("delete_page")) {
			return pages.remove(number(params.get("page_id"))) == null ? error("No such page") : ok();
		}
		if (method.equals("get_children")) {
			return ok("children", children);
		}
		if (method.equals("get_statements")) {
			return ok("statements", statements);
		}
		if (method.equals("save_settings")) {
			return saveSettings(params, user);
		}
		return error("Unknown method " + method);
	}

	private JSONObject loggedIn(JSONObject user, String base) {
		String key = UUID.randomUUID().toString().replace("-", "");
		keys.put(key, (Long) user.get("user_id"));
		JSONObject currentSchool = new JSONObject();
		currentSchool.putAll(school);
		currentSchool.put("apiUrl", base);
		currentSchool.put("mediaUploadUrl", base);
		JSONObject json = new JSONObject();
		for (String field : new String[] { "user_id", "name", "email", "IsParent", "IsManager" }) {
			json.put(field, user.get(field));
		}
		json.put("school_id", school.get("school_id"));
		json.put("user_login_key", key);
		json.put("_currentSchool", currentSchool);
		return ok("user", json);
	}

	private JSONObject acceptMedia(Map<String, String> params, String type, byte[] body) {
		byte[] part = uploadedFile(type, body);
		if (part == null) {
			return error("No uploadedfile");
		}
		String postKey = params.get("post_key");
		String fileName = fileName(type, body);
		if (params.get("chunks") == null) {
			keep(postKey, fileName, part);
			return ok();
		}
		int chunks = Integer.parseInt(params.get("chunks"));
		int chunk = Integer.parseInt(params.get("chunk"));
		JSONObject upload;
		if (chunk == 0) {
			upload = new JSONObject();
			upload.put("file_name", UUID.randomUUID() + "-" + fileName);
			upload.put("chunk_auth", UUID.randomUUID().toString());
			upload.put("next", 0L);
			upload.put("data", new ByteArrayOutputStream());
			chunkedUploads.put((String) upload.get("chunk_auth"), upload);
		} else {
			upload = chunkedUploads.get(params.get("chunk_auth"));
			if (upload == null || !upload.get("file_name").equals(params.get("file_name"))) {
				return error("Unknown chunked upload");
			}
		}
		if (((Long) upload.get("next")).intValue() != chunk) {
			return error("Chunk " + chunk + " out of order");
		}
		ByteArrayOutputStream data = (ByteArrayOutputStream) upload.get("data");
		data.write(part, 0, part.length);
		upload.put("next", chunk + 1L);
		if (chunk == chunks - 1) {
			chunkedUploads.remove(upload.get("chunk_auth"));
			keep(postKey, fileName, data.toByteArray());
		}
		JSONObject reply = ok();
		reply.put("file_name", upload.get("file_name"));
		reply.put("chunk_auth", upload.get("chunk_auth"));
		return reply;
	}

	private void keep(String postKey, String fileName, byte[] data) {
		String stored = nextId++ + "-" + fileName.replaceAll("[^A-Za-z0-9._-]", "_");
		files.put(stored, data);
		JSONObject media = new JSONObject();
		media.put("id", stored);
		media.put("type", stored.toLowerCase().matches(".*\\.(3gp|avi|mp4|mkv)") ? "video" : "image");
		if (!mediaByPostKey.containsKey(postKey)) {
			mediaByPostKey.put(postKey, new ArrayList<JSONObject>());
		}
		mediaByPostKey.get(postKey).add(media);
	}

	private JSONObject savePage(Map<String, String> params, JSONObject user) {
		String mode = params.get("mode");
		long pageId = number(params.get("page_id")) == null ? 0 : number(params.get("page_id"));
		JSONObject page = pages.get(pageId);
		if (page == null) {
			if (pageId != 0) {
				return error("No such page");
			}
			page = new JSONObject();
			page.put("page_id", nextId++);
			page.put("author", user.get("name"));
			page.put("media", new JSONArray());
			pages.put((Long) page.get("page_id"), page);
		}
		page.put("title", params.get("title"));
		page.put("text", params.get("text"));
		page.put("children", picked(children, params.get("children")));
		page.put("statements", picked(statements, params.get("statements")));
		if (!"update".equals(mode)) {
			page.put("status", "publish".equals(mode) ? "published" : "draft");
		}
		List<JSONObject> media = mediaByPostKey.remove(params.get("post_key"));
		if (media != null) {
			((JSONArray) page.get("media")).addAll(media);
		}
		return ok("page_id", page.get("page_id"));
	}

	private JSONObject saveSettings(Map<String, String> params, JSONObject user) {
		boolean pinChanged = changed(user, "pin", params.get("pin"));
		boolean loginChanged = changed(user, "email", params.get("email"));
		loginChanged = changed(user, "password", params.get("password")) || loginChanged;
		JSONObject reply = ok();
		reply.put("pin_changed", pinChanged);
		reply.put("login_changed", loginChanged);
		return reply;
	}

	private static boolean changed(JSONObject user, String field, String value) {
		if (value == null || value.isEmpty() || value.equals(user.get(field))) {
			return false;
		}
		user.put(field, value);
		return true;
	}

	private static JSONArray picked(JSONArray from, String ids) {
		JSONArray chosen = new JSONArray();
		for (String id : ids == null ? new String[0] : ids.split(",")) {
			for (Object item : from) {
				if (String.valueOf(((JSONObject) item).get("id")).equals(id.trim())) {
					chosen.add(item);
				}
			}
		}
		return chosen;
	}

	private static boolean removeMedia(JSONArray media, String mediaId) {
		for (Object item : media) {
			if (((JSONObject) item).get("id").equals(mediaId)) {
				return media.remove(item);
			}
		}
		return false;
	}

	private static JSONObject summary(JSONObject page) {
		JSONObject summary = new JSONObject();
		for (String field : new String[] { "page_id", "title", "author", "status", "children" }) {
			summary.put(field, page.get(field));
		}
		return summary;
	}

	private JSONObject withMediaUrls(JSONObject page, String base) {
		JSONObject copy = new JSONObject();
		copy.putAll(page);
		JSONArray media = new JSONArray();
		String root = base.substring(0, base.length() - "/api".length()) + "/media/";
		for (Object item : (JSONArray) page.get("media")) {
			JSONObject m = new JSONObject();
			m.putAll((JSONObject) item);
			m.put("url", root + m.get("id"));
			m.put("thumbnail", root + "thumbs/" + m.get("id") + ".png");
			media.add(m);
		}
		copy.put("media", media);
		return copy;
	}

	private void serveMedia(HttpExchange exchange, String name) throws IOException {
		boolean thumb = name.startsWith("thumbs/") && name.endsWith(".png");
		byte[] data = files.get(thumb ? name.substring("thumbs/".length(), name.length() - ".png".length()) : name);
		if (data == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		if (thumb) {
			data = thumbnail(data);
		}
		exchange.sendResponseHeaders(200, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	/** An image scaled to at most 200 pixels a side, or a plain grey square for a video. */
	private static byte[] thumbnail(byte[] data) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
		double scale = image == null ? 1 : Math.min(1.0, 200.0 / Math.max(image.getWidth(), image.getHeight()));
		int width = image == null ? 200 : (int) Math.max(1, image.getWidth() * scale);
		int height = image == null ? 200 : (int) Math.max(1, image.getHeight() * scale);
		BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = thumb.createGraphics();
		g.setColor(Color.GRAY);
		g.fillRect(0, 0, width, height);
		if (image != null) {
			g.drawImage(image, 0, 0, width, height, null);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumb, "png", out);
		return out.toByteArray();
	}

	private static byte[] uploadedFile(String type, byte[] body) {
		if (type == null || !type.contains("boundary=")) {
			return null;
		}
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
		int part = text.indexOf("name=\"uploadedfile\"");
		int start = text.indexOf("\r\n\r\n", part);
		int end = text.lastIndexOf("\r\n" + boundary);
		if (part < 0 || start < 0 || end < 0) {
			return null;
		}
		return text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String fileName(String type, byte[] body) {
		String text = new String(body, 0, Math.min(body.length, 1024), StandardCharsets.ISO_8859_1);
		int at = text.indexOf("filename=\"");
		return at < 0 ? "upload" : text.substring(at + 10, text.indexOf('"', at + 10));
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private static Long number(String value) {
		try {
			return Long.valueOf(value.trim());
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int read; (read = in.read(buffer)) != -1;) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	private static JSONObject ok() {
		JSONObject json = new JSONObject();
		json.put("status", "ok");
		return json;
	}

	private static JSONObject ok(String key, Object value) {
		JSONObject json = ok();
		json.put(key, value);
		return json;
	}

	private static JSONObject error(String message) {
		JSONObject json = new JSONObject();
		json.put("status", "error");
		json.put("error", message);
		return json;
	}

	private static void reply(HttpExchange exchange, int code, JSONObject json) throws IOException {
		byte[] data = json.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}
}
