/*
 * Runs the app against the hyperion network service instead of the default one, by turning on the
 * hyperion preference before each test so that AppHost.start creates and binds that service. One
 * test walks a whole session: it connects, paints every light from the colour wheel, checks that
 * the connect switch survives the drawer opening and closing, runs a mood preset and the rainbow
 * page, and then switches off. The other test uses a bare socket as the server and checks that the
 * app closes the connection after a light line it rejects.
 */
package com.almelia.bobdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class HyperionTest {

	@Rule
	public final AppHost host = new AppHost();

	@Before
	public void setUp() throws Exception {
		// Must be written before host.start(), which reads it to choose the service class to
		// create and bind.
		AppHost.prefs().edit().putBoolean("hyperion", true).commit();
	}

	@Test
	public void hyperionServiceDrivesTheLightsAndStops() throws Exception {
		host.start();
		assertTrue(host.service instanceof HyperionNetworkService);
		host.connect();
		host.lightsShow("", 0x00FF00);
		ColorPicker wheel = (ColorPicker) host.find(R.id.const_picker);
		// A touch near the right-hand end of the wheel picks red, which the wait on the next line
		// checks on every light.
		AppHost.touch(wheel, wheel.getWidth() - 20, wheel.getHeight() / 2f);
		host.lightsShow("", Color.RED);

		DrawerLayout drawer = (DrawerLayout) host.find(R.id.drawer_layout);
		drawer.openDrawer(GravityCompat.START);
		AppHost.idle(500);
		drawer.closeDrawer(GravityCompat.START);
		AppHost.idle(500);
		final SwitchCompat connect = (SwitchCompat) host.find(R.id.ab_switch);
		// Opening and closing the drawer must leave the connection switch on.
		assertTrue(connect.isChecked());

		AppHost.touch(wheel, 20, wheel.getHeight() / 2f);
		host.lightsShow("", Color.CYAN);

		// Stores one mood preset directly in the app preferences before the effects pager opens,
		// so the mood list loads it as its first row.
		AppHost.appPrefs().edit().putInt("mood_count", 1).putString("mood_item0_name", "Sea")
				.putInt("mood_item0_color1", Color.BLUE).putInt("mood_item0_color2", Color.GREEN).commit();
		// Drawer row 4 opens the light effects pager, whose first page is Mood.
		host.drawer(4);
		ListView moods = (ListView) host.find(R.id.mood_color_list);
		moods.performItemClick(moods.getChildAt(0), 0, 0);
		// The preset fades from blue toward green, so the wait ends once top1 has little blue,
		// mostly green and no red.
		AppHost.until(new Callable<Boolean>() {
			public Boolean call() {
				int top = host.server.lights.get("top1");
				return Color.blue(top) < 0x40 && Color.green(top) > 0xC0 && Color.red(top) == 0;
			}
		}, host.server.lights);
		((ViewPager) host.find(R.id.pager)).setCurrentItem(2);
		// Page 2 is Rainbow; top1 and top3 showing different colours shows that the rainbow is
		// running.
		AppHost.until(new Callable<Boolean>() {
			public Boolean call() {
				return host.server.lights.get("top1") != host.server.lights.get("top3");
			}
		}, host.server.lights);
		connect.performClick();
		host.serverSeesAllClosed();
		assertEquals(false, host.service.isConnected);
	}

	@Test
	public void aMalformedLightLineClosesTheConnection() throws Exception {
		ServerSocket server = new ServerSocket(0);
		AppHost.prefs().edit().putString("port", "" + server.getLocalPort()).commit();
		host.start();
		host.find(R.id.ab_switch).performClick();
		// Blocks until the switch click makes the app connect to this socket.
		Socket client = server.accept();
		client.setSoTimeout(5000);
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
		PrintWriter out = new PrintWriter(client.getOutputStream(), true);
		// Reads the app's first line, then its next one, and answers with a single light whose
		// line the app should refuse.
		in.readLine();
		out.println("hello");
		in.readLine();
		out.println("lights 1");
		out.println("light top1 scan 0 10");
		// readLine returns null only at the end of the stream, so this passes only if the app
		// closes its socket; the five-second timeout turns a hang into a failure.
		assertNull("the app closes its end", in.readLine());
		server.close();
	}
}
