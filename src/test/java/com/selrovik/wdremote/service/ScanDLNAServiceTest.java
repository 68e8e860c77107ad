/*
 * Runs ScanDLNAService under Robolectric against a network list that names the player's
 * description URL and the stubs/dlna sample server; the list is set as a system property before
 * each test. Each test binds the service and then uses await to wait for discovery or a run-state
 * change. It then checks what DeviceBinder, LocalDMSScanner or TwonkyMediaBrowser reports. The
 * player and the service controller are per-test state: startThePlayer sets them up, and stopAll
 * destroys the service before it stops the player and clears the property.
 */
package com.selrovik.wdremote.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControlStatusAdapter;
import com.pv.twonky.mediacontrol.impl.PlatformUtils;
import com.selrovik.wdremote.WdRemoteApplication;
import com.selrovik.wdremote.localmedia.LocalMediaController;
import com.selrovik.wdremote.localmedia.dlna.LocalDMSScanner;
import com.selrovik.wdremote.localmedia.dlna.SearchCriteria;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.vendorimpl.twonky.TwonkyLocalDevice;
import com.selrovik.wdremote.vendorimpl.twonky.TwonkyMediaBrowser;
import com.selrovik.wdremote.vendorimpl.twonky.TwonkyWDMediaItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import host.DeviceStandIn;
import host.TwonkyStandIn;

/**
 * The DLNA jobs as the application binds ScanDLNAService, over the native library's stand-in whose
 * network holds the player's stand-in (a renderer) and the sample media server of stubs/dlna.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanDLNAServiceTest {

	/**
	 * Built with argument 0; its getPort value is what the network property points at, so the
	 * property can only be set after start returns.
	 */
	private DeviceStandIn player;
	/**
	 * Null whenever no service is built, so stopService may run twice: a test can destroy the
	 * service itself, and stopAll calls it again.
	 */
	private ServiceController<ScanDLNAService> service;

	@Before
	public void startThePlayer() throws Exception {
		player = new DeviceStandIn(0).start();
		System.setProperty(TwonkyStandIn.NETWORK, "http://127.0.0.1:" + player.getPort() + DeviceStandIn.DESCRIPTION_PATH + ",stubs/dlna");
	}

	@After
	public void stopAll() {
		// The service is destroyed while the player still answers; only then is the player stopped
		// and the property cleared, so neither carries into later tests.
		stopService();
		player.stop();
		System.clearProperty(TwonkyStandIn.NETWORK);
	}

	/**
	 * Creates a fresh service, keeps its controller for stopService, and returns the binder that
	 * onBind hands out for a plain Intent; the cast assumes onBind returns a DeviceBinder.
	 */
	private ScanDLNAService.DeviceBinder bind() {
		service = Robolectric.buildService(ScanDLNAService.class).create();
		return (ScanDLNAService.DeviceBinder) service.get().onBind(new Intent());
	}

	private void stopService() {
		if (service != null) {
			service.destroy();
			service = null;
		}
	}

	/**
	 * Checks the condition every 50 ms, up to 200 times (about 10 seconds), then asserts it once
	 * more. A condition that turns true on the last try still passes, and a timeout fails with the
	 * message what.
	 */
	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	@Test
	public void mediaControlRunsFromCreateToDestroyOfTheService() throws Exception {
		// Synchronized because the listener may be called off the test thread while await reads
		// the list on it.
		final List<MediaControl.RunState> states = Collections.synchronizedList(new ArrayList<MediaControl.RunState>());
		MediaControlStatusAdapter listener = new MediaControlStatusAdapter() {
			@Override
			public void onRunStateChanged(MediaControl.RunState state) {
				states.add(state);
			}
		};
		// Registered before bind so the change to RUNNING cannot be missed; the finally removes it
		// so later tests' state changes never reach this list.
		MediaControl.addStateListener(listener);
		try {
			bind();
			await("running", () -> states.contains(MediaControl.RunState.RUNNING));
			assertEquals(MediaControl.RunState.RUNNING, MediaControl.getRunState());
			assertEquals("1.0.0", MediaControl.getVersion());
			// resources.zip was unpacked where the library reads its settings
			assertTrue(new File(PlatformUtils.instance().getDataDir(), "twonky-default.ini").isFile());

			// destroy returns only once the library has reported that it stopped
			stopService();
			await("stopped", () -> states.contains(MediaControl.RunState.STOPPED));
			assertEquals(MediaControl.RunState.STOPPED, MediaControl.getRunState());
			// Once the library is stopped, no renderer context can be made, so null is expected.
			assertNull(MediaControl.createRendererContext());
		} finally {
			MediaControl.removeStateListener(listener);
		}
	}

	@Test
	public void noScanStartsWhenMediaControlCannotStart() throws Exception {
		// Installs the resources first so the settings file exists to delete;
		// installResourcesIfNeeded must return true here.
		PlatformUtils.init(RuntimeEnvironment.getApplication());
		assertTrue(PlatformUtils.instance().installResourcesIfNeeded());
		File dataDir = new File(PlatformUtils.instance().getDataDir());
		// Without its settings the library does not start.
		assertTrue(new File(dataDir, "twonky-default.ini").delete());
		try {
			ScanDLNAService.DeviceBinder binder = bind();
			// A fixed sleep rather than await, since the test proves that nothing happens. After
			// two seconds the library is still STOPPED, no device is listed, no server context can
			// be made and the player got no request.
			Thread.sleep(2000);
			assertEquals(MediaControl.RunState.STOPPED, MediaControl.getRunState());
			assertTrue(binder.getWDTvList().isEmpty());
			assertNull(MediaControl.createServerContext());
			assertTrue(player.getRequests().isEmpty());
		} finally {
			// the next start installs the resources again
			new File(dataDir, "twonky_version.txt").delete();
		}
	}

	@Test
	public void thePlayerIsFoundAsARendererAndRemovedWhenItLeaves() throws Exception {
		final List<String> deviceList = Collections.synchronizedList(new ArrayList<String>());
		// Records each callback as text so the last assertion checks both the events and their
		// order.
		WdRemoteApplication.getInstance().setRefreshListener(new WdRemoteApplication.DeviceDLNAScanListener() {
			@Override
			public void refreshDevice(LocalDevice device) {
				deviceList.add("found " + device.getName());
			}

			@Override
			public void removeDevice(LocalDevice device) {
				deviceList.add("removed " + device.getName());
			}
		});
		final ScanDLNAService.DeviceBinder binder = bind();
		// The list ends at one entry, the player: the media server on the same network is not
		// counted in it.
		await("the player found", () -> binder.getWDTvList().size() == 1);
		LocalDevice found = binder.getWDTvList().get(0);
		assertTrue(found instanceof TwonkyLocalDevice);
		assertEquals("Living room", found.getName());
		assertEquals("WD TV Live", found.getModelName());
		// The host holds the scheme and address but no port, although the player listens on its
		// own port.
		assertEquals("http://127.0.0.1", found.getHost());
		assertEquals("uuid:5e1f0c2a-0000-4000-8000-000000003388", found.getDeviceID());

		// The player is stopped and checkNetworkInterfaces is called before the wait, after which
		// the list empties and the listener has seen found, then removed.
		player.stop();
		MediaControl.checkNetworkInterfaces();
		await("the player removed", () -> binder.getWDTvList().isEmpty());
		assertEquals("[found Living room, removed Living room]", deviceList.toString());
	}

	/** The sample server as LocalDMSScanner gets it, once the service found it. */
	private TwonkyLocalDevice discoverTheServer() throws InterruptedException {
		final LocalDMSScanner scanner;
		try {
			// Any exception from getInstance fails the test as an AssertionError, so callers
			// declare only InterruptedException.
			scanner = LocalDMSScanner.getInstance(null, null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// The scanner is a shared instance, so its list is cleared first; otherwise a server left
		// from an earlier test would satisfy the wait before this service finds anything.
		scanner.clearDMSList();
		bind();
		await("the media server found", () -> !scanner.getDMSList().isEmpty());
		return (TwonkyLocalDevice) scanner.getDMSList().get(0);
	}

	/**
	 * Keeps list order, so two albums give "[Harbour Songs, Night Market]" and assertions check
	 * order as well as content.
	 */
	private static String titles(List<WDMediaItem> items) {
		List<String> titles = new ArrayList<String>();
		for (WDMediaItem item : items) {
			titles.add(item.getTitle());
		}
		return titles.toString();
	}

	/**
	 * HTTP status of a GET to url, used to prove that icon, resource and thumbnail URLs are
	 * served. The connection is disconnected even when getResponseCode throws.
	 */
	private static int status(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}

	@Test
	public void theMediaServerIsFoundBrowsedAndSearched() throws Exception {
		TwonkyLocalDevice server = discoverTheServer();
		assertEquals("Home Media Server", server.getName());
		assertEquals(10, server.getDeviceType());
		assertEquals(200, status(server.getIconURL()));

		TwonkyMediaBrowser browser = TwonkyMediaBrowser.getInstance();
		// A TreeMap keyed by item type sorts the categories whatever order browsing returns them
		// in: keys 1, 2 and 4 give Music, Photos and Videos.
		Map<Integer, WDMediaItem> categories = new TreeMap<Integer, WDMediaItem>();
		for (WDMediaItem category : browser.startDeviceBrowsing(server)) {
			categories.put(category.getItemType(), category);
		}
		assertEquals("[Music, Photos, Videos]", titles(new ArrayList<WDMediaItem>(categories.values())));
		assertEquals("[1, 2, 4]", categories.keySet().toString());

		// Offset 0 and count -1 return both albums. The album below has 3 entries by
		// getFolderCount; starting at offset 1 with count 30 skips the first entry and leaves the
		// two tracks.
		List<WDMediaItem> albums = browser.startFolderBrowsing(categories.get(1), 0, -1);
		assertEquals("[Harbour Songs, Night Market]", titles(albums));
		assertEquals(3, browser.getFolderCount(albums.get(0)));
		List<WDMediaItem> page = browser.startFolderBrowsing(albums.get(0), 1, 30);
		assertEquals("[Morning Tide, Salt Air]", titles(page));
		WDMediaItem track = page.get(0);
		assertFalse(track.isDirectory());
		assertEquals(1, track.getItemType());
		assertEquals("audio/mpeg", track.getMimeType());
		assertEquals(215000, track.getDurationLong());
		assertEquals("Blue Coast / Harbour Songs / Folk", track.getArtist() + " / " + track.getAlbum() + " / " + track.getGenre());
		// The URL is the failure message. Spaces in the path arrive percent-encoded as %20.
		assertTrue(track.getResourceURL(), track.getResourceURL().endsWith("/content/Music/Harbour%20Songs/Morning%20Tide.mp3"));
		assertEquals(200, status(track.getResourceURL()));
		assertTrue(track.getThumbURL(), track.getThumbURL().endsWith("/content/Music/Harbour%20Songs/folder.png"));
		assertEquals(200, status(track.getThumbURL()));

		// a picture is its own thumbnail
		WDMediaItem photo = browser.startFolderBrowsing(categories.get(2), 1, 1).get(0);
		assertEquals("garden", photo.getTitle());
		assertEquals(photo.getResourceURL(), photo.getThumbURL());

		// title search from the root of the current server, containers and items alike
		LocalMediaController.getInstance().setDMSServer(server, null);
		// Search starts from the server made current just above, so setDMSServer has to run before
		// search.
		SearchCriteria criteria = new SearchCriteria();
		criteria.setSearchText("harbour");
		List<String> found = new ArrayList<String>();
		for (WDMediaItem item : browser.search(criteria, 0, 10)) {
			found.add(item.getTitle() + (item.isDirectory() ? "/" : ""));
		}
		// Sorting makes the check independent of result order. The trailing slash marks
		// containers, so the album shows as "Harbour Songs/" and the item as "Harbour Lights".
		Collections.sort(found);
		assertEquals("[Harbour Lights, Harbour Songs/]", found.toString());
	}

	@Test
	public void browsingAfterMediaControlStoppedFindsOnlyClosedContexts() throws Exception {
		TwonkyLocalDevice server = discoverTheServer();
		TwonkyMediaBrowser browser = TwonkyMediaBrowser.getInstance();
		WDMediaItem videos = null;
		for (WDMediaItem category : browser.startDeviceBrowsing(server)) {
			// Keeps the last category of type 4, the Videos category in the test above; if no
			// category has that type, videos stays null.
			videos = category.getItemType() == 4 ? category : videos;
		}
		// Offset 1 of Videos gives the Shows folder, and its first entry is the movie; both are
		// taken while the service still runs.
		WDMediaItem shows = browser.startFolderBrowsing(videos, 1, 1).get(0);
		WDMediaItem movie = browser.startFolderBrowsing(shows, 0, 1).get(0);

		// Destroying the service closes the server context the items were browsed with, reached
		// here through the bookmark server of the Videos category.
		stopService();
		assertTrue(((TwonkyWDMediaItem) videos).getBookmarkServer().getServer().isClosed());
		// no new context, and the item's own context is closed: nothing is listed, nothing throws
		assertEquals(0, browser.startFolderBrowsing(videos, 0, -1).size());
		assertEquals(0, browser.getFolderCount(videos));
		assertTrue(browser.startDeviceBrowsing(server).isEmpty());
		// what an item took at construction stays
		assertEquals("Garden Hour", movie.getTitle());
		assertTrue(movie.getResourceURL().endsWith("/content/Videos/Shows/Garden%20Hour.avi"));
	}
}
