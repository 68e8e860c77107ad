/*
 * Adapts an integer handle of the native DMS control point to the Java ServerContext API, where
 * mContext comes from ContextBaseImpl. Most public methods follow one pattern: checkValid, a
 * tm_dms_cp_j call, check on its return code, then reading the value out of a holder object
 * (tm_string_class_j, tm_int32_class_j, tm_boolean_class_j) or falling back to null, -1, 0 or
 * false. Asynchronous variants build an AsyncHandler, pass it with its id holder to the native
 * call, and return what started makes of the pair. Native status events arrive through one
 * callback object and are fanned out to the registered ServerStatusListeners; the callback is
 * registered only while the listener set is non-empty. Metadata is read for the native context's
 * current index, and device metadata below level 0 is read on a short-lived second context so this
 * context's position stays put.
 */
package com.pv.twonky.mediacontrol;

import com.pv.nmc.tm_dms_cp_j;
import com.pv.nmc.tm_dms_cp_statusListenerInterface;
import com.pv.nmc.tm_nmc_async_resultListenerInterface;
import com.pv.nmc.tm_nmc_common_j;
import com.pv.nmc.tm_nmc_progressListenerInterface;
import com.pv.twonky.metadata.DeviceMetadata;
import com.pv.twonky.metadata.Metadata;
import com.pv.twonky.metadata.ServerMetadata;
import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_int64_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.util.Log;
import com.pv.util.ObserverSet;
import com.pv.util.TextUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * {@link ServerContext} over the DMS control point binding {@link tm_dms_cp_j}.
 *
 * <p>The native context keeps a position: a fresh context lists the servers (level 0), goIndex
 * selects an entry of the current list, goBookmark moves to the entry of a bookmark, goDirectory
 * opens the selected entry and goParent goes back up. The "current object" of the calls below is
 * the selected entry: a server at level 0, a container or item below. Its metadata is loaded with
 * tm_dmscp_load_metadata_jni for the selected index; values are read from that Java
 * {@link Metadata} (extractMetadata).</p>
 */
class ServerContextImpl extends ContextBaseImpl implements ServerContext {
	private static final String TAG = "ServerContextImpl";

	/** UPnP device type of a media server, for the device alive check. */
	private static final String MEDIA_SERVER_DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaServer:1";
	/** Control code of the wake up signal. */
	private static final String IOCTL_WAKE_UP = "WakeUpDevice";
	/** Size of the array handed to tm_dmscp_get_server_urls_jni. */
	private static final int MAX_SERVER_URLS = 16;

	/** What this context hands to listeners: itself, or the tracing wrapper around it. */
	private ServerContext mThis = this;
	/**
	 * Guarded by synchronized (mListeners) in the add and remove methods, so the empty test and
	 * the change happen together; that pair decides when the native callback is registered or
	 * dropped.
	 */
	private final ObserverSet<ServerStatusListener> mListeners = new ObserverSet<ServerStatusListener>(ServerStatusListener.class);

	/**
	 * The only callback object ever handed to tm_dmscp_register_callback_j by this class; the
	 * nContext argument is not used, because each instance registers its own object and so already
	 * knows its context.
	 */
	private final tm_dms_cp_statusListenerInterface mStatusListener = new tm_dms_cp_statusListenerInterface() {
		@Override
		public void statusCallback(int nContext, int nEventType, String strCurrentPositionBookmark) {
			onStatus(nEventType, strCurrentPositionBookmark);
		}
	};

	/**
	 * Private so instances come from createServerContext, which records OUT_OF_RESOURCES when the
	 * native handle cannot be had.
	 */
	private ServerContextImpl(int context) {
		super(context);
	}

	/**
	 * Creates a context on a native DMS CP context. If none can be had, the context is still made
	 * (its calls fail) and the last result is OUT_OF_RESOURCES.
	 */
	static ServerContextImpl createServerContext() {
		int context = tm_dms_cp_j.createContext();
		// Integer.MIN_VALUE is the failure value of createContext, tested the same way in
		// loadDeviceMetadata.
		if (context == Integer.MIN_VALUE) {
			Log.e(TAG, "Could not create a DMS CP context.");
			MediaControlResult.setLastResult(MediaControlResult.OUT_OF_RESOURCES);
		}
		return new ServerContextImpl(context);
	}

	/**
	 * Changes only the first argument listeners receive in onStatus; events delivered before this
	 * call name this object itself.
	 */
	void setThis(ServerContext self) {
		mThis = self;
	}

	@Override
	void doClose() {
		// Clearing the Java set directly, instead of through removeAllServerStatusListeners, skips
		// the tm_dmscp_register_callback_j call with null.
		mListeners.clear();
		// Unregisters the status callback and keeps the native context for reuse.
		tm_dms_cp_j.deleteContext(mContext);
	}

	/**
	 * The native integer argument is fixed at 0; the command's reply is written into value.
	 */
	@Override
	int doIoCtl(String strParam, tm_string_class_j value) {
		return tm_dms_cp_j.tm_dmscp_ioctl_jni(mContext, strParam, 0, value);
	}

	@Override
	int doIoCtlAsync(String param, tm_nmc_async_resultListenerInterface<? super String> handler, int intParam,
			tm_int32_class_j pnAsyncId) {
		// Unlike doIoCtl, the caller's integer argument and the holder that receives the operation
		// id are passed through.
		return tm_dms_cp_j.tm_dmscp_ioctl_async_jni(mContext, param, handler, intParam, pnAsyncId);
	}

	@Override
	int doSetProgressListener(tm_nmc_progressListenerInterface listener, int nTimeout) {
		// nTimeout goes unchanged to the native registration together with the listener.
		return tm_dms_cp_j.tm_dmscp_register_progress_callback_j(mContext, listener, nTimeout);
	}

	// ---------------------- Status listeners -------------------------------//

	@Override
	public void addServerStatusListener(ServerStatusListener listener) {
		// On an invalid context the listener is not added at all, so no later event reaches it.
		if (checkValid()) {
			boolean first;
			synchronized (mListeners) {
				first = mListeners.isEmpty();
				mListeners.add(listener);
			}
			// The native callback is registered with the first listener only.
			if (first) {
				// check records the native result; the listener stays in the set whatever that
				// result is.
				check(tm_dms_cp_j.tm_dmscp_register_callback_j(mContext, mStatusListener));
			}
		}
	}

	@Override
	public void removeServerStatusListener(ServerStatusListener listener) {
		boolean empty;
		synchronized (mListeners) {
			// True only when the listener was present and was the last one; removing an unknown
			// listener never unregisters the callback. The set is changed even on an invalid
			// context.
			empty = mListeners.remove(listener) && mListeners.isEmpty();
		}
		if (empty && checkValid()) {
			check(tm_dms_cp_j.tm_dmscp_register_callback_j(mContext, null));
		}
	}

	@Override
	public void removeAllServerStatusListeners() {
		boolean had;
		synchronized (mListeners) {
			had = !mListeners.isEmpty();
			mListeners.clear();
		}
		// Unregisters only when there was something to remove, so a second call in a row makes no
		// native call.
		if (had && checkValid()) {
			check(tm_dms_cp_j.tm_dmscp_register_callback_j(mContext, null));
		}
	}

	/** Hands a DMS CP event to every listener, with the bookmark it names. */
	private void onStatus(int eventType, String strBookmark) {
		// The bookmark may be null; only the container case reads from it, and it guards against
		// null first.
		Bookmark bookmark = Bookmark.toBookmarkOrNull(strBookmark);
		// A single call on this proxy reaches every listener in the set.
		ServerStatusListener listeners = mListeners.proxy();
		switch (eventType) {
		case tm_dms_cp_statusListenerInterface.DETECTED:
			listeners.onServerDetected(mThis, bookmark);
			break;
		case tm_dms_cp_statusListenerInterface.CONTACT_LOST:
			listeners.onServerLost(mThis, bookmark);
			break;
		case tm_dms_cp_statusListenerInterface.UPDATED:
			// A plain update names no containers, so listeners get an empty set.
			listeners.onServerUpdated(mThis, bookmark, Collections.<Bookmark> emptySet());
			break;
		case tm_dms_cp_statusListenerInterface.CONTAINER_UPDATED: {
			// The event names the container; the listener gets its server and the container.
			Bookmark device = bookmark == null ? null : bookmark.getDeviceBookmark();
			// Example: container bookmark C whose device bookmark is S gives
			// onServerUpdated(mThis, S, {C}); if C has no device bookmark, C itself goes as the
			// server; a null bookmark gives null and an empty set.
			Set<Bookmark> containers = bookmark == null ? Collections.<Bookmark> emptySet() : Collections.singleton(bookmark);
			listeners.onServerUpdated(mThis, device != null ? device : bookmark, containers);
			break;
		}
		case tm_dms_cp_statusListenerInterface.OFFLINE_LOADED:
			listeners.onServerOfflineLoaded(mThis, bookmark);
			break;
		default:
			// Unknown event types are logged and not forwarded.
			Log.w(TAG, "Unknown DMS CP event " + eventType + " for " + strBookmark);
		}
	}

	@Override
	public void fireKnownServers() {
		if (checkValid()) {
			// The return code is dropped, so a failure here does not reach the caller.
			tm_dms_cp_j.tm_dmscp_fire_known_devices_jni(mContext);
		}
	}

	@Override
	public boolean isServerOnline() {
		boolean result = false;
		// Device metadata supplies the server's device id, which the alive check looks up among
		// media server devices.
		ServerMetadata device = loadDeviceMetadata();
		String udn = device == null ? null : device.get(DeviceMetadata.DEVICE_ID);
		if (udn != null) {
			tm_int64_class_j lastSeen = new tm_int64_class_j(0);
			tm_boolean_class_j alive = new tm_boolean_class_j(false);
			// True only when the check call succeeds and its alive flag is set; the last-seen
			// value is read into lastSeen but not used.
			result = check(tm_nmc_common_j.tm_nmc_check_device_alive_status_jni(udn, MEDIA_SERVER_DEVICE_TYPE, false, lastSeen, alive))
					&& alive.Value;
		}
		return result;
	}

	// ---------------------- Navigation -------------------------------//

	@Override
	public boolean goHome() {
		return checkValid() && check(tm_dms_cp_j.tm_dmscp_go_home_jni(mContext));
	}

	@Override
	public boolean goDirectory() {
		return checkValid() && check(tm_dms_cp_j.tm_dmscp_go_directory_jni(mContext));
	}

	@Override
	public AsyncOperation goDirectoryAsync(AsyncListener<?> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		// The handler goes both as the native callback and, through getIdHolder, as the holder the
		// native call fills with the operation id; AsyncHandler.toInt narrows the long timeout for
		// the native int argument. The other asynchronous methods repeat this shape.
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		return started(h, tm_dms_cp_j.tm_dmscp_go_directory_async_jni(mContext, h, AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	@Override
	public boolean goParent() {
		return checkValid() && check(tm_dms_cp_j.tm_dmscp_go_parent_jni(mContext));
	}

	@Override
	public AsyncOperation goParentAsync(AsyncListener<?> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		return started(h, tm_dms_cp_j.tm_dmscp_go_parent_async_jni(mContext, h, AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	/** The bookmark of the current object (flags 0 of tm_dmscp_get_bookmark_jni: the current position). */
	@Override
	public Bookmark getBookmark() {
		// Stays null on an invalid context, a failed native call, or a string toBookmarkOrNull
		// does not turn into a bookmark.
		Bookmark result = null;
		if (checkValid()) {
			tm_string_class_j bookmark = new tm_string_class_j(null);
			if (check(tm_dms_cp_j.tm_dmscp_get_bookmark_jni(mContext, 0, bookmark))) {
				result = Bookmark.toBookmarkOrNull(bookmark.Value);
			}
		}
		return result;
	}

	@Override
	public AsyncOperation getBookmarkAsync(AsyncListener<? super Bookmark> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		// The native result is a string; this handler hands the listener a Bookmark built from it.
		AsyncHandler.StringToBookmarkHandler h = new AsyncHandler.StringToBookmarkHandler(listener);
		return started(h, tm_dms_cp_j.tm_dmscp_get_bookmark_async_jni(mContext, h, AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	@Override
	public Bookmark getTempBookmark() {
		Bookmark result = null;
		if (checkValid()) {
			tm_string_class_j bookmark = new tm_string_class_j(null);
			// The same read as getBookmark but through the native temporary bookmark call.
			if (check(tm_dms_cp_j.tm_dmscp_get_temp_bookmark_jni(mContext, bookmark))) {
				result = Bookmark.toBookmarkOrNull(bookmark.Value);
			}
		}
		return result;
	}

	@Override
	public boolean goBookmark(Bookmark bookmark) {
		// A null bookmark is rejected before the validity check; goBookmarkAsync does not test for
		// null and sends the string "null".
		if (bookmark == null) {
			MediaControlResult.setLastResult(MediaControlResult.INVALID_PARAM);
			return false;
		}
		return checkValid() && check(tm_dms_cp_j.tm_dmscp_go_bookmark_jni(mContext, bookmark.toString()));
	}

	@Override
	public AsyncOperation goBookmarkAsync(Bookmark bookmark, AsyncListener<?> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		return started(h, tm_dms_cp_j.tm_dmscp_go_bookmark_async_jni(mContext, String.valueOf(bookmark), h, AsyncHandler.toInt(timeout),
				h.getIdHolder()));
	}

	@Override
	public boolean goBookmarkSorted(Bookmark bookmark, String sortOrder, boolean probeSort) {
		if (!checkValid()) {
			return false;
		}
		tm_boolean_class_j result = new tm_boolean_class_j(false);
		// Returns false both on a failed call and when the native flag is false.
		return check(tm_dms_cp_j.tm_dmscp_go_bookmark_sorted_jni(mContext, String.valueOf(bookmark), sortOrder, probeSort, result))
				&& result.Value;
	}

	@Override
	public AsyncOperation goBookmarkSortedAsync(Bookmark bookmark, String sortOrder, boolean probeSort,
			AsyncListener<? super Boolean> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		// Unlike the String handlers, this one is built with Boolean.FALSE as a second argument.
		AsyncHandler.IdentityHandler<Boolean> h = new AsyncHandler.IdentityHandler<Boolean>(listener, Boolean.FALSE);
		return started(h, tm_dms_cp_j.tm_dmscp_go_bookmark_sorted_async_jni(mContext, String.valueOf(bookmark), sortOrder, probeSort, h,
				AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	@Override
	public AsyncOperation reloadMetadataAsync(AsyncListener<?> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		return started(h, tm_dms_cp_j.tm_dmscp_reload_metadata_async_jni(mContext, h, AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	@Override
	public boolean isDirectory() {
		if (!checkValid()) {
			return false;
		}
		tm_boolean_class_j isDir = new tm_boolean_class_j(false);
		// False covers both a failed call and a current object that is not a directory.
		return check(tm_dms_cp_j.tm_dmscp_is_directory_jni(mContext, isDir)) && isDir.Value;
	}

	/** The media type named by the "GetLevelMediaType" ioctl ("Audio", "Video", ...; UNKNOWN for a folder). */
	@Override
	public MediaType getCurrentLevelMediaType() {
		// ioCtl is given null as the value to return on failure, and that null goes to
		// MediaType.fromString.
		return MediaType.fromString(ioCtl(tm_dms_cp_j.DMSCP_IOCTL_GET_LEVEL_MEDIATYPE, (String) null));
	}

	@Override
	public int getIndex() {
		// -1 marks an invalid context or a failed call; valid indexes start at 0.
		int result = -1;
		if (checkValid()) {
			tm_int32_class_j index = new tm_int32_class_j(-1);
			if (check(tm_dms_cp_j.tm_dmscp_get_index_jni(mContext, index))) {
				result = index.Value;
			}
		}
		return result;
	}

	/** Index of the current object in its list, for the calls that take an item number. */
	private static int currentIndex(int context) {
		// The return code is ignored; on failure the holder keeps 0, so the caller works on index
		// 0. Static so load can use it on the second context of loadDeviceMetadata.
		tm_int32_class_j index = new tm_int32_class_j(0);
		tm_dms_cp_j.tm_dmscp_get_index_jni(context, index);
		return index.Value;
	}

	@Override
	public boolean goIndex(int index) {
		return checkValid() && check(tm_dms_cp_j.tm_dmscp_go_index_jni(mContext, index));
	}

	@Override
	public AsyncOperation goIndexAsync(int index, AsyncListener<?> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		return started(h, tm_dms_cp_j.tm_dmscp_go_index_async_jni(mContext, index, h, AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	@Override
	public String getLevelName() {
		String result = null;
		// A level of -1 from getLevel means failure, so the name lookup is skipped; level 0, the
		// server list, is looked up.
		int level = getLevel();
		if (level >= 0) {
			tm_string_class_j name = new tm_string_class_j(null);
			if (check(tm_dms_cp_j.tm_dmscp_get_levelname_jni(mContext, level, name))) {
				result = name.Value;
			}
		}
		return result;
	}

	@Override
	public int getLevel() {
		int result = -1;
		if (checkValid()) {
			tm_int32_class_j level = new tm_int32_class_j(-1);
			if (check(tm_dms_cp_j.tm_dmscp_get_level_jni(mContext, level))) {
				result = level.Value;
			}
		}
		return result;
	}

	@Override
	public int getCount() {
		// A failed call gives 0, the same as an empty list.
		int result = 0;
		if (checkValid()) {
			tm_int32_class_j count = new tm_int32_class_j(0);
			if (check(tm_dms_cp_j.tm_dmscp_get_count_jni(mContext, count))) {
				result = count.Value;
			}
		}
		return result;
	}

	@Override
	public String getItemPath() {
		return ioCtl(tm_dms_cp_j.DMSCP_IOCTL_GET_ITEM_PATH, (String) null);
	}

	@Override
	public Bookmark getKnownBookmarkMapping(WellKnownBookmark wkBookmark) {
		// The command is the control code, a space and wkBookmark's string form; a reply that is
		// null or not a bookmark gives null.
		return Bookmark.toBookmarkOrNull(ioCtl(tm_dms_cp_j.DMSCP_IOCTL_GET_KNOWN_BOOKMARK_MAPPING + " " + wkBookmark, (String) null));
	}

	// ---------------------- Paging and sorting -------------------------------//

	@Override
	public boolean setItemRequestCount(int itemRequestCount) {
		// Example: a count of 25 sends the item cache control code, a space and "25".
		return ioCtl(tm_dms_cp_j.DMSCP_IOCTL_SET_ITEM_CACHE + " " + itemRequestCount);
	}

	@Override
	public int getItemRequestCount() {
		// 0 is what ioCtl returns when the value cannot be had.
		return ioCtl(tm_dms_cp_j.DMSCP_IOCTL_GET_ITEM_CACHE, 0);
	}

	/** The global count is set on the default context, which every new context starts from. */
	@Override
	public boolean setGlobalItemRequestCount(int itemRequestCount) {
		// Goes to DMSCP_DEFAULT_CONTEXT without checkValid, because this context's handle is not
		// used; it works on a closed context too.
		tm_string_class_j out = new tm_string_class_j(null);
		return check(tm_dms_cp_j.tm_dmscp_ioctl_jni(tm_dms_cp_j.DMSCP_DEFAULT_CONTEXT,
				tm_dms_cp_j.DMSCP_IOCTL_SET_ITEM_CACHE + " " + itemRequestCount, 0, out));
	}

	@Override
	public int getGlobalItemRequestCount() {
		int result = 0;
		tm_string_class_j out = new tm_string_class_j(null);
		// An empty or null reply is skipped and the result stays 0.
		if (check(tm_dms_cp_j.tm_dmscp_ioctl_jni(tm_dms_cp_j.DMSCP_DEFAULT_CONTEXT, tm_dms_cp_j.DMSCP_IOCTL_GET_ITEM_CACHE, 0, out))
				&& !TextUtils.isEmpty(out.Value)) {
			try {
				// The reply is trimmed before parsing, so " 50 " gives 50; text that is not a
				// number is logged and leaves 0.
				result = Integer.parseInt(out.Value.trim());
			} catch (NumberFormatException e) {
				Log.w(TAG, "Global item request count is not a number: " + out.Value);
			}
		}
		return result;
	}

	@Override
	public String[] getSortCapabilities() {
		return getCapabilities(true);
	}

	@Override
	public String[] getSearchCapabilities() {
		return getCapabilities(false);
	}

	/** Reads the capabilities one index after the other until the native call has no more. */
	private String[] getCapabilities(boolean sort) {
		// null for an invalid context, as opposed to an empty array when the server lists no
		// capabilities.
		if (!checkValid()) {
			return null;
		}
		List<String> result = new ArrayList<String>();
		// No upper bound: the loop ends only on a nonzero return code or an empty value. Example:
		// entries "dc:title" and "upnp:artist", then an error at index 2, give an array of two.
		for (int i = 0;; i++) {
			tm_string_class_j capability = new tm_string_class_j(null);
			int rc = sort ? tm_dms_cp_j.tm_dmscp_get_sort_capabilities_jni(mContext, i, capability)
					: tm_dms_cp_j.tm_dmscp_get_search_capabilities_jni(mContext, i, capability);
			if (rc != 0 || TextUtils.isEmpty(capability.Value)) {
				break;
			}
			result.add(capability.Value);
		}
		return result.toArray(new String[result.size()]);
	}

	@Override
	public boolean setSortOption(String sortOption) {
		return checkValid() && check(tm_dms_cp_j.tm_dmscp_set_sort_option_jni(mContext, sortOption));
	}

	// ---------------------- Metadata -------------------------------//

	@Override
	public String getMetadata() {
		String result = null;
		if (checkValid()) {
			tm_string_class_j metadata = new tm_string_class_j(null);
			// Reads the metadata of the entry at the index currentIndex reports.
			if (check(tm_dms_cp_j.tm_dmscp_get_metadata_jni(mContext, currentIndex(mContext), metadata))) {
				result = metadata.Value;
			}
		}
		return result;
	}

	/**
	 * The native call has its own timeout argument; the count of entries goes where the other
	 * asynchronous calls pass their user data.
	 */
	@Override
	public AsyncOperation getMetadataAsync(int start, int count, boolean forceReload, AsyncListener<? super String> listen, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.IdentityHandler<String> h = new AsyncHandler.IdentityHandler<String>(listen);
		// Argument order of the native call: start, timeout, forceReload, handler, count, id
		// holder.
		return started(h, tm_dms_cp_j.tm_dmscp_get_metadata_async_jni(mContext, start, AsyncHandler.toInt(timeout), forceReload, h, count,
				h.getIdHolder()));
	}

	/**
	 * Fills the metadata with the values of the current object of the native context, then lets
	 * it compute its derived values.
	 */
	private static boolean load(int context, Metadata metadata) {
		// MetadataReceiver hands the native values to the metadata; propertiesChanged runs only on
		// success, and on failure both callers drop the object, so a part-filled one is never
		// returned.
		boolean ok = check(tm_dms_cp_j.tm_dmscp_load_metadata_jni(context, new MetadataReceiver(metadata), currentIndex(context)));
		if (ok) {
			metadata.propertiesChanged();
		}
		return ok;
	}

	/**
	 * The device metadata of the server the current object belongs to. Below level 0 it is loaded
	 * on a second native context moved to the server's bookmark, so this context keeps its
	 * position.
	 */
	@Override
	public ServerMetadata loadDeviceMetadata() {
		Bookmark current = getBookmark();
		// A null current bookmark, or one without a device bookmark, returns null before any
		// loading.
		Bookmark device = current == null ? null : current.getDeviceBookmark();
		if (device == null) {
			return null;
		}
		ServerMetadata result = new ServerMetadata(device);
		boolean ok;
		// At level 0 the current object is the server itself, so it loads on this context with no
		// second one.
		if (current.isDeviceBookmark()) {
			ok = load(mContext, result);
		} else {
			int context = tm_dms_cp_j.createContext();
			ok = false;
			if (context != Integer.MIN_VALUE) {
				// If moving to the device bookmark fails, && skips the load; deleteContext runs in
				// both cases because it follows the whole expression.
				ok = check(tm_dms_cp_j.tm_dmscp_go_bookmark_jni(context, device.toString())) && load(context, result);
				tm_dms_cp_j.deleteContext(context);
			}
		}
		// Null also when no second native context can be created.
		return ok ? result : null;
	}

	/**
	 * The metadata of the current object: a ServerMetadata at level 0, a MediaItemMetadata for an
	 * item, a container's MediaObjectMetadata otherwise.
	 */
	@Override
	public Metadata loadMetadata() {
		Bookmark bookmark = getBookmark();
		if (bookmark == null) {
			return null;
		}
		Metadata result;
		// A device bookmark means level 0, so no directory test is needed.
		if (bookmark.isDeviceBookmark()) {
			result = new ServerMetadata(bookmark);
		} else {
			tm_boolean_class_j isDir = new tm_boolean_class_j(false);
			// The directory flag decides between item and container metadata for
			// Metadata.newMediaObjectMetadata; if it cannot be read, nothing is loaded.
			if (!check(tm_dms_cp_j.tm_dmscp_is_directory_jni(mContext, isDir))) {
				return null;
			}
			result = Metadata.newMediaObjectMetadata(bookmark, isDir.Value);
		}
		return load(mContext, result) ? result : null;
	}

	/**
	 * A value of the current object's metadata: the index-th value of the key (DeviceMetadata keys
	 * for a server, MediaObjectMetadata and MediaResource keys below), null if it has none.
	 */
	@Override
	public String extractMetadata(String key, int index) {
		// Every call reloads the whole metadata from the native layer, so reading several keys
		// repeats that load each time.
		Metadata metadata = loadMetadata();
		return metadata == null ? null : metadata.getValue(key, index);
	}

	/** Sets the DIDL-Lite metadata of the object; the native call takes only the object itself (depth 0). */
	@Override
	public boolean setMetadata(String objectId, int depth, String metadata) {
		// The length passed is the Java char count of the string, 0 for null.
		return checkValid() && check(tm_dms_cp_j.tm_dmscp_set_metadata_jni(mContext, objectId, metadata == null ? 0 : metadata.length(), metadata));
	}

	@Override
	public AsyncOperation setMetadataAsync(String objectId, int depth, String metadata, AsyncListener<?> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		return started(h, tm_dms_cp_j.tm_dmscp_set_metadata_async_jni(mContext, objectId, metadata == null ? 0 : metadata.length(),
				metadata, h, AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	@Override
	public String getUploadProtocolInfo(String xpathExpr) {
		// Example: xpath "//res" gives the control code, a space and "//res"; null sends the
		// control code alone.
		return ioCtl(tm_dms_cp_j.DMSCP_IOCTL_GET_UPLOAD_PROTOCOL_INFO + (xpathExpr == null ? "" : " " + xpathExpr), (String) null);
	}

	@Override
	public String[] getServerUrls(ServerType type) {
		String[] result = null;
		if (checkValid()) {
			// Sixteen slots for the native call to fill; slots it leaves null or empty are dropped
			// below, so two URLs give an array of length two.
			String[] urls = new String[MAX_SERVER_URLS];
			if (check(tm_dms_cp_j.tm_dmscp_get_server_urls_jni(mContext, type.mId, urls))) {
				List<String> list = new ArrayList<String>();
				for (String url : urls) {
					if (!TextUtils.isEmpty(url)) {
						list.add(url);
					}
				}
				result = list.toArray(new String[list.size()]);
			}
		}
		return result;
	}

	/** The native call takes the server type where the other asynchronous calls pass user data. */
	@Override
	public AsyncOperation getServerUrlsAsync(ServerType type, AsyncListener<? super String> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.IdentityHandler<String> h = new AsyncHandler.IdentityHandler<String>(listener);
		// This native call takes no timeout, so the timeout argument goes unused.
		return started(h, tm_dms_cp_j.tm_dmscp_get_server_urls_async_jni(mContext, h, type.mId, h.getIdHolder()));
	}

	@Override
	public String getDeviceInfo() {
		String result = null;
		if (checkValid()) {
			tm_string_class_j info = new tm_string_class_j(null);
			// Device information is read for the entry at the current index, as in getMetadata.
			if (check(tm_dms_cp_j.tm_dmscp_get_device_info_jni(mContext, currentIndex(mContext), info))) {
				result = info.Value;
			}
		}
		return result;
	}

	// ---------------------- Objects -------------------------------//

	/**
	 * Uploads the stream's data into the current container; the native side reads it through the
	 * upload listener.
	 */
	@Override
	public Bookmark upload(InputStream data, String checkSum, String MIMEType, int fileSize, int flags) {
		Bookmark result = null;
		if (checkValid()) {
			tm_string_class_j bookmark = new tm_string_class_j(null);
			// The stream is read on demand by the native side through UploadStreamWrapper; the new
			// object's bookmark comes back as a string.
			if (check(tm_dms_cp_j.tm_dmscp_upload_jni(mContext, new UploadStreamWrapper(data), null, null, 0, fileSize, bookmark, fileSize))) {
				result = Bookmark.toBookmarkOrNull(bookmark.Value);
			}
		}
		return result;
	}

	@Override
	public boolean download(String url, int length, OutputStream outStream) {
		// The downloaded data is written to outStream through DownloadStreamWrapper.
		return checkValid() && check(tm_dms_cp_j.tm_dmscp_download_jni(mContext, new DownloadStreamWrapper(outStream), url, 0, length));
	}

	@Override
	public Bookmark createBookmark(String objectId) {
		Bookmark result = null;
		if (checkValid()) {
			tm_string_class_j bookmark = new tm_string_class_j(null);
			// Turns a server object id into a bookmark string, then into a Bookmark; null if
			// either step fails.
			if (check(tm_dms_cp_j.tm_dmscp_create_bookmark_jni(mContext, objectId, bookmark))) {
				result = Bookmark.toBookmarkOrNull(bookmark.Value);
			}
		}
		return result;
	}

	@Override
	public boolean deleteObject() {
		// No object is named here, so the native call works on the context's own position.
		return checkValid() && check(tm_dms_cp_j.tm_dmscp_delete_object_jni(mContext));
	}

	@Override
	public AsyncOperation deleteObjectAsync(Bookmark item, AsyncListener<?> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		// The async variant names its object; a null item is sent as the string "null".
		return started(h, tm_dms_cp_j.tm_dmscp_delete_object_async_jni(mContext, String.valueOf(item), h, AsyncHandler.toInt(timeout),
				h.getIdHolder()));
	}

	// ---------------------- Playlists -------------------------------//

	/** Creates the playlist in the playlists container of the media type. */
	@Override
	public Bookmark createPlaylist(String playlistTitle, MediaType mediaType) {
		WellKnownBookmark parent;
		// A null mediaType makes this switch throw NullPointerException. Example: AUDIO picks
		// MUSIC_PLAYLISTS; any type other than AUDIO, IMAGE or VIDEO falls to the general
		// PLAYLISTS container.
		switch (mediaType) {
		case AUDIO:
			parent = WellKnownBookmark.MUSIC_PLAYLISTS;
			break;
		case IMAGE:
			parent = WellKnownBookmark.PICTURES_PLAYLISTS;
			break;
		case VIDEO:
			parent = WellKnownBookmark.VIDEO_PLAYLISTS;
			break;
		default:
			parent = WellKnownBookmark.PLAYLISTS;
		}
		// Resolves to the Bookmark overload, so the well-known bookmark's string form becomes the
		// target folder.
		return createPlaylist(playlistTitle, parent);
	}

	@Override
	public Bookmark createPlaylist(String playlistTitle, Bookmark targetBookmark) {
		// A null target becomes the string "null"; a reply that is not a bookmark gives null.
		return Bookmark.toBookmarkOrNull(createPlaylist(playlistTitle, String.valueOf(targetBookmark)));
	}

	@Override
	public String createPlaylist(String playlistTitle, String targetFolder) {
		String result = null;
		if (checkValid()) {
			tm_string_class_j playlist = new tm_string_class_j(null);
			// The native call reports the new playlist as a string, returned unchanged.
			if (check(tm_dms_cp_j.tm_dmscp_playlist_create_jni(mContext, playlistTitle, targetFolder, playlist))) {
				result = playlist.Value;
			}
		}
		return result;
	}

	@Override
	public Bookmark uploadPlaylist(InputStream data, String checkSum, MediaType mediaType, PlaylistFormat playlistFormat, int length,
			int uploadMode) {
		Bookmark result = null;
		if (checkValid()) {
			tm_string_class_j playlist = new tm_string_class_j(null);
			// MediaType codes are the playlist type codes (PLAYLIST_TYPE_MUSIC etc.).
			if (check(tm_dms_cp_j.tm_dmscp_upload_playlist_jni(mContext, new UploadStreamWrapper(data), null, 0, length, mediaType.getCode(),
					playlistFormat.mCode, playlist))) {
				// The playlist string from the native call becomes a Bookmark; null if it does not
				// parse as one.
				result = Bookmark.toBookmarkOrNull(playlist.Value);
			}
		}
		return result;
	}

	@Override
	public AsyncOperation uploadPlaylistAsync(String targetTitle, AsyncListener<? super Bookmark> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.StringToBookmarkHandler h = new AsyncHandler.StringToBookmarkHandler(listener);
		// Only a target title is passed; the native side supplies the resulting string, turned
		// into a Bookmark for the listener.
		return started(h, tm_dms_cp_j.tm_dmscp_upload_playlist_async_jni(mContext, targetTitle, h, AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	@Override
	public boolean removeFromPlaylist(Bookmark playlistItem) {
		// The Bookmark overloads below turn their arguments into strings with String.valueOf and
		// call the String overloads.
		return removeFromPlaylist(String.valueOf(playlistItem));
	}

	@Override
	public boolean removeFromPlaylist(String playlistItemObjectId) {
		return checkValid() && check(tm_dms_cp_j.tm_dmscp_playlist_remove_item_jni(mContext, playlistItemObjectId));
	}

	@Override
	public int movePlaylistItem(Bookmark playlistItemBookmark, int newPosition) {
		return movePlaylistItem(String.valueOf(playlistItemBookmark), newPosition);
	}

	@Override
	public int movePlaylistItem(String playlistItemObjectId, int newPosition) {
		int result = -1;
		if (checkValid()) {
			tm_int32_class_j moved = new tm_int32_class_j(0);
			if (check(tm_dms_cp_j.tm_dmscp_playlist_move_item_jni(mContext, playlistItemObjectId, newPosition, moved))) {
				// -1 means failure; otherwise the native value is passed on unchanged.
				result = moved.Value;
			}
		}
		return result;
	}

	@Override
	public int getNumPlaylistItems(Bookmark playlistBookmark) {
		return getNumPlaylistItems(String.valueOf(playlistBookmark));
	}

	@Override
	public int getNumPlaylistItems(String playlistObjectId) {
		int result = -1;
		if (checkValid()) {
			tm_int32_class_j count = new tm_int32_class_j(0);
			if (check(tm_dms_cp_j.tm_dmscp_playlist_get_num_items_jni(mContext, playlistObjectId, count))) {
				// -1 on failure keeps it apart from an empty playlist, which gives 0.
				result = count.Value;
			}
		}
		return result;
	}

	@Override
	public int getPlaylistItemPosition(Bookmark playlistItemBookmark) {
		return getPlaylistItemPosition(String.valueOf(playlistItemBookmark));
	}

	@Override
	public int getPlaylistItemPosition(String playlistItemObjectId) {
		int result = -1;
		if (checkValid()) {
			tm_int32_class_j position = new tm_int32_class_j(0);
			if (check(tm_dms_cp_j.tm_dmscp_playlist_get_item_position_jni(mContext, playlistItemObjectId, position))) {
				// -1 on failure; otherwise the position the native call reports.
				result = position.Value;
			}
		}
		return result;
	}

	@Override
	public Bookmark addToPlaylist(Bookmark playlistBookmark, Bookmark bookmark, int position) {
		return Bookmark.toBookmarkOrNull(addToPlaylist(String.valueOf(playlistBookmark), String.valueOf(bookmark), position));
	}

	@Override
	public Bookmark addToPlaylist(Bookmark playlistBookmark, Bookmark bookmark) {
		return Bookmark.toBookmarkOrNull(addToPlaylist(String.valueOf(playlistBookmark), String.valueOf(bookmark)));
	}

	@Override
	public String addToPlaylist(String playlistObjectId, String bookmarkObjectId, int position) {
		String result = null;
		if (checkValid()) {
			tm_string_class_j updated = new tm_string_class_j(null);
			tm_int32_class_j index = new tm_int32_class_j(0);
			// Of the two outputs, only the updated string is returned.
			if (check(tm_dms_cp_j.tm_dmscp_playlist_add_item_jni(mContext, playlistObjectId, bookmarkObjectId, position, updated, index))) {
				result = updated.Value;
			}
		}
		return result;
	}

	@Override
	public String addToPlaylist(String playlistObjectId, String bookmarkObjectId) {
		String result = null;
		if (checkValid()) {
			tm_string_class_j updated = new tm_string_class_j(null);
			// Appends at the end; the native call's updated string is the result.
			if (check(tm_dms_cp_j.tm_dmscp_playlist_append_item_jni(mContext, playlistObjectId, bookmarkObjectId, updated))) {
				result = updated.Value;
			}
		}
		return result;
	}

	@Override
	public int addToPlaylist(Bookmark playlistBookmark, Bookmark[] bookmarkArray) {
		// A null array throws NullPointerException; null elements become the string "null".
		String[] items = new String[bookmarkArray.length];
		for (int i = 0; i < items.length; i++) {
			items[i] = String.valueOf(bookmarkArray[i]);
		}
		return addToPlaylist(String.valueOf(playlistBookmark), items);
	}

	@Override
	public int addToPlaylist(String playlistObjectId, String[] playlistItemObjectIdArray) {
		int result = -1;
		if (checkValid()) {
			tm_int32_class_j appended = new tm_int32_class_j(0);
			if (check(tm_dms_cp_j.tm_dmscp_playlist_append_list_jni(mContext, playlistObjectId, playlistItemObjectIdArray, appended))) {
				// The count the native call reports; -1 on failure.
				result = appended.Value;
			}
		}
		return result;
	}

	@Override
	public int addContainerToPlaylist(Bookmark playlistBookmark, Bookmark containerBookmark) {
		return addContainerToPlaylist(String.valueOf(playlistBookmark), String.valueOf(containerBookmark));
	}

	@Override
	public int addContainerToPlaylist(String playlistObjectId, String containerObjectId) {
		int result = -1;
		if (checkValid()) {
			tm_int32_class_j appended = new tm_int32_class_j(0);
			if (check(tm_dms_cp_j.tm_dmscp_playlist_append_container_jni(mContext, playlistObjectId, containerObjectId, appended))) {
				// The count reported for the container's appended entries; -1 on failure.
				result = appended.Value;
			}
		}
		return result;
	}

	// ---------------------- Search -------------------------------//

	@Override
	public boolean search(String didlLight) {
		// The DIDL-Lite query goes unchanged to the native search; results come through the usual
		// navigation calls.
		return checkValid() && check(tm_dms_cp_j.tm_dmscp_search_jni(mContext, didlLight));
	}

	@Override
	public AsyncOperation searchAsync(String didlLight, AsyncListener<?> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		return started(h, tm_dms_cp_j.tm_dmscp_search_async_jni(mContext, didlLight, h, AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	@Override
	public boolean searchLevel(String didlLight) {
		return checkValid() && check(tm_dms_cp_j.tm_dmscp_search_level_jni(mContext, didlLight));
	}

	@Override
	public AsyncOperation searchLevelAsync(String didlLight, AsyncListener<?> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		return started(h, tm_dms_cp_j.tm_dmscp_search_level_async_jni(mContext, didlLight, h, AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	/** Rating content is the restricted content view of the server. */
	@Override
	public boolean enableRatingContentBrowsing() {
		// Sends the restricted content view control code with " true"; the disable call below
		// sends " false".
		return ioCtl(tm_dms_cp_j.DMSCP_IOCTL_SET_RESTRICTED_CONTENT_VIEW_ENABLED + " true");
	}

	@Override
	public boolean disableRatingContentBrowsing() {
		return ioCtl(tm_dms_cp_j.DMSCP_IOCTL_SET_RESTRICTED_CONTENT_VIEW_ENABLED + " false");
	}

	// ---------------------- Server access -------------------------------//

	@Override
	public boolean wakeUpServer() {
		// The wake up command goes as an ioctl on this context.
		return ioCtl(IOCTL_WAKE_UP);
	}

	@Override
	public MediaControlResult multiuserCheckAccess(String user, String pass) {
		// On an invalid context no native call is made, and the returned value is whatever last
		// result stands then.
		if (checkValid()) {
			check(tm_dms_cp_j.tm_dmscp_multiuser_check_access_jni(mContext, user, pass));
		}
		return MediaControlResult.getLastResult();
	}

	@Override
	public MediaControlResult multiuserLogin(String user, String pass) {
		// As with the access check, the result is read back from the last result instead of the
		// return code.
		if (checkValid()) {
			check(tm_dms_cp_j.tm_dmscp_multiuser_login_jni(mContext, user, pass));
		}
		return MediaControlResult.getLastResult();
	}

	@Override
	public MediaControlResult multiuserLogout() {
		// Logout returns the last result the same way.
		if (checkValid()) {
			check(tm_dms_cp_j.tm_dmscp_multiuser_logout_jni(mContext));
		}
		return MediaControlResult.getLastResult();
	}
}
