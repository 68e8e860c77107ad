/*
 * Tests Bookmark parsing and identity. It covers how toBookmark shortens a trailing ",0", how
 * matches compares, how the device part before the first comma is split off, and how well known
 * bookmarks stay single instances through toBookmark and Java serialization.
 */
package com.pv.twonky.mediacontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class BookmarkTest {

	@Test
	public void trailingZeroIsStrippedOnlyFromASingleCommaBookmark() {
		// "ab,0" becomes "ab". "a,0" (one character before the comma) and "x,y,0" (two commas)
		// keep their text.
		assertEquals("ab", Bookmark.toBookmark("ab,0").toString());
		assertEquals("a,0", Bookmark.toBookmark("a,0").toString());
		assertEquals("x,y,0", Bookmark.toBookmark("x,y,0").toString());
		// matches accepts both the original text and the shortened form, but "ab" does not match
		// "ab,1".
		assertTrue(Bookmark.toBookmark("ab,0").matches("ab,0"));
		assertTrue(Bookmark.toBookmark("ab,0").matches("ab"));
		assertFalse(Bookmark.toBookmark("ab").matches("ab,1"));
		// Empty and null input both give null from toBookmarkOrNull.
		assertNull(Bookmark.toBookmarkOrNull(""));
		assertNull(Bookmark.toBookmarkOrNull(null));
	}

	@Test
	public void deviceBookmarkIsThePartBeforeTheFirstComma() {
		Bookmark item = Bookmark.toBookmark("uuid:server-1,music/all");
		assertFalse(item.isDeviceBookmark());
		assertEquals(Bookmark.toBookmark("uuid:server-1"), item.getDeviceBookmark());
		Bookmark device = Bookmark.toBookmark("uuid:server-1");
		assertTrue(device.isDeviceBookmark());
		assertSame(device, device.getDeviceBookmark());
		// "." stands for the current device and gives no device bookmark.
		assertNull(WellKnownBookmark.MUSIC_ALL.getDeviceBookmark());
	}

	@Test
	public void wellKnownBookmarksAreSingletons() throws Exception {
		// toBookmark returns the constant itself when the text is well known, while
		// toWellKnownBookmark gives null for unknown text under the same prefix.
		assertSame(WellKnownBookmark.MUSIC, Bookmark.toBookmark(".,music"));
		assertNull(WellKnownBookmark.toWellKnownBookmark(".,music/unknown"));
		// A plain Bookmark with the same text is not equal to the well known one.
		assertNotEquals(new Bookmark(".,music"), WellKnownBookmark.MUSIC);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(WellKnownBookmark.VIDEO_ALL);
		out.writeObject(Bookmark.toBookmark("uuid:server-1,video/all"));
		out.close();
		// A serialized well known bookmark reads back as the same constant instance. An ordinary
		// bookmark only has to come back equal.
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertSame(WellKnownBookmark.VIDEO_ALL, in.readObject());
		assertEquals(Bookmark.toBookmark("uuid:server-1,video/all"), in.readObject());
	}
}
