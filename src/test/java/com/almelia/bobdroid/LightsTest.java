package com.almelia.bobdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LightsTest {

	@Rule
	public final AppHost host = new AppHost();

	private NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void switchConnectsReadsTheLightsAndSwitchesOff() throws Exception {
		host.start();
		host.connect();
		// The connect exchange must go out in this order: greeting, light query, then the priority
		// AppHost stored in the settings.
		assertEquals("hello", host.server.received.get(0));
		assertEquals("get lights", host.server.received.get(1));
		assertEquals("set priority 128", host.server.received.get(2));
		// One notification is shown while connected; switching off must remove it.
		assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
		host.lightsShow("", 0x00FF00);

		host.find(R.id.ab_switch).performClick();
		host.serverSeesAllClosed();
		// Idles briefly so the notification has time to go after the server has seen the close.
		AppHost.idle(100);
		assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
	}

	/**
	 * After a failed connect the switch must turn itself back off, and the latest toast must be
	 * the given error.
	 */
	private void failsToConnect(String port, String toast) throws Exception {
		AppHost.prefs().edit().putString("port", port).commit();
		host.start();
		final SwitchCompat connect = (SwitchCompat) host.find(R.id.ab_switch);
		connect.performClick();
		AppHost.until(new Callable<Boolean>() {
			public Boolean call() {
				return !connect.isChecked();
			}
		});
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void closedPortShowsTheErrorAndTurnsTheSwitchOff() throws Exception {
		int closed = host.port;
		host.server.stop();
		failsToConnect("" + closed, RuntimeEnvironment.getApplication().getString(R.string.connect_error));
	}

	@Test
	public void emptyPortShowsTheError() throws Exception {
		// An empty port string must give the same error toast as a closed port.
		failsToConnect("", RuntimeEnvironment.getApplication().getString(R.string.connect_error));
	}

	@Test
	public void constantWheelPaintsEveryLightAndIsKept() throws Exception {
		host.start();
		host.connect();
		ColorPicker wheel = (ColorPicker) host.find(R.id.const_picker);
		// the right-hand end of the ring is red
		AppHost.touch(wheel, wheel.getWidth() - 20, wheel.getHeight() / 2f);
		host.lightsShow("", 0xFF0000);
		// The colour is read from the preferences only after pause, so it must be saved by then.
		host.controller.pause();
		assertEquals(wheel.getColor(), AppHost.appPrefs().getInt("const_color", 0));
	}

	@Test
	public void boardTapSendsTheSlotAndLongPressRepaintsIt() throws Exception {
		host.start();
		host.connect();
		host.drawer(2);
		// Drawer row 2 opens the board; slot 7 starts out white.
		host.find(R.id.color7).performClick();
		host.lightsShow("", Color.WHITE);

		host.find(R.id.color7).performLongClick();
		AppHost.pick(Color.RED);
		// The long press repaints only the pressed slot, both in storage and on screen, while slot
		// 8 stays white.
		assertEquals(Color.RED, AppHost.appPrefs().getInt("board_color7", 0));
		assertEquals(Color.RED, AppHost.drawn(host.find(R.id.color7)));
		assertEquals(Color.WHITE, AppHost.drawn(host.find(R.id.color8)));
		host.find(R.id.color7).performClick();
		host.lightsShow("", Color.RED);

		// a long press held on a slot only opens the picker; lifting the finger sends nothing
		host.find(R.id.color8).performClick();
		host.lightsShow("", Color.WHITE);
		View slot = host.find(R.id.color7);
		long down = SystemClock.uptimeMillis();
		slot.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// idleFor moves the looper clock on by one second, so the long press fires while the
		// finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		slot.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		AppHost.idle(500);
		// top1 still being white shows that lifting the finger sent nothing.
		assertEquals(Color.WHITE & 0xFFFFFF, (int) host.server.lights.get("top1"));
	}

	@Test
	public void zoneEdgesAndRainbowButton() throws Exception {
		// Stored before start so the zone page loads blue for the bottom edge, while the other
		// edges start white.
		AppHost.appPrefs().edit().putInt("zone_bottom", Color.BLUE).commit();
		host.start();
		host.connect();
		host.drawer(3);
		host.lightsShow("bottom", Color.BLUE);
		host.lightsShow("top", Color.WHITE);

		// A long press on the top edge repaints only that edge, and the new colour is saved as
		// zone_top.
		host.find(R.id.top).performLongClick();
		AppHost.pick(Color.RED);
		host.lightsShow("top", Color.RED);
		host.lightsShow("left", Color.WHITE);
		host.lightsShow("right", Color.WHITE);
		host.lightsShow("bottom", Color.BLUE);
		assertEquals(Color.RED, AppHost.appPrefs().getInt("zone_top", 0));

		host.find(R.id.button_rainbow).performClick();
		// More than 4 distinct colours with the rainbow flag on shows the rainbow is running; a
		// second click must bring back the stored edge colours.
		AppHost.until(new Callable<Boolean>() {
			public Boolean call() {
				return new HashSet<Integer>(host.server.lights.values()).size() > 4 && host.main.getZoneRainbow();
			}
		}, host.server.lights);
		host.find(R.id.button_rainbow).performClick();
		host.lightsShow("top", Color.RED);
		host.lightsShow("bottom", Color.BLUE);
		assertFalse(host.main.getZoneRainbow());
		host.find(R.id.ab_switch).performClick();
		host.serverSeesAllClosed();
	}
}
