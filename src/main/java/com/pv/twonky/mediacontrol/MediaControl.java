package com.pv.twonky.mediacontrol;

import com.pv.twonky.downloadmanager.DMHelper;
import com.pv.twonky.localserver.LocalServer;
import com.pv.twonky.localserver.LocalServerSettings;
import com.pv.twonky.mediacontrol.impl.MediaControlDelegate;
import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int64_class_j;
import com.pv.util.Instrumentation;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry point of MediaControl. Starts and stops MediaControl and creates the
 * {@link RendererContext} and {@link ServerContext} objects. All calls are
 * forwarded to the current delegate, which may be wrapped for tracing.
 *
 * <p>
 * Usage:
 * <pre><code>
 * MediaControl.start(getApplicationContext(), settings);
 * </code></pre>
 *
 */
public class MediaControl {
	private static final String TAG = "MediaControl";

	public enum RunState {
		UNKNOWN(""), INITIALIZED("Initialized"), INITIALIZING("Initializing"), RUNNING("Running"), STARTING("Starting"), STOPPED(
				"Stopped"), TERMINATING("Terminating");

		private String mString;
		private static Map<String, RunState> sMap;

		private RunState(String string) {
			mString = string;
		}

		public static RunState toRunState(String state) {
			// The lookup map is built lazily on first use without synchronisation; concurrent
			// first calls may each build it, with the same contents.
			if (sMap == null) {
				sMap = new HashMap<String, RunState>();
				for (RunState value : RunState.values()) {
					sMap.put(value.mString, value);
				}
			}
			RunState result = sMap.get(state);
			// Unrecognised strings, and the empty string mapped to UNKNOWN, both resolve to
			// UNKNOWN.
			if (result == null) {
				result = UNKNOWN;
			}
			return result;
		}
	};

	/**
	 * The plain implementation is kept separately so tracing can be rewrapped from it each time
	 * the mode changes instead of wrapping a wrapper.
	 */
	private static final MediaControlImpl sDelegateImpl = new MediaControlImpl();
	private static MediaControlDelegate sDelegate = sDelegateImpl;

	private MediaControl() {
	}

	public static void setTraceMode(TraceMode traceMode) {
		// A null mode is treated as NONE.
		if (traceMode == null) {
			traceMode = TraceMode.NONE;
		}
		// The delegate is rewrapped only when the mode actually changes.
		if (TraceMode.getTraceMode() != traceMode) {
			TraceMode.setTraceMode(traceMode);
			sDelegate = TraceMode.wrap(sDelegateImpl, TAG);
		}
	}

	public static TraceMode getTraceMode() {
		return TraceMode.getTraceMode();
	}

	public static String getInstrumentationReport() {
		return Instrumentation.getInstance().toString();
	}

	public static byte[] getDTCPID() {
		// This call goes straight to the implementation and is never traced.
		return sDelegateImpl.getDTCPID();
	}

	public static void resetInstrumentation() {
		Instrumentation.getInstance().clear();
	}

	/**
	 * Like the other entry points, this forwards to the current delegate, so it is traced whenever
	 * a trace mode wraps it.
	 */
	public static boolean start(Object applicationContext, MediaControlSettings settings) {
		return sDelegate.start(applicationContext, settings);
	}

	/**
	 * Use to start MediaControl and the LocalMediaServer with a single call.
	 *
	 * @param applicationContext
	 *            for Android
	 * @param settings
	 * @param localServerSettings
	 * @return true upon success.
	 */
	public static boolean startWithServer(Object applicationContext, MediaControlSettings settings, LocalServerSettings localServerSettings) {
		return sDelegate.startWithServer(applicationContext, settings, localServerSettings);
	}

	public static void stop() {
		sDelegate.stop();
	}

	/**
	 * Restart media control.
	 * 
	 * @return true if the restart request was successful, not necessarily when it is complete.
	 */
	public static boolean restart() {
		return sDelegate.restart();
	}

	public static void addStateListener(MediaControlStatusListener listener) {
		sDelegate.addStateListener(listener);
	}

	public static void removeStateListener(MediaControlStatusListener listener) {
		sDelegate.removeStateListener(listener);
	}

	public static RendererContext createRendererContext() {
		return sDelegate.createRendererContext();
	}

	public static ServerContext createServerContext() {
		return sDelegate.createServerContext();
	}

	public static LocalServer getMediaServer() {
		return sDelegate.getMediaServer();
	}

	public static DMHelper getDMHelper(Object appContext) {
		return sDelegate.getDMHelper(appContext);
	}

	/**
	 * MC value returned as string
	 * 
	 * @return value for the supplied param or defaultValue if result is not
	 *         successful
	 */
	public static String ioCtl(String strParam, String defaultValue) {
		return sDelegate.ioCtl(strParam, defaultValue);
	}

	/**
	 * MC value returned as int
	 * 
	 * @return value for the supplied param or defaultValue if result is not
	 *         successful
	 */
	public static int ioCtl(String strParam, int defaultValue) {
		return sDelegate.ioCtl(strParam, defaultValue);
	}

	/**
	 * Set MC value
	 * 
	 * @param strParam value to set
	 * 
	 * @return true if successful
	 */
	public static boolean ioCtl(String strParam) {
		return sDelegate.ioCtl(strParam);
	}

	/**
	 * MC value returned as string async. Returned value can be retrieved from
	 * callback.
	 * 
	 * @param strParam
	 *            of key or key=value
	 * 
	 * @param listener
	 *            Listener provided to receive callbacks from the implementation.
	 * 
	 * @param timeout
	 *            of the operation
	 * 
	 */
	public static AsyncOperation ioCtlAsync(String strParam, AsyncListener<? super String> listener, long timeout) {
		return sDelegate.ioCtlAsync(strParam, listener, timeout);
	}

	/**
	 * @see #ioCtlAsync
	 */
	public static AsyncOperation ioCtlIntAsync(String strParam, AsyncListener<? super Integer> listener, long timeout) {
		return sDelegate.ioCtlIntAsync(strParam, listener, timeout);
	}

	/**
	 * Returns the currently loaded MediaControl version.
	 * @return version
	 */
	public static String getVersion() {
		return sDelegate.getVersion();
	}

	/**
	 * Returns the currently loaded MediaControl version in its long form.
	 * @return versionLong
	 */
	public static String getVersionLong() {
		return sDelegate.getVersionLong();
	}

	/**
	 * MC option value returned as string.
	 * 
	 * @param key
	 *            of the option
	 */
	public static String getOption(String key) {
		return sDelegate.getOption(key);
	}

	/**
	 * Returns the MediaControl runState, one of the values of
	 * {@link MediaControl.RunState}.
	 */
	public static RunState getRunState() {
		return sDelegate.getRunState();
	}

	
	/**
	 * Triggers a check of the network interfaces.
	 */
	public static boolean checkNetworkInterfaces() {
		return sDelegate.checkNetworkInterfaces();
	}

	/**
	 * Checks the alive status of a device.
	 * 
	 * @param deviceDescriptionID
	 *            of the device
	 * @param deviceType
	 *            of the device
	 * @param searchAll
	 *            whether to search all devices
	 * @param lastSeenTime
	 *            receives the last seen time
	 * @param status
	 *            receives whether the device is alive
	 * @return true if status of device is available.
	 */
	public static boolean checkDeviceAliveStatus(String deviceDescriptionID, String deviceType, boolean searchAll,
			tm_int64_class_j lastSeenTime, tm_boolean_class_j status) {
		return sDelegate.checkDeviceAliveStatus(deviceDescriptionID, deviceType, searchAll, lastSeenTime, status);
	}

	/**
	 * Initializes MediaControl with the application context.
	 * 
	 * @param applicationContext
	 *            for Android
	 */
	public static void init(Object applicationContext) {
		sDelegate.init(applicationContext);
	}
}
