/*
 * Drives MainActivity under Robolectric through the AppHost rule and checks four things: the state
 * right after start, drawer navigation, a preference change followed by pause and resume, and
 * recreation. Each test begins with host.start(), which returns the running activity. The shown()
 * helper and the title checks then read that activity: its support fragment manager's
 * R.id.container and its support action bar.
 */
package com.almelia.bobdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public final AppHost host = new AppHost();

	/**
	 * Reads host.main, not the activity a test holds locally, so a test that recreates the
	 * activity must first store the new instance there or this would query the old one.
	 */
	private Fragment shown() {
		return host.main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	@Test
	public void startsOnConstantLightWithTheServiceBound() throws Exception {
		MainActivity main = host.start();
		// Takes the first start request queued on the shadow application, which must name the
		// Boblight service class.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(BoblightNetworkService.class.getName(), started.getComponent().getClassName());
		assertTrue(main.isBound);
		ListView drawer = (ListView) host.find(R.id.nav_drawer);
		// Positions 0 and 5 have empty names, so the fragment screens sit at rows 1 to 4 and the
		// other activities at rows 6 to 8; drawerRowsOpenTheirScreens uses these same indices.
		String[] rows = {"", "Constant light", "Light board", "Zone light", "Light effects", "", "Settings", "About", "Feedback"};
		assertEquals(rows.length, drawer.getCount());
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i], ((NavDrawerItem) drawer.getItemAtPosition(i)).getName());
		}
		assertTrue(shown() instanceof ConstFragment);
		assertEquals("Constant light", main.getSupportActionBar().getTitle());
		assertTrue(host.find(R.id.ab_switch) != null);
	}

	@Test
	public void drawerRowsOpenTheirScreens() throws Exception {
		MainActivity main = host.start();
		Class<?>[] fragments = {BoardFragment.class, ZoneFragment.class, LightEffectsFragment.class};
		String[] titles = {"Light board", "Zone light", "Light effects"};
		// Index row - 2 pairs each row with its expected fragment and title, e.g. row 3 gives
		// fragments[1], ZoneFragment, and "Zone light".
		for (int row = 2; row <= 4; row++) {
			host.drawer(row);
			assertEquals(fragments[row - 2], shown().getClass());
			assertEquals(titles[row - 2], main.getSupportActionBar().getTitle());
		}
		Class<?>[] activities = {SettingsActivity.class, AboutActivity.class, FeedbackActivity.class};
		// These rows start separate activities, read back from the shadow activity's started
		// queue, and the checked drawer row must stay 4, the last fragment opened by the loop
		// above.
		for (int row = 6; row <= 8; row++) {
			host.drawer(row);
			assertEquals(activities[row - 6].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
			assertEquals("the shown screen stays checked", 4, ((ListView) host.find(R.id.nav_drawer)).getCheckedItemPosition());
		}
		// Row 1 must bring the constant-light fragment back after the others have replaced it.
		host.drawer(1);
		assertTrue(shown() instanceof ConstFragment);
	}

	@Test
	public void turningHyperionOnInSettingsKeepsTheRunningServiceBound() throws Exception {
		host.start();
		host.drawer(6);
		// commit() writes at once, so the new value is stored before the activity is paused and
		// resumed.
		AppHost.prefs().edit().putBoolean("hyperion", true).commit();
		host.controller.pause().resume();
		// The test has no assertion of its own; it passes as long as host.connect() returns
		// without throwing after this idle.
		AppHost.idle(100);
		host.connect();
	}

	@Test
	public void positionAndTitleSurviveRecreation() throws Exception {
		host.start();
		host.drawer(3);
		// Recreation builds a new activity, so host.main is reassigned before shown() reads it.
		host.controller.recreate();
		host.main = host.controller.get();
		AppHost.idle(100);
		assertTrue(shown() instanceof ZoneFragment);
		assertEquals("Zone light", host.main.getSupportActionBar().getTitle());
	}
}
