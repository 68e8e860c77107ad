package com.pv.twonky.metadata;

import com.pv.twonky.mediacontrol.MediaType;
import com.pv.util.TextUtils;

/**
 * One resource (a DIDL-Lite res element) of a media object: the index-th value of the resource
 * keys of its metadata.
 */
public class MediaResource {

    /**
     * Interned so these constants and the keys Didl derives are the same String instances.
     */
    public static final String RESOURCE_URI = "Resource".intern();
    public static final String RESOURCE_PROTOCOL_INFO = "Resource@protocolInfo".intern();
    public static final String RESOURCE_DURATION = "Resource@duration".intern();
    public static final String RESOURCE_RESOLUTION = "Resource@resolution".intern();
    public static final String RESOURCE_SIZE = "Resource@size".intern();
    /** Set by the native layer to "true" for the resource that is the original, direct URL. */
    public static final String RESOURCE_DIRECT_URL = "Resource@pv:directURL".intern();
    /** Derived from the protocol info by MediaObjectMetadata.propertiesChanged. */
    public static final String RESOURCE_MIME_TYPE = "Resource@pv:mimeType".intern();
    public static final String RESOURCE_MEDIA_TYPE = "Resource@pv:mediaType".intern();

    /** DLNA conversion indicator of a transcoded resource, in the fourth protocol info field. */
    private static final String DLNA_CONVERTED = "DLNA.ORG_CI=1";

    private final MediaObjectMetadata mParent;
    private final int mIndex;

    public MediaResource(MediaObjectMetadata parent, int index) {
        mParent = parent;
        mIndex = index;
    }

    /**
     * Builds the media item described by DIDL-Lite metadata and returns its resource with the
     * URI; a URI the metadata does not list is added as a further resource. Without metadata the
     * item has the URI as its only resource.
     *
     * @throws IllegalArgumentException if the metadata cannot be parsed, or there is neither a URI
     *             nor a resource
     */
    public static MediaResource newMediaItem(String uri, String didl) {
        // No bookmark: this item comes from the given text, not from a server browse.
        MediaItemMetadata item = new MediaItemMetadata(null);
        if (!TextUtils.isEmpty(didl)) {
            Didl.parse(didl, item);
        }
        int count = item.getNumValues(RESOURCE_URI);
        int index = -1;
        // With a null URI the first resource is taken; otherwise the first whose URL equals it.
        for (int i = 0; i < count && index < 0; i++) {
            if (uri == null || uri.equals(item.getValue(RESOURCE_URI, i))) {
                index = i;
            }
        }
        if (index < 0) {
            if (TextUtils.isEmpty(uri)) {
                throw new IllegalArgumentException("No resource in metadata: " + didl);
            }
            // Appended after the listed resources. The other Resource@ keys stay null at this
            // index.
            index = count;
            item.setValue(RESOURCE_URI, index, uri);
        }
        // Computes the derived values, such as the MIME type, before the resource is handed out.
        item.propertiesChanged();
        return new MediaResource(item, index);
    }

    public MediaObjectMetadata getMediaObjectMetadata() {
        return mParent;
    }

    private String getValue(String key) {
        return mParent.getValue(key, mIndex);
    }

    public String getUrl() {
        return getValue(RESOURCE_URI);
    }

    public String getProtocolInfo() {
        return getValue(RESOURCE_PROTOCOL_INFO);
    }

    public String getMimeType() {
        return getValue(RESOURCE_MIME_TYPE);
    }

    public MediaType getMediaType() {
        return MediaType.fromString(getValue(RESOURCE_MEDIA_TYPE));
    }

    public String getDurationStr() {
        return getValue(RESOURCE_DURATION);
    }

    /**
     * The duration ("H:MM:SS[.fff]") in milliseconds, 0 if unknown. For example, "0:03:25.500"
     * gives 205500.
     */
    public long getDuration() {
        String duration = getDurationStr();
        long result = 0;
        if (duration != null) {
            String[] parts = duration.trim().split(":");
            if (parts.length == 3) {
                try {
                    // "1:02:03.5" gives (1*60+2)*60+3.5 = 3723.5 s. A value without exactly two
                    // colons gives 0.
                    double seconds = (Long.parseLong(parts[0]) * 60 + Long.parseLong(parts[1])) * 60 + Double.parseDouble(parts[2]);
                    // The cast drops any fraction of a millisecond.
                    result = (long) (seconds * 1000);
                } catch (NumberFormatException e) {
                    // not a duration: unknown
                }
            }
        }
        return result;
    }

    /** Size of the resource in bytes, 0 if unknown (or beyond an int). */
    public int getNumBytes() {
        String size = getValue(RESOURCE_SIZE);
        if (size != null) {
            try {
                // Sizes above 2147483647 (about 2 GiB) fail to parse and give 0.
                return Integer.parseInt(size.trim());
            } catch (NumberFormatException e) {
                // not a number: unknown
            }
        }
        return 0;
    }

    /** Whether the server converts the content for this resource (DLNA.ORG_CI=1). */
    public boolean isTranscoded() {
        String info = getProtocolInfo();
        // Matched anywhere in the protocol info string.
        return info != null && info.contains(DLNA_CONVERTED);
    }

    /** Width from the "WIDTHxHEIGHT" resolution, 0 if unknown. */
    public int getWidth() {
        return getResolutionPart(0);
    }

    public int getHeight() {
        return getResolutionPart(1);
    }

    private int getResolutionPart(int part) {
        String resolution = getValue(RESOURCE_RESOLUTION);
        if (resolution != null) {
            // "1920x1080" gives 1920 and 1080. Only a lower-case 'x' separates the two numbers.
            String[] parts = resolution.split("x");
            if (parts.length == 2) {
                try {
                    return Integer.parseInt(parts[part].trim());
                } catch (NumberFormatException e) {
                    // not a number: unknown
                }
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof MediaResource)) {
            return false;
        }
        MediaResource other = (MediaResource) obj;
        // Parent is compared by identity: the same URL under two metadata objects gives two
        // different resources. hashCode matches this.
        return mParent == other.mParent && mIndex == other.mIndex;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(mParent) * 31 + mIndex;
    }

    @Override
    public String toString() {
        return getUrl() + " (" + getProtocolInfo() + ")";
    }
}
