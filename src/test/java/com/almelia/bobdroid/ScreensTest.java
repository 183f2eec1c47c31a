/*
 * Checks the settings, about and feedback screens under Robolectric. setUp clears the shared
 * preferences, so every switch starts at its default. The settings test edits fields through the
 * PreferenceFragment and then starts MainActivity through the host rule. It expects the typed
 * priority to reach the light server and no notification to be posted. The other test reads the
 * about text and follows the feedback send button to its share chooser.
 */
package com.almelia.bobdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Rule
	public final AppHost host = new AppHost();

	@Before
	public void setUp() throws Exception {
		// clear() removes every key, so the switch assertions below read default values, not ones
		// left over from another test.
		AppHost.prefs().edit().clear().commit();
	}

	@Test
	public void settingsShowTheirValuesAndReachTheNextConnect() throws Exception {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		// The settings screen puts a framework PreferenceFragment in android.R.id.content, so it
		// is found through getFragmentManager, not the support one.
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		// Each pair is a preference key and the text typed into it; the port is host.port, so the
		// connection made later points at the host's server.
		String[][] values = {{"ip", "127.0.0.1"}, {"port", "" + host.port}, {"priority", "77"}, {"notification_priority", "90"}, {"wifi_networks", "Home"}};
		for (String[] value : values) {
			EditTextPreference field = (EditTextPreference) fragment.findPreference(value[0]);
			field.setText(value[1]);
			// After setText, each field's summary must show the same text.
			assertEquals(value[1], field.getSummary());
		}
		ListPreference pulses = (ListPreference) fragment.findPreference("notification_pulse_amount");
		pulses.setValue("3");
		assertEquals("3", pulses.getSummary());
		// The expected defaults are hyperion off, slow_device on, forward_notification off and
		// notification on.
		assertFalse(((SwitchPreference) fragment.findPreference("hyperion")).isChecked());
		assertTrue(((SwitchPreference) fragment.findPreference("slow_device")).isChecked());
		assertFalse(((SwitchPreference) fragment.findPreference("forward_notification")).isChecked());
		SwitchPreference notification = (SwitchPreference) fragment.findPreference("notification");
		assertTrue(notification.isChecked());
		// Turning this off is what the notification-manager check at the end relies on.
		notification.setChecked(false);

		host.start();
		// Clicking the action-bar switch, then the host's light check, must show the "77" typed
		// above as the server's priority.
		host.find(R.id.ab_switch).performClick();
		host.lightsShow("", 0x00FF00);
		assertEquals("77", host.server.priority);
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// No notification may be posted, since the notification switch was set off before the app
		// started.
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
	}

	@Test
	public void aboutNamesTheAppAndFeedbackHandsTheTextOn() {
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		assertEquals("BobDroid 1.0", ((TextView) about.findViewById(R.id.about_text)).getText().toString());

		FeedbackActivity feedback = Robolectric.setupActivity(FeedbackActivity.class);
		((EditText) feedback.findViewById(R.id.feedback_text)).setText("The rainbow is lovely");
		feedback.findViewById(R.id.feedback_send).performClick();
		// The send click must start an ACTION_CHOOSER whose EXTRA_INTENT is an ACTION_SEND
		// carrying the typed text as EXTRA_TEXT.
		Intent chooser = shadowOf(feedback).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("The rainbow is lovely", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
