/*
 * Supplies empty bodies for three of the four ServerStatusListener callbacks, so a subclass
 * overrides only the events it needs but must still implement onServerOfflineLoaded itself.
 */
package com.pv.twonky.mediacontrol;

import java.util.Set;

public abstract class ServerStatusAdapter implements ServerStatusListener {

	@Override
	public void onServerDetected( ServerContext serverObj, Bookmark serverBookmark ) {
	}

	@Override
	public void onServerUpdated( ServerContext serverObj, Bookmark serverBookmark,
			Set<Bookmark> createdDirectoryBookmarks ) {
	}

	@Override
	public void onServerLost( ServerContext serverObj, Bookmark serverBookmark ) {
	}

}
