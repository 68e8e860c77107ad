package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for a DLNA media server on the network of the twonky-jni stand-in ({@link TwonkyStandIn}):
 * its content directory is a folder of sample files, listed as they are on disk (folders first,
 * then files, by name), and its content, album art and icon are served over HTTP on loopback.
 * A server folder holds server.json (the device's identity, and per file its duration, artist,
 * album, genre and date), icon.png (the server's icon) and content/ (the library). A folder.png in
 * a content folder is the art of the items beside it, as servers take a folder's picture, not an
 * item; a picture is its own thumbnail.
 */
final class DlnaServerStandIn {

	static final String MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1";
	private static final String ART = "folder.png";
	private static final Map<String, String> MIME_TYPES = new LinkedHashMap<String, String>();

	static {
		MIME_TYPES.put("mp3", "audio/mpeg");
		MIME_TYPES.put("mp4", "video/mp4");
		MIME_TYPES.put("mkv", "video/x-matroska");
		MIME_TYPES.put("avi", "video/x-msvideo");
		MIME_TYPES.put("png", "image/png");
		MIME_TYPES.put("jpg", "image/jpeg");
	}

	/** An object of the content directory: a container (a folder) or an item (a file). */
	static final class Item {
		final String id;
		final File file;
		final Item parent;
		final List<Item> children = new ArrayList<Item>();
		final String mimeType;

		Item(String id, File file, Item parent) {
			this.id = id;
			this.file = file;
			this.parent = parent;
			mimeType = file.isDirectory() ? null : MIME_TYPES.get(extension(file.getName()));
		}

		boolean isContainer() {
			return mimeType == null;
		}

		String title() {
			String name = file.getName();
			return isContainer() ? name : name.substring(0, name.lastIndexOf('.'));
		}

		/** The media type name the library gives the object: Audio, Video, Image, or Unknown for a container. */
		String mediaType() {
			return isContainer() ? "Unknown" : mimeType.startsWith("audio/") ? "Audio" : mimeType.startsWith("video/") ? "Video" : "Image";
		}
	}

	private final File mFolder;
	private final JSONObject mData;
	private final Item mRoot;
	private HttpServer mServer;

	DlnaServerStandIn(File folder) throws IOException {
		mFolder = folder;
		try {
			mData = new JSONObject(new String(Files.readAllBytes(new File(folder, "server.json").toPath()), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException("bad server data: " + e.getMessage(), e);
		}
		mRoot = new Item("0", new File(folder, "content"), null);
		scan(mRoot);
	}

	private static void scan(Item container) {
		File[] files = container.file.listFiles();
		Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareTo(b.getName()));
		for (File file : files) {
			Item item = new Item(container.parent == null ? file.getName() : container.id + "/" + file.getName(), file, container);
			if (item.isContainer() ? file.isDirectory() : !file.getName().equals(ART)) {
				container.children.add(item);
				if (file.isDirectory()) {
					scan(item);
				}
			}
		}
	}

	synchronized void start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
		System.out.println("DlnaServerStandIn: " + mData.optJSONObject("device").optString("friendlyName") + " on " + baseUrl());
	}

	synchronized void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	String udn() {
		return mData.optJSONObject("device").optString("UDN");
	}

	String baseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	Item root() {
		return mRoot;
	}

	/** The device description values, as a control point reads them. */
	Map<String, String> deviceValues() {
		Map<String, String> values = new LinkedHashMap<String, String>();
		JSONObject device = mData.optJSONObject("device");
		for (String key : new String[] { "friendlyName", "manufacturer", "modelName", "modelNumber", "modelDescription", "UDN" }) {
			values.put(key, device.optString(key));
		}
		values.put("baseURL", baseUrl());
		return values;
	}

	/** The server's icon: url, MIME type, width, height. */
	String[] icon() {
		return image(new File(mFolder, "icon.png"), "icon.png");
	}

	/** The object of an id, null if there is none. */
	Item find(String id) {
		if (id.equals(mRoot.id)) {
			return mRoot;
		}
		Item item = mRoot;
		for (String name : id.split("/")) {
			Item next = null;
			for (Item child : item.children) {
				if (child.file.getName().equals(name)) {
					next = child;
				}
			}
			if (next == null) {
				return null;
			}
			item = next;
		}
		return item;
	}

	/** The objects below the scope whose title contains the text, ignoring case, in listing order. */
	List<Item> search(Item scope, String text, List<Item> into) {
		for (Item child : scope.children) {
			if (child.title().toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
				into.add(child);
			}
			search(child, text, into);
		}
		return into;
	}

	/** The art of an object (url, MIME type, width, height): a picture itself, else its folder's folder.png; null if none. */
	String[] art(Item item) {
		if (!item.isContainer() && item.mediaType().equals("Image")) {
			return image(item.file, "content/" + item.id);
		}
		Item folder = item.isContainer() ? item : item.parent;
		File art = new File(folder.file, ART);
		return art.isFile() ? image(art, "content/" + (folder == mRoot ? "" : folder.id + "/") + ART) : null;
	}

	private String[] image(File file, String path) {
		try {
			BufferedImage image = ImageIO.read(file);
			return new String[] { url(path), MIME_TYPES.get(extension(file.getName())), Integer.toString(image.getWidth()),
					Integer.toString(image.getHeight()) };
		} catch (IOException e) {
			return null;
		}
	}

	/** The metadata of an object as the library delivers it: key and value pairs, in order. */
	List<String[]> metadata(Item item) {
		List<String[]> values = new ArrayList<String[]>();
		values.add(new String[] { "Title", item.title() });
		values.add(new String[] { "Object@id", item.id });
		values.add(new String[] { "Object@parentID", item.parent == null ? "-1" : item.parent.id });
		if (item.isContainer()) {
			values.add(new String[] { "Class", "object.container.storageFolder" });
			return values;
		}
		String type = item.mediaType();
		values.add(new String[] { "Class", type.equals("Audio") ? "object.item.audioItem.musicTrack"
				: type.equals("Video") ? "object.item.videoItem" : "object.item.imageItem.photo" });
		JSONObject data = mData.optJSONObject("items").optJSONObject(item.id);
		data = data != null ? data : new JSONObject();
		String[][] tags = { { "Artist", "artist" }, { "Album", "album" }, { "Genre", "genre" }, { "Date", "date" } };
		for (String[] tag : tags) {
			if (data.has(tag[1])) {
				values.add(new String[] { tag[0], data.optString(tag[1]) });
			}
		}
		String[] art = art(item);
		if (art != null && !type.equals("Image")) {
			values.add(new String[] { "AlbumArtURI", art[0] });
		}
		values.add(new String[] { "Resource", url("content/" + item.id) });
		// DLNA.ORG_OP=01 advertises byte-range seeking, but handle ignores any Range header and
		// always sends the whole file with 200, where a DLNA server answers a range request with
		// 206 and only that range.
		values.add(new String[] { "Resource@protocolInfo", "http-get:*:" + item.mimeType + ":DLNA.ORG_OP=01;DLNA.ORG_CI=0" });
		values.add(new String[] { "Resource@size", Long.toString(item.file.length()) });
		if (data.has("seconds")) {
			int seconds = data.optInt("seconds");
			values.add(new String[] { "Resource@duration", String.format(Locale.ROOT, "%d:%02d:%02d.000", seconds / 3600, seconds / 60 % 60, seconds % 60) });
		}
		if (art != null && type.equals("Image")) {
			values.add(new String[] { "Resource@resolution", art[2] + "x" + art[3] });
		}
		return values;
	}

	private String url(String path) {
		try {
			return new URI("http", null, "127.0.0.1", mServer.getAddress().getPort(), "/" + path, null, null).toASCIIString();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(path, e);
		}
	}

	private static String extension(String name) {
		return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
	}

	/** GET /icon.png and /content/&lt;path&gt; (files and folder.png art); anything else is not found. */
	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = path.equals("/icon.png") ? new File(mFolder, "icon.png")
				: path.startsWith("/content/") && !path.contains("..") ? new File(mRoot.file, path.substring("/content/".length())) : null;
		byte[] body = "Not Found".getBytes(StandardCharsets.UTF_8);
		int status = 404;
		String type = "text/plain";
		// Only GET is served, so a HEAD request gets 404 here, where a DLNA server answers HEAD
		// with the headers a GET would carry.
		if (exchange.getRequestMethod().equals("GET") && file != null && file.isFile()) {
			body = Files.readAllBytes(file.toPath());
			status = 200;
			type = MIME_TYPES.getOrDefault(extension(file.getName()), "application/octet-stream");
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
