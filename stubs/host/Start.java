package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.wdremote.WDRemoteState;
import com.selrovik.wdremote.WdRemoteApplication;
import com.selrovik.wdremote.core.impl.NetworkAgent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: launches the app as Android does (its Application, then the manifest's launcher
 * activity) under Robolectric, the app's host here, with the device stand-in of stubs/ on loopback
 * and the host's Wi-Fi (address 127.0.0.2) pointed at it, and the metadata stand-in with the
 * metadata code pointed at it (MetadataStandIn.applySettings). Then it does what a finger does, one
 * command a line from standard input, and prints the visible screen after each:
 * tap ID [N] (N: the list's Nth row), longtap ID, drag ID TO_ID, type ID TEXT, key KEYCODE, ime ID
 * (the soft keyboard's action key for that field),
 * swipe ID up|down|left|right [2] [hold], back, wait MS, shot FILE.png, start ACTIVITY,
 * launch (the launcher icon tapped again: a later start), wifi NAME|off (the host's Wi-Fi
 * changes), player off|on|manual (the player is switched off or on, or its library set to get
 * content information manually), library building|ready (the player is building its media
 * library, or done), quit. An ID may be name:N, the Nth view of that id shown.
 * The host's part also plays the system: it starts the activities and services the app asks for.
 * Option --connected-media turns on the connected-media setting before the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) {
		// The app asks for no kept-alive connections (it sends "Connection: close"); the host's
		// HTTP client would otherwise keep them, and reuse one the player had already closed.
		System.setProperty("http.keepAlive", "false");
		for (String arg : args) {
			if (arg.equals("--connected-media")) {
				System.setProperty("start.connectedMedia", "true");
			}
		}
		Result result = new JUnitCore().run(Start.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private Application app;
	private DeviceStandIn device;
	private int boundConnections;
	private int toastsShown;

	@Test
	public void run() throws Exception {
		device = new DeviceStandIn().start();
		// The DLNA network of the native library's stand-in: the player (as a renderer) and the sample media server.
		System.setProperty(TwonkyStandIn.NETWORK, "http://127.0.0.1:" + device.getPort() + DeviceStandIn.DESCRIPTION_PATH + ",stubs/dlna");
		MetadataStandIn metadata = new MetadataStandIn().start();
		MetadataStandIn.applySettings(metadata.getPort());
		try {
			app = RuntimeEnvironment.getApplication();
			host(app);
			if (Boolean.getBoolean("start.connectedMedia")) {
				WDRemoteState.setShowConnectedMedia(true);
			}
			launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			settle(500);
			printScreen();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = in.readLine()) != null; ) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				System.out.println("> " + line);
				if (line.equals("quit")) {
					break;
				}
				try {
					command(line.split("\\s+", 3));
				} catch (RuntimeException e) {
					System.out.println("! " + e);
				}
				settle(300);
				printScreen();
			}
		} finally {
			metadata.stop();
			device.stop();
		}
	}

	/**
	 * The host's settings (tests use them too): Wi-Fi on at 127.0.0.2 on network "HomeWifi",
	 * connectivity reporting Wi-Fi (announced, as the system does, and taken by the app before
	 * this returns), the manifest's services known by name to bindService, and an app that takes
	 * shared pictures.
	 */
	public static void host(Application app) throws Exception {
		((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setWifiEnabled(true);
		wifi(app, "HomeWifi");
		for (ServiceInfo service : manifestServices(app)) {
			Intent intent = new Intent().setClassName(app, service.name);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), null);
		}
		// An app that takes shared pictures, as a phone has (a share then opens the system's chooser).
		ComponentName share = new ComponentName("host.share", "host.share.ShareActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
		IntentFilter shared = new IntentFilter(Intent.ACTION_SEND);
		shared.addCategory(Intent.CATEGORY_DEFAULT);
		shared.addDataType("image/*");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, shared);
		NetworkAgent agent = ((WdRemoteApplication) app).getNetworkAgent();
		for (int i = 0; i < 300 && !agent.getWifiSsid().equals(agent.getCurrentSsid()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The host joins Wi-Fi network ssid ("off": leaves Wi-Fi), and the system announces the change. */
	public static void wifi(Application app, String ssid) throws Exception {
		boolean on = !ssid.equals("off");
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
		shadowOf(info).setSSID(on ? ssid : "<unknown ssid>");
		shadowOf(info).setBSSID("02:00:00:00:33:88");
		shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		NetworkInfo network = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setActiveNetworkInfo(on ? network : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private void command(String[] c) throws Exception {
		switch (c[0]) {
		case "tap":
			View v = find(c[1]);
			if (c.length > 2 && v instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v;
				v = list.getChildAt(Integer.parseInt(c[2]) - list.getFirstVisiblePosition());
			}
			touch(v, 0, 0, 1, 0, 100);
			break;
		case "longtap":
			touch(find(c[1]), 0, 0, 1, 0, 1000);
			break;
		case "drag": {
			View from = find(c[1]);
			int[] a = center(from);
			int[] b = center(find(c[2]));
			touch(from, b[0] - a[0], b[1] - a[1], 1, 800, 1500);
			break;
		}
		case "swipe": {
			String[] opts = c.length > 2 ? c[2].split("\\s+") : new String[] { "right" };
			int fingers = 1;
			long ms = 150;
			for (int i = 1; i < opts.length; i++) {
				fingers = opts[i].equals("2") ? 2 : fingers;
				ms = opts[i].equals("hold") ? 1500 : ms;
			}
			int d = 150;
			int dx = opts[0].equals("left") ? -d : opts[0].equals("right") ? d : 0;
			int dy = opts[0].equals("up") ? -d : opts[0].equals("down") ? d : 0;
			touch(find(c[1]), dx, dy, fingers, 0, ms);
			break;
		}
		case "type": {
			EditText edit = (EditText) find(c[1]);
			edit.requestFocus();
			for (char ch : (c.length > 2 ? c[2] : "").toCharArray()) {
				edit.getText().append(ch);
				settle(50);
			}
			break;
		}
		case "key":
			key(KeyEvent.keyCodeFromString(c[1].startsWith("KEYCODE_") ? c[1] : "KEYCODE_" + c[1]));
			break;
		case "ime": {
			// The soft keyboard's action key (Search, Done...), as the field's imeOptions name it.
			TextView field = (TextView) find(c[1]);
			field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
			break;
		}
		case "back":
			key(KeyEvent.KEYCODE_BACK);
			break;
		case "wait":
			settle(Long.parseLong(c[1]));
			break;
		case "shot":
			shot(c[1]);
			break;
		case "wifi":
			wifi(app, c[1]);
			break;
		case "player":
			if (c[1].equals("manual")) {
				device.setGetContentInfo("Manual");
				break;
			}
			device.stop();
			device = c[1].equals("on") ? new DeviceStandIn().start() : device;
			break;
		case "library":
			device.setLibraryBuilding(c[1].equals("building"));
			break;
		case "launch":
			launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			break;
		case "start": {
			Intent intent = new Intent();
			intent.setClassName(app, c[1].contains(".") ? c[1] : app.getPackageName() + ".ui.activity." + c[1]);
			top().startActivity(intent);
			break;
		}
		default:
			System.out.println("! unknown command " + c[0]);
		}
	}

	/** The view of that id name (name:N, the Nth of them shown) in the topmost window that holds one. */
	private View find(String name) {
		int nth = name.contains(":") ? Integer.parseInt(name.substring(name.indexOf(':') + 1)) : 0;
		name = name.contains(":") ? name.substring(0, name.indexOf(':')) : name;
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		if (id == 0) {
			id = app.getResources().getIdentifier(name, "id", "android");
		}
		List<View> roots = windows();
		for (int i = roots.size() - 1; i >= 0; i--) {
			List<View> found = new ArrayList<>();
			shown(roots.get(i), id, found);
			if (found.size() > nth) {
				return found.get(nth);
			}
		}
		throw new IllegalArgumentException("no view " + name + " on the screen");
	}

	private static void shown(View v, int id, List<View> found) {
		if (v.getId() == id && v.isShown()) {
			found.add(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			shown(((ViewGroup) v).getChildAt(i), id, found);
		}
	}

	private static int[] center(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		return new int[] { at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2 };
	}

	/** A finger (or two) down at the view's centre, held still for hold ms, moved by dx,dy over ms, and lifted. */
	private void touch(View v, int dx, int dy, int fingers, long hold, long ms) {
		View root = v.getRootView();
		int[] c = center(v);
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, 1, c[0], c[1]));
		if (fingers == 2) {
			root.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, c[0], c[1]));
		}
		settle(hold);
		int steps = (int) Math.max(1, ms / 50);
		for (int i = 1; i <= steps; i++) {
			settle(50);
			if (dx != 0 || dy != 0) {
				root.dispatchTouchEvent(event(down, down + hold + 50L * i, MotionEvent.ACTION_MOVE, fingers,
						c[0] + dx * i / steps, c[1] + dy * i / steps));
			}
		}
		// The finger's own times: the host's clock may leap while the app works (e.g. an animation started).
		long up = down + hold + 50L * steps;
		if (fingers == 2) {
			root.dispatchTouchEvent(event(down, up, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, c[0] + dx, c[1] + dy));
		}
		root.dispatchTouchEvent(event(down, up, MotionEvent.ACTION_UP, 1, c[0] + dx, c[1] + dy));
	}

	/** A touch event of one or two fingers (the second 60 px right of the first). */
	public static MotionEvent event(long down, long time, int action, int fingers, float x, float y) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x + 60 * i;
			coords[i].y = y;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(down, time, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private void key(int code) {
		List<View> roots = windows();
		View root = roots.get(roots.size() - 1);
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** Lets time pass: the app's threads run, the main looper is idled, the system part acts. */
	private void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		int frame = 0;
		do {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			system();
			if (++frame % 3 == 0 && !activities.isEmpty()) {
				screen();
			}
		} while (System.currentTimeMillis() < end);
	}

	/** The system's part: starts the activities and services the app asks for, ends finished ones. */
	private void system() {
		// An intent with no component is never matched to an activity here, unlike Android, which
		// resolves it to a matching activity or a chooser; only its action is printed.
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (next.getComponent() == null) {
				System.out.println("(the system takes " + next.getAction() + ")");
				continue;
			}
			launch(next);
		}
		for (int i = activities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> a = activities.get(i);
			if (a.get().isFinishing()) {
				boolean wasTop = i == activities.size() - 1;
				activities.remove(i);
				if (wasTop) {
					a.pause().stop();
				}
				a.destroy();
				if (wasTop && i > 0) {
					activities.get(i - 1).restart().resume();
				}
			}
		}
		// Each new bound connection creates and binds every manifest service not yet running, not
		// only the one the intent names as Android does. A service stays until a stop is seen,
		// even after its connections are unbound.
		int bound = shadowOf(app).getBoundServiceConnections().size();
		if (bound > boundConnections) {
			for (ServiceInfo info : manifestServices(app)) {
				if (!services.containsKey(info.name)) {
					services.put(info.name, Robolectric.buildService(serviceClass(info.name), new Intent().setClassName(app, info.name)).create().bind());
				}
			}
		}
		boundConnections = bound;
		for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
			ServiceController<? extends Service> s = services.remove(stopped.getComponent().getClassName());
			if (s != null) {
				s.unbind().destroy();
			}
		}
	}

	private static ServiceInfo[] manifestServices(Application app) {
		try {
			ServiceInfo[] list = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
			return list != null ? list : new ServiceInfo[0];
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(String name) {
		try {
			return (Class<? extends Service>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if (!activities.isEmpty()) {
				activities.get(activities.size() - 1).pause().stop();
			}
			// Intent flags and launch modes are not honoured: each start pushes a new instance on
			// top, where Android may reuse, clear or bring an existing one forward.
			activities.add(Robolectric.buildActivity(cls, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private Activity top() {
		return activities.get(activities.size() - 1).get();
	}

	/** The visible windows, bottom to top: activities' own windows, then the others, then overlays. */
	private static List<View> windows() {
		List<View> roots = new ArrayList<>();
		WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
		for (String name : wm.getViewRootNames()) {
			View root = wm.getRootView(name);
			if (root != null && root.getVisibility() == View.VISIBLE) {
				roots.add(root);
			}
		}
		roots.sort(Comparator.comparingInt(Start::layer));
		return roots;
	}

	private static int layer(View root) {
		int type = ((WindowManager.LayoutParams) root.getLayoutParams()).type;
		// Only three layers: the activity's base window, then sub-windows and application windows
		// (dialogs, popups), then everything above. Within a layer the order is the view root
		// names' order, not Android's per-type layering.
		return type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION ? 0
				: type <= WindowManager.LayoutParams.LAST_SUB_WINDOW ? 1 : 2;
	}

	private void printScreen() {
		if (activities.isEmpty()) {
			System.out.println("(the app has no activity left)");
			return;
		}
		System.out.println("-- " + top().getClass().getSimpleName());
		for (View root : windows()) {
			System.out.println(new String[] { "[window]", "[dialog or popup]", "[overlay]" }[layer(root)]);
			dump(root, "  ");
		}
		if (ShadowToast.shownToastCount() > toastsShown) {
			toastsShown = ShadowToast.shownToastCount();
			Toast toast = ShadowToast.getLatestToast();
			String text = ShadowToast.getTextOfLatestToast();
			if (text == null && toast.getView() != null) {
				StringBuilder sb = new StringBuilder();
				texts(toast.getView(), sb);
				text = sb.toString().trim();
			}
			System.out.println("[toast] " + text);
		}
	}

	private void dump(View v, String indent) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		String id = v.getId() != View.NO_ID ? idName(v) : null;
		String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
		boolean named = id != null || (text != null && !text.isEmpty()) || v instanceof Checkable;
		if (named) {
			StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
			if (id != null) {
				line.append(" #").append(id);
			}
			if (text != null && !text.isEmpty()) {
				line.append(" \"").append(text.replace('\n', ' ')).append('"');
			}
			if (v instanceof Checkable && ((Checkable) v).isChecked()) {
				line.append(" [checked]");
			}
			if (!v.isEnabled()) {
				line.append(" [disabled]");
			}
			System.out.println(line);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				dump(g.getChildAt(i), named ? indent + "  " : indent);
			}
		}
	}

	private static void texts(View v, StringBuilder sb) {
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append(' ');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	private String idName(View v) {
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	private void shot(String file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("(screenshot " + file + ")");
	}

	/** The time of the frame drawn, as the display gives it to a window: views' animations are drawn as they stand. */
	private static void frameTime(View root) {
		try {
			Field attachInfo = View.class.getDeclaredField("mAttachInfo");
			attachInfo.setAccessible(true);
			Object info = attachInfo.get(root);
			Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
			drawingTime.setAccessible(true);
			drawingTime.setLong(info, SystemClock.uptimeMillis());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Draws the windows, bottom to top, as the display does; drawing is also what moves the
	 * views' scroll animations on.
	 */
	private Bitmap screen() {
		View base = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (View root : windows()) {
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
			int x = lp.x;
			int y = lp.y;
			// Only centre gravity moves a window. Any other gravity (bottom, end, ...) leaves it
			// at lp.x, lp.y from the top left, where Android would place it against that edge.
			if ((lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL || lp.gravity == Gravity.CENTER) {
				x += (bitmap.getWidth() - root.getWidth()) / 2;
			}
			if ((lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL || lp.gravity == Gravity.CENTER) {
				y += (bitmap.getHeight() - root.getHeight()) / 2;
			}
			canvas.save();
			canvas.translate(x, y);
			frameTime(root);
			root.draw(canvas);
			canvas.restore();
		}
		return bitmap;
	}
}
