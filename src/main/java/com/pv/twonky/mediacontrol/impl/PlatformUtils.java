/*
 * Supplies Android-specific paths, asset unpacking and Wi-Fi change monitoring to the platform
 * base through one static instance. init must run first, because the directory, asset and package
 * methods all read the context it stores. A license zip installed once is remembered and unpacked
 * again whenever installResources runs. Network changes reported by the Wi-Fi manager are
 * forwarded to the base class.
 */
package com.pv.twonky.mediacontrol.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.pv.twonky.localserver.LocalServerSettings;
import com.pv.twonky.localserver.impl.TwonkyLocalServerImpl;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.util.Log;
import com.pv.wifi.PVWifiManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** 
* PlatformUtils contains helper functions for Android based devices.
**/
public class PlatformUtils extends PlatformUtilsBase<Context> implements PVWifiManager.Observer {
	private static final String TAG = "PlatformUtils";
	/**
	 * Asset name of the last installed license zip. While it is null, reInstallLicense does
	 * nothing.
	 */
	private static String mLicense = null;

	public static PlatformUtils instance() {
		return sInstance;
	}

	public static void init( Context context ) {
		// Only the first call takes effect, and it stores the application context rather than the
		// one passed in.
		if( instance().mContext == null ) {
			instance().mContext = context.getApplicationContext();
			instance().setDataDir( sInstance.getExeDirectory( ) );
		}
	}

	public void installLicense( String zipPath ) throws IOException {
		// Recorded before unpacking, so the name is kept for a later reinstall even if this unpack
		// fails.
		mLicense = zipPath;
		final String twonkyDir = sInstance.getExeDirectory( );
		instance().unpackZip( mLicense, twonkyDir );
	}

	private void reInstallLicense() throws IOException {
		if( null != mLicense ) {
			Log.d( TAG, "Reinstall license..." );
			installLicense( mLicense );
		}
	}

	private PlatformUtils() {
	}

	private static PlatformUtils sInstance = new PlatformUtils( );

	public String getDefaultLogFileDirectory() {
		return "/sdcard";
	}

	public String getExeDirectory() {
		return getAppDataDirectory() + "/data_twonky";
	}

	public String getAppDataDirectory() {
		// Returns the parent of the files directory. For example, /data/data/app/files gives
		// /data/data/app, so getExeDirectory yields /data/data/app/data_twonky.
		final File filesDir = mContext.getFilesDir();
		return filesDir.getParentFile().getAbsolutePath();
	}

	public String getExePath() {
		return getExeDirectory() + "/twonkyserver";
	}

	public LocalServerSettings newDefaultMediaServerSettings() {
		return TwonkyLocalServerImpl.newDefaultSettings( mContext );
	}

	public String getDefaultSecureFolderPath() {
		String result = null;

		// Returns null when the DTCP wrapper class is absent.
		if( packageHasDtcp() ) {
			Log.d( TAG, "DTCP Supported" );
			result = Environment.getExternalStorageDirectory().getAbsolutePath() + "/secured_" + mContext.getPackageName();
			Log.d( TAG, "Default secure folder: '" + result + "'" );
		} else {
			Log.d( TAG, "DTCP NOT Supported!!" );
		}

		return result;
	}

	@Override
	public boolean packageHasDtcp() {
		boolean result = false;
		// Detection is by class presence only. Any exception from the lookup leaves the result
		// false.
		try {
			Class.forName( "com.pv.twonky.dtcpu.DTCPUWrapper" );
			result = true;
		} catch( Exception e ) {
		}
		return result;
	}

	@Override
	protected int getInstallerVersion() {
		// -1 means the package info could not be read, and the failure is also recorded through
		// setError.
		int res = -1;
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo( mContext.getPackageName(), 0 );
			res = pi.versionCode;
		} catch( PackageManager.NameNotFoundException e ) {
			setError( MediaControlResult.FAILED, "Error getting installer version." );
		}
		return res;
	}

	@Override
	public void unpackZip( String zipName, String targetFolder ) throws IOException {
		Log.d( TAG, zipName );
		// zipName is an asset path inside the application package, not a file path. Each entry is
		// handed to writeFile in turn. Closing the ZipInputStream also closes the asset stream.
		InputStream is = mContext.getAssets().open( zipName );
		ZipInputStream zs = new ZipInputStream( is );
		ZipEntry ze;
		while( ( ze = zs.getNextEntry() ) != null ) {
			writeFile( zs, ze.getName(), targetFolder );
		}
		zs.close();
	}

	@Override
	protected void installResources() throws IOException, InterruptedException {
		// Base resources go in first, then the license is unpacked again. Last, twonky-default.ini
		// is restricted to owner read and write (mode 600).
		super.installResources();

		reInstallLicense();

		Runtime.getRuntime().exec( "chmod 600 " + getDataDir() + File.separatorChar + "twonky-default.ini" );
	}

	@Override
	public boolean hasServerResources() {
		try {
			// Checks only the top level of the assets, and treats any IOException as no resources.
			String[] assets = mContext.getAssets( ).list( "" );
			for( String s : assets ) {
				if( s.equals( "device_resources.zip" ) ) {
					return true;
				}
			}
		} catch( IOException e ) { }
		return false;
	}

	@Override
	public void startWifiMonitor( Object ctx ) {
		try {
			PVWifiManager wifiManager = PVWifiManager.getInstance();
			// Failures are only logged, so the caller is not told when monitoring did not start.
			wifiManager.init(instance().hostContext( ctx ) );
			wifiManager.getObservers().add(this);
		} catch( Exception e ) {
			Log.w( TAG, "Exception Starting WiFi Monitor", e );
		}
	}

	@Override
	public void stopWifiMonitor() {
		try {
			PVWifiManager wifiManager = PVWifiManager.getInstance();
			wifiManager.getObservers().remove(this);
			wifiManager.close();
		} catch( Exception e ) {
			Log.w( TAG, "Exception Stopping WiFi Monitor", e );
		}
	}

	//Implements PVWifiManager.Observer
	@Override
	public void onNetworkChanged( String ssid, String bssid ) {
		// The SSID and BSSID are dropped. Only the fact of a change is passed on.
		Log.d( TAG, "onNetworkChanged, IN" );
		super.onNetworkChanged();
	}
}
