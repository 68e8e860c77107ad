/*
 * Keeps one process-wide native driver. It creates the driver on first request, opens it through
 * openJs() and reports the outcome into a caller-supplied JSON object under Status, Description
 * and Detailed Description. A driver whose open status is anything but PVSuccess is closed and
 * discarded, so getInstance returns null and the next call starts over. isProvisioningRequired
 * builds a throwaway driver and then asks a static check, without touching the cached instance.
 */
package com.pv.playready;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PVPlayReadyUtilityDriverFactory
{
    /**
     * Shared cache handed out by getInstance. It is guarded by getInstance being static
     * synchronized, and it is set back to null whenever opening fails.
     */
    private static PVPlayReadyUtilityDriverInterface mDriver = null;
    private static final String mDefaultUserAgentStr = "Unknown";
    private static final String TAG = "PVPlayReadyUtilityDriverFactory";

    @SuppressWarnings("ConstantConditions")
    public static synchronized PVPlayReadyUtilityDriverInterface getInstance(Context aContext,
                                                                             String aUserAgentStr,
                                                                             JSONObject aStatus)
            throws InstantiationException, PVNativeException
    {
        // Check and see if the native driver instance is already created.  If not, create one, otherwise re-use
        // the existing native driver instance.


            if (mDriver == null) {
                Log.v(TAG, "PRU Driver is not instantiated, instantiating now...");
                // If an native driver instance does not exist, create one
                String userAgentToBePassed = mDefaultUserAgentStr;
                // A null or empty user agent falls back to the default, so "" is passed on as
                // "Unknown".
                if ((aUserAgentStr != null) && (aUserAgentStr.length() != 0)) {
                    userAgentToBePassed = aUserAgentStr;
                }

                try {
                    // A constructor IllegalAccessException surfaces to callers only as
                    // PVNativeException("Internal error happens"), with the cause written to the
                    // log.
                    mDriver = new PVPlayReadyUtilityDriver(aContext, userAgentToBePassed);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "exception during PRU instantiation " + e);
                    throw new PVNativeException("Internal error happens");
                }
                String openResultStr;
                // An UnsatisfiedLinkError from openJs() becomes PVNativeException("Not
                // supported"). The driver is closed and the cache cleared first, so a later call
                // does not reuse a half-opened instance.
                try {
                    // For now, do a openJs() for the caller.
                    openResultStr = mDriver.openJs();
                } catch (UnsatisfiedLinkError e) {
                    Log.e(TAG, "error during PRU Driver openJs() " + e);
                    // Exception thrown.  Clean up and release
                    mDriver.close();
                    mDriver = null;
                    throw new PVNativeException("Not supported");
                }
                // Parse the returned string to get the result
                int resultStatus = PVReturnCode.PVFailure;
                // resultStatus starts as PVFailure, so a null result or a parse failure leaves a
                // non-success status and triggers the close below.
                if (openResultStr != null) {
                    try {
                        JSONObject openResultJSON = new JSONObject(openResultStr);
                        // Keys are copied one at a time, and if a later getString throws, aStatus
                        // keeps the keys already written while resultStatus is forced to
                        // PVFailure. For example, {"Status":1,"Description":"Success","Detailed
                        // Description":"ok"} yields resultStatus 1, which equals PVSuccess and
                        // keeps the driver.
                        resultStatus = openResultJSON.getInt("Status");
                        aStatus.put("Status", resultStatus);
                        aStatus.put("Description", openResultJSON.getString("Description"));
                        aStatus.put("Detailed Description", openResultJSON.getString("Detailed Description"));
                        Log.v(TAG, "PRU getInstance: " + openResultJSON.getString("Detailed Description"));
                        Log.v(TAG, "PRU getInstance return status: " + resultStatus);
                    } catch (JSONException e) {
                        Log.e(TAG, "exception when parsing the result of openJs() " + e);
                        resultStatus = PVReturnCode.PVFailure;
                    }
                } else {
                    Log.e(TAG, "PRU getInstance: PRU Driver openJs() returned NULL");
                    try {
                        aStatus.put("Status", resultStatus);
                        aStatus.put("Description", "PRU Driver openJs() failed");
                        aStatus.put("Detailed Description", "PRU Driver openJs() failed, returned NULL");
                    } catch (JSONException e) {
                        Log.e(TAG, "openJs() returned NULL: Exception when adding info to JSON object");
                    }
                }
                // If the open fails, the resources need to be release
                if (resultStatus != PVReturnCode.PVSuccess) {
                    // Any status other than PVSuccess (1), such as -1 after a failed parse, closes
                    // and drops the driver, so the method returns null. Callers must check for
                    // null as well as reading aStatus.
                    Log.e(TAG, "PRU getInstance: PRU Driver openJs() failed: " + resultStatus);
                    mDriver.close();
                    mDriver = null;
                }

        } else {
            // On the reuse path the context and user agent passed now are ignored, and aStatus
            // gets a fixed success report.
            Log.v(TAG, "PRU getInstance: PRU Driver instance already exists, return as it is");
            try {
                aStatus.put("Status", PVReturnCode.PVSuccess);
                aStatus.put("Description", "Success");
                aStatus.put("Detailed Description", "Success");
            } catch(JSONException e) {
                Log.e(TAG, "PRU Driver instance exists: Exception when adding info to JSON object");
            }
        }

        // Return the native driver instance
        return mDriver;
    }

    /**
     * Not synchronized and independent of mDriver. The constructor runs first for its side
     * effects, its instance is discarded, and the answer comes from the static
     * isActivationReportingRequired(Context).
     */
    public static boolean isProvisioningRequired(Context aContext)
            throws InstantiationException, PVNativeException
    {
        try {
            // Instantiated only for its side effects
            new PVPlayReadyUtilityDriver(aContext, "Unknown");

        } catch (IllegalAccessException e) {
            Log.e(TAG, "exception during PRU instantiation " + e);
            throw new PVNativeException("Internal error happens");
        }
        boolean isRequired = PVPlayReadyUtilityDriver.isActivationReportingRequired(aContext);
        return isRequired;
    }
}
