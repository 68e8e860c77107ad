/*
 * Wraps a native media-control library behind MediaControlDelegate. start and startWithServer
 * merge default and caller server settings with logging options into one command-line string, load
 * the JNI library once, install resources and optionally a local media server, then call
 * nativeInit. The static LOCK guards loading, installation, start, stop and restart. A separate
 * mRunStateLock protects the mStopped, mRunning and mError flags, which an internal state listener
 * updates so that stop() can block until the native side reports it has stopped. restart() replays
 * a saved subset of the start settings, and every native call records its outcome in
 * MediaControlResult's per-thread last result.
 */
package com.pv.twonky.mediacontrol;

import com.pv.nmc.tm_dms_cp_j;
import com.pv.nmc.tm_nmc_common_j;
import com.pv.nmc.tm_nmc_stateListenerInterface;
import com.pv.nmc.tm_nmc_twonkyLibStatusListenerInterface;
import com.pv.twonky.downloadmanager.DMHelper;
import com.pv.twonky.downloadmanager.DMHelperImpl;
import com.pv.twonky.localserver.LocalServer;
import com.pv.twonky.localserver.LocalServerOption;
import com.pv.twonky.localserver.LocalServerSettings;
import com.pv.twonky.localserver.impl.TwonkyLocalServer;
import com.pv.twonky.localserver.impl.TwonkyLocalServerImpl;
import com.pv.twonky.mediacontrol.impl.MediaControlDelegate;
import com.pv.twonky.mediacontrol.impl.PlatformUtils;
import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int64_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.util.Log;
import com.pv.util.TextUtils;
import com.pv.util.ThreadUtils;

import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

class MediaControlImpl implements MediaControlDelegate {

  private static final String TAG = "MediaControlImpl";

  /**
   * Set by init() through reflection. getDTCPID() requires both this and mDTCPWrapperObj to be
   * non-null, because a failure in init() clears only the object, so the class can remain set.
   */
  Class<?> dtcpWrapperClass = null;
  private Object mDTCPWrapperObj;
  /**
   * Becomes true only after the local server's init() has run, and is checked under LOCK, so each
   * instance initializes its server at most once.
   */
  private boolean mMediaServerInstalled = false;
  private boolean mStarted = false;
  /**
   * Maps each caller listener to the native adapter built for it, so removeStateListener can
   * unregister the exact adapter object that was registered.
   */
  private final Map<MediaControlStatusListener, tm_nmc_stateListenerInterface> mStateListenerMap = 
      new HashMap<MediaControlStatusListener, tm_nmc_stateListenerInterface>();
  private final Map<MediaControlStatusListener, tm_nmc_twonkyLibStatusListenerInterface> mTwonkyLibListenerMap = 
      new HashMap<MediaControlStatusListener, tm_nmc_twonkyLibStatusListenerInterface>();
  /**
   * One traced wrapper per TraceMode, filled lazily by getMediaServer(); every wrapper wraps the
   * same mMediaServer instance.
   */
  private final Map<TraceMode, LocalServer> mMediaServers = 
      new EnumMap<TraceMode, LocalServer>(TraceMode.class);
  private TwonkyLocalServer mMediaServer;

  /**
   * Static, so every instance shares it. Library loading, resource and server installation, start,
   * stop and restart all serialize on this one monitor.
   */
  private static final Object LOCK = new Object();
  /**
   * Volatile so the unsynchronized first check in loadLibrary sees a true written by another
   * thread; after the first load the lock is never taken again.
   */
  private static volatile boolean sLibraryLoaded = false;
  
  /**
   * Double-checked load: the inner check stops two threads that both saw false from loading the
   * library twice.
   */
  private static void loadLibrary() {
    if (!sLibraryLoaded) {
      synchronized (LOCK) {
        if (!sLibraryLoaded) {
          System.loadLibrary("twonky-jni");
          sLibraryLoaded = true;
        }
      }
    }
  }
  
  /**
   * Called from start() while LOCK is already held; Java monitors are reentrant, so taking LOCK
   * again here does not block.
   */
  private boolean installResources(Object context) {
    synchronized (LOCK) {
      if (!PlatformUtils.instance().installResourcesIfNeeded()) {
        Log.e(TAG, "failed to install resources.");
        return false;
      } else {
        return true;
      }
    }
  }
  
  /**
   * The server object may already exist because getMediaServer() creates it in the same field.
   * When server resources are missing, it sets FAILED as the last result and returns false,
   * leaving mMediaServerInstalled false so a later call tries again. Once installed, later calls
   * return true without doing anything.
   */
  private boolean installMediaServer(Object context, LocalServerSettings serverSettings) {
    synchronized (LOCK) {
      if (!mMediaServerInstalled) {
        if (mMediaServer == null) {
          mMediaServer = new TwonkyLocalServerImpl(this);
        }
        if (PlatformUtils.instance().hasServerResources()) {
          mMediaServer.init(PlatformUtils.instance().hostContext(context), serverSettings);
          mMediaServerInstalled = true;
        } else {
          Log.e(TAG, "trying to start server without server resources.");
          MediaControlResult.setLastResult(MediaControlResult.FAILED);
          return false;
        }
      }
      return true;
    }
  }
  
  @Override
  public void init(Object context) {
    try {
      dtcpWrapperClass = Class.forName("com.pv.twonky.dtcpu.DTCPUWrapper");
      mDTCPWrapperObj = dtcpWrapperClass.newInstance();

      // Initialize with the application context
      Method dtcpInitMethod = dtcpWrapperClass.getMethod("init", new Class[] { Object.class });
      dtcpInitMethod.invoke(mDTCPWrapperObj, new Object[] { context });

      loadLibrary();

      Method setActivationUAMethod = dtcpWrapperClass.getMethod("setActivationUserAgent", new Class[] {});
      setActivationUAMethod.invoke(mDTCPWrapperObj, new Object[] {});
    } catch (Exception e) {
      mDTCPWrapperObj = null;
      if (e instanceof ClassNotFoundException) {
        Log.v(TAG, "No DTCP support, skipping DTCP initialization...");
      } else {
        Log.w(TAG, "Ignoring Exception in DTCP initialization!!", e);
      }
    }
    // Saved even when the wrapper setup failed, because restart() passes mSavedContext to the wifi
    // monitor.
    mSavedContext = context;
  }

  @Override
  public boolean start(Object context, MediaControlSettings settings) {
    return start(context, settings, null, false);
  }

  @Override
  public boolean startWithServer(Object context, MediaControlSettings settings, LocalServerSettings serverSettings) {
    return start(context, settings, serverSettings, true);
  }
  
  /**
   * Builds "exePath -key value -key value…", taking each key's toString() so String keys and
   * LocalServerOption keys both work. For example, exePath "/a/b" with {logfile=stdout} gives
   * "/a/b -logfile stdout". Argument order follows the map's iteration order, which is unspecified
   * for a HashMap.
   */
  public String getStartupArgs(String exePath, Map<?, String> settings) {
    StringBuilder builder = new StringBuilder();
    builder.append(exePath);
    for (Map.Entry<?, String> entry : settings.entrySet()) {
      String key = entry.getKey().toString();
      String value = entry.getValue();
      builder.append(" -");
      builder.append(key);
      builder.append(" ");
      builder.append(value);
    }
    return builder.toString();
  }
  
  /**
   * Returns null when the wrapper was not set up or when the reflective call throws; otherwise it
   * returns the wrapper's result cast to byte[].
   */
  public byte[] getDTCPID() {
    byte[] idArray = null;
    if (dtcpWrapperClass != null && mDTCPWrapperObj != null) {
      try {
        Method getDTCPIDMethod = dtcpWrapperClass.getMethod("getDTCPID");
        idArray = (byte[]) getDTCPIDMethod.invoke(mDTCPWrapperObj);
      } catch (Exception e) {
        Log.e(TAG, "DTCP can't find method", e);
      }
    } else {
      Log.e(TAG, "DTCP is not initialized");
    }

    return idArray;
  }
  
  /**
   * Keys stay LocalServerOption values; getStartupArgs later turns each key into its flag through
   * toString().
   */
  private static void addSettings(Map<Object, String> allSettings, LocalServerSettings settings) {
    if (settings != null) {
      for (Map.Entry<LocalServerOption, String> entry : settings.getOptionMap().entrySet()) {
        allSettings.put(entry.getKey(), entry.getValue());
      }
    }
  }
  
  /**
   * Adds only the logging and reporting options that are non-null. extraProperties are added last,
   * so an extra property named "v", "vlevel" or "enablereporting" overrides the value set just
   * above.
   */
  private static void addSettings(Map<Object, String> allSettings, MediaControlSettings settings) {
    if (settings != null) {
      if (settings.getLogSources() != null) {
        allSettings.put("v", Integer.toString(MediaControlSettings.LogSource.getCode(settings.getLogSources())));
      }
      if (settings.getLogLevel() != null) {
        allSettings.put("vlevel", Integer.toString(settings.getLogLevel().getLevel()));
      }
      if (settings.getMediaFusionReporting() != null) {
        allSettings.put("enablereporting", Integer.toString(settings.getMediaFusionReporting().getCode()));
      }
      allSettings.putAll(settings.extraProperties());
    }
  }
  
  /**
   * Caller server options are written over the platform defaults, so the caller wins on any shared
   * option. "logfile" is put first so that a later key equal to it, such as an extra property
   * "logfile", replaces it.
   */
  private boolean start(Object context, MediaControlSettings settings, LocalServerSettings serverSettings, boolean startServer) {
    PlatformUtils.init(PlatformUtils.instance().hostContext(context));
    LocalServerSettings combinedServerSettings = PlatformUtils.instance().newDefaultMediaServerSettings();
    if (serverSettings != null) {
      for (Map.Entry<LocalServerOption, String> entry : serverSettings.getOptionMap().entrySet()) {
        combinedServerSettings.setOption(entry.getKey(), entry.getValue());
      }
    }
    mSavedExePath = PlatformUtils.instance().getExePath();
    Map<Object, String> allSettings = new HashMap<Object, String>();
    allSettings.put("logfile", "stdout");
    addSettings(allSettings, combinedServerSettings);
    addSettings(allSettings, settings);
    loadLibrary();
    // Cleared so that any error result read after this call comes from this start attempt rather
    // than from an earlier call on the same thread.
    MediaControlResult.clearLastResult();
    synchronized (LOCK) {
      if (!installResources(context)) {
        return false;
      }
      // The local server is installed only for startWithServer; it receives the combined settings,
      // not allSettings.
      if (startServer && !installMediaServer(context, combinedServerSettings)) {
        return false;
      }
      // Start up Twonky
      if (!mStarted) {
        String cmdLineArgs = getStartupArgs(mSavedExePath, allSettings);
        Log.d(TAG, "cmdLineArgs= " + cmdLineArgs);

        // The second argument is the negation of startServer. The native return code is stored as
        // the last result and becomes mStarted only when it is SUCCESS.
        mStarted = MediaControlResult.check(tm_nmc_common_j.nativeInit(cmdLineArgs, !startServer, false));
        Log.d(TAG, "nativeInit => " + MediaControlResult.getLastResult());

        if (mStarted) {
          if (settings != null) {
            if (settings.getUserAgent() != null) {
              ioCtl("SetNMCUserAgent " + settings.getUserAgent());
            }
          }

          // Enables the native state callback when listeners were added before the start.
          // addStateListener enables it only on the first listener, so that call alone would not
          // cover a fresh native start.
          if (!mStateListenerMap.isEmpty()) {
            tm_nmc_common_j.enableStateCallback();
          }

          // Only keys listed in RESTART_SETTINGS are kept for restart(); for example,
          // "enablereporting" and the user agent are not replayed.
          mSavedStartServer = startServer;
          if (mSavedSettings == null) {
            mSavedSettings = new HashMap<Object, String>();
          } else {
            mSavedSettings.clear();
          }
          for (Object key : RESTART_SETTINGS) {
            if (allSettings.containsKey(key)) {
              mSavedSettings.put(key, allSettings.get(key));
            }
          }
          mSavedContext = context;

          // The internal run-state listener is created on the first successful start only and
          // stays registered across stop and restart.
          if (mListener == null) {
            setupRunStateListener();
          }

          String version = MediaControl.getVersion();
          Log.d(TAG, "NMC started. Version: " + version);
          String versionLong = MediaControl.getVersionLong();
          Log.d(TAG, "NMC started. Version Long: " + versionLong);
          
          PlatformUtils.instance().startWifiMonitor(context);
        }
      }
    }
    return mStarted;
  }

  @Override
  public void stop() {
    synchronized (LOCK) {
      if (mStarted) {
        mStarted = false;
        mRunning = false;
        Log.d(TAG, "Wifi Monitor Stopped");
        PlatformUtils.instance().stopWifiMonitor();
        Log.d(TAG, "nativeExit() called");
        tm_nmc_common_j.nativeExit();
        Log.d(TAG, "nativeExit() returned");
        ContextBaseImpl.invalidateAllContexts();
      }
    }
    waitUntilStopped();
  }
  
  @Override
  public boolean restart() {
    stop();

    // wait 5 secs before we restart
    ThreadUtils.sleep(5000);

    synchronized (LOCK) {
      if (null == mSavedSettings) {
        MediaControlResult.setLastResult(MediaControlResult.POWER_DOWN);
        return false;
      } else {
        String cmdLineArgs = getStartupArgs(mSavedExePath, mSavedSettings);
        mStopped = false;
        mRunning = false;
        mError = false;
        Log.d(TAG, "restart cmdLineArgs= " + cmdLineArgs);
        mStarted = MediaControlResult.check(tm_nmc_common_j.nativeInit(cmdLineArgs, !mSavedStartServer, false));
        Log.d(TAG, "restart nativeInit => " + MediaControlResult.getLastResult());
        if (mStarted) {
          if (!mStateListenerMap.isEmpty()) {
            tm_nmc_common_j.enableStateCallback();
          }
          PlatformUtils.instance().startWifiMonitor(mSavedContext);
        } else {
          synchronized (mRunStateLock) {
            mStopped = true;
          }
        }
        return mStarted;
      }
    }
  }
  
  /**
   * Used by the context factories: when not started it sets POWER_DOWN as the last result and
   * returns false.
   */
  private boolean checkInit() {
    if (!mStarted) {
      Log.w(TAG, "Media Control is not started");
      MediaControlResult.setLastResult(MediaControlResult.POWER_DOWN);
    }
    return mStarted;
  }
  
  @Override
  public void addStateListener(final MediaControlStatusListener l) {
    loadLibrary();

    tm_nmc_stateListenerInterface stateListener = new tm_nmc_stateListenerInterface() {
      public void stateCallback(String state, String data) {
        // Maps each native state string to one listener callback; unrecognized strings are only
        // logged.
        if ("NMCRunState".equals(state)) {
          l.onRunStateChanged(MediaControl.RunState.toRunState(data));
        } else if ("NMCNetworkChange".equals(state)) {
          l.onNetworkConfigurationChanged();
        } else if ("NMCCriticalError".equals(state)) {
          l.onCriticalError(data);
        } else if ("NMCRestartPending".equals(state)) {
          l.onRestartPending(data);
        } else {
          Log.e(TAG, "Unknown NMC state callback: " + state + ".");
        }
      }
    };
    
    boolean isEmpty = mStateListenerMap.isEmpty();
    mStateListenerMap.put(l, stateListener);
    tm_nmc_common_j.registerStateListener(stateListener);
    if (isEmpty) {
      tm_nmc_common_j.enableStateCallback();
    }

    tm_nmc_twonkyLibStatusListenerInterface lsListener = new tm_nmc_twonkyLibStatusListenerInterface() {
      @Override
      public void libStatusCallback(int status) {
        // 65537: library stopped, 65536: library started, 1: library error
        if (65537 == status) {
          Log.v(TAG, "libStatusCallback TWONKYLIB_STOPPED");
        } else if (65536 == status) {
          Log.v(TAG, "libStatusCallback TWONKYLIB_STARTED");
        } else if (1 == status) {
          Log.e(TAG, "libStatusCallback TWONKYLIB_ERROR");
          // Only the error status reaches the caller's listener; the started and stopped statuses
          // are only logged.
          l.onCriticalError("Twonky Error");
        }
      }
    };

    mTwonkyLibListenerMap.put(l, lsListener);
    tm_nmc_common_j.registerTwonkyLibListener(lsListener);
  }


  @Override
  public void removeStateListener(MediaControlStatusListener l) {
    tm_nmc_stateListenerInterface stateListener = mStateListenerMap.remove(l);
    if (stateListener != null) {
      tm_nmc_common_j.unregisterStateListener(stateListener);
      if (mStateListenerMap.isEmpty()) {
        tm_nmc_common_j.disableStateCallback();
      }
    }

    tm_nmc_twonkyLibStatusListenerInterface lsListener = mTwonkyLibListenerMap.remove(l);
    if (lsListener != null) {
      tm_nmc_common_j.unregisterTwonkyLibListener(lsListener);
    }
  }
  
  @Override
  public RendererContext createRendererContext() {
    // Returns null with POWER_DOWN as the last result when not started. setThis gives the
    // implementation the traced wrapper that the caller receives.
    if (!checkInit()) {
      return null;
    }
    RendererContextImpl ret = RendererContextImpl.createRendererContext();
    RendererContext wrapped = TraceMode.wrap(ret, "RendererContext");
    ret.setThis(wrapped);
    return wrapped;
  }
  
  @Override
  public ServerContext createServerContext() {
    if (!checkInit()) {
      return null;
    }
    ServerContextImpl ret = ServerContextImpl.createServerContext();
    ServerContext wrapped = TraceMode.wrap(ret, "ServerContext");
    ret.setThis(wrapped);
    return wrapped;
  }
  
  @Override
  public LocalServer getMediaServer() {
    LocalServer mediaServer = mMediaServers.get(TraceMode.getTraceMode());
    if (mediaServer == null) {
      if (mMediaServer == null) {
        mMediaServer = new TwonkyLocalServerImpl(this);
      }
      mediaServer = TraceMode.wrap(mMediaServer, "TwonkyLocalServer");
      mMediaServers.put(TraceMode.getTraceMode(), mediaServer);
      mMediaServer.setThis(mediaServer);
    }
    return mediaServer;
  }
  
  @Override
  public DMHelper getDMHelper(Object context) {
    return DMHelperImpl.getInstance(context);
  }

  private String mSavedExePath;
  private Map<Object, String> mSavedSettings;
  private boolean mSavedStartServer;
  /**
   * HashMap.containsKey compares with equals, so these entries must be the same String and
   * LocalServerOption keys that addSettings puts.
   */
  private Object[] RESTART_SETTINGS = new Object[] {
      "v", "vlevel", "logfile",
      LocalServerOption.INI_NAME, LocalServerOption.APP_DATA_DIRECTORY, LocalServerOption.DATABASE_DIRECTORY, LocalServerOption.CACHE_DIR
  };
  private Object mSavedContext;
  /**
   * Each callback re-reads getRunState() from the native side instead of using its argument, which
   * is only logged. After registering, the current state is processed at once unless it is
   * STOPPED, so the flags also reflect a run that began before the listener existed.
   */
  private void setupRunStateListener() {
    mListener = new MediaControlStatusAdapter() {
      @Override
      public void onRunStateChanged(MediaControl.RunState state) {
        Log.d(TAG, "onRunStateChanged(" + state + ")");
        synchronized (mRunStateLock) {
          mStopped = false;
          mRunning = false;
          mError = false;
          // STOPPED sets mStopped, RUNNING sets mRunning, and UNKNOWN sets both mStopped and
          // mError. Any other state leaves all three false, so waitUntilStopped keeps waiting.
          switch (getRunState()) {
            case STOPPED: {
              mStopped = true;
              break;
            }
            case RUNNING: {
              mRunning = true;
              break;
            }
            case UNKNOWN: {
              mStopped = true;
              mError = true;
            }
          }
          // Wakes any thread blocked in waitUntilStopped so it re-checks the flags.
          mRunStateLock.notifyAll();
        }
      }
      
      @Override
      public void onCriticalError(String message) {
        Log.e(TAG, "onCriticalError(" + message + ")");
        synchronized (mRunStateLock) {
          mStopped = true;
          mRunning = false;
          mError = true;
          mRunStateLock.notifyAll();
        }
      }
      
      @Override
      public void onRestartPending(String message) {
        Log.d(TAG, "onRestartPending(" + message + ")");
      }
    };
    mStopped = false;
    mRunning = false;
    mError = false;
    addStateListener(mListener);
    /* 
     * Process the current run state right away unless it is stopped.
     */
    if (getRunState() != MediaControl.RunState.STOPPED) {
      mListener.onRunStateChanged(getRunState());
    }
  }
  
  /**
   * Starts true so waitUntilStopped returns immediately before any start.
   */
  private boolean mStopped = true;
  private boolean mRunning;
  private boolean mError;
  private Object mRunStateLock = new Object();
  MediaControlStatusListener mListener;

  /**
   * Returns only once mStopped or mError is true. An interrupt does not end the wait; the loop
   * just checks the flags again.
   */
  private void waitUntilStopped() {
    /*
     * Wait until the run state is stopped or an error was reported
     */
    Log.d(TAG, "waitUntilStopped() called");
    synchronized (mRunStateLock) {
      while (!mStopped && !mError) {
        try {
          mRunStateLock.wait();
        } catch (InterruptedException e) {
        }
      }
    }
    Log.d(TAG, "waitUntilStopped() returning");
  }
  
  @Override
  public String ioCtl(String strParam, String defaultValue) {
    loadLibrary();
    tm_string_class_j strOut = new tm_string_class_j(null);
    MediaControlResult.check(tm_dms_cp_j.tm_dmscp_ioctl_jni(0, strParam, 0, strOut));
    return (strOut.Value != null && strOut.Value.length() != 0) ? strOut.Value : defaultValue;
  }
  
  @Override
  public int ioCtl(String strParam, int defaultValue) {
    loadLibrary();
    tm_string_class_j strOut = new tm_string_class_j(null);
    MediaControlResult.check(tm_dms_cp_j.tm_dmscp_ioctl_jni(0, strParam, 0, strOut));
    if (strOut.Value != null && strOut.Value.length() != 0) {
      try {
        defaultValue = Integer.parseInt(strOut.Value);
      } catch (Exception e) {
        Log.w(TAG, "ioCtl(" + strParam + ") returned a non-integer value: " + strOut.Value);
      }
    }
    return defaultValue;
  }
  
  @Override
  public boolean ioCtl(String strParam) {
    loadLibrary();
    if (TextUtils.isEmpty(strParam)) {
      MediaControlResult.setLastResult(MediaControlResult.INVALID_PARAM);
      return false;
    } else {
      tm_string_class_j strOut = new tm_string_class_j(null);
      return MediaControlResult.check(tm_dms_cp_j.tm_dmscp_ioctl_jni(0, strParam, 0, strOut));
    }
  }
  
  @Override
  public AsyncOperation ioCtlAsync(String strParam, AsyncListener<? super String> l, long timeout) {
    loadLibrary();
    AsyncHandler.IdentityHandler<String> h = new AsyncHandler.IdentityHandler<String>(l);
    boolean res = MediaControlResult.check(tm_dms_cp_j.tm_dmscp_ioctl_async_jni(
        0, strParam, h, AsyncHandler.toInt(timeout), h.getIdHolder()));
    if (!res) {
      h.release();
    }
    return res ? h.wrap() : null;
  }
  
  @Override
  public AsyncOperation ioCtlIntAsync(String strParam, AsyncListener<? super Integer> l, long timeout) {
    loadLibrary();
    AsyncHandler.StringToIntHandler h = new AsyncHandler.StringToIntHandler(l);
    boolean res = MediaControlResult.check(tm_dms_cp_j.tm_dmscp_ioctl_async_jni(
        0, strParam, h, AsyncHandler.toInt(timeout), h.getIdHolder()));
    if (!res) {
      h.release();
    }
    return res ? h.wrap() : null;
  }
  
  @Override
  public String getVersion() {
    return ioCtl("GetNMCVersion", null);
  }
  
  @Override
  public String getVersionLong() {
    return ioCtl("GetNMCVersion long", null);
  }
  
  @Override
  public String getOption(String key) {
    return ioCtl("GetIniProperty " + key, null);
  }
  
  @Override
  public MediaControl.RunState getRunState() {
    return MediaControl.RunState.toRunState(ioCtl("GetNMCRunState", null));
  }
  
  @Override
  public boolean checkNetworkInterfaces() {
    return ioCtl("CheckNetworkInterfaces");
  }
  
  @Override
  public boolean checkDeviceAliveStatus(String deviceDescriptionURL, String deviceType, boolean doServiceDiscovery,
      tm_int64_class_j lastSeenTime, tm_boolean_class_j deviceAliveStatus) {
    return MediaControlResult.check(tm_nmc_common_j.tm_nmc_check_device_alive_status_jni(
        deviceDescriptionURL, deviceType, doServiceDiscovery, lastSeenTime, deviceAliveStatus));
  }
  
}
