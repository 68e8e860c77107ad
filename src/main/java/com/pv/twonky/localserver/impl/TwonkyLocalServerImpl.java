/*
 * Sets up the local media server on Android. init stores the context, prepares the platform
 * helpers and the video thumbnail generator, creates the secure and cache folders named in the
 * settings, and starts the WiFi manager. newDefaultSettings builds the settings that init reads,
 * deriving every folder from the platform executable directory. Default shares are the candidate
 * storage paths that exist, with their flags set from the WiFi state at call time.
 */
package com.pv.twonky.localserver.impl;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;

import com.pv.twonky.localserver.LocalServer;
import com.pv.twonky.localserver.LocalServerAdapter;
import com.pv.twonky.localserver.LocalServerOption;
import com.pv.twonky.localserver.LocalServerSettings;
import com.pv.twonky.localserver.ShareSettings;
import com.pv.twonky.mediacontrol.impl.MediaControlDelegate;
import com.pv.twonky.mediacontrol.impl.PlatformUtils;
import com.pv.util.Log;
import com.pv.wifi.PVWifiManager;

import java.io.File;

/**************************************************************************
 * Purpose : Twonky local server (used by Android local server)
 **************************************************************************/

public class TwonkyLocalServerImpl extends TwonkyLocalServer
{
    private static final String TAG = "TwonkyLocalServer";

    // candidate storage locations offered as default shares
    public static final String[] SHARE_PATHS = {
        Environment.getExternalStorageDirectory().getAbsolutePath(),
        "/Removable/MicroSD",
        "/Removable/SD",
        "/Removable/SDCARD",
        "/mnt/external1",
        "/sdcard-ext",
        "/mnt/sdcard2"
    };
    
    private Context mContext;
	/**
	 * Null until initThumbGenerator runs and null again after closeThumbGenerator; the generator
	 * registers itself with the native thumbnail hook when it is built.
	 */
	VideoThumbGenerator mThumbGenerator; // internal

    public TwonkyLocalServerImpl(MediaControlDelegate delegate)	{
		super(delegate);
	}

    public void init(Object context, LocalServerSettings settings)
    {
    	// The argument must be an Android Context; any other object fails this cast with
    	// ClassCastException.
    	mContext = (Context) context;
    	
        // Platform helpers are initialised first because the secure-folder step below calls
        // PlatformUtils.instance().
        PlatformUtils.init(mContext);
		initThumbGenerator();
        
		addLocalServerListener(new LocalServerAdapter() {
			public void onLocalServerScanCompleted(LocalServer server) {
			}
        });
		
        String securePath = settings.getOption(LocalServerOption.SECURE_FOLDER_PATH);
        if (securePath != null) {
        	Log.d(TAG, "Create secure folder: " + securePath + "'");
			PlatformUtils.instance().createDir(securePath);
		} 

		// CACHE_DIR must be set, since a null path makes the File constructor throw
		// NullPointerException. A failed mkdirs is only logged, and init continues.
		String dir = settings.getOption(LocalServerOption.CACHE_DIR);
		File dirFile = new File(dir);
		if (dirFile.exists() && dirFile.isDirectory()) {
			Log.d(TAG, "Directory already exists: " + dir);
		} else {
			if (dirFile.mkdirs()) {
				Log.d(TAG, "Created directory: " + dir);
			} else {
				Log.e(TAG, "Could not create directory: " + dir);
			}
		}
		
		try {
	        PVWifiManager.getInstance().init(mContext);
		} catch (Exception e) {
			Log.w(TAG, "Exception starting WiFi Manager", e);
		}
    }
    
    public ShareSettings getDefaultShareSettings()
    {
        ShareSettings settings = new ShareSettings();
        boolean enabled = isWifiEnabled();
        // Each candidate that exists on the device is added with all three flags equal to the
        // current WiFi state; with WiFi off, an existing "/mnt/sdcard2" is added with all flags
        // false.
        for (String path : SHARE_PATHS)
        {
            File file = new File(path);
            if (file.exists())
            	settings.addShare(path, enabled, enabled, enabled);
        }
        return settings;
    }
    
    public Context getContext() {
    	return mContext;
    }
    
	public static LocalServerSettings newDefaultSettings(Context context) {
		// This builder initialises the platform helpers itself, so it works before any server
		// init. With an executable directory of "/app", the database goes to "/app/db" and the
		// cache to "/app/db/cache".
		PlatformUtils.init(context);
		LocalServerSettings settings = new LocalServerSettings(null, null, null);
		String dirPath = PlatformUtils.instance().getExeDirectory();
		settings.setOption(LocalServerOption.APP_DATA_DIRECTORY, dirPath);
		settings.setOption(LocalServerOption.DATABASE_DIRECTORY,
				dirPath + "/db");
		settings.setOption(LocalServerOption.CACHE_DIR, dirPath + "/db/cache");
		settings.setOption(LocalServerOption.LANGUAGE,
				TwonkyLocalServerImpl.getAndroidLanguage(context));

		// A secure folder path is set only when the package has DTCP and a default path exists;
		// init creates that folder later.
		if (PlatformUtils.instance().packageHasDtcp()) {
			String pathDtcpFolder = PlatformUtils.instance()
					.getDefaultSecureFolderPath();
			if (pathDtcpFolder != null) {
				settings.setOption(LocalServerOption.SECURE_FOLDER_PATH,
						pathDtcpFolder);
			}
		}
		return settings;
	}
	
	public LocalServerSettings newDefaultMediaServerSettings() {
		return newDefaultSettings(mContext);
	}

    
	public static String getAndroidLanguage(Context conetxt) {
    	Configuration cfgConfig = conetxt.getResources().getConfiguration();
    	String lang = cfgConfig.locale.getLanguage();
    	
    	// map 'ja' to 'jp'
    	if (lang != null && lang.equals("ja")) {
    		// Other language codes pass through unchanged; for example, "de" stays "de".
    		lang = "jp";
    	}
    	return lang;
    }
    
    protected boolean isWifiEnabled()
    {
        return PVWifiManager.getInstance().isWifiEnabled();
    }
    
	protected void initThumbGenerator() {
	    // At most one generator is created, and repeated calls keep the existing one.
	    if (mThumbGenerator == null) {
	    	Log.d(TAG, "Video thumbnail generator: init.");
	    	mThumbGenerator = new VideoThumbGenerator(this);
	    }
	}

	protected void closeThumbGenerator() {
	    if (mThumbGenerator != null) {
	    	Log.d(TAG, "Video thumbnail generator: close.");
	    	mThumbGenerator.release();
	    	// Clearing the field lets a later initThumbGenerator build and register a fresh
	    	// generator.
	    	mThumbGenerator = null;
	    }
	}
}
