package com.pv.twonky.localserver;

import com.pv.util.DynamicProxy;

import java.util.Collection;
import java.util.Map;

@DynamicProxy.ReportingInterface
public interface LocalServer {
	/**
	 * Each constant carries the lowercase word that toString returns, so code that builds strings
	 * from these values depends on those exact spellings.
	 */
	static public enum ServerManagedDirectory {
		VIDEO_DIR ("video"),
		MUSIC_DIR ("music"),
		PICTURE_DIR ("picture");

		String mValue;
		ServerManagedDirectory(String value) {
			mValue = value;
		}

		public String toString() {
			return mValue;
		}
	};

	public String getName();

	public String getVersion();

	/**
	 * Reports whether a content scan is currently in progress.
	 */
	boolean isScanning();

	boolean isRunning();

	public ShareSettings getDefaultShareSettings();

	/**
	 * Rescan content directory.
	 * @return Success.
	 */
	boolean rescan();

	/**
	 * Devices the server has seen on the network, as opposed to the devices returned by
	 * getSupportedDevices.
	 */
	Collection<ClientDevice.DiscoveredDevice> getDiscoveredDevices();

	Collection<ClientDevice.SupportedDevice> getSupportedDevices();

	/**
	 * Overload that takes a discovered device; passing false as isBlock lifts an existing block.
	 */
	boolean blockDeviceAccess(ClientDevice.DiscoveredDevice device, boolean isBlock);
	/**
	 * Blocks device identified. 
	 * @param isBlock Block or unblock.
	 * @return Success.
	 */
	boolean blockDeviceAccess(ClientDevice.DeviceIdentifierType identifierType, String identifier, boolean isBlock);

	/**
	 * Retrieve content path for given bookmark.
	 * @param bookmark 
	 * @return Full path to file referenced by bookmark.
	 */
	public String getLocalFileUrl(String bookmark);
	
	/**
	 * Retrieve identifier for given bookmark.  
	 * @param bookmark 
	 * @return Identifier for the given item.
	 */
	public String getLocalFileObjectID(String bookmark);

	/**
	 * Retrieve bookmark from full path of a local file.  
	 * @param url The file:// url of the local file requested.
	 * @return The associated bookmark for the requested resource.
	 */
	public String getLocalFileBookmark(String url);
	
	/**
	 * Returns whether the local file with this identifier was deleted.
	 */
	boolean deleteLocalFile(String id);

	/**
	 * Reads a single server option by key; see getAllOptions to read every option at once.
	 */
	public String getOption(LocalServerOption option);
	/**
	 * Returns whether the server accepted the new value for the option.
	 */
	boolean setOption(LocalServerOption option, String value);
	public Map<LocalServerOption,String> getAllOptions();

	/**
	 * Get layout of content directory.
	 * @return Share settings of the content directory. The content directory is a comma separated list of directories. 
	 * 				Prepending a directory with "+A|" shares that directory completely.
	 * 				"+M|" prepend a directory to share only music from that directory.
	 * 				"+V|" prepend a directory to share only that directory's videos.
	 * 				"+P|" prepend a directory to share only that directory's pictures.
	 * 				"+m|" prepend a directory to share only that directory's videos and pictures.
	 * 				"+v|" prepend a directory to share only that directory's music and pictures.
	 * 				"+p|" prepend a directory to share only that directory's music and videos.
	 * 				-| prepend a directory to remove a directory from sharing
	 * 				A blank directory string represents a non-sharing Media Node. 
	 */
	ShareSettings getCurrentShareSettings();

	/**
	 * Overwrite existing content directory config.
	 * @param shareSettings New share settings. The format is the same as {@link #getCurrentShareSettings()}.
	 * @return True on success.
	 */
	boolean setShareSettings(ShareSettings shareSettings);

	/**
	 * Manage a server managed dir.
	 * @param dir Server managed directory type.
	 * @param enable Start or stop sharing dir.
	 * @return Error, if any, when applying server managed dir settings.
	 */
	String setServerManagedDirectorySharing(ServerManagedDirectory dir, boolean enable);

	/**
	 * Number of shares that include music; the video and picture counts below work the same way
	 * for their own media type.
	 */
	public int getMusicShareCount();
	public int getVideoShareCount();
	public int getPictureShareCount();

	/**
	 * Returns whether the server accepted the new name.
	 */
	boolean setName(String newName);

	/**
	 * The parameter name suggests network changes, but any LocalServerListener can be registered
	 * here.
	 */
	void addLocalServerListener(LocalServerListener networkChangeNotifier);

	void removeLocalServerListener(LocalServerListener networkChangeNotifier);
}
