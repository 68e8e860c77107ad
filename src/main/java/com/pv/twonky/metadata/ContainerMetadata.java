package com.pv.twonky.metadata;

import com.pv.twonky.mediacontrol.Bookmark;

/**
 * Metadata of a content directory container (folder, album, playlist ...).
 *
 * @see Metadata#newMediaObjectMetadata(Bookmark, boolean)
 */
class ContainerMetadata extends MediaObjectMetadata {

    /**
     * Package-private, so code outside this package gets one through
     * Metadata.newMediaObjectMetadata.
     */
    ContainerMetadata(Bookmark bookmark) {
        super(bookmark);
    }
}
