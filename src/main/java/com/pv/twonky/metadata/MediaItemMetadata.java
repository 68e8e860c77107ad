/*
 * Adds item-level views of the property map: a duration parsed lazily from an "h:mm:ss" string
 * into milliseconds, and a file extension taken from the resource URI. propertiesChanged clears
 * the cached duration and stores the extension again, so it must run after the underlying
 * properties change for the getters to see the new values.
 */
package com.pv.twonky.metadata;

import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.util.Log;
import com.pv.util.TextUtils;

public class MediaItemMetadata extends MediaObjectMetadata {

    private static final String TAG = "MediaItemMetadata";

    public static final String TRACK_NUMBER = "TrackNumber".intern();
    public static final String DURATION = "pv:duration".intern();
    public static final String SUPPORTED = "Supported".intern();
    public static final String TRACK_URI = "TrackURI".intern();
    public static final String EXTENSION = "pv:extension".intern();

    private static final int MAX_EXTENSION_LENGTH = 7;

    /**
     * Set once parsing has been tried, even if it failed, so a bad string is not parsed on every
     * call.
     */
    private boolean mDurationSet;
    private String mDurationStr = null;
    private long mDuration;

    public MediaItemMetadata(Bookmark bookmark) {
        super(bookmark);
    }

    public long getDuration() {

        if (!mDurationSet) {
            mDurationSet = true;
            mDurationStr = get(DURATION);
            if (TextUtils.isEmpty(mDurationStr)) {
                // Falls back to the resource-level duration when the item has none of its own.
                mDurationStr = get(MediaResource.RESOURCE_DURATION);
            }
            if (!TextUtils.isEmpty(mDurationStr)) {
                try {
                    // For "1:02:03.5": 1 hour, then 60*1+2 = 62 minutes, then 62*60+3.5 = 3723.5
                    // seconds, giving 3723500 ms.
                    String[] parts = mDurationStr.split(":");
                    mDuration = Long.parseLong(parts[0]);
                    mDuration = (60 * mDuration) + Long.parseLong(parts[1]);
                    double seconds = (60 * mDuration) + Double.parseDouble(parts[2]);
                    mDuration = (long) (seconds * 1000);
                } catch (Exception e) {
                    // Fewer than three parts or non-numeric parts end up here and are only logged.
                    Log.w(TAG, "Exception parsing duration: " + mDurationStr, e);
                }
            }
        }
        return mDuration;
    }

    public String getDurationStr() {
        if (!mDurationSet) {
            // Runs the lazy parse so mDurationStr reflects the same fallback lookup.
            getDuration();
        }
        return mDurationStr;
    }

    public String getTitle() {
        return get(TITLE);
    }

    @Override
    public void propertiesChanged() {
        super.propertiesChanged();
        mDuration = 0;
        mDurationSet = false;
        mDurationStr = null;
        // set extension property
        String resource = get(MediaResource.RESOURCE_URI);
        if (resource != null) {
            int index = resource.lastIndexOf('.') + 1;
            if (index > 0 && index >= resource.length() - MAX_EXTENSION_LENGTH) {
                put(EXTENSION, resource.substring(index));
            }
        }
    }

}
