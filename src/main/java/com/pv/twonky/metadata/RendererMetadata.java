/*
 * Device metadata whose object type is always RENDERER, whatever UPnP class its values hold.
 */
package com.pv.twonky.metadata;

import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.ObjectType;

/**
 * Device metadata of a media renderer.
 */
public class RendererMetadata extends DeviceMetadata {

    public RendererMetadata(Bookmark bookmark) {
        super(bookmark);
    }

    @Override
    public ObjectType getObjectType() {
        return ObjectType.RENDERER;
    }
}
