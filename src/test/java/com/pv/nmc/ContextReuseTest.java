package com.pv.nmc;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Server contexts are created and released from many threads at once (each browser and scanner
 * closes its own): every released context is reused, none is lost or handed out twice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContextReuseTest {

	@Test
	public void contextsReleasedFromManyThreadsAreAllReused() throws Exception {
		final List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());
		List<Thread> threads = new ArrayList<Thread>();
		// Four threads each create and release a context 2000 times in turn.
		for (int t = 0; t < 4; t++) {
			threads.add(new Thread(() -> {
				try {
					for (int i = 0; i < 2000; i++) {
						tm_dms_cp_j.deleteContext(tm_dms_cp_j.createContext());
					}
				} catch (Throwable e) {
					failures.add(e);
				}
			}));
		}
		for (Thread thread : threads) {
			thread.start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		// Compared as text so that a failing run names each exception caught.
		assertEquals("[]", failures.toString());

		// After all releases, four fresh contexts must be distinct ints; a context handed out
		// twice would collapse in the set.
		Set<Integer> contexts = new HashSet<Integer>();
		for (int i = 0; i < 4; i++) {
			contexts.add(tm_dms_cp_j.createContext());
		}
		assertEquals(4, contexts.size());
	}
}
