/*
 * Tests MediaControl when it has not been started. Context creation returns null and records
 * POWER_DOWN, and trace mode wraps MediaControl's calls so each one is counted in the
 * instrumentation report. The After method sets trace mode back to NONE and clears the counters
 * and the last result, since all three are static state shared between tests.
 */
package com.pv.twonky.mediacontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaControlTest {

	@After
	public void reset() {
		MediaControl.setTraceMode(TraceMode.NONE);
		MediaControl.resetInstrumentation();
		MediaControlResult.clearLastResult();
	}

	@Test
	public void contextsAreRefusedBeforeStart() {
		// No start call comes before these, so both kinds of context are refused.
		assertNull(MediaControl.createServerContext());
		assertEquals(MediaControlResult.POWER_DOWN, MediaControlResult.getLastResult());
		// Cleared between the two calls, so the second assertion proves the renderer call records
		// POWER_DOWN itself.
		MediaControlResult.clearLastResult();
		assertNull(MediaControl.createRendererContext());
		assertEquals(MediaControlResult.POWER_DOWN, MediaControlResult.getLastResult());
	}

	@Test
	public void traceModeWrapsTheReportingInterfaces() {
		Object plain = new Object();
		// With trace mode NONE, wrap returns its argument unchanged.
		assertSame(plain, TraceMode.wrap(plain, "Plain"));

		MediaControl.setTraceMode(TraceMode.INSTRUMENT);
		// Objects without a reporting interface are never wrapped.
		assertSame(plain, TraceMode.wrap(plain, "Plain"));
		// Calls through the traced delegate still reach MediaControlImpl and are timed under the
		// interface's report name.
		assertNull(MediaControl.createServerContext());
		assertEquals(MediaControlResult.POWER_DOWN, MediaControlResult.getLastResult());
		// The report doubles as the assertion message, so a failure shows the whole text.
		assertTrue(MediaControl.getInstrumentationReport(), MediaControl.getInstrumentationReport().startsWith("MediaControl.createServerContext: count=1 "));

		MediaControl.setTraceMode(TraceMode.NONE);
		MediaControl.resetInstrumentation();
		// With tracing off and the counters reset, this call adds nothing, so the report stays
		// empty.
		MediaControl.createServerContext();
		assertEquals("", MediaControl.getInstrumentationReport());
	}
}
