package com.pv.twonky.metadata;

import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.ObjectType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata of a device or media object: a store of keys with one or more values each, filled one
 * value at a time (by the native metadata callbacks through {@link #setValue(String, int, String)}).
 * Once filled, {@link #propertiesChanged()} computes the values derived from the others.
 *
 * <p>Keys name the DIDL-Lite properties by their element name ("Title", "Artist"), attributes as
 * element@attribute ("Resource@protocolInfo", "Object@id"); keys the SDK computes carry "pv:".</p>
 */
public abstract class Metadata {

    public static final String TITLE = "Title".intern();
    /** The UPnP class of the object, e.g. "object.item.audioItem.musicTrack". */
    public static final String UPNP_CLASS = "Class".intern();

    private final Bookmark mBookmark;
    /**
     * Insertion order is kept, so toXML and toString list keys in the order they were first set.
     */
    private final Map<String, List<String>> mValues = new LinkedHashMap<String, List<String>>();
    /**
     * Cached by getObjectType and cleared by propertiesChanged.
     */
    private ObjectType mObjectType;

    Metadata(Bookmark bookmark) {
        mBookmark = bookmark;
    }

    /**
     * Creates the metadata object of a content directory entry, to be filled by a metadata
     * callback: a {@link MediaItemMetadata} for an item, a container's metadata otherwise.
     */
    public static MediaObjectMetadata newMediaObjectMetadata(Bookmark bookmark, boolean isContainer) {
        return isContainer ? new ContainerMetadata(bookmark) : new MediaItemMetadata(bookmark);
    }

    public Bookmark getBookmark() {
        return mBookmark;
    }

    /** The name to show for the object or device. */
    public abstract String getName();

    /** Returns the value at the index, or null if the key has no such value. */
    public synchronized String getValue(String key, int index) {
        List<String> list = mValues.get(key);
        // A negative or too large index gives null rather than an exception.
        return (list != null && index >= 0 && index < list.size()) ? list.get(index) : null;
    }

    /** The first value of the key. */
    public String get(String key) {
        return getValue(key, 0);
    }

    /**
     * Sets the value at the index; values missing below the index are left null. For example,
     * setting index 2 of a new key gives the values [null, null, value].
     */
    public synchronized void setValue(String key, int index, String value) {
        List<String> list = mValues.get(key);
        if (list == null) {
            // A negative index throws here or at list.set.
            list = new ArrayList<String>(index + 1);
            mValues.put(key, list);
        }
        while (list.size() <= index) {
            list.add(null);
        }
        list.set(index, value);
    }

    /** Replaces all values of the key by this one value. */
    public synchronized void put(String key, String value) {
        List<String> list = new ArrayList<String>(1);
        list.add(value);
        mValues.put(key, list);
    }

    public synchronized int getNumValues(String key) {
        List<String> list = mValues.get(key);
        return list == null ? 0 : list.size();
    }

    /**
     * Reads a value as a boolean: "true" or "1" is true, "false" or "0" is false (any case); a
     * missing or other value gives the default.
     */
    public boolean getAsBoolean(String key, int index, boolean defaultValue) {
        String value = getValue(key, index);
        // Exact match only: " true" with spaces falls to the default.
        if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
            return true;
        } else if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
            return false;
        }
        return defaultValue;
    }

    /** All values of the key, an empty array for a missing key. */
    public synchronized String[] getAsStringArray(String key) {
        List<String> list = mValues.get(key);
        return list == null ? new String[0] : list.toArray(new String[list.size()]);
    }

    /** A read-only view of the store. */
    public Map<String, List<String>> getStringListMap() {
        // Only the map is wrapped. Its lists are the store's own and change as values are set.
        return Collections.unmodifiableMap(mValues);
    }

    /**
     * Called after the values changed, e.g. once a metadata callback has delivered them all;
     * subclasses compute their derived values here and must call the super method first.
     */
    public void propertiesChanged() {
        // Cleared so the next getObjectType reads the class again.
        mObjectType = null;
    }

    /** The type of the object, from its UPnP class. */
    public ObjectType getObjectType() {
        // Not locked, so two threads may both compute it, with the same result.
        if (mObjectType == null) {
            mObjectType = ObjectType.fromUpnpClass(get(UPNP_CLASS));
        }
        return mObjectType;
    }

    /** DIDL-Lite of this object. */
    public String toXML() {
        Map<String, List<String>> copy;
        // Copied under the lock so Didl builds the XML without holding it and without seeing a
        // concurrent setValue.
        synchronized (this) {
            copy = new LinkedHashMap<String, List<String>>();
            for (Map.Entry<String, List<String>> entry : mValues.entrySet()) {
                copy.put(entry.getKey(), new ArrayList<String>(entry.getValue()));
            }
        }
        return Didl.toXml(copy, getObjectType());
    }

    /** Subclasses add a description of their derived values to toString. */
    void addToString(StringBuilder sb) {
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append(' ').append(getName()).append(" (").append(mBookmark).append(")\n");
        addToString(sb);
        synchronized (this) {
            for (Map.Entry<String, List<String>> entry : mValues.entrySet()) {
                sb.append("  ").append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
            }
        }
        return sb.toString();
    }
}
