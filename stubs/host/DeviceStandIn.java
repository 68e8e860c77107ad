package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the media player the app remotes: its web-remote CGI endpoint
 * (POST http://&lt;player&gt;:3388/cgi-bin/toServerValue.cgi, a JSON body whose top-level key picks the
 * command, a single-line JSON reply). A player is not rebuilt here; this server answers each
 * request the app sends from state it keeps: identity and version, the services list (with their
 * icons), remote keys, keyboard text, volume and mute, what plays (set by the last play request),
 * the media-library status, and a USB/SMB library read from the sample files under stubs/media.
 * It serves on loopback only, logs every request (path and body) and keeps that log for reading.
 * Data: stubs/device/device.json (identity, services, drives, library groups) and
 * stubs/media/metadata.json (durations, artists, albums, genres and dates of the sample files).
 */
public class DeviceStandIn {

	public static final int PORT = 3388;
	public static final String CGI_PATH = "/cgi-bin/toServerValue.cgi";
	/** The player's UPnP device description (a media renderer), as a DLNA control point reads it. */
	public static final String DESCRIPTION_PATH = "/description.xml";

	private static final File DEVICE_DATA = new File("stubs/device/device.json");
	private static final File MEDIA_ROOT = new File("stubs/media");
	private static final String ICON_PATH = "/icons/";
	private static final String MEDIA_PATH = "/media";

	private static final List<String> VIDEO = Arrays.asList("mkv", "mp4", "avi");
	private static final List<String> MUSIC = Arrays.asList("mp3");
	private static final List<String> PHOTO = Arrays.asList("png", "jpg");

	/** One request as it arrived. */
	public static final class Request {
		public final String method;
		public final String path;
		public final String body;

		Request(String method, String path, String body) {
			this.method = method;
			this.path = path;
			this.body = body;
		}

		@Override
		public String toString() {
			return method + " " + path + " " + body;
		}
	}

	/**
	 * A file or folder of the library, under its path on the player: its drive's mount point
	 * (device.json's mount_point, usb://... or smb://...) and the path below it.
	 */
	private static final class Entry {
		String path;
		String name;
		File file;
		boolean folder;
		String category;
		JSONObject metadata = new JSONObject();
		List<Entry> children = new ArrayList<Entry>();
	}

	private final int mPort;
	private final JSONObject mData;
	private final List<Request> mLog = Collections.synchronizedList(new ArrayList<Request>());
	private final Map<String, Entry> mLibrary = new TreeMap<String, Entry>();
	private final List<Entry> mDrives = new ArrayList<Entry>();
	private HttpServer mServer;

	// What the player holds; guarded by this.
	private String mKeyboardText = "";
	private int mCursor;
	private int mVolume = 40;
	private int mMuted;
	private String mGetContentInfo = "Auto";
	private boolean mLibraryBuilding;
	private JSONObject mPlaying;
	private int mPlayingLength;
	private int mStartPosition;
	private long mStartedAt;
	private boolean mPaused;
	private int mPausedAt;

	/** The player on its own port, 3388. */
	public DeviceStandIn() throws IOException {
		this(PORT);
	}

	/**
	 * The player on another port (0 takes a free one), for tests of code that takes the URL from
	 * its caller.
	 */
	public DeviceStandIn(int port) throws IOException {
		mPort = port;
		try {
			mData = new JSONObject(read(DEVICE_DATA));
			loadLibrary(new JSONObject(read(new File(MEDIA_ROOT, "metadata.json"))));
		} catch (JSONException e) {
			throw new IOException("bad stand-in data: " + e.getMessage(), e);
		}
	}

	public synchronized DeviceStandIn start() throws IOException {
		mServer = listen(mPort, "DeviceStandIn", this::handle);
		System.out.println("DeviceStandIn: listening on " + getUrl());
		return this;
	}

	public synchronized void stop() {
		if (mServer != null) {
			close(mServer);
			mServer = null;
		}
	}

	/** An HTTP server on loopback at this port (0: a free one), on daemon threads of this name. */
	static HttpServer listen(int port, String name, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", handler);
		server.start();
		return server;
	}

	static void close(HttpServer server) {
		server.stop(0);
		((ExecutorService) server.getExecutor()).shutdownNow();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** The full CGI URL, as the app builds it for a player at 127.0.0.1. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + CGI_PATH;
	}

	/**
	 * How the library gets content information, as set on the player itself: "Auto", or "Manual"
	 * (the app then offers to set it to "Auto").
	 */
	public synchronized void setGetContentInfo(String value) {
		mGetContentInfo = value;
	}

	/**
	 * Whether the player is still building its media library (its media-db status not yet idle,
	 * "9"), as after a drive was plugged in; idle at first.
	 */
	public synchronized void setLibraryBuilding(boolean building) {
		mLibraryBuilding = building;
	}

	/** Every request received so far, oldest first. */
	public List<Request> getRequests() {
		synchronized (mLog) {
			return new ArrayList<Request>(mLog);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			Request request = new Request(method, path, body);
			mLog.add(request);
			System.out.println("DeviceStandIn: " + request);

			if (path.equals(CGI_PATH)) {
				if (method.equals("POST")) {
					send(exchange, 200, "application/json", answer(body).getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 405, "text/plain", new byte[0]);
				}
				return;
			}
			if (path.equals(DESCRIPTION_PATH) && method.equals("GET")) {
				send(exchange, 200, "text/xml", description().getBytes(StandardCharsets.UTF_8));
				return;
			}
			byte[] icon = method.equals("GET") && path.startsWith(ICON_PATH) ? icon(path) : null;
			// /media/usb/Disk/a.png serves usb://Disk/a.png.
			Entry file = method.equals("GET") && path.startsWith(MEDIA_PATH + "/")
					? mLibrary.get(path.substring(MEDIA_PATH.length() + 1).replaceFirst("/", "://")) : null;
			if (icon != null) {
				send(exchange, 200, "image/png", icon);
			} else if (file != null && !file.folder) {
				send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.file.toPath()));
			} else {
				send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", new byte[0]);
		}
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// Like a CGI behind a plain web server: one request per connection.
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The UPnP description: friendly name, model, UDN of device.json's identity, and the base URL. */
	private String description() throws JSONException {
		JSONObject v = mData.getJSONObject("version");
		return String.format("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><URLBase>http://127.0.0.1:%d/</URLBase>"
				+ "<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>%s</friendlyName><modelName>%s"
				+ "</modelName><modelDescription>%s</modelDescription><UDN>%s</UDN></device></root>", getPort(), xml(v.getString("device_name")),
				xml(v.getString("model_name")), xml(v.getString("model_description")), xml(v.getString("UDN")));
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Dispatches on the body's top-level key; a body that is not JSON (the ping) just succeeds. */
	private synchronized String answer(String body) throws JSONException {
		JSONObject request;
		try {
			request = new JSONObject(body);
		} catch (JSONException e) {
			return ok().toString();
		}
		JSONObject reply;
		if (request.has("version")) {
			reply = ok();
			JSONObject version = mData.getJSONObject("version");
			for (String key : keys(version)) {
				reply.put(key, version.get(key));
			}
		} else if (request.has("service")) {
			Object value = request.get("service");
			if (value instanceof JSONObject) {
				reply = play((JSONObject) value);
			} else if (String.valueOf(value).equals("-1")) {
				reply = services();
			} else {
				reply = ok();
			}
		} else if (request.has("remote")) {
			reply = remote(request.getString("remote"));
		} else if (request.has("keyboard")) {
			reply = keyboard(request.get("keyboard"));
		} else if (request.has("volume")) {
			int volume = request.getInt("volume");
			if (volume >= 0) {
				mVolume = volume;
				mMuted = 0;
			}
			reply = ok().put("volume", mVolume).put("muted", mMuted);
		} else if (request.optJSONObject("status") != null && request.getJSONObject("status").has("media_db")) {
			reply = ok().put("status", new JSONObject().put("status_id", mLibraryBuilding ? "1" : "9")
					.put("description", mLibraryBuilding ? "Building" : "Idle").put("getContentInfo", mGetContentInfo));
		} else if (request.optJSONObject("status") != null) {
			reply = status();
		} else if (request.optJSONObject("media") != null) {
			reply = media(request.getJSONObject("media"));
		} else if (request.optJSONObject("list") != null) {
			reply = list(request.getJSONObject("list"));
		} else {
			reply = new JSONObject().put("success", 0);
		}
		return reply.toString();
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("success", 1);
	}

	private JSONObject services() throws JSONException {
		JSONArray services = new JSONArray();
		JSONArray data = mData.getJSONArray("services");
		String base = "http://127.0.0.1:" + getPort() + ICON_PATH;
		for (int i = 0; i < data.length(); i++) {
			JSONObject service = data.getJSONObject(i);
			String id = service.getString("service_id");
			services.put(new JSONObject()
					.put("name", service.getString("name"))
					.put("service_id", id)
					.put("description", service.getString("description"))
					.put("image_url", new JSONObject()
							.put("tn109x109s1", base + id + "_small.png")
							.put("tn253x151s1", base + id + ".png")));
		}
		return ok().put("services", services);
	}

	/** Stop ends what plays, play/pause holds or resumes it, mute toggles the mute. */
	private JSONObject remote(String key) throws JSONException {
		if (key.equals("t")) {
			mPlaying = null;
		} else if (key.equals("p") && mPlaying != null) {
			if (mPaused) {
				mStartPosition = mPausedAt;
				mStartedAt = System.currentTimeMillis();
			} else {
				mPausedAt = position();
			}
			mPaused = !mPaused;
		} else if (key.equals("M")) {
			mMuted = 1 - mMuted;
		}
		return ok();
	}

	/**
	 * -1 asks for the text field; other numbers are control codes (13 enter, 127 delete, 76 and 86
	 * cursor left and right, 3 clear); a string is the whole text, URL-encoded.
	 */
	private JSONObject keyboard(Object value) throws JSONException {
		if (value instanceof Number) {
			int code = ((Number) value).intValue();
			if (code == 127 && mCursor > 0) {
				mKeyboardText = mKeyboardText.substring(0, mCursor - 1) + mKeyboardText.substring(mCursor);
				mCursor--;
			} else if (code == 76 && mCursor > 0) {
				mCursor--;
			} else if (code == 86 && mCursor < mKeyboardText.length()) {
				mCursor++;
			} else if (code == 3) {
				mKeyboardText = "";
				mCursor = 0;
			}
			if (code == -1) {
				return ok().put("keyboard_type", "native").put("string", mKeyboardText).put("cursor_position", mCursor);
			}
		} else {
			try {
				mKeyboardText = URLDecoder.decode(String.valueOf(value), "UTF-8");
			} catch (Exception e) {
				mKeyboardText = String.valueOf(value);
			}
			mCursor = mKeyboardText.length();
		}
		return ok();
	}

	/**
	 * Plays the item at "index" of the list sent (counted from 1, as the app counts it; none, or
	 * one out of range, plays the nearest end of the list), from its content_position.
	 */
	private JSONObject play(JSONObject service) throws JSONException {
		JSONArray items = service.getJSONArray("content_info");
		if (items.length() == 0) {
			return new JSONObject().put("success", 0);
		}
		int index = Math.max(0, Math.min(items.length() - 1, service.optInt("index", 1) - 1));
		JSONObject item = items.getJSONObject(index);
		Entry entry = mLibrary.get(item.optString("url"));
		mPlayingLength = entry == null ? 0 : entry.metadata.optInt("seconds", 0);
		mStartPosition = seconds(item.optString("content_position"));
		mStartedAt = System.currentTimeMillis();
		mPaused = false;
		mPlaying = new JSONObject()
				.put("service_id", String.valueOf(service.opt("id")))
				.put("process_type", "foreground")
				.put("content_category", item.optString("content_category"))
				.put("title", item.optString("title"))
				.put("content_url", item.optString("url"))
				.put("thumbnail_url", item.optString("thumbnail_url"))
				.put("artist", item.optString("artist"))
				.put("album", item.optString("album"))
				.put("mime_type", item.optString("mime_type"))
				.put("protocol_info", item.optString("protocol_info"))
				.put("operation", "play");
		return ok();
	}

	private JSONObject status() throws JSONException {
		JSONArray services = new JSONArray();
		if (mPlaying != null) {
			JSONObject playing = new JSONObject(mPlaying.toString());
			playing.put("content_position", time(position()));
			playing.put("content_length", time(mPlayingLength));
			playing.put("operation", mPaused ? "pause" : "play");
			services.put(playing);
		}
		return ok().put("service", services);
	}

	/**
	 * Seconds played: from the start position on, held while paused, at most the length (0 for a
	 * photo or an item of unknown length).
	 */
	private int position() {
		if (mPaused) {
			return mPausedAt;
		}
		return Math.min(mPlayingLength, mStartPosition + (int) ((System.currentTimeMillis() - mStartedAt) / 1000));
	}

	private JSONObject media(JSONObject media) throws JSONException {
		if (media.has("library")) {
			JSONArray drives = new JSONArray();
			JSONArray data = mData.getJSONArray("drives");
			for (int i = 0; i < data.length(); i++) {
				drives.put(new JSONObject().put("mount_point", mDrives.get(i).path)
						.put("library_name", data.getJSONObject(i).getString("library_name")));
			}
			return ok().put("library", drives);
		} else if (media.has("setGetContentInfo")) {
			mGetContentInfo = media.getString("setGetContentInfo");
			return ok();
		} else if (media.has("content_info")) {
			Entry entry = find(media.getJSONObject("content_info").optString("path"));
			if (entry == null || entry.folder) {
				return new JSONObject().put("success", 0);
			}
			return ok().put("duration", entry.metadata.optInt("seconds", 0));
		} else if (media.has("group")) {
			return groups(media.getJSONObject("group"));
		} else if (media.has("content")) {
			return content(media.getJSONObject("content"));
		}
		return new JSONObject().put("success", 0);
	}

	/**
	 * Without group_name: the groups the library offers for the category. With it: every value of
	 * that group (artists, dates...) among the category's files, all of them (the app pages them).
	 */
	private JSONObject groups(JSONObject query) throws JSONException {
		String category = query.optString("content_category");
		JSONArray groups = mData.getJSONObject("groups").optJSONArray(capitalised(category));
		if (groups == null) {
			return new JSONObject().put("success", 0);
		}
		if (!query.has("group_name")) {
			return ok().put("group", groups);
		}
		String name = query.getString("group_name");
		String type = null;
		for (int i = 0; i < groups.length(); i++) {
			if (groups.getJSONObject(i).getString("group").equals(name)) {
				type = groups.getJSONObject(i).getString("group_type");
			}
		}
		Entry library = find(query.optString("library"));
		if (type == null || library == null) {
			return new JSONObject().put("success", 0);
		}
		TreeSet<String> values = new TreeSet<String>();
		List<Entry> files = new ArrayList<Entry>();
		collect(library, true, files);
		for (Entry file : files) {
			String value = file.metadata.optString(name.toLowerCase(Locale.US));
			if (!file.folder && inCategory(file, category) && !value.isEmpty()) {
				values.add(value);
			}
		}
		JSONObject group = new JSONObject().put("group", name).put("group_type", type)
				.put("group_item", new JSONArray(values));
		return ok().put("group", new JSONArray().put(group));
	}

	/**
	 * Lists a folder (or, with recurse, all below it) by category, keyword ("x*" is a prefix),
	 * group value (filter.group with the value as keyword) or date range, one page at a time.
	 */
	private JSONObject content(JSONObject query) throws JSONException {
		Entry base = find(query.optString("path"));
		if (base == null || !base.folder) {
			return new JSONObject().put("success", 0);
		}
		JSONObject filter = query.optJSONObject("filter");
		boolean folders = query.optString("folders").equals("True")
				&& !(filter != null && filter.optString("folders").equals("False"));
		boolean files = !query.optString("files").equals("False");
		String category = query.optString("content_category");
		JSONArray group = filter == null ? null : filter.optJSONArray("group");
		String field = group == null ? null : group.optString(0).toLowerCase(Locale.US);
		JSONObject dates = filter == null ? null : filter.optJSONObject("date_range");
		String keyword = query.optString("keyword");

		List<Entry> all = new ArrayList<Entry>();
		collect(base, query.optString("recurse").equals("True"), all);
		List<Entry> found = new ArrayList<Entry>();
		for (Entry entry : all) {
			boolean keep = entry.folder ? folders && inCategory(entry, category) : files && inCategory(entry, category);
			if (keep && dates != null) {
				String date = entry.metadata.optString("date");
				keep = !entry.folder && date.compareTo(dates.optString("start_date")) >= 0
						&& date.compareTo(dates.optString("end_date")) <= 0;
			}
			if (keep && !keyword.isEmpty()) {
				keep = field != null ? entry.metadata.optString(field).equalsIgnoreCase(keyword) : matches(entry.name, keyword);
			}
			if (keep) {
				found.add(entry);
			}
		}

		JSONArray content = new JSONArray();
		for (Entry entry : page(found, query)) {
			JSONObject item = new JSONObject().put("path", entry.path).put("type", entry.folder ? "folder" : "file");
			if (!entry.folder) {
				item.put("content_category", entry.category);
				if (query.optString("metadata").equals("True")) {
					item.put("metadata", describe(entry));
				}
			}
			content.put(item);
		}
		return ok().put("item_count", found.size()).put("content", content);
	}

	/** The folder-list command: one level of a folder, one page at a time. */
	private JSONObject list(JSONObject query) throws JSONException {
		Entry base = find(query.optString("path"));
		if (base == null || !base.folder) {
			return new JSONObject().put("success", 0);
		}
		String category = query.optString("content_category");
		List<Entry> found = new ArrayList<Entry>();
		for (Entry entry : base.children) {
			if (inCategory(entry, category)) {
				found.add(entry);
			}
		}
		JSONArray content = new JSONArray();
		for (Entry entry : page(found, query)) {
			JSONObject item = new JSONObject().put("item_name", entry.name).put("type", entry.folder ? "folder" : "file");
			if (!entry.folder) {
				item.put("content_category", entry.category).put("thumbnail_path", thumbnail(entry));
			}
			content.put(item);
		}
		return ok().put("content", content);
	}

	private JSONObject describe(Entry entry) throws JSONException {
		JSONObject metadata = new JSONObject().put("title", title(entry.name))
				.put("thumbnail_path", thumbnail(entry));
		if (entry.metadata.has("seconds")) {
			metadata.put(entry.category.equals("Music") ? "length_of_music" : "length_of_movie",
					String.valueOf(entry.metadata.getInt("seconds")));
		}
		for (String key : new String[] { "album", "artist", "genre" }) {
			if (entry.metadata.has(key)) {
				metadata.put(key, entry.metadata.getString(key));
			}
		}
		return metadata;
	}

	/** Photos are their own thumbnails (the URL escaped, as a web server gives it); other files have none. */
	private String thumbnail(Entry entry) {
		try {
			return "Photo".equals(entry.category) ? new URI("http", null, "127.0.0.1", getPort(),
					MEDIA_PATH + "/" + entry.path.replaceFirst("://", "/"), null, null).toASCIIString() : "";
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<Entry> page(List<Entry> entries, JSONObject query) {
		int offset = Math.min(entries.size(), Math.max(0, query.optInt("offset", 0)));
		int end = query.has("limit") ? Math.min(entries.size(), offset + Math.max(0, query.optInt("limit"))) : entries.size();
		return entries.subList(offset, end);
	}

	/** Any category ("" or All) takes everything; a folder belongs to the categories of its files. */
	private static boolean inCategory(Entry entry, String category) {
		if (category.isEmpty() || category.equalsIgnoreCase("All")) {
			return true;
		}
		if (!entry.folder) {
			return category.equalsIgnoreCase(entry.category);
		}
		for (Entry child : entry.children) {
			if (inCategory(child, category)) {
				return true;
			}
		}
		return false;
	}

	private static boolean matches(String name, String keyword) {
		String text = title(name).toLowerCase(Locale.US);
		String word = keyword.toLowerCase(Locale.US);
		return word.endsWith("*") ? text.startsWith(word.substring(0, word.length() - 1)) : text.contains(word);
	}

	private static void collect(Entry folder, boolean recurse, List<Entry> into) {
		for (Entry child : folder.children) {
			into.add(child);
			if (recurse && child.folder) {
				collect(child, true, into);
			}
		}
	}

	private Entry find(String path) {
		while (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return mLibrary.get(path);
	}

	private void loadLibrary(JSONObject metadata) throws JSONException {
		JSONArray drives = mData.getJSONArray("drives");
		for (int i = 0; i < drives.length(); i++) {
			String folder = drives.getJSONObject(i).getString("folder");
			mDrives.add(scan(new File(MEDIA_ROOT, folder), drives.getJSONObject(i).getString("mount_point"), folder, metadata));
		}
	}

	private Entry scan(File file, String path, String relative, JSONObject metadata) throws JSONException {
		Entry entry = new Entry();
		entry.path = path;
		entry.name = file.getName();
		entry.file = file;
		entry.folder = file.isDirectory();
		mLibrary.put(path, entry);
		if (entry.folder) {
			File[] children = file.listFiles();
			Arrays.sort(children, (a, b) -> a.isDirectory() != b.isDirectory()
					? (a.isDirectory() ? -1 : 1) : a.getName().compareTo(b.getName()));
			for (File child : children) {
				Entry childEntry = scan(child, path + "/" + child.getName(), relative + "/" + child.getName(), metadata);
				if (childEntry.folder || childEntry.category != null) {
					entry.children.add(childEntry);
				}
			}
		} else {
			String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase(Locale.US);
			entry.category = VIDEO.contains(extension) ? "Video" : MUSIC.contains(extension) ? "Music"
					: PHOTO.contains(extension) ? "Photo" : null;
			if (metadata.has(relative)) {
				entry.metadata = metadata.getJSONObject(relative);
			}
		}
		return entry;
	}

	/**
	 * The services' icons: /icons/&lt;id&gt;.png (253x151) and /icons/&lt;id&gt;_small.png (109x109),
	 * each the service's shape filled with its colour; null for an unknown icon.
	 */
	private byte[] icon(String path) throws IOException, JSONException {
		String name = path.substring(ICON_PATH.length());
		if (!name.endsWith(".png")) {
			return null;
		}
		boolean small = name.endsWith("_small.png");
		String id = name.substring(0, name.length() - (small ? "_small.png" : ".png").length());
		JSONArray services = mData.getJSONArray("services");
		for (int i = 0; i < services.length(); i++) {
			JSONObject service = services.getJSONObject(i);
			if (service.getString("service_id").equals(id)) {
				return shape(small ? 109 : 253, small ? 109 : 151, service.getString("shape"),
						Integer.parseInt(service.getString("colour").substring(1), 16));
			}
		}
		return null;
	}

	static byte[] shape(int width, int height, String shape, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		int r = Math.min(width, height) * 2 / 5;
		int cx = width / 2;
		int cy = height / 2;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int dx = Math.abs(x - cx);
				int dy = y - cy;
				boolean inside;
				if (shape.equals("circle")) {
					inside = dx * dx + dy * dy <= r * r;
				} else if (shape.equals("triangle")) {
					inside = dy <= r && dy >= -r && dx <= (dy + r) / 2;
				} else if (shape.equals("diamond")) {
					inside = dx + Math.abs(dy) <= r;
				} else {
					inside = dx <= r && Math.abs(dy) <= r;
				}
				image.setRGB(x, y, inside ? 0xFF000000 | rgb : 0);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static String title(String name) {
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	private static String capitalised(String category) {
		return category.isEmpty() ? category
				: category.substring(0, 1).toUpperCase(Locale.US) + category.substring(1).toLowerCase(Locale.US);
	}

	/** "H:MM:SS" (or "HH:MM:SS") to seconds; anything else is 0. */
	private static int seconds(String time) {
		String[] parts = time.split(":");
		try {
			return parts.length == 3 ? Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
					+ Integer.parseInt(parts[2]) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String time(int seconds) {
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	private static List<String> keys(JSONObject object) {
		List<String> keys = new ArrayList<String>();
		for (java.util.Iterator<String> it = object.keys(); it.hasNext();) {
			keys.add(it.next());
		}
		return keys;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
