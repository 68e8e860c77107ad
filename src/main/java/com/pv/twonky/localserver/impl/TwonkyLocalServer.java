package com.pv.twonky.localserver.impl;

import com.pv.nmc.tm_dms_cp_j;
import com.pv.twonky.localserver.ClientDevice;
import com.pv.twonky.localserver.LocalServer;
import com.pv.twonky.localserver.LocalServerListener;
import com.pv.twonky.localserver.LocalServerOption;
import com.pv.twonky.localserver.LocalServerSettings;
import com.pv.twonky.localserver.ShareSettings;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.MediaControlStatusListener;
import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.twonky.mediacontrol.ServerStatusListener;
import com.pv.twonky.mediacontrol.impl.MediaControlDelegate;
import com.pv.twonky.mediacontrol.impl.PlatformUtils;
import com.pv.twonky.metadata.DeviceMetadata;
import com.pv.types.tm_string_class_j;
import com.pv.util.HttpUtils;
import com.pv.util.Log;
import com.pv.util.ObserverSet;
import com.pv.util.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract public class TwonkyLocalServer implements LocalServer
{
	public static final String TAG = "TwonkyLocalServer";
	private static final String BASE_URI = "http://127.0.0.1:";
	
	private volatile boolean mRunning;
	private String mRpcUrl = null;
	private int mRpcTimeout = 2000;
	private MediaControlDelegate mMediaControl;
	private ObserverSet<LocalServerListener> mObservers = new ObserverSet<LocalServerListener>(LocalServerListener.class);
	private ScanMonitor mScanMonitor = null;
	
	/**
	 * The object passed to listener callbacks. It defaults to this instance and can be replaced by
	 * a wrapper through setThis.
	 */
	private LocalServer mThis = this;
	
	public TwonkyLocalServer(MediaControlDelegate m)
	{
		mMediaControl = m;
		// Every instance starts its own run-state monitor. mRunning stays false until that monitor
		// finds the local server among the detected servers.
		RunStateMonitor r = new RunStateMonitor();
		r.start();
	}
	
	abstract public void init(Object ctx, LocalServerSettings settings);
	
	public void setThis(LocalServer wrapped)
	{
		if (wrapped == null)
			throw new NullPointerException();
		mThis = wrapped;
	}
	
	/**
	 * Returns running state of the server.
	 * @return
	 */
	public boolean isRunning()
	{
		return mRunning;
	}
	
	private boolean checkRunning()
	{
		if (!mRunning)
		{
			MediaControlResult.setLastResult(MediaControlResult.POWER_DOWN);
		}
		return mRunning;
	}
	
	/**
	 * Sets the specified local server option.  For a list
	 * of local server options, see {@link LocalServerOption}
	 * @param option Identifies the local server option to modify
	 * @param value Identifies the value to which the option will be set
	 * @return
	 * <ul>
	 * <li><b>true</b> if set option success</li>
	 * <li><b>false</b> if set option fail</li>
	 * </ul>
	 */
	public boolean setOption(LocalServerOption option, String value)
	{
		boolean ret = false;
		
		if (checkRunning())
		{
			String lclStr = null;
			try
			{
				// The value is encoded to UTF-8 bytes and decoded again with the platform default
				// charset before it is put into the RPC command.
				lclStr = new String(value.getBytes("UTF-8"));
			}
			catch (UnsupportedEncodingException uee)
			{
				setError(MediaControlResult.FAILED, "Error converting RPC string to UTF-8.");
				return ret;
			}
			Log.d(TAG, "Setting server option: " + option.toString() + "=" + lclStr + ".");
			String result = invokeRpc(RpcCommand.SET_OPTION + option.toString() + "=" + lclStr);
			if (result == null)
			{
				setError(MediaControlResult.FAILED, "Error invoking RPC command \""
						+ RpcCommand.SET_OPTION + option.toString() + "=" + lclStr + "\".");
			}
			if (result != null)
				ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Gets the value of the specified local server option.  For
	 * a list of local server options, see {@link LocalServerOption}
	 * @param option Identifies the local server option for which the value is to be retrieved
	 * @return Value of the local server option of interest
	 * <ul>
	 * <li>returns local server option value as String type if success</li>
	 * <li>returns <b>null</b> if fail to get local server option value</li>
	 * </ul>
	 */
	public String getOption(LocalServerOption option)
	{
		String result = null;
		
		if (checkRunning())
		{
			result = invokeRpc(RpcCommand.GET_OPTION + option.toString());
			String lclStr = null;
			if (result != null)
			{
				try
				{
					// The RPC result's ISO-8859-1 bytes are decoded with the platform default
					// charset.
					lclStr = new String(result.getBytes("ISO-8859-1"));
				}
				catch (UnsupportedEncodingException uee)
				{
					setError(MediaControlResult.FAILED, "Error converting RPC result to ISO-8859-1.");
					return null;
				}
			}
			result = lclStr;
		}
		
		return result;
	}

	/**
	 * Gets a map of all local server options.  For a complete
	 * list of supported options, see {@link LocalServerOption}.
	 * @return
	 * <ul>
	 * <li>returns a map of local server options to their values if success</li>
	 * <li>returns <b>null</b> if fail to get local server options</li>
	 * </ul>
	 */
	public Map<LocalServerOption, String> getAllOptions()
	{
		Map<LocalServerOption, String> result = null;
		
		if (checkRunning())
		{
			String rpcResult = invokeRpc(RpcCommand.GET_ALL_OPTIONS);
			if (rpcResult != null)
			{
				result = new HashMap<LocalServerOption, String>();
				// The result is parsed as one "key=value" per line. Lines with no "=" or more than
				// one are dropped, as are keys that map to no known option.
				String[] lines = rpcResult.split("\n");
				for (String line : lines)
				{
					String[] keyValue = line.split("=");
					if (keyValue.length == 2)
					{
						LocalServerOption key = getOptionFromString(keyValue[0]);
						if (key != null)
						{
							String value = null;
							try
							{
								value = new String(keyValue[1].getBytes("ISO-8859-1"));
							}
							catch (UnsupportedEncodingException uee)
							{
								setError(MediaControlResult.FAILED, "Error converting RPC result to ISO-8859-1.");
								value = null;
							}
							if (value != null)
								result.put(key, value);
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Gets the version string for the underlying local server software.
	 * @return 
	 * <ul>
	 * <li>Retrieves the version string</li> 
	 * <li>Retrieves <b>null</b> if fail to get version information</li>
	 * </ul>
	 */
	public String getVersion()
	{
		String result = null;
		
		if (checkRunning())
			result = invokeRpc(RpcCommand.VERSION);
		
		return result;
	}
	
	public void addLocalServerListener(LocalServerListener listener) 
	{
		mObservers.add(listener);
	}
	
	public void removeLocalServerListener(LocalServerListener listener)
	{
		mObservers.remove(listener);
	}
	
	protected LocalServerOption getOptionFromString(String optionStr)
	{
		return LocalServerOption.fromString(optionStr);
	}
	
	protected String invokeRpc(String command)
	{
		Log.d(TAG, "Invoke RPC: " + command);
		String result = tm_dms_cp_j.tm_dmscp_invoke_server_rpc_jni(null, "/rpc/" + command, null);
		Log.d(TAG, "RPC response: " + result);
		return result;
	}
	
	protected int getRpcTimeout()
	{
		return mRpcTimeout;
	}
	
	public void setError(MediaControlResult err, String description)
	{
		MediaControlResult.setLastResult(err);
		// Logs only the result name when there is no description, otherwise "result: description".
		String descriptionStr = TextUtils.isEmpty(description) ? err.toString() : (err + ": " + description);
		Log.w(TAG, descriptionStr);
	}
	
	public String getRpcUrl()
	{
		// The URL is cached after the first lookup that returns non-null. A null result is looked
		// up again on the next call.
		if (mRpcUrl == null)
		{
			mRpcUrl = getServerRpcUrl();
		}
		Log.d(TAG, "Returning RPC URL " + mRpcUrl + ".");
		return mRpcUrl;
	}
	
	/**
	 * Sends one stop request to whatever server the leftover info file points at, then deletes the
	 * file so a stale port is not reused.
	 */
	public void cleanupPrevRun()
	{
		Log.d(TAG, "Clean up from previous server run.");
		
		// stop server, if running
		String rpcUrl = getServerRpcUrl();
		if (rpcUrl != null)
		{
			Log.d(TAG, "RPC information available, sending RPC stop.");
			HttpUtils.sendHttpRequestWithRetries(rpcUrl + "/" + RpcCommand.STOP, getRpcTimeout(), 1);
		}
		// remove server RPC info file
		deleteRpcInfoFile();
	}
	
	public void deleteRpcInfoFile()
	{
		File f = new File(PlatformUtils.instance().getDataDir() + File.separator + getRpcInfoFile());
		if (f.exists())
		{
			Log.d(TAG, "Deleting RPC info file " + f.getAbsolutePath() + ".");
			f.delete();
		}
	}
	
	public String getServerRpcUrl()
	{
		String rpcUrl = null;		
		FileInputStream dbInfo = null;
		BufferedReader reader = null;
		boolean closeReader = false;
		boolean streamOpen = false;
		String port = null;
		
		Log.d(TAG, "Getting server RPC url.");
		
		// the file may not exist yet
		try
		{
			File f = new File(PlatformUtils.instance().getDataDir() + File.separator + getRpcInfoFile());
			if (f.exists())
				streamOpen = true;
		}
		catch (Throwable t)
		{
			setError(MediaControlResult.FAILED, "Error finding server RPC info file.");
			streamOpen = false;
		}
		
		if (!streamOpen)
		{
			Log.d(TAG, "Server RPC info file is not ready.");
		}
		
		if (streamOpen)
		{
			try
			{
				dbInfo = new FileInputStream(PlatformUtils.instance().getDataDir()
						+ File.separator + getRpcInfoFile());
				if (dbInfo != null)
				{
					port = getRpcPort(dbInfo);
				}
			}
			catch(Exception ex)
			{
				port = null;
				setError(MediaControlResult.FAILED, "Error reading from server RPC info file.");
			}
			finally
			{
				if (closeReader)
				{
					try
					{
						if (reader != null)
							reader.close();
					}
					catch (Exception ex)
					{
						setError(MediaControlResult.FAILED, "Error closing server RPC info file.");
					}
				}
				
				try
				{
					if (dbInfo != null)
						dbInfo.close();
				}
				catch (Exception ex)
				{
					setError(MediaControlResult.FAILED, "Error closing server RPC info file stream.");
				}
			}
		}
		
		if (port != null)
		{
			Log.d(TAG, "Server RPC URL = " + BASE_URI + port + getRpcPath());
			rpcUrl = BASE_URI + port + getRpcPath();
		}
		else
		{
			Log.d(TAG, "Server RPC URL is not ready.");
		}
		
		return rpcUrl;
	}
	
	protected String getRpcInfoFile()
	{
		return "db.info";
	}	
	
	protected String getRpcPort(InputStream dbInfo) throws IOException
	{
		String port = null;
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(dbInfo), 4096);
        String line = reader.readLine();
        while (line != null)
        {
        	// Each line of the info file is read as "key:value". Lines that do not split into
        	// exactly two parts are skipped. The first "sp" entry gives the port, and a port of
        	// "0" is treated as no port. For example, "sp:9050" gives "9050".
        	String[] tokens = line.split(":");
        	if (tokens.length != 2)
        	{
        		line = reader.readLine();
        		continue;
        	}
        	if (tokens[0].equals("sp"))
        	{
        		port = tokens[1];
        		if (port.equals("0"))
        			port = null;
        		break;
        	}
        	line = reader.readLine();
        }
		
		return port;
	}
	
	protected String getRpcPath()
	{
		return "/rpc";
	}

	/**
	 * Issue rescan
	 * @return true, if the scan started.
	 */
	public boolean rescan() 
	{
		boolean ret = false;
		
		if (checkRunning())
		{
			// A scan monitor that is already running is interrupted first, so at most one monitor
			// reports progress for the new scan.
			if (isScanning())
			{
				stopScanMonitor();
			}
			
			// The rescan RPC runs on its own thread, so this method returns true as soon as that
			// thread is started, not when the scan actually begins.
			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					invokeRpc(RpcCommand.RESCAN);
					Log.d(TAG, "Server rescan requested.");
					startScanMonitor();
				}
			};
			Thread rescanThread = new Thread(r);
			rescanThread.start();
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Checks the current local server scanning status.
	 * @return
	 * <ul>
	 * <li><b>true</b> if scanning is currently in progress</li>
	 * <li><b>false</b> if scanning is not currently in progress</li>
	 * </ul>
	 */
	public boolean isScanning()
	{
		// Scanning here means a scan monitor thread is currently registered. The server's own
		// state is not queried.
		return mScanMonitor != null;
	}
	
	/**
	 * Gets the friendly name assigned to the underlying local server.
	 * @return
	 * <ul>
	 * <li>returns friendly name as String if success</li>
	 * <li>returns <b>null</b> if fail to get friendly name</li>
	 * </ul>
	 */
	public String getName()
	{
		String str = null;
		
		if (checkRunning())
		{
			str = invokeRpc(RpcCommand.GET_OPTION + "friendlyname");
			Log.d(TAG, "Get server name: \"" + str + "\".");
		}
		
		return str;
	}
    
	/**
	 * Sets the friendly name assigned to the underlying local server.
	 * @param name
	 * @return
	 * <ul>
	 * <li><b>true</b> if set name success</li>
	 * <li><b>false</b> if fail to set the name</li>
	 * </ul>
	 */
	public boolean setName(String name)
	{
		boolean retVal = false;
		
		if (checkRunning())
		{
			retVal = setOption(LocalServerOption.FRIENDLY_NAME, name);
		}
		
		return retVal;
	}

	/**
	 * Sets the paths to be shared/hidden/denied.
	 * @param settings Identifies the share settings to establish
	 * @return
	 * <ul>
	 * <li><b>true</b> if set share setting success</li>
	 * <li><b>false</b> if fail to set share settings</li>
	 * </ul>
	 */
	public boolean setShareSettings(ShareSettings settings)
	{
		boolean result = false;
		
		if (checkRunning())
		{
			Log.d(TAG, "Server share settings " + settings.toString() + " requested.");
			result = setOption(LocalServerOption.CONTENT_DIRECTORY, settings.toString());
		}
		
		return result;
	}
	
	/**
	 * Gets the content directories currently being shared.
	 * @return
	 * <ul>
	 * <li>get current share settings in <b>ShareSettings</b> object</li>
	 * <li><b>null</b> if fail to get current share settings</li>
	 * </ul>
	 */
	public ShareSettings getCurrentShareSettings()
	{
		ShareSettings result = null;
		
		if (checkRunning())
		{
			// When the option cannot be read, the default share settings are returned instead of
			// null.
			String settings = getOption(LocalServerOption.CONTENT_DIRECTORY);
			if (settings != null)
				result = new ShareSettings(settings);
			else
				result = getDefaultShareSettings();
		}
		
		return result;
	}
	
	/**
	 * Gets the count of music items the media server
	 * is aware of and sharing with the local area network.
	 * @return
	 * <ul>
	 * <li>get music share count in positive integer</li>
	 * <li>get <b>-1</b> if fail to get music share count</li>
	 * </ul>
	 */
	public int getMusicShareCount()
	{
		int result = -1;
		
		if (checkRunning())
		{
			// All counts come from one info_status reply. Counts missing from the reply are
			// returned as 0, not -1.
			InfoStatus info = new InfoStatus(true);
			String infoStr = invokeRpc(RpcCommand.INFO_STATUS);
			info.parseStatus(infoStr);
			Log.d(TAG, "Get music share count: " + info.getMusicShares() + ".");
			result = info.getMusicShares();
		}
		
		return result;
	}
	
	/**
	 * Gets the count of photo items the media server
	 * is aware of and sharing with the local area network.
     * @return
     * <ul>
	 * <li>get photo share count in positive integer</li>
	 * <li>get <b>-1</b> if fail to get photo share count</li>
	 * </ul>
	 */
	public int getPictureShareCount()
	{
		int result = -1;
		
		if (checkRunning())
		{
			InfoStatus info = new InfoStatus(true);
			String infoStr = invokeRpc(RpcCommand.INFO_STATUS);
			info.parseStatus(infoStr);
			Log.d(TAG, "Get photo share count: " + info.getPictureShares() + ".");
			result = info.getPictureShares();
		}
		
		return result;
	}
	
	/**
	 * Gets the count of video items the media server
	 * is aware of and sharing with the local area network.
	 * @return
	 * <ul>
	 * <li>get video share count in positive integer</li>
	 * <li>get <b>-1</b> if fail to get video share count</li>
	 * </ul>
	 */
	public int getVideoShareCount()
	{
		int result = -1;
		
		if (checkRunning())
		{
			InfoStatus info = new InfoStatus(true);
			String infoStr = invokeRpc(RpcCommand.INFO_STATUS);
			info.parseStatus(infoStr);
			Log.d(TAG, "Get video share count: " + info.getVideoShares() + ".");
			result = info.getVideoShares();
		}
		
		return result;
	}
	
	public boolean blockDeviceAccess(ClientDevice.DiscoveredDevice device, boolean block)
	{
		boolean result = false;
		
		if (checkRunning())
		{
			// The block flag is not used. Every call sends the disable command for the device's
			// MAC address.
			String rpcResult = invokeRpc(RpcCommand.DISABLE_DEVICE_MAC + device.getMacAddress());
			result = rpcResult != null ? true : false;
		}
		
		return result;
	}
	
	public boolean blockDeviceAccess(ClientDevice.DeviceIdentifierType type, String deviceIdentifier, boolean block)
	{
		boolean bRet = false;
		
		if (checkRunning())
		{
			String rpc = null;

	        // Identifier types without a matching command send no RPC and return false.
	        switch (type)
	        {
	        case FRIENDLY_NAME:
	        	rpc = RpcCommand.DISABLE_DEVICE_FRIENDLYNAME;
	        	break;
	        case IP_ADDRESS:
	            rpc = RpcCommand.DISABLE_DEVICE_IP;
	            break;
	        case MAC_ADDRESS:
	            rpc = RpcCommand.DISABLE_DEVICE_MAC;
	            break;
	        default:
	            break;
	        }
	        String result = null;
	        if (rpc != null)
	            result = invokeRpc(rpc + deviceIdentifier);
	        bRet = result != null ? true : false;
		}
		
		return bRet;
	}
	
	public Collection<ClientDevice.DiscoveredDevice> getDiscoveredDevices()
	{
		List<ClientDevice.DiscoveredDevice> ret = null;
		if (checkRunning())
		{
			ret = new ArrayList<ClientDevice.DiscoveredDevice>();
			String result = invokeRpc(RpcCommand.DISCOVERED_DEVICES);
			if (result == null)
			{
				setError(MediaControlResult.FAILED, "Error invoking RPC command \""
						+ RpcCommand.DISCOVERED_DEVICES + "\".");
				return null;
			}
			// Device records in the reply are separated by a line of ten '#' characters.
			String[] devices = result.split("##########\n");
			for (String deviceString : devices)
				 ret.add(new DiscoveredDeviceImpl(deviceString));
		}
		
		return ret;
	}
	
	public Collection<ClientDevice.SupportedDevice> getSupportedDevices()
	{
		List<ClientDevice.SupportedDevice> ret = null;
		if (checkRunning())
		{
			ret = new ArrayList<ClientDevice.SupportedDevice>();
			String result = invokeRpc(RpcCommand.SUPPORTED_DEVICES);
			if (result == null)
			{
				setError(MediaControlResult.FAILED, "Error invoking RPC command \""
						+ RpcCommand.SUPPORTED_DEVICES + "\".");
				return null;
			}
			String[] devices = result.split("\n");
			for (String deviceString : devices)
			{
				// Each line is expected to hold "name, value" separated by a comma, with both
				// parts trimmed. Lines without a comma are skipped.
				String[] pair = deviceString.split(",");
				if (pair.length < 2)
					continue;
				ret.add(new SupportedDeviceImpl(pair[0].trim(), pair[1].trim()));
			}
		}
		
		return ret;
	}
	
	/**
	 * Gets the bookmark assigned to a local file by the underlying
	 * media server.
	 * @param localFilePath
	 * @return 
	 * <ul>
	 * <li>Retrieves the bookmark</li>
	 * <li>Retrieves <b>null</b> if fail to get bookmark</li>
	 * </ul>
	 */
	public String getLocalFileBookmark(String localFilePath)
	{
		String bookmark = null;		
		if (checkRunning() == true)
		{
			tm_string_class_j tmBookmark = new tm_string_class_j(null);
			int result =  tm_dms_cp_j.tm_dmscp_get_bookmark_for_local_file_jni(localFilePath, tmBookmark);
	        if (MediaControlResult.check(result))
	        {
	        	bookmark = tmBookmark.Value;
	        }
		}
		return bookmark;
	}
	
	/**
	 * Adds the specified local file or directory to the underlying
	 * media server for discovery.
	 * @param localFileUrl
	 * @return
	 * <ul>
	 * <li>Retrieves the an Object ID assigned to the file</li>
	 * <li>Retrieves <b>null</b> if fail to get object id.</li>
	 * </ul>
	 */
	public String getLocalFileObjectID(String localFileUrl)
	{
		String returnString = null;  
		
		if (checkRunning())
			returnString = invokeRpc(RpcCommand.SHARE_LOCAL_FILE + localFileUrl);  
	  
		return returnString;
	}
	
	/**
	 * Gets the local file path of the content handled by the underlying
	 * media server for the specified object ID.
	 * @param objectID Object ID of the desired
	 * @return
	 * <ul>
	 * <li>Retrieves the path of the content handled by the underlying
	 * media server for the specified object ID.</li>
	 * <li>Retrieves <b>null</b> if the underlying media server does
	 * not have an object associated with the provided ID.</li>
	 * </ul>
	 */
	public String getLocalFileUrl(String objectID)
	{
		String returnString = null;  
		  
		if (checkRunning())  
			returnString = invokeRpc(RpcCommand.GET_PATH + objectID);  
	  
		return returnString;
	}
	
	/**
	 * Deletes the local file with the specified path
	 * @param objectID Object ID of the desired
	 * <ul>
	 * <li><b>true</b>The local file was successfully deleted</li>
	 * <li><b>false</b>File deletion was unsuccessful</li>
	 * </ul>
	 */
	public boolean deleteLocalFile(String objectID)
	{
		 boolean result = false;  
		  
		 if (checkRunning())  
		 {  
			 // The file is deleted using the path the server holds for the object. That path is
			 // then shared again so the server picks up the removal. Any exception leaves the
			 // result as it stood.
			 String objectFilePath = getLocalFileUrl(objectID);
			 try 
			 {
				 File file = new File(objectFilePath);  
			  
				 // make sure file/directory exists  
				 if (!file.exists())  
					 return result;
				 result = file.delete();  
				 // re-submit the deleted path to the server
				 getLocalFileObjectID(objectFilePath);  
			 }  
			 catch (Exception e)  
			 {  
			 }  
		 }  
		  
		 return result;
	}
	
	/**
	 * Control gates how the LocalServer handles server managed directories.
	 * @param dir Managed directory to be enabled or disabled
	 * @param sharingEnabled <b>true</b> indicates sharing enabled for the managed directory.  
	 * <b>false</b> indicates sharing disabled for the managed directory.
	 * @return
	 * <ul>
	 * <li>Returns indicates whether or not the directory was successfully
	 * enabled or disabled as requested.</li>
	 * <li><b>null</b> if not succeed</li>
	 * </ul>
	 */
	public String setServerManagedDirectorySharing(ServerManagedDirectory dir, boolean sharingEnabled)
	{
		String returnString = null;

		if (checkRunning())
			returnString = invokeRpc(RpcCommand.SERVER_MANAGED_DIR + dir.toString() + "=" + (sharingEnabled ? "1" : "0")); 
		
		return returnString;
	}
	
	protected void startScanMonitor()
	{		
		if (!isScanning())
		{
			mScanMonitor = new ScanMonitor();
			mScanMonitor.start();
		}
	}
	
	protected void stopScanMonitor()
	{
		if (mScanMonitor != null)
		{
			mScanMonitor.interrupt();
			mScanMonitor = null;
		}
	}
	
	protected ObserverSet<LocalServerListener> getObserverSet()
	{
		return mObservers;
	}
	
	protected static class RpcCommand
	{
		public static final String VERSION = "version/";
		public static final String SET_OPTION = "set_option?";
		public static final String GET_OPTION = "get_option?";
		public static final String GET_ALL_OPTIONS = "get_all";
		public static final String SHARE_LOCAL_FILE = "share_local_file?";
		public static final String GET_PATH = "get_path?id=";
		public static final String INFO_STATUS = "info_status/";
		public static final String RESCAN = "rescan/";
		public static final String DISCOVERED_DEVICES = "info_connected_clients";
		public static final String SUPPORTED_DEVICES = "info_clients";
		public static final String DISABLE_DEVICE_MAC = "client_disable?mac=";
		/**
		 * The enable commands use the same strings as the disable commands.
		 */
		public static final String ENABLE_DEVICE_MAC = "client_disable?mac=";
		public static final String DISABLE_DEVICE_IP = "client_disable?ip=";
		public static final String ENABLE_DEVICE_IP = "client_disable?ip=";
		public static final String DISABLE_DEVICE_FRIENDLYNAME = "client_disable?fn=";
		public static final String ENABLE_DEVICE_FRIENDLYNAME = "client_disable?fn=";
		public static final String DISABLE_DEVICE_UDN = "client_disable?udn=";
		public static final String ENABLE_DEVICE_UDN = "client_disable?udn=";
		public static final String SERVER_MANAGED_DIR = "server_managed_dir?";
		public static final String STOP = "stop";
	}
	
	private static class InfoStatus
	{
		private boolean mScanning = false;
		private int mMusic = 0;
		private int mPictures = 0;
		private int mVideos = 0;
		
		public InfoStatus(boolean forScanning)
		{
			mScanning = forScanning;
		}
		
		public void parseStatus(String info)
		{
			if (info != null)
			{
				// scanning?
				Pattern p = Pattern.compile("dbupdate\\|([^\\r\\n]*)");
				Matcher m = p.matcher(info);
				if (m.find())
				{
					if (m.group(1).contains("..."))
						mScanning = true;
					else
						mScanning = false;
				}
				
				// Each counter takes the digits after "name|". For example, "musictracks|42" sets
				// music to 42. A line that is not found leaves the counter unchanged.
				p = Pattern.compile("musictracks\\|([0-9]*)");
				m = p.matcher(info);
				if (m.find())
				{
					mMusic = Integer.valueOf(m.group(1)).intValue();
				}
				
				p = Pattern.compile("pictures\\|([0-9]*)");
				m = p.matcher(info);
				if (m.find())
				{
					mPictures = Integer.valueOf(m.group(1)).intValue();
				}
				
				p = Pattern.compile("videos\\|([0-9]*)");
				m = p.matcher(info);
				if (m.find())
				{
					mVideos = Integer.valueOf(m.group(1)).intValue();
				}
			}
		}
		
		public boolean isScanning()
		{
			return mScanning;
		}
		
		public int getMusicShares()
		{
			return mMusic;
		}
		
		public int getPictureShares()
		{
			return mPictures;
		}
		
		public int getVideoShares()
		{
			return mVideos;
		}
		
		public String toString()
		{
			StringBuilder buf = new StringBuilder("{ ");
			buf.append("music=").append(mMusic).append(", ");
			buf.append("videos=").append(mVideos).append(", ");
			buf.append("pictures=").append(mPictures).append(", ");
			buf.append("scanning=").append(mScanning).append(" }");
			return buf.toString();
		}
	}
	
	private class ScanMonitor extends Thread
	{
		private int POLL_INTERVAL = 5000;
		
		@Override
		public synchronized void run()
		{
			Log.d(TAG, "Server scan monitor starting.");
			
			getObserverSet().proxy().onLocalServerScanStarted(mThis);
			
			// The status starts as scanning, so the loop always polls at least once.
			InfoStatus status = new InfoStatus(true);
			
			// Polls info_status every POLL_INTERVAL ms and reports progress after each poll. The
			// loop ends on an RPC failure (reported as an error), on an interrupt (reported as
			// canceled) or when scanning ends (reported as completed). Each exit clears
			// mScanMonitor before it returns.
			while (status.isScanning() && !isInterrupted())
			{
				String statusStr = invokeRpc(RpcCommand.INFO_STATUS);
				if (statusStr == null)
				{
					Log.w(TAG, "Server scan error.");
					mScanMonitor = null;
					getObserverSet().proxy().onLocalServerScanError(mThis);
					return;
				}
				
				status.parseStatus(statusStr);
				Log.d(TAG, "Server scan status: " + status + ".");
				getObserverSet().proxy().onLocalServerScanProgress(mThis,
						status.getMusicShares(), status.getVideoShares(),
						status.getPictureShares());
				if (!status.isScanning())
					break;
				
				try
				{
					sleep(POLL_INTERVAL);
				}
				catch (InterruptedException ie)
				{
					Log.d(TAG, "Server scan monitor canceled.");
					getObserverSet().proxy().onLocalServerScanCanceled(mThis);
					mScanMonitor = null;
					return;
				}
			}
			
			Log.d(TAG, "Server scan monitor done.");
			mScanMonitor = null;
			getObserverSet().proxy().onLocalServerScanCompleted(mThis);
		}
	}
	
	private class RunStateMonitor extends Thread implements MediaControlStatusListener, ServerStatusListener
	{
		private boolean mCheckStart;
		private boolean mCheckStop;
		
		public RunStateMonitor()
		{
			// Daemon thread, so this monitor never keeps the process alive. It registers for
			// run-state events before its thread starts.
			this.setDaemon(true);
			mMediaControl.addStateListener(this);
		}
		
		@Override
		public void run()
		{
			ServerContext svrCtxt = null;
			boolean account;
			boolean prevRunning;
			boolean checkStart;
			boolean checkStop;
			
			while (true)
			{
				// Sleeps until a callback raises a start or stop check, then copies and clears
				// both flags under the lock. Events that arrive while a check is running are kept
				// for the next pass rather than lost.
				synchronized (this)
				{
					while (!mCheckStart && !mCheckStop)
					{
						try
						{
							this.wait();
						}
						catch (InterruptedException ie)
						{}
					}
					
					checkStart = mCheckStart;
					mCheckStart = false;
					checkStop = mCheckStop;
					mCheckStop = false;
				}
				
				// The previous state is kept so the listeners hear only real transitions: started
				// on false to true, stopping on true to false.
				prevRunning = mRunning;
				
				// If media control is not running, the local server is always reported as not
				// running, whatever flags were raised.
				if (mMediaControl.getRunState() != MediaControl.RunState.RUNNING)
				{
					mRunning = false;
				}
				else if (checkStart && (checkStop || !mRunning))
				{
					// One server context is reused across checks. A new one is created only when
					// there is none yet or the old one has been closed.
					if (svrCtxt == null || svrCtxt.isClosed())
					{
						svrCtxt = mMediaControl.createServerContext();
						if (svrCtxt != null)
							svrCtxt.addServerStatusListener(this);
					}
					
					account = false;
					
					if (svrCtxt != null)
					{
						int count = svrCtxt.getCount();
						int i = count;
						// Walks the servers from the last index down. Indexes that cannot be
						// selected are skipped.
						while (--i >= 0)
						{
							if (!svrCtxt.goIndex(i))
								continue;
							
							String isLocal = svrCtxt.extractMetadata(DeviceMetadata.IS_LOCAL_DEVICE, 0);
							// Only a server reporting IS_LOCAL_DEVICE as "true" counts as the
							// local server. Once it is found, this monitor stops listening for
							// server detection on that context.
							if ("true".equals(isLocal))
							{
								svrCtxt.removeServerStatusListener(this);
								account = true;
								break;
							}
						}
						
						mRunning = account;
					}
					else
					{
						mRunning = false;
						mCheckStart = true;
						try
						{
							Thread.sleep(500);
						}
						catch (InterruptedException ie)
						{}
					}
				}
				
				if (mRunning && !prevRunning)
				{
					mObservers.proxy().onLocalServerStarted(mThis);
				}
				else if (prevRunning && !mRunning)
				{
					mObservers.proxy().onLocalServerStopping(mThis);
				}
			}
		}
		
		@Override
		public void onRunStateChanged(MediaControl.RunState state)
		{
			synchronized (this)
			{
				switch (state)
				{
				case RUNNING:
					// A start check is raised when none is pending, or when a stop is pending, so
					// that a quick stop then start is still re-evaluated as a start.
					if (mCheckStop || !mCheckStart)
					{
						mCheckStart = true;
						this.notifyAll();
					}
					break;
				case STOPPED:
				case TERMINATING:
					if (!mCheckStop)
					{
						mCheckStop = true;
						this.notifyAll();
					}
					break;
				default:
					break;
				}
			}
		}

		@Override
		public void onCriticalError(String description)
		{
			// Any critical error is handled like a stop, so the next pass re-reads the run state
			// from media control.
			synchronized (this)
			{
				mCheckStop = true;
				this.notifyAll();
			}
		}
	
		@Override
		public void onServerDetected(ServerContext ctxt, Bookmark bm)
		{
			synchronized (this)
			{
				// A newly detected server triggers a start check only while the local server is
				// not yet known to be running.
				if (!mRunning && !mCheckStart)
				{
					mCheckStart = true;
					this.notifyAll();
				}
			}
		}
		
		@Override
		public void onNetworkConfigurationChanged()
		{}
	
		@Override
		public void onRestartPending(String reason) {}

		@Override
		public void onServerUpdated(ServerContext ctxt, Bookmark bm, Set<Bookmark> dirs) {}

		@Override
		public void onServerLost(ServerContext ctxt, Bookmark bm) {}

		@Override
		public void onServerOfflineLoaded(ServerContext ctxt, Bookmark bm)
		{}
	
	}
}
