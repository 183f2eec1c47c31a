package com.almelia.bobdroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import lightserver.LightServer;

/**
 * Does the host's part for each test: the light-server stand-in on a free port, the settings
 * pointing at it, the network service MainActivity starts and binds, and MainActivity itself.
 */
public class AppHost extends ExternalResource {

	final LightServer server = new LightServer(4, new PrintStream(new OutputStream() {
		@Override
		public void write(int b) {
		}
	}));
	int port;
	NetworkService service;
	ActivityController<MainActivity> controller;
	MainActivity main;

	@Override
	protected void before() throws IOException {
		port = server.start(0);
		prefs().edit().putString("ip", "127.0.0.1").putString("port", "" + port).putString("priority", "128").commit();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static SharedPreferences appPrefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Creates the service the hyperion setting picks, hands on its binder and starts MainActivity. */
	MainActivity start() throws Exception {
		Class<? extends NetworkService> type = prefs().getBoolean("hyperion", false) ? HyperionNetworkService.class : BoblightNetworkService.class;
		service = Robolectric.setupService(type);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(null));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return main.isBound;
			}
		});
		return main;
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	static void until(Callable<Boolean> condition) throws Exception {
		until(condition, "condition not met in time");
	}

	static void until(Callable<Boolean> condition, Object failure) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(failure.toString());
			}
			Thread.sleep(20);
		}
	}

	static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	View find(int id) {
		return main.findViewById(id);
	}

	/** Switches the action-bar switch on and waits for the lights to be read. */
	void connect() throws Exception {
		find(R.id.ab_switch).performClick();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return server.priority.equals("128");
			}
		});
	}

	/** Waits until the stand-in has seen every connection close. */
	void serverSeesAllClosed() throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return server.clients.get() == 0;
			}
		});
	}

	void drawer(int row) throws InterruptedException {
		ListView list = (ListView) find(R.id.nav_drawer);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		idle(100);
	}

	/** Waits until every light on the edge (or every light, for "") shows the colour. */
	void lightsShow(final String edge, final int rgb) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (server.lights) {
					for (String name : server.lights.keySet()) {
						if (name.startsWith(edge) && server.lights.get(name) != (rgb & 0xFFFFFF)) {
							return false;
						}
					}
				}
				return true;
			}
		}, server.lights);
	}

	/** Picks the colour in the colour picker dialog that is open and presses OK. */
	static void pick(int color) throws InterruptedException {
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		first(dialog, ColorPicker.class).setColor(color);
		first(dialog, Button.class).performClick();
		idle(50);
	}

	static <T extends View> T first(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = first(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The colour drawn in the middle of the view (needs native graphics). */
	static int drawn(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}

	static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Switches off and stops the stand-in. */
	@Override
	protected void after() {
		if (server.clients.get() > 0) {
			service.disconnect();
		}
		try {
			server.stop();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
