/*
 * Checks that NotificationService passes notification events from the accessibility framework on
 * to the light server run by the host rule. setUp stores forwarding on, priority "90" and red as
 * the colour before the service is created with Robolectric. Each test then feeds
 * TYPE_NOTIFICATION_STATE_CHANGED events that name a package and inspects the lines in
 * host.server.received. Sleeps give the service time for its work to reach the server before the
 * checks run.
 */
package com.almelia.bobdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	@Rule
	public final AppHost host = new AppHost();
	private NotificationService service;

	@Before
	public void setUp() throws Exception {
		AppHost.prefs().edit().putBoolean("forward_notification", true).putString("notification_priority", "90")
				.putInt("notification_color", Color.RED).commit();
		service = Robolectric.setupService(NotificationService.class);
	}

	private void notify(String app) {
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName(app);
		service.onAccessibilityEvent(event);
	}

	/** Sends a notification from another app and counts the pulses: the lights at full colour. */
	private int pulses(String amount) throws Exception {
		// Clearing the received lines first makes both the index check and the count see only this
		// notification. Two lines must precede "set priority 90". Color.RED is sent as the
		// fractions 1.0 0.0 0.0.
		AppHost.prefs().edit().putString("notification_pulse_amount", amount).commit();
		host.server.received.clear();
		notify("com.example.mail");
		Thread.sleep(500);
		host.serverSeesAllClosed();
		assertEquals("set priority 90", host.server.received.get(2));
		host.lightsShow("", Color.BLACK);
		return Collections.frequency(host.server.received, "set light top1 rgb 1.0 0.0 0.0");
	}

	@Test
	public void notificationsFromOtherAppsPulseTheLights() throws Exception {
		// The count of full-red lines must equal the pulse-amount setting: "2" gives 2, then "1"
		// gives 1.
		assertEquals(2, pulses("2"));
		assertEquals(1, pulses("1"));
	}

	@Test
	public void twoNotificationsAtOnceEachPulseOnTheirOwnConnection() throws Exception {
		// With one pulse each, two notifications sent back to back must give exactly two full-red
		// lines in total.
		AppHost.prefs().edit().putString("notification_pulse_amount", "1").commit();
		notify("com.example.mail");
		notify("com.example.chat");
		Thread.sleep(500);
		host.serverSeesAllClosed();
		assertEquals(2, Collections.frequency(host.server.received, "set light top1 rgb 1.0 0.0 0.0"));
	}

	@Test
	public void ownNotificationsOtherWifiAndForwardingOffSendNothing() throws Exception {
		// Three cases are each expected to send nothing: the app's own package, a wifi_networks
		// list set to "Home", and forwarding switched off.
		notify("com.almelia.bobdroid");
		AppHost.prefs().edit().putString("wifi_networks", "Home").commit();
		notify("com.example.mail");
		// The list is emptied again so that in the last case only the forwarding switch can be
		// what blocks the event.
		AppHost.prefs().edit().putString("wifi_networks", "").commit();
		AppHost.prefs().edit().putBoolean("forward_notification", false).commit();
		notify("com.example.mail");
		// The longer wait lets any late line arrive before the list is checked for emptiness.
		Thread.sleep(1000);
		assertTrue(host.server.received.isEmpty());
	}
}
