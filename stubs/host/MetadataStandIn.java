package host;

import com.selrovik.wdremote.metadata.MovieDBConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the two metadata web services the metadata code queries: TheMovieDB's JSON API
 * (configuration, movie search, a movie's details, casts, releases and images, and the image files)
 * and TheTVDB's XML API (series search, a series' record, actors and banners, and the banner
 * files). One HTTP server on loopback answers both from a small catalogue, stubs/metadata/
 * catalogue.json, whose movies and series match the sample videos of the device stand-in; images
 * are generated PNGs, each the solid shape and colour the catalogue gives it.
 * MovieDB requests come straight to it (applySettings points the code's public static URL fields
 * here); TVDB requests name http://thetvdb.com and reach it as an HTTP proxy (applySettings sets
 * the JVM's proxy properties), so it also takes proxy-form requests, for those hosts only.
 * Replies are as the code reads them: JSON on one line, XML with no text between tags.
 * A search matches a title when every word of the query is a word of it. It logs every request,
 * and tests may make a path answer with another status and body (fail).
 */
public class MetadataStandIn {

	/** Fixed, so that an image base URL the app has cached stays valid from one start to the next. */
	public static final int PORT = 3390;
	public static final String MOVIE_DB_HOST = "api.themoviedb.org";
	public static final String TVDB_HOST = "thetvdb.com";

	private static final File CATALOGUE = new File("stubs/metadata/catalogue.json");
	private static final String IMAGE_PATH = "/t/p/";
	private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
	private static final Pattern MOVIE = Pattern.compile("/3/movie/(\\d+)(/casts|/releases|/images)?");
	private static final Pattern SERIES = Pattern.compile("/data/series/(\\d+)(/actors\\.xml|/banners\\.xml)?/?");
	private static final Pattern SIZE = Pattern.compile("w(\\d+)");

	private final int mPort;
	private final JSONObject mCatalogue;
	private final List<String> mLog = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, Object[]> mFaults = Collections.synchronizedMap(new LinkedHashMap<String, Object[]>());
	private HttpServer mServer;

	public MetadataStandIn() throws IOException {
		this(PORT);
	}

	public MetadataStandIn(int port) throws IOException {
		mPort = port;
		try {
			mCatalogue = new JSONObject(new String(Files.readAllBytes(CATALOGUE.toPath()), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException("bad catalogue: " + e.getMessage(), e);
		}
	}

	/**
	 * Points the metadata code at a stand-in on this port: MovieDBConstants' URL fields (MovieDB
	 * goes through Apache's DefaultHttpClient, which ignores proxy settings) and the JVM's HTTP
	 * proxy for the rest (TVDB's fixed http://thetvdb.com URLs; HttpURLConnection honours it),
	 * with loopback left direct so the device stand-ins are still reached.
	 */
	public static void applySettings(int port) {
		String base = "http://127.0.0.1:" + port;
		MovieDBConstants.MOVIE_DB_SEARCH_URL = base + "/3/search/movie";
		MovieDBConstants.MOVIE_DB_CONFIG_URL = base + "/3/configuration";
		MovieDBConstants.MOVIE_DB_METADATA_URL = base + "/3/movie/" + MovieDBConstants.MOVIE_ID_TAG;
		MovieDBConstants.MOVIE_DB_CAST_URL = base + "/3/movie/" + MovieDBConstants.MOVIE_ID_TAG + "/casts";
		MovieDBConstants.MOVIE_DB_POSTER_URL = base + "/3/movie/" + MovieDBConstants.MOVIE_ID_TAG + "/images";
		MovieDBConstants.MOVIE_DB_CERTIFICATIONS = base + "/3/movie/" + MovieDBConstants.MOVIE_ID_TAG + "/releases";
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
	}

	public synchronized MetadataStandIn start() throws IOException {
		mServer = DeviceStandIn.listen(mPort, "MetadataStandIn", this::handle);
		System.out.println("MetadataStandIn: listening on http://127.0.0.1:" + getPort());
		return this;
	}

	public synchronized void stop() {
		if (mServer != null) {
			DeviceStandIn.close(mServer);
			mServer = null;
		}
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** Every request so far, oldest first, as "host path?query" (host "" when asked directly). */
	public List<String> getRequests() {
		synchronized (mLog) {
			return new ArrayList<String>(mLog);
		}
	}

	/** From now on a request whose path starts with pathPrefix gets this status and body. */
	public void fail(String pathPrefix, int status, String body) {
		mFaults.put(pathPrefix, new Object[] { status, body });
	}

	public void clearFaults() {
		mFaults.clear();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String host = uri.getHost() == null ? "" : uri.getHost();
			String path = uri.getPath();
			String request = host + " " + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
			mLog.add(request);
			System.out.println("MetadataStandIn: " + request);

			Object[] fault = null;
			synchronized (mFaults) {
				for (Map.Entry<String, Object[]> entry : mFaults.entrySet()) {
					if (path.startsWith(entry.getKey())) {
						fault = entry.getValue();
					}
				}
			}
			if (!host.isEmpty() && !host.equals(MOVIE_DB_HOST) && !host.equals(TVDB_HOST)
					&& !host.equals("127.0.0.1") && !host.equals("localhost")) {
				send(exchange, 502, "text/plain", "No route to " + host);
			} else if (!exchange.getRequestMethod().equals("GET")) {
				send(exchange, 405, "text/plain", "");
			} else if (fault != null) {
				send(exchange, (Integer) fault[0], "text/plain", (String) fault[1]);
			} else if (path.startsWith("/3/")) {
				// No api_key parameter is checked here, where TheMovieDB answers a request without
				// a valid key with 401.
				movieDB(exchange, path, query(uri.getRawQuery()));
			} else if (path.startsWith(IMAGE_PATH)) {
				movieImage(exchange, path.substring(IMAGE_PATH.length()));
			} else if (path.startsWith("/banners/")) {
				image(exchange, path.substring("/banners/".length()), 0);
			} else {
				tvDB(exchange, path, query(uri.getRawQuery()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", "");
		}
	}

	private void movieDB(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
		if (path.equals("/3/configuration")) {
			JSONObject images = new JSONObject()
					.put("base_url", "http://127.0.0.1:" + getPort() + IMAGE_PATH)
					.put("poster_sizes", new JSONArray(Arrays.asList("w92", "w154", "w185", "w342", "w500", "original")))
					.put("backdrop_sizes", new JSONArray(Arrays.asList("w300", "w780", "original")));
			sendJson(exchange, 200, new JSONObject().put("images", images));
			return;
		}
		if (path.equals("/3/search/movie")) {
			JSONArray results = new JSONArray();
			for (JSONObject movie : matches("movies", query.get("query"), "title", "original_title")) {
				results.put(new JSONObject().put("id", movie.getInt("id"))
						.put("title", movie.getString("title"))
						.put("original_title", movie.getString("original_title"))
						.put("release_date", movie.getString("release_date"))
						.put("poster_path", movie.getString("poster_path"))
						.put("backdrop_path", movie.getString("backdrop_path"))
						.put("vote_average", movie.getDouble("vote_average")));
			}
			// There is always exactly one page holding every match, where TheMovieDB splits search
			// results into pages and takes a page parameter.
			sendJson(exchange, 200, new JSONObject().put("page", 1).put("results", results)
					.put("total_results", results.length()).put("total_pages", 1));
			return;
		}
		Matcher m = MOVIE.matcher(path);
		JSONObject movie = m.matches() ? find("movies", Integer.parseInt(m.group(1))) : null;
		if (movie == null) {
			sendJson(exchange, 404, new JSONObject().put("status_code", 34)
					.put("status_message", "The resource you requested could not be found."));
			return;
		}
		String part = m.group(2) == null ? "" : m.group(2);
		JSONObject reply = new JSONObject().put("id", movie.getInt("id"));
		if (part.isEmpty()) {
			reply.put("title", movie.getString("title"))
					.put("original_title", movie.getString("original_title"))
					.put("overview", movie.getString("overview"))
					.put("poster_path", movie.getString("poster_path"))
					.put("backdrop_path", movie.getString("backdrop_path"))
					.put("imdb_id", movie.getString("imdb_id"))
					.put("runtime", movie.getInt("runtime"))
					.put("release_date", movie.getString("release_date"))
					.put("vote_average", movie.getDouble("vote_average"))
					.put("production_companies", named(movie.getJSONArray("production_companies")))
					.put("genres", named(movie.getJSONArray("genres")));
		} else if (part.equals("/casts")) {
			// Crew is always empty here, where TheMovieDB lists directors, writers and others
			// under crew.
			reply.put("cast", movie.getJSONArray("cast")).put("crew", new JSONArray());
		} else if (part.equals("/releases")) {
			reply.put("countries", movie.getJSONArray("releases"));
		} else {
			JSONArray backdrops = new JSONArray();
			JSONArray paths = movie.getJSONArray("backdrops");
			for (int i = 0; i < paths.length(); i++) {
				JSONObject image = mCatalogue.getJSONObject("images").getJSONObject(paths.getString(i));
				int width = image.getInt("width");
				int height = image.getInt("height");
				backdrops.put(new JSONObject().put("file_path", paths.getString(i)).put("width", width)
						.put("height", height).put("aspect_ratio", Math.round(1000.0 * width / height) / 1000.0));
			}
			// Posters are always empty here, where TheMovieDB's images reply lists a movie's
			// posters beside its backdrops.
			reply.put("backdrops", backdrops).put("posters", new JSONArray());
		}
		sendJson(exchange, 200, reply);
	}

	/** "w154/x.png" is x.png scaled to 154 pixels wide; "original/x.png" is x.png as it is. */
	private void movieImage(HttpExchange exchange, String sizeAndPath) throws Exception {
		int slash = sizeAndPath.indexOf('/');
		Matcher size = SIZE.matcher(slash < 0 ? "" : sizeAndPath.substring(0, slash));
		if (slash < 0 || !(size.matches() || sizeAndPath.startsWith("original/"))) {
			send(exchange, 404, "text/plain", "Not Found");
			return;
		}
		image(exchange, sizeAndPath.substring(slash), size.matches() ? Integer.parseInt(size.group(1)) : 0);
	}

	private void tvDB(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
		StringBuilder xml = new StringBuilder(XML_HEAD);
		if (path.equals("/api/GetSeries.php")) {
			xml.append("<Data>");
			// A language parameter is ignored and every result says en, where TheTVDB searches and
			// answers in the language asked for.
			for (JSONObject series : matches("series", query.get("seriesname"), "name", "alias")) {
				xml.append("<Series>");
				element(xml, "seriesid", series.get("id"));
				element(xml, "language", "en");
				element(xml, "SeriesName", series.get("name"));
				element(xml, "AliasNames", series.get("alias"));
				element(xml, "Overview", series.get("overview"));
				element(xml, "FirstAired", series.get("first_aired"));
				element(xml, "id", series.get("id"));
				xml.append("</Series>");
			}
			sendXml(exchange, xml.append("</Data>"));
			return;
		}
		Matcher m = SERIES.matcher(path);
		JSONObject series = m.matches() ? find("series", Integer.parseInt(m.group(1))) : null;
		if (series == null) {
			send(exchange, 404, "text/html", "<html><body>404 Not Found</body></html>");
			return;
		}
		String part = m.group(2) == null ? "" : m.group(2);
		if (part.isEmpty()) {
			StringBuilder genres = new StringBuilder("|");
			for (int i = 0; i < series.getJSONArray("genres").length(); i++) {
				genres.append(series.getJSONArray("genres").getString(i)).append('|');
			}
			xml.append("<Data><Series>");
			element(xml, "id", series.get("id"));
			element(xml, "SeriesName", series.get("name"));
			element(xml, "Overview", series.get("overview"));
			element(xml, "FirstAired", series.get("first_aired"));
			element(xml, "Genre", genres);
			element(xml, "IMDB_ID", series.get("imdb_id"));
			element(xml, "Runtime", series.get("runtime"));
			element(xml, "Rating", series.get("rating"));
			element(xml, "ContentRating", series.get("content_rating"));
			element(xml, "poster", series.get("poster"));
			element(xml, "fanart", series.get("fanart"));
			xml.append("</Series></Data>");
		} else if (part.equals("/actors.xml")) {
			xml.append("<Actors>");
			JSONArray actors = series.getJSONArray("actors");
			for (int i = 0; i < actors.length(); i++) {
				xml.append("<Actor>");
				element(xml, "id", series.getInt("id") * 100 + i);
				element(xml, "Image", actors.getJSONObject(i).get("image"));
				element(xml, "Name", actors.getJSONObject(i).get("name"));
				element(xml, "Role", actors.getJSONObject(i).get("role"));
				element(xml, "SortOrder", i);
				xml.append("</Actor>");
			}
			xml.append("</Actors>");
		} else {
			xml.append("<Banners>");
			JSONArray banners = series.getJSONArray("banners");
			for (int i = 0; i < banners.length(); i++) {
				xml.append("<Banner>");
				element(xml, "id", banners.getJSONObject(i).get("id"));
				element(xml, "BannerPath", banners.getJSONObject(i).get("path"));
				element(xml, "BannerType", banners.getJSONObject(i).get("type"));
				element(xml, "Language", "en");
				xml.append("</Banner>");
			}
			xml.append("</Banners>");
		}
		sendXml(exchange, xml);
	}

	/** The catalogue's entries of a kind whose title fields hold every word of the query. */
	private List<JSONObject> matches(String kind, String query, String... fields) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		List<String> words = words(query == null ? "" : query);
		JSONArray entries = mCatalogue.getJSONArray(kind);
		for (int i = 0; i < entries.length() && !words.isEmpty(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			for (String field : fields) {
				if (words(entry.optString(field)).containsAll(words)) {
					found.add(entry);
					break;
				}
			}
		}
		return found;
	}

	/** Lower-case words; anything but a letter or digit separates them. */
	private static List<String> words(String text) {
		List<String> words = new ArrayList<String>();
		for (String word : text.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+")) {
			if (!word.isEmpty()) {
				words.add(word);
			}
		}
		return words;
	}

	private JSONObject find(String kind, int id) throws JSONException {
		JSONArray entries = mCatalogue.getJSONArray(kind);
		for (int i = 0; i < entries.length(); i++) {
			if (entries.getJSONObject(i).getInt("id") == id) {
				return entries.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONArray named(JSONArray names) throws JSONException {
		JSONArray objects = new JSONArray();
		for (int i = 0; i < names.length(); i++) {
			objects.put(new JSONObject().put("id", i + 1).put("name", names.getString(i)));
		}
		return objects;
	}

	/** The catalogue's image at this path, drawn at its size or scaled to the given width. */
	private void image(HttpExchange exchange, String path, int width) throws Exception {
		JSONObject image = mCatalogue.getJSONObject("images").optJSONObject(path);
		if (image == null) {
			send(exchange, 404, "text/plain", "Not Found");
			return;
		}
		int w = width > 0 ? width : image.getInt("width");
		int h = width > 0 ? width * image.getInt("height") / image.getInt("width") : image.getInt("height");
		byte[] png = DeviceStandIn.shape(w, h, image.getString("shape"),
				Integer.parseInt(image.getString("colour").substring(1), 16));
		DeviceStandIn.send(exchange, 200, "image/png", png);
	}

	private static void element(StringBuilder xml, String name, Object value) {
		String text = value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
		xml.append('<').append(name).append('>')
				.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
				.append("</").append(name).append('>');
	}

	private static Map<String, String> query(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return query;
	}

	private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
		send(exchange, status, "application/json;charset=utf-8", json.toString());
	}

	private static void sendXml(HttpExchange exchange, StringBuilder xml) throws IOException {
		send(exchange, 200, "text/xml; charset=UTF-8", xml.toString());
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		DeviceStandIn.send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
	}
}
