/*
 * Preference screen built from R.xml.preferences that shows the current value of six settings as
 * their summaries. onCreate loads the screen and looks up the six preferences by key. onResume
 * fills the summaries and registers for changes, onPause unregisters, and
 * onSharedPreferenceChanged refreshes only the summary whose key changed. Most of these keys are
 * the ones NotificationService reads when it sends a pulse.
 */
package com.almelia.bobdroid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment containing the settings for the application
 */
public class SettingsFragment
		extends PreferenceFragment
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Each key must match a key in R.xml.preferences; otherwise findPreference returns null and
	 * the summary calls throw.
	 */
	public static final String KEY_IP_PREFERENCE = "ip";
	public static final String KEY_PORT_PREFERENCE = "port";
	public static final String KEY_PRIORITY_PREFERENCE = "priority";
	public static final String KEY_NOTIFICATION_PRIORITY_PREFERENCE = "notification_priority";
	public static final String KEY_PULSE_AMOUNT_PREFERENCE = "notification_pulse_amount";
	public static final String KEY_WIFI_PREFERENCE = "wifi_networks";

	private EditTextPreference ip;
	private EditTextPreference port;
	private EditTextPreference priority;
	private EditTextPreference notification_priority;
	private ListPreference pulse_amount;
	private EditTextPreference wifi_networks;

	public static SettingsFragment newInstance() {
		SettingsFragment fragment = new SettingsFragment();

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// The casts need each key to be declared with the matching preference type.
		ip = (EditTextPreference) getPreferenceScreen().findPreference(KEY_IP_PREFERENCE);
		port = (EditTextPreference) getPreferenceScreen().findPreference(KEY_PORT_PREFERENCE);
		priority = (EditTextPreference) getPreferenceScreen().findPreference(KEY_PRIORITY_PREFERENCE);
		notification_priority = (EditTextPreference) getPreferenceScreen().findPreference(KEY_NOTIFICATION_PRIORITY_PREFERENCE);
		pulse_amount = (ListPreference) getPreferenceScreen().findPreference(KEY_PULSE_AMOUNT_PREFERENCE);
		wifi_networks = (EditTextPreference) getPreferenceScreen().findPreference(KEY_WIFI_PREFERENCE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		view.setBackgroundColor(getResources().getColor(R.color.background));
		return view;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();

		// A null value means nothing is stored yet, and that preference's summary is left as it
		// is.
		if (ip.getText() != null)
			ip.setSummary(ip.getText());
		if (port.getText() != null)
			port.setSummary(port.getText());
		if (priority.getText() != null)
			priority.setSummary(priority.getText());
		if (notification_priority.getText() != null)
			notification_priority.setSummary(notification_priority.getText());
		if (pulse_amount.getValue() != null)
			pulse_amount.setSummary(pulse_amount.getValue());
		if (wifi_networks.getText() != null)
			wifi_networks.setSummary(wifi_networks.getText());

		// The listener is active only between resume and pause; changes made while paused are
		// picked up by the refresh above.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
										  String key) {
		// Keys other than these six are ignored. The pulse amount summary shows the stored list
		// value rather than its display entry.
		if (key.equals(KEY_IP_PREFERENCE))
			ip.setSummary(ip.getText());
		else if (key.equals(KEY_PORT_PREFERENCE))
			port.setSummary(port.getText());
		else if (key.equals(KEY_PRIORITY_PREFERENCE))
			priority.setSummary(priority.getText());
		else if (key.equals(KEY_NOTIFICATION_PRIORITY_PREFERENCE))
			notification_priority.setSummary(notification_priority.getText());
		else if (key.equals(KEY_PULSE_AMOUNT_PREFERENCE))
			pulse_amount.setSummary(pulse_amount.getValue());
		else if (key.equals(KEY_WIFI_PREFERENCE))
			wifi_networks.setSummary(wifi_networks.getText());
	}
}
