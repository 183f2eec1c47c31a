package com.almelia.bobdroid;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Hosts SettingsFragment, whose values the services read at their next connect.
 */
public class SettingsActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, SettingsFragment.newInstance()).commit();
		}
	}
}
