package com.pv.twonky.mediacontrol;

import java.util.Set;

/**
* ServerStatusListener must be implemented by listening class in order to receive notifications of devices that are detect, updated or lost by MediaControl. Following methods will be called by MediaControl in connection with recent infomation of devices:
* 
* - On detection of new server onServerDetected() is invoked.
* - If Metadata of device updated, onServerUpdated() will be invoked.
* - During device offline list load onServerOfflineLoaded() will be invoked.
* - On loss of a device onServerLost() is response.
**/
public interface ServerStatusListener
{
	/** 
	* Called if a new device has been detected.
	**/
	void onServerDetected( ServerContext serverObj, Bookmark serverBookmark );

	/** 
	* Called if information of a device have been updated.
	**/
	void onServerUpdated( ServerContext serverObj, Bookmark serverBookmark, Set<Bookmark> createdDirectoryBookmarks );

	/** 
	* Called when a device has been lost.
	**/
	void onServerLost( ServerContext serverObj, Bookmark serverBookmark );

	/** 
	* Called when loading from offline list is finished.
	**/
	void onServerOfflineLoaded( ServerContext serverObj, Bookmark serverBookmark );
}
