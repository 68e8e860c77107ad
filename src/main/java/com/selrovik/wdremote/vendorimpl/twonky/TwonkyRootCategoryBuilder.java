package com.selrovik.wdremote.vendorimpl.twonky;

import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.twonky.metadata.MediaItemMetadata;

public class TwonkyRootCategoryBuilder {
	private static volatile TwonkyRootCategoryBuilder instance = null;

	private TwonkyRootCategoryBuilder() {
	}

	public static TwonkyRootCategoryBuilder getInstance() {
		if (null == instance) {
			synchronized (TwonkyRootCategoryBuilder.class) {
				if (null == instance) {
					instance = new TwonkyRootCategoryBuilder();
				}

			}
		}
		return instance;
	}

	/**
	 * Moves serverContext: on return it points at the first non-folder found, or wherever the
	 * descent ended. It returns 8 only if no type could be found.
	 */
	public int getRootCategoryType(ServerContext serverContext) {

		int category = 8;
		// descend through the first child of each folder until a non-folder type shows up
		while (serverContext.isDirectory()) {
			serverContext.goDirectory();
			int first_level_count = serverContext.getCount();

			// An empty folder stays a directory and has nothing to descend into, so the descent
			// ends here with no type found.
			if (first_level_count <= 0) {
				return category;
			}
			serverContext.goIndex(0);// go first level
			if (serverContext.getCurrentLevelMediaType().getCode() != 8) {
				category = serverContext.getCurrentLevelMediaType().getCode();
				return category;
			}
		}
		// Reached once the cursor is no longer on a directory; a media item's own metadata then
		// gives the category.
		if (serverContext.loadMetadata() != null && serverContext.loadMetadata() instanceof MediaItemMetadata) {
			MediaItemMetadata e = (MediaItemMetadata) serverContext.loadMetadata();
			category = e.getMediaType().getCode();
		}
		return category;
	}

}
