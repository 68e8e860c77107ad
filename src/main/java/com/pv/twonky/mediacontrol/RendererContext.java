package com.pv.twonky.mediacontrol;

import com.pv.twonky.metadata.MediaItemMetadata;
import com.pv.twonky.metadata.RendererMetadata;
import com.pv.util.DynamicProxy;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.Set;

/**
 * Methods of this interface may be wrapped by DynamicProxy for reporting, so added methods belong
 * on the interface.
 */
@DynamicProxy.ReportingInterface
public interface RendererContext {
	/** Index to append an item in the RendererAccess queue */
	static final int QUEUE_LAST_INDEX = Integer.MAX_VALUE;

	/** Active device property name associated to onDevicePropStatusEvent notifications. */
	static final String STATUS = "DmrPropStatus";

	/**
	 * Pairs with removeQueueStatusListener and removeAllQueueStatusListeners.
	 */
	public abstract void addQueueStatusListener(final QueueStatusListener l);

	/**
	 * Register a {@link RendererStatusListener} to be notified when a change occurs to the current instance.
	 * @param l the listening object
	 */
	public abstract void addRendererStatusListener(RendererStatusListener l);

	/**
	 * @param bookmark
	 *        the bookmark added to the item queue
	 * @return whether the item has been correctly appended to the internal queue
	 */
	public abstract boolean addToQueue(final Bookmark bookmark);

	/**
	 * @return whether the item has been correctly appended to the internal queue
	 */
	public abstract boolean addToQueue(final String objectId, final String parentId);

	/**
	 * @param bookmark
	 *        the bookmark to add to the queue
	 * @param listener
	 *        the callback to call when operation finishes or errors out
	 * @param timeout
	 *        the maximum amount of time to wait before stopping the command
	 * @return the context to monitor or abort the operation
	 */
	public abstract AsyncOperation addToQueueAsync(final Bookmark bookmark, final AsyncListener<?> listener, final long timeout);

	/**
	 * @param objectId
	 *        the new item added to the queue
	 * @param listener
	 *        the callback to call when operation finishes or errors out
	 * @param timeout
	 *        the maximum amount of time to wait before stopping the command
	 * @return the context to monitor or abort the operation
	 */
	public abstract AsyncOperation addToQueueAsync(final String objectId, final String parentId, final AsyncListener<?> listener, final long timeout);

	/**
	 * Checks if the resource indicated by the bookmark can be played by this renderer.
	 */
	public abstract boolean canPlay(final Bookmark bookmark);

	/**
	 * Checks if the renderer can play content from the given server.
	 */
	public abstract boolean canPlay(final ServerContext source);

	/**
	 * Checks if the specified url can remotely played by the renderer.
	 * 
	 * @param url
	 *        the resource to be remotely played
	 * @return {@code true} if the renderer can play the resource
	 */
	public abstract boolean canPlay(final String url);

	/**
	 * Indicates whether seeking in bytes is allowed.
	 * 
	 * @return {@code true} if seeking allowed, {@code false} otherwise
	 */
	public abstract boolean canSeekBytes();

	/**
	 * Indicates whether seeking in milliseconds is allowed.
	 * 
	 * @return {@code true} if seeking allowed, {@code false} otherwise
	 */
	public abstract boolean canSeekMillis();

	/**
	 * Synchronous form of clearQueueAsync; returns whether the queue was cleared.
	 */
	public abstract boolean clearQueue();

	/**
	 * A timeout bounds how long the command may run before it is stopped.
	 */
	public abstract AsyncOperation clearQueueAsync(AsyncListener<?> listener, long timeout);

	/**
	 * Clones the playable items referenced inside a folder of a server inside the RendererAccess queue
	 * 
	 * @param source
	 *        the source bookmark
	 * @param folder
	 *        the folder bookmark
	 * @param startIndex
	 *        the first item to be cloned
	 * @param count
	 *        the maximum number of items to be cloned
	 * @param listener
	 *        the callback to call when operation finishes or errors out
	 * @param timeout
	 *        the maximum amount of time to wait before stopping the command
	 * @return the context to monitor or abort the operation
	 */
	public abstract AsyncOperation cloneQueueAsync(Bookmark source, Bookmark folder, int startIndex, int count,
			AsyncListener<? super int[]> listener, long timeout);

	/**
	 * Closes this RendererAccess.
	 */
	public abstract void close();

	/**
	 * Creates dynamic metadata asynchronously.
	 */
	public abstract AsyncOperation createMetadataAsync(String id, String console, int mediaType, String title, String collection,
			String artist, String genre, String album, String trackNumber, String description, AsyncListener<? super String[]> listener, long timeout);

	/**
	 * Creates a dynamic metadata string.
	 */
	public abstract String createMetadataString(String id, String console, int mediaType, String title, String collection, String artist,
			String genre, String album, String trackNumber, String description);

	/**
	 * Creates a string that will contain a uri to access the resource with the given metadata information.
	 * 
	 * @return the url requested
	 */
	public abstract String createMetadataUrl(String id, String console, int mediaType, String title, String collection, String artist, String genre, String album, String trackNumber, String description);

	/**
	 * Creates a dynamic metadata string not bound to a renderer.
	 */
	public abstract String createRenderlessMetadataString(String id, String console, int mediaType, String title, String collection,
			String artist, String genre, String album, String trackNumber, String description);

	/**
	 * Creates a string that will contain a uri to access the resource with the given metadata information, not bound to
	 * a renderer.
	 */
	public abstract String createRenderlessMetadataUrl(String id, String console, int mediaType, String title, String collection, String artist,
			String genre, String album, String trackNumber, String description);

	/**
	 * Retrieves a resource from a remote resource.
	 * 
	 * @param url
	 *        the resource to retrieve
	 * @param offset
	 *        the starting position to retrieve the resource
	 * @param stream
	 *        where to copy data
	 * @return true if command sent without errors
	 */
	public abstract boolean download(final String url, int offset, final OutputStream stream);

	/**
	 * Enables or disables the preload notifications.
	 * 
	 * @param preload
	 *        if {@code true} the player will try to preload the next item in the queue.
	 * @param positionFromEnd
	 *        if {@code true}, notifications will be sent relative to the end of the current item.
	 * @return {@code false} if cannot set the parameters
	 */
	public abstract boolean enablePreloadNotifications(boolean preload, boolean positionFromEnd);

	/**
	 * Exports the current item queue to an OutputStream.
	 * 
	 * @param outputStream
	 *        the OutputStream where the queue is exported
	 * @return {@code false} in case of I/O error
	 */
	public abstract boolean exportQueue(final PlaylistFormat format, final OutputStream outputStream);

	/**
	 * Tries to extract the most of information from the stream provided
	 * 
	 * @param url
	 *        the url to inspect, can be a stream or local file
	 * @param timeout
	 *        the maximum allowed time
	 * @return a string with the result
	 */
	public abstract String extractMetadata(String url, int timeout);

	/**
	 * Extract the metadata for the queue item
	 * 
	 * @param host
	 *        the name of the host to extract metadata from
	 * @param timeout
	 *        the maximum allowed time
	 * @return a string with the result
	 */
	public abstract String extractQueueItemMetadata(String host, int timeout);

	/**
	 * Package-private. It is not declared public abstract like the other members.
	 */
	void fireKnownDevices();

	/**
	 * Unlike most async methods here, the source bookmark comes after the listener and timeout.
	 */
	public abstract AsyncOperation followMeAsync(AsyncListener<? super Object> listener, long timeout, Bookmark source);

	/**
	 * @return the device activation url
	 */
	public abstract String getActivationUrl();

	/**
	 * The keepRatio flag decides whether the thumbnail keeps its aspect ratio at iconSize.
	 */
	public abstract ThumbnailInfo getBestThumbnailUri(ThumbnailType type, String url, int iconSize, boolean keepRatio);

	/**
	 * Async form of getBestThumbnailUri; the ThumbnailInfo is delivered to the listener.
	 */
	public abstract AsyncOperation getBestThumbnailUriAsync(ThumbnailType type, String url, int iconSize, boolean keepRatio,
			AsyncListener<? super ThumbnailInfo> listener, long timeout);

	/**
	 * Gets the bookmark associated with the current renderer object.
	 * 
	 * @return the Renderer bookmark
	 */
	public abstract Bookmark getBookmark();

	/**
	 * @return the total number of media items into the item queue
	 */
	public abstract int getCount();

	/**
	 * Gets a device health status report by polling the remote device.
	 * 
	 * @return the device health status report in a string
	 */
	public abstract String getDeviceInfo();

	/**
	 * Gets the time delay between switching pictures in a slideshow.
	 * 
	 * @return the time delay between pictures in milliseconds
	 */
	public abstract long getGlobalSlideshowDelay();

	/**
	 * Global counterpart of getSlideshowTransitionWaitTime, paired with
	 * setGlobalSlideshowTransitionWaitTime.
	 */
	public abstract long getGlobalSlideshowTransitionWaitTime();

	/**
	 * @return the number of icons associated with this renderer
	 */
	public abstract int getIconCount();

	/**
	 * @param index
	 *        the index of the icon
	 * @return the icon information at the given index
	 */
	public abstract IconInfo getIconInfo(int index);

	/**
	 * @return the index of the next item to be played in the media queue
	 */
	public abstract int getIndex();

	/**
	 * @return the number of the items waiting to be played remaining in the queue
	 */
	public abstract int getItemsRemaining();

	/**
	 * Gets the maximum amount of decibels this renderer allows setting the volume to.
	 * 
	 * @return the maximum amount of decibels this renderer allows setting the volume to
	 */
	public abstract int getMaxVolumeDb();

	/**
	 * Gets the currently playing media information (if any).
	 * 
	 * @return the metadata info of the currently playing media
	 */
	public abstract String getMetadata();

	/**
	 * Retrieves metadata information for the specified item on the renderer.
	 * 
	 * @param startIndex
	 *        the first metadata to be retrieved
	 * @param count
	 *        the maximum number of files to be returned
	 * @param listener
	 *        the callback to call when operation finishes or errors out
	 * @param timeout
	 *        the maximum amount of time to wait before stopping the command
	 * @return the context to monitor or abort the operation
	 */
	public abstract AsyncOperation getMetadataAsync(int startIndex, int count, boolean includeSocial, AsyncListener<? super String> listener,
			long timeout);

	/**
	 * Gets the minimum amount of decibels this renderer allows setting the volume to.
	 * 
	 * @return the minimum amount of decibels this renderer allows setting the volume to
	 */
	public abstract int getMinVolumeDb();

	/**
	 * @return int with ParentalRating for the current renderer
	 */
	public abstract int getParentalRating();

	/**
	 * @return the index of the last played item in the queue
	 */
	public abstract int getPlayIndex();

	/**
	 * Returns the play modes currently set, as a set.
	 */
	public abstract EnumSet<PlayMode> getPlayModes();

	/**
	 * Returns the renderer's protocol information as a string.
	 */
	public abstract String getProtocolInfo();

	/**
	 * Gets the bookmark associated with an item already in the queue of the current renderer object.
	 * 
	 * @return the queued item bookmark
	 */
	public abstract Bookmark getQueueItemBookmark();

	/**
	 * @return the total number of items in the queue of the current renderer object.
	 */
	public abstract int getQueueItemCount();

	/**
	 * @return the index of the next item to be played in the media queue
	 */
	public abstract int getQueueItemIndex();

	/**
	 * @see #getMetadata()
	 */
	public abstract String getQueueItemMetadata();

	/**
	 * Retrieves metadata information for the specified item inside the renderer queue.
	 * 
	 * @param startIndex
	 *        the first metadata to be retrieved
	 * @param count
	 *        the maximum number of files to be returned
	 * @param listener
	 *        the callback to call when operation finishes or errors out
	 * @param timeout
	 *        the maximum amount of time to wait before stopping the command
	 * @return the context to monitor or abort the operation
	 */
	public abstract AsyncOperation getQueueItemMetadataAsync(int startIndex, int count, boolean includeSocial,
			AsyncListener<? super String> listener, long timeout);

	/**
	 * Gets the time delay between switching pictures in a slideshow.
	 * 
	 * @return the time delay between pictures in milliseconds
	 */
	public abstract long getSlideshowDelay();

	/**
	 * Per-renderer transition wait, in contrast to the global value.
	 */
	public abstract long getSlideshowTransitionWaitTime();

	/**
	 * Gets the current state of the renderer object.
	 * 
	 * @return the current state of the renderer object
	 */
	public abstract RendererState getState();

	/**
	 * Gets the current volumedb of the renderer.
	 * 
	 * @return the current volume db
	 */
	public abstract int getVolumeDb();

	/**
	 * Gets the current volume as a percentage of max volume.
	 * 
	 * @return the current volume set to the device specified
	 */
	public abstract int getVolumePercent();

	/**
	 * Changes the media item to be played on the current renderer.
	 * 
	 * @param bookmark
	 *        the bookmark of the item to be played
	 * @return {@code true} if command executed correctly
	 */
	public abstract boolean goBookmark(Bookmark bookmark);

	/**
	 * Changes the next media item to be played in the internal queue, if index is valid.
	 * 
	 * @param mIndex
	 *        the location inside the queue of the media item to play
	 * @return {@code true} if command executed correctly
	 */
	public abstract boolean goIndex(int mIndex);

	/**
	 * Changes the media item to be played on the current renderer.
	 * 
	 * @param bookmark
	 *        the bookmark of the item to be played
	 * @return {@code true} if command executed correctly
	 */
	public abstract boolean goQueueItemBookmark(Bookmark bookmark);

	/**
	 * Changes the next media item to be played in the internal queue, if index is valid.
	 * 
	 * @param mIndex
	 *        the location inside the queue of the media item to play
	 * @return {@code true} if command executed correctly
	 */
	public abstract boolean goQueueItemIndex(int mIndex);

	/**
	 * Import the current item queue from an InputStream.
	 * 
	 * @param source
	 *        the InputStream where the client puts the playlist to play
	 * @return {@code false} in case of I/O error
	 */
	public abstract boolean importQueue(final PlaylistFormat type, final InputStream source);

	/**
	 * Sets or gets an internal property related to the RendererAccess instance.
	 * 
	 * @param property
	 *        the property to query
	 * @param value
	 *        the new value of the property
	 * @return the value of the property associated with the input parameter
	 */
	public abstract int ioCtl(String property, int value);

	/**
	 * String-valued overload of the int ioCtl.
	 */
	public abstract String ioCtl(String property, String value);

	/**
	 * Gets an internal property related to the RendererAccess instance.
	 * 
	 * @param property
	 *        the property to query
	 * @return {@code false} in case of error querying the property
	 */
	public abstract boolean ioCtl(String property);

	/**
	 * Gets an internal property related to the RendererAccess instance.
	 * 
	 * @param property
	 *        the property to query
	 * @param listener
	 *        the callback to call when operation finishes or errors out
	 * @param timeout
	 *        the maximum amount of time to wait before stopping the command
	 * @return the context to monitor or abort the operation
	 */
	public abstract AsyncOperation ioCtlAsync(String property, AsyncListener<? super String> listener, long timeout);

	/**
	 * Sets or gets an internal property related to the RendererAccess instance.
	 */
	public abstract AsyncOperation ioCtlIntAsync(final String property, AsyncListener<? super Integer> listener, long timeout);

	/**
	 * Indicates whether the current renderer is still active.
	 * 
	 * @return {@code true} if the renderer is closed or not found anymore
	 */
	public abstract boolean isClosed();

	/**
	 * Retrieves the mute state of the RendererAccess.
	 * 
	 * @return {@code true} if the device is muted, {@code false} otherwise
	 */
	public abstract boolean isMuted();

	/**
	 * Check if a renderer supports DmrQAction control mode.
	 * 
	 * @return true if remote DMR device support DmrQAction control mode
	 */
	public abstract boolean isQueueControlled();

	/**
	 * @return {@code true} if a renderer is online and reachable, {@code false} otherwise
	 */
	public abstract boolean isRendererOnline();

	/**
	 * Returns the renderer's metadata as a typed object rather than as a string.
	 */
	public abstract RendererMetadata loadDeviceMetadata();

	/**
	 * Typed form of getQueueItemMetadata.
	 */
	public abstract MediaItemMetadata loadQueueItemMetadata();

	/**
	 * Moves the current queue item to the given index.
	 */
	public abstract boolean moveItemToIndex(final int index);

	/**
	 * Async form of moveItemToIndex.
	 */
	public abstract AsyncOperation moveItemToIndexAsync(final int index, final AsyncListener<?> listener, final long timeout);

	/**
	 * Pause the playback in the current renderer if the player is actually playing.
	 * 
	 * @return {@code true} if command executed correctly
	 */
	public abstract boolean pause();

	/**
	 * Pause the playback in the current renderer if the player is actually playing.
	 * 
	 * @param listener
	 *        the callback to call when operation finishes or errors out
	 * @param timeout
	 *        the maximum amount of time to wait before stopping the command
	 * @return the context to monitor or abort the operation
	 */
	public abstract AsyncOperation pauseAsync(AsyncListener<? super Object> listener, long timeout);

	/**
	 * Plays the current item in the item queue to the renderer selected.
	 * 
	 * @param modes
	 *        the play Mode configuration.
	 * @return {@code true} if command executed correctly
	 */
	public abstract boolean play(PlayMode... modes);

	/**
	 * Set form of play(PlayMode...).
	 */
	public abstract boolean play(Set<PlayMode> modes);

	/**
	 * Plays the given bookmark starting at mediaPositionMillis, with the modes passed as varargs.
	 */
	public abstract AsyncOperation playBookmarkFromPositionAsync(Bookmark mediaUri, long mediaPositionMillis,
			AsyncListener<? super Object> listener, long timeout, PlayMode... modes);

	/**
	 * Same operation with the modes passed as a Set; the parameter order differs from the varargs
	 * overload.
	 */
	public abstract AsyncOperation playBookmarkFromPositionAsync(Bookmark mediaUri, long mediaPositionMillis, Set<PlayMode> modes,
			AsyncListener<? super Object> listener, long timeout);

	/**
	 * Plays the current item in the item queue from the position indicated.
	 * 
	 * @return {@code true} if command executed correctly
	 */
	public abstract boolean playFromPosition(long positionMillis, PlayMode... modes);

	/**
	 * Set form of playFromPosition(long, PlayMode...).
	 */
	public abstract boolean playFromPosition(long positionMillis, Set<PlayMode> modes);

	/**
	 * Async form of playFromPosition, with varargs modes.
	 */
	public abstract AsyncOperation playFromPositionAsync(long position, AsyncListener<? super Object> listener, long timeout,
			PlayMode... modes);

	/**
	 * Async form of playFromPosition, with the modes passed as a Set.
	 */
	public abstract AsyncOperation playFromPositionAsync(long position, Set<PlayMode> modes, AsyncListener<? super Object> listener,
			long timeout);

	/**
	 * Retrieves a resource from a remote resource.
	 * 
	 * @param url
	 *        the resource to retrieve
	 * @param offset
	 *        the starting position to retrieve the resource
	 * @param outputStream
	 *        where to copy data
	 * @return true if command sent without errors
	 */
	public abstract boolean queueItemdownload(String url, int offset, OutputStream outputStream);

	/**
	 * Removes all queue status listeners from this renderer.
	 */
	public abstract void removeAllQueueStatusListeners();

	/**
	 * Pairs with addRendererStatusListener.
	 */
	public abstract void removeAllRendererStatusListeners();

	/**
	 * Removes the current item from the queue.
	 */
	public abstract boolean removeFromQueue();

	/**
	 * Async form of removeFromQueue.
	 */
	public abstract AsyncOperation removeFromQueueAsync(AsyncListener<?> listener, long timeout);

	/**
	 * Removes the item indicated by the bookmark requested from the queue.
	 * 
	 * @param bookmark
	 *        the bookmark of the item to remove
	 * @param listener
	 *        the callback to call when operation finishes or errors out
	 * @param timeout
	 *        the maximum amount of time to wait before stopping the command
	 * @return the context to monitor or abort the operation
	 */
	public abstract AsyncOperation removeFromQueueAsync(Bookmark bookmark, AsyncListener<?> listener, long timeout);

	/**
	 * Removes a listener registered with addQueueStatusListener.
	 */
	public abstract void removeQueueStatusListener(QueueStatusListener l);

	/**
	 * Unregister a {@code RendererStatusListener} from receiving asynchronous notifications from the current instance.
	 * @param l the listening object
	 */
	public abstract void removeRendererStatusListener(RendererStatusListener l);

	/**
	 * Resume the playback in the current renderer if the player is paused.
	 * 
	 * @return {@code true} if command executed correctly
	 */
	public abstract boolean resume();

	/**
	 * Resume the playback in the current renderer if the player is paused.
	 * 
	 * @param listener
	 *        the callback to call when operation finishes or errors out
	 * @param timeout
	 *        the maximum amount of time to wait before stopping the command
	 * @return the context to monitor or abort the operation
	 */
	public abstract AsyncOperation resumeAsync(AsyncListener<? super Object> listener, long timeout);

	/**
	 * Seeks the current media to the point expressed in bytes.
	 * 
	 * @param bytePosition
	 *        the position expressed in bytes
	 * @return {@code false} if the command cannot be sent
	 */
	public abstract boolean seekBytes(long bytePosition);

	/**
	 * Seeks the current media to the point expressed in bytes.
	 * 
	 * @param bytePosition
	 *        the position expressed in bytes
	 * @param listener
	 *        the callback to call when operation finishes or errors out
	 * @param timeout
	 *        the maximum amount of time to wait before stopping the command
	 * @return the context to monitor or abort the operation
	 */
	public abstract AsyncOperation seekBytesAsync(long bytePosition, AsyncListener<? super Object> listener, long timeout);

	/**
	 * Jumps the playback position of the current item to the point expressed in milliseconds.
	 * 
	 * @param millisTime
	 *        the position expressed in milliseconds
	 * @return {@code false} if the command cannot be sent
	 */
	public abstract boolean seekMillis(long millisTime);

	/**
	 * Jumps the playback position of the current item to the point expressed in milliseconds.
	 * 
	 * @param millisTime
	 *        the position expressed in milliseconds
	 * @param listener
	 *        the callback to call when operation finishes or errors out
	 * @param timeout
	 *        the maximum amount of time to wait before stopping the command
	 * @return the context to monitor or abort the operation
	 */
	public abstract AsyncOperation seekMillisAsync(long millisTime, AsyncListener<? super Object> listener, long timeout);

	/**
	 * Seeks the current media to the point expressed in percentage of its length.
	 * 
	 * @param percentPosition
	 *        the percentage relative to the current media of the new position
	 * @return {@code false} if the command cannot be sent
	 */
	public abstract boolean seekPercent(int percentPosition);

	/**
	 * Seeks the current media to the point expressed in percentage of its length.
	 * 
	 * @param percentPosition
	 *        the percentage relative to the current media of the new position
	 * @param listener
	 *        the callback to call when operation finishes or errors out
	 * @param timeout
	 *        the maximum amount of time to wait before stopping the command
	 * @return the context to monitor or abort the operation
	 */
	public abstract AsyncOperation seekPercentAsync(int percentPosition, AsyncListener<? super Object> listener, long timeout);

	/**
	 * Global setting for pausing when a slideshow ends.
	 */
	public abstract boolean setGlobalPauseSlideshowWhenDone(boolean enabled);

	/**
	 * Sets the time delay between switching pictures in a slideshow.
	 * 
	 * @param millis
	 *        the time delay between pictures in milliseconds
	 * @return {@code true} if operation successfully completed
	 */
	public abstract boolean setGlobalSlideshowDelay(long millis);

	/**
	 * Global counterpart of setSlideshowTransitionWaitTime.
	 */
	public abstract boolean setGlobalSlideshowTransitionWaitTime(long millis);

	/**
	 * Mutes or unmutes a group of renderers.
	 * 
	 * @param mute
	 *        the desired state of mute
	 * @param listener
	 *        the callback to call when operation finishes or errors out
	 * @param timeout
	 *        the maximum amount of time to wait before stopping the command
	 * @return the context to monitor or abort the operation
	 */
	public abstract AsyncOperation setGroupMutedAsync(boolean mute, Bookmark source, int startIndex, int count,
			AsyncListener<?> listener, long timeout);

	/**
	 * Sets the volume of a group of renderers as a percent of max volume.
	 * 
	 * @param volumePcnt
	 *        the new volume in percentage
	 * @param listener
	 *        the callback to call when operation finishes or errors out
	 * @param timeout
	 *        the maximum amount of time to wait before stopping the command
	 * @return the context to monitor or abort the operation
	 */
	public abstract AsyncOperation setGroupVolumePercentAsync(int volumePcnt, Bookmark source, int startIndex, int count,
			AsyncListener<?> listener, long timeout);

	/**
	 * Sets a metadata value of the current media.
	 * 
	 * @param id
	 *        the metadata id
	 * @param type
	 *        the metadata type
	 * @param value
	 *        new value in string format
	 * @return {@code false} if the command cannot be sent
	 */
	public abstract boolean setMetadata(final String id, int type, final String value);

	/**
	 * Sets a metadata value of the current media.
	 * 
	 * @param id
	 *        the metadata id
	 * @param type
	 *        the metadata type
	 * @param value
	 *        new value in string format
	 * @return the context to monitor or abort the operation
	 */
	public abstract AsyncOperation setMetadataAsync(String id, int type, String value, AsyncListener<?> listener, long timeout);

	/**
	 * Mutes the renderer
	 * 
	 * @param mute
	 *        the new mute state of the device
	 * @return {@code true} if the command terminates without errors
	 */
	public abstract boolean setMuted(boolean mute);

	/**
	 * Mutes the renderer
	 * 
	 * @param mute
	 *        the new mute state of the device
	 * @param listener
	 *        the callback to call when operation finishes or errors out
	 * @param timeout
	 *        the maximum amount of time to wait before stopping the command
	 * @return the context to monitor or abort the operation
	 */
	public abstract AsyncOperation setMutedAsync(boolean mute, final AsyncListener<? super Object> listener, final long timeout);

	/**
	 * Per-renderer counterpart of setGlobalPauseSlideshowWhenDone.
	 */
	public abstract boolean setPauseSlideshowWhenDone(boolean enabled);

	/**
	 * Varargs form; the Set overload takes the same modes.
	 */
	public abstract boolean setPlayModes(PlayMode... modes);

	/**
	 * Set form of setPlayModes.
	 */
	public abstract boolean setPlayModes(Set<PlayMode> modes);

	/**
	 * Async form of setPlayModes, with the listener and timeout before the varargs modes.
	 */
	public abstract AsyncOperation setPlayModesAsync(AsyncListener<? super Object> listener, long timeout, PlayMode... modes);

	/**
	 * Async form of setPlayModes, with the modes passed as a Set.
	 */
	public abstract AsyncOperation setPlayModesAsync(Set<PlayMode> modes, AsyncListener<? super Object> listener, long timeout);

	/**
	 * The reportInterval sets how often the listener is told of progress.
	 */
	public abstract boolean setProgressListener(ProgressListener listener, int reportInterval);

	/**
	 * Sets a metadata value of the current queue item.
	 * 
	 * @param id
	 *        the metadata id
	 * @param type
	 *        the metadata type
	 * @param value
	 *        new value in string format
	 * @return {@code false} if the command cannot be sent
	 */
	public abstract boolean setQueueItemMetadata(final String id, int type, final String value);

	/**
	 * Sets a metadata value of the current queue item.
	 * 
	 * @param id
	 *        the metadata id
	 * @param type
	 *        the metadata type
	 * @param value
	 *        new value in string format
	 * @return the context to monitor or abort the operation
	 */
	public abstract AsyncOperation setQueueItemMetadataAsync(String id, int type, String value, AsyncListener<?> listener, long timeout);

	/**
	 * Sets the time delay between switching pictures in a slideshow.
	 * 
	 * @param millis
	 *        the time delay between pictures in milliseconds
	 * @return {@code true} if operation successfully completed
	 */
	public abstract boolean setSlideshowDelay(long millis);

	/**
	 * Per-renderer counterpart of setGlobalSlideshowTransitionWaitTime.
	 */
	public abstract boolean setSlideshowTransitionWaitTime(long millis);

	/**
	 * Sets the volume in db to the device specified
	 * 
	 * @param volumedb
	 *        the new volume level in decibel units
	 * @return {@code true} if the command terminates without errors
	 */
	public abstract boolean setVolumeDb(int volumedb);

	/**
	 * Sets the volume in db to the device specified
	 * 
	 * @param volumedb
	 *        the new volume level in decibel units
	 * @param listener
	 *        the callback to call when operation finishes or errors out
	 * @param timeout
	 *        the maximum amount of time to wait before stopping the command
	 * @return the context to monitor or abort the operation
	 */
	public abstract AsyncOperation setVolumeDbAsync(int volumedb, AsyncListener<?> listener, long timeout);

	/**
	 * Sets the volume as a percent of max volumedb the renderer has
	 * 
	 * @param volumePcnt
	 *        the new volume in percentage unit scaled between the maximum and minimum value allowed by the renderer
	 * @return {@code true} if operation successfully completed
	 */
	public abstract boolean setVolumePercent(int volumePcnt);

	/**
	 * Sets the volume as a percent of max volumedb the renderer has
	 * 
	 * @param volumePcnt
	 *        the new volume in percentage
	 * @param listener
	 *        the callback to call when operation finishes or errors out
	 * @param timeout
	 *        the maximum amount of time to wait before stopping the command
	 * @return the context to monitor or abort the operation
	 */
	public abstract AsyncOperation setVolumePercentAsync(int volumePcnt, AsyncListener<?> listener, long timeout);

	/**
	 * Jumps quickly to the next item in the queue
	 * 
	 * @return index of the currently playing item in the queue
	 */
	public abstract int skipNext();

	/**
	 * Async form of skipNext; the result arrives as an int array.
	 */
	public abstract AsyncOperation skipNextAsync(AsyncListener<? super int[]> listener, long timeout);

	/**
	 * Jumps quickly to the previous item in the queue
	 * 
	 * @return index of the currently playing item in the queue
	 */
	public abstract int skipPrevious();

	/**
	 * Async form of skipPrevious; the result arrives as an int array.
	 */
	public abstract AsyncOperation skipPreviousAsync(AsyncListener<? super int[]> listener, long timeout);

	/**
	 * Stop the playback in the current renderer.
	 * 
	 * @return {@code true} if command executed correctly
	 */
	public abstract boolean stop();

	/**
	 * Stop the playback in the current renderer.
	 * 
	 * @param listener
	 *        the callback to call when operation finishes or errors out
	 * @param timeout
	 *        the maximum amount of time to wait before stopping the command
	 * @return the context to monitor or abort the operation
	 */
	public abstract AsyncOperation stopAsync(AsyncListener<? super Object> listener, long timeout);

	/**
	 * Wakes up the renderer.
	 * 
	 * @return {@code true} if the command executed correctly
	 */
	public abstract boolean wakeUpRenderer();
}
