/*
 * Tests the last result that MediaControlResult keeps for each thread. check maps a code to a
 * result, stores it and returns true only for zero. clear runs after every test so one test's
 * result does not carry over to the next on the same thread.
 */
package com.pv.twonky.mediacontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

public class MediaControlResultTest {

	@After
	public void clear() {
		MediaControlResult.clearLastResult();
	}

	@Test
	public void checkSucceedsOnlyForZeroAndRecordsTheResult() {
		assertTrue(MediaControlResult.check(0));
		assertEquals(MediaControlResult.SUCCESS, MediaControlResult.getLastResult());
		assertFalse(MediaControlResult.hasErrorResult());

		// HTTP_OK is a known code but not success.
		assertFalse(MediaControlResult.check(200));
		assertEquals(MediaControlResult.HTTP_OK, MediaControlResult.getLastResult());

		// Codes outside the table map to UNKNOWN_ERROR.
		assertFalse(MediaControlResult.check(999));
		assertEquals(MediaControlResult.UNKNOWN_ERROR, MediaControlResult.getLastResult());
		assertTrue(MediaControlResult.hasErrorResult());

		// setLastResult returns what it replaced and stores SUCCESS for null.
		assertEquals(MediaControlResult.UNKNOWN_ERROR, MediaControlResult.setLastResult(null));
		assertEquals(MediaControlResult.SUCCESS, MediaControlResult.getLastResult());
	}

	@Test
	public void lastResultIsKeptPerThread() throws Exception {
		// The result stored here is visible only on this thread. The new thread reads the default
		// SUCCESS, while this one reads CONTEXT_CLOSED.
		MediaControlResult.check(901);
		final AtomicReference<MediaControlResult> other = new AtomicReference<MediaControlResult>();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				other.set(MediaControlResult.getLastResult());
			}
		});
		thread.start();
		thread.join();
		assertEquals(MediaControlResult.SUCCESS, other.get());
		assertEquals(MediaControlResult.CONTEXT_CLOSED, MediaControlResult.getLastResult());
	}
}
