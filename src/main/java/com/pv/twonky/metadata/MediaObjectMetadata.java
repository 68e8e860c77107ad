/*
 * Gives a media object typed, cached access to its property map: multi-valued tags as arrays, a
 * parsed date, and resources built from the indexed resource properties. propertiesChanged clears
 * every cache and derives each resource's MIME type and media type from its protocolInfo string.
 * The first resource's type becomes the object's MEDIA_TYPE. Getters rebuild their caches on the
 * next call, so properties changed without a later propertiesChanged leave stale results.
 */
package com.pv.twonky.metadata;

import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaType;
import com.pv.util.Log;
import com.pv.util.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class MediaObjectMetadata extends Metadata {

    private static final String TAG = "MediaObjectMetadata";

    public static final String OBJECT_ID = "Object@id".intern();
    public static final String PARENT_ID = "Object@parentID".intern();

    public static final String ARTIST = "Artist".intern();
    public static final String ARTIST_COUNT = "Artist.Count".intern();
    public static final String CREATOR = "Creator".intern();
    public static final String ALBUM = "Album".intern();
    public static final String ALBUM_COUNT = "Album.Count".intern();
    public static final String ALBUM_ART_URI = "AlbumArtURI".intern();
    public static final String ALBUM_ART_URI_COUNT = "AlbumArtURI.Count".intern();
    public static final String GENRE = "Genre".intern();
    public static final String GENRE_COUNT = "Genre.Count".intern();
    public static final String RESOURCE_COUNT = "Resource.Count".intern();
    public static final String MEDIA_TYPE = "MediaType".intern();
    public static final String DATE = "Date".intern();
    public static final String USER_RATING = "UserRating".intern();

    public static final String PERSISTENT_BOOKMARK = "PersistentBookmark".intern();
    public static final String ORIGIN_SERVER_BOOKMARK = "OriginServerBookmark".intern();

    /**
     * SimpleDateFormat is not thread-safe, so every use synchronizes on this shared instance.
     */
    private static DateFormat sDateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Maps protocolInfo substrings to media types. Iteration follows insertion order, so if two
     * keys both match, the one added first wins.
     */
    private static Map<String, String> sMediaTypeMap = new LinkedHashMap<String, String>();

    private String[] mGenres;
    private String[] mArtists;
    private String[] mAlbums;
    private String[] mAlbumArtUris;
    private boolean mDateSet;
    private Date mDate;
    private Map<String, MediaResource> mMediaItems;
    private MediaResource mDirectMediaItem;
    private MediaResource mDefaultMediaItem;

    static {
        // Playlist MIME types are inserted before "audio/", so "audio/x-mpegurl" maps to a
        // playlist, not to audio.
        sMediaTypeMap.put("application/vnd.ms-wpl", MediaType.PLAYLIST.toString());
        sMediaTypeMap.put("audio/x-mpegurl", MediaType.PLAYLIST.toString());
        sMediaTypeMap.put("video/", MediaType.VIDEO.toString());
        sMediaTypeMap.put("audio/", MediaType.AUDIO.toString());
        sMediaTypeMap.put("image/", MediaType.IMAGE.toString());
        sMediaTypeMap.put("application/ogg", MediaType.AUDIO.toString());
    }

    MediaObjectMetadata(Bookmark b) {
        super(b);
    }

    @Override
    public String getName() {
        return get(TITLE);
    }

    public MediaType getMediaType() {
        return MediaType.fromString(get(MEDIA_TYPE));
    }

    /*===========*/
    /*= MEDIA   */
    /*= ITEMS   */
    /*===========*/

    public MediaResource getDirectMediaItem() {
        getResources();
        return mDirectMediaItem;
    }

    public MediaResource getDefaultMediaItem() {
        getResources();
        return mDefaultMediaItem;
    }

    public Map<String, MediaResource> getResources() {
        // Built once after each properties change. The count is the number of resource URI values,
        // and each MediaResource reads its data by its index i.
        if (mMediaItems == null) {
            mMediaItems = new LinkedHashMap<String, MediaResource>();
            int size = getNumValues(MediaResource.RESOURCE_URI);
            for (int i = 0; i < size; i++) {
                MediaResource mi = new MediaResource(this, i);
                // Keyed by URL: when two resources share a URL, the later object replaces the
                // earlier one's value but keeps its position.
                mMediaItems.put(mi.getUrl(), mi);
                // A direct resource becomes both direct and default, and if several are flagged
                // the last wins. Otherwise index 0 is the default, so [a, b(direct)] gives default
                // b.
                if (getAsBoolean(MediaResource.RESOURCE_DIRECT_URL, i, false)) {
                    mDirectMediaItem = mi;
                    mDefaultMediaItem = mi;
                } else if (i == 0) {
                    mDefaultMediaItem = mi;
                }
            }
        }
        return mMediaItems;
    }

    /*====================*/
    /*= OTHER PROPERTIES */
    /*====================*/

    public java.util.Date getDate() {
        if (!mDateSet) {
            // The flag is set before parsing, so a failed parse is not retried and getDate keeps
            // returning null.
            mDateSet = true;
            String str = get(DATE);
            if (!TextUtils.isEmpty(str)) {
                try {
                    synchronized (sDateFormatter) {
                        mDate = sDateFormatter.parse(str);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Exception parsing date: " + str, e);
                }
            }
        }
        return mDate;
    }

    public String getGenre() {
        return get(GENRE);
    }

    public String[] getGenres() {
        if (mGenres == null) {
            mGenres = getAsStringArray(GENRE);
        }
        return mGenres;
    }

    public String getArtist() {
        return get(ARTIST);
    }

    public String[] getArtists() {
        if (mArtists == null) {
            mArtists = getAsStringArray(ARTIST);
        }
        return mArtists;
    }

    public String getAlbum() {
        return get(ALBUM);
    }

    public String[] getAlbums() {
        if (mAlbums == null) {
            mAlbums = getAsStringArray(ALBUM);
        }
        return mAlbums;
    }

    public String getAlbumArtUri() {
        return get(ALBUM_ART_URI);
    }

    public String[] getAlbumArtUris() {
        if (mAlbumArtUris == null) {
            mAlbumArtUris = getAsStringArray(ALBUM_ART_URI);
        }
        return mAlbumArtUris;
    }

    /*=========*/
    /*= OTHER */
    /*=========*/

    @Override
    public void propertiesChanged() {
        super.propertiesChanged();
        mDate = null;
        mGenres = null;
        mArtists = null;
        mAlbums = null;
        mAlbumArtUris = null;
        mDateSet = false;
        mMediaItems = null;
        mDirectMediaItem = null;
        mDefaultMediaItem = null;
        // count is the resource index, so the i-th protocolInfo fills the i-th resource's MIME
        // type and media type slots.
        List<String> list = getStringListMap().get(MediaResource.RESOURCE_PROTOCOL_INFO);
        if (list != null) {
            int count = 0;
            for (String str : list) {
                String mimeType = getMimeType(str);
                if (!TextUtils.isEmpty(mimeType)) {
                    setValue(MediaResource.RESOURCE_MIME_TYPE, count, mimeType);
                }
                String mediaType = getMediaType(str);
                if (!TextUtils.isEmpty(mediaType)) {
                    setValue(MediaResource.RESOURCE_MEDIA_TYPE, count, mediaType);
                    // Only the first resource decides MEDIA_TYPE. If it has no recognized type,
                    // MEDIA_TYPE is left unchanged.
                    if (count == 0) {
                        put(MEDIA_TYPE, mediaType);
                    }
                }
                count += 1;
            }
        }
    }

    private String getMimeType(String propertiesStr) {
        if (propertiesStr != null) {
            // Returns the third colon-separated field: "http-get:*:audio/mpeg:*" gives
            // "audio/mpeg". With fewer than three colons it returns null.
            int begin = propertiesStr.indexOf(':') + 1;
            if (begin > 0) {
                begin = propertiesStr.indexOf(':', begin) + 1;
                if (begin > 0) {
                    int end = propertiesStr.indexOf(':', begin);
                    if (end > 0) {
                        return propertiesStr.substring(begin, end);
                    }
                }
            }
        }
        return null;
    }

    private String getMediaType(String propertiesStr) {
        if (propertiesStr != null) {
            for (Map.Entry<String, String> entry : sMediaTypeMap.entrySet()) {
                // Matches the key anywhere in the string and returns the first hit in insertion
                // order, so "http-get:*:audio/x-mpegurl:*" yields the playlist type before
                // "audio/" is tried.
                if (propertiesStr.contains(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    @Override
    void addToString(StringBuilder sb) {
        int size = getResources().size();
        // Prints "0 resources\n" for an item with none, "1 resource: " and the resource for one,
        // and "N resources:\n" with indented lines for more. Non-item objects without resources
        // print nothing.
        if (size > 0 || this instanceof MediaItemMetadata) {
            sb.append(size);
            sb.append(" resource");
            if (size == 0) {
                sb.append("s\n");
            } else if (size == 1) {
                sb.append(": ");
            } else {
                sb.append("s:\n  ");
            }
            for (MediaResource mi : getResources().values()) {
                sb.append(mi.toString());
                sb.append("\n  ");
            }
        }
    }

    public String getPersistentBookmarkString() {
        return get(PERSISTENT_BOOKMARK);
    }

}
