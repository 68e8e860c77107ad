/*
 * Keeps a single instance that tracks the current Wi-Fi network from system broadcasts and tells
 * registered observers when it changes. init() stores the Context, registers a broadcast receiver
 * and creates reference-counted Wi-Fi and multicast locks, and close() undoes both. The receiver
 * compares each Wi-Fi connectivity broadcast with the last stored NetworkInfo/WifiInfo pair to
 * tell a network switch, a fresh connection and a disconnect apart. notifyNetworkChanged records
 * the SSID and BSSID that the getters, isWifiConnected and isWifiSecure read. The query methods
 * need init() first, and isWifiEnabled throws IllegalStateException otherwise.
 */
package com.pv.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.pv.util.Log;
import com.pv.util.ObserverSet;

import java.util.List;
import java.util.Set;

/****************************************************************************
 * <p/>
 * Manages Wi-Fi connectivity.
 ***************************************************************************/
public class PVWifiManager
{
	// -- Interfaces

	/**
	 * Interface definition for a callback to be invoked by {@link PVWifiManager}.
	 */
	public interface Observer
	{
		/**
		 * Receives the new SSID and BSSID after a connect or switch, and "" with NO_NETWORK_BSSID
		 * after a disconnect.
		 */
		public void onNetworkChanged( String aNetworkSSID, String aNetworkBSSID );
	}

	// -- Constants

	public static final String TAG = "PVWifiManager";

	/**
	 * Sentinel BSSID meaning no network; isWifiConnected compares the stored BSSID against it.
	 */
	public static final String NO_NETWORK_BSSID = "--.--.--.--.--.--";

	// -- Fields

	private static PVWifiManager sInstance = null;

	private WifiManager.WifiLock mWifiLock = null;
	private WifiManager.MulticastLock mMulticastLock = null;

	private Context mContext = null;

	/**
	 * Stays false until the first Wi-Fi connectivity broadcast records a baseline, or until
	 * registration finds Wi-Fi disabled; after that, broadcasts are compared with the stored
	 * state.
	 */
	private boolean mWifiStateInitialized = false;

	private BroadcastReceiver mWifiReceiver = null;

	/**
	 * Last Wi-Fi NetworkInfo the receiver saw; mWifiInfo holds the matching WifiInfo only when
	 * that state was CONNECTED, and null otherwise.
	 */
	private NetworkInfo mNetworkInfo = null;
	private WifiInfo mWifiInfo = null;

	/**
	 * Changed only by notifyNetworkChanged, so these reflect the last notification rather than a
	 * live query.
	 */
	private String mNetworkSSID = "";
	private String mNetworkBSSID = NO_NETWORK_BSSID;

	// Observer pattern
	private ObserverSet<Observer> mObservers = new ObserverSet<>( Observer.class );

	// -- Methods

	//----------------------------------------------------------------------
	// Public
	//----------------------------------------------------------------------

	public static PVWifiManager getInstance()
	{
		// Created on the first call and returned unchanged afterwards.
		if( sInstance == null )
			sInstance = new PVWifiManager();

		return sInstance;
	}

	/**
	 * Initialize the Wi-Fi manager.
	 *
	 * @param aContext the Context to use.
	 */
	public void init( Context aContext )
	{
		// A repeat call while initialized is ignored; after close() clears mContext, init can run
		// again.
		if( mContext == null )
		{
			Log.d( TAG, "Initializing." );

			// Set first because both following calls read it through getContext(), and
			// setupWiFiBroadcastReceiver throws if it is null.
			mContext = aContext;

		    // Setup the receiver for Wi-Fi changes
		    setupWiFiBroadcastReceiver();

			// Create our Wi-Fi locks
			createWifiLocks();
		}
	}

	/**
	 * Cleanup the manager.
	 */
	public void close()
	{
		// Calling close before init, or twice, does nothing.
		if( mContext != null )
		{
			Log.d( TAG, "Closing." );

			// Cleanup the receiver for Wi-Fi changes
			closeWiFiBroadcastReceiver();

			// Release any locks that we're still holding
			while( isWifiLockHeld() )
				releaseWifiLock();
			// Both locks are reference counted, so each release drops one count; the loops keep
			// releasing until isHeld reports false.
			while( isMulticastLockHeld() )
				releaseMulticastLock();
			
			// Clearing the context makes isWifiEnabled throw again and lets a later init start
			// over.
			mContext = null;
		}
	}
	
	/**
	 * Return whether Wi-Fi is enabled.
	 *
	 * @return <code>true</code> if Wi-Fi is enabled.
	 */
	public boolean isWifiEnabled()
	{
		if( getContext() == null )
			throw new IllegalStateException( "PVWifiManager not initialized." );
		
		WifiManager wifi = (WifiManager)getContext().getSystemService( Context.WIFI_SERVICE );

		// Only ENABLED counts; ENABLING, DISABLING and UNKNOWN report false.
		boolean enabled = (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED);
		
		return enabled;
	}

	/**
	 * Return whether Wi-Fi is connected to an access point.
	 *
	 * @return <code>true</code> if Wi-Fi is connected to an access point.
	 */
	public boolean isWifiConnected()
	{
        // Uses the BSSID from the last notification, so a connection is not reported until a
        // broadcast has announced it.
        boolean connected = (isWifiEnabled() && !mNetworkBSSID.equals( NO_NETWORK_BSSID ));
		
		return connected;
	}
	
	/**
	 * Looks in the latest scan results for the entry whose BSSID matches the current network and
	 * reports it secure when its capabilities mention WEP or WPA. It returns false when not
	 * connected, when there are no scan results, or when no entry matches.
	 */
	public boolean isWifiSecure()
	{
        boolean encrypted = false;

        if( isWifiConnected() )
        {
            WifiManager wifi = (WifiManager)getContext().getSystemService( Context.WIFI_SERVICE );

            // Can be null, which leaves the result false.
            List<ScanResult> hotSpots = wifi.getScanResults();

            if( hotSpots != null )
            {
                for( ScanResult hotSpot : hotSpots )
                {
                    if( hotSpot.BSSID.equals( mNetworkBSSID ) )
                    {
                        Log.d( TAG, "hotSpot = " + hotSpot.toString() );
                        // Substring test, so a capabilities string such as "[WPA2-PSK-CCMP]"
                        // counts as secure through "WPA"; a secure match ends the loop, while an
                        // open match keeps searching.
                        encrypted = (hotSpot.capabilities.contains( "WEP" ) || hotSpot.capabilities.contains( "WPA" ));
                        if( encrypted )
                        {
                            Log.d( TAG, "WIFI connection is secure" );
                            break;
                        }
                        else
                        {
                            Log.d( TAG, "WIFI connection is not secure !!!" );
                        }
                    }
                }
            }
        }
		
		return encrypted;
	}

	/**
	 * Return the SSID of the current network.
	 * 
	 * @return SSID of the current network.
	 */
	public String getNetworkSSID()
	{
		// Empty until the first notification, and reset to "" on disconnect.
		return mNetworkSSID;
	}

	/**
	 * Return the BSSID of the current network.
	 *
	 * @return BSSID of the current network or {@link #NO_NETWORK_BSSID} if there is no wifi connection.
	 */
	public String getNetworkBSSID()
	{
		return mNetworkBSSID;
	}

	/**
	 * Get the observers.
	 */
	public Set<Observer> getObservers()
	{
		// Returns the live observer set, so adding or removing here changes who
		// notifyNetworkChanged calls.
		return mObservers;
	}


	//----------------------------------------------------------------------
	// Private
	//----------------------------------------------------------------------

	/**
	 * Constructor.
	 */
	private PVWifiManager()
	{
		Log.d( TAG, "Singleton constructed." );
	}	

	/**
	 * Create the WifiLock and MulticastLock.
	 */
	private void createWifiLocks()
	{
		WifiManager wifiMan = (WifiManager)getContext().getSystemService( Context.WIFI_SERVICE );
		if( mWifiLock == null )
		{
			Log.d( TAG, "Creating wifi lock." );
			// Build.VERSION.SDK is a string, so it is parsed before comparing; from CUPCAKE on,
			// the lock asks for WIFI_MODE_FULL, and older releases use the tag-only overload.
			if( Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.CUPCAKE )
				mWifiLock = wifiMan.createWifiLock( WifiManager.WIFI_MODE_FULL, TAG );
			else
				mWifiLock = wifiMan.createWifiLock( TAG );
			// With reference counting, every acquire needs its own release; acquireWifiLock
			// acquires only when the lock is not held, so through these methods the count stays at
			// one.
			mWifiLock.setReferenceCounted( true );
		}
		// Below DONUT the multicast lock stays null, and every multicast method then does nothing.
		if( (mMulticastLock == null) && (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.DONUT) )
		{
			Log.d( TAG, "Creating multicast lock." );
			mMulticastLock = wifiMan.createMulticastLock( TAG );
			mMulticastLock.setReferenceCounted( true );
		}
	}
	
	/**
	 * Acquire the WifiLock.
	 */
	public void acquireWifiLock()
	{
		// Does nothing before init created the lock, or when the lock is already held.
		if( (mWifiLock != null) && !mWifiLock.isHeld() )
		{
			Log.i( TAG, "Acquiring wifi lock." );
			this.mWifiLock.acquire();
		}
	}

	/**
	 * Return whether the WifiLock is currently held.
	 * 
	 * @return <code>true</code> if the WifiLock is held.
	 */
	public boolean isWifiLockHeld()
	{
		// A lock that was never created counts as not held.
		return (mWifiLock != null ? mWifiLock.isHeld() : false);
	}
	
	public void releaseWifiLock()
	{
		if( isWifiLockHeld() )
		{
			Log.i( TAG, "Releasing wifi lock." );
			mWifiLock.release();
		}
	}

	/**
	 * Acquire the MulticastLock.
	 */
	public void acquireMulticastLock()
	{
		if( (mMulticastLock != null) && !mMulticastLock.isHeld() )
		{
			Log.i( TAG, "Acquiring multicast lock." );
			mMulticastLock.acquire();			
		}
	}

	/**
	 * Return whether the MulticastLock is currently held.
	 * 
	 * @return <code>true</code> if the MulticastLock is held.
	 */
	public boolean isMulticastLockHeld()
	{
		return (mMulticastLock != null ? mMulticastLock.isHeld() : false);
	}
	
	/**
	 * Release the MulticastLock.
	 */
	public void releaseMulticastLock()
	{
		if( isMulticastLockHeld() )
		{
			Log.i( TAG, "Releasing multicast lock." );
			mMulticastLock.release();
		}
	}

	/**
	 * Builds the receiver once, registers it, and settles the initial state when Wi-Fi is off.
	 */
	private void setupWiFiBroadcastReceiver()
	{		
		if( getContext() == null )
			throw new IllegalStateException( "PVWifiManager not initialized." );
		
		if( mWifiReceiver == null )
		{
			Log.d( TAG, "Setting up Wifi broadcast receiver." );

			mWifiReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive( Context context, Intent intent )
				{
					try
					{
						if( intent.getAction().equals( ConnectivityManager.CONNECTIVITY_ACTION ) )
						{
							Log.d( TAG, "Connectivity action received: " + intent.getAction() );

							ConnectivityManager connManager = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
							// Prefers the NetworkInfo carried by the broadcast and falls back to
							// the active network; only Wi-Fi type info goes on to the transition
							// checks.
							NetworkInfo networkInfo = (NetworkInfo)intent.getParcelableExtra( ConnectivityManager.EXTRA_NETWORK_INFO );
							if( networkInfo == null )
								networkInfo = connManager.getActiveNetworkInfo();
							if( (networkInfo != null) && ( networkInfo.getType() == ConnectivityManager.TYPE_WIFI) )
							{
								Log.d( TAG, "WiFi networking change: " + networkInfo );
			
								WifiInfo wifiInfo = getWifiInfo();
								Log.d( TAG, "Current WiFi state: " + wifiInfo );
			
								// The first Wi-Fi broadcast only records a baseline, and it
								// notifies only if already CONNECTED.
								if( mWifiStateInitialized == false )
								{
									mNetworkInfo = networkInfo;
									mWifiInfo = (networkInfo.getState() != NetworkInfo.State.CONNECTED ? null : wifiInfo);
									if( mWifiInfo != null )
										notifyNetworkChanged( mWifiInfo.getSSID(), mWifiInfo.getBSSID() );
									Log.i( TAG, "Initial wifi state set. State=" + mNetworkInfo );
			
									mWifiStateInitialized = true;
								}
								else
								{
									// A switch needs both the previous and new state CONNECTED
									// with different SSIDs. Example: stored "HomeNet", new
									// broadcast "Office" gives a notification for "Office". The
									// same SSID on a different BSSID does not notify.
									if( (mNetworkInfo != null) && (mNetworkInfo.getState() == NetworkInfo.State.CONNECTED) &&
													(networkInfo.getState() == NetworkInfo.State.CONNECTED) &&
													(mWifiInfo != null) && (wifiInfo != null) &&
										!mWifiInfo.getSSID().equals( wifiInfo.getSSID() ) )
									{
										Log.i( TAG, "WiFi switched from network " + mWifiInfo.getSSID() + " to network " + wifiInfo.getSSID() + ".");

										notifyNetworkChanged( wifiInfo.getSSID(), wifiInfo.getBSSID() );
									}
									else
									{
										// A fresh connection needs the previous state missing or
										// DISCONNECTED and the new one CONNECTED. A CONNECTING
										// broadcast in between replaces the baseline, so the later
										// CONNECTING to CONNECTED step falls through as ignored.
										if( ((mNetworkInfo == null) || (mNetworkInfo.getState() == NetworkInfo.State.DISCONNECTED)) &&
											((networkInfo != null) && (networkInfo.getState() == NetworkInfo.State.CONNECTED)) &&
											(wifiInfo != null) )
										{
											Log.i( TAG, "WiFi connected to network " + wifiInfo.getSSID() + " after having no connection." );

											notifyNetworkChanged( wifiInfo.getSSID(), wifiInfo.getBSSID() );
										}
										else if( ((mNetworkInfo != null) && (mNetworkInfo.getState() == NetworkInfo.State.CONNECTED)) &&
											((networkInfo != null) && (networkInfo.getState() == NetworkInfo.State.DISCONNECTED)) &&
											(wifiInfo != null) )
										{
											Log.i( TAG, "WiFi disconnected from network " + mWifiInfo.getSSID() + "." );

											// Resets the stored BSSID to the sentinel, so
											// isWifiConnected turns false.
											notifyNetworkChanged( "", NO_NETWORK_BSSID );
										}
										else
											Log.d( TAG, "WiFi network transition ignored." );
									}
									// The baseline is replaced after every Wi-Fi broadcast,
									// including ignored ones, so the next broadcast is compared
									// with this one.
									mNetworkInfo = networkInfo;
									mWifiInfo = (networkInfo.getState() != NetworkInfo.State.CONNECTED ? null : wifiInfo);
								}
							}
							else
								Log.d( TAG, "Connectivity action ignored." );
						}
						else if( intent.getAction().equals( WifiManager.WIFI_STATE_CHANGED_ACTION ) )
						{
							// Both extras default to WIFI_STATE_UNKNOWN when missing.
							int state = intent.getIntExtra( WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN );
							int previousState = intent.getIntExtra( WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN );
							
							Log.i( TAG, "WiFi state changed from " + getWifiStateString( previousState ) + " to " + getWifiStateString( state ) + "." );
							
							WifiInfo wifiInfo = getWifiInfo();
							Log.d( TAG, "Current WiFi state: " + wifiInfo );
							
							// Enabling the radio notifies only once getConnectionInfo reports an
							// associated network; otherwise a later connectivity broadcast does.
							if( (state == WifiManager.WIFI_STATE_ENABLED) && (wifiInfo != null) &&
								(wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) && (wifiInfo.getBSSID() != null) )
							{
								Log.i( TAG, "WiFi connected to network " + wifiInfo.getSSID() + " after having no connection." );
								
								notifyNetworkChanged( wifiInfo.getSSID(), wifiInfo.getBSSID() );
							}
							else if( state == WifiManager.WIFI_STATE_DISABLED )
							{
								Log.i( TAG, "WiFi disconnected from network " + wifiInfo.getSSID() + "." );
								
								notifyNetworkChanged( "", NO_NETWORK_BSSID );
								// Clearing the baseline means the next CONNECTED broadcast matches
								// the connect-after-no-connection branch, since mNetworkInfo is
								// null.
								mNetworkInfo = null;
								mWifiInfo = null;
							}
						}
						else if( intent.getAction().equals( WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION ) )
						{
							// Logged only; stored state and observers are untouched.
							boolean connected = intent.getBooleanExtra( WifiManager.EXTRA_SUPPLICANT_CONNECTED, false );
							Log.i( TAG, "WiFi supplicant connection changed: " + connected );
							Log.d( TAG, "Current WiFi state: " + getWifiInfo() );
						}
						else if( intent.getAction().equals( WifiManager.SUPPLICANT_STATE_CHANGED_ACTION ) )
						{
							SupplicantState state = (SupplicantState)intent.getParcelableExtra( WifiManager.EXTRA_NEW_STATE );
							Log.i( TAG, "WiFi supplicant state changed: " + state );
							Log.d( TAG, "Current WiFi state: " + getWifiInfo() );
						}
					}
					catch( Throwable err )
					{
						// Any exception while handling a broadcast is logged and swallowed, so it
						// never leaves onReceive.
						Log.e( TAG, "Error receiving connectivity action: " + err, err );						
					}
				}
			};
		}

		// Register wifi receiver for network changes
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction( ConnectivityManager.CONNECTIVITY_ACTION );
		mIntentFilter.addAction( WifiManager.WIFI_STATE_CHANGED_ACTION );
		mIntentFilter.addAction( WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION );
		// Registered for three actions: connectivity, Wi-Fi state change and supplicant connection
		// change.
		getContext().registerReceiver( mWifiReceiver, mIntentFilter );
		
		// With Wi-Fi off, no connectivity broadcast will set a baseline, so it is marked
		// initialized now; the first later connection is then reported through the branch for
		// connecting after no connection, with mNetworkInfo still null.
		if( !isWifiEnabled() )
		{
			Log.w( TAG, "Wifi is disabled." );
			Log.d( TAG, "Current WiFi state: " + getWifiInfo() );
			
			mWifiStateInitialized = true;
		}		
	}

	private WifiInfo getWifiInfo()
	{
		WifiManager wifiMan = (WifiManager)getContext().getSystemService( Context.WIFI_SERVICE );
		// Null when the Wi-Fi service is unavailable.
		return (wifiMan != null ? wifiMan.getConnectionInfo() : null);
	}
	
	/**
	 * Used only for log text; any unrecognized code, WIFI_STATE_UNKNOWN included, maps to
	 * "WIFI_STATE_UNKNOWN".
	 */
	private static String getWifiStateString( int state )
	{
		String str = "";
		switch( state )
		{
			case WifiManager.WIFI_STATE_DISABLING:
				str = "WIFI_STATE_DISABLING";
				break;

			case WifiManager.WIFI_STATE_DISABLED:
				str = "WIFI_STATE_DISABLED";
				break;

			case WifiManager.WIFI_STATE_ENABLING:
				str = "WIFI_STATE_ENABLING";
				break;

			case WifiManager.WIFI_STATE_ENABLED:
				str = "WIFI_STATE_ENABLED";
				break;

			default:
				str = "WIFI_STATE_UNKNOWN";
				break;
		}

		return str;
	}
	
	/**
	 * Notify all observers that the network has changed.
	 */
	private void notifyNetworkChanged( String aNetworkSSID, String aNetworkBSSID )
	{
		Log.i( TAG, "Notifying observers that network changed to \"" + aNetworkSSID + "\" (" + aNetworkBSSID + ")" );

		// Stored before observers are called, so an observer that calls getNetworkSSID or
		// isWifiConnected sees the new values.
		mNetworkSSID = aNetworkSSID;
		mNetworkBSSID = aNetworkBSSID;
		mObservers.proxy().onNetworkChanged( aNetworkSSID, aNetworkBSSID );
	}
	
	/**
	 * Close the Wi-Fi Broadcast Receiver.
	 */
	private void closeWiFiBroadcastReceiver()
	{
		if( mWifiReceiver != null )
		{
			Log.d( TAG, "Closing wifi broadcast receiver." );

			getContext().unregisterReceiver( mWifiReceiver );
			// Nulled so that a later init after close builds and registers a new receiver.
			mWifiReceiver = null;
		}
	}

	private Context getContext()
	{
		return mContext;
	}

} // end public class PVWifiManager
