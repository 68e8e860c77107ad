/*
 * Downloads and unpacks device provisioning files for the native media library, and records which
 * build last installed them so the work is redone only when the build string changes. Provision
 * picks the server URL and archive names for the mode, then downloadAndExtract either unpacks an
 * archive already in the working folder or runs up to three rounds of postRequest, receive and
 * ExtractDownloadedDll. These steps share instance state: mLocation, the mode, the chosen archive
 * names and the last HttpResponse. cancelDownload may run on another thread; it sets mCancelled
 * and aborts the in-flight post, which each step checks so it can stop with -2.
 */
package com.pv.playready;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class PVPlayReadyProvisioning {

    /**
     * Written to the buildversion file after a successful install; any stored value that does not
     * equal this string makes IsBuildVersionDifferent report true.
     */
    private static final String BUILD_VERSION = "FSP_1.546.0.0_RC.3580948.BOM12"; 
    private static final String TAG = "PVPlayReadyProvisioning";

    /**
     * Static, so every instance shares it and the most recent Provision call decides the profile
     * id sent with later requests.
     */
    private static String mAppProfileId = "";

    /**
     * Set by Provision for the chosen mode: the POST target, the file name the response body is
     * saved under, and the name of an archive that, if already in the working folder, is unpacked
     * instead of downloading.
     */
    private String mServerUrl, mDownloadZip, mEmbedZip; 
    private String mCurrentMode = "";
    private String mUserAgent = "";

    private static final String mServerUrl_downloadLib = "https://download.provisioning.example/pcs/PlayreadyDownload",
            mServerUrl_downloadCerts_staging = "https://staging.provisioning.example/pcs/PlayreadyProvisioning",
            mServerUrl_downloadCerts_prod = "https://prod.provisioning.example/pcs/PlayreadyProvisioning";

    private static final String mDownloadZip_downloadLib= "playready_download.zip", 
            mEmbedZip_downloadLib = "pvdownload.zip",
            mDownloadZip_downloadCerts = "playready_provisioning.zip",
            mEmbedZip_downloadCerts  = "pvprovisioningdownload.zip";

    /**
     * Absolute path of the working folder, set at the start of downloadAndExtract; receive and
     * ExtractDownloadedDll(null) resolve file names against it, so it must be set before either
     * runs.
     */
    private String mLocation = "";

    private static final String MODE_NO_PROVISIONING = "MODE_NO_PROVISIONING";
    private static final String MODE_DOWNLOAD_LIB = "MODE_DOWNLOAD_LIB";
    private static final String MODE_DOWNLOAD_CERTS = "MODE_DOWNLOAD_CERTS";
    private static final String MODE_SERVER_ACTIVATION = "MODE_SERVER_ACTIVATION";
    
    private static final String mAppFolderName = "app_pv";

    /**
     * Response of the last postRequest; receive streams its body, and on failure
     * downloadAndExtract copies its status line to the caller.
     */
    private HttpResponse mResponse = null;
    /**
     * The request currently being executed, guarded by mPostLock so cancelDownload can abort it
     * from another thread; it is cleared to null after the retry loop ends.
     */
    private HttpPost mPost = null;
    private Object mPostLock = new Object();
    /**
     * Set by cancelDownload and reset to false once downloadAndExtract finishes its retry loop, so
     * a cancel only affects the run in progress.
     */
    private boolean mCancelled = false;

    /**
     * Unpacks the archive at the given path natively; ExtractDownloadedDll treats 1 as success and
     * returns any other value unchanged.
     */
    private native int nativeExtractGzip(String zipPath);

    /**
     * Both sides of the condition are constants and the second comparison is always true, so the
     * answer always comes from IsBuildVersionDifferent.
     */
    public boolean IsActivationRequired(Context aContext) {
        if (MODE_DOWNLOAD_CERTS.equals(MODE_DOWNLOAD_LIB)
                || MODE_DOWNLOAD_CERTS.equals(MODE_DOWNLOAD_CERTS)) {
            return (IsBuildVersionDifferent(aContext));
        } else {
            return (false);
        }
    }


    /**
     * Resolves the app_pv folder next to the app's files directory, i.e. inside the files
     * directory's parent; the folder is not created here.
     */
    private File getWorkingFolder(Context aContext) {
        File appDir = aContext.getFilesDir().getParentFile();
        File folder = new File(appDir, mAppFolderName);
        return folder;
    }

    /**
     * Returns true when the stored build string differs from BUILD_VERSION, and false only when
     * they match or the lookup throws.
     */
    private boolean IsBuildVersionDifferent(Context aContext) {
        boolean different = false;
        try {
            String previous_build_version = null;

            File folder = getWorkingFolder(aContext);
            File buildversionFile = new File(folder, "buildversion");

            previous_build_version = readBuildVersion (buildversionFile);
            Log.d(TAG, "IsBuildVersionDifferent Previous build version:"+previous_build_version);

            Log.d(TAG, "IsBuildVersionDifferent Current build version:"+BUILD_VERSION);
            // A missing or unreadable file makes readBuildVersion return "", which never equals
            // BUILD_VERSION, so a fresh install counts as different.
            if (!BUILD_VERSION.equals(previous_build_version)) {
                different = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "IsBuildVersionDifferent - file could not be read. May not be present. " + e.getMessage());
        }
        return (different);
    }

    /**
     * Reads the whole file into a byte array and decodes it with the platform default charset.
     */
    private String readInstallationFile(File installation) throws IOException {
        byte[] bytes = null;
        try {
            RandomAccessFile f = new RandomAccessFile(installation, "r");
            bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            f.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "read installation id failed: " + e.getMessage());
        }
        return (new String (bytes));
    }


    /**
     * Returns "" instead of throwing when the file is missing or malformed.
     */
    private String readBuildVersion(File buildversionFile) throws IOException {
        String buildversion = "";
        try {
            RandomAccessFile f = new RandomAccessFile(buildversionFile, "r");
            // readUTF expects the two-byte length prefix plus modified UTF-8 that writeUTF
            // produces in writeBuildVersion.
            buildversion =  f.readUTF();
            f.close();
        } catch (IOException e) {
            Log.d(TAG, "readBuildVersion failed: " + e.getMessage());
        }
        return (buildversion);
    }

    private void writeBuildVersion(Context aContext) throws IOException {
        try {
            File folder = getWorkingFolder(aContext);
            File buildversionFile = new File(folder, "buildversion");

            // The old file is deleted first because opening with "rw" does not truncate, so a
            // longer earlier record would otherwise leave stray bytes after the new one.
            if (buildversionFile.exists()) {
                if (buildversionFile.delete())    { 
                    Log.d(TAG, "writeBuildVersion:  Existing build version file deleted" );   
                } else { 
                    Log.d(TAG, "writeBuildVersion:  Error in deleting build version file" );   
                }
            } else { 
                Log.d(TAG, "writeBuildVersion:  Build version file ... does not exist ?" );   
            }
            RandomAccessFile f = new RandomAccessFile(buildversionFile, "rw");
            f.writeUTF(BUILD_VERSION);
            f.close();

        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "writeBuildVersion failed: " + e.getMessage());
        }
    }

    /**
     * Returns a new random UUID in its 36-character hyphenated text form.
     */
    private static String getUniqueString() {
        return UUID.randomUUID().toString();
    }

    /**
     * Fills element 0 of pChlgParams with one string that postRequest splits into key/value pairs.
     */
    private native int nativeGenerateChallengeParams(String sdk_version, String android_id, String appProfileId, 
            String[] pChlgParams);

    /**
     * Builds form parameters for the current mode, posts them to mServerUrl and stores the
     * response in mResponse. Returns 1 for HTTP 200, -301 for any other status, -302 for a
     * protocol error, -43 for an unknown host or I/O error, -2 when cancelled, -5 when the form
     * cannot be encoded, and -1 for an unsupported mode or other failure.
     */
    private int postRequest(Context aContext, String aAppUserAgent) {

        Log.d(TAG, "In postRequest()");

        DefaultHttpClient httpClient = new DefaultHttpClient();
        getUniqueString();
        // Only index 0 is written by the native call and read back; the array is then replaced by
        // the split result.
        String [] pChlgParams = new String[30];
        int postResult = 1;

        try {
            HashMap<String, String> httpPostParams= new HashMap<String, String>();
            String installationId = "";

            String digestAndroidId = null;
            // The raw id goes to the native challenge generator, while only its MD5 hex digest is
            // posted in library-download mode.
            String android_id = android.provider.Settings.Secure.getString(aContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            try { 
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(android_id.getBytes());
                BigInteger md5Hash = new BigInteger(1, md.digest());
                // BigInteger drops leading zeros, so a digest starting with byte 0x0a gives a hex
                // string starting "a" and shorter than 32 characters.
                digestAndroidId = md5Hash.toString(16);
            } catch (Exception e) { 
                throw new RuntimeException(e);
            }

            // Library mode posts four fields: build string, contents of the INSTALLATION file,
            // hashed device id and profile id.
            if (mCurrentMode.equals (MODE_DOWNLOAD_LIB)) {
                httpPostParams.put("sdk_version",BUILD_VERSION);

                File installation = new File(getWorkingFolder(aContext), "INSTALLATION"); 
                try {
                    installationId = readInstallationFile (installation);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                httpPostParams.put("installation_id", installationId);
                httpPostParams.put("android_id", digestAndroidId);
                httpPostParams.put("app_profile_id", mAppProfileId);
            }
            else if (mCurrentMode.equals(MODE_DOWNLOAD_CERTS)) {
                // Certificate mode takes every field from the native generator instead of building
                // them here.
                Log.d(TAG, "In postRequest() - native gen chlg params");
                nativeGenerateChallengeParams (BUILD_VERSION, android_id, mAppProfileId, pChlgParams);

                // the native side returns alternating keys and values joined by "_:_"
                pChlgParams = pChlgParams[0].split("_:_");
                Log.d(TAG, "native gen chlg params returned with " + pChlgParams.length + " params");
                // Pairs are read two at a time, so "a_:_1_:_b_:_2" becomes a=1 and b=2; a repeated
                // key keeps the later value.
                for (int i = 0; i < pChlgParams.length; i += 2) {
                    Log.d(TAG, "Received - param " + pChlgParams[i] + " value "+ pChlgParams[i+1]);
                    httpPostParams.put (pChlgParams[i], pChlgParams[i+1]);
                }
            } else {
                // Any other mode posts nothing and reports -1.
                return (-1);    
            }

            // Pairs follow HashMap iteration order, so the field order in the body is not fixed.
            List<BasicNameValuePair> pairList = new ArrayList<BasicNameValuePair>(httpPostParams.size());
            String key;
            String value;
            for (Map.Entry<String, String> entry : httpPostParams.entrySet()) {
                key = entry.getKey();
                value = entry.getValue();
                pairList.add(new BasicNameValuePair(key, value));
            }

            HttpPost postRequest = new HttpPost(mServerUrl);
            // The header is rebuilt on every call so it reflects the caller's current app string.
            composeUserAgentString (aAppUserAgent);
            Log.d(TAG, "postRequest::UserAgent is: " + mUserAgent);
            postRequest.setHeader ("User-Agent", mUserAgent);
            postRequest.setEntity(new UrlEncodedFormEntity(pairList, "UTF-8"));
            try {
                // Publishing the request under the lock lets cancelDownload abort exactly this
                // request while execute blocks.
                synchronized (mPostLock) {                   
                    mPost = postRequest;
                }

                mResponse = httpClient.execute(postRequest);
                postResult = mResponse.getStatusLine().getStatusCode();
                // Only status 200 maps to success; any other status, redirects included, becomes
                // -301 while mResponse still holds the reply for the caller.
                if (postResult == 200) {
                    postResult = 1;
                } else {
                    postResult = -301;
                }
                Log.d(TAG, "postRequest() - HTTP Response Status Line = " + mResponse.getStatusLine().toString());
                Log.d(TAG, "postRequest() - Sent HTTP request and got Response Status = " + postResult);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                Log.e(TAG, "postRequest() - httpclient exceute failed... ClientProtocolExc");
                postResult = -302;
            } catch (UnknownHostException e) {
                e.printStackTrace();
                Log.e(TAG, "postRequest() - httpclient exceute failed... UnknownHostException");
                postResult = -43;
            } catch (IOException e) {
                // An abort from cancelDownload surfaces here as an IOException, so the flag
                // separates a cancel (-2) from a real network failure (-43).
                if (mCancelled) {
                    Log.d(TAG, "postRequest() - the http connection is cancelled");
                    postResult = -2;
                } else {
                    e.printStackTrace();
                    Log.e(TAG, "postRequest() - httpclient exceute failed... IOException");
                    postResult = -43;
                }                   
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "postRequest() - httpclient exceute failed... Exception");
                postResult = -1;
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "httpclient exception!!! - java.io.UnsupportedEncodingException!");
            postResult = -5;
        }

        return (postResult);
    }

    /**
     * Unpacks the given archive, or the downloaded one at mLocation/mDownloadZip when passed null,
     * into the working folder. Returns 1 on success, the native result in certificate mode, or -1
     * on any exception.
     */
    public int ExtractDownloadedDll(File aZipFile) throws Exception {
        try {
            final int BUFFER = 2048;
            File zipFile;
            if (aZipFile == null) {
                Log.d(TAG, "ExtractDownloadedDl :unzip the downloaded zip");
                zipFile = new File(mLocation, mDownloadZip);
            } else {
                Log.d(TAG, "ExtractDownloadedDll :unzip the available zip");
                zipFile= aZipFile;

            }
            long currTime = System.currentTimeMillis();

            // Certificate-mode archives go to the native gzip extractor; every other mode is read
            // here as a standard zip.
            if ( mCurrentMode.equals(MODE_DOWNLOAD_CERTS)) { 
                int result = nativeExtractGzip(zipFile.getCanonicalPath());
                if (1 != result) { 
                    return (result);
                }
            } else { 
                ZipFile zipExtracter = new ZipFile(zipFile);
                String currentEntry;
                Enumeration<? extends ZipEntry> zipFileEntries = zipExtracter.entries();


                while (zipFileEntries.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
                    currentEntry = entry.getName();
                    // Only the last name part is kept, so an entry "a/b/lib.so" is written to
                    // <working folder>/lib.so, and entries with the same file name in different
                    // folders overwrite each other, the later one winning.
                    File destFile = new File(getLocation(), currentEntry);

                    // entries are flattened into the working folder
                    destFile = new File(getLocation(), destFile.getName());

                    // Directory entries are skipped, since flattening needs no subfolders.
                    if (!entry.isDirectory()) {

                        BufferedInputStream is = new BufferedInputStream(zipExtracter.getInputStream(entry));
                        int currentByte;
                        byte[] data = new byte[BUFFER];

                        FileOutputStream fos = new FileOutputStream(destFile);
                        BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);

                        // Copies in 2048-byte chunks until the entry stream reports end of data
                        // with -1.
                        while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
                            dest.write(data, 0, currentByte);
                        }

                        dest.flush();
                        dest.close();
                        is.close();
                        fos.close();
                    }
                }
            }

            Log.d(TAG, "Time taken for unzipping -  " + (System.currentTimeMillis() - currTime) + " msecs");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "ExtractDownloadedDll...exception", e);
            return (-1);
        }

        Log.d(TAG, "ExtractDownloadedDll :Extraction done successfully!");
        return (1);
    }

    /**
     * Public entry point: sets the mode and profile id, selects server and archive names, and runs
     * downloadAndExtract. Returns that result, or -64 if it throws; the status line of a failed
     * HTTP reply is appended to aHttpResponseStatusLine.
     */
    public int Provision(Context aContext, String aAppUserAgent, String aProfileId, StringBuilder aHttpResponseStatusLine) {
        int provisioningResult = -64;

        // The mode is fixed to certificate download here, so the checks below always take the
        // download branch with the production server.
        mCurrentMode = MODE_DOWNLOAD_CERTS;
        mAppProfileId = aProfileId;

        // Server-activation and no-provisioning modes need no work and report 1; an unknown mode
        // clears mCurrentMode and keeps -64.
        if (!mCurrentMode.equals(MODE_DOWNLOAD_LIB) && !mCurrentMode.equals (MODE_DOWNLOAD_CERTS)) {
            if (mCurrentMode.equals(MODE_SERVER_ACTIVATION) || mCurrentMode.equals(MODE_NO_PROVISIONING)) {
                Log.d(TAG, "Provision :Provisioning mode is " + mCurrentMode + ". Nothing to be done.");
                provisioningResult = 1;
            } else {
                Log.e(TAG, "Provision :Unknown Provisioning mode " + MODE_DOWNLOAD_CERTS + ". Returning error");
                mCurrentMode = "";
            }
        } else {
            Log.d(TAG, "Provision :Provisioning mode is " + mCurrentMode);

            if (mCurrentMode.equals (MODE_DOWNLOAD_LIB)) {
                mServerUrl = mServerUrl_downloadLib;
                mDownloadZip= mDownloadZip_downloadLib;
                mEmbedZip = mEmbedZip_downloadLib;
            } else { 
                Log.d(TAG, "Provision :Use Production Server");
                mServerUrl = mServerUrl_downloadCerts_prod;
                mDownloadZip= mDownloadZip_downloadCerts;
                mEmbedZip = mEmbedZip_downloadCerts;
            }

            try { 
                provisioningResult = downloadAndExtract (aContext, aAppUserAgent, aHttpResponseStatusLine);
            } catch (Exception e) { 
                e.printStackTrace();
                Log.e(TAG, "Provision :Exception while calling downloadAndExtract()");
            }
        }

        return (provisioningResult);
    }

    /**
     * If the packaged archive mEmbedZip exists in the working folder, it is unpacked only when the
     * build string changed; otherwise the files are downloaded only when the build string changed.
     * The build string is written back only after a successful unpack, so a failure leaves the
     * next call to try again.
     */
    private int downloadAndExtract(Context aContext, String aAppUserAgent, StringBuilder aHttpResponseStatusLine) throws Exception { 

        File downloadZipFile = null;

        int postResult = 1;
        int tryCount = 0;
        // Must come first, since every later file path, including those used by receive and
        // ExtractDownloadedDll, is built from mLocation.
        setLocation (getWorkingFolder (aContext).getAbsolutePath());

        try {
            downloadZipFile = new File(getLocation(), mEmbedZip);

            if (!downloadZipFile.exists()) {

                if (IsBuildVersionDifferent(aContext)) {
                    // Each pass is post, receive, extract; a failed step adds one to tryCount and
                    // ends the pass. The loop stops on success (1), on cancel (-2) or after the
                    // third failure, so at most three downloads are made.
                    do {

                        // Cancellation is checked between steps as well as inside them, so a
                        // cancel that arrives between two steps is still honoured before the next
                        // network or disk step begins.
                        if (mCancelled) {
                            postResult = -2; 
                            Log.d(TAG, "downloadAndExtract() - the thread is cancelled before connecting to the server, error out");
                            break;
                        }

                        long currTime = System.currentTimeMillis();

                        postResult = postRequest(aContext, aAppUserAgent);
                        if (postResult < 0) {
                            Log.e(TAG, "downloadAndExtract() - sending POST request failed with error " + postResult);
                            tryCount++;
                            continue;
                        }

                        if (mCancelled) {
                            postResult = -2;
                            Log.d(TAG, "downloadAndExtract() - the thread is cancelled before receiving the data, error out");
                            break;
                        }

                        // receive reads mResponse, so it only runs after a postRequest that
                        // returned a non-negative result.
                        postResult = receive();
                        if (postResult < 0) {
                            Log.e(TAG, "downloadAndExtract() - sending receive failed with error " + postResult);
                            tryCount++;
                            continue;
                        }

                        if (mCancelled) {
                            postResult = -2;
                            Log.d(TAG, "downloadAndExtract() - the thread is cancelled before extracting the file, error out");
                            break;
                        }

                        Log.d(TAG, "Time taken for download -  " + (System.currentTimeMillis() - currTime) + " msecs");
                        // Points downloadZipFile at the saved response body so it can be deleted
                        // once extraction succeeds.
                        downloadZipFile = new File(mLocation, mDownloadZip);

                        postResult = ExtractDownloadedDll(downloadZipFile);
                        if (postResult < 0) {
                            Log.e(TAG, "downloadAndExtract() - Extraction failed!!! Retry download Error = " + postResult);
                            tryCount++;
                        }
                    } while (postResult != 1 && postResult != -2 && tryCount < 3);

                    // Cleared so a later cancelDownload has no finished request to abort.
                    synchronized (mPostLock) {
                        mPost = null; 
                    }

                    mCancelled = false;
                    if (postResult == 1) {
                        Log.v(TAG, "downloadAndExtract() succeeded download/extraction");
                        // The downloaded archive is removed before the build string is recorded,
                        // leaving only the extracted files.
                        downloadZipFile.delete();
                        writeBuildVersion (aContext);
                    } else if (postResult == -2) {
                        Log.d(TAG, "downloadAndExtract() - download/extraction is cancelled");
                    } else {
                        Log.e(TAG, "downloadAndExtract() - failed download/extraction " + postResult);
                        // mResponse can be null when no request got a reply, e.g. an unknown host
                        // on every try.
                        if (mResponse != null) {
                            aHttpResponseStatusLine.append(mResponse.getStatusLine().toString());
                        }
                    }
                } 
                else {
                    // No download is needed when the stored build string already matches, which
                    // counts as success.
                    postResult = 1;
                    Log.d(TAG, "Build version check passed, not downloading");
                }
            } else {
                if (IsBuildVersionDifferent(aContext)) {
                    Log.d(TAG, "downloadAndExtract() - Extracting the zip file from the package");
                    // A packaged archive is unpacked and deleted only on success, so after a
                    // failed extraction it stays in place for the next call.
                    postResult = ExtractDownloadedDll(downloadZipFile);
                    if (postResult == 1) {
                        writeBuildVersion (aContext);
                        downloadZipFile.delete();
                    }
                    return (postResult);
                }
                Log.d(TAG, "downloadAndExtract() - Not extracting the zip file.");
                // Here postResult is still its initial 1, so an up-to-date install reports
                // success.
                return (postResult);
            }
        } catch (Exception e) { 
            e.printStackTrace();
            Log.e(TAG, "downloadAndExtract() exception: " + e.toString());
            postResult = -1;
        }

        Log.d(TAG, "downloadAndExtract Done!!!");

        return (postResult);
    }

    /**
     * Streams the body of mResponse to mLocation/mDownloadZip in 20 KiB chunks. Returns 1 when the
     * whole body is written, -2 when cancelled during or by the read, and -43 for other failures.
     */
    public int receive() {
        InputStream in = null;
        FileOutputStream out = null;
        BufferedOutputStream bos = null;
        int result = 0;              
        try {
            final int BUFFER_SIZE = 20 * 1024; 

            in = mResponse.getEntity().getContent();

            String downloadedZip = mLocation + File.separator + mDownloadZip;

            out = new FileOutputStream(downloadedZip);
            bos = new BufferedOutputStream(out, BUFFER_SIZE);
            Log.d(TAG, "receive() - reading the bytes to output file!");

            int BUFFER = BUFFER_SIZE;
            byte[] data = new byte[BUFFER];

            int readnum;
            // mCancelled is checked before each read, so a cancel stops the copy after the current
            // chunk even if the stream has more data.
            while (!mCancelled && (readnum = in.read(data)) != -1) {
                bos.write(data, 0, readnum);
            }

            if (mCancelled) {
                Log.d(TAG, "receive() - cancelled");
                result = -2;
            } else {
                Log.d(TAG, "receive() - done");
                result = 1;
            }
        } catch (Exception e) {   
            // An exception thrown because the request was aborted is reported as a cancel, not as
            // a network failure.
            if (mCancelled) {
                Log.d(TAG, "receive() - exception due to cancellation");
                result = -2;
            } else {
                e.printStackTrace();
                Log.e(TAG, "receive()... Exception in receiving downloaded file from server!");
                result = -43;
            }     
        } finally {
            // Buffered bytes are flushed before the file stream closes, so the saved file holds
            // everything read; close errors are ignored.
            try {
                in.close();
                bos.flush();
                bos.close();
                out.close();
            } catch (IOException e) {
            }
        }

        return (result);
    }

    private void setLocation(String aLocation) {
        mLocation = aLocation;
    }

    private String getLocation() {
        return mLocation;
    } 

    /**
     * Example: app string "Demo/2.0" gives "Demo/2.0 android/<release> (<brand>; <model>;
     * <manufacturer>; <board>; <device>; <display>; <product>)" with values from android.os.Build.
     */
    private void composeUserAgentString (String aAppUserAgent) {
        mUserAgent = String.format("%1$s android/%2$s (%3$s; %4$s; %5$s; %6$s; %7$s; %8$s; %9$s)", 
                aAppUserAgent, 
                android.os.Build.VERSION.RELEASE, 
                android.os.Build.BRAND,
                android.os.Build.MODEL,
                android.os.Build.MANUFACTURER,
                android.os.Build.BOARD,
                android.os.Build.DEVICE,
                android.os.Build.DISPLAY,
                android.os.Build.PRODUCT);
    }

    /**
     * Can be called from another thread while a download runs; only the first call has an effect
     * until downloadAndExtract clears the flag.
     */
    public void cancelDownload() {

        if (!mCancelled) { 
            mCancelled = true;
            // The flag is set before the abort so that postRequest, seeing the resulting
            // IOException, already reads mCancelled as true and returns -2.
            synchronized (mPostLock) {
                if (mPost != null)
                    mPost.abort();
            }
        }
    }
}
