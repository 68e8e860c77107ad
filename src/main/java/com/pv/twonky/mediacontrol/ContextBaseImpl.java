/*
 * Holds a native context handle plus the shared logic that context implementations reuse: validity
 * tracking, ioCtl in sync and async forms, progress listeners, device icons, best-thumbnail
 * lookup, and adapters that bridge Java streams and metadata maps to native callbacks. Validity
 * works as a generation scheme. Each instance records sValidation when it is built and counts as
 * open only while the two still match, so invalidateAllContexts closes every instance at once by
 * incrementing the counter. Public methods call checkValid first and return their default when it
 * fails. Async methods pass a handler and its id holder to the native call, then wrap the handler
 * as an AsyncOperation or release it if the call was refused.
 */
package com.pv.twonky.mediacontrol;

import com.pv.nmc.tm_device_icon_j;
import com.pv.nmc.tm_dmr_cp_j;
import com.pv.nmc.tm_dms_cp_j;
import com.pv.nmc.tm_nmc_async_bestThumbnailListenerInterface;
import com.pv.nmc.tm_nmc_async_resultListenerInterface;
import com.pv.nmc.tm_nmc_common_j;
import com.pv.nmc.tm_nmc_downloadListenerInterface;
import com.pv.nmc.tm_nmc_metadataListenerInterface;
import com.pv.nmc.tm_nmc_progressListenerInterface;
import com.pv.nmc.tm_nmc_uploadListenerInterface;
import com.pv.twonky.filetransfer.FileTransfers;
import com.pv.twonky.metadata.Metadata;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.util.Log;
import com.pv.util.TextUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base implementation for all Context-API implementation classes. Handles
 * ioCtl and progress listener request, both asynchronous and synchronous.
 * Inheriting classes MUST implement the abstract methods
 * ({@link #doSetProgressListener(tm_nmc_progressListenerInterface, int)},
 * {@link #doIoCtl(String, tm_string_class_j)},
 * {@link #doIoCtlAsync(String, tm_nmc_async_resultListenerInterface, int, tm_int32_class_j)}
 * called by {@link #setProgressListener(ProgressListener, int)},
 * {@link #ioCtl(String, String)} and
 * {@link #ioCtlAsync(String, AsyncListener, long)}) and {@link #doClose()},
 * which is called once on close.
 * 
 * 
 */
abstract class ContextBaseImpl {
	private static final String TAG = "ContextBaseImpl";

	/** Object-specific handle used to operate context functionality. */
	int mContext;

	/**
	 * The generation this instance belongs to. The instance is open only while this equals
	 * sValidation.
	 */
	private int mValidAt = sValidation;
	/**
	 * Global generation counter. It is only incremented, by invalidateAllContexts, so older
	 * instances never become valid again.
	 */
	static int sValidation = 0;

	/** Value indicating valid object id has not been set. */
	static final int NO_CONTEXT = 0;

	/** Invalid context id. */
	static final int BAD_CONTEXT_ID = -1;

	static boolean check(int result) {
		return MediaControlResult.check(result);
	}

	/** Returns the handler's operation if the native call accepted the request, else releases it. */
	static AsyncOperation started(AsyncHandlerBase<?> handler, int result) {
		// On a failing native code the handler is released and null returned, so no AsyncOperation
		// exists for a request the native layer refused.
		if (check(result)) {
			return handler.wrap();
		}
		handler.release();
		return null;
	}

	static void invalidateAllContexts() {
		// Incrementing first makes checkValid fail for every existing instance before the native
		// layers, pending handlers and file transfers are told.
		++sValidation;
		tm_dmr_cp_j.onContextsInvalid();
		tm_dms_cp_j.onContextsInvalid();
		tm_nmc_common_j.onContextsInvalid();
		AsyncHandlerBase.onContextsInvalid();
		// Close all file transfers
		FileTransfers.getFileTransferQueue().closeAll();
	}

	/**
	 * Constructor, only provide object-specific handle.
	 */
	ContextBaseImpl(int context) {
		mContext = context;
		mValidAt = sValidation;
	}

	abstract void doClose();

	public void close() {
		if (mValidAt == sValidation) {
			// sValidation - 1 can no longer equal the counter, because the counter only grows, so
			// a repeated close() skips doClose. An instance already invalidated globally also
			// skips doClose here.
			mValidAt = sValidation - 1;
			doClose();
		}
	}

	public boolean isClosed() {
		return !(mValidAt == sValidation);
	}

	boolean checkValid() {
		boolean result = (mValidAt == sValidation);
		if (!result) {
			MediaControlResult.setLastResult(MediaControlResult.CONTEXT_CLOSED);
		}
		return result;
	}

	@Override
	public String toString() {
		// Gives the simple class name, an underscore and the handle, e.g. "X_5", with "[CLOSED]"
		// appended once the instance is invalid.
		return getClass().getSimpleName() + "_" + mContext + (isClosed() ? "[CLOSED]" : "");
	}

	/**
	 * This method is to be implemented by the subclass, which should set the
	 * timeout-and-abort callback with the corresponding native implementation
	 * and return the result.
	 */
	abstract int doSetProgressListener(tm_nmc_progressListenerInterface listener, int nTimeout);

	/**
	 * Set/remove the progress listener for this context. On a timeout the
	 * listener decides whether the operation continues; any other progress
	 * state continues.
	 */
	public boolean setProgressListener(ProgressListener listener, int timeout) {
		boolean result = false;
		if (checkValid()) {
			tm_nmc_progressListenerInterface progressListener = null;
			if (listener != null) {
				progressListener = new tm_nmc_progressListenerInterface() {
					@Override
					public boolean progressCallback(int nAbortConn, int nTimeoutProgressState) {
						// 65536 is the native timeout progress state
						return nTimeoutProgressState == 65536 ? listener.onTimeout(nAbortConn) : true;
					}
				};
			}
			// A null listener passes null to the subclass, which removes the current progress
			// listener.
			result = check(doSetProgressListener(progressListener, timeout));
		}
		return result;
	}

	// ---------------------- IoCtl -------------------------------------------//

	abstract int doIoCtl(String strParam, tm_string_class_j value);

	/*
	 * Synchronous ioCtl returns the strValue out parameter value, or
	 * defaultValue if there is none.
	 */
	public String ioCtl(String strParam, String defaultValue) {
		String result = defaultValue;
		if (checkValid()) {
			tm_string_class_j rValue = new tm_string_class_j(null);
			// The native return code does not decide the result. Only a non-empty out value
			// replaces defaultValue, so an empty or missing value also yields the default.
			check(doIoCtl(strParam, rValue));
			if (rValue.Value != null && rValue.Value.length() != 0) {
				result = rValue.Value;
			}
		}
		return result;
	}

	public int ioCtl(String strParam, int defaultValue) {
		int result = defaultValue;
		if (checkValid()) {
			tm_string_class_j rValue = new tm_string_class_j(null);
			check(doIoCtl(strParam, rValue));
			if (rValue.Value != null && rValue.Value.length() != 0) {
				try {
					// A value such as "abc" is logged and defaultValue is returned unchanged.
					result = Integer.parseInt(rValue.Value);
				} catch (Exception ex) {
					Log.w(TAG, "ioCtl(" + strParam + ") returned a non-integer value: " + rValue.Value);
				}
			}
		}
		return result;
	}

	public boolean ioCtl(String strParam) {
		boolean result = false;
		if (checkValid()) {
			tm_string_class_j strValue = new tm_string_class_j(null);
			// The out value is discarded, and only the success of the native code is reported.
			result = check(doIoCtl(strParam, strValue));
		}
		return result;
	}

	/**
	 * Asynchronous ioCtl, returned value is retrieved via the handler
	 * callback.
	 */
	abstract int doIoCtlAsync(String param, tm_nmc_async_resultListenerInterface<? super String> handler, int intParam,
			tm_int32_class_j pnAsyncId);

	public AsyncOperation ioCtlAsync(String param, AsyncListener<? super String> listener, long timeout) {
		AsyncOperation result = null;
		if (checkValid()) {
			// Without a default value, a null native string reaches the listener as null.
			final AsyncHandler.IdentityHandler<String> handler = new AsyncHandler.IdentityHandler<String>(listener);
			// The handler must receive its id holder before the call so the native layer can fill
			// in the async id. It is released when the native side rejects the request, and
			// wrapped only when the request was accepted.
			boolean ok = check(doIoCtlAsync(param, handler, AsyncHandler.toInt(timeout), handler.getIdHolder()));
			if (!ok) {
				handler.release();
			}
			if (ok) {
				result = handler.wrap();
			}
		}
		return result;
	}

	public AsyncOperation ioCtlIntAsync(String param, AsyncListener<? super Integer> listener, long timeout) {
		AsyncOperation result = null;
		if (checkValid()) {
			// The listener receives null when the native string is empty or not a decimal integer.
			final AsyncHandler.StringToIntHandler handler = new AsyncHandler.StringToIntHandler(listener);
			boolean ok = check(doIoCtlAsync(param, handler, AsyncHandler.toInt(timeout), handler.getIdHolder()));
			if (!ok) {
				handler.release();
			}
			if (ok) {
				result = handler.wrap();
			}
		}
		return result;
	}

	// ---------------------- Icon access -------------------------------------------//
	public int getIconCount() {
		int result = 0;
		if (checkValid()) {
			tm_int32_class_j pnIconCount = new tm_int32_class_j(0);
			int nRet = tm_device_icon_j.tm_get_device_icon_count_jni(mContext, pnIconCount);
			if (check(nRet)) {
				// The count is copied only on success, so a failed native call reports 0 icons.
				result = pnIconCount.Value;
			}
		}
		return result;
	}

	public IconInfo getIconInfo(int nIndex) {
		IconInfo result = null;
		if (checkValid()) {
			tm_int32_class_j pnWidth = new tm_int32_class_j(0);
			tm_int32_class_j pnHeight = new tm_int32_class_j(0);
			tm_string_class_j pstrMimeType = new tm_string_class_j(null);
			tm_string_class_j pstrUri = new tm_string_class_j(null);

			int nRet = tm_device_icon_j.tm_get_device_icon_info_jni(mContext, nIndex, pnWidth, pnHeight,
					pstrMimeType, pstrUri);
			if (check(nRet)) {
				// The IconInfo is built from the four out parameters. On failure the method
				// returns null.
				result = new IconInfo(pnWidth.Value, pnHeight.Value, pstrMimeType.Value, pstrUri.Value);
			}
		}
		return result;
	}

	// ---------------------- Thumbnail access -------------------------------------------//
	public ThumbnailInfo getBestThumbnailUri(ThumbnailType type, String mime, int maxSize, boolean ignoreOnDemand) {
		ThumbnailInfo result = null;
		if (checkValid()) {
			tm_string_class_j rstrUri = new tm_string_class_j(null);
			tm_int32_class_j prOriginalWidth = new tm_int32_class_j(0);
			tm_int32_class_j prOriginalHeight = new tm_int32_class_j(0);
			tm_int32_class_j prScaledWidth = new tm_int32_class_j(0);
			tm_int32_class_j prScaledHeight = new tm_int32_class_j(0);

			// The native call fills the URI and both size pairs. Only on success are they copied
			// into a ThumbnailInfo, otherwise null is returned.
			boolean ok = check(tm_nmc_common_j.getBestThumbnailUri(mContext, type.mCode, mime, maxSize,
					ignoreOnDemand, rstrUri, prOriginalWidth, prOriginalHeight, prScaledWidth, prScaledHeight));
			if (ok) {
				result = new ThumbnailInfo(rstrUri.Value, prOriginalWidth.Value, prOriginalHeight.Value,
						prScaledWidth.Value, prScaledHeight.Value);
			}
		}
		return result;
	}

	private static class BestThumbnailAsyncHandler extends AsyncHandlerBase<ThumbnailInfo> implements
			tm_nmc_async_bestThumbnailListenerInterface {
		public BestThumbnailAsyncHandler(AsyncListener<? super ThumbnailInfo> listener) {
			super(listener);
		}

		@Override
		public void resultCallback(int nContext, int nAsyncId, String strResultUri, String strOriginalSize,
				String strScaledSize, int nResult) {
			int originalWidth = 0;
			int originalHeight = 0;
			int scaledWidth = 0;
			int scaledHeight = 0;

			ThumbnailInfo result = null;
			MediaControlResult mcResult = MediaControlResult.toResult(nResult);

			// An empty or null URI yields a null result, although the native result code is still
			// delivered.
			if (!TextUtils.isEmpty(strResultUri)) {
				if (strOriginalSize != null) {
					try {
						// Sizes are parsed as "WIDTHxHEIGHT", e.g. "640x480" gives xPos 3, width
						// 640 and height 480. With no 'x', or an 'x' at index 0, both stay 0. With
						// "640x", the width is already set to 640 when the height parse fails, so
						// the height stays 0.
						int xPos = strOriginalSize.indexOf('x');
						if (xPos > 0) {
							originalWidth = Integer.parseInt(strOriginalSize.substring(0, xPos));
							originalHeight = Integer.parseInt(strOriginalSize.substring(xPos + 1));
						}
					} catch (Exception ex) {
						Log.w("AsyncHandler", "invalid originalSize: " + strOriginalSize);
					}
				}
				if (strScaledSize != null) {
					try {
						int xPos = strScaledSize.indexOf('x');
						if (xPos > 0) {
							scaledWidth = Integer.parseInt(strScaledSize.substring(0, xPos));
							scaledHeight = Integer.parseInt(strScaledSize.substring(xPos + 1));
						}
					} catch (Exception ex) {
						Log.w("AsyncHandler", "invalid scaledSize: " + strScaledSize);
					}
				}
				result = new ThumbnailInfo(strResultUri, originalWidth, originalHeight, scaledWidth, scaledHeight);
			}
			// Called for every result code, so the listener hears about failures with a null
			// ThumbnailInfo.
			notifyResult(mcResult, result);
		}
	}

	public AsyncOperation getBestThumbnailUriAsync(ThumbnailType type, String mime, int maxSize, boolean ignoreOnDemand,
			AsyncListener<? super ThumbnailInfo> listener, long timeout) {
		AsyncOperation result;
		if (!checkValid()) {
			result = null;
		} else {
			BestThumbnailAsyncHandler handler = new BestThumbnailAsyncHandler(listener);
			boolean ok = check(tm_nmc_common_j.tm_nmc_get_best_thumbnail_uri_async_jni(mContext,
					type.mCode, mime, maxSize, null, ignoreOnDemand, handler, AsyncHandler.toInt(timeout),
					handler.getIdHolder()));
			if (!ok) {
				handler.release();
			}
			result = ok ? handler.wrap() : null;
		}
		return result;
	}

	static class UploadStreamWrapper implements tm_nmc_uploadListenerInterface {

		private static final String TAG = "UploadStreamWrapper";
		private InputStream mStream;

		public UploadStreamWrapper(InputStream stream) {
			mStream = stream;
			if (stream == null) {
				throw new NullPointerException();
			}
		}

		@Override
		public int uploadCallback(byte[] uploadBuffer) {
			int result = 0;
			try {
				// No need to loop, read guarantees at least one byte (or EOF).
				result = mStream.read(uploadBuffer);
				// A -1 from read at end of stream and a zero-byte read both become 0, so -1 is
				// returned only from the exception branch below.
				if (result <= 0) {
					result = 0;
				}
			} catch (EOFException ex) {
				// Ignore
			} catch (Exception ex) {
				result = -1; // Abort.
				Log.w(TAG, "Exception reading from InputStream.", ex);
			}
			return result;
		}
	}

	static class DownloadStreamWrapper implements tm_nmc_downloadListenerInterface {

		private static final String TAG = "DownloadStreamWrapper";
		private OutputStream mStream;

		public DownloadStreamWrapper(OutputStream out) {
			if (out == null) {
				throw new NullPointerException();
			}
			mStream = out;
		}

		@Override
		public boolean downloadCallback(byte[] downloadBuffer) {
			boolean result = false;

			// A null buffer returns false. A non-empty buffer returns true only if it was fully
			// written. An empty buffer closes the stream and also returns false.
			if (downloadBuffer == null) {
				Log.w(TAG, "null buffer received from native layer, signalling an error.");
			} else if (downloadBuffer.length != 0) {
				try {
					mStream.write(downloadBuffer);
					result = true;
				} catch (Exception ex) {
					Log.w(TAG, "Exception writing to OutputStream.", ex);
				}
			} else {
				// Empty buffer indicates normal EOF
				try {
					mStream.close();
				} catch (IOException ex) {
					Log.e(TAG, "Exception closing OutputStream", ex);
				}
			}
			return result;
		}
	}

	static class MetadataReceiver implements tm_nmc_metadataListenerInterface {
		/**
		 * Receives metadata callback values and stores them in this map.
		 */
		final Metadata mMap;

		MetadataReceiver(Metadata map) {
			mMap = map;
		}

		@Override
		public boolean metadataCallback(int nResultState, String strResultKey, String strResultValue, int nResultIndex) {
			boolean result = true;
			// State 1 delivers a metadata value
			if (nResultState == 1) {
				// Keys are interned so repeated key strings share one instance. The value is
				// stored under the index the native side supplies.
				mMap.setValue(strResultKey.intern(), nResultIndex, strResultValue);

			} else {
				// Ignore others!
				result = false;
			}
			return result;
		}
	}
}
