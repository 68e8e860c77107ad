/*
 * Implements the renderer control API by forwarding most calls to the native DMR control point
 * functions on the handle mContext, after a checkValid guard. Synchronous calls pass holder
 * objects that the native side fills, and they return a fallback (0, -1, null or false) when the
 * guard or check fails. Asynchronous calls build a handler for the result type and hand it,
 * together with the native return code, to started. Renderer and queue listeners live in two
 * ObserverSets, and the native status callback is registered only while either set has an entry.
 * Native events come back through mStatusListener and are dispatched by onStatus and
 * onQueueStatus.
 */
package com.pv.twonky.mediacontrol;

import com.pv.nmc.tm_dmr_cp_j;
import com.pv.nmc.tm_dmr_cp_statusListenerInterface;
import com.pv.nmc.tm_nmc_async_resultListenerInterface;
import com.pv.nmc.tm_nmc_common_j;
import com.pv.nmc.tm_nmc_progressListenerInterface;
import com.pv.twonky.metadata.DeviceMetadata;
import com.pv.twonky.metadata.MediaItemMetadata;
import com.pv.twonky.metadata.Metadata;
import com.pv.twonky.metadata.RendererMetadata;
import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_int64_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.util.Log;
import com.pv.util.ObserverSet;
import com.pv.util.TextUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * {@link RendererContext} over the DMR control point binding {@link tm_dmr_cp_j}.
 *
 * <p>The native context lists the renderers the control point knows (getCount, goIndex,
 * goBookmark with a renderer's bookmark) and works on the selected one. Device values are read
 * from its Java {@link RendererMetadata} (extractMetadata); settings without a native function of
 * their own go through the tm_dmr_cp_j ioctl codes.</p>
 */
class RendererContextImpl extends ContextBaseImpl implements RendererContext {
	private static final String TAG = "RendererContextImpl";

	/** UPnP device type of a media renderer, for the device alive check. */
	private static final String MEDIA_RENDERER_DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";

	/** What this context hands to listeners: itself, or the tracing wrapper around it. */
	private RendererContext mThis = this;
	/**
	 * Together with mQueueListeners, this set decides in updateCallback whether the native status
	 * callback is wanted. A member in either set keeps it registered.
	 */
	private final ObserverSet<RendererStatusListener> mRendererListeners = new ObserverSet<RendererStatusListener>(
			RendererStatusListener.class);
	private final ObserverSet<QueueStatusListener> mQueueListeners = new ObserverSet<QueueStatusListener>(QueueStatusListener.class);
	/** Whether the native status callback is registered for this context. */
	private boolean mCallbackRegistered;

	/**
	 * There is one instance per context, and updateCallback registers it with the native control
	 * point. nContext is not read, since the instance serves only mContext.
	 */
	private final tm_dmr_cp_statusListenerInterface mStatusListener = new tm_dmr_cp_statusListenerInterface() {
		@Override
		public void statusCallback(int nContext, int nEventType, String strRendererBookmark) {
			onStatus(nEventType, strRendererBookmark);
		}

		@Override
		public void queueCallback(int nContext, int nEventType, int nIndex, int nValue) {
			onQueueStatus(nEventType, nIndex, nValue);
		}
	};

	/**
	 * Private, so instances come from createRendererContext, which checks the native handle first.
	 */
	private RendererContextImpl(int context) {
		super(context);
	}

	/**
	 * Creates a context on a native DMR CP context. If none can be had, the context is still made
	 * (its calls fail) and the last result is OUT_OF_RESOURCES.
	 */
	static RendererContextImpl createRendererContext() {
		int context = tm_dmr_cp_j.createContext();
		// Integer.MIN_VALUE is the failure value of createContext. The object is still built on
		// that handle below, and OUT_OF_RESOURCES tells the caller why.
		if (context == Integer.MIN_VALUE) {
			Log.e(TAG, "Could not create a DMR CP context.");
			MediaControlResult.setLastResult(MediaControlResult.OUT_OF_RESOURCES);
		}
		return new RendererContextImpl(context);
	}

	/**
	 * Lets a wrapper take this context's place in listener callbacks. onStatus and onQueueStatus
	 * read mThis at each event, so only events after this call carry the new value.
	 */
	void setThis(RendererContext self) {
		mThis = self;
	}

	@Override
	void doClose() {
		// The sets and the flag change under the same monitor updateCallback uses. Resetting
		// mCallbackRegistered means a later updateCallback starts from the unregistered state
		// instead of trying to unregister again.
		synchronized (this) {
			mRendererListeners.clear();
			mQueueListeners.clear();
			mCallbackRegistered = false;
		}
		// Unregisters the status callback and keeps the native context for reuse.
		tm_dmr_cp_j.deleteContext(mContext);
	}

	@Override
	int doIoCtl(String strParam, tm_string_class_j value) {
		// Synchronous ioctls pass 0 as the integer argument, and the native reply comes back in
		// value.
		return tm_dmr_cp_j.tm_dmrcp_ioctl_jni(mContext, strParam, 0, value);
	}

	@Override
	int doIoCtlAsync(String param, tm_nmc_async_resultListenerInterface<? super String> handler, int intParam,
			tm_int32_class_j pnAsyncId) {
		// The async form forwards intParam and writes the request id into pnAsyncId.
		return tm_dmr_cp_j.tm_dmrcp_ioctl_async_jni(mContext, param, handler, intParam, pnAsyncId);
	}

	@Override
	int doSetProgressListener(tm_nmc_progressListenerInterface listener, int nTimeout) {
		return tm_dmr_cp_j.tm_dmrcp_register_progress_callback_j(mContext, listener, nTimeout);
	}

	/** ioCtl on the default context, for the global settings; the reply goes into out. */
	private static boolean globalIoCtl(String param, tm_string_class_j out) {
		// Uses DMRCP_DEFAULT_CONTEXT instead of mContext and never consults checkValid, so the
		// global settings can be read and written through a closed context.
		return check(tm_dmr_cp_j.tm_dmrcp_ioctl_jni(tm_dmr_cp_j.DMRCP_DEFAULT_CONTEXT, param, 0, out));
	}

	private static long globalIoCtlLong(String param) {
		tm_string_class_j out = new tm_string_class_j(null);
		// A failed ioctl gives 0 without parsing anything. A successful one goes through toLong.
		return globalIoCtl(param, out) ? toLong(out.Value) : 0;
	}

	/**
	 * Null or empty text gives 0 without a log. Other text is trimmed first, so " 1500 " gives
	 * 1500, while "1.5s" logs a warning and gives 0.
	 */
	private static long toLong(String value) {
		long result = 0;
		if (!TextUtils.isEmpty(value)) {
			try {
				result = Long.parseLong(value.trim());
			} catch (NumberFormatException e) {
				Log.w(TAG, "Not a number: " + value);
			}
		}
		return result;
	}

	/**
	 * Maps a flag to the digit appended to ioctl strings: 1 for true, 0 for false.
	 */
	private static int toCode(boolean flag) {
		return flag ? 1 : 0;
	}

	// ---------------------- Status listeners -------------------------------//

	/**
	 * Registers the native callback while this context has any renderer or queue listener, and
	 * unregisters it when the last one is gone.
	 */
	private void updateCallback() {
		boolean register;
		boolean unregister;
		// The decision is made under the lock, but the native call runs after it is released. The
		// flag is updated before that call, so a concurrent call already sees the new target.
		synchronized (this) {
			// wanted is true while either listener set has a member.
			boolean wanted = !mRendererListeners.isEmpty() || !mQueueListeners.isEmpty();
			// The native call happens only on a transition. For example, adding a second renderer
			// listener leaves both register and unregister false, so no native call is made.
			register = wanted && !mCallbackRegistered;
			unregister = !wanted && mCallbackRegistered;
			mCallbackRegistered = wanted;
		}
		if (register) {
			check(tm_dmr_cp_j.tm_dmrcp_register_callback_j(mContext, mStatusListener));
		} else if (unregister && checkValid()) {
			// The same native function registers and clears the callback, and passing null clears
			// it.
			check(tm_dmr_cp_j.tm_dmrcp_register_callback_j(mContext, null));
		}
	}

	@Override
	public void addRendererStatusListener(RendererStatusListener l) {
		// Adding needs a valid context, but the remove methods do not, so listeners can still be
		// dropped after the context is closed.
		if (checkValid()) {
			mRendererListeners.add(l);
			updateCallback();
		}
	}

	@Override
	public void removeRendererStatusListener(RendererStatusListener l) {
		// No validity check here; updateCallback then decides whether a native unregister is
		// needed.
		mRendererListeners.remove(l);
		updateCallback();
	}

	@Override
	public void removeAllRendererStatusListeners() {
		mRendererListeners.clear();
		updateCallback();
	}

	@Override
	public void addQueueStatusListener(QueueStatusListener l) {
		// Same rule as for renderer listeners: queue listeners can only be added to a valid
		// context.
		if (checkValid()) {
			mQueueListeners.add(l);
			updateCallback();
		}
	}

	@Override
	public void removeQueueStatusListener(QueueStatusListener l) {
		mQueueListeners.remove(l);
		updateCallback();
	}

	@Override
	public void removeAllQueueStatusListeners() {
		mQueueListeners.clear();
		updateCallback();
	}

	/** Hands a DMR CP event to every renderer status listener. */
	private void onStatus(int eventType, String strBookmark) {
		// The proxy and self are taken once per event. self is read from mThis, so listeners get
		// the wrapper if setThis installed one.
		RendererStatusListener l = mRendererListeners.proxy();
		RendererContext self = mThis;
		switch (eventType) {
		case tm_dmr_cp_statusListenerInterface.DETECTED:
			// Only DETECTED, CONTACT_LOST and OFFLINE_LOADED pass on the renderer's bookmark,
			// converted through Bookmark.toBookmarkOrNull.
			l.onRendererDetected(self, Bookmark.toBookmarkOrNull(strBookmark));
			break;
		case tm_dmr_cp_statusListenerInterface.CONTACT_LOST:
			l.onRendererLost(self, Bookmark.toBookmarkOrNull(strBookmark));
			break;
		case tm_dmr_cp_statusListenerInterface.OFFLINE_LOADED:
			l.onRendererOfflineLoaded(self, Bookmark.toBookmarkOrNull(strBookmark));
			break;
		// From here on, events pass only the context, and the bookmark string is not forwarded.
		case tm_dmr_cp_statusListenerInterface.STATUS_CHANGED:
			l.onRendererStatusChanged(self);
			break;
		case tm_dmr_cp_statusListenerInterface.ERROR_STATUS_CHANGED:
			l.onRendererErrorStatusChanged(self);
			break;
		case tm_dmr_cp_statusListenerInterface.PLAYING:
			l.onRendererPlaying(self);
			break;
		case tm_dmr_cp_statusListenerInterface.STOPPED:
			l.onRendererStopped(self);
			break;
		case tm_dmr_cp_statusListenerInterface.PAUSED_PLAYBACK:
			l.onRendererPausedPlayback(self);
			break;
		case tm_dmr_cp_statusListenerInterface.TRANSITIONING:
			l.onRendererTransitioning(self);
			break;
		case tm_dmr_cp_statusListenerInterface.NO_MEDIA_PRESENT:
			l.onRendererNoMediaPresent(self);
			break;
		case tm_dmr_cp_statusListenerInterface.RECORDING:
			l.onRendererRecording(self);
			break;
		case tm_dmr_cp_statusListenerInterface.PAUSED_RECORDING:
			l.onRendererPausedRecording(self);
			break;
		case tm_dmr_cp_statusListenerInterface.VOLUME_CHANGED:
			l.onRendererVolumeChanged(self);
			break;
		case tm_dmr_cp_statusListenerInterface.MUTE_CHANGED:
			l.onRendererMuteChanged(self);
			break;
		case tm_dmr_cp_statusListenerInterface.LOUDNESS_CHANGED:
			l.onRendererLoudnessChanged(self);
			break;
		case tm_dmr_cp_statusListenerInterface.BRIGHTNESS_CHANGED:
			l.onRendererBrightnessChanged(self);
			break;
		case tm_dmr_cp_statusListenerInterface.CONTRAST_CHANGED:
			l.onRendererContrastChanged(self);
			break;
		case tm_dmr_cp_statusListenerInterface.METADATA_CHANGED:
			l.onRendererMetadataChanged(self);
			break;
		case tm_dmr_cp_statusListenerInterface.DURATION_CHANGED:
			l.onRendererDurationChanged(self);
			break;
		case tm_dmr_cp_statusListenerInterface.AVAILABLE_ACTIONS_CHANGED:
			l.onRendererAvailableActionsChanged(self);
			break;
		case tm_dmr_cp_statusListenerInterface.PARENTAL_RATING_CHANGED:
			l.onRendererParentalRatingChanged(self);
			break;
		default:
			// An event code with no case is logged with its bookmark and reaches no listener.
			Log.w(TAG, "Unknown DMR CP event " + eventType + " for " + strBookmark);
		}
	}

	/** Hands a DMR CP queue event to every queue status listener. */
	private void onQueueStatus(int eventType, int index, int value) {
		// Both ints are raw native arguments, and what they mean depends on the event; most cases
		// pass them through unchanged as index and value.
		QueueStatusListener l = mQueueListeners.proxy();
		RendererContext self = mThis;
		switch (eventType) {
		// QUEUE_CLEARED and QUEUE_STOPPED drop both ints.
		case tm_dmr_cp_statusListenerInterface.QUEUE_CLEARED:
			l.onQueueCleared(self);
			break;
		case tm_dmr_cp_statusListenerInterface.QUEUE_ITEM_ADDED:
			l.onQueueItemAdded(self, index, value);
			break;
		// For a move, index is the destination and value the source, matching the order of
		// onQueueItemMoved(destIndex, srcIndex).
		case tm_dmr_cp_statusListenerInterface.QUEUE_ITEM_MOVED:
			l.onQueueItemMoved(self, index, value);
			break;
		case tm_dmr_cp_statusListenerInterface.QUEUE_ITEM_REMOVED:
			l.onQueueItemRemoved(self, index, value);
			break;
		case tm_dmr_cp_statusListenerInterface.QUEUE_ITEM_NOT_SUPPORTED:
			l.onQueueItemNotSupported(self, index, value);
			break;
		case tm_dmr_cp_statusListenerInterface.QUEUE_ITEM_PLAYBACK_FAILED:
			l.onQueueItemPlaybackFailed(self, index, value);
			break;
		case tm_dmr_cp_statusListenerInterface.QUEUE_ITEM_PRELOAD_STARTED:
			l.onQueueItemPreloadStarted(self, index, value);
			break;
		case tm_dmr_cp_statusListenerInterface.QUEUE_ITEM_PRELOAD_FINISHED:
			l.onQueueItemPreloadFinished(self, index, value);
			break;
		case tm_dmr_cp_statusListenerInterface.QUEUE_ITEM_PRELOAD_FAILED:
			l.onQueueItemPreloadFailed(self, index, value);
			break;
		case tm_dmr_cp_statusListenerInterface.QUEUE_PLAYING:
			l.onQueuePlaying(self, index, value);
			break;
		case tm_dmr_cp_statusListenerInterface.QUEUE_SHUFFLED:
			// Only index is passed on, as the shuffle count; value is dropped.
			l.onQueueShuffled(self, index);
			break;
		case tm_dmr_cp_statusListenerInterface.QUEUE_STOPPED:
			l.onQueueStopped(self);
			break;
		case tm_dmr_cp_statusListenerInterface.QUEUE_OUT_OF_SYNC:
			// index becomes the number of missing notifications, and value is not used.
			l.onQueueOutOfSync(self, index);
			break;
		case tm_dmr_cp_statusListenerInterface.QUEUE_THIRD_PARTY_STOP:
			l.onQueueThirdPartyStop(self, index, value);
			break;
		default:
			// Unknown queue event codes are only logged.
			Log.w(TAG, "Unknown DMR CP queue event " + eventType);
		}
	}

	@Override
	public void fireKnownDevices() {
		if (checkValid()) {
			// The native return code is not looked at, since this method returns nothing.
			tm_dmr_cp_j.tm_dmrcp_fire_known_devices_jni(mContext);
		}
	}

	// ---------------------- Renderers -------------------------------//

	@Override
	public int getCount() {
		// Zero renderers, an invalid context and a failed call all give 0.
		int result = 0;
		if (checkValid()) {
			tm_int32_class_j count = new tm_int32_class_j(0);
			if (check(tm_dmr_cp_j.tm_dmrcp_get_count_jni(mContext, count))) {
				result = count.Value;
			}
		}
		return result;
	}

	@Override
	public boolean goIndex(int index) {
		// Because of the && short circuit, the native call never runs on an invalid context. Most
		// synchronous commands below follow the same pattern.
		return checkValid() && check(tm_dmr_cp_j.tm_dmrcp_go_index_jni(mContext, index));
	}

	@Override
	public int getIndex() {
		// An invalid context or a failed call gives -1.
		int result = -1;
		if (checkValid()) {
			tm_int32_class_j index = new tm_int32_class_j(-1);
			if (check(tm_dmr_cp_j.tm_dmrcp_get_index_jni(mContext, index))) {
				result = index.Value;
			}
		}
		return result;
	}

	/** Selects the renderer of a renderer's bookmark; any other bookmark becomes the current media. */
	@Override
	public boolean goBookmark(Bookmark bookmark) {
		if (bookmark == null) {
			// A null bookmark fails before the validity check with INVALID_PARAM, so this result
			// is reported even on a closed context.
			MediaControlResult.setLastResult(MediaControlResult.INVALID_PARAM);
			return false;
		}
		return checkValid() && check(tm_dmr_cp_j.tm_dmrcp_go_bookmark_jni(mContext, bookmark.toString()));
	}

	@Override
	public Bookmark getBookmark() {
		// An invalid context or a failed native call gives null; otherwise the native string is
		// turned into a Bookmark.
		Bookmark result = null;
		if (checkValid()) {
			tm_string_class_j bookmark = new tm_string_class_j(null);
			if (check(tm_dmr_cp_j.tm_dmrcp_get_bookmark_jni(mContext, bookmark))) {
				result = Bookmark.toBookmarkOrNull(bookmark.Value);
			}
		}
		return result;
	}

	/** Fills the metadata through a metadata callback, then lets it compute its derived values. */
	private static boolean loaded(int result, Metadata metadata) {
		// propertiesChanged runs only after a successful native load. Both callers return null on
		// failure and discard the partly filled object.
		boolean ok = check(result);
		if (ok) {
			metadata.propertiesChanged();
		}
		return ok;
	}

	@Override
	public RendererMetadata loadDeviceMetadata() {
		// getBookmark returns null on an invalid context, so this null test also acts as the
		// validity guard for the load below.
		Bookmark bookmark = getBookmark();
		if (bookmark == null) {
			return null;
		}
		RendererMetadata result = new RendererMetadata(bookmark);
		return loaded(tm_dmr_cp_j.tm_dmrcp_load_device_metadata_jni(mContext, new MetadataReceiver(result)), result) ? result : null;
	}

	/**
	 * A device value of the selected renderer: the index-th value of a DeviceMetadata key, null if
	 * it has none.
	 */
	@Override
	public String extractMetadata(String key, int index) {
		// Each call loads the whole device metadata afresh, so reading several keys costs several
		// native loads.
		RendererMetadata metadata = loadDeviceMetadata();
		return metadata == null ? null : metadata.getValue(key, index);
	}

	@Override
	public boolean isRendererOnline() {
		boolean result = false;
		RendererMetadata device = loadDeviceMetadata();
		// Liveness is judged from the renderer's DEVICE_ID, not from this context. No metadata or
		// no id gives false without a native call.
		String udn = device == null ? null : device.get(DeviceMetadata.DEVICE_ID);
		if (udn != null) {
			tm_int64_class_j lastSeen = new tm_int64_class_j(0);
			tm_boolean_class_j alive = new tm_boolean_class_j(false);
			// Both the native call and the alive flag must be true. lastSeen is filled but not
			// returned.
			result = check(tm_nmc_common_j.tm_nmc_check_device_alive_status_jni(udn, MEDIA_RENDERER_DEVICE_TYPE, false, lastSeen, alive))
					&& alive.Value;
		}
		return result;
	}

	@Override
	public String getDeviceInfo() {
		String result = null;
		if (checkValid()) {
			tm_string_class_j info = new tm_string_class_j(null);
			if (check(tm_dmr_cp_j.tm_dmrcp_get_device_info_jni(mContext, info))) {
				result = info.Value;
			}
		}
		return result;
	}

	@Override
	public String getActivationUrl() {
		// The (String) null cast selects the String overload of ioCtl, so the reply comes back as
		// text.
		return ioCtl(tm_dmr_cp_j.DMRCP_IOCTL_GET_ACTIVATION_URL, (String) null);
	}

	@Override
	public String getProtocolInfo() {
		return ioCtl(tm_dmr_cp_j.DMRCP_IOCTL_GET_PROTOCOL_INFO, (String) null);
	}

	@Override
	public int getParentalRating() {
		// The int overload of ioCtl is used here, so the reply comes back as a number.
		return ioCtl(tm_dmr_cp_j.DMRCP_IOCTL_GET_PARENTAL_RATING, 0);
	}

	@Override
	public boolean isQueueControlled() {
		// True only when the int reply equals 1; any other value gives false.
		return ioCtl(tm_dmr_cp_j.DMRCP_IOCTL_GET_QUEUE_CONTROLLED, 0) == 1;
	}

	@Override
	public boolean wakeUpRenderer() {
		// The one-argument ioCtl form returns only whether the command succeeded.
		return ioCtl(tm_dmr_cp_j.DMRCP_IOCTL_WAKE_UP);
	}

	/** Transport state, position and duration, with the error status from the STATUS property. */
	@Override
	public RendererState getState() {
		RendererState result = null;
		if (checkValid()) {
			tm_int32_class_j status = new tm_int32_class_j(0);
			tm_int64_class_j position = new tm_int64_class_j(0);
			tm_int64_class_j duration = new tm_int64_class_j(0);
			tm_string_class_j errorStatus = new tm_string_class_j(null);
			// Two native calls must both succeed: first transport state, position and duration,
			// then the STATUS device property. If either fails, the result is null rather than a
			// partial state.
			if (check(tm_dmr_cp_j.tm_dmrcp_get_state_jni(mContext, status, position, duration))
					&& check(tm_dmr_cp_j.tm_dmrcp_get_device_property_jni(mContext, STATUS, errorStatus))) {
				// The raw status int is mapped through RendererStatus.fromCode, and the property
				// string through getRendererErrorStatus.
				result = new RendererState(RendererStatus.fromCode(status.Value), RendererErrorStatus.getRendererErrorStatus(errorStatus.Value),
						position.Value, duration.Value);
			}
		}
		return result;
	}

	// ---------------------- Media metadata -------------------------------//

	@Override
	public String getMetadata() {
		String result = null;
		if (checkValid()) {
			tm_string_class_j metadata = new tm_string_class_j(null);
			if (check(tm_dmr_cp_j.tm_dmrcp_get_metadata_jni(mContext, metadata))) {
				result = metadata.Value;
			}
		}
		return result;
	}

	@Override
	public AsyncOperation getMetadataAsync(int startIndex, int count, boolean includeSocial, AsyncListener<? super String> listener,
			long timeout) {
		// The async methods below share this shape. They return null on an invalid context, build
		// a handler for the result type, then pass the handler, the timeout converted by toInt and
		// the id holder to the native call. That call's return code goes with the handler to
		// started.
		if (!checkValid()) {
			return null;
		}
		// IdentityHandler hands the metadata string to the listener as it arrives.
		AsyncHandler.IdentityHandler<String> h = new AsyncHandler.IdentityHandler<String>(listener);
		return started(h, tm_dmr_cp_j.tm_dmrcp_get_metadata_async_jni(mContext, startIndex, count, includeSocial, h,
				AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	@Override
	public boolean setMetadata(String id, int type, String value) {
		return checkValid() && check(tm_dmr_cp_j.tm_dmrcp_set_metadata_jni(mContext, id, type, value));
	}

	@Override
	public AsyncOperation setMetadataAsync(String id, int type, String value, AsyncListener<?> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		// The listener here has a wildcard type, because the handler reports success without
		// result data the caller relies on.
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		return started(h, tm_dmr_cp_j.tm_dmrcp_set_metadata_async_jni(mContext, id, type, value, h, AsyncHandler.toInt(timeout),
				h.getIdHolder()));
	}

	/**
	 * Shared by the four create methods. context picks this renderer or DMRCP_DEFAULT_CONTEXT, and
	 * asUrl is false for the *String variants and true for the *Url variants. Returns null when
	 * the native call fails.
	 */
	private String createMetadata(int context, boolean asUrl, String id, String console, int mediaType, String title,
			String collection, String artist, String genre, String album, String trackNumber, String description) {
		tm_string_class_j result = new tm_string_class_j(null);
		return check(tm_dmr_cp_j.tm_dmrcp_create_metadata_jni(context, asUrl, id, console, mediaType, title, collection, artist, genre,
				album, trackNumber, description, result)) ? result.Value : null;
	}

	@Override
	public String createMetadataString(String id, String console, int mediaType, String title, String collection, String artist,
			String genre, String album, String trackNumber, String description) {
		// Guarded by checkValid, unlike the renderless variants below.
		return checkValid() ? createMetadata(mContext, false, id, console, mediaType, title, collection, artist, genre, album,
				trackNumber, description) : null;
	}

	@Override
	public String createMetadataUrl(String id, String console, int mediaType, String title, String collection, String artist,
			String genre, String album, String trackNumber, String description) {
		return checkValid() ? createMetadata(mContext, true, id, console, mediaType, title, collection, artist, genre, album,
				trackNumber, description) : null;
	}

	@Override
	public String createRenderlessMetadataString(String id, String console, int mediaType, String title, String collection,
			String artist, String genre, String album, String trackNumber, String description) {
		// No checkValid here: the default context is used, so these calls do not depend on this
		// context being valid.
		return createMetadata(tm_dmr_cp_j.DMRCP_DEFAULT_CONTEXT, false, id, console, mediaType, title, collection, artist, genre,
				album, trackNumber, description);
	}

	@Override
	public String createRenderlessMetadataUrl(String id, String console, int mediaType, String title, String collection,
			String artist, String genre, String album, String trackNumber, String description) {
		return createMetadata(tm_dmr_cp_j.DMRCP_DEFAULT_CONTEXT, true, id, console, mediaType, title, collection, artist, genre, album,
				trackNumber, description);
	}

	/** Splits a result of several lines (the metadata string and its URL) into an array. */
	private static class StringArrayHandler extends AsyncHandler<String, String[]> {
		StringArrayHandler(AsyncListener<? super String[]> listener) {
			super(listener);
		}

		@Override
		String[] toResult(String string) {
			// For example, "a\nb" gives {"a", "b"}. split drops trailing empty strings, so a reply
			// ending in a newline gets no empty last element, and null stays null.
			return string == null ? null : string.split("\n");
		}
	}

	/** Reads a result of comma separated numbers ("index,remaining") into an int array. */
	private static class IntArrayHandler extends AsyncHandler<String, int[]> {
		IntArrayHandler(AsyncListener<? super int[]> listener) {
			super(listener);
		}

		@Override
		int[] toResult(String string) {
			// A null or empty reply gives null, not an empty array.
			if (TextUtils.isEmpty(string)) {
				return null;
			}
			String[] parts = string.split(",");
			int[] result = new int[parts.length];
			for (int i = 0; i < parts.length; i++) {
				// For example, "4, 9" splits into "4" and " 9", which are trimmed and parsed to
				// {4, 9}.
				result[i] = Integer.parseInt(parts[i].trim());
			}
			return result;
		}
	}

	@Override
	public AsyncOperation createMetadataAsync(String id, String console, int mediaType, String title, String collection, String artist,
			String genre, String album, String trackNumber, String description, AsyncListener<? super String[]> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		// The reply string is split by StringArrayHandler, so the listener receives a String[]
		// rather than the raw text.
		StringArrayHandler h = new StringArrayHandler(listener);
		return started(h, tm_dmr_cp_j.tm_dmrcp_create_metadata_async_jni(mContext, id, console, mediaType, title, collection, artist,
				genre, album, trackNumber, description, h, AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	@Override
	public boolean download(String url, int offset, OutputStream stream) {
		// Both download variants use the same native call and differ only in the final flag, false
		// here and true in queueItemdownload. The stream is wrapped in DownloadStreamWrapper for
		// the native writer.
		return checkValid() && check(tm_dmr_cp_j.tm_dmrcp_download_jni(mContext, new DownloadStreamWrapper(stream), url, offset, false));
	}

	@Override
	public boolean queueItemdownload(String url, int offset, OutputStream outputStream) {
		return checkValid()
				&& check(tm_dmr_cp_j.tm_dmrcp_download_jni(mContext, new DownloadStreamWrapper(outputStream), url, offset, true));
	}

	// ---------------------- Queue -------------------------------//

	@Override
	public int getQueueItemCount() {
		// An empty queue, an invalid context and a failed call all give 0.
		int result = 0;
		if (checkValid()) {
			tm_int32_class_j count = new tm_int32_class_j(0);
			if (check(tm_dmr_cp_j.tm_dmrcp_get_queue_item_count_jni(mContext, count))) {
				result = count.Value;
			}
		}
		return result;
	}

	@Override
	public int getQueueItemIndex() {
		// An invalid context or a failed call gives -1.
		int result = -1;
		if (checkValid()) {
			tm_int32_class_j index = new tm_int32_class_j(-1);
			if (check(tm_dmr_cp_j.tm_dmrcp_get_queue_item_index_jni(mContext, index))) {
				result = index.Value;
			}
		}
		return result;
	}

	@Override
	public boolean goQueueItemIndex(int index) {
		return checkValid() && check(tm_dmr_cp_j.tm_dmrcp_go_queue_item_index_jni(mContext, index));
	}

	@Override
	public Bookmark getQueueItemBookmark() {
		Bookmark result = null;
		if (checkValid()) {
			tm_string_class_j bookmark = new tm_string_class_j(null);
			if (check(tm_dmr_cp_j.tm_dmrcp_get_queue_item_bookmark_jni(mContext, bookmark))) {
				result = Bookmark.toBookmarkOrNull(bookmark.Value);
			}
		}
		return result;
	}

	@Override
	public boolean goQueueItemBookmark(Bookmark bookmark) {
		if (bookmark == null) {
			// As in goBookmark, a null bookmark fails before the validity check, with
			// INVALID_PARAM as the last result.
			MediaControlResult.setLastResult(MediaControlResult.INVALID_PARAM);
			return false;
		}
		return checkValid() && check(tm_dmr_cp_j.tm_dmrcp_go_queue_item_bookmark_jni(mContext, bookmark.toString()));
	}

	@Override
	public String getQueueItemMetadata() {
		String result = null;
		if (checkValid()) {
			tm_string_class_j metadata = new tm_string_class_j(null);
			if (check(tm_dmr_cp_j.tm_dmrcp_get_queue_item_metadata_jni(mContext, metadata))) {
				result = metadata.Value;
			}
		}
		return result;
	}

	@Override
	public AsyncOperation getQueueItemMetadataAsync(int startIndex, int count, boolean includeSocial,
			AsyncListener<? super String> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.IdentityHandler<String> h = new AsyncHandler.IdentityHandler<String>(listener);
		return started(h, tm_dmr_cp_j.tm_dmrcp_get_queue_item_metadata_async_jni(mContext, startIndex, count, includeSocial, h,
				AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	@Override
	public MediaItemMetadata loadQueueItemMetadata() {
		Bookmark bookmark = getQueueItemBookmark();
		if (!checkValid()) {
			return null;
		}
		MediaItemMetadata result = new MediaItemMetadata(bookmark);
		return loaded(tm_dmr_cp_j.tm_dmrcp_load_queue_item_metadata_jni(mContext, new MetadataReceiver(result)), result) ? result : null;
	}

	/** A value of the current queue item's metadata: the index-th value of the key. */
	@Override
	public String extractQueueItemMetadata(String key, int index) {
		// Loads the whole queue item metadata on every call.
		MediaItemMetadata metadata = loadQueueItemMetadata();
		return metadata == null ? null : metadata.getValue(key, index);
	}

	@Override
	public boolean setQueueItemMetadata(String id, int type, String value) {
		return checkValid() && check(tm_dmr_cp_j.tm_dmrcp_set_queue_item_metadata_jni(mContext, id, type, value));
	}

	@Override
	public AsyncOperation setQueueItemMetadataAsync(String id, int type, String value, AsyncListener<?> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		return started(h, tm_dmr_cp_j.tm_dmrcp_set_queue_item_metadata_async_jni(mContext, id, type, value, h, AsyncHandler.toInt(timeout),
				h.getIdHolder()));
	}

	@Override
	public boolean addToQueue(Bookmark bookmark) {
		// String.valueOf turns a null bookmark into the text "null" instead of throwing. The same
		// holds for the other String.valueOf arguments below.
		return checkValid() && check(tm_dmr_cp_j.tm_dmrcp_queue_add_bookmark_jni(mContext, String.valueOf(bookmark)));
	}

	@Override
	public boolean addToQueue(String objectId, String parentId) {
		return checkValid() && check(tm_dmr_cp_j.tm_dmrcp_queue_add_object_jni(mContext, objectId, parentId));
	}

	@Override
	public AsyncOperation addToQueueAsync(Bookmark bookmark, AsyncListener<?> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		return started(h, tm_dmr_cp_j.tm_dmrcp_queue_add_bookmark_async_jni(mContext, String.valueOf(bookmark), h,
				AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	@Override
	public AsyncOperation addToQueueAsync(String objectId, String parentId, AsyncListener<?> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		return started(h, tm_dmr_cp_j.tm_dmrcp_queue_add_object_async_jni(mContext, objectId, parentId, h, AsyncHandler.toInt(timeout),
				h.getIdHolder()));
	}

	@Override
	public boolean removeFromQueue() {
		return checkValid() && check(tm_dmr_cp_j.tm_dmrcp_queue_remove_jni(mContext));
	}

	@Override
	public AsyncOperation removeFromQueueAsync(AsyncListener<?> listener, long timeout) {
		// Delegates with a null bookmark, which reaches the native call as null.
		return removeFromQueueAsync(null, listener, timeout);
	}

	@Override
	public AsyncOperation removeFromQueueAsync(Bookmark bookmark, AsyncListener<?> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		// Here a null bookmark is passed as null, not as the text "null" that String.valueOf would
		// give.
		return started(h, tm_dmr_cp_j.tm_dmrcp_queue_remove_async_jni(mContext, bookmark == null ? null : bookmark.toString(), h,
				AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	@Override
	public boolean clearQueue() {
		return checkValid() && check(tm_dmr_cp_j.tm_dmrcp_queue_clear_jni(mContext));
	}

	@Override
	public AsyncOperation clearQueueAsync(AsyncListener<?> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		return started(h, tm_dmr_cp_j.tm_dmrcp_queue_clear_async_jni(mContext, h, AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	@Override
	public boolean moveItemToIndex(int index) {
		return checkValid() && check(tm_dmr_cp_j.tm_dmrcp_queue_move_item_jni(mContext, index));
	}

	@Override
	public AsyncOperation moveItemToIndexAsync(int index, AsyncListener<?> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		return started(h, tm_dmr_cp_j.tm_dmrcp_queue_move_item_async_jni(mContext, index, h, AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	@Override
	public AsyncOperation cloneQueueAsync(Bookmark source, Bookmark folder, int startIndex, int count, AsyncListener<? super int[]> listener,
			long timeout) {
		if (!checkValid()) {
			return null;
		}
		// The reply is parsed by IntArrayHandler, so the listener gets an int[] built from
		// comma-separated numbers.
		IntArrayHandler h = new IntArrayHandler(listener);
		return started(h, tm_dmr_cp_j.tm_dmrcp_queue_clone_async_jni(mContext, String.valueOf(source), String.valueOf(folder), startIndex,
				count, h, AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	@Override
	public boolean exportQueue(PlaylistFormat format, OutputStream outputStream) {
		// format.mCode is the native playlist code, and WPL is the only format defined. The output
		// goes through DownloadStreamWrapper.
		return checkValid() && check(tm_dmr_cp_j.tm_dmrcp_queue_export_jni(mContext, format.mCode, new DownloadStreamWrapper(outputStream)));
	}

	@Override
	public boolean importQueue(PlaylistFormat type, InputStream source) {
		// The import reads through UploadStreamWrapper, the counterpart of the export's
		// DownloadStreamWrapper.
		return checkValid() && check(tm_dmr_cp_j.tm_dmrcp_queue_import_jni(mContext, type.mCode, new UploadStreamWrapper(source)));
	}

	@Override
	public int getPlayIndex() {
		// An invalid context or a failed call gives -1.
		int result = -1;
		if (checkValid()) {
			tm_int32_class_j index = new tm_int32_class_j(-1);
			if (check(tm_dmr_cp_j.tm_dmrcp_get_play_index_jni(mContext, index))) {
				result = index.Value;
			}
		}
		return result;
	}

	@Override
	public int getItemsRemaining() {
		// An invalid context or a failed call gives 0.
		int result = 0;
		if (checkValid()) {
			tm_int32_class_j count = new tm_int32_class_j(0);
			if (check(tm_dmr_cp_j.tm_dmrcp_get_items_remaining_jni(mContext, count))) {
				result = count.Value;
			}
		}
		return result;
	}

	@Override
	public boolean enablePreloadNotifications(boolean preload, boolean positionFromEnd) {
		// Appends the two flags after a space each. For example, (true, false) sends the ioctl
		// name followed by " 1 0".
		return ioCtl(tm_dmr_cp_j.DMRCP_IOCTL_SET_PRELOAD_NOTIFICATIONS + " " + toCode(preload) + " " + toCode(positionFromEnd));
	}

	// ---------------------- Playback -------------------------------//

	@Override
	public boolean play(PlayMode... modes) {
		// The varargs overloads convert through toSet. No modes gives an empty set, which
		// PlayMode.toBits turns into 0.
		return play(toSet(modes));
	}

	@Override
	public boolean play(Set<PlayMode> modes) {
		// For example, {SHUFFLE, REPEAT_ALL} becomes 0x01 | 0x02 = 3 for the native call.
		return checkValid() && check(tm_dmr_cp_j.tm_dmrcp_play_jni(mContext, PlayMode.toBits(modes)));
	}

	@Override
	public AsyncOperation playBookmarkFromPositionAsync(Bookmark mediaUri, long mediaPositionMillis, AsyncListener<? super Object> listener,
			long timeout, PlayMode... modes) {
		return playBookmarkFromPositionAsync(mediaUri, mediaPositionMillis, toSet(modes), listener, timeout);
	}

	@Override
	public AsyncOperation playBookmarkFromPositionAsync(Bookmark mediaUri, long mediaPositionMillis, Set<PlayMode> modes,
			AsyncListener<? super Object> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		// The position goes to the native call in milliseconds as a long, with the play modes
		// packed into bits as in play.
		return started(h, tm_dmr_cp_j.tm_dmrcp_play_bookmark_from_position_async_jni(mContext, String.valueOf(mediaUri), mediaPositionMillis,
				PlayMode.toBits(modes), h, AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	@Override
	public boolean playFromPosition(long positionMillis, PlayMode... modes) {
		return playFromPosition(positionMillis, toSet(modes));
	}

	@Override
	public boolean playFromPosition(long positionMillis, Set<PlayMode> modes) {
		return checkValid() && check(tm_dmr_cp_j.tm_dmrcp_play_from_position_jni(mContext, positionMillis, PlayMode.toBits(modes)));
	}

	@Override
	public AsyncOperation playFromPositionAsync(long position, AsyncListener<? super Object> listener, long timeout, PlayMode... modes) {
		return playFromPositionAsync(position, toSet(modes), listener, timeout);
	}

	@Override
	public AsyncOperation playFromPositionAsync(long position, Set<PlayMode> modes, AsyncListener<? super Object> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		return started(h, tm_dmr_cp_j.tm_dmrcp_play_from_position_async_jni(mContext, position, PlayMode.toBits(modes), h,
				AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	@Override
	public AsyncOperation followMeAsync(AsyncListener<? super Object> listener, long timeout, Bookmark source) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		// The source bookmark is passed as text, so a null source becomes "null".
		return started(h, tm_dmr_cp_j.tm_dmrcp_follow_me_async_jni(mContext, String.valueOf(source), h, AsyncHandler.toInt(timeout),
				h.getIdHolder()));
	}

	@Override
	public boolean stop() {
		return checkValid() && check(tm_dmr_cp_j.tm_dmrcp_stop_jni(mContext));
	}

	@Override
	public AsyncOperation stopAsync(AsyncListener<? super Object> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		return started(h, tm_dmr_cp_j.tm_dmrcp_stop_async_jni(mContext, h, AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	@Override
	public boolean pause() {
		return checkValid() && check(tm_dmr_cp_j.tm_dmrcp_pause_jni(mContext));
	}

	@Override
	public AsyncOperation pauseAsync(AsyncListener<? super Object> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		return started(h, tm_dmr_cp_j.tm_dmrcp_pause_async_jni(mContext, h, AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	@Override
	public boolean resume() {
		return checkValid() && check(tm_dmr_cp_j.tm_dmrcp_resume_jni(mContext));
	}

	@Override
	public AsyncOperation resumeAsync(AsyncListener<? super Object> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		return started(h, tm_dmr_cp_j.tm_dmrcp_resume_async_jni(mContext, h, AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	@Override
	public boolean seekMillis(long millisTime) {
		return checkValid() && check(tm_dmr_cp_j.tm_dmrcp_seek_millis_jni(mContext, millisTime));
	}

	@Override
	public AsyncOperation seekMillisAsync(long millisTime, AsyncListener<? super Object> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		return started(h, tm_dmr_cp_j.tm_dmrcp_seek_millis_async_jni(mContext, millisTime, h, AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	@Override
	public boolean seekBytes(long bytePosition) {
		return checkValid() && check(tm_dmr_cp_j.tm_dmrcp_seek_bytes_jni(mContext, bytePosition));
	}

	@Override
	public AsyncOperation seekBytesAsync(long bytePosition, AsyncListener<? super Object> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		return started(h, tm_dmr_cp_j.tm_dmrcp_seek_bytes_async_jni(mContext, bytePosition, h, AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	@Override
	public boolean seekPercent(int percentPosition) {
		return checkValid() && check(tm_dmr_cp_j.tm_dmrcp_seek_percent_jni(mContext, percentPosition));
	}

	@Override
	public AsyncOperation seekPercentAsync(int percentPosition, AsyncListener<? super Object> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		return started(h, tm_dmr_cp_j.tm_dmrcp_seek_percent_async_jni(mContext, percentPosition, h, AsyncHandler.toInt(timeout),
				h.getIdHolder()));
	}

	@Override
	public int skipNext() {
		// An invalid context or a failed call gives -1; otherwise the result is the index the
		// native call wrote.
		int result = -1;
		if (checkValid()) {
			tm_int32_class_j index = new tm_int32_class_j(-1);
			if (check(tm_dmr_cp_j.tm_dmrcp_skip_next_jni(mContext, index))) {
				result = index.Value;
			}
		}
		return result;
	}

	@Override
	public AsyncOperation skipNextAsync(AsyncListener<? super int[]> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		// The async form delivers an int[] parsed from the reply, unlike the synchronous form's
		// single index.
		IntArrayHandler h = new IntArrayHandler(listener);
		return started(h, tm_dmr_cp_j.tm_dmrcp_skip_next_async_jni(mContext, h, AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	@Override
	public int skipPrevious() {
		int result = -1;
		if (checkValid()) {
			tm_int32_class_j index = new tm_int32_class_j(-1);
			if (check(tm_dmr_cp_j.tm_dmrcp_skip_previous_jni(mContext, index))) {
				result = index.Value;
			}
		}
		return result;
	}

	@Override
	public AsyncOperation skipPreviousAsync(AsyncListener<? super int[]> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		IntArrayHandler h = new IntArrayHandler(listener);
		return started(h, tm_dmr_cp_j.tm_dmrcp_skip_previous_async_jni(mContext, h, AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	private static Set<PlayMode> toSet(PlayMode... modes) {
		// An explicit null array gives an empty set. Duplicates collapse, because an EnumSet holds
		// each mode once.
		EnumSet<PlayMode> set = EnumSet.noneOf(PlayMode.class);
		if (modes != null) {
			set.addAll(Arrays.asList(modes));
		}
		return set;
	}

	@Override
	public EnumSet<PlayMode> getPlayModes() {
		// Returns null on failure rather than an empty set, so an empty set means the renderer
		// reported no modes. For example, 0x05 gives {SHUFFLE, REPEAT_ONE}.
		EnumSet<PlayMode> result = null;
		if (checkValid()) {
			tm_int32_class_j modes = new tm_int32_class_j(0);
			if (check(tm_dmr_cp_j.tm_dmrcp_get_play_modes_jni(mContext, modes))) {
				result = PlayMode.fromBits(modes.Value);
			}
		}
		return result;
	}

	@Override
	public boolean setPlayModes(PlayMode... modes) {
		return setPlayModes(toSet(modes));
	}

	@Override
	public boolean setPlayModes(Set<PlayMode> modes) {
		// The set is packed with PlayMode.toBits; a null set counts as no modes and sends 0.
		return checkValid() && check(tm_dmr_cp_j.tm_dmrcp_set_play_modes_jni(mContext, PlayMode.toBits(modes)));
	}

	@Override
	public AsyncOperation setPlayModesAsync(AsyncListener<? super Object> listener, long timeout, PlayMode... modes) {
		return setPlayModesAsync(toSet(modes), listener, timeout);
	}

	@Override
	public AsyncOperation setPlayModesAsync(Set<PlayMode> modes, AsyncListener<? super Object> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		return started(h, tm_dmr_cp_j.tm_dmrcp_set_play_modes_async_jni(mContext, PlayMode.toBits(modes), h, AsyncHandler.toInt(timeout),
				h.getIdHolder()));
	}

	private boolean canPlayUri(String bookmarkOrUrl) {
		// Both the native call and the reported flag must be true, so any failure reads as "cannot
		// play".
		if (!checkValid()) {
			return false;
		}
		tm_boolean_class_j result = new tm_boolean_class_j(false);
		return check(tm_dmr_cp_j.tm_dmrcp_can_play_jni(mContext, bookmarkOrUrl, result)) && result.Value;
	}

	@Override
	public boolean canPlay(Bookmark bookmark) {
		return canPlayUri(String.valueOf(bookmark));
	}

	/** Whether the renderer can play content of the server the source context is browsing. */
	@Override
	public boolean canPlay(ServerContext source) {
		// Tests the server's device bookmark, not the current item. A source with no bookmark or
		// no device bookmark gives false without a native call.
		Bookmark current = source.getBookmark();
		Bookmark server = current == null ? null : current.getDeviceBookmark();
		return server != null && canPlayUri(server.toString());
	}

	@Override
	public boolean canPlay(String url) {
		return canPlayUri(url);
	}

	private boolean canSeek(boolean bytes) {
		if (!checkValid()) {
			return false;
		}
		tm_boolean_class_j byBytes = new tm_boolean_class_j(false);
		tm_boolean_class_j byMillis = new tm_boolean_class_j(false);
		// One native call reports both seek modes, and bytes picks which flag is returned.
		return check(tm_dmr_cp_j.tm_dmrcp_can_seek_jni(mContext, byBytes, byMillis)) && (bytes ? byBytes.Value : byMillis.Value);
	}

	@Override
	public boolean canSeekBytes() {
		return canSeek(true);
	}

	@Override
	public boolean canSeekMillis() {
		return canSeek(false);
	}

	// ---------------------- Slideshow -------------------------------//

	@Override
	public long getSlideshowDelay() {
		// The per-renderer value comes back as ioCtl text, and an empty or unparsable reply gives
		// 0 through toLong.
		return toLong(ioCtl(tm_dmr_cp_j.DMRCP_IOCTL_GET_SLIDESHOW_DELAY, (String) null));
	}

	@Override
	public boolean setSlideshowDelay(long millis) {
		// The value is appended after a space. For example, 5000 sends the ioctl name followed by
		// " 5000".
		return ioCtl(tm_dmr_cp_j.DMRCP_IOCTL_SET_SLIDESHOW_DELAY + " " + millis);
	}

	@Override
	public long getSlideshowTransitionWaitTime() {
		return toLong(ioCtl(tm_dmr_cp_j.DMRCP_IOCTL_GET_SLIDESHOW_TRANSITION_WAIT_TIME, (String) null));
	}

	@Override
	public boolean setSlideshowTransitionWaitTime(long millis) {
		return ioCtl(tm_dmr_cp_j.DMRCP_IOCTL_SET_SLIDESHOW_TRANSITION_WAIT_TIME + " " + millis);
	}

	@Override
	public boolean setPauseSlideshowWhenDone(boolean enabled) {
		return ioCtl(tm_dmr_cp_j.DMRCP_IOCTL_SET_PAUSE_SLIDESHOW_WHEN_DONE + " " + toCode(enabled));
	}

	@Override
	public long getGlobalSlideshowDelay() {
		// The global variants go through globalIoCtl on the default context instead of this
		// renderer.
		return globalIoCtlLong(tm_dmr_cp_j.DMRCP_IOCTL_GET_SLIDESHOW_DELAY);
	}

	@Override
	public boolean setGlobalSlideshowDelay(long millis) {
		// The reply holder only fills the parameter of globalIoCtl; its content is not read.
		return globalIoCtl(tm_dmr_cp_j.DMRCP_IOCTL_SET_SLIDESHOW_DELAY + " " + millis, new tm_string_class_j(null));
	}

	@Override
	public long getGlobalSlideshowTransitionWaitTime() {
		return globalIoCtlLong(tm_dmr_cp_j.DMRCP_IOCTL_GET_SLIDESHOW_TRANSITION_WAIT_TIME);
	}

	@Override
	public boolean setGlobalSlideshowTransitionWaitTime(long millis) {
		return globalIoCtl(tm_dmr_cp_j.DMRCP_IOCTL_SET_SLIDESHOW_TRANSITION_WAIT_TIME + " " + millis, new tm_string_class_j(null));
	}

	@Override
	public boolean setGlobalPauseSlideshowWhenDone(boolean enabled) {
		return globalIoCtl(tm_dmr_cp_j.DMRCP_IOCTL_SET_PAUSE_SLIDESHOW_WHEN_DONE + " " + toCode(enabled), new tm_string_class_j(null));
	}

	// ---------------------- Rendering control -------------------------------//

	@Override
	public int getVolumePercent() {
		// An invalid context or a failed call also gives 0.
		int result = 0;
		if (checkValid()) {
			tm_int32_class_j volume = new tm_int32_class_j(0);
			if (check(tm_dmr_cp_j.tm_dmrcp_get_volume_percent_jni(mContext, volume))) {
				result = volume.Value;
			}
		}
		return result;
	}

	@Override
	public boolean setVolumePercent(int volumePcnt) {
		return checkValid() && check(tm_dmr_cp_j.tm_dmrcp_set_volume_percent_jni(mContext, volumePcnt));
	}

	@Override
	public AsyncOperation setVolumePercentAsync(int volumePcnt, AsyncListener<?> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		return started(h, tm_dmr_cp_j.tm_dmrcp_set_volume_percent_async_jni(mContext, volumePcnt, h, AsyncHandler.toInt(timeout),
				h.getIdHolder()));
	}

	@Override
	public int getVolumeDb() {
		int result = 0;
		if (checkValid()) {
			tm_int32_class_j volume = new tm_int32_class_j(0);
			if (check(tm_dmr_cp_j.tm_dmrcp_get_volume_db_jni(mContext, volume))) {
				result = volume.Value;
			}
		}
		return result;
	}

	@Override
	public boolean setVolumeDb(int volumedb) {
		return checkValid() && check(tm_dmr_cp_j.tm_dmrcp_set_volume_db_jni(mContext, volumedb));
	}

	@Override
	public AsyncOperation setVolumeDbAsync(int volumedb, AsyncListener<?> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		return started(h, tm_dmr_cp_j.tm_dmrcp_set_volume_db_async_jni(mContext, volumedb, h, AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	/** Lowest (index 0) and highest (index 1) volume in dB; 0 when unknown. */
	private int getVolumeDbLimit(int which) {
		// One native call fetches both limits, and which selects the one returned. getMinVolumeDb
		// and getMaxVolumeDb therefore each make a separate call.
		int result = 0;
		if (checkValid()) {
			tm_int32_class_j min = new tm_int32_class_j(0);
			tm_int32_class_j max = new tm_int32_class_j(0);
			if (check(tm_dmr_cp_j.tm_dmrcp_get_volume_db_range_jni(mContext, min, max))) {
				result = which == 0 ? min.Value : max.Value;
			}
		}
		return result;
	}

	@Override
	public int getMinVolumeDb() {
		return getVolumeDbLimit(0);
	}

	@Override
	public int getMaxVolumeDb() {
		return getVolumeDbLimit(1);
	}

	@Override
	public boolean isMuted() {
		// An invalid context or a failed call reads as not muted.
		if (!checkValid()) {
			return false;
		}
		tm_boolean_class_j muted = new tm_boolean_class_j(false);
		return check(tm_dmr_cp_j.tm_dmrcp_get_mute_jni(mContext, muted)) && muted.Value;
	}

	@Override
	public boolean setMuted(boolean mute) {
		return checkValid() && check(tm_dmr_cp_j.tm_dmrcp_set_mute_jni(mContext, mute));
	}

	@Override
	public AsyncOperation setMutedAsync(boolean mute, AsyncListener<? super Object> listener, long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		return started(h, tm_dmr_cp_j.tm_dmrcp_set_mute_async_jni(mContext, mute, h, AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	@Override
	public AsyncOperation setGroupMutedAsync(boolean mute, Bookmark source, int startIndex, int count, AsyncListener<?> listener,
			long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		// The group variants pass a source bookmark and a startIndex/count range through
		// unchanged, with String.valueOf turning a null source into "null".
		return started(h, tm_dmr_cp_j.tm_dmrcp_set_group_mute_async_jni(mContext, mute, String.valueOf(source), startIndex, count, h,
				AsyncHandler.toInt(timeout), h.getIdHolder()));
	}

	@Override
	public AsyncOperation setGroupVolumePercentAsync(int volumePcnt, Bookmark source, int startIndex, int count, AsyncListener<?> listener,
			long timeout) {
		if (!checkValid()) {
			return null;
		}
		AsyncHandler.NullHandler h = new AsyncHandler.NullHandler(listener);
		// Same shape as setGroupMutedAsync, with the volume percent in place of the mute flag.
		return started(h, tm_dmr_cp_j.tm_dmrcp_set_group_volume_percent_async_jni(mContext, volumePcnt, String.valueOf(source), startIndex,
				count, h, AsyncHandler.toInt(timeout), h.getIdHolder()));
	}
}
