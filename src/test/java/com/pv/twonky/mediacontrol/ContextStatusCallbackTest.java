/*
 * Checks that events fed into the static callback functions of the server and renderer bindings
 * reach the listeners of the Java context whose native handle they carry. Each test creates a
 * context and registers an adapter that records events as strings. It then calls the callback
 * function with the context's mContext handle. Finally it detaches the listeners or invalidates
 * all contexts and sends one more event, which must not be recorded.
 */
package com.pv.twonky.mediacontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pv.nmc.tm_dmr_cp_j;
import com.pv.nmc.tm_dmr_cp_statusListenerInterface;
import com.pv.nmc.tm_dms_cp_j;
import com.pv.nmc.tm_dms_cp_statusListenerInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Native events entering through the bindings' callback functions reach the listeners of the
 * context they were registered for. The binding package is instrumented, so the natives the
 * registration calls do nothing and succeed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, instrumentedPackages = { "com.pv.nmc" })
public class ContextStatusCallbackTest {

	@Test
	public void dmsEventsReachTheServerStatusListeners() {
		final List<String> events = new ArrayList<String>();
		final ServerContextImpl context = ServerContextImpl.createServerContext();
		context.addServerStatusListener(new ServerStatusAdapter() {
			@Override
			public void onServerDetected(ServerContext server, Bookmark bookmark) {
				// The suffix appears only if the listener is handed a different context object
				// than the one it was registered on.
				events.add("detected " + bookmark + (server == context ? "" : " from another context"));
			}

			@Override
			public void onServerUpdated(ServerContext server, Bookmark bookmark, Set<Bookmark> containers) {
				events.add("updated " + bookmark + " " + containers);
			}

			@Override
			public void onServerLost(ServerContext server, Bookmark bookmark) {
				events.add("lost " + bookmark);
			}

			@Override
			public void onServerOfflineLoaded(ServerContext server, Bookmark bookmark) {
				// Recorded but never triggered by the events below, so no "offline" entry may
				// appear.
				events.add("offline " + bookmark);
			}
		});
		// The callbacks are addressed by this native handle, read straight from the field.
		int ctx = context.mContext;
		tm_dms_cp_j.tm_dmscp_callback_function_j(ctx, tm_dms_cp_statusListenerInterface.DETECTED, "uuid:server-1");
		// The event text is a container bookmark. The expected output shows the listener gets its
		// device part, uuid:server-1, as the bookmark and the full text as the one member of the
		// container set.
		tm_dms_cp_j.tm_dmscp_callback_function_j(ctx, tm_dms_cp_statusListenerInterface.CONTAINER_UPDATED, "uuid:server-1,music/all");
		tm_dms_cp_j.tm_dmscp_callback_function_j(ctx, tm_dms_cp_statusListenerInterface.CONTACT_LOST, "uuid:server-1");
		context.removeAllServerStatusListeners();
		// Sent after the listeners are removed, so "uuid:server-2" must leave no entry.
		tm_dms_cp_j.tm_dmscp_callback_function_j(ctx, tm_dms_cp_statusListenerInterface.DETECTED, "uuid:server-2");

		assertEquals("[detected uuid:server-1, updated uuid:server-1 [uuid:server-1,music/all], lost uuid:server-1]", events.toString());
	}

	@Test
	public void dmrEventsReachTheRendererStatusListenersUntilContextsAreInvalid() {
		final List<String> events = new ArrayList<String>();
		final RendererContextImpl context = RendererContextImpl.createRendererContext();
		context.addRendererStatusListener(new RendererStatusAdapter() {
			@Override
			public void onRendererDetected(RendererContext renderer, Bookmark bookmark) {
				events.add("detected " + bookmark + (renderer == context ? "" : " from another context"));
			}

			@Override
			public void onRendererPlaying(RendererContext renderer) {
				events.add("playing");
			}

			@Override
			public void onRendererMuteChanged(RendererContext renderer) {
				events.add("mute");
			}

			@Override
			public void onRendererLost(RendererContext renderer, Bookmark bookmark) {
				events.add("lost " + bookmark);
			}
		});
		int ctx = context.mContext;
		tm_dmr_cp_j.tm_dmrcp_callback_function_j(ctx, tm_dmr_cp_statusListenerInterface.DETECTED, "uuid:renderer-1");
		tm_dmr_cp_j.tm_dmrcp_callback_function_j(ctx, tm_dmr_cp_statusListenerInterface.PLAYING, "uuid:renderer-1");
		tm_dmr_cp_j.tm_dmrcp_callback_function_j(ctx, tm_dmr_cp_statusListenerInterface.MUTE_CHANGED, "uuid:renderer-1");
		// CONTACT_LOST arrives as onRendererLost with the renderer's bookmark.
		tm_dmr_cp_j.tm_dmrcp_callback_function_j(ctx, tm_dmr_cp_statusListenerInterface.CONTACT_LOST, "uuid:renderer-1");

		// Stopping MediaControl invalidates every context: the context reads closed and its
		// listener gets no more events.
		ContextBaseImpl.invalidateAllContexts();
		// Same handle as before, but after invalidation this event must not reach the listener.
		tm_dmr_cp_j.tm_dmrcp_callback_function_j(ctx, tm_dmr_cp_statusListenerInterface.DETECTED, "uuid:renderer-2");

		assertEquals("[detected uuid:renderer-1, playing, mute, lost uuid:renderer-1]", events.toString());
		assertTrue(context.isClosed());
		// A closed context gives a null bookmark, and asking for it leaves CONTEXT_CLOSED as this
		// thread's last result.
		assertEquals(null, context.getBookmark());
		assertEquals(MediaControlResult.CONTEXT_CLOSED, MediaControlResult.getLastResult());
	}
}
