/*
 * Wraps a native PlayReady utility object behind a driver whose public calls return JSON results
 * holding a status, a description, a detailed description and, for commands, a command id. open()
 * creates, connects, initializes and configures the utility and records the session id.
 * processInitiators, Cancel and CancelAllCommands then submit asynchronous commands against that
 * session. Completions come back through PlayReadyUtilityCommandCompleted, which uses mIdTypeMap
 * and mCancelAllCmdId to pick the observer callback, and close() tears the session down. Helpers
 * fetch initiator text over HTTP and turn native result Bundles into JSON.
 */
package com.pv.playready;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Serves as both the command-status observer that the utility reports completions to (it passes
 * itself to Connect in open) and the driver interface that callers use.
 */
public class PVPlayReadyUtilityDriver implements  PVPlayReadyUtilityCmdStatusObserver, PVPlayReadyUtilityDriverInterface {


    /**
     * Tracks whether open() ran to completion. CREATED holds after construction and after close();
     * INITIALIZED holds only after every open step succeeded. It decides whether open()
     * short-circuits and whether close() calls Delete.
     */
    private static enum PRUState {
        CREATED(0),
        INITIALIZED(1);

        int mValue;

        PRUState(int value) {
            mValue = value;
        }

        int toInt() {
            return mValue;
        }
    }

    /**
     * Selects which observer method notifyObservers invokes for a completion; the numbers are only
     * carried by toInt().
     */
    private static enum DriverState {
        PROCESS_INITIATOR_COMPLETE(1),
        CANCEL_ALL_COMPLETE(2),
        CANCEL_COMPLETE(3);

        int mValue;

        DriverState(int value) {
            mValue = value;
        }

        int toInt() {
            return mValue;
        }
    }

    /**
     * Stored per command id in mIdTypeMap, so the completion callback knows whether the parcel
     * also holds a content URL and which notification to send.
     */
    private static enum CommandType {
        PROCESS_INITIATOR(0),
        CANCEL(1);

        int mValue;

        CommandType(int value) {
            mValue = value;
        }

        int toInt() {
            return mValue;
        }
    }

    private final static String TAG = "PVPlayReadyUtilityDriver";
    private final static String LICENSE_ACQ_TAG = "LicenseAcquisition";
    private final static String CONTENT_TAG = "Content";

    /**
     * Keys shared by every JSON result built in this class; they are public so callers can read
     * the fields back.
     */
    public static final String JSON_RESULT_COMMAND_ID       = "Command Id";
    public static final String JSON_RESULT_STATUS           = "Status";
    public static final String JSON_RESULT_DESCRIPTION      = "Description";
    public static final String JSON_RESULT_DETAILED_DESCRIPTION      = "Detailed Description";

    /** Context the Driver lives in. */
    private Context mContext;
    /** PlayReadyUtility reference */
    private PVPlayReadyUtility mPRUtil;
    /**
     * Starts as CREATED in the constructor and moves to INITIALIZED only at the end of a fully
     * successful open().
     */
    private PRUState mPRUState;
    /** Unique session Id provided at connect time of the PlayReadyUtiltiy. */
    private int mSessionId = -1;
    /** Map of commandId and command Type */
    private HashMap<Integer, CommandType> mIdTypeMap = new HashMap<Integer, CommandType>();
    /** CommandId of CancelAll request sent to PlayReadyUtility */
    private int mCancelAllCmdId = -1;
    /** Collection of observers */
    private ArrayList<PVPlayReadyUtilityDriverObserver> mObserver = new ArrayList<PVPlayReadyUtilityDriverObserver>();
    /**
     * Each of these is set by the matching ...Js entry point just before that entry point
     * delegates to the JSON-returning method.
     */
    private String mCallbackProcessInitiatorsJS;
    private String mCallbackCancelProcessInitiatorsJS;
    private String mCallbackCancelAllProcessInitiatorsJS;

    /**
     * Passed to Create in open() and also pushed to the utility as a parameter once initialization
     * succeeds.
     */
    private String mUserAgentStr = null;

    /**
     * Instantiates a new PV play ready utility driver.
     *
     * @param aContext   The context the driver will live in.
     * @param aUserAgent the user agent string passed to the PlayReadyUtility
     * @throws InstantiationException Thrown if class could not be instantiated.
     * @throws IllegalAccessException Thrown if class could not be access.
     */
    PVPlayReadyUtilityDriver(Context aContext,  String aUserAgent)
            throws InstantiationException, IllegalAccessException {
        // Rejects a null context up front, because open() later hands mContext to Create.
        if (aContext == null) {
            throw new NullPointerException("Context can not be null!");
        }
        mContext = aContext;
        mUserAgentStr = aUserAgent;
        // The utility object is built eagerly; no native setup happens until open() calls Create
        // on it.
        mPRUtil = new PVPlayReadyUtility();
        mPRUState = PRUState.CREATED;
    }

    @Override
    public void addObserver(PVPlayReadyUtilityDriverObserver aObserver) {
        if (aObserver == null) {
            throw new NullPointerException("Observer can not be null!");
        }
        // Duplicates are ignored, so each registered observer receives every notification exactly
        // once.
        if (!mObserver.contains(aObserver)) {
            mObserver.add(aObserver);
        }
    }

    @Override
    public void removeObserver(PVPlayReadyUtilityDriverObserver aObserver) {
        if (aObserver == null)  {
            throw new NullPointerException("Observer can not be null!");
        }
        // Removing an observer that was never added leaves the list unchanged.
        mObserver.remove(aObserver);
    }
    
    /**
     * String form of open(), for callers that need the JSON as text.
     */
    public String openJs(){
    	return open().toString();
    }

    @Override
    public JSONObject open() {
        // In open(), a status of 1 means success, matching the value that Create and InitSync
        // return on success; -1 marks failures detected in Java.
        int status = 1;
        String description = "Success";
        String detailedDescription = "Success";
        JSONObject jsonObj = new JSONObject();
        // A second open() on an initialized driver reports success without touching the native
        // layer again.
        if (mPRUState == PRUState.INITIALIZED) {
            Log.d(TAG, "Already open");
            try {
                jsonObj.put(JSON_RESULT_STATUS, status);
                jsonObj.put(JSON_RESULT_DESCRIPTION, description);
                jsonObj.put(JSON_RESULT_DETAILED_DESCRIPTION, detailedDescription);
                Log.d(TAG, "Json String is : " + jsonObj.toString());
            } catch(JSONException ex) {
                Log.e(TAG, "Unable to put key value pair in JSONObject");
            }
            return jsonObj;
        } else {
            description = "Error occurred while initializing for premium content";
            // Every failure below sets status and detailedDescription, then uses break initialize
            // to skip the remaining steps and fall through to building the JSON. description keeps
            // its error text unless every step succeeds.
            initialize:
            if (mPRUtil == null) {
                status = -1;
                Log.e(TAG, "Unable to continue as the PlayReadyUtility could not be created!");
                detailedDescription = "PlayReadyUtility could not be created!";
            } else {
                // If Create returns anything other than 1, the state stays CREATED and the code's
                // name from PVReturnCode goes into the detailed description.
                status = mPRUtil.Create(mContext, mUserAgentStr);;
                if (status != 1) {                                        
                    detailedDescription = "PlayReadyUtility Create failed with error " + PVReturnCode.getNameByCode(status);
                } else {
                    /** Connect and initialize the PlayReadyUtility */
                    try {
                        // Connect registers this driver for completion callbacks and returns the
                        // session id that every later command uses. If it throws, Delete undoes
                        // the Create.
                        mSessionId = mPRUtil.Connect(this);
                    } catch(PVNativeException e) {
                        status = -1;
                        Log.e(TAG, "Native Exception while connecting with PlayReadyUtility!");
                        detailedDescription = "Native Exception while connecting with PlayReadyUtility, msg " + e.toString();
                        mPRUtil.Delete();
                        break initialize;
                    }
                    try {
                        // If InitSync fails, the session is disconnected, mSessionId is reset to
                        // -1 and the utility is deleted, so a later open() starts again from
                        // Create.
                        status = mPRUtil.InitSync(mSessionId, null);
                        if (status != 1) {
                            detailedDescription = "PlayReadyUtility Init failed with error " + PVReturnCode.getNameByCode(status);
                            mPRUtil.Disconnect(mSessionId); mSessionId = -1;
                            mPRUtil.Delete();
                            break initialize;
                        }
                    } catch(PVNativeException e) {
                        status = -1;
                        Log.e(TAG, "Native Exception while initializing PlayReadyUtility!");
                        detailedDescription = "Native Exception while initializing PlayReadyUtility, msg " + e.toString();
                        break initialize;
                    }
                    // set up parameters
                    Bundle settings = new Bundle();
                    // The same user agent string given to Create is also set as a runtime
                    // parameter under this key.
                    settings.putString("x-pvmf/net/user-agent;valtype=wchar*", mUserAgentStr);
                    // retrieve result
                    Bundle kvpErrorInfo = new Bundle();
                    try {
                        // set parameters
                        status = mPRUtil.SetParametersSync(settings, settings.size(), kvpErrorInfo);
                        if (status != 1) {
                            Log.e(TAG, "Failure while SetParameters = " + status);
                            detailedDescription = "open(): SetParametersSync Failed!";
                            break initialize;
                        }
                    } catch(PVNativeException exc) {
                        Log.e(TAG, "Unable to SetParameters!" );
                        detailedDescription = "open(): Native Exception while calling SetParametersSync, " + exc.toString();
                        status = -1;
                        mPRUtil.Disconnect(mSessionId); mSessionId = -1;
                        mPRUtil.Delete();
                        break initialize;
                    }
                    // This is the only place that sets INITIALIZED, which makes later open() calls
                    // short-circuit and lets close() call Delete.
                    description = "Success";
                    mPRUState = PRUState.INITIALIZED;
                }
            }
            try {
                jsonObj.put(JSON_RESULT_STATUS, status);
                jsonObj.put(JSON_RESULT_DESCRIPTION, description);
                jsonObj.put(JSON_RESULT_DETAILED_DESCRIPTION, detailedDescription);
                Log.d(TAG, "Json String is : " + jsonObj.toString());
            } catch(JSONException ex) {
                Log.e(TAG, "Unable to put key value pair in JSONObject");
            }
        }
        return jsonObj;
    }

    @Override
    public String cancelProcessInitiatorJs(int aCmdId, String aUserData, String aCallbackJavascript) {
        // Stores the callback string, then returns the JSON from Cancel as text.
        mCallbackCancelProcessInitiatorsJS = aCallbackJavascript;
        return Cancel(aCmdId, aUserData).toString();
    }
    
    @Override
    public String cancelAllProcessInitiatorsJs(String aCallbackJavascript) {
        // Stores the callback string, then returns the JSON from CancelAllCommands as text.
        mCallbackCancelAllProcessInitiatorsJS = aCallbackJavascript;
        return CancelAllCommands().toString();
    }
    
    @Override
    public String processInitiatorsJs(String aXmlString, JSONObject licenseDelivery,
            String aUserData, String aCallbackJavascript) {
        // Stores the callback string, then returns the JSON from processInitiators as text.
        mCallbackProcessInitiatorsJS = aCallbackJavascript;
        return processInitiators(aXmlString, licenseDelivery, aUserData).toString();
    }

    @Override
    public JSONObject processInitiators(String aXmlString, JSONObject licenseDelivery,
            String aUserData) {
        Log.d(TAG, "processInitiators");
        // For commands, status stays 0 on success and only error paths set it to -1; cmdId stays
        // -1 unless the native call returns one.
        int status = 0;
        int cmdId = -1;
        String description = "Error occurred while processing for premium content";
        String detailedDescription = "Success";
        // Parse the content URL from the initiator XML
        String contentUrl = parseContentUrl(aXmlString);
        try {
            // The native call takes the UTF-8 bytes together with their byte length, which can
            // exceed the character count for non-ASCII text.
            byte[] pStrXML = aXmlString.getBytes("UTF-8");
            int acStrXML = pStrXML.length;
            Parcel aContext = null;
            // The parcel holds the user data first and the content URL second, and the completion
            // callback reads them in that same order. When aUserData is null, no parcel is passed,
            // so the content URL travels only when user data is given.
            if(aUserData != null) {
                aContext = Parcel.obtain();
                Log.d(TAG, "userdata = " + aUserData);
                aContext.writeString(aUserData);
                aContext.writeString(contentUrl);
            } else {
                Log.d(TAG, "userdata not found!");
            }
            // New initiator requests are refused while a cancel-all is pending; mCancelAllCmdId
            // returns to -1 only when that cancel-all completes in
            // PlayReadyUtilityCommandCompleted.
            if (mCancelAllCmdId == -1) {
                cmdId = mPRUtil.ProcessInitiators(pStrXML,
                        acStrXML, mSessionId, null, 0, aContext);
                description = "Success";
                // Records the command type so the completion callback reads the content URL from
                // the parcel and sends a PROCESS_INITIATOR_COMPLETE notification.
                mIdTypeMap.put(cmdId, CommandType.PROCESS_INITIATOR);
            } else {
                description = "Cancel Command in progress. Can not accept processInitiator request";
                detailedDescription = "Request Failed";
                status = -1;
                Log.e(TAG, description);
                
            }
        } catch (PVNativeException e) {
            Log.e(TAG, "Native exception during processInitiators error = " + e.getLocalizedMessage());
            description = "Error occurred while processing for premium content";
            detailedDescription = "Native exception during processInitiators, msg = " + e.toString();
            status = -1;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Native exception during processInitiators error = " + e.getLocalizedMessage());
            description = "Error occurred while processing for premium content";
            detailedDescription = "Native exception during processInitiators, msg = " + e.toString();
            status = -1;
        }
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(JSON_RESULT_STATUS, status);
            jsonObj.put(JSON_RESULT_DESCRIPTION, description);
            jsonObj.put(JSON_RESULT_DETAILED_DESCRIPTION, detailedDescription);
            jsonObj.put(JSON_RESULT_COMMAND_ID, cmdId);
        } catch(JSONException ex) {
            Log.e(TAG, "Unable to put key value pair in JSONObject");
        }
        Log.d(TAG, "processInitiators end wli skipping callback");
        
        return jsonObj;
    }

    @Override
    public JSONObject CancelAllCommands() {
        int status = 0;
        String description = "Error occurred while cancelling for premium content";
        String detailedDescription = "Success";
        try {
            // Only one cancel-all may be pending at a time. For example, if the first call gets id
            // 7, it returns status 0 with id 7. A second call before completion returns status -1
            // with "already in progress" and still reports id 7, because the JSON always carries
            // mCancelAllCmdId.
            if (mCancelAllCmdId == -1) {
                mCancelAllCmdId = mPRUtil.CancelAllCommands(mSessionId, null);
                description = "Success";
                // A negative id from the native call is reported as a command error, while
                // description still reads "Success".
                if (mCancelAllCmdId < 0) {
                    status = -1;
                    detailedDescription = "Cancel command error"; 
                }
                
            } else {
                status = -1;
                detailedDescription = "Cancel command already in progress";
            }
        } catch (PVNativeException e) {
            Log.e(TAG, "Native exception during Cancel error = " + e.getLocalizedMessage());
            description = "Error occurred while cancelling for premium content";
            detailedDescription = "Native exception during Cancel, msg = " + e.toString();
            status = -1;
        }
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(JSON_RESULT_STATUS, status);
            jsonObj.put(JSON_RESULT_DESCRIPTION, description);
            jsonObj.put(JSON_RESULT_DETAILED_DESCRIPTION, detailedDescription);
            jsonObj.put(JSON_RESULT_COMMAND_ID, mCancelAllCmdId);
        } catch(JSONException ex) {
            Log.e(TAG, "Unable to put key value pair in JSONObject");
        }
        return jsonObj;
    }

    @Override
    public JSONObject Cancel(int aCmdId, String aUserData) {
        int status = 0;
        int cmdId = -1;
        String description = "Error occurred while cancelling for premium content";
        String detailedDescription = "Success";
        Parcel aContext = Parcel.obtain();
        aContext.writeString(aUserData);
        // -1 is the sentinel for "no command" across this class, so it is rejected as an invalid
        // argument before any native call.
        if (aCmdId != -1) {
            try {
                // Single cancels are also refused while a cancel-all is pending, with the same
                // "already in progress" text.
                if (mCancelAllCmdId == -1) {
                    cmdId = mPRUtil.CancelCommand(mSessionId, aCmdId, aContext);
                    description = "Success";
                    // The returned id is recorded as CANCEL, so its completion is reported as
                    // CANCEL_COMPLETE with the user data read from the parcel.
                    mIdTypeMap.put(cmdId, CommandType.CANCEL);
                    if (cmdId < 0) {
                        status = -1;
                        detailedDescription = "Cancel command error";
                    }
                } else {
                    status = -1;
                    detailedDescription = "Cancel command already in progress";
                }
            } catch (PVNativeException e) {
                Log.e(TAG, "Native exception during Cancel error = " + e.getLocalizedMessage());
                description = "Error occurred while cancelling for premium content";
                detailedDescription = "Native exception during Cancel, msg = " + e.toString();
                status = -1;
            }
        } else {
            Log.e(TAG, "Invalid argument");
            description = "Error occurred while cancelling for premium content";
            detailedDescription = "Invalid argument";
            status = -1;
        }
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(JSON_RESULT_STATUS, status);
            jsonObj.put(JSON_RESULT_DESCRIPTION, description);
            jsonObj.put(JSON_RESULT_DETAILED_DESCRIPTION, detailedDescription);
            jsonObj.put(JSON_RESULT_COMMAND_ID, cmdId);
        } catch(JSONException ex) {
            Log.e(TAG, "Unable to put key value pair in JSONObject");
        }
        return jsonObj;
    }

    @Override
    public void close() {
        // Disconnects only when open() obtained a session; close() on a driver that never
        // connected skips this step.
        if (mSessionId >= 0) {
            mPRUtil.Disconnect(mSessionId);
            mSessionId = -1;
        }
        // Pending command types and all observers are dropped, so observers must be added again
        // after a later open().
        mIdTypeMap.clear();
        mObserver.clear();
        // Delete runs only when open() reached INITIALIZED. Resetting to CREATED afterwards lets a
        // later open() run the full Create and Connect sequence again.
        if(mPRUState == PRUState.INITIALIZED) {
            mPRUtil.Delete();
        }
        mPRUState = PRUState.CREATED;
    }

    /**
     * Performs a blocking HTTP GET and returns the whole response body as one string. A status
     * other than 200 is only logged, and the body is read either way.
     */
    public String downloadWebInitiators(String aUrl) throws ClientProtocolException, IOException {
        Log.d(TAG, "downloadWebInitiators url = " + aUrl);
        // httpget
        HttpGet httpget = new HttpGet(aUrl);
        // Instantiate a new http client interface
        DefaultHttpClient httpclient = new DefaultHttpClient();
        // Execute the GET request and store the response into a new
        //client-side http response.
        HttpResponse response = null;
        try {
            response = httpclient.execute(httpget);
        } catch (SocketTimeoutException e){
        	Log.e(TAG,"Socket timeout exception = " + e.getLocalizedMessage());
        }

        if (response.getStatusLine().getStatusCode() == 200) {
            Log.d(TAG, "Success. Parse the Content URL");
        } else {
            Log.e(TAG, "Http request failed");
        }
        //downloading the response string
        InputStream content = null;
        try {
            content = response.getEntity().getContent();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reads with the platform default charset through a 4096-character buffer.
        BufferedReader reader = new BufferedReader(new InputStreamReader(content),
                4096);
        String firstLine = reader.readLine();
        Log.d(TAG, "Reader line = " + firstLine);
        StringBuffer buf = new StringBuffer();
        if (firstLine != null) {
            buf.append(firstLine);
        }
        String line = null;
        // readLine strips line terminators and nothing is put back, so lines are joined with no
        // separator; for example, "<a>" then "</a>" becomes "<a></a>".
        while (true) {
            line = reader.readLine();
            if (line == null) {
                break;
            }
            buf.append(line);
        }
        Log.d(TAG, "Response String = " + buf.toString());
        return buf.toString();
    }

    /**
     * Calls the chosen method on each registered observer in registration order. Only
     * PROCESS_INITIATOR_COMPLETE passes result data, and CANCEL_ALL_COMPLETE passes neither user
     * data nor a result.
     */
    private void
    notifyObservers(DriverState aState, int aCommandId,
            int aStatus, String aUserdata, PVResultData aResult) {
        Log.d(TAG, "notifyObservers");
        for (PVPlayReadyUtilityDriverObserver ob : mObserver) {
            switch (aState) {

                case PROCESS_INITIATOR_COMPLETE:
                    ob.processInitiatorsCompleted(aCommandId, aStatus, aUserdata, aResult);
                    break;

                case CANCEL_ALL_COMPLETE:
                    ob.cancelAllCommandCompleted(aCommandId, aStatus);
                    break;

                case CANCEL_COMPLETE:
                    ob.cancelCommandCompleted(aCommandId, aStatus, aUserdata);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void PlayReadyUtilityCommandCompleted(int aStatus,
            int aCommandID, Parcel aContext, Bundle aBundle) {
        // The cancel-all id is checked first. After notifying, it is reset to -1, which lets
        // processInitiators, Cancel and CancelAllCommands accept requests again.
        if(mCancelAllCmdId == aCommandID){
            Log.d(TAG, "Callback for command completion of Cancel. Status = " + aStatus);
            notifyObservers(DriverState.CANCEL_ALL_COMPLETE, aCommandID, aStatus, null, null);
            mCancelAllCmdId = -1;
        } else {
            Log.d(TAG, "Callback for Command completion of ProcessInitiators/Cancel. Status = " + aStatus);
            String userData = null;
            String contentUrl = null;
            if(aContext != null) {
                // Reads from the start of the parcel in the order the submitting method wrote it:
                // user data first, then the content URL only for initiator commands.
                aContext.setDataPosition(0);
                userData = aContext.readString();
                if (mIdTypeMap.get(aCommandID) == CommandType.PROCESS_INITIATOR) {
                    contentUrl = aContext.readString();    
                }
                Log.d(TAG, "Parcel contains: " + userData);
            }
            // Ids that are not in mIdTypeMap give null here and fall through to the
            // CANCEL_COMPLETE branch.
            if (mIdTypeMap.get(aCommandID) == CommandType.PROCESS_INITIATOR) {
                // Bundles the content URL from the parcel with the metadata and extended error
                // JSON built from the result bundle; either JSON part is null when aBundle is
                // null.
                PVResultData data = new PVResultData();
                data.contentUrl = contentUrl;
                data.metadata = getMetadataFromBundle(aBundle);
                data.errorMessage = getErrorMessageFromBundle(aBundle);
                notifyObservers(DriverState.PROCESS_INITIATOR_COMPLETE, aCommandID, aStatus, userData, data);
            } else {
                notifyObservers(DriverState.CANCEL_COMPLETE, aCommandID, aStatus, userData, null);
            }
        }
    }

    /**
     * Extracts the Content URL  from Content MetaData XML.
     *
     * @param aString The Content MetaData XML
     *
     * @return The Content URL
     */
    private String parseContentUrl(String aString) {
        // Converts the string to bytes with the platform default charset before handing it to the
        // DOM parser.
        InputStream aInputStream = new ByteArrayInputStream(aString.getBytes());
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations where the parser supports it, to avoid external entities
        try {
            // If the parser does not support this feature, only a warning is logged and parsing
            // continues with DOCTYPE declarations allowed.
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException pce) {
            Log.w(TAG, "Unable to disable DOCTYPE declarations");
        }
        Document doc = null;
        try {
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            doc = docBuilder.parse(aInputStream);
        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();
        } catch (SAXException se) {
            se.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        //parsing
        NodeList liclist = ((Document)doc).getDocumentElement().getElementsByTagName(LICENSE_ACQ_TAG);
        if (liclist.getLength() <= 0) {
            throw new IllegalStateException("No LicenseAcquisition Element found");
        }
        Element elm = (Element) liclist.item(0);
        NodeList cont = elm.getElementsByTagName(CONTENT_TAG);
        if (cont.getLength() <= 0) {
            throw new IllegalStateException("No Content URL found!");
        }
        Element contUrl = (Element)cont.item(0);
        String url = contUrl.getTextContent();
        Log.d(TAG, "Content URL = " + url);
        return url;
    }

    /**
     * Walks the fixed key list and skips keys that are missing or empty. A null bundle returns
     * null rather than an empty object, and a value that cannot be converted leaves its key out of
     * the result.
     */
    JSONObject getMetadataFromBundle(Bundle aBundle) {
        JSONObject aMetadataJson = null;

        if (null == aBundle)
        {
            Log.e(TAG, "getMetadataFromBundle bundle is null");
        }
        else
        {
            aMetadataJson = new JSONObject();

            for (int i=0; i<PVPlayReadyUtility.PV_PRU_METADATA_KEYS.length; ++i)
            {
                String value = aBundle.getString(PVPlayReadyUtility.PV_PRU_METADATA_KEYS[i]);
                if (null == value || 0 == value.length())
                {
                    continue;
                }
                else
                {
                    boolean isValueValid = true;
                    String formattedValue = null;
                    // Flag keys become "yes" only for the exact value "1"; any other value, such
                    // as "0" or "true", becomes "no".
                    if (PVPlayReadyUtility.PV_PRU_METADATA_KEYS[i] == "drm/is-protected" ||
                        PVPlayReadyUtility.PV_PRU_METADATA_KEYS[i] == "drm/is-license-available" ||
                        PVPlayReadyUtility.PV_PRU_METADATA_KEYS[i] == "drm/can-use-as-ringtone" ||
                        PVPlayReadyUtility.PV_PRU_METADATA_KEYS[i] == "drm/can-export-via-dtcp" ||
                        PVPlayReadyUtility.PV_PRU_METADATA_KEYS[i] == "drm/can-output-to-hdmi")
                    {
                        formattedValue = value.equals("1") ? "yes" : "no";
                    }
                    else if  (PVPlayReadyUtility.PV_PRU_METADATA_KEYS[i] == "drm/license-start" ||
                              PVPlayReadyUtility.PV_PRU_METADATA_KEYS[i] == "drm/license-expiry")
                    {
                        // License start and expiry must match this pattern, with milliseconds and
                        // a numeric zone offset. They are then reformatted in the default locale's
                        // date-time style, and a parse failure marks the value invalid.
                        String strFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
                        try
                        {
                            SimpleDateFormat sdf = new SimpleDateFormat(strFormat);
                            Date date = sdf.parse(value);
                            DateFormat df= DateFormat.getDateTimeInstance();
                            formattedValue = df.format(date);
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "getMetadataFromBundle exception during parsing date " + e);
                            isValueValid = false;
                        }
                    }
                    else if (PVPlayReadyUtility.PV_PRU_METADATA_KEYS[i] == "drm/duration")
                    {
                        // Adds a seconds unit, so "30" becomes "30 s".
                        formattedValue = value + " s";
                    }
                    else
                    {
                        formattedValue = value;
                    }

                    if (!isValueValid)
                    {
                        Log.e(TAG, "getMetadataFromBundle the value of key '" +
                            PVPlayReadyUtility.PV_PRU_METADATA_KEYS[i] + "' is '" + value + "', not valid");
                    }
                    else
                    {
                        Log.v(TAG, "key '" +
                            PVPlayReadyUtility.PV_PRU_METADATA_KEYS[i] + "', received value '" + value + "', converted value '" + formattedValue + "'");

                        try
                        {
                            aMetadataJson.put(PVPlayReadyUtility.PV_PRU_METADATA_KEYS[i], formattedValue);
                        }
                        catch (JSONException e)
                        {
                            Log.e(TAG, "getMetadataFromBundle failed to put into JSONObject");
                        }
                    }
                }
            }
        }

        return aMetadataJson;
    }

    /**
     * Copies each extended error key present in the bundle into JSON as a string. A null bundle
     * returns null, and keys whose value is null are skipped.
     */
    JSONObject getErrorMessageFromBundle(Bundle aBundle)
    {
        JSONObject aErrorJson = null;

        if (null == aBundle)
        {
            Log.e(TAG, "getErrorMessageFromBundle bundle is null");
        }
        else
        {
            aErrorJson = new JSONObject();

            for (int i=0; i<PVPlayReadyUtility.PV_PRU_EXTENDED_ERRORMESSAGE_KEYS.length; ++i)
            {
                Object value = aBundle.get(PVPlayReadyUtility.PV_PRU_EXTENDED_ERRORMESSAGE_KEYS[i]);
                if (null == value)
                {
                    continue;
                }
                else
                {
                    String formattedValue = null;

                    if (PVPlayReadyUtility.PV_PRU_EXTENDED_ERRORMESSAGE_KEYS[i] == "DRM_RESULT")
                    {
                        // DRM_RESULT is read as an Integer and written as uppercase hex with a 0x
                        // prefix. For example, 255 becomes "0xFF", and -1 becomes "0xFFFFFFFF"
                        // because toHexString uses the unsigned two's-complement form.
                        int intValue = ((Integer)value).intValue();

                        formattedValue = "0x" + Integer.toHexString(intValue).toUpperCase();
                    }
                    else
                    {
                        formattedValue = value.toString();
                    }

                    Log.v(TAG, "key '" +
                        PVPlayReadyUtility.PV_PRU_EXTENDED_ERRORMESSAGE_KEYS[i] + "', value '" + formattedValue + "'");

                    try
                    {
                        aErrorJson.put(PVPlayReadyUtility.PV_PRU_EXTENDED_ERRORMESSAGE_KEYS[i], formattedValue);
                    }
                    catch (JSONException e)
                    {
                        Log.e(TAG, "getErrorMessageFromBundle failed to put into JSONObject");
                    }
                }
            }
        }

        return aErrorJson;
    }

    /**
     * Tests if the platform requires activation reporting.
     * @param aContext The context the driver lives in.
     * @return Returns whether the platform requires activation report.
     *
     */
    public static boolean
    isActivationReportingRequired(Context aContext) {
        // A mutable holder that the native call fills as an out-parameter. It starts at false, so
        // any exception thrown by the call makes this method return false.
        boolean_class_j result = new boolean_class_j(false);

        try {
            PVPlayReadyUtility.IsActivationReportingRequired(aContext, result);

        } catch (Exception e) {
            Log.e(TAG, "Native Exception in isProvisioningRequired!");
        }

        Log.d(TAG, "isProvisioningRequired() returning - " + result.Value);
        return result.Value;
    }

}
