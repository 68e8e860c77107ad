package com.pv.twonky.mediacontrol;

import com.pv.twonky.metadata.Metadata;
import com.pv.twonky.metadata.ServerMetadata;
import com.pv.util.DynamicProxy;

import java.io.InputStream;
import java.io.OutputStream;

/** 
* Every server context is linked to a sever instance. It can be used to browse media in a content directory. 
**/
@DynamicProxy.ReportingInterface
public interface ServerContext
{
	/** 
	* Closes the server context and releases any resources allocated with it.
	**/
	void close();

	/** 
	* Returns whether the server context is closed or not.
	**/
	boolean isClosed();

	/** 
	* Removes all ServerStatusListeners that have been registered at this server context.
	**/
	void removeAllServerStatusListeners();

	/** 
	* Registers a ServerStatusListener to notify the client of status changes of this server.
	**/
	void addServerStatusListener( ServerStatusListener listener );

	/** 
	* Deregisters a ServerStatusListener.
	**/
	void removeServerStatusListener( ServerStatusListener listener );

	/** 
	* This method returns true if the server is still online and reachable.
	**/
	boolean isServerOnline();

	/** 
	* Fires an onServerDetected event with all currently known devices to all ServerStatusListeners registered at this server context.
	**/
	void fireKnownServers();

	/** 
	* Navigates to the root container of the current device.
	**/
	boolean goHome(); 

	/** 
	* Navigates in the currently opened directory.
	**/
	boolean goDirectory();

	/** 
	* Asynchronous version of goDirectory().
	* 
	* See also AsyncOperation.
	* @param listener The listener must implement an onSuccess event handler. This event handler is executed on success of the query.
	* @param timeout The timeout in milliseconds until an onError event occurs, if no response has been received from the server.
	**/
	AsyncOperation goDirectoryAsync( AsyncListener< ? > listener, long timeout );

	/** 
	* Navigates to the parent of the current container.
	**/
	boolean goParent();

	/** 
	* Async version of goParent.
	**/
	AsyncOperation goParentAsync( AsyncListener< ? > listener, long timeout );

	/** 
	* Returns the bookmark of the current container position. A bookmark contains the path to the current container. It can be used to navigate directly between containers.
	**/
	Bookmark getBookmark();
	/**
	 * Async version of getBookmark(); the listener receives the Bookmark of the current container.
	 */
	AsyncOperation getBookmarkAsync( AsyncListener< ? super Bookmark > listener, long timeout );

	/** 
	* Returns a temporary bookmark of the current position.
	**/
	Bookmark getTempBookmark();

	/** 
	* Navigates to a bookmarked container position.
	* @param bookmark The bookmark object that identifies the container to go to or a temporary bookmark that has been returned using ServerContext.getTempBookmark().
	**/
	boolean goBookmark( Bookmark bookmark);

	/** 
	* Async version of goBookmark().
	**/
	AsyncOperation goBookmarkAsync( Bookmark bookmark, AsyncListener< ? > listener, long timeout );

	/** 
	* Navigates to a bookmarked container position. Navigation is sorted with specified sort order.
	* @param bookmark The bookmark object that identifies the container to go to or a temporary bookmark that has been returned using ServerContext.getTempBookmark().
	* @param sortOrder a valid sort order, e.g. "+dc:title"
	* @param probeSort if true, a sort request is send as probe before, to evaluate, whether the server supports sorting.
	**/
	boolean goBookmarkSorted( Bookmark bookmark, String sortOrder, boolean probeSort );

	/** 
	* Async version of goBookmarkSorted().
	**/
	AsyncOperation goBookmarkSortedAsync( Bookmark bookmark, String sortOrder, boolean probeSort, AsyncListener< ? super Boolean > listener, long timeout );

	/** 
	* Reloads the metadata of the current container asynchronously.
	* @param listener an async listener to listen for this and potential other events
	* @param timeout Timeout of this asnyc operation.
	**/
	AsyncOperation reloadMetadataAsync( AsyncListener< ? > listener, long timeout );

	/** 
	* Returns true if the current item has sub items or if it is a container.
	**/
	boolean isDirectory();

	/** 
	* Returns the media type of the container items.
	**/
	MediaType getCurrentLevelMediaType();

	/** 
	* Returns the metadata (Didl-Lite) of the current level.
	**/
	String getMetadata();

	/** 
	* Async version of getMetadata().
	* @param start The first entry of the slice.				
	* @param count The count (number of entries) of the slice.				
	* @param forceReload If this flag is set to false, the current metadata is returned.
	* @param listen The listener receiving the metadata.
	* @param timeout The timeout in milliseconds.
	**/
	AsyncOperation getMetadataAsync( int start, int count, boolean forceReload, AsyncListener< ? super String > listen, long timeout );

	/** 
	* Returns the device data object of the currently browsed device.
	**/
	ServerMetadata loadDeviceMetadata();

	/** 
	* Returns the metadata of the currently loaded content directory.
	**/
	Metadata loadMetadata();

	/** 
	* Returns the upload protocol info for the given argument.
	**/
	String getUploadProtocolInfo( String xpathExpr );

	/** 
	* Returns all server URLs of the given type.
	* @param type the type of the server URLs
	**/
	String[] getServerUrls( ServerType type );
	/**
	 * Async version of getServerUrls(); the listener is typed to receive String results.
	 */
	AsyncOperation getServerUrlsAsync( ServerType type, AsyncListener< ? super String > listener, long timeout );

	/** 
	* Returns information about the device.
	**/
	String getDeviceInfo();

	/** 
	* Returns the index of the top container (current sub container) in the navigation history.
	**/
	int getIndex();

	/** 
	* Navigates to a position of the navigation history. See getLevelName() to show a label of that entry.
	* @param index The index of the position to navigate to.
	**/
	boolean goIndex( int index );

	/** 
	* Async version of goIndex().
	**/
	AsyncOperation goIndexAsync( int index, AsyncListener< ? > listener, long timeout );

	/** 
	* Returns the name (label) of the current level in the navigation tree.
	**/
	String getLevelName();

	/** 
	* Returns the level of the top container (current sub container) in the navigation history.
	**/
	int getLevel();

	/** 
	* Set the item request count for requesting a slice of data (paging), for both, search and flat browsing.
	* @param itemRequestCount The size that limits the response size of item
	**/
	boolean setItemRequestCount( int itemRequestCount );

	/** 
	* Set the global item request count for requesting a slice of data (paging) for this mediabrowser.
	* @param itemRequestCount The size that limits the response size of item
	**/
	boolean setGlobalItemRequestCount( int itemRequestCount );

	/** 
	* Returns the currently set itemRequestCount
	**/
	int getItemRequestCount();

	/** 
	* Returns the currently set global itemRequestCount
	**/
	int getGlobalItemRequestCount();

	/** 
	* Returns the item count of navigable items of a container.
	**/
	int getCount();

	/** 
	* Returns the sort capabilities of the current device.
	**/
	String[] getSortCapabilities();

	/** 
	* Sets the sort order.
	* @param sortOption The sort order to use.
	**/
	boolean setSortOption( String sortOption );

	/** 
	* Returns a list of the search capabilities.
	**/
	String[] getSearchCapabilities();

	/** 
	* Returns the path of the current item.
	**/
	String getItemPath();

	/** 
	* Extracts metadata of a directory object.
	* @param objectId The objectId of the directory object.
	* @param flags Flags controlling the extraction.
	**/
	String extractMetadata( String objectId, int flags );

	/** 
	* Set metadata of the current directory.
	* @param objectId The objectId of the directory to set the metadata to.
	* @param depth = 0 only metadata for the requested directory object without children
	* @param metadata The new metadata to set to the directory.
	**/
	boolean setMetadata( String objectId, int depth, String metadata );

	/** 
	* Async version of setMetadata
	* @param objectId The objectId of the directory to set the metadata to.
	* @param depth = 0 only metadata for the requested directory object without children
	* @param metadata The new metadata to set to the directory.
	* @param listener The listener must implement an onSuccess and onError event handler.
	* @param timeout The timeout in milliseconds until an error occured.
	**/
	AsyncOperation setMetadataAsync( String objectId, int depth, String metadata, AsyncListener< ? > listener, long timeout );

	/** 
	* Uploads an inputstream to the server.
	* @param data The input data stream that is read by the method and uploaded to the server.
	* @param checkSum checkSum for upload validation.
	* @param MIMEType The MIME type of the uploaded data
	* @param fileSize file size in bytes
	* @param flags Upload flags.
	**/
	Bookmark upload( InputStream data, String checkSum, String MIMEType, int fileSize, int flags );

	/** 
	* Creates a new bookmark for a specified object.
	**/
	Bookmark createBookmark( String objectId );

	/** 
	* Deletes the current media item on the server.
	**/
	boolean deleteObject();

	/** 
	* Deletes a server object asynchronously.
	* @param item The server item that should be deleted.
	* @param listener The listener listens for an success or error event.
	**/
	AsyncOperation deleteObjectAsync( Bookmark item, AsyncListener< ? > listener, long timeout );

	/** 
	* Creates a new playlist with the specified title at the current device.
	* @param playlistTitle The title of the new playlist.
	**/
	Bookmark createPlaylist( String playlistTitle, MediaType mediaType );
	/**
	 * Creates the playlist under the container given by targetBookmark instead of choosing it by
	 * media type.
	 */
	Bookmark createPlaylist( String playlistTitle, Bookmark targetBookmark );
	/**
	 * Same as above, with the target folder and the result given as object id strings.
	 */
	String createPlaylist( String playlistTitle, String targetFolder );

	/** 
	* Uploads the given playlist datastream to the target device.
	* @param data The binary data of the upploaded file.
	* @param checkSum checkSum for upload validation
	* @param mediaType The media type of the playlist
	* @param playlistFormat The format of the playlist
	* @param length length of the inputstream
	* @param uploadMode Flags for upload mode
	**/
	Bookmark uploadPlaylist( InputStream data, String checkSum, MediaType mediaType, PlaylistFormat playlistFormat, int length, int uploadMode );
	/**
	 * Async playlist upload using a target title; the listener receives the Bookmark of the new
	 * playlist.
	 */
	AsyncOperation uploadPlaylistAsync( String targetTitle, AsyncListener< ? super Bookmark > listener, long timeout );

	/** 
	* Removes an item from a playlist.
	*/
	boolean removeFromPlaylist( Bookmark playlistItem );
	/**
	 * Same as above, with the playlist item named by its object id.
	 */
	boolean removeFromPlaylist( String playlistItemObjectId );

	/** 
	* Moves an playlistItem to a new position
	* @param playlistItemBookmark bookmark of an playlistItem.
	* @param playlistItemObjectId objectID of an playlistItem.
	* @param newPosition numbering for the playlistItems starts with 0.
	**/
	int movePlaylistItem( Bookmark playlistItemBookmark, int newPosition);
	/**
	 * Same as above, with the playlist item named by its object id.
	 */
	int movePlaylistItem( String playlistItemObjectId, int newPosition);

	/** 
	* Returns the number of entries in a playlist.
	* @param playlistBookmark The bookmark of the playlist, where the entriecount should be retrieved
	* @param playlistObjectId objectId of the playlist, where the entriecount should be retrieved
	**/
	int getNumPlaylistItems( Bookmark playlistBookmark );
	/**
	 * Same as above, with the playlist named by its object id.
	 */
	int getNumPlaylistItems( String playlistObjectId );

	/** 
	* Returns the position of the playlistItem in the playlist.
	* @param playlistItemBookmark A playlistItemBookmark of an item of a playlist.
	**/
	int getPlaylistItemPosition( Bookmark playlistItemBookmark );
	/**
	 * Same as above, with the playlist item named by its object id.
	 */
	int getPlaylistItemPosition( String playlistItemObjectId );

	/** 
	* Add an item to a playlist.
	* @param playlistObjectId The objectId of the playlist, where the item should be added.
	* @param bookmarkObjectId Object-ID of a media item, which should be added to the playlist.
	* @param position 0-based position of the object in the playlist.
	**/
	Bookmark addToPlaylist( Bookmark playlistBookmark, Bookmark bookmark, int position );
	/**
	 * Same as above, without a position argument.
	 */
	Bookmark addToPlaylist( Bookmark playlistBookmark, Bookmark bookmark );
	/**
	 * Object id form of the bookmark version, with a position.
	 */
	String addToPlaylist( String playlistObjectId, String bookmarkObjectId, int position );
	/**
	 * Object id form, without a position.
	 */
	String addToPlaylist( String playlistObjectId, String bookmarkObjectId );
	/**
	 * Adds several items in one call and returns an int instead of a Bookmark.
	 */
	int addToPlaylist( Bookmark playlistBookmark, Bookmark[] bookmarkArray );
	/**
	 * Object id form of the multi item add; also returns an int.
	 */
	int addToPlaylist( String playlistObjectId, String[] playlistItemObjectIdArray );

	/** 
	* Add a complete container (objectID) to a playlist
	* @param playlistObjectId The objectID of the playlist, where the item should be added. The string containing the objectId of the playlist object.
	* @param containerObjectId The objectID of the container, which should be added to the playlist.
	**/
	int addContainerToPlaylist( Bookmark playlistBookmark, Bookmark containerBookmark );
	/**
	 * Same as above, with the playlist and the container named by object ids.
	 */
	int addContainerToPlaylist( String playlistObjectId, String containerObjectId );

	/** 
	* Starts a search request on the currently selected media object
	* @param didlLight The search query.
	**/
	boolean search( String didlLight );
	/**
	 * Async version of search().
	 */
	AsyncOperation searchAsync( String didlLight, AsyncListener< ? > listener, long timeout );

	/** 
	* Start a search request on current level only (non recursive).
	* @param didlLight The search query.
	**/
	boolean searchLevel( String didlLight );
	/**
	 * Async version of searchLevel().
	 */
	AsyncOperation searchLevelAsync( String didlLight, AsyncListener< ? > listener, long timeout );

	/** 
	* Enables rating content browsing.
	**/
	boolean enableRatingContentBrowsing();

	/** 
	* Disables rating content browsing.
	**/
	boolean disableRatingContentBrowsing();

	/** 
	* Download a file
	* @param url The url to get the file from.
	* @param length The length of the data.
	* @param outStream The stream the downloaded data is written to.
	**/
	boolean download( String url, int length, OutputStream outStream );

	/** 
	* Returns the best matching thumbnail.
	**/
	ThumbnailInfo getBestThumbnailUri( ThumbnailType type, String targetPath, int size, boolean jpegEncoded );
	/**
	 * Async version of getBestThumbnailUri(); the listener receives a ThumbnailInfo.
	 */
	AsyncOperation getBestThumbnailUriAsync( ThumbnailType type, String targetPath, int size, boolean jpegEncoded, AsyncListener< ? super ThumbnailInfo > listener, long timeout );

	/** 
	* Returns an ioctl command through MediaControl native settings like version info.
	**/
	int ioCtl( String ioctl, int ioctlValue );
	/**
	 * Form that takes no value and returns a boolean.
	 */
	boolean ioCtl( String ioctl );
	/**
	 * Async ioCtl whose listener receives a String.
	 */
	AsyncOperation ioCtlAsync( String ioctl, AsyncListener< ? super String > listener, long timeout );
	/**
	 * Async ioCtl whose listener receives an Integer.
	 */
	AsyncOperation ioCtlIntAsync( String ioctl, AsyncListener< ? super Integer > listener, long timeout );

	/** 
	* Returns an ioctl command through MediaControl native settings like version info.
	**/
	String ioCtl( String ioctl, String ioctlValue );

	/** 
	* Returns the number of icons available on the server.
	**/
	int getIconCount();

	/** 
	* Returns information about an icon available on the server.
	* @param iconIndex
	**/
	IconInfo getIconInfo( int iconIndex );

	/** 
	* Get client bookmark from mapping to the device well known bookmark. Not all devices have all these specified
	**/
	Bookmark getKnownBookmarkMapping( WellKnownBookmark wkBookmark );

	/** 
	* Sends a wake up signal to the server
	**/
	boolean wakeUpServer();

	/**
	 * Checks the user and password and returns a MediaControlResult.
	 */
	MediaControlResult multiuserCheckAccess( String user, String pass );

	/**
	 * Logs in with the user and password and returns a MediaControlResult.
	 */
	MediaControlResult multiuserLogin( String user, String pass );

	/**
	 * Logs out and returns a MediaControlResult.
	 */
	MediaControlResult multiuserLogout();

	/** 
	* Defines a progress listener.
	* @param progressListener The listener that should be called on progress
	* @param progressMask A mask for the progress that should be reported.
	**/
	boolean setProgressListener( ProgressListener progressListener, int progressMask );
}
