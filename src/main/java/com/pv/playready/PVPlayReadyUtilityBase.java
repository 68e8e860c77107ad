package com.pv.playready;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class PVPlayReadyUtilityBase
{
    private static final String TAG = "PVPlayReadyUtilityBase";

    public static final String PV_PRU_TAG_DRMRESULT            = "DRM_RESULT";
    public static final String PV_PRU_TAG_NETWORKERRORCODE     = "NETWORK_ERROR_CODE";
    public static final String PV_PRU_TAG_NETWORKMESSAGE       = "NETWORK_MESSAGE";
    public static final String PV_PRU_TAG_HTTPRESPONSECODE     = "HTTP_RESPONSE_CODE";
    public static final String PV_PRU_TAG_HTTPNUMREDIRECTS     = "HTTP_NUM_REDIRECTS";
    public static final String PV_PRU_TAG_HTTPREDIRECTURL      = "HTTP_REDIRECT_URL";
    public static final String PV_PRU_TAG_SERVERREDIRECTURL    = "SERVER_REDIRECT_URL";
    public static final String PV_PRU_TAG_SERVERCUSTOMDATA     = "SERVER_CUSTOM_DATA";
    public static final String PV_PRU_TAG_SERVERACCOUNTID      = "SERVER_ACCOUNTID";
    public static final String PV_PRU_TAG_SERVERSERVICEID      = "SERVER_SERVICEID";

    /**
     * These are the keys under which extended error details may appear in the error Bundle passed
     * to observers.
     */
    public static final String[] PV_PRU_EXTENDED_ERRORMESSAGE_KEYS = new String[]
                                                                     {
      PV_PRU_TAG_DRMRESULT,
      PV_PRU_TAG_NETWORKERRORCODE,
      PV_PRU_TAG_NETWORKMESSAGE,
      PV_PRU_TAG_HTTPRESPONSECODE,
      PV_PRU_TAG_HTTPNUMREDIRECTS,
      PV_PRU_TAG_HTTPREDIRECTURL,
      PV_PRU_TAG_SERVERREDIRECTURL,
      PV_PRU_TAG_SERVERCUSTOMDATA,
      PV_PRU_TAG_SERVERACCOUNTID,
      PV_PRU_TAG_SERVERSERVICEID
                                                                     };

    //The media object is protected
    public final static String PV_PRU_METADATA_KEY_IS_PROTECTED = "drm/is-protected";
    //The user has a license associated with this media
    public final static String PV_PRU_METADATA_KEY_IS_LICENSE_AVAILABLE = "drm/is-license-available";
    //The current license type
    public final static String PV_PRU_METADATA_KEY_LICENSE_TYPE = "drm/license-type";
    //The current license start time
    public final static String PV_PRU_METADATA_KEY_LICENSE_START_TIME = "drm/license-start";
    //The current license expiration time
    public final static String PV_PRU_METADATA_KEY_LICENSE_EXPIRATION_TIME = "drm/license-expiry";

    //How long the rights are available to the media
    public final static String PV_PRU_METADATA_KEY_LICENSE_AVAILABLE_DURATION = "drm/duration";
    //How many times the media can be viewed by consumer
    public final static String PV_PRU_METADATA_KEY_LICENSE_PLAY_COUNT = "drm/num-counts";
    //Permission to use as ringtone
    public final static String PV_PRU_METADATA_KEY_CAN_USE_AS_RINGTONE = "drm/can-use-as-ringtone";
    //Permission to export via DTCP
    public final static String PV_PRU_METADATA_KEY_CAN_EXPORT_VIA_DTCP   = "drm/can-export-via-dtcp";
    //DTCP APS
    public final static String PV_PRU_METADATA_KEY_DTCP_APS              = "drm/dtcp-aps";
    //Permission to output to HDMI
    public final static String PV_PRU_METADATA_KEY_CAN_OUTPUT_TO_HDMI = "drm/can-output-to-hdmi";

    /**
     * Every DRM metadata key defined above, listed in one array.
     */
    public final static String[] PV_PRU_METADATA_KEYS = new String[]
                                                        {
      PV_PRU_METADATA_KEY_IS_PROTECTED,
      PV_PRU_METADATA_KEY_IS_LICENSE_AVAILABLE,
      PV_PRU_METADATA_KEY_LICENSE_TYPE,
      PV_PRU_METADATA_KEY_LICENSE_START_TIME,
      PV_PRU_METADATA_KEY_LICENSE_EXPIRATION_TIME,
      PV_PRU_METADATA_KEY_LICENSE_AVAILABLE_DURATION,
      PV_PRU_METADATA_KEY_LICENSE_PLAY_COUNT,
      PV_PRU_METADATA_KEY_CAN_USE_AS_RINGTONE,
      PV_PRU_METADATA_KEY_CAN_EXPORT_VIA_DTCP,
      PV_PRU_METADATA_KEY_DTCP_APS,
      PV_PRU_METADATA_KEY_CAN_OUTPUT_TO_HDMI
                                                        };

    public static final String PV_PRU_KVP_KEY_PROXY_URL           = "x-pvmf/net/http-proxy-url;valtype=wchar*";
    public static final String PV_PRU_KVP_KEY_PROXY_PORT          = "x-pvmf/net/http-proxy-port;valtype=uint32";
    public static final String PV_PRU_KVP_KEY_USER_AGENT          = "x-pvmf/net/user-agent;valtype=wchar*";
    public static final String PV_PRU_KVP_KEY_MAX_REDIRECTS_ATTEMPTS = "x-pvmf/net/num-redirect-attempts;valtype=uint32";
    public static final String PV_PRU_KVP_KEY_PROTOCOL_EXT_HEADER = "x-pvmf/net/protocol-extension-header;valtype=char*";
    public static final String PV_PRU_KVP_KEY_QUERY_STRING   = "x-pvmf/net/query_string;valtype=char*";

    /**
     * Fixed test-content paths on external storage. Each doubled slash is treated like a single
     * one in the path.
     */
    public static final String DEFAULT_PLAYREADY_CONTENT_HEADER = "//sdcard//playready//stc10.wma.header";
    public static final String DEFAULT_PLAYREADY_CONTENT_VALID_WEB_INITIATOR = "//sdcard//playready//webInitiatorValidThreeInitiators.xml";
    public static final String DEFAULT_PLAYREADY_CONTENT_INVALID_WEB_INITIATOR = "//sdcard//playready//webInitiatorInvalid.xml";
    public static final String DEFAULT_PLAYREADY_CONTENT_JOINDOMAIN_WEB_INITIATOR = "//sdcard//playready//JoinDomainInitiator.xml";
    public static final String DEFAULT_PLAYREADY_CONTENT_LEAVEDOMAIN_WEB_INITIATOR = "//sdcard//playready//LeaveDomainInitiator.xml";
    public static final String DEFAULT_PLAYREADY_CONTENT_LICACQ_WEB_INITIATOR = "//sdcard//playready//LicAcquireInitiator.xml";
    public static final String DEFAULT_PLAYREADY_CONTENT_LICACQ_WEB_INITIATOR_DOMAINBOUND_LICENSE = "//sdcard//playready//LicAcquireInitiatorDomainBound.xml";
    public static final String DEFAULT_PLAYREADY_CONTENT_METERING_WEB_INITIATOR = "//sdcard//playready//MeteringInitiator.xml";

    /**
     * This is static, so it is shared by every instance. Each Create or CreateAsync call
     * overwrites it.
     */
    private static String mAppProfileId = "";

    public static class QueryInterfaceParams
    {
        public byte[] uuidIn;
        public PVInterface ifaceOut;

        public QueryInterfaceParams(PVUuid uuid)
        {
            // A null uuid gives an all-zero byte array of PVUuid.sizeInByte() length.
            if (null == uuid)
            {
                uuidIn = new byte[PVUuid.sizeInByte()];
                for (int i = 0 ; i < uuidIn.length; i++)
                {
                    uuidIn[i] = 0;
                }
            }
            else
            {
                uuidIn = uuid.toByteArray();
            }
        }
    }

    public interface PVInterface
    {
        public void addRef();
        public boolean queryInterface(QueryInterfaceParams params);
        public void removeRef();
    };

    /**
     * PVPlayReadyUtilityBase constructor - sets up an event handler on the current (or else the main) Looper
     * for the application layer to receive events from the native side.
     *
     */
    public PVPlayReadyUtilityBase() throws InstantiationException, IllegalAccessException, IllegalStateException
    {
        Log.d(TAG, "PVPlayReadyUtilityBase Constructor");

        mObserverMap = new HashMap<Integer, PVPlayReadyUtilityCmdStatusObserver>();

        Log.d(TAG, "setting looper");

        Looper looper;

        // The calling thread's Looper is used when it has one. Otherwise the main Looper is used,
        // so events still arrive when the object is built on a worker thread.
        if ((looper = Looper.myLooper()) != null)
        {
            mEventHandler = new EventHandler(this, looper);
        }
        else if ((looper = Looper.getMainLooper()) != null)
        {
            mEventHandler = new EventHandler(this, looper);
        }
        else
        {
            Log.e(TAG, "looper is null");
            mEventHandler = null;
        }

        Log.d(TAG, "PVPlayReadyUtilityBase Constructor: Leave");
    }

    /**
     * Query interface request. Not implemented.
     *
     * @param queryParams
     *            reference to input and output result.
     * @throws PVNativeException
     *             always.
     */
    public boolean QueryInterface(QueryInterfaceParams queryParams) throws PVNativeException
    {
        throw new PVNativeException("Not Implemented");
    }

    /**
     * Query device playready store activation.
     *
     * @param aContext
     *            Reference to Context
     * @param aResult
     *            receives whether activation is required.
     * @return returns status
     */
    public static int IsActivationReportingRequired(Context aContext, boolean_class_j aResult)
    {
        int result = 1;
        boolean temp = false;

        try
        {
            aResult.Value = false;
            Class <?> cPVPlayReadyProvisioning = Class.forName("com.pv.playready.PVPlayReadyProvisioning");

            Object oPVPlayReadyProvisioning = cPVPlayReadyProvisioning.newInstance();

            Class<?> paramTypes[] = new Class[1];

            paramTypes[0] = Context.class;

            Method mMethod = cPVPlayReadyProvisioning.getDeclaredMethod("IsActivationRequired", paramTypes);

            Object[] params = new Object[1];
            params[0] = aContext;

            Object res = mMethod.invoke(oPVPlayReadyProvisioning,params);
            // A null return from the reflective call is read as "activation not required".
            temp = res != null ? ((Boolean)res).booleanValue() : false;

            aResult.Value = temp;
        }
        catch (ClassNotFoundException e)
        {
            Log.w(TAG, "Not able to find Class PVPlayReadyProvisioning");
            result = -4;
        }
        catch (NoSuchMethodException e)
        {
            Log.e(TAG, "Not able to find method");
            e.printStackTrace();
            result = -1;
        }
        catch (Exception e)
        {
            Log.e(TAG,"Exception caught in IsActivationReportingRequired");
            e.printStackTrace();
            result = -1;
        }

        return result;
    }

    //provisioning object of the running download, kept so the timer thread can cancel it
    private Object mProvisioningObject = null;

    /**
     * Provisioning is looked up by reflection so that builds without the provisioning class still
     * work. A missing class returns 1, meaning provisioning is not needed. A cancel before
     * starting returns -2, and any other failure returns -1.
     */
    private int getPlayReady(Context aContext, String appUserAgentStr)
    {
        int result = -1;

        try
        {
            final StringBuilder httpResponseStatusLine = new StringBuilder("");//Empty.

            Class <?> cPVPlayReadyProvisioning = Class.forName("com.pv.playready.PVPlayReadyProvisioning");
            Object oPVPlayReadyProvisioning = cPVPlayReadyProvisioning.newInstance();

            // The object is published before the interrupt check so that the timer thread can
            // cancel a download that is already running. It is cleared again on every exit path.
            mProvisioningObject = oPVPlayReadyProvisioning;

            //stop if the download was cancelled before it started
            if (Thread.currentThread().isInterrupted())
            {
                Log.e(TAG, "getPlayReady: the thread is interrupted");
                mProvisioningObject = null;
                return -2;
            }

            Class<?> paramTypes[] = new Class[4];
            paramTypes[0] = Context.class;
            paramTypes[1] = String.class;
            paramTypes[2] = String.class;
            paramTypes[3] = StringBuilder.class;

            Method mMethod = cPVPlayReadyProvisioning.getDeclaredMethod("Provision", paramTypes);

            Object[] params = new Object[4];
            params[0] = aContext;
            params[1] = appUserAgentStr;
            params[2] = mAppProfileId;
            params[3] = httpResponseStatusLine;

            Object res = mMethod.invoke(oPVPlayReadyProvisioning, params);

            // A null result counts as failure, -1.
            result = res !=null ? ((Integer)res).intValue() : -1;

            if (result < 0)
            {
                Log.e(TAG,"PVPlayReadyProvisioning.Provision() returned error. Error Msg = " + params[2].toString());
            }

        }
        catch (ClassNotFoundException e)
        {
            Log.w(TAG, "Class PVPlayReadyProvisioning. Provisioning not required.");
            result = 1;
        }
        catch (NoSuchMethodException e)
        {
            Log.e(TAG, "Not able to find method.");
            e.printStackTrace();
            result = -1;
        }
        catch (Exception e)
        {
            Log.e(TAG,"Exception caught in getPlayReady");
            e.printStackTrace();
            result = -1;
        }

        mProvisioningObject = null;
        return result;
    }

    /**
     * This runs getPlayReady on a new thread. A result of -2 means the timer cancelled the
     * download before it began, and the timer then reports the timeout itself. Any other result
     * first stops the timer and then posts MSG_CREATE_DONE, unless the timeout has already been
     * posted.
     */
    private void getPlayReadyInThread(final Context aContext, final String appUserAgentStr)
    {
        final AtomicBoolean posted = mCreateAsyncPosted;
        Thread downloadThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "getPlayReadyInSeparateThread: - Spawned a new thread ");

                mgetPlayreadyThread = Thread.currentThread();
                int result = getPlayReady( aContext,  appUserAgentStr);

                // the thread is cancelled
                if (result == -2)
                {
                    Log.e(TAG, "getPlayReadyInSeparateThread: - the thread is cancelled");
                }
                else
                {
                    //interrupt the timer thread when the download completes
                    if (null != mTimerThread && mTimerThread.isAlive())
                    {
                        Log.v(TAG, "getPlayReadyInSeparateThread: - interrupt the timer thread");
                        mTimerThread.interrupt();

                        try
                        {
                            Log.v(TAG, "getPlayReadyInSeparateThread: - waiting for the timer thread's completion");
                            mTimerThread.join();
                            Log.v(TAG, "getPlayReadyInSeparateThread: - waiting's done");
                        }
                        catch (InterruptedException e)
                        {
                            //interrupted while waiting for the timer thread,
                            //make sure the timer thread is cancelled
                            if (null != mTimerThread && mTimerThread.isAlive())
                            {
                                mTimerThread.interrupt();
                            }
                            Log.v(TAG, "getPlayReadyInSeparateThread: - the download completes at the same time as timeout, count as success");
                        }
                    }

                    if (!posted.compareAndSet(false, true))
                    {
                        return;
                    }

                    //Send the results to the handler
                    try
                    {
                        Message msg = mHandler.obtainMessage();

                        msg.what = MSG_CREATE_DONE;
                        CBInfo cbInfo = new CBInfo(result, 0, aContext, null);
                        msg.obj = cbInfo;
                        mHandler.sendMessage(msg);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Log.v(TAG, "Sendmessage Exception!!!!!!!!!!!!!" + e);
                    }

                }
            }

        });//inner thread

        downloadThread.start();
    }

    //called from the timer thread
    private void cancelPlayReadyDownload(Object aProvisionObject)
    {
        if (aProvisionObject !=null)
        try
        {
            Class <?> cPVPlayReadyProvisioning = Class.forName("com.pv.playready.PVPlayReadyProvisioning");

            Method mMethod = cPVPlayReadyProvisioning.getDeclaredMethod("cancelDownload");

            mMethod.invoke(aProvisionObject);

        }
        catch (ClassNotFoundException e)
        {
           e.printStackTrace();
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
          Log.e(TAG,"Exception caught in cancelPlayReadyDownload");
          e.printStackTrace();
        }

    }

    /**
     * Extract Profile ID from User Agent String
     *
     * @param appUserAgentStr
     *            application's user agent name/version
     * @return the extracted profile ID
     */
    private String ExtractProfileId(String appUserAgentStr)
    {
        String ret;

        if(appUserAgentStr.indexOf("/")!= -1)
        {
            ret = appUserAgentStr.substring(0, appUserAgentStr.indexOf("/"));
        }
        else
        {
            ret = appUserAgentStr;
        }

        return ret;
    }

    /**
     * InitSync replaces this latch on every call, and postEvent counts it down when the init
     * command completes.
     */
    CountDownLatch mNativeInitLatch = new CountDownLatch(1);
    //Default timeout is 1 seconds
    private final int TIME_OUT_NATIVE_INIT = 1;

    private int mNativeInitStatus = -1;

    private int mNativeInitCmdId = -1;
    /**
     * A placeholder command ID marking that InitSync has called nativeInit but has not yet
     * received the real ID.
     */
    private static final int INIT_SYNC_CMD_ID_INITIALIZED_VALUE = -2;
    /**
     * Create PV PlayReady Utility
     *
     * @param aContext
     *            Reference to Context
     * @param appUserAgentStr
     *            application's user agent name/version
     * @return returns status. On failure, the initializations done so far are cleaned up
     */
    public int Create(Context aContext, String appUserAgentStr)
    {
        int temp;

        // initialize the PlayReady env, provision, get/store installation ID
        // then create the actual PlayReady Utility object

        mAppProfileId = ExtractProfileId(appUserAgentStr);

        temp = nativeInitPlayreadyEnv(aContext, new WeakReference<PVPlayReadyUtilityBase>(this), mAppProfileId);

        if (temp != 1)
        {
            Log.e(TAG, "Create() - " + "nativeInitPlayreadyEnv failed with error code: " + temp);
        }
        else
        {
            temp = getPlayReady(aContext, appUserAgentStr);
            if (temp != 1)
            {
                Log.e(TAG, "Create() - " + "getPlayReady failed with error code: " + temp);
            }
            else
            {
                // get installation ID and store it
                temp = nativePopulateInstallationID(aContext, mAppProfileId);

                if (temp != 1)
                {
                    Log.e(TAG, "Create() - " + "nativePopulateInstallationID failed with error code: " + temp);
                }
                else
                {
                    Log.d(TAG, "Create: about to call CreatePVPlayReadyUtility. Application Profile ID: " + mAppProfileId);
                    temp = nativeCreatePVPlayReadyUtility(aContext, new WeakReference<PVPlayReadyUtilityBase>(this), "/sdcard/pvlogcfg.txt", "/sdcard/playready.log");

                    Log.d(TAG, "Create: AFTER call to CreatePVPlayReadyUtility return value: " + temp);
                }
            }
        }

        if (temp != 1)
        {
            Log.v(TAG, "Create: Cleanup the initializations we have done so far");
            nativeDeletePVPlayReadyUtility();
        }
        else
        {
            mAppContext = aContext;
        }

        return temp;
    }

    /**
     * Message codes used only by the CreateAsync handler.
     */
    private static final int MSG_CREATE_DONE = 100;
    private static final int MSG_TIMEOUT = 101;
    private PVCreateAsyncCmdObserver mObserver;
    private Thread mTimerThread;
    private Thread mgetPlayreadyThread;
    private AtomicBoolean mCreateAsyncPosted = new AtomicBoolean(false);

    private void initHandlerForCreateAsync()
    {
        if(mHandler != null)
            Log.v(TAG,"overwriting previous handler");

        mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg != null)
                {
                    boolean needCleanup = false;
                    boolean needReport = true;
                    int status = 1;

                    if(MSG_CREATE_DONE == msg.what)
                    {
                        status = ((CBInfo)msg.obj).mStatus;
                        Log.v(TAG,"Got CallBack - DOWNLOAD AND EXTRACTION COMPLETE!!!! status = "+status);
                        // Only a successful download goes on to populate the installation ID. This
                        // mirrors the synchronous order in Create.
                        if (status == 1)
                        {
                            status = nativePopulateInstallationID(mAppContext, mAppProfileId);

                            if (status != 1)
                            {
                                Log.e(TAG, "Failed to populate installation ID");
                            }
                        }

                        if(status != 1)
                        {
                            needCleanup = true;
                            needReport = true;
                        }
                    }
                    else if(MSG_TIMEOUT == msg.what)
                    {
                        status = ((CBInfo)msg.obj).mStatus;
                        Log.v(TAG,"Got CallBack - Timeout!!!! status = "+status);
                        // A timeout always deletes the native utility and reports the CBInfo
                        // status, which is -11.
                        needCleanup = true;
                        needReport = true;
                    }
                    else
                    {
                        Log.e(TAG,"Received unknown message");
                        needCleanup = false;
                        needReport = false;
                    }

                    if(needCleanup)
                    {
                        //cleanup what we have done in create async (so far)
                        Log.v(TAG,"Cleanup the initializations we have done so far");
                        Delete();
                    }

                    if(needReport)
                    {
                        // The flag is cleared before the observer is notified, so the observer may
                        // start a new CreateAsync from inside its callback.
                        mCreateAsyncInProgress = false;
                        Log.v(TAG,"Notify the completion of CreateAsync");
                        mObserver.CreateAsyncCommandCompleted(status);
                    }
                }
            }
        };
    }


    /**
     * This is the watchdog for CreateAsync. If it is not interrupted within aTimeout ms, it
     * interrupts and cancels the download thread, waits for that thread, and then posts
     * MSG_TIMEOUT with status -11. A negative aTimeout skips the sleep, so the timeout fires at
     * once.
     */
    private void timerInThread(final int aTimeout, final Context aContext)
    {
        final AtomicBoolean posted = mCreateAsyncPosted;
        Thread timerThread = new Thread(new Runnable()
        {
             @Override
             public void run()
             {
                 try
                 {
                     mTimerThread = Thread.currentThread();
                     if (aTimeout >=0)
                     {
                         Thread.sleep(aTimeout);
                     }
                 }
                 catch (InterruptedException e)
                 {
                     Log.v(TAG, "timerInThread: - the thread is interrupted, i.e. the download thread completes before timeout.");
                     //quit
                     return;
                 }

                 //the thread didn't get interrupted, so the download is not complete,
                 //count as timeout here
                 if (null != mgetPlayreadyThread && mgetPlayreadyThread.isAlive())
                 {
                     Log.v(TAG, "timerInThread: - interrupt the download thread");
                     mgetPlayreadyThread.interrupt();

                     Log.v(TAG, "timerInThread: - cancel the download");
                     cancelPlayReadyDownload(mProvisioningObject);

                     //will return at probably the same time as the above cancel completes
                     try
                     {
                         Log.v(TAG, "timerInThread: - waiting for the download thread's completion");
                         mgetPlayreadyThread.join();
                         Log.v(TAG, "timerInThread: - waiting's done");
                     }
                     catch (InterruptedException e)
                     {
                         Log.v(TAG, "timerInThread: - the download thread completes, cancel timer and quit");
                         return;
                     }
                 }

                 if (!posted.compareAndSet(false, true))
                 {
                     return;
                 }

                 try
                 {
                     Message msg = mHandler.obtainMessage();

                     msg.what = MSG_TIMEOUT;
                     CBInfo cbInfo = new CBInfo(-11, 0, aContext, null);
                     msg.obj = cbInfo;
                     mHandler.sendMessage(msg);
                 }
                 catch (Exception e)
                 {
                     e.printStackTrace();
                     Log.v(TAG, "Sendmessage Exception in timeout !!!"+e);
                 }
             }//inner run

        }); //inner thread

        timerThread.start();
    }

    private Handler mHandler = null;
    private boolean mCreateAsyncInProgress  = false;
    private Context mAppContext = null;
     /**
     *
     * @param aContext
     *            Reference to Context
     * @param appUserAgentStr
     *            application's user agent name/version
     * @param aObserver
     *            Reference to observer
     * @param aTimeOut
     *            time out value in milliseconds for the overall operation
     *
    */
    public int CreateAsync(Context aContext, String appUserAgentStr, PVCreateAsyncCmdObserver aObserver, int aTimeOut)
    {
        int temp;

        //can't start a new CreateAsync while one is in progress
        if(mCreateAsyncInProgress == true)
        {
            Log.e(TAG, "CreateAsync - the previous CreateAsync hasn't completed yet.");
            return -14;
        }
        //start the CreateAsync
        mCreateAsyncInProgress = true;

        //this handler is also being used by timer thread to tell this function we have a timeout.
        initHandlerForCreateAsync();

        mAppProfileId = ExtractProfileId(appUserAgentStr);

        temp = nativeInitPlayreadyEnv(aContext, new WeakReference<PVPlayReadyUtilityBase>(this), mAppProfileId);

        if (temp != 1)
        {
            Log.e(TAG, "CreateAsync - "+"nativeInitPlayreadyEnv failed with error code: " + temp);
        }
        else
        {
            Log.d(TAG, "CreateAsync: about to call CreatePVPlayReadyUtility. Application Profile ID: " + mAppProfileId);
            temp = nativeCreatePVPlayReadyUtility(aContext, new WeakReference<PVPlayReadyUtilityBase>(this),"/sdcard/pvlogcfg.txt", "/sdcard/playready.log");

            Log.d(TAG, "CreateAsync: AFTER call to CreatePVPlayReadyUtility return value: " + temp);
        }

        if (temp != 1)
        {
            Log.v(TAG, "CreateAsync: Cleanup the initializations we have done so far");
            nativeDeletePVPlayReadyUtility();
            //reset the createAsync progress flag
            mCreateAsyncInProgress = false;

        }
        else
        {
            mAppContext = aContext;
            mObserver = aObserver;

            mCreateAsyncPosted = new AtomicBoolean(false);
            //Starts the timer for this create operation
            timerInThread(aTimeOut, aContext);
            //spawn a new thread to get playready download
            getPlayReadyInThread(aContext, appUserAgentStr);

            // Success here means only that the work was started. The final status comes later
            // through the observer's CreateAsyncCommandCompleted.
            temp = 1;
        }

        return temp;
    }

    /**
     * Open command session into the PlayReady utility. The caller provides a command status observer.
     *
     * @param aObserver
     *            Reference to observer
     *
     * @return returns session ID
     * @throws PVNativeException
     *             .
     */

    public int Connect(PVPlayReadyUtilityCmdStatusObserver aObserver) throws PVNativeException
    {
        int temp;

        Log.d(TAG, "Connect: about to call Connect");

        temp = nativeConnect();

        // Let's map the sessionID to the observer and keep them in a hash map
        mObserverMap.put(temp, aObserver);

        return temp;
    }

    /**
     * Initialize the PV PlayReady Utility for the given session. After all initialization is complete, a callback will be sent to the given observer.
     *
     * @param aSessionId
     *            ID for the given session requesting pre-processing.  This ID comes in as return value for connect().
     * @param aContext
     *            Context to be returned in the command completion event.
     *
     * @return returns unique command ID
     * @throws PVNativeException
     *             .
     */
    public int Init(int aSessionId, Parcel aContext) throws PVNativeException
    {
        // Init sets -1 here, which clears any InitSync command ID. That way later events are
        // delivered through the handler rather than the latch, as long as no native command ever
        // uses ID -1.
        mNativeInitCmdId = -1;

        SessionContext pvContext = new SessionContext(aSessionId, aContext);

        int status = nativeInit(aSessionId, pvContext);

        Log.d(TAG, "Init: AFTER call to Init session id: " + aSessionId);

        return status;
    }

   /**
     * Initialize the PV PlayReady Utility for the given session. The method will block until the init is complete
     *
     * @param aSessionId
     *            ID for the given session requesting pre-processing.  This ID comes in as return value for connect().
     * @param aContext
     *            Context to be returned in the command completion event.
     *
     * @return returns the status of the init
     * @throws PVNativeException
     *             .
     */
    public int InitSync(int aSessionId, Parcel aContext) throws PVNativeException
    {

        SessionContext pvContext = new SessionContext(aSessionId, aContext);
        // Each call gets a fresh latch, because a latch counted down by an earlier call would let
        // await return at once.
        mNativeInitLatch = new CountDownLatch(1);
        // The placeholder is set before nativeInit so that a completion event raised during the
        // native call is routed to the latch, not to the observer map.
        mNativeInitCmdId = INIT_SYNC_CMD_ID_INITIALIZED_VALUE;
        mNativeInitStatus = -1;

        mNativeInitCmdId = nativeInit(aSessionId, pvContext);

        Log.d(TAG, "Init: AFTER call to Init session id: " + aSessionId);

        try
        {
            // This waits at most TIME_OUT_NATIVE_INIT seconds, which is 1 second. On timeout the
            // result is -11, even if the event arrives later.
            boolean ret = mNativeInitLatch.await(TIME_OUT_NATIVE_INIT, TimeUnit.SECONDS);
            if(!ret)
            {
                //Reset the status to timeout error
                mNativeInitStatus = -11;
                Log.e(TAG,"NativeInitSync errored out due to time out");
            }
        }
        catch(InterruptedException e)
        {
            //Reset the status to unknown error
            Log.e(TAG,"NativeInitSync interrupted");
            mNativeInitStatus = -1;
        }
        Log.d(TAG,"NativeInitSync completed");
        return mNativeInitStatus;
    }
    /**
     * Close command session and remove references to the observer.
     *
     * @param aSessionId
     *            session ID that was returned from Connect
     */

    public int Disconnect(int aSessionId)
    {
        Log.d(TAG, "Disconnect: " + aSessionId);

        // The observer is removed before the native disconnect, so late completions for this
        // session are not delivered.
        mObserverMap.remove(aSessionId);

        return nativeDisconnect(aSessionId);
    }

    /**
     * Delete PlayReady Utility and free all dynamically-allocated resources.
     */

    public int Delete()
    {
        Log.d(TAG, "Delete:");

        // All observers are forgotten before the native object is deleted, so no callback reaches
        // an observer after Delete.
        mObserverMap.clear();

        mAppContext = null;

        return nativeDeletePVPlayReadyUtility();
    }

    /**
     * Set Parameters for various playreadys utility functions
     *
     * @param bundleIn
     *            input bundle consisting of key-value pairs
     *
     * @param numberElements
     *            number of pairs in the key-value list
     *
     * @param bundleOut
     *            output bundle consisting of key-value pairs corresponding to the input keys
     *
     * @return returns status
     * @throws PVNativeException
     *             .
     */

    public int SetParametersSync(Bundle bundleIn, int numberElements, Bundle bundleOut) throws PVNativeException
    {
        return nativeSetParametersSync(bundleIn, numberElements, bundleOut);
    }

    /**
     * This method cancels all commands that were made on the given session.
     *
     * @param aSessionId
     *            session ID
     * @param aContextData
     *            command context data
     *
     * @return returns command ID
     * @throws PVNativeException
     *             .
     */
    public int CancelAllCommands(int aSessionId, Parcel aContextData) throws PVNativeException
    {
        SessionContext pvContext = new SessionContext(aSessionId, aContextData);

        return nativeCancelAllCommands(aSessionId, pvContext);
    }

    /**
     * This method cancels a specified command that was made on the given session.
     *
     * @param aSessionId
     *            session ID
     * @param aCmdId
     *            command ID of the command to cancel
     * @param aContextData
     *            command context data
     *
     * @return returns command ID
     * @throws PVNativeException
     *             .
     */
    public int CancelCommand(int aSessionId, int aCmdId, Parcel aContextData) throws PVNativeException
    {
        SessionContext pvContext = new SessionContext(aSessionId, aContextData);

        return nativeCancelCommand(aSessionId, aCmdId, pvContext);
    }

    /*
     * <----------------------------------- Blocking DRM (Some direct APIs exposed to app) -------------------------------------->
     */

    /**
     * This method returns number of domains present in the store.
     *
     * @param aCount
     *            Output parameter that will receive the value of number of domains.
     *
     * @param aErrCode
     *            integer data type that provides additional information about the result of the operation.
     *
     * @return Returns the status of the operation.
     * @throws PVNativeException
     *             .
     */
    public int GetDomainCount(int32_class_j aCount, int32_class_j aErrCode) throws PVNativeException
    {
        return nativeGetDomainCount(aCount, aErrCode);
    }

    /**
     * This method retrieves information on a domain whose index is specified, if it's present in the store.
     *
     * @param aIndex
     *            index of the device domain certificate whose details need to be retrieved
     * @param aDomainCertData
     *            Output parameter that will receive the domain certificate data.
     * @param aErrCode
     *            integer data type that provides additional information about the result of the operation.
     *
     * @return Returns the status of the operation.
     * @throws PVNativeException
     *             .
     */
    public int GetDomain(int aIndex, PVDomainCertData aDomainCertData, int32_class_j aErrCode) throws PVNativeException
    {
        return nativeGetDomain(aIndex, aDomainCertData, aErrCode);
    }

    /**
     * This method returns information on a domain whose Domain ID is specified, if it's present in the store.
     *
     * @param aDomainId
     *            domain ID of the device domain certificate whose details need to be retrieved
     * @param aErrCode
     *            integer data type that provides additional information about the result of the operation.
     *
     * @return Returns the status of the operation.
     * @throws PVNativeException
     *             .
     */
    public int CheckDomainCertificate(PVDomainId aDomainId, int32_class_j aErrCode) throws PVNativeException
    {
        return nativeCheckDomainCertificate(aDomainId, aErrCode);
    }

    // Joins a domain as described by aJoinData
    public int JoinDomain(int aSessionId, PVDomainJoinData aJoinData, int aTimeoutMsec, Parcel aContextData) throws PVNativeException
    {
        SessionContext pvContext = new SessionContext(aSessionId, aContextData);

        return nativeJoinDomain(aSessionId, aJoinData, aTimeoutMsec, pvContext);
    }

    // Leaves a domain as described by aLeaveData
    public int LeaveDomain(int aSessionId, PVDomainLeaveData aLeaveData, int aTimeoutMsec, Parcel aContextData) throws PVNativeException
    {
        SessionContext pvContext = new SessionContext(aSessionId, aContextData);
        return nativeLeaveDomain(aSessionId, aLeaveData, aTimeoutMsec, pvContext);
    }


    /**
     * Reports metering data.
     *
     * @param aSessionId
     *            Session ID
     * @param aMeteringData
     *            Metering data
     * @param aTimeoutMsec
     *            Time out value
     * @param aContextData
     *            Context data
     *
     * @return Returns a command ID
     */
    public int ReportMeteringData(int aSessionId, PVMeteringData aMeteringData, int aTimeoutMsec, Parcel aContextData) throws PVNativeException
    {
        SessionContext pvContext = new SessionContext(aSessionId, aContextData);

        return nativeReportMeteringData(aSessionId, aMeteringData, aTimeoutMsec, pvContext);
    }

    /**
     * This method returns the status of the metering functionality in the DRM store.
     *
     * @param aStatus
     *            Output parameter that will receive status of the metering functionality in the DRM store.
     *
     * @return Returns the status of the operation.
     */
    public int GetMeteringStatus(PVMeterStatus aStatus) throws PVNativeException
    {
        return nativeGetMeteringStatus(aStatus);
    }

    // -------------------------------------------

    /**
     * This method return number of meter IDs present in the store.
     *
     * @param aCount
     *            Output parameter that will receive the value of number of meter IDs.
     *
     * @param aErrCode
     *            integer data type that provides additional information about the result of the operation.
     *
     * @return Returns the status of the operation.
     * @throws PVNativeException
     *             .
     */
    public int GetMeterIDCount(int32_class_j aCount, int32_class_j aErrCode) throws PVNativeException
    {
        return nativeGetMeterIDCount(aCount, aErrCode);
    }

    /**
     * This method retrieves information on a meter whose index is specified, if it's present in the store.
     *
     * @param aIndex
     *            index of the metering certificate whose details (meterID) need to be loaded
     *
     * @param aMID
     *            Output parameter that will receive the meter ID.
     *
     * @param aErrCode
     *            integer data type that provides additional information about the result of the operation.
     *
     * @return Returns the status of the operation.
     * @throws PVNativeException
     *             .
     */
    public int GetMeterID(int aIndex, PVMeterId aMID, int32_class_j aErrCode) throws PVNativeException
    {
        return nativeGetMeterID(aIndex, aMID, aErrCode);
    }

    // --------------------------------------------

    public int DeleteMeterCertificate(PVMeterId aMeteringData, int32_class_j aErrCode) throws PVNativeException
    {
        return nativeDeleteMeterCertificate(aMeteringData, aErrCode);
    }

    /**
     * This method invalidates a meter certificate based on the specified Meter ID.
     *
     * @param aMeteringData
     *            Metering data containing the meter ID whose certificate is to be invalidated.
     *
     * @param aErrCode
     *            integer data type that provides additional information about the result of the operation.
     *
     * @return Returns the status of the operation.
     */
    public int InvalidateMeterCertificate(PVMeterId aMeteringData, int32_class_j aErrCode) throws PVNativeException
    {
        return nativeInvalidateMeterCertificate(aMeteringData, aErrCode);
    }

    /**
     * This method starts an asynchronous call to manage and query the playready store.
     *
     * @param aSessionId
     *            Session ID
     * @param aData
     *            Pointer to data needed for this operation.
     * @param aContextData
     *            Context data
     *
     * @return Returns a command ID
     */
    public int LicenseStoreMaintenance(int aSessionId, Parcel aData, Parcel aContextData) throws PVNativeException
    {
        SessionContext pvContext = new SessionContext(aSessionId, aContextData);
        return nativeLicenseStoreMaintenance(aSessionId, aData, pvContext);
    }

    /**
     * Reads the whole file into memory. Files over Integer.MAX_VALUE bytes are rejected, and a
     * short read, where EOF comes before the expected length, throws IOException.
     */
    private static byte[] getBytesFromFile(File file) throws IOException
    {
        InputStream is = new FileInputStream(file);

        long length = file.length();

        if (length > Integer.MAX_VALUE)
        {
            throw new IOException("File larger than Integer.MAX_VALUE" + file.getName());
        }

        byte[] bytes = new byte[(int) length];

        int offset = 0;
        int numRead = 0;
        // The loop stops when the buffer is full or when read returns -1 at EOF.
        while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)
        {
            offset += numRead;
        }

        if (offset < bytes.length)
        {
            throw new IOException("Could not completely read file " + file.getName());
        }

        is.close();
        return bytes;
    }

    /**
     * Not implemented.
     *
     * @param aStatus
     *            object that would receive the output of the operation initiated with LicenseStoreMaintenance.
     *
     * @throws PVNativeException
     *             always.
     */
    public int GetLicenseStoreMaintenanceStatus(PVLicenseStoreMaintenanceStatus aStatus) throws PVNativeException
    {
        throw new PVNativeException("Not Implemented");
    }

    // --------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * This method is used to embed a playready object in the given data stream.
     *
     * @param aContentFileName
     *            Target file which will contain the license and content.
     *
     * @param aErrCode
     *            integer data type that provides additional information about the result of the operation.
     *
     * @return Returns the status of the operation.
     */
    public int EmbedLicense(String aContentFileName, int32_class_j aErrCode) throws PVNativeException
    {
        Log.v(TAG, "Java: EmbedLicense() called for file " + aContentFileName);
        return nativeEmbedLicense(aContentFileName, aErrCode);
    }

    public int DeleteLicense(String aContentID, int32_class_j aErrCode) throws PVNativeException
    {
        return nativeDeleteLicense(aContentID, aErrCode);
    }

    /**
     * This method deletes embedded playready licenses.
     *
     * @param aContentFileName
     *            Asset file name to be cleared
     *
     * @param aErrCode
     *            integer data type that provides additional information about the result of the operation.
     *
     * @return Returns the status of the operation.
     */
    public int ClearEmbeddedLicenseStore(String aContentFileName, int32_class_j aErrCode) throws PVNativeException
    {
        return nativeClearEmbeddedLicenseStore(aContentFileName, aErrCode);
    }

    /**
     * Deletes all streaming licenses from the store.
     *
     *  @param   aErrCode                  Output parameter that will receive additional information about the result.
     *  @return                             Returns the status of the operation.
     */
    public int PurgeStreamingLicenses(int32_class_j aErrCode) throws PVNativeException
    {
        return nativePurgeStreamingLicenses(aErrCode);
    }
    /**
     * Deletes all local-playback licenses from the store.
     *
     *  @param  aErrCode        Output parameter that will receive additional information about the result.
     *  @return                 Returns the status of the operation.
     *
     */
    public int PurgeLocalPlaybackLicenses(int32_class_j aErrCode) throws PVNativeException
    {
        return nativePurgeLocalPlaybackLicenses(aErrCode);
    }
    /**
     * This method starts an acquisition for a license for the specified playready content.
     *
     * @param aSessionId
     *            id of the current session.
     * @param aContentFileName
     *            identifies the drm content for which the license is to be retrieved
     * @param aCustomData
     *            optional custom data for the license request
     * @param apDomainID
     *            optional domain to be used to bind the content when playback starts
     * @param aTimeoutMsec
     *            time allowed for the request to complete
     * @param aContextData
     *            opaque data for the command session
     *
     * @return returns command ID
     * @throws PVNativeException
     *             .
     */
    public int AcquireLicenseForContent(int aSessionId, String aContentFileName, char[] aCustomData, PVDomainId apDomainID, int aTimeoutMsec, Parcel aContextData) throws PVNativeException
    {
        Log.d(TAG, "About to call nativeAcquireLicenseForContent aContentFileName:" + aContentFileName + " aCustomData " + aCustomData);
        SessionContext pvContext = new SessionContext(aSessionId, aContextData);

        return nativeAcquireLicenseForContent(aSessionId, aContentFileName, aCustomData, apDomainID, aTimeoutMsec, pvContext);
    }

    /**
     * This function initiates an acquisition for a DRM license whose playready content header is passed into this function.
     *
     * @param aSessionId
     *            id of the current session.
     * @param aHeader
     *            playready content header.
     * @param aCustomData
     *            optional custom data for the license request
     * @param apDomainID
     *            optional domain to be used to bind the content when playback starts
     * @param aTimeoutMsec
     *            time allowed for the request to complete
     * @param aContextData
     *            opaque data for the command session
     *
     * @return returns command ID
     * @throws PVNativeException
     *             .
     */
    public int AcquireLicenseByHeader(int aSessionId, char[] aHeader, char[] aCustomData, PVDomainId apDomainID, int aTimeoutMsec, Parcel aContextData) throws PVNativeException
    {
        // When an argument is null, an empty string is logged in its place. The arrays themselves,
        // null or not, go to native unchanged.
        String header = new String("");
        String customData = new String("");

        if (aHeader != null)
        {
            header = aHeader.toString();
        }

        if (aCustomData != null)
        {
            customData = aCustomData.toString();
        }

        Log.d(TAG, "About to call nativeAcquireLicenseByHeader aHeader:" + header + " aCustomData " + customData);

        SessionContext pvContext = new SessionContext(aSessionId, aContextData);

        return nativeAcquireLicenseByHeader(aSessionId, aHeader, aCustomData, apDomainID, aTimeoutMsec, pvContext);
    }

    /*
     * ------------------------------------ Some Query APIs --------------------------------------
     */

    /**
     * This function retrieves license information.
     *
     * @param aStatus
     *            The output parameter that will be filled in with all the information found for this license
     *
     *
     * @return returns status
     * @throws PVNativeException
     *             .
     */
    public int GetLicenseStatus(PVLicenseStatus aStatus) throws PVNativeException
    {
        return nativeGetLicenseStatus(aStatus);
    }

    /**
     * This function returns content IDs that identify licenses in the store that can be synchronized.
     *
     * @param aSessionId
     *            id of the current session.
     * @param aSyncList
     *            The output parameter that will be filled in with the licenses found
     * @param aMaxRemainingCount
     *            filter on consumption count
     * @param aMaxRemainingHours
     *            filter on remaining time in hours
     * @param aContextData
     *            opaque data passed to the observer when this function is complete
     *
     * @return returns command ID
     * @throws PVNativeException
     *             .
     */
    public int GetLicenseSyncList(int aSessionId, Vector <PVContentId> aSyncList, int aMaxRemainingCount, int aMaxRemainingHours, Parcel aContextData) throws PVNativeException
    {
        SessionContext pvContext = new SessionContext(aSessionId, aContextData);
        return nativeGetLicenseSyncList(aSessionId, aSyncList, aMaxRemainingCount, aMaxRemainingHours, pvContext);
    }

    /**
     *
     * @param aSessionId
     *            id of the current session.
     * @param aContentID
     *            license to be synchronized
     * @param aCustomData
     *            optional custom data for the license request
     * @param apDomainID
     *            optional domain data
     * @param aTimeoutMsec
     *            time in milliseconds that can elapse before the call times out
     * @param aContextData
     *            opaque data passed to the observer when this function is complete
     *
     * @return returns command ID
     * @throws PVNativeException
     *             .
     */
    public int SyncLicense(int aSessionId, PVContentId aContentID, char[] aCustomData, PVDomainId apDomainID, int aTimeoutMsec, Parcel aContextData) throws PVNativeException
    {
        Log.v(TAG, "Java: SyncLicense");

        SessionContext pvContext = new SessionContext(aSessionId, aContextData);

        return nativeSyncLicense(aSessionId, aContentID, aCustomData, apDomainID, aTimeoutMsec, pvContext);
    }

    public int ProcessInitiators(byte[] apStrXML, int acStrXML, int sessionId, Bundle bundleIn, int bundleSize, Parcel aContext) throws PVNativeException
    {
        SessionContext pvContext = new SessionContext(sessionId, aContext);
        return nativeProcessInitiators(apStrXML, acStrXML, sessionId, bundleIn, bundleSize, pvContext);
    }

    /**
     * Returns -5 when either array is null. Native fills at most aInitiatorList.length type codes,
     * and codes 0 to 4 map to the enum. For any other code the entry keeps its previous value.
     */
    public int ParseInitiators(byte[] apStrXML, int acStrXML, PVInitiatorType[] aInitiatorList)
    {
        int status = -5;

        if (apStrXML != null && aInitiatorList != null)
        {
            int[] typeList = new int[aInitiatorList.length];
            status = nativeParseInitiators(apStrXML, acStrXML, typeList);
            if (status == 1)
            {
                // The two lengths always match because typeList is sized from aInitiatorList just
                // above.
                if(aInitiatorList.length != typeList.length)
                {
                    Log.e(TAG,"ERROR!! aInitiatorList.length: " + aInitiatorList.length + " is not equal to typeList.length " + typeList.length);
                }

                // map the native initiator type codes
                for (int i = 0 ; i < typeList.length ; i++)
                {
                    if (typeList[i] == 0)
                    {
                        aInitiatorList[i] = PVInitiatorType.PV_INITIATOR_UNKNOWN;
                        Log.d(TAG, "InitiatorList[" + i + "] = PV_INITATOR_UNKNOWN");
                    }

                    if (typeList[i] == 1)
                    {
                        aInitiatorList[i] = PVInitiatorType.PV_INITIATOR_JOINDOMAIN;
                        Log.d(TAG, "InitiatorList[" + i + "] = PV_INITATOR_JOINDOMAIN");
                    }

                    if (typeList[i] == 2)
                    {
                        aInitiatorList[i] = PVInitiatorType.PV_INITIATOR_LEAVEDOMAIN;
                        Log.d(TAG, "InitiatorList[" + i + "] = PV_INITATOR_LEAVEDOMAIN");
                    }

                    if (typeList[i] == 3)
                    {
                        aInitiatorList[i] = PVInitiatorType.PV_INITIATOR_LICENSEACQUISITION;
                        Log.d(TAG, "InitiatorList[" + i + "] = PV_INITATOR_LICENSEACQUISITION");
                    }

                    if (typeList[i] == 4)
                    {
                        aInitiatorList[i] = PVInitiatorType.PV_INITIATOR_METERING;
                        Log.d(TAG, "InitiatorList[" + i + "] = PV_INITATOR_METERING");
                    }
                }
            }
       }
       return status;
    }
    public int NumberInitiators(byte[] apStrXML, int acStrXML, int32_class_j aNumberInitiators) throws PVNativeException
    {
        return nativeNumberInitiators(apStrXML, acStrXML, aNumberInitiators);
    }

    public int GetInitiator(int aIndex, Object aBuf) throws PVNativeException
    {
        return nativeGetInitiator(aIndex, aBuf);
    }



    /**
     * Maps a session ID from Connect to the observer that receives completions for that session.
     */
    private Map<Integer, PVPlayReadyUtilityCmdStatusObserver> mObserverMap;

    private void ErrorCallback(int aStatus, int aCommandId, Object aContext, Bundle aErrorBundle)
    {
        Log.d(TAG, "Received callback.  Status: " + aStatus + ", CommandId: " + aCommandId);

        if (aStatus != 1)
        {
            Log.w(TAG, "aContext = " + aContext);
        }

        SessionContext tmpContext;

        // This cast assumes every native command context is the SessionContext built by the
        // methods below. A context of any other type throws ClassCastException.
        tmpContext = (SessionContext)aContext;

        int sessionId = tmpContext.getSessionId();
        Parcel context = tmpContext.getContext();

        // Events for a session that has been disconnected, or never connected, find no observer
        // and are dropped after logging.
        PVPlayReadyUtilityCmdStatusObserver observer = mObserverMap.get(sessionId);

        if (observer == null)
        {
            Log.e(TAG, "observer == null");
        }
        else
        {
            observer.PlayReadyUtilityCommandCompleted(aStatus, aCommandId, context, aErrorBundle);
        }
    }

    /**
     * Carries one completion through a Message. mContext holds a SessionContext for native events,
     * and an android Context for the CreateAsync messages.
     */
    private static class CBInfo
    {
        public int mStatus;
        public int mCommandId;
        public Object mContext;
        public Bundle mBundle;

        public CBInfo(int aStatus, int aCommandID, Object aContext, Bundle aBundle)
        {
            mStatus = aStatus;
            mCommandId = aCommandID;
            mContext = aContext;
            mBundle = aBundle;
        }
    };

    /**
     * Pairs the caller's Parcel with its session ID so that a native completion can be routed back
     * to the observer for that session.
     */
    private class SessionContext
    {
        private int mSessionId;
        private Parcel mContext;

        public SessionContext(int aSessionId, Parcel aContext)
        {
            mSessionId = aSessionId;
            mContext = aContext;
        }

        public int getSessionId()
        {
            return mSessionId;
        }

        public Parcel getContext()
        {
            return mContext;
        }
    }

    /*
     * <----------------------------------- Miscellaneous -------------------------------------->
     */

    private EventHandler mEventHandler;
    /**
     * This handler unpacks a CBInfo and routes it to the observer for its session. Every message
     * it receives must carry a CBInfo in obj.
     */
    private class EventHandler extends Handler
    {
        private PVPlayReadyUtilityBase mPRUtil;

        public EventHandler(PVPlayReadyUtilityBase aPRUtil, Looper looper)
        {
            super(looper);
            mPRUtil = aPRUtil;
        }

        @Override
        public void handleMessage(Message msg)
        {
            Log.d(TAG, "handleMessage() in");

            if (msg == null)
            {
                Log.e(TAG, "msg == null");
            }
            else
            {
                CBInfo cbInfo  = (CBInfo) msg.obj;
                mPRUtil.ErrorCallback(cbInfo.mStatus, cbInfo.mCommandId, cbInfo.mContext, cbInfo.mBundle);
            }
        }
    }

    /*
     * ****************************************************************************************************
     * ****************************************************************************************************
     * **************************************************************************************************** NATIVE (JNI)
     * FUNCTION DECLARATION AND CALLBACK **************************************************************************************************** ****************************************************************************************************
     * ****************************************************************************************************
     */

    public static void postEvent(PVPlayReadyUtilityBase pru_obj, int aStatus, int aCommandID, Object aContext, Bundle aErrorBundle)
    {
        if (pru_obj == null)
        {
            Log.e(TAG, "pru_obj == null");
        }
        else if (aCommandID != pru_obj.mNativeInitCmdId && INIT_SYNC_CMD_ID_INITIALIZED_VALUE != pru_obj.mNativeInitCmdId)
        {
            CBInfo cbInfo = new CBInfo(aStatus, aCommandID, aContext, aErrorBundle);

            if (pru_obj.mEventHandler != null)
            {
                // Callbacks are posted to the handler's Looper, so observers run on that thread
                // and never on the native callback thread.
                Message m = pru_obj.mEventHandler.obtainMessage(0, 0, 0, cbInfo);
                pru_obj.mEventHandler.sendMessage(m);
            }
        }
        else
        {
            // completion of the init command issued by InitSync
            Log.d(TAG, "Event received for nativeInit request");
            // The status is written before countDown so that the thread waiting in InitSync reads
            // this value once await returns.
            pru_obj.mNativeInitStatus = aStatus;
            pru_obj.mNativeInitLatch.countDown();
        }
    }

    /*
     * Called from native code with a weak reference to the utility object.
     */
    private static void postEventFromNative(Object pru_ref, int aStatus, int aCommandID, Object aContext, Bundle aErrorBundle)
    {
        Log.d(TAG, "posteventfromnative, status " + aStatus + "cmd ID " + aCommandID);

        if (pru_ref == null)
        {
            Log.e(TAG, "pru_ref == null");
        }
        else
        {
            // Native code holds only a weak reference. If this object has been collected, get()
            // returns null and postEvent just logs it.
            PVPlayReadyUtilityBase pru = (PVPlayReadyUtilityBase) ((WeakReference<?>) pru_ref).get();
            postEvent(pru, aStatus, aCommandID, aContext, aErrorBundle);
        }
    }

    /*
     * Initialises the playready env; called from Create and CreateAsync.
     */
    private native int nativeInitPlayreadyEnv(Object acontext, Object apruref, String aappProfileId);

    /*
     * Gets the installation id and stores it for later use.
     */
    private native int nativePopulateInstallationID(Object acontext, String aappProfileId);

    /**
     * Creates the native PlayReady utility
     */
    private native int nativeCreatePVPlayReadyUtility(Object acontext, Object aobserver, String appLogCfgPath, String appLogFilePath);

    private native int nativeDeletePVPlayReadyUtility();

    private native int nativeConnect();

    private native int nativeInit(int sessionId, Object context);

    private native int nativeDisconnect(int aSessionId);

    private native int nativeSetParametersSync(Bundle bundleIn, int numberElements, Bundle bundleOut);

    private native int nativeCancelAllCommands(int sessionId, Object context);

    private native int nativeCancelCommand(int sessionId, int cmdId, Object context);

    private native int nativeGetDomainCount(int32_class_j aCount, int32_class_j aErrCode);

    private native int nativeGetDomain(int aIndex, PVDomainCertData aDomainCertData, int32_class_j aErrCode);

    private native int nativeCheckDomainCertificate(PVDomainId aDomainId, int32_class_j aErrCode);

    private native int nativeJoinDomain(int sessionId, PVDomainJoinData joinData, int aTimeoutMsec, Object context);

    private native int nativeLeaveDomain(int sessionId, PVDomainLeaveData leaveData, int aTimeoutMsec, Object context);

    private native int nativeReportMeteringData(int sessionId, PVMeteringData meteringData, int aTimeoutMsec, Object context);

    private native int nativeGetMeteringStatus(PVMeterStatus aStatus);

    private native int nativeGetMeterIDCount(int32_class_j aCount, int32_class_j aErrCode);

    private native int nativeGetMeterID(int aIndex, PVMeterId aMID, int32_class_j aErrCode);

    private native int nativeDeleteMeterCertificate(PVMeterId aMeteringData, int32_class_j aErrCode);

    private native int nativeInvalidateMeterCertificate(PVMeterId aMeteringData, int32_class_j aErrCode);

    private native int nativeLicenseStoreMaintenance(int sessionId, Parcel data, Object context);

    private native int nativeGetLicenseStoreMaintenanceStatus(PVLicenseStoreMaintenanceStatus status);

    private native int nativeEmbedLicense(String aContentFileName, int32_class_j aErrCode);

    private native int nativeDeleteLicense(String aContentID, int32_class_j aErrCode);

    private native int nativeClearEmbeddedLicenseStore(String aContentFileName, int32_class_j aErrCode);

    private native int nativePurgeStreamingLicenses(int32_class_j aErrCode);

    private native int nativePurgeLocalPlaybackLicenses(int32_class_j aErrCode);
    
    private native int nativeAcquireLicenseForContent(int sessionId, String contentFileName, char[] customData, PVDomainId domainId, int timeoutMsec, Object context);

    private native int nativeAcquireLicenseByHeader(int sessionId, char[] header, char[] customData, PVDomainId domainId, int aTimeoutMsec, Object context);

    private native int nativeGetLicenseStatus(PVLicenseStatus status);

    private native int nativeGetLicenseSyncList(int aSessionId, Vector <PVContentId> aSyncList, int aMaxRemainingCount, int aMaxRemainingHours, Object aContextData);

    private native int nativeSyncLicense(int aSessionId, PVContentId aContentID, char[] aCustomData, PVDomainId apDomainID, int aTimeoutMsec, Object aContextData);

    private native int nativeProcessInitiators(byte[] apStrXML, int acStrXML, int aSessionID, Bundle bundleIn, int aBundleSize, Object aContext);

    private native int nativeParseInitiators(byte[] apStrXML, int acStrXML, int[] aInitiatorList);

    private native int nativeNumberInitiators(byte[] apStrXML, int acStrXML, int32_class_j aReturnValue);

    private native int nativeGetInitiator(int aIndex, Object aInitiator);

    private native boolean nativeQueryInterface(QueryInterfaceParams params);
}
