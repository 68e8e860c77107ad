package host;

import com.pv.nmc.tm_dmr_cp_j;
import com.pv.nmc.tm_dms_cp_j;
import com.pv.nmc.tm_nmc_common_j;
import com.pv.nmc.tm_nmc_metadataListenerInterface;
import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_int64_class_j;
import com.pv.types.tm_string_class_j;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the SDK's native library twonky-jni (a UPnP/DLNA control point): the library's
 * state behind the shadows of its Java bindings (ShadowNmcCommon, ShadowDmsCp, ShadowDmrCp,
 * ShadowDeviceIcon). A DLNA library is not rebuilt; this one does the work the app's jobs reach.
 *
 * <p>Its network is what the setting {@value #NETWORK} (a JVM system property) names, entries
 * separated by commas: an http URL is the UPnP description of a renderer, fetched over HTTP the
 * way a control point reads a device it found; a folder is a media server whose content is that
 * folder ({@link DlnaServerStandIn}). While the library runs it checks every entry once at start
 * and again each "devicecheck" milliseconds (a setting of its twonky-default.ini, which it reads
 * from the -appdata folder of its command line, or of the command line itself) and on
 * "CheckNetworkInterfaces": a device that answers is detected, one that stops answering is lost.
 * The devices found stay known until the library stops, so a lost device can still be looked up.</p>
 *
 * <p>Contexts keep a position. A server (DMS) context starts at level 0, the list of servers;
 * goIndex or goBookmark selects an entry, goDirectory opens it (the next level lists its
 * children), goParent goes back, searchLevel opens a level of the objects below the selection
 * whose title contains the text. Bookmarks are "UDN" for a device and "UDN,id" for an object of
 * its content directory. A renderer (DMR) context selects one of the renderers. Every callback
 * into Java (run state, devices detected and lost) comes from the library's own thread, in order;
 * a context that registers its callback is first told of the devices already found.</p>
 */
public final class TwonkyStandIn {

	/** The setting naming the devices on the network. */
	public static final String NETWORK = "dlna.network";

	static final int OK = 0;
	static final int INVALID_INDEX = 1;
	static final int INVALID_PARAM = 2;
	static final int NOT_FOUND = 9;
	static final int DUPLICATE = 12;
	static final int NOT_IMPLEMENTED = 13;
	static final int FAILED = 14;

	static final String VERSION = "1.0.0";
	private static final int DETECTED = 4;
	private static final int CONTACT_LOST = 2;

	/** A device on the network: a renderer read from its description, or a server of sample files. */
	static final class Device {
		final String location;
		final boolean renderer;
		final String type;
		Map<String, String> values;
		List<String[]> icons = new ArrayList<String[]>();
		DlnaServerStandIn server;
		boolean online;
		long lastSeen;

		Device(String location, boolean renderer, String type) {
			this.location = location;
			this.renderer = renderer;
			this.type = type;
		}

		String udn() {
			return values.get("UDN");
		}
	}

	/** One level of a context's position: the devices (level 0), a container's children, or search results. */
	static final class Level {
		final DlnaServerStandIn.Item container;
		final List<DlnaServerStandIn.Item> found;
		Object selected;

		Level(DlnaServerStandIn.Item container, List<DlnaServerStandIn.Item> found) {
			this.container = container;
			this.found = found;
		}
	}

	static final class Context {
		final boolean renderer;
		boolean callback;
		final List<Level> levels = new ArrayList<Level>();

		Context(boolean renderer) {
			this.renderer = renderer;
			levels.add(new Level(null, null));
		}

		Level level() {
			return levels.get(levels.size() - 1);
		}

		/** The server the position is in: the selected one at level 0, the one browsed below. */
		Device device() {
			return (Device) levels.get(0).selected;
		}
	}

	private static final Object LOCK = new Object();
	private static final List<Device> sDevices = new ArrayList<Device>();
	private static final Map<Integer, Context> sContexts = new HashMap<Integer, Context>();
	private static int sNextContext = 1;
	private static String sRunState = "Stopped";
	private static boolean sStateCallbacks;
	private static long sCheckInterval;
	private static Thread sDiscovery;
	private static ExecutorService sCallbacks;

	private TwonkyStandIn() {
	}

	// ---------------------------- start and stop ----------------------------

	/** nativeInit: reads the settings (twonky-default.ini, then the command line), runs, and starts discovery. */
	static int init(String cmdLine) {
		Map<String, String> args = new HashMap<String, String>();
		for (String arg : cmdLine.split(" -")) {
			int space = arg.indexOf(' ');
			if (space > 0) {
				args.put(arg.substring(0, space), arg.substring(space + 1).trim());
			}
		}
		Properties settings = new Properties();
		try (Reader in = new FileReader(new File(args.get("appdata"), "twonky-default.ini"))) {
			settings.load(in);
		} catch (IOException e) {
			System.out.println("TwonkyStandIn: no settings, not started: " + e);
			return FAILED;
		}
		settings.putAll(args);
		synchronized (LOCK) {
			if (!sRunState.equals("Stopped")) {
				return DUPLICATE;
			}
			sCheckInterval = Long.parseLong(settings.getProperty("devicecheck", "2000"));
			sRunState = "Running";
			sDiscovery = new Thread(TwonkyStandIn::discover, "TwonkyStandIn discovery");
			sDiscovery.setDaemon(true);
			sDiscovery.start();
		}
		postState("Running");
		return OK;
	}

	/** nativeExit: stops discovery and the servers, forgets the devices, reports Stopped. */
	static int exit() {
		List<Device> devices;
		synchronized (LOCK) {
			if (sRunState.equals("Stopped")) {
				return OK;
			}
			sRunState = "Stopped";
			sDiscovery.interrupt();
			sDiscovery = null;
			devices = new ArrayList<Device>(sDevices);
			sDevices.clear();
			for (Context context : sContexts.values()) {
				context.callback = false;
			}
		}
		for (Device device : devices) {
			if (device.server != null) {
				device.server.stop();
			}
		}
		postState("Stopped");
		return OK;
	}

	static void stateCallbacks(boolean enabled) {
		synchronized (LOCK) {
			sStateCallbacks = enabled;
		}
	}

	private static void postState(String state) {
		synchronized (LOCK) {
			if (sStateCallbacks) {
				post(() -> tm_nmc_common_j.tm_nmc_state_callback_function_j(tm_nmc_common_j.NMC_STATE_RUN_STATE, state));
			}
		}
	}

	/** Runs a callback into Java on the library's thread, after those posted before it. */
	private static void post(Runnable callback) {
		if (sCallbacks == null) {
			sCallbacks = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "TwonkyStandIn callbacks");
				t.setDaemon(true);
				return t;
			});
		}
		sCallbacks.execute(callback);
	}

	/** The control codes of the default context (0); others belong to a DMS context. */
	static int ioctl(int id, String code, tm_string_class_j out) {
		if (id != 0) {
			return contextIoctl(id, code, out);
		}
		synchronized (LOCK) {
			if (code.equals("GetNMCRunState")) {
				out.Value = sRunState;
			} else if (code.equals("GetNMCVersion")) {
				out.Value = VERSION;
			} else if (code.equals("GetNMCVersion long")) {
				out.Value = VERSION + " (stand-in of twonky-jni, loopback network)";
			} else if (code.equals("CheckNetworkInterfaces")) {
				if (sDiscovery != null) {
					sDiscovery.interrupt();
				}
			} else {
				return NOT_IMPLEMENTED;
			}
		}
		return OK;
	}

	// ---------------------------- discovery ----------------------------

	private static void discover() {
		while (true) {
			String network = System.getProperty(NETWORK, "");
			for (String entry : network.split(",")) {
				entry = entry.trim();
				if (entry.startsWith("http://") || entry.startsWith("https://")) {
					Device found = describe(entry);
					synchronized (LOCK) {
						if (sDiscovery != Thread.currentThread()) {
							return;
						}
						seen(entry, found);
					}
				} else if (!entry.isEmpty()) {
					serve(entry);
				}
			}
			try {
				Thread.sleep(sCheckInterval);
			} catch (InterruptedException e) {
				// woken to check now, or stopped
			}
			synchronized (LOCK) {
				if (sDiscovery != Thread.currentThread()) {
					return;
				}
			}
		}
	}

	/** Fetches and reads a device description; null if the device does not answer. */
	private static Device describe(String location) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(2000);
			Element root;
			try (InputStream in = connection.getInputStream()) {
				root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			}
			Element device = (Element) root.getElementsByTagName("device").item(0);
			String type = text(device, "deviceType");
			Device result = new Device(location, type.contains(":MediaRenderer:"), type);
			result.values = new LinkedHashMap<String, String>();
			for (String key : new String[] { "friendlyName", "manufacturer", "modelName", "modelNumber", "modelDescription", "UDN" }) {
				if (!text(device, key).isEmpty()) {
					result.values.put(key, text(device, key));
				}
			}
			String base = text(root, "URLBase");
			URL baseUrl = new URL(new URL(location), base.isEmpty() ? "/" : base);
			result.values.put("baseURL", baseUrl.toString());
			NodeList icons = device.getElementsByTagName("icon");
			for (int i = 0; i < icons.getLength(); i++) {
				Element icon = (Element) icons.item(i);
				result.icons.add(new String[] { new URL(baseUrl, text(icon, "url")).toString(), text(icon, "mimetype"), text(icon, "width"),
						text(icon, "height") });
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	static int number(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String text(Element element, String tag) {
		NodeList nodes = element.getElementsByTagName(tag);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
	}

	/** A renderer answered (found non-null) or did not: detected when it comes, lost when it goes. */
	private static void seen(String location, Device found) {
		Device device = null;
		for (Device known : sDevices) {
			if (location.equals(known.location)) {
				device = known;
			}
		}
		if (found != null && !found.renderer) {
			return;
		}
		if (found != null) {
			if (device == null) {
				device = found;
				sDevices.add(device);
			}
			device.values = found.values;
			device.icons = found.icons;
			device.lastSeen = System.currentTimeMillis();
			if (!device.online) {
				device.online = true;
				fire(device, DETECTED);
			}
		} else if (device != null && device.online) {
			device.online = false;
			fire(device, CONTACT_LOST);
		}
	}

	/** Starts the media server of a folder, once; it is online while the library runs. */
	private static void serve(String folder) {
		synchronized (LOCK) {
			for (Device known : sDevices) {
				if (folder.equals(known.location)) {
					return;
				}
			}
		}
		Device device = new Device(folder, false, DlnaServerStandIn.MEDIA_SERVER);
		try {
			device.server = new DlnaServerStandIn(new File(folder));
			device.server.start();
		} catch (IOException | RuntimeException e) {
			System.out.println("TwonkyStandIn: no media server in " + folder + ": " + e);
			return;
		}
		device.values = device.server.deviceValues();
		if (device.server.icon() != null) {
			device.icons.add(device.server.icon());
		}
		synchronized (LOCK) {
			if (sDiscovery != Thread.currentThread()) {
				device.server.stop();
				return;
			}
			device.online = true;
			device.lastSeen = System.currentTimeMillis();
			sDevices.add(device);
			fire(device, DETECTED);
		}
	}

	private static void fire(Device device, int event) {
		for (Map.Entry<Integer, Context> entry : sContexts.entrySet()) {
			if (entry.getValue().callback && entry.getValue().renderer == device.renderer) {
				fire(entry.getKey(), device, event);
			}
		}
	}

	private static void fire(int id, Device device, int event) {
		String bookmark = device.udn();
		if (device.renderer) {
			post(() -> tm_dmr_cp_j.tm_dmrcp_callback_function_j(id, event, bookmark));
		} else {
			post(() -> tm_dms_cp_j.tm_dmscp_callback_function_j(id, event, bookmark));
		}
	}

	/** tm_nmc_check_device_alive_status_jni: whether a known device (by UDN or location) answers. */
	static int alive(String deviceId, String type, tm_int64_class_j lastSeen, tm_boolean_class_j alive) {
		synchronized (LOCK) {
			for (Device device : sDevices) {
				if ((deviceId.equals(device.udn()) || deviceId.equals(device.location)) && (type == null || type.equals(device.type))) {
					alive.Value = device.online;
					lastSeen.Value = device.lastSeen;
					return OK;
				}
			}
		}
		return NOT_FOUND;
	}

	// ---------------------------- contexts ----------------------------

	static int createContext(boolean renderer, tm_int32_class_j id) {
		synchronized (LOCK) {
			id.Value = sNextContext++;
			sContexts.put(id.Value, new Context(renderer));
		}
		return OK;
	}

	/** The context of a value; a value the library did not hand out gets a fresh context of the binding's kind. */
	private static Context context(int id, boolean renderer) {
		Context context = sContexts.get(id);
		if (context == null || context.renderer != renderer) {
			context = new Context(renderer);
			sContexts.put(id, context);
		}
		return context;
	}

	/** Registers the context's callback and tells it of the devices already found. */
	static int registerCallback(int id, boolean renderer, boolean register) {
		synchronized (LOCK) {
			context(id, renderer).callback = register;
			if (register) {
				for (Device device : sDevices) {
					if (device.online && device.renderer == renderer) {
						fire(id, device, DETECTED);
					}
				}
			}
		}
		return OK;
	}

	/** The known devices of the kind: the entries of level 0. */
	private static List<Object> devices(boolean renderer) {
		List<Object> result = new ArrayList<Object>();
		for (Device device : sDevices) {
			if (device.renderer == renderer) {
				result.add(device);
			}
		}
		return result;
	}

	private static List<?> entries(Context context, Level level) {
		return level.found != null ? level.found : level.container != null ? level.container.children : devices(context.renderer);
	}

	static int count(int id, tm_int32_class_j count) {
		synchronized (LOCK) {
			Context context = context(id, false);
			count.Value = entries(context, context.level()).size();
		}
		return OK;
	}

	static int goIndex(int id, int index) {
		synchronized (LOCK) {
			Context context = context(id, false);
			List<?> entries = entries(context, context.level());
			if (index < 0 || index >= entries.size()) {
				return INVALID_INDEX;
			}
			context.level().selected = entries.get(index);
		}
		return OK;
	}

	static int index(int id, tm_int32_class_j index) {
		synchronized (LOCK) {
			Context context = context(id, false);
			index.Value = entries(context, context.level()).indexOf(context.level().selected);
		}
		return OK;
	}

	static int level(int id, tm_int32_class_j level) {
		synchronized (LOCK) {
			level.Value = context(id, false).levels.size() - 1;
		}
		return OK;
	}

	private static String bookmark(Context context, Object entry) {
		return entry instanceof Device ? ((Device) entry).udn() : context.device().udn() + "," + ((DlnaServerStandIn.Item) entry).id;
	}

	static int bookmark(int id, boolean renderer, tm_string_class_j bookmark) {
		synchronized (LOCK) {
			Context context = context(id, renderer);
			Object selected = context.level().selected;
			if (selected == null) {
				return INVALID_INDEX;
			}
			bookmark.Value = bookmark(context, selected);
		}
		return OK;
	}

	/** Moves to a device ("UDN") or an object of a server ("UDN,id"), with every level above it. */
	static int goBookmark(int id, boolean renderer, String bookmark) {
		int comma = bookmark.indexOf(',');
		String udn = comma < 0 ? bookmark : bookmark.substring(0, comma);
		synchronized (LOCK) {
			Context context = context(id, renderer);
			for (Device device : sDevices) {
				if (device.renderer == renderer && udn.equals(device.udn())) {
					DlnaServerStandIn.Item item = comma < 0 || device.server == null ? null : device.server.find(bookmark.substring(comma + 1));
					if (comma >= 0 && item == null) {
						return NOT_FOUND;
					}
					List<Level> levels = new ArrayList<Level>();
					for (DlnaServerStandIn.Item at = item; at != null && at.parent != null; at = at.parent) {
						Level level = new Level(at.parent, null);
						level.selected = at;
						levels.add(0, level);
					}
					Level devices = new Level(null, null);
					devices.selected = device;
					levels.add(0, devices);
					context.levels.clear();
					context.levels.addAll(levels);
					return OK;
				}
			}
		}
		return NOT_FOUND;
	}

	static int goDirectory(int id) {
		synchronized (LOCK) {
			Context context = context(id, false);
			Object selected = context.level().selected;
			DlnaServerStandIn.Item container = selected instanceof Device ? ((Device) selected).server.root() : (DlnaServerStandIn.Item) selected;
			if (container == null || !container.isContainer()) {
				return INVALID_PARAM;
			}
			context.levels.add(new Level(container, null));
		}
		return OK;
	}

	static int goParent(int id) {
		synchronized (LOCK) {
			Context context = context(id, false);
			if (context.levels.size() == 1) {
				return INVALID_PARAM;
			}
			context.levels.remove(context.levels.size() - 1);
		}
		return OK;
	}

	static int isDirectory(int id, tm_boolean_class_j directory) {
		synchronized (LOCK) {
			Object selected = context(id, false).level().selected;
			if (selected == null) {
				return INVALID_INDEX;
			}
			directory.Value = selected instanceof Device || ((DlnaServerStandIn.Item) selected).isContainer();
		}
		return OK;
	}

	/** "title=TEXT": a level of the objects below the selection whose title contains TEXT. */
	static int searchLevel(int id, String criteria) {
		if (criteria == null || !criteria.startsWith("title=")) {
			return INVALID_PARAM;
		}
		synchronized (LOCK) {
			Context context = context(id, false);
			Object selected = context.level().selected;
			DlnaServerStandIn.Item scope = selected instanceof Device ? ((Device) selected).server.root()
					: selected != null ? (DlnaServerStandIn.Item) selected : context.level().container;
			if (scope == null) {
				return INVALID_PARAM;
			}
			Device device = context.device();
			context.levels.add(new Level(null, device.server.search(scope, criteria.substring("title=".length()), new ArrayList<DlnaServerStandIn.Item>())));
		}
		return OK;
	}

	/** GetLevelMediaType (media type name of the selection) and GetItemPath (its path on the server). */
	private static int contextIoctl(int id, String code, tm_string_class_j out) {
		synchronized (LOCK) {
			Object selected = context(id, false).level().selected;
			DlnaServerStandIn.Item item = selected instanceof DlnaServerStandIn.Item ? (DlnaServerStandIn.Item) selected : null;
			if (code.equals("GetLevelMediaType")) {
				out.Value = item != null ? item.mediaType() : "Unknown";
			} else if (code.equals("GetItemPath")) {
				if (item == null) {
					return INVALID_INDEX;
				}
				out.Value = "/" + item.id;
			} else {
				return NOT_IMPLEMENTED;
			}
		}
		return OK;
	}

	/** Delivers the metadata of an entry of a DMS context's level (or of the selected renderer) to the listener. */
	static int loadMetadata(int id, boolean renderer, int index, tm_nmc_metadataListenerInterface listener) {
		List<String[]> values = new ArrayList<String[]>();
		synchronized (LOCK) {
			Context context = context(id, renderer);
			List<?> entries = entries(context, context.level());
			Object entry = renderer ? context.level().selected : index >= 0 && index < entries.size() ? entries.get(index) : null;
			if (entry == null) {
				return INVALID_INDEX;
			}
			if (entry instanceof Device) {
				for (Map.Entry<String, String> value : ((Device) entry).values.entrySet()) {
					values.add(new String[] { value.getKey(), value.getValue() });
				}
			} else {
				values = context.device().server.metadata((DlnaServerStandIn.Item) entry);
			}
		}
		for (String[] value : values) {
			listener.metadataCallback(1, value[0], value[1], 0);
		}
		return OK;
	}

	// ---------------------------- icons and thumbnails ----------------------------

	/** The icons of the device of a context's position: url, MIME type, width, height. */
	static List<String[]> icons(int id) {
		synchronized (LOCK) {
			Context context = sContexts.get(id);
			Device device = context == null ? null : context.renderer ? (Device) context.level().selected : context.device();
			return device == null ? null : device.icons;
		}
	}

	/** The thumbnail of a device (type 0: its icon) or of the selected object of a server (type 1: its art). */
	static String[] thumbnail(int id, int type) {
		synchronized (LOCK) {
			Context context = sContexts.get(id);
			if (context == null) {
				return null;
			}
			if (type == 0) {
				List<String[]> icons = icons(id);
				return icons == null || icons.isEmpty() ? null : icons.get(0);
			}
			Object selected = context.level().selected;
			return selected instanceof DlnaServerStandIn.Item ? context.device().server.art((DlnaServerStandIn.Item) selected) : null;
		}
	}
}
