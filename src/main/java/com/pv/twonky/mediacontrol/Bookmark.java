/*
 * Wraps a non-empty bookmark string and drops a trailing ",0" so the short and long forms become
 * the same value. Strings recognised by WellKnownBookmark.toWellKnownBookmark yield that object
 * instead of a plain Bookmark. Equality and hashing use the stored string, and deserialisation
 * goes back through toBookmark.
 */
package com.pv.twonky.mediacontrol;

import com.pv.util.TextUtils;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The bookmark is a container that holds an opaque bookmark string. It should
 * be passed back exactly as received rather than interpreted by client side
 * code.
 * 
 */
public class Bookmark implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String mBookmark;

	static public Bookmark toBookmark(String bookmark) {
		Bookmark result = WellKnownBookmark.toWellKnownBookmark(bookmark);
		if (result == null) {
			result = new Bookmark(bookmark);
		}
		return result;
	}

	static public Bookmark toBookmarkOrNull(String string) {
		return TextUtils.isEmpty(string) ? null : toBookmark(string);
	}

	Bookmark(String bookmark) {
		// A null string fails here with a NullPointerException from length(), and an empty string
		// is rejected explicitly.
		if (bookmark.length() == 0) {
			throw new IllegalArgumentException();
		}
		// The suffix is stripped only when the first comma is the one before the final 0 and sits
		// past index 1. For example "abc,0" (comma at 3, length 5) becomes "abc", while "a,0"
		// (comma at 1) and "a,b,0" (first comma at 1) are kept as is.
		if (bookmark.endsWith(",0")) {
			int pos = bookmark.indexOf(',');
			if ((pos == bookmark.length() - 2) && pos > 1) {
				bookmark = bookmark.substring(0, bookmark.length() - 2);
			}
		}
		mBookmark = bookmark;
	}

	@Override
	public String toString() {
		return mBookmark;
	}

	@Override
	public boolean equals(Object obj) {
		boolean equal;
		if (obj == this) {
			equal = true;
		} else if (obj == null || obj.getClass() != this.getClass()) {
			equal = false;
		} else {
			equal = mBookmark.equals(obj.toString());
		}

		return equal;
	}

	@Override
	public int hashCode() {
		return mBookmark.hashCode();
	}

	/**
	 * Also accepts the unstripped long form, so a Bookmark holding "abc" matches "abc,0".
	 */
	public boolean matches(String bookmark) {
		return mBookmark.equals(bookmark)
				|| (bookmark != null && bookmark.length() == mBookmark.length() + 2
						&& bookmark.endsWith(",0") && bookmark.startsWith(mBookmark));
	}

	public Bookmark getDeviceBookmark() {
		Bookmark result = this;
		int pos = mBookmark.indexOf(',');
		if (pos == 1) { // A single-character device part yields no device bookmark.
			result = null;
		} else if (pos >= 0) {
			// For example "dev,item" gives toBookmark("dev"). A string with no comma returns this
			// bookmark itself.
			result = toBookmark(mBookmark.substring(0, pos));
		}
		return result;
	}

	public boolean isDeviceBookmark() {
		return mBookmark.indexOf(',') < 0;
	}
	
	/**
	 * Deserialised instances are replaced by a fresh toBookmark result, so they go through the
	 * same WellKnownBookmark lookup as a new string.
	 */
	Object readResolve() throws ObjectStreamException {
		return Bookmark.toBookmark(mBookmark);
	}
}
