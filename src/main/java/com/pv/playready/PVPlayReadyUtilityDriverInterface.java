package com.pv.playready;

import org.json.JSONObject;

/**
 * Synchronous calls return status results; processInitiator results arrive later through the
 * observer callbacks.
 */
public interface PVPlayReadyUtilityDriverInterface {

    /**
     * Plain holder filled per command; any field may be unset depending on the command.
     */
    public class PVResultData {
        public String contentUrl;
        public JSONObject metadata; // Metadata returned with the result
        public String licenseRightsInfo;
        public JSONObject errorMessage; // The error message returned by the license server, if any
    }

    /**
     * Each callback carries the command ID returned when the command was started, so callers can
     * match results to requests.
     */
    public interface PVPlayReadyUtilityDriverObserver {
        public void processInitiatorsCompleted(
                int aCommandID,
                int aResultStatus, // Current supported status codes are defined in PVReturnCode.java
                String aCommandName,
                PVResultData aResultData);
        public void cancelCommandCompleted(
                int aCommandID,
                int aResultStatus,  // Current supported status codes are defined in PVReturnCode.java
                String aCommandName);
        public void cancelAllCommandCompleted(
                int aCommandID,
                int aResultStatus);  // Current supported status codes are defined in PVReturnCode.java
    }

    /**
     * Used to register observer that needs to be notified of commands' results
     * @param aObserver: the observer
     */
    void addObserver(PVPlayReadyUtilityDriverObserver aObserver);

    /**
     * Used to remove observer that no longer needs to be notified of commands' results
     * @param aObserver: the observer to remove
     */
    void removeObserver(PVPlayReadyUtilityDriverObserver aObserver);

	/**
    *
    * open() is a synchronous API. The return JSON object follows PV common status JSON format
    * For now, the caller has to make sure the validity of return value.
    * @return  A JSON object indicating the status and other information of the open complete
    */
    JSONObject open();

	/**
    *
    * Javascript wrapper.....
    *
    * openJs() is a synchronous API. The return JSON string object follows PV common status JSON format
    * For now, the caller has to make sure the validity of return value.
    * @return  The return is a JSON format string indicating the status and other information of the open complete
    */
    String openJs();

    /**
    * close() is a synchronous API that releases the driver.
    */
    void close();

    /**
     * JSONObject form for Java callers; the Js variants below take and return JSON strings for
     * script callers.
     */
    JSONObject processInitiators(String aInitiatorType,
                                 JSONObject aInitiatorData,
                                 String aInitiatorName);

    String processInitiatorsJs(String aInitiatorType,
                                 JSONObject aInitiatorData,
                                 String aInitiatorName,
                                 String aOptionalRequest);

    /**
     * ****WARNING****
     * cancelProcessInitiatorJs() is used by Javascript.
     * It will be called from the UI thread which needs to make sure it will not be blocked.
     */
    String cancelProcessInitiatorJs(int aCommandID, String aInitiatorName, String aOptionalRequest);

    /**
     * Cancels one command by the ID that was handed out when it started.
     */
    JSONObject Cancel(int aCommandID, String aRequest);

    JSONObject CancelAllCommands();

    /**
     * Cancels all pending asynchronous requests.
     *
     * @param optionalRequest A JSON string that may be used to request additional information.
     * @return Status of the request.
     */
    String cancelAllProcessInitiatorsJs(String optionalRequest);
}
