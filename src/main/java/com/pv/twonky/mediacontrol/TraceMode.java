package com.pv.twonky.mediacontrol;

import com.pv.util.DynamicProxy;
import com.pv.util.Instrumentation;
import com.pv.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * How the objects MediaControl hands out are traced. With NONE they are handed out as they are;
 * otherwise {@link #wrap(Object, String)} puts a {@link DynamicProxy} around their reporting
 * interfaces that logs each call (LOG) or adds its time to the {@link Instrumentation} report
 * (INSTRUMENT).
 */
public enum TraceMode {
	/**
	 * NONE has no reporter; wrap returns before using it.
	 */
	NONE(null),
	LOG(new DynamicProxy.Reporter() {
		@Override
		public void onCall(String name, Method method, Object[] args, Object result, Throwable error, long nanos) {
			String call = name + "." + method.getName() + (args == null ? "()" : "(" + Arrays.deepToString(args) + ")");
			if (error == null) {
				// Nanoseconds are truncated to whole milliseconds, so 1999999 ns shows as 1 ms.
				Log.d(TAG, call + " = " + result + " [" + nanos / 1000000 + " ms]");
			} else {
				Log.w(TAG, call + " threw " + error + " [" + nanos / 1000000 + " ms]");
			}
		}
	}),
	INSTRUMENT(new DynamicProxy.Reporter() {
		@Override
		public void onCall(String name, Method method, Object[] args, Object result, Throwable error, long nanos) {
			Instrumentation.getInstance().add(name + "." + method.getName(), nanos);
		}
	});

	private static final String TAG = "TraceMode";

	/**
	 * Volatile so a mode set on one thread is seen by wrap on other threads without locking.
	 */
	private static volatile TraceMode sTraceMode = NONE;

	private final DynamicProxy.Reporter mReporter;

	private TraceMode(DynamicProxy.Reporter reporter) {
		mReporter = reporter;
	}

	public static TraceMode getTraceMode() {
		return sTraceMode;
	}

	/** A null mode is taken as NONE. Objects already handed out keep their tracing. */
	public static void setTraceMode(TraceMode traceMode) {
		sTraceMode = (traceMode == null) ? NONE : traceMode;
	}

	/**
	 * Returns the target traced by the current mode: the target itself for NONE, otherwise a proxy
	 * implementing the target's reporting interfaces under the given name.
	 */
	public static <T> T wrap(T target, String name) {
		// Read once, so a concurrent setTraceMode cannot change the mode between the NONE check
		// and the use of its reporter.
		TraceMode mode = sTraceMode;
		if (mode == NONE || target == null) {
			return target;
		}
		return DynamicProxy.newProxy(target, name, mode.mReporter);
	}
}
