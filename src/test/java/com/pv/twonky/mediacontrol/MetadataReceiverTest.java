/*
 * deliverTrack builds one track with two artists and two resources, and both tests start from it.
 * The first test reads the stored values back, along with the values derived from them. The second
 * writes the item out with toXML and parses that text into a new resource to check what survives
 * the round trip.
 */
package com.pv.twonky.mediacontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pv.twonky.metadata.MediaItemMetadata;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.twonky.metadata.MediaResource;
import com.pv.twonky.metadata.Metadata;

import java.util.Map;

import org.junit.Test;

/** Metadata filled the way a native metadata callback fills it, through ContextBaseImpl.MetadataReceiver. */
public class MetadataReceiverTest {

	/**
	 * The last argument to metadataCallback is the value's index. Indexes 0 and 1 give Artist two
	 * values, and a Resource@ attribute attaches to the resource that has the same index.
	 * propertiesChanged runs after the last callback, so the derived values the tests check
	 * reflect every value delivered.
	 */
	private static MediaItemMetadata deliverTrack() {
		MediaItemMetadata item = new MediaItemMetadata(Bookmark.toBookmark("uuid:server-1,music/all/7"));
		ContextBaseImpl.MetadataReceiver receiver = new ContextBaseImpl.MetadataReceiver(item);
		receiver.metadataCallback(1, "Title", "Song", 0);
		receiver.metadataCallback(1, "Class", "object.item.audioItem.musicTrack", 0);
		receiver.metadataCallback(1, "Artist", "A", 0);
		receiver.metadataCallback(1, "Artist", "B", 1);
		receiver.metadataCallback(1, "Resource", "http://127.0.0.1:9000/song.mp3", 0);
		receiver.metadataCallback(1, "Resource@protocolInfo", "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3", 0);
		// Worked number: 0:03:25.500 is 3 × 60 + 25 = 205 seconds plus 500 ms, which the first
		// test expects from getDuration as 205500.
		receiver.metadataCallback(1, "Resource@duration", "0:03:25.500", 0);
		receiver.metadataCallback(1, "Resource", "http://127.0.0.1:9000/song.wav", 1);
		receiver.metadataCallback(1, "Resource@protocolInfo", "http-get:*:audio/wav:DLNA.ORG_CI=1", 1);
		// Only index 1 gets this flag, so the mp3 at index 0 stays a resource without a direct
		// URL.
		receiver.metadataCallback(1, "Resource@pv:directURL", "true", 1);
		item.propertiesChanged();
		return item;
	}

	@Test
	public void callbackValuesAndDerivedValues() {
		MediaItemMetadata item = deliverTrack();
		// Only state 1 carries a value.
		assertFalse(new ContextBaseImpl.MetadataReceiver(item).metadataCallback(2, "Title", "Other", 0));
		// The rejected state-2 call must leave the title from deliverTrack unchanged.
		assertEquals("Song", item.getName());
		// The class value object.item.audioItem.musicTrack is what yields ObjectType.AUDIO.
		assertEquals(ObjectType.AUDIO, item.getObjectType());
		assertEquals(2, item.getNumValues(MediaObjectMetadata.ARTIST));
		assertEquals("B", item.getArtists()[1]);

		// Derived from the first resource's protocol info and URL.
		assertEquals(MediaType.AUDIO, item.getMediaType());
		assertEquals("mp3", item.get(MediaItemMetadata.EXTENSION));
		// 0:03:25.500 from the first resource becomes 205500 milliseconds.
		assertEquals(205500, item.getDuration());

		// Resources are keyed by their URL, so each one is looked up by the address it was
		// delivered with.
		Map<String, MediaResource> resources = item.getResources();
		assertEquals(2, resources.size());
		MediaResource mp3 = resources.get("http://127.0.0.1:9000/song.mp3");
		assertEquals("audio/mpeg", mp3.getMimeType());
		// The mp3's protocol info carries no DLNA.ORG_CI flag and the wav's carries DLNA.ORG_CI=1;
		// isTranscoded follows that difference.
		assertFalse(mp3.isTranscoded());
		MediaResource wav = resources.get("http://127.0.0.1:9000/song.wav");
		assertEquals("audio/wav", wav.getMimeType());
		assertTrue(wav.isTranscoded());
		// The resource flagged as direct URL is both the direct and the default one.
		assertSame(wav, item.getDirectMediaItem());
		assertSame(wav, item.getDefaultMediaItem());
		// Each resource links back to the metadata that holds it.
		assertSame(item, wav.getMediaObjectMetadata());
	}

	@Test
	public void didlOfTheMetadataReadsBackIntoAMediaItem() {
		MediaItemMetadata item = deliverTrack();
		// newMediaItem parses the whole item's XML for the wav URL, so the resource it returns
		// carries that URL's protocol info rather than the mp3's.
		MediaResource resource = MediaResource.newMediaItem("http://127.0.0.1:9000/song.wav", item.toXML());
		Metadata copy = resource.getMediaObjectMetadata();
		assertEquals("Song", copy.get(Metadata.TITLE));
		assertEquals(ObjectType.AUDIO, copy.getObjectType());
		assertEquals("http-get:*:audio/wav:DLNA.ORG_CI=1", resource.getProtocolInfo());
		assertEquals("audio/wav", resource.getMimeType());
		// Values the SDK computes are not written out.
		assertNull(copy.getValue(MediaResource.RESOURCE_DIRECT_URL, 1));
	}
}
