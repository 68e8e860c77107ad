/*
 * Describes a media server device: the bookmark is handed unchanged to DeviceMetadata, and
 * getObjectType always answers SERVER.
 */
package com.pv.twonky.metadata;

import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.ObjectType;

/**
 * Device metadata of a media server.
 */
public class ServerMetadata extends DeviceMetadata {

    public ServerMetadata(Bookmark bookmark) {
        super(bookmark);
    }

    @Override
    public ObjectType getObjectType() {
        return ObjectType.SERVER;
    }
}
