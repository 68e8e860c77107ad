package com.selrovik.wdremote.util;

import android.content.Context;

import com.selrovik.wdremote.BuildConfig;
import com.selrovik.wdremote.localmedia.util.PrefStorage;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's log: writes through android.util.Log. Debug, info and verbose lines are written only
 * while DEBUG is on, which initDebugLevel takes from the "debug.enable" preference; warnings and
 * errors are always written.
 */
public class Log {
	/** Whether debug output is on; also the default of the "debug.enable" preference. */
	public static final AtomicBoolean DEBUG = new AtomicBoolean(BuildConfig.DEBUG);

	/**
	 * The simple name, without the package.
	 */
	public static String getTag(Class<?> cls) {
		return cls.getSimpleName();
	}

	/**
	 * Until this runs, DEBUG holds BuildConfig.DEBUG. The atomic flag lets every logging thread
	 * see the new value.
	 */
	public static void initDebugLevel(Context context) {
		DEBUG.set(PrefStorage.GetLogEnabled(context));
	}

	public static void d(String tag, String msg) {
		d(tag, msg, null);
	}

	/**
	 * t may be null, and then only the message is written.
	 */
	public static void d(String tag, String msg, Throwable t) {
		if (DEBUG.get()) {
			android.util.Log.d(tag, msg, t);
		}
	}

	public static void i(String tag, String msg) {
		i(tag, msg, null);
	}

	public static void i(String tag, String msg, Throwable t) {
		if (DEBUG.get()) {
			android.util.Log.i(tag, msg, t);
		}
	}

	public static void v(String tag, String msg) {
		v(tag, msg, null);
	}

	public static void v(String tag, String msg, Throwable t) {
		if (DEBUG.get()) {
			android.util.Log.v(tag, msg, t);
		}
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable t) {
		android.util.Log.w(tag, msg, t);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		android.util.Log.e(tag, msg, t);
	}
}
