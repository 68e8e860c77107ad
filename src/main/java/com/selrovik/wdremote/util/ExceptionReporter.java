package com.selrovik.wdremote.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionReporter  implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "UncaughtExceptionReporter";
    private static boolean mDebug = false;
    
    public static void setDebug(boolean debug) {
        mDebug = debug;
    }
    
    private final Thread.UncaughtExceptionHandler mDefaultUeh;
    
    /**
     * Captures whatever default handler is installed at construction, so this must be built before
     * it is installed as the default, or it would call itself.
     */
    public ExceptionReporter() {
        this.mDefaultUeh = Thread.getDefaultUncaughtExceptionHandler();
    }
    
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.v(TAG, "uncaughtException");
        try {
            reportException(e);
        } finally {
            // Runs in finally so the previous handler still gets the crash even if writing the log
            // throws.
            mDefaultUeh.uncaughtException(t, e);
        }
    }
    
    /**
     * Grabs the stacktrace and appends it to the log file when debugging is on.
     *
     * @param e the throwable exception
     */
    public static void reportException(Throwable e) {
        // With debug off nothing is written; the flag is static, so it applies to every reporter.
        if(mDebug) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sStackTrace = sw.toString(); // stack trace as a string
            
            FileUtils.AppendLog(TAG, sStackTrace);
        }
    }
}
